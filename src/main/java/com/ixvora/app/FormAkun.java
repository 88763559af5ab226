/*
 * Shows the signed-in user's account screen, backed by an encrypted local SQLite database and a
 * private preferences file that holds the current user id and an API token. Opening the screen
 * loads the premium flag and username for that id. simpan validates the form and, for premium
 * users who are online, posts the new credentials through prosesEdit, then mirrors the username
 * locally on success. logout counts rows still marked is_upload='0'. With none it wipes the local
 * tables at once; otherwise it shows a full-screen progress dialog that hitungWaitingList
 * refreshes every second through the shared handler and runnable, until the count reaches zero or
 * the user forces logout.
 */
package com.ixvora.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import es.dmoral.toasty.Toasty;

import java.text.NumberFormat;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.steamcrafted.loadtoast.LoadToast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also finishes itself when it receives either of two app-wide broadcasts. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
public class FormAkun extends AppCompatActivity {
    private DbHandler dbHandler;
    private SQLiteDatabase sqLiteDatabase;
    private AwesomeValidation validation;
    private EditText username, password, konfirmasiPassword;
    /**
     * One cursor field is reused by every query in the class, and each query closes it before the
     * next one opens it.
     */
    private Cursor cursor;
    private LoadToast loading;
    private SharedPreferences pref;
    private TextView jmlWaiting;
    private Dialog dialogLogout;
    private Button btnPaksaLogout;
    private ProgressBar loadingJmlWaiting;
    /**
     * The handler posts the polling runnable on the main thread. The runnable field keeps the most
     * recently posted instance, so the force-logout button can cancel that pending poll.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * Sum of the unsent row counts taken when logout starts. It is the denominator for the
     * progress percentage in hitungWaitingList.
     */
    private double jmlTotalTunggu = 0.0;
    private NumberFormat formatter = NumberFormat.getNumberInstance();
    /**
     * Read from the user row in onCreate. A value of 0 blocks account editing in simpan, and any
     * other value allows it. It stays 0 if no row matches the stored id.
     */
    private int isPremium = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);
        pref = getSharedPreferences("p4ms1_tkn0N", MODE_PRIVATE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        dbHandler = new DbHandler(FormAkun.this);
        sqLiteDatabase = dbHandler.initialize();
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        konfirmasiPassword = findViewById(R.id.konfirmasiPassword);

        // The stored id is bound as a query parameter. If the user table has no matching row,
        // moveToNext returns false and isPremium keeps its default.
        cursor = sqLiteDatabase.rawQuery("select * from user where id=?", new String[]{pref.getString("id_55rLg", null)});
        if(cursor.moveToNext()){
            isPremium = cursor.getInt(cursor.getColumnIndex("is_premium"));
        }
        cursor.close();

        loading = new LoadToast(FormAkun.this);
        loading.setBackgroundColor(Color.parseColor("#D3EBFD"));
        loading.setTextColor(Color.BLACK);
        loading.setProgressColor(getResources().getColor(R.color.colorPrimaryDark));
        loading.setTranslationY(250);
        loading.setText("loading...");

        validation = new AwesomeValidation(ValidationStyle.BASIC);
        // Accepts only ASCII letters, digits and whitespace, one or more characters. "budi 01"
        // passes, while "budi_01" or an empty field fails.
        validation.addValidation(FormAkun.this, R.id.username, "[a-zA-Z0-9\\s]+", R.string.requiredAbjad);
        // Requires at least one non-whitespace character anywhere in the field. "   " fails and "
        // a" passes, and the same rule applies to the confirmation field.
        validation.addValidation(FormAkun.this, R.id.password, "(?m)^\\s*\\S+[\\s\\S]*$", R.string.requiredPassword);
        validation.addValidation(FormAkun.this, R.id.konfirmasiPassword, "(?m)^\\s*\\S+[\\s\\S]*$", R.string.requiredKonfirmasiPassword);

        String id = pref.getString("id_55rLg", null);
        cursor = sqLiteDatabase.rawQuery("select * from user where id=?", new String[]{id});
        if(cursor.moveToNext()){
            username.setText(cursor.getString(cursor.getColumnIndex("username")));
        }
        cursor.close();

        // The dialog cannot be dismissed by back or outside touch. The only exits are the
        // force-logout button or the poll reaching zero.
        dialogLogout = new Dialog(FormAkun.this);
        dialogLogout.setCancelable(false);
        dialogLogout.setCanceledOnTouchOutside(false);
        dialogLogout.setTitle("Waiting List");
        dialogLogout.setContentView(R.layout.dialog_logout);
        // Copies the current window attributes and stretches only width and height, so the waiting
        // dialog fills the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialogLogout.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogLogout.getWindow().setAttributes(lp);

        jmlWaiting = dialogLogout.findViewById(R.id.jmlWaiting);
        btnPaksaLogout = dialogLogout.findViewById(R.id.btnPaksaLogout);
        loadingJmlWaiting = dialogLogout.findViewById(R.id.loadingJmlWaiting);

        // Asks for confirmation first. Choosing "Ya" discards the unsent rows along with
        // everything else, without waiting for the upload.
        btnPaksaLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(FormAkun.this)
                        .setTitle("konfirmasi paksa logout")
                        .setMessage("apakah anda yakin memaksa logout dan mengabaikan data yang belum singkron?")
                        .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clears the same fifteen tables as the other two logout paths.
                                // Any table added later has to be added to all three lists.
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
                                // commit writes the removal synchronously, so the id is already
                                // gone from storage before the activity finishes.
                                pref.edit().remove("id_55rLg").commit();
                                // The waiting dialog and its polling end with the screen.
                                handler.removeCallbacks(runnable);
                                dialogLogout.dismiss();
                                finish();
                            }
                        })
                        .setNegativeButton("Tidak", null);
                alertDialog.show();
            }
        });

        // Created at the end of onCreate. The click handlers that use it can only run after
        // onCreate returns.
        handler = new Handler();
        registerEventReceiver();
    }

    /**
     * Checks run in order: premium flag, then field validation, then that password and
     * confirmation match exactly. Only when all pass does it call prosesEdit, and any exception it
     * throws becomes an error toast.
     */
    public void simpan(View view) {
        if(isPremium == 0){
            Toasty.error(FormAkun.this, "maaf anda bukan user premium, silahkan hubungi kontak kami di menu tentang").show();
        }else {
            if (validation.validate()) {
                // Compares the raw text as Strings, so trailing spaces or a difference in case
                // count as a mismatch.
                if (!password.getText().toString().equals(konfirmasiPassword.getText().toString())) {
                    Toasty.warning(FormAkun.this, "konfirmasi password tidak sesuai").show();
                } else {
                    try {
                        try {
                            prosesEdit();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toasty.error(FormAkun.this, "gagal mengedit akun").show();
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                        Toasty.error(FormAkun.this, "gagal mengedit akun").show();
                    }
                }
            }
        }
    }

    /**
     * Called from the layout. It counts unsent rows first, and that count decides between
     * immediate logout and the waiting dialog.
     */
    public void logout(View view) {
        // Adds the current unsent counts onto jmlTotalTunggu. The field starts at 0.0 and is not
        // cleared before the sum.
        initializeWaitingList();
        if(jmlTotalTunggu > 0){
            dialogLogout.show();
            runnable = new Runnable() {
                @Override
                public void run() {
                    hitungWaitingList();
                }
            };
            // The first poll runs one second after the dialog appears. hitungWaitingList then
            // schedules each later poll itself.
            handler.postDelayed(runnable, 1000);
        }else {
            // No unsent rows: wipes local data and the stored id, then finishes only this
            // activity. The polling path instead opens Login and finishes the whole task.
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
            finish();
        }
    }

    // Polls the remaining unsent rows every second; logs out once nothing is left to upload.
    private void hitungWaitingList() {
        // Recounts the same five tables as initializeWaitingList, so the progress compares like
        // with like. Rows that get uploaded in the meantime lower jmlSisa.
        double jmlSisa = 0;
        cursor = sqLiteDatabase.rawQuery("select count(*) jml_pengeluaran from transaksi_pengeluaran where is_upload='0'", null);
        if(cursor.moveToNext()){
            jmlSisa += cursor.getDouble(cursor.getColumnIndex("jml_pengeluaran"));
        }
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(*) jml_tagihan from transaksi_tagihan where is_upload='0'", null);
        if(cursor.moveToNext()){
            jmlSisa += cursor.getDouble(cursor.getColumnIndex("jml_tagihan"));
        }
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(*) jml_pembayaran from pembayaran where is_upload='0'", null);
        if(cursor.moveToNext()){
            jmlSisa += cursor.getDouble(cursor.getColumnIndex("jml_pembayaran"));
        }
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(*) jml_member from member_profile where is_upload='0'", null);
        if(cursor.moveToNext()){
            jmlSisa += cursor.getDouble(cursor.getColumnIndex("jml_member"));
        }
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(*) jml_langganan from member_langganan where is_upload='0'", null);
        if(cursor.moveToNext()){
            jmlSisa += cursor.getDouble(cursor.getColumnIndex("jml_langganan"));
        }
        cursor.close();

        Log.e("jml_tot_tunggu", ""+jmlTotalTunggu);
        Log.e("count_tot_tunggu", ""+jmlSisa);
        // It is only reached from logout when jmlTotalTunggu > 0, so the denominator is positive.
        // Example: 10 waiting at start and 4 left gives (10-4)/10 = 0.6, then 60.0.
        double rasio = (jmlTotalTunggu-jmlSisa)/jmlTotalTunggu;
        double progress = rasio*100;
        Log.e("progress", "(("+jmlTotalTunggu+"-"+jmlSisa+")/"+jmlTotalTunggu+")*100: "+rasio+" # "+progress);
        // The bar gets the rounded integer, while the label uses the locale number formatter. For
        // 60.0 that shows "60%", and a fraction such as 66.666 shows as "66.667%" with the default
        // three fraction digits.
        loadingJmlWaiting.setProgress((int) Math.round(progress));
        jmlWaiting.setText(formatter.format(progress)+"%");

        // Each poll replaces the runnable field with a new instance before posting it, so
        // removeCallbacks in the force-logout path targets the one that is pending.
        if(jmlSisa > 0){
            runnable = new Runnable() {
                @Override
                public void run() {
                    hitungWaitingList();
                }
            };
            handler.postDelayed(runnable, 1000);
        }else {
            // Nothing left to upload. It wipes the tables, dismisses the dialog and clears the
            // stored id.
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
            dialogLogout.dismiss();
            pref.edit().remove("id_55rLg").commit();
            // Starts Login and then calls finishAffinity, which closes every activity in this task
            // so that none of them stay behind the login screen.
            startActivity(new Intent(FormAkun.this, Login.class));
            finishAffinity();
        }
    }

    /**
     * Sums COUNT(*) of is_upload='0' rows over expense, bill, payment, member profile and
     * subscription tables. Each aggregate returns exactly one row, so each block adds a number (0
     * when the table has no such rows).
     */
    public void initializeWaitingList(){
        cursor = sqLiteDatabase.rawQuery("select count(*) jml_pengeluaran from transaksi_pengeluaran where is_upload='0'", null);
        if(cursor.moveToNext()){
            jmlTotalTunggu += cursor.getDouble(cursor.getColumnIndex("jml_pengeluaran"));
        }
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(*) jml_tagihan from transaksi_tagihan where is_upload='0'", null);
        if(cursor.moveToNext()){
            jmlTotalTunggu += cursor.getDouble(cursor.getColumnIndex("jml_tagihan"));
        }
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(*) jml_pembayaran from pembayaran where is_upload='0'", null);
        if(cursor.moveToNext()){
            jmlTotalTunggu += cursor.getDouble(cursor.getColumnIndex("jml_pembayaran"));
        }
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(*) jml_member from member_profile where is_upload='0'", null);
        if(cursor.moveToNext()){
            jmlTotalTunggu += cursor.getDouble(cursor.getColumnIndex("jml_member"));
        }
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(*) jml_langganan from member_langganan where is_upload='0'", null);
        if(cursor.moveToNext()){
            jmlTotalTunggu += cursor.getDouble(cursor.getColumnIndex("jml_langganan"));
        }
        cursor.close();
    }

    /**
     * Reports true only when there is an active network and it is connected. A null NetworkInfo,
     * meaning no active network, gives false.
     */
    private boolean isNetworkAvailable(){
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Sends the form's username and password to the change endpoint when a network is available.
     * Offline, it only shows a toast and sends nothing. The loader is shown in onStart and hidden
     * in every result callback below.
     */
    private void prosesEdit() throws Exception {
        if(isNetworkAvailable()){
            RequestParams params = new RequestParams();
            params.put("username", username.getText().toString());
            params.put("password", password.getText().toString());
            // Passes the token saved in preferences with a "Token " prefix, plus the relative
            // endpoint path, to ServerClass.post.
            ServerClass.post("Token "+pref.getString("token", null), "api-auth/change/", params, new JsonHttpResponseHandler(){
                @Override
                public void onStart() {
                    super.onStart();
                    loading.show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        loading.hide();
                        // The server reply is treated as success only if it has a "success" key,
                        // and that key's text is shown. Otherwise the "error" key's text is shown.
                        // If neither key exists, getString throws, and the catch only prints the
                        // stack trace.
                        if(response.has("success")){
                            // Mirrors the new username into the local user table. The statement
                            // has no WHERE clause, so it sets the username on every row in that
                            // table.
                            sqLiteDatabase.execSQL("update user set username=?", new String[]{username.getText().toString()});
                            Toasty.success(FormAkun.this, response.getString("success")).show();
                        }else {
                            Toasty.error(FormAkun.this, response.getString("error")).show();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // The three failure overloads handle a plain-text body, a JSON array body and a
                // JSON object body. Each one hides the loader and shows the same toast.
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    super.onFailure(statusCode, headers, res, t);
                    loading.hide();
                    Toasty.error(FormAkun.this, "gagal menghubungi server").show();
                    Log.e("error1", res);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    loading.hide();
                    Toasty.error(FormAkun.this, "gagal menghubungi server").show();
                    Log.e("error2", errorResponse.toString());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    loading.hide();
                    Log.e("error3", ""+throwable.getMessage());
                    Toasty.error(FormAkun.this, "gagal menghubungi server").show();
                }
            });
        }else {
            Toasty.error(FormAkun.this, "edit akun harus online").show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar Up arrow, enabled in onCreate, closes this screen.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Either of the two actions finishes this screen, so it does not stay open after a logout or
     * version update is broadcast elsewhere in the app.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.ixvora.app.LOGOUT")){
                finish();
            }else if(action.equals("com.ixvora.app.UPDATE_VERSI")){
                finish();
            }
        }
    };

    /**
     * Registered in onCreate with both actions. It stays active until onDestroy, even while the
     * screen is in the background.
     */
    private void registerEventReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixvora.app.UPDATE_VERSI");
        intentFilter.addAction("com.ixvora.app.LOGOUT");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate. A receiver left registered past onDestroy would
        // keep a reference to this activity.
        unregisterReceiver(broadcastReceiver);
    }
}
