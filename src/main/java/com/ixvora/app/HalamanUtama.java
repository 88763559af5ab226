/*
 * Main menu screen of a billing app that works offline from an encrypted SQLCipher database.
 * onCreate checks for a logged-in user row using the id kept in shared preferences and starts the
 * Services background service if it is not running. It then shows ad images and runs a chain of
 * Handler-posted polls, every 5 seconds, until each local master table holds rows. When the chain
 * ends it unlocks the menu and shows the unpaid bill total and the subscriber count. onResume and
 * a local broadcast receiver read versi_app; if the installed version is locked, they show a
 * full-screen update dialog and poll pending-upload counts every second. The single cursor field,
 * the runnable field and the handler are shared by all of these steps, and logout wipes the tables
 * and returns to Splash.
 */
package com.ixvora.app;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.denzcoskun.imageslider.ImageSlider;
import com.denzcoskun.imageslider.interfaces.ItemClickListener;
import com.denzcoskun.imageslider.models.SlideModel;
import com.wooplr.spotlight.SpotlightView;

import es.dmoral.toasty.Toasty;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.steamcrafted.loadtoast.LoadToast;

/**
 * Menu buttons call the public handlers near the end of the class, which take a View. All of them
 * wait for the sync chain to finish, and four of them also require a premium user.
 */
public class HalamanUtama extends AppCompatActivity {
    private EditText pencarian;
    private LinearLayout panelAccount,panelSync,panelHistory,panelTagihan,panelPembayaran,panelPengeluaran,panelDataTagihan,panelPelanggan;
    /**
     * Preferences file whose key "id_55rLg" holds the logged-in user id. onCreate uses it to find
     * the user row, and onResume logs out when the key is missing.
     */
    private SharedPreferences pref;
    private Handler handler;
    private DbHandler dbHandler;
    private SQLiteDatabase sqLiteDatabase;
    /**
     * One cursor shared by nearly every query method in this class. Each method closes it before
     * returning or before posting its next step, so two queries must never be open on it at the
     * same time.
     */
    private Cursor cursor;
    private ImageSlider imageSlider;
    private LoadToast loading;
    /**
     * Read from the user row in onCreate.
     */
    private String token;
    /**
     * Set to true only by the last branch of cekProgress. Until then, every menu handler shows a
     * "waiting for sync" toast instead of opening its screen.
     */
    private boolean isDoneSinkron = false;
    /**
     * Delay in milliseconds between polls for ads and master data: 5000 ms, so each missing table
     * is checked again every 5 seconds.
     */
    private int updateInterval = 5000;
    private SpotlightView spotLight;
    /**
     * Distinct ids passed as usageId to showHelp, one for each element that can be highlighted.
     */
    private String
        INTRO_ACCOUNT       = "intro_account",
        INTRO_SYNC          = "intro_sync",
        INTRO_HISTORY       = "intro_history",
        INTRO_VERSI         = "intro_versi",
        INTRO_TAGIHAN       = "intro_tagihan",
        INTRO_PEMBAYARAN    = "intro_pembayaran",
        INTRO_PENGELUARAN   = "intro_pengeluaran",
        INTRO_DATA_TAGIHAN  = "intro_data_tagihan",
        INTRO_PELANGGAN     = "intro_pelanggan",
        INTRO_TENTANG       = "intro_tentang",
        INTRO_IKLAN         = "intro_iklan";
    private boolean sudah = false;
    private Dialog dialogVersi;
    /**
     * Baseline count of rows waiting for upload, set by initializeWaitingList. It is the
     * denominator of the percentage in hitungWaitingList.
     */
    private double jmlTotalTunggu = 0;
    private TextView
        jmlWaiting,
        versiBaru,
        versiLama,
        statistikTotalTagihan,
        statistikTotalPelanggan,
        versiApp;
    /**
     * Default-locale number format used for the sync percentage text in the update dialog.
     */
    private NumberFormat formatter = NumberFormat.getNumberInstance();
    private Button
        btnUpdate,
        btnTentang;
    private ProgressBar loadingJmlWaiting;
    /**
     * 0 means the user is not premium. It is read from user.is_premium in onCreate and again in
     * onResume, so a change made while another screen was open takes effect on return.
     */
    private int isPremium = 0;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.halaman_utama);
        panelAccount        = findViewById(R.id.panelAccount);
        panelSync           = findViewById(R.id.panelSync);
        panelHistory        = findViewById(R.id.panelHistory);
        panelTagihan        = findViewById(R.id.panelTagihan);
        panelPembayaran     = findViewById(R.id.panelPembayaran);
        panelPengeluaran    = findViewById(R.id.panelPengeluaran);
        panelDataTagihan    = findViewById(R.id.panelDataTagihan);
        panelPelanggan      = findViewById(R.id.panelPelanggan);
        btnTentang          = findViewById(R.id.btnTentang);
        statistikTotalTagihan = findViewById(R.id.statistikTotalTagihan);
        statistikTotalPelanggan = findViewById(R.id.statistikTotalPelanggan);
        pencarian = findViewById(R.id.pencarian);
        // Opened with MODE_PRIVATE; the same instance is used for every read and every removal of
        // the login key in this class.
        pref = getSharedPreferences("p4ms1_tkn0N",MODE_PRIVATE);
        handler = new Handler();
        dbHandler = new DbHandler(this);
        // The handle returned here is used for every query in the activity; nothing in this class
        // closes it.
        sqLiteDatabase = dbHandler.initialize();
        imageSlider = findViewById(R.id.image_slider);

        // The loading toast is shown at once and stays up until cekProgress reaches its final
        // branch. Each waiting step changes its text to name the table still being synced.
        loading = new LoadToast(this);
        loading.setBackgroundColor(Color.parseColor("#D3EBFD"));
        loading.setTextColor(Color.BLACK);
        loading.setProgressColor(getResources().getColor(R.color.colorPrimaryDark));
        loading.setTranslationY(250);
        loading.setText("loading...");
        loading.show();

        // pref.getString returns null when no one is logged in, and String.valueOf then turns it
        // into the text "null", so the lookup searches for that literal id.
        cursor = sqLiteDatabase.rawQuery("select * from user where id=?",new String[]{String.valueOf(pref.getString("id_55rLg",null))});
        if(cursor.moveToNext()){//check login key available
            isPremium = cursor.getInt(cursor.getColumnIndex("is_premium"));
            token = cursor.getString(cursor.getColumnIndex("token"));
            // getIklanOffline reuses the cursor field, so the user cursor is closed first.
            cursor.close();
            //initialize iklan
            try {
                getIklanOffline();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The service is started only when it is not already running. From API 26 (O) onward
            // the foreground-start call is used instead of plain startService.
            if(!isMyServiceRunning(Services.class)) {
                serviceIntent = new Intent(HalamanUtama.this, Services.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent);
                }else{
                    startService(serviceIntent);
                }
            }else{
                // The intent is built even when the service is already running, so onDestroy and
                // prosesLogout can still stop it.
                serviceIntent = new Intent(HalamanUtama.this, Services.class);
            }
        }else{
            // No user row matches the stored id: prosesLogout wipes the local data, opens Splash
            // and finishes this activity.
            Toasty.error(HalamanUtama.this, "sesi login habis").show();
            prosesLogout();
        }
        // On the logout branch this closes the user cursor, which prosesLogout leaves open.
        cursor.close();

        //versi
        dialogVersi = new Dialog(this);
        dialogVersi.setCancelable(false);
        dialogVersi.setCanceledOnTouchOutside(false);
        dialogVersi.setTitle("Update Required");
        dialogVersi.setContentView(R.layout.dialog_versi);
        // Copies the dialog window's current attributes and changes only width and height to
        // MATCH_PARENT, so the dialog covers the whole screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialogVersi.getWindow().getAttributes());
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        dialogVersi.getWindow().setAttributes(lp);
        // These views are looked up on the dialog, not the activity. The version check writes the
        // version texts, and hitungWaitingList updates the progress views.
        versiBaru           = dialogVersi.findViewById(R.id.versiBaru);
        versiLama           = dialogVersi.findViewById(R.id.versiLama);
        jmlWaiting          = dialogVersi.findViewById(R.id.jmlWaiting);
        loadingJmlWaiting   = dialogVersi.findViewById(R.id.loadingJmlWaiting);
        btnUpdate           = dialogVersi.findViewById(R.id.btnUpdate);
        // Opens this app's store listing through ACTION_VIEW; the dialog itself stays on screen.
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ixvora.app")));
            }
        });

        // Only the keyboard's search action opens PencarianDataTagihan, with the typed text in the
        // "pencarian" extra. Returning false leaves the event unconsumed.
        pencarian.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId==EditorInfo.IME_ACTION_SEARCH){
                    Intent pindah = new Intent(HalamanUtama.this,PencarianDataTagihan.class);
                    pindah.putExtra("pencarian",pencarian.getText().toString());
                    startActivity(pindah);
                }
                return false;
            }
        });

        // Registered as the last step of onCreate and unregistered in onDestroy.
        registerEventReceiver();
    }
    /**
     * Builds and shows a spotlight overlay on the given view, with header and message texts. INTRO
     * is passed as the usage id that tells one intro apart from another.
     */
    public SpotlightView showHelp(View parent, final String INTRO, String header, String message){
        SpotlightView spotLight = new SpotlightView.Builder(this)
                .introAnimationDuration(400)
                .enableRevealAnimation(true)
                .performClick(true)
                .fadeinTextDuration(400)
                .headingTvColor(Color.parseColor("#eb273f"))
                .headingTvSize(32)
                .headingTvText(header)
                .subHeadingTvColor(Color.parseColor("#ffffff"))
                .subHeadingTvSize(16)
                .subHeadingTvText(message)
                .maskColor(Color.parseColor("#dc000000"))
                .target(parent)
                .lineAnimDuration(400)
                .lineAndArcColor(Color.parseColor("#eb273f"))
                .dismissOnTouch(true)
                .dismissOnBackPress(true)
                .enableDismissAfterShown(true)
                .usageId(INTRO) //UNIQUE ID
                .show();

        return spotLight;
    }
    /**
     * Holds the most recent polling task. Every step replaces it before posting, so
     * removeCallbacks(runnable) can only reach the latest one.
     */
    private Runnable runnable;
    @Override
    protected void onDestroy() {
        if (serviceIntent != null) {
            stopService(serviceIntent);
        }
        // The sync and upload polling runnables stop with the screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Request code for the READ_PHONE_STATE permission; the retry button in the denial dialog
     * sends it again, so its result comes back here.
     */
    private static final int REQUEST_CODE_PHONE_STATE = 10;
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode) {
            case REQUEST_CODE_PHONE_STATE:
                if ((grantResults.length > 0) && (grantResults[0]==PackageManager.PERMISSION_GRANTED)){
                    Toast.makeText(HalamanUtama.this, "Permission granted.", Toast.LENGTH_SHORT).show();
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("ijin diperlukan");
                    builder.setTitle("ijin diperlukan untuk mendapatkan identitas unique petugas pendata");
                    builder.setCancelable(false);
                    builder.setPositiveButton(
                            "coba lagi",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (ActivityCompat.checkSelfPermission(HalamanUtama.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(HalamanUtama.this,new String[]{Manifest.permission.READ_PHONE_STATE},REQUEST_CODE_PHONE_STATE);
                                        return;
                                    }
                                }
                            });
                    builder.setNegativeButton(
                            "tutup aplikasi",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                break;
        }
    }
    private Intent serviceIntent;
    /**
     * Compares the class's fully qualified name with the component class name of each running
     * service and logs the result under the tag "isMyServiceRunning?".
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i ("isMyServiceRunning?", true+"");
                return true;
            }
        }
        Log.i ("isMyServiceRunning?", false+"");
        return false;
    }
    /**
     * If the iklan table has rows, this fills the slider and starts the cekProgress chain 5
     * seconds later. If the table is empty, it posts itself again after 5 seconds with the text
     * "singkronisasi iklan". The master-data checks therefore start only once ads exist: if ads
     * arrive 7 s after start, the check at 10 s finds them and cekProgress first runs at 15 s.
     */
    private void getIklanOffline(){
        cursor = sqLiteDatabase.rawQuery("select * from iklan",null);
        if(cursor.getCount()>0) {
            List<SlideModel> slideModels = new ArrayList<>();
            final List iklanLink = new ArrayList<>();
            while (cursor.moveToNext()){
                slideModels.add(new SlideModel(cursor.getString(cursor.getColumnIndex("url_gambar")).replaceAll("http:","https:")));
                // The click target comes from the judul column. Both lists are filled in the same
                // loop, so slide index i matches iklanLink index i.
                iklanLink.add(cursor.getString(cursor.getColumnIndex("judul")));
            }
            imageSlider.setImageList(slideModels, true);
            imageSlider.setItemClickListener(new ItemClickListener() {
                @Override
                public void onItemSelected(int i) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(iklanLink.get(i).toString()));
                    startActivity(intent);
                }
            });
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        cekProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, updateInterval);
        }else{
            loading.setText("singkronisasi iklan");
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        getIklanOffline();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, updateInterval);
        }
        // Closes the cursor on both branches before the posted task can run and reuse the field.
        cursor.close();
    }

    /**
     * Runs the ad query on a local cursor, not the shared field, and closes it without keeping the
     * count.
     */
    private void refreshIklan(){
        Cursor cursor = sqLiteDatabase.rawQuery("select * from iklan",null);
        cursor.getCount();
        cursor.close();
    }
    /**
     * Checks tables in a fixed order: watermeter, harga, tipe, pemeliharaan, member_profile,
     * member_langganan, pajak, jenis_bayar, pengaturan_pengeluaran. It stops at the first empty
     * one, shows its name and polls again in 5 seconds. For example, if watermeter and harga have
     * rows but master_tipe is empty, the text becomes "singkronisasi tipe" and nothing later in
     * the list is checked yet. Only when all nine tables have rows does it reach the final branch.
     */
    private void cekProgress(){
        if(!isDownloadWaterMeterDone()){
            loading.setText("singkronisasi master watermeter");
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        cekProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, updateInterval);
        }else if(!isDownloadPengaturanHargaDone()){
            loading.setText("singkronisasi harga");
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        cekProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, updateInterval);
        }else if(!isDownloadTipeDone()){
            loading.setText("singkronisasi tipe");
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        cekProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, updateInterval);
        }else if(!isDownloadPengaturanPemeliharaanDone()){
            loading.setText("singkronisasi pemeliharaan");
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        cekProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, updateInterval);
        }else if(!isDownloadMemberProfileDone()){
            loading.setText("singkronisasi profile member");
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        cekProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, updateInterval);
        }else if(!isDownloadMemberLanggananDone()){
            loading.setText("singkronisasi langganan member");
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        cekProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, updateInterval);
        }else if(!isDownloadPengaturanPajakDone()){
            loading.setText("singkronisasi pajak");
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        cekProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, updateInterval);
        }else if(!isDownloadJenisBayarDone()){
            loading.setText("singkronisasi jenis bayar");
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        cekProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, updateInterval);
        }else if(!isDownloadJenisPengeluaranDone()){
            loading.setText("singkronisasi jenis pengeluaran");
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        cekProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, updateInterval);
        }else{
            // Final branch: all nine tables have rows, so the menu is unlocked and the toast is
            // hidden.
            isDoneSinkron = true;
            loading.hide();
            // UNION ALL returns two rows. The first holds the sum of beban+price+pajak+servis over
            // unpaid bills, and the second holds the number of member_langganan rows. For example,
            // unpaid bills of 15000 and 20000 give 35000 in the first row, and 12 subscriptions
            // show "12 Pelanggan".
            cursor = sqLiteDatabase.rawQuery("select sum (beban+price+pajak+servis) total_tagihan, '0' total_pelanggan from transaksi_tagihan where paid='0' union ALL select '0' total_tagihan, count(id) total_pelanggan from member_langganan",null);
            if(cursor.moveToNext()){
                statistikTotalTagihan.setText("Rp. "+Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("total_tagihan"))));
                // Moves to the second row so that total_pelanggan is read from the subscriber
                // count and not from the '0' placeholder in the first row.
                cursor.moveToNext();
                statistikTotalPelanggan.setText(cursor.getString(cursor.getColumnIndex("total_pelanggan"))+" Pelanggan");
            }
            cursor.close();
        }
    }
    /**
     * Returns true only when an active network exists and reports that it is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Like every menu handler, this opens its form only after the sync chain has finished; before
     * that it shows an error toast.
     */
    public void tagihan(View view) {
        if(isDoneSinkron) {
            startActivity(new Intent(this, FormTagihan.class));
        }else{
            Toasty.error(this, "menunggu prosses sinkronisasi").show();
        }
    }

    public void transaksi(View view) {
        if(isDoneSinkron) {
            startActivity(new Intent(this, FormPembayaran.class));
        }else{
            Toasty.error(this, "menunggu prosses sinkronisasi").show();
        }
    }

    public void pengeluaran(View view) {
        if(isDoneSinkron) {
            startActivity(new Intent(this, FormPengeluaran.class));
        }else{
            Toasty.error(this, "menunggu prosses sinkronisasi").show();
        }
    }
    /**
     * Each isDownload*Done method returns true once its table holds at least one row. They use the
     * shared cursor and close it before returning.
     */
    private boolean isDownloadWaterMeterDone(){
        cursor = sqLiteDatabase.rawQuery("select * from master_watermeter",null);
        boolean adaData = !(cursor.getCount()==0);
        cursor.close();
        return adaData;
    }
    private boolean isDownloadTipeDone(){
        cursor = sqLiteDatabase.rawQuery("select * from master_tipe",null);
        boolean adaData = !(cursor.getCount()==0);
        cursor.close();
        return adaData;
    }
    private boolean isDownloadMemberLanggananDone(){
        cursor = sqLiteDatabase.rawQuery("select * from member_langganan",null);
        boolean adaData = !(cursor.getCount()==0);
        cursor.close();
        return adaData;
    }
    private boolean isDownloadMemberProfileDone(){
        cursor = sqLiteDatabase.rawQuery("select * from member_profile",null);
        boolean adaData = !(cursor.getCount()==0);
        cursor.close();
        return adaData;
    }
    private boolean isDownloadPengaturanHargaDone(){
        cursor = sqLiteDatabase.rawQuery("select * from pengaturan_harga",null);
        boolean adaData = !(cursor.getCount()==0);
        cursor.close();
        return adaData;
    }
    private boolean isDownloadPengaturanPemeliharaanDone(){
        cursor = sqLiteDatabase.rawQuery("select * from pengaturan_pemeliharaan",null);
        boolean adaData = !(cursor.getCount()==0);
        cursor.close();
        return adaData;
    }
    /**
     * The ad table is not in the cekProgress chain; getIklanOffline checks it on its own path.
     */
    private boolean isDownloadIklanDone(){
        cursor = sqLiteDatabase.rawQuery("select * from iklan",null);
        boolean adaData = !(cursor.getCount()==0);
        cursor.close();
        return adaData;
    }
    private boolean isDownloadPengaturanPajakDone(){
        cursor = sqLiteDatabase.rawQuery("select * from pengaturan_pajak",null);
        boolean adaData = !(cursor.getCount()==0);
        cursor.close();
        return adaData;
    }
    private boolean isDownloadJenisBayarDone(){
        cursor = sqLiteDatabase.rawQuery("select * from jenis_bayar",null);
        boolean adaData = !(cursor.getCount()==0);
        cursor.close();
        return adaData;
}
    private boolean isDownloadJenisPengeluaranDone(){
        cursor = sqLiteDatabase.rawQuery("select * from pengaturan_pengeluaran",null);
        boolean adaData = !(cursor.getCount()==0);
        cursor.close();
        return adaData;
}

    /**
     * This records the baseline for the progress bar: the number of rows waiting for upload across
     * the same five tables that hitungWaitingList counts. Each call starts again from zero.
     */
    public void initializeWaitingList(){
        jmlTotalTunggu = 0;
        // count(*) without GROUP BY always yields exactly one row, so each moveToNext succeeds and
        // adds that table's count, which may be 0.
        cursor = sqLiteDatabase.rawQuery("select count(*) jml_pengeluaran from transaksi_pengeluaran where is_upload='0'",null);
        if(cursor.moveToNext()){jmlTotalTunggu+=cursor.getDouble(cursor.getColumnIndex("jml_pengeluaran"));}
        cursor.close();
        cursor = sqLiteDatabase.rawQuery("select count(*) jml_tagihan from transaksi_tagihan where is_upload='0'",null);
        if(cursor.moveToNext()){jmlTotalTunggu+=cursor.getDouble(cursor.getColumnIndex("jml_tagihan"));}
        cursor.close();
        cursor = sqLiteDatabase.rawQuery("select count(*) jml_pembayaran from pembayaran where is_upload='0'",null);
        if(cursor.moveToNext()){jmlTotalTunggu+=cursor.getDouble(cursor.getColumnIndex("jml_pembayaran"));}
        cursor.close();
        cursor = sqLiteDatabase.rawQuery("select count(*) jml_member from member_profile where is_upload='0'",null);
        if(cursor.moveToNext()){jmlTotalTunggu+=cursor.getDouble(cursor.getColumnIndex("jml_member"));}
        cursor.close();
        cursor = sqLiteDatabase.rawQuery("select count(*) jml_langganan from member_langganan where is_upload='0'",null);
        if(cursor.moveToNext()){jmlTotalTunggu+=cursor.getDouble(cursor.getColumnIndex("jml_langganan"));}
        cursor.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(pref.getString("id_55rLg",null)==null){//check login
            prosesLogout();
        }else{
            try {
                cursor = sqLiteDatabase.rawQuery("select * from versi_app",null);
                if(cursor.moveToNext()){
                    // kunci 0 marks the installed version as expired.
                    if(cursor.getInt(cursor.getColumnIndex("kunci"))==0){
                        versiLama.setText("Versi "+cursor.getString(cursor.getColumnIndex("versi"))+" Telah Expired");
                        versiBaru.setText("Anda harus mengupdate ke versi baru "+cursor.getString(cursor.getColumnIndex("versi_baru")));
                        cursor.close();
                        // The baseline must be taken before the first hitungWaitingList run, which
                        // is posted 1 second later, because that run divides by it.
                        initializeWaitingList();
                        dialogVersi.show();
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                hitungWaitingList();
                            }
                        };
                        handler.postDelayed(runnable, 1000L);
                    }else{
                        cursor.close();
                        // Re-reads is_premium so the premium-gated menu handlers see the current
                        // value.
                        cursor = sqLiteDatabase.rawQuery("select * from user where id=?",new String[]{pref.getString("id_55rLg",null)});
                        if(cursor.moveToNext()){//check login key available
                            isPremium = cursor.getInt(cursor.getColumnIndex("is_premium"));
                        }
                        cursor.close();
                        cursor = sqLiteDatabase.rawQuery("select sum (beban+price+pajak+servis) total_tagihan, '0' total_pelanggan from transaksi_tagihan where paid='0' union ALL select '0' total_tagihan, count(id) total_pelanggan from member_langganan",null);
                        if(cursor.moveToNext()){
                            statistikTotalTagihan.setText("Rp. "+Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("total_tagihan"))));
                            cursor.moveToNext();
                            statistikTotalPelanggan.setText(cursor.getString(cursor.getColumnIndex("total_pelanggan"))+" Pelanggan");
                        }
                        cursor.close();
                    }
                }else{
                    // No version row: every data table is cleared, including pengaturan_nota, the
                    // login key is removed, and Splash replaces this screen.
                    cursor.close();
                    sqLiteDatabase.execSQL("delete from user");
                    sqLiteDatabase.execSQL("delete from master_watermeter");
                    sqLiteDatabase.execSQL("delete from master_tipe");
                    sqLiteDatabase.execSQL("delete from member_langganan");
                    sqLiteDatabase.execSQL("delete from member_profile");
                    sqLiteDatabase.execSQL("delete from pengaturan_harga");
                    sqLiteDatabase.execSQL("delete from pengaturan_pemeliharaan");
                    sqLiteDatabase.execSQL("delete from transaksi_pengeluaran");
                    sqLiteDatabase.execSQL("delete from transaksi_tagihan");
                    sqLiteDatabase.execSQL("delete from pembayaran");
                    sqLiteDatabase.execSQL("delete from iklan");
                    sqLiteDatabase.execSQL("delete from pengaturan_pajak");
                    sqLiteDatabase.execSQL("delete from jenis_bayar");
                    sqLiteDatabase.execSQL("delete from pengaturan_pengeluaran");
                    sqLiteDatabase.execSQL("delete from pengaturan_nota");

                    // commit writes the removal synchronously, so Splash starts with the key
                    // already gone.
                    pref.edit().remove("id_55rLg").commit();
                    startActivity(new Intent(HalamanUtama.this,Splash.class));
                    finish();
                }
            } catch (Exception e) {
                sqLiteDatabase.execSQL("delete from user");
                sqLiteDatabase.execSQL("delete from master_watermeter");
                sqLiteDatabase.execSQL("delete from master_tipe");
                sqLiteDatabase.execSQL("delete from member_langganan");
                sqLiteDatabase.execSQL("delete from member_profile");
                sqLiteDatabase.execSQL("delete from pengaturan_harga");
                sqLiteDatabase.execSQL("delete from pengaturan_pemeliharaan");
                sqLiteDatabase.execSQL("delete from transaksi_pengeluaran");
                sqLiteDatabase.execSQL("delete from transaksi_tagihan");
                sqLiteDatabase.execSQL("delete from pembayaran");
                sqLiteDatabase.execSQL("delete from iklan");
                sqLiteDatabase.execSQL("delete from pengaturan_pajak");
                sqLiteDatabase.execSQL("delete from jenis_bayar");
                sqLiteDatabase.execSQL("delete from pengaturan_pengeluaran");
                sqLiteDatabase.execSQL("delete from pengaturan_nota");

                pref.edit().remove("id_55rLg").commit();
                startActivity(new Intent(HalamanUtama.this,Splash.class));
                finish();
            }
        }
    }
    /**
     * progress = (baseline − remaining) / baseline × 100. With a baseline of 8 and 2 rows still
     * waiting, that is 6/8 = 75%. While rows remain, it posts itself again every second. If more
     * rows were queued after the baseline was taken, the result is negative. With a baseline of 0,
     * 0.0/0.0 gives NaN and Math.round(NaN) gives 0, but since nothing is waiting the else branch
     * then sets 100%.
     */
    private void hitungWaitingList(){
        double jmlTunggu = 0;
        cursor = sqLiteDatabase.rawQuery("select count(*) jml_pengeluaran from transaksi_pengeluaran where is_upload='0'",null);
        if(cursor.moveToNext()){jmlTunggu+=cursor.getDouble(cursor.getColumnIndex("jml_pengeluaran"));}
        cursor.close();
        cursor = sqLiteDatabase.rawQuery("select count(*) jml_tagihan from transaksi_tagihan where is_upload='0'",null);
        if(cursor.moveToNext()){jmlTunggu+=cursor.getDouble(cursor.getColumnIndex("jml_tagihan"));}
        cursor.close();
        cursor = sqLiteDatabase.rawQuery("select count(*) jml_pembayaran from pembayaran where is_upload='0'",null);
        if(cursor.moveToNext()){jmlTunggu+=cursor.getDouble(cursor.getColumnIndex("jml_pembayaran"));}
        cursor.close();
        cursor = sqLiteDatabase.rawQuery("select count(*) jml_member from member_profile where is_upload='0'",null);
        if(cursor.moveToNext()){jmlTunggu+=cursor.getDouble(cursor.getColumnIndex("jml_member"));}
        cursor.close();
        cursor = sqLiteDatabase.rawQuery("select count(*) jml_langganan from member_langganan where is_upload='0'",null);
        if(cursor.moveToNext()){jmlTunggu+=cursor.getDouble(cursor.getColumnIndex("jml_langganan"));}
        cursor.close();
        Log.e("jml_tot_tunggu",""+jmlTotalTunggu);
        Log.e("count_tot_tunggu",""+jmlTunggu);
        double uploadCount = jmlTotalTunggu - jmlTunggu;
        double progress = (uploadCount/jmlTotalTunggu)*100.0;
        Log.e("progress", "((" + jmlTotalTunggu + "-" + jmlTunggu + ")/" + (jmlTotalTunggu) + ")*"+100+": " + (uploadCount/jmlTotalTunggu) + " # "+progress + "");
        loadingJmlWaiting.setProgress((int) Math.round(progress));
        jmlWaiting.setText("proses singkronisasi : "+formatter.format(progress) + "%");
        // Polling continues only while some row in the five tables is still marked is_upload='0'.
        if (jmlTunggu > 0) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    hitungWaitingList();
                }
            };
            handler.postDelayed(runnable, 1000L);
        }else{
            // Nothing is waiting, so the bar and text are forced to 100% and no further poll is
            // posted.
            loadingJmlWaiting.setProgress(100);
            jmlWaiting.setText("proses singkronisasi : "+formatter.format(100L) + "%");
            handler.removeCallbacks(runnable);
        }
    }
    /**
     * Removes the login key, clears 14 tables (pengaturan_nota and versi_app are left alone),
     * stops the service when an intent exists, then opens Splash and finishes. When called from
     * onCreate's no-user branch, serviceIntent is still null, so no stop is requested.
     */
    public void prosesLogout(){
        pref.edit().remove("id_55rLg").commit();
        sqLiteDatabase.execSQL("delete from user");
        sqLiteDatabase.execSQL("delete from master_watermeter");
        sqLiteDatabase.execSQL("delete from master_tipe");
        sqLiteDatabase.execSQL("delete from member_langganan");
        sqLiteDatabase.execSQL("delete from member_profile");
        sqLiteDatabase.execSQL("delete from pengaturan_harga");
        sqLiteDatabase.execSQL("delete from pengaturan_pemeliharaan");
        sqLiteDatabase.execSQL("delete from transaksi_pengeluaran");
        sqLiteDatabase.execSQL("delete from transaksi_tagihan");
        sqLiteDatabase.execSQL("delete from pembayaran");
        sqLiteDatabase.execSQL("delete from iklan");
        sqLiteDatabase.execSQL("delete from pengaturan_pajak");
        sqLiteDatabase.execSQL("delete from jenis_bayar");
        sqLiteDatabase.execSQL("delete from pengaturan_pengeluaran");
        if (serviceIntent != null) {
            stopService(serviceIntent);
        }

        startActivity(new Intent(HalamanUtama.this,Splash.class));
        finish();
    }
    /**
     * Listens for two app-defined actions. RECEIVER_NOT_EXPORTED means only broadcasts sent from
     * within this app reach it.
     */
    private void registerEventReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixvora.app.UPDATE_VERSI");
        intentFilter.addAction("com.ixvora.app.LOGOUT");
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * LOGOUT runs prosesLogout. UPDATE_VERSI repeats onResume's version check, but a missing
     * versi_app row leads to prosesLogout here rather than the inline wipe.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
             String action = intent.getAction();
            if (action.equals("com.ixvora.app.LOGOUT")) {
                prosesLogout();
            }
            else if (action.equals("com.ixvora.app.UPDATE_VERSI")) {
                Bundle bundle = intent.getExtras();
                // This local variable shadows the versiBaru field, so the field is reached through
                // HalamanUtama.this. The displayed version text comes from versi_app, not from
                // this extra.
                String versiBaru = bundle.getString("versi_baru");
                cursor = sqLiteDatabase.rawQuery("select * from versi_app",null);
                if(cursor.moveToNext()){
                    if(cursor.getInt(cursor.getColumnIndex("kunci"))==0){
                        HalamanUtama.this.versiLama.setText("Versi "+cursor.getString(cursor.getColumnIndex("versi"))+" Telah Expired");
                        HalamanUtama.this.versiBaru.setText("Anda harus mengupdate ke versi baru "+cursor.getString(cursor.getColumnIndex("versi_baru")));
                        cursor.close();
                        initializeWaitingList();
                        dialogVersi.show();
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                hitungWaitingList();
                            }
                        };
                        handler.postDelayed(runnable, 1000L);
                    }else{
                        cursor.close();
                    }
                }else{
                    cursor.close();
                    prosesLogout();
                }
            }
        }
    };

    /**
     * Opens the account form once sync has finished.
     */
    public void account(View view) {
        if(isDoneSinkron) {
            startActivity(new Intent(this, FormAkun.class));
        }else{
            Toasty.error(this, "menunggu prosses sinkronisasi").show();
        }
    }

    /**
     * Requires a finished sync and a non-zero isPremium. A non-premium user is told to use the
     * about menu for contact details.
     */
    public void sync(View view) {
        if(isDoneSinkron) {
            if (isPremium == 0) {
                Toasty.error(this, "maaf anda bukan  user premium, silahkan hubugi kontak kami di menu tentang untuk keterangan lebih lanjut").show();
            }else {
                startActivity(new Intent(this, Sync.class));
            }
        }else{
            Toasty.error(this, "menunggu prosses sinkronisasi").show();
        }
    }

    /**
     * Same two checks as sync: finished sync and a non-zero isPremium.
     */
    public void history(View view) {
        if(isDoneSinkron) {
            if (isPremium == 0) {
                Toasty.error(this, "maaf anda bukan  user premium, silahkan hubugi kontak kami di menu tentang untuk keterangan lebih lanjut").show();
            }else {
                startActivity(new Intent(this, History.class));
            }
        }else{
            Toasty.error(this, "menunggu prosses sinkronisasi").show();
        }
    }

    /**
     * Same two checks as sync before opening the bill list.
     */
    public void dataTagihan(View view) {
        if(isDoneSinkron) {
            if (isPremium == 0) {
                Toasty.error(this, "maaf anda bukan  user premium, silahkan hubugi kontak kami di menu tentang untuk keterangan lebih lanjut").show();
            }else {
                startActivity(new Intent(this, DataTagihan.class));
            }
        }else{
            Toasty.error(this, "menunggu prosses sinkronisasi").show();
        }
    }

    /**
     * Same two checks as sync before opening the customer list.
     */
    public void pelanggan(View view) {
        if(isDoneSinkron) {
            if (isPremium == 0) {
                Toasty.error(this, "maaf anda bukan  user premium, silahkan hubugi kontak kami di menu tentang untuk keterangan lebih lanjut").show();
            }else {
                startActivity(new Intent(this, DataPelanggan.class));
            }
        }else{
            Toasty.error(this, "menunggu prosses sinkronisasi").show();
        }
    }

    /**
     * Even the about screen waits for the sync chain to finish.
     */
    public void tentang(View view) {
        if(isDoneSinkron) {
            startActivity(new Intent(this, Tentang.class));
        }else{
            Toasty.error(this, "menunggu prosses sinkronisasi").show();
        }
    }
}
