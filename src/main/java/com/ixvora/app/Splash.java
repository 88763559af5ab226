/*
 * Opens the local database on a background task, then reads the first versi_app row on the main
 * thread to pick where the app goes next. onCreate builds the blocking update dialog ahead of time
 * so the routing step only has to fill in its texts and show it. On the update path,
 * initializeWaitingList records how many rows are waiting to upload. After that, hitungWaitingList
 * counts the remaining rows once a second through the shared Handler and shows the share already
 * sent as a percentage. The cursor, sqLiteDatabase and jmlTotalTunggu fields are shared by these
 * steps.
 */
package com.ixvora.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.NumberFormat;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Picks the start screen from the first row of versi_app. An empty table, a failed read, or a
 * locked row whose versi_baru equals versiApp resets the session and goes to Login. A locked row with
 * another versi_baru shows a blocking update dialog with upload progress. Otherwise it goes to
 * HalamanUtama or Login, depending on id_55rLg.
 */
public class Splash extends AppCompatActivity {
    private TextView versiBaru, versiLama, jmlWaiting;
    private ProgressBar loadingJmlWaiting;
    private Button btnUpdate;
    private DbHandler dbHandler;
    private SQLiteDatabase sqLiteDatabase;
    private Cursor cursor;
    private SharedPreferences pref;
    private int waktuLoading = 3000;
    private int counter = 0;
    /**
     * This build's version. The reset paths write it into versi_app, and a locked row's versi_baru
     * is compared against it.
     */
    private String versiApp = "3.3.9";
    private int updateInterval = 5000;
    private Runnable runnable;
    private Handler handler;
    /**
     * Count of pending rows taken when the update dialog opens. It is the fixed denominator for
     * every progress tick.
     */
    private double jmlTotalTunggu = 0;
    private NumberFormat formatter = NumberFormat.getNumberInstance();
    private Dialog dialogVersi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // The dialog is built before the database is read, so onPostExecute can fill in its views
        // without waiting.
        dialogVersi = new Dialog(Splash.this);
        // The dialog cannot be cancelled by back or by touching outside it, so the only way
        // forward is the update button.
        dialogVersi.setCancelable(false);
        dialogVersi.setCanceledOnTouchOutside(false);
        dialogVersi.setTitle("Update Required");
        dialogVersi.setContentView(R.layout.dialog_versi);
        // The dialog window's current attributes are copied and only width and height are changed,
        // so it fills the screen.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialogVersi.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogVersi.getWindow().setAttributes(layoutParams);
        versiBaru = dialogVersi.findViewById(R.id.versiBaru);
        versiLama = dialogVersi.findViewById(R.id.versiLama);
        jmlWaiting = dialogVersi.findViewById(R.id.jmlWaiting);
        btnUpdate = dialogVersi.findViewById(R.id.btnUpdate);
        loadingJmlWaiting = dialogVersi.findViewById(R.id.loadingJmlWaiting);

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the app's store listing through an ACTION_VIEW intent. The dialog stays up
                // behind it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ixvora.app")));
            }
        });

        // The Handler is created on the main thread, so the polling runnables run there too and
        // can touch the dialog's views.
        handler = new Handler();
        // This preferences file holds id_55rLg. Its presence decides between HalamanUtama and
        // Login, and every reset path removes it.
        pref = getSharedPreferences("p4ms1_tkn0N", Context.MODE_PRIVATE);
        // Opening the database runs off the main thread. The routing happens only after that
        // finishes.
        new StartSplash().execute();
    }

    /**
     * Adds the number of rows with is_upload='0' in five tables into jmlTotalTunggu. Each count(*)
     * query returns exactly one row, so each loop adds once. Because it adds to the field, a
     * second call would double the total.
     */
    public void initializeWaitingList() {
        cursor = sqLiteDatabase.rawQuery("select count(*) jml_pengeluaran from transaksi_pengeluaran where is_upload='0'", null);
        while (cursor.moveToNext()) {
            jmlTotalTunggu += cursor.getDouble(cursor.getColumnIndex("jml_pengeluaran"));
        }
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(*) jml_tagihan from transaksi_tagihan where is_upload='0'", null);
        while (cursor.moveToNext()) {
            jmlTotalTunggu += cursor.getDouble(cursor.getColumnIndex("jml_tagihan"));
        }
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(*) jml_pembayaran from pembayaran where is_upload='0'", null);
        while (cursor.moveToNext()) {
            jmlTotalTunggu += cursor.getDouble(cursor.getColumnIndex("jml_pembayaran"));
        }
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(*) jml_member from member_profile where is_upload='0'", null);
        while (cursor.moveToNext()) {
            jmlTotalTunggu += cursor.getDouble(cursor.getColumnIndex("jml_member"));
        }
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(*) jml_langganan from member_langganan where is_upload='0'", null);
        while (cursor.moveToNext()) {
            jmlTotalTunggu += cursor.getDouble(cursor.getColumnIndex("jml_langganan"));
        }
        cursor.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the update dialog's progress polling with the screen.
        handler.removeCallbacksAndMessages(null);
    }

    private class StartSplash extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on the background thread. onPostExecute reads sqLiteDatabase only after this
            // returns, on the main thread.
            dbHandler = new DbHandler(Splash.this);
            sqLiteDatabase = DbHandler.install();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // Only the first row is looked at. moveToNext places the cursor on it or reports
                // that the table is empty.
                cursor = sqLiteDatabase.rawQuery("select * from versi_app", null);
                if (!cursor.moveToNext()) {
                    Log.i("cek_versi", "install awal");
                    // commit writes the removal at once, before Login starts and can read the
                    // preferences.
                    SharedPreferences.Editor perf = pref.edit();
                    perf.remove("id_55rLg");
                    perf.commit();
                    cursor.close();
                    // replace runs before the insert, so the new versi_app row is written after
                    // whatever it does.
                    dbHandler.replace();

                    String versi = versiApp;
                    // kunci is stored as '1', which is not 0, so a row read like this later takes
                    // the unlocked branch.
                    sqLiteDatabase.execSQL("insert into versi_app(versi, kunci) values(?, '1')", new String[]{versi});
                    startActivity(new Intent(Splash.this, Login.class));
                    // Finishing removes the splash from the back stack, so back from Login does
                    // not return here.
                    Splash.this.finish();
                } else {
                    Log.i("cek_versi", "sudah install");
                    // kunci == 0 means this installed version has been locked
                    if (cursor.getInt(cursor.getColumnIndex("kunci")) == 0) {
                        // Locked, but the required version equals this build, so the required
                        // update is already installed and it is handled like a first install.
                        if (cursor.getString(cursor.getColumnIndex("versi_baru")).equals(versiApp)) {
                            Log.i("cek_versi", "sudah install tapi kekunci dan versi sama");
                            SharedPreferences.Editor perf = pref.edit();
                            perf.remove("id_55rLg");
                            perf.commit();
                            cursor.close();
                            dbHandler.replace();

                            String versi = versiApp;
                            sqLiteDatabase.execSQL("insert into versi_app(versi, kunci) values(?, '1')", new String[]{versi});
                            startActivity(new Intent(Splash.this, Login.class));
                            Splash.this.finish();
                        } else {
                            // Locked with another versi_baru. Both texts are read before the cursor
                            // is closed below; versi_baru supplies the target version.
                            Log.i("cek_versi", "sudah install tapi kekunci dan versi beda (lama)");
                            versiLama.setText("Versi " + cursor.getString(cursor.getColumnIndex("versi")) + " Telah Expired");
                            versiBaru.setText("Anda harus mengupdate ke veris baru " + cursor.getString(cursor.getColumnIndex("versi_baru")));
                            cursor.close();
                            // The pending total is taken before the first poll, so the first
                            // progress is measured against it.
                            initializeWaitingList();
                            dialogVersi.show();
                            // An exception in the first poll is printed instead of being thrown.
                            // Later polls are posted by hitungWaitingList itself.
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        hitungWaitingList();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            // The first count runs one second after the dialog appears.
                            handler.postDelayed(runnable, 1000L);
                        }
                    } else {
                        Log.i("cek_versi", "sudah install dan versi sama");
                        cursor.close();
                        // A stored id_55rLg means a session exists, so the main screen opens.
                        // Without one, Login opens.
                        if (pref.getString("id_55rLg", null) != null) {
                            startActivity(new Intent(Splash.this, HalamanUtama.class));
                        } else {
                            startActivity(new Intent(Splash.this, Login.class));
                        }
                        Splash.this.finish();
                    }
                }
            } catch (Exception e) {
                // Any exception while routing ends here, for example a null versi_baru on a locked
                // row making equals throw. Such cases get the same reset as an empty table.
                e.printStackTrace();
                SharedPreferences.Editor perf = pref.edit();
                perf.remove("id_55rLg");
                perf.commit();
                // The query itself may have thrown, leaving no cursor to close.
                if (cursor != null) cursor.close();
                dbHandler.replace();

                String versi = versiApp;
                sqLiteDatabase.execSQL("insert into versi_app(versi, kunci) values(?, '1')", new String[]{versi});
                startActivity(new Intent(Splash.this, Login.class));
                Splash.this.finish();
            }
        }
    }

    /**
     * Runs the same five counts as initializeWaitingList into a local total, so each tick starts
     * from zero. Progress is (jmlTotalTunggu - remaining) / jmlTotalTunggu * 100. For example, 8
     * pending at the start and 2 left gives (8-2)/8*100 = 75. The method posts itself again one
     * second later while anything remains. At zero it forces 100 and posts nothing more.
     */
    private void hitungWaitingList() {
        double jmlTotWaiting = 0;
        cursor = sqLiteDatabase.rawQuery("select count(*) jml_pengeluaran from transaksi_pengeluaran where is_upload='0'", null);
        if (cursor.moveToNext()) {
            jmlTotWaiting += cursor.getDouble(cursor.getColumnIndex("jml_pengeluaran"));
        }
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(*) jml_tagihan from transaksi_tagihan where is_upload='0'", null);
        if (cursor.moveToNext()) {
            jmlTotWaiting += cursor.getDouble(cursor.getColumnIndex("jml_tagihan"));
        }
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(*) jml_pembayaran from pembayaran where is_upload='0'", null);
        if (cursor.moveToNext()) {
            jmlTotWaiting += cursor.getDouble(cursor.getColumnIndex("jml_pembayaran"));
        }
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(*) jml_member from member_profile where is_upload='0'", null);
        if (cursor.moveToNext()) {
            jmlTotWaiting += cursor.getDouble(cursor.getColumnIndex("jml_member"));
        }
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(*) jml_langganan from member_langganan where is_upload='0'", null);
        if (cursor.moveToNext()) {
            jmlTotWaiting += cursor.getDouble(cursor.getColumnIndex("jml_langganan"));
        }
        cursor.close();

        Log.e("jml_tot_tunggu", jmlTotalTunggu+"");
        Log.e("count_tot_tunggu", jmlTotWaiting+"");

        double progress = ((jmlTotalTunggu - jmlTotWaiting) / jmlTotalTunggu) * 100;

        Log.e("progress", "(("+jmlTotalTunggu+"-"+jmlTotWaiting+")/"+jmlTotalTunggu+")*100: "+((jmlTotalTunggu - jmlTotWaiting) / jmlTotalTunggu)+" # "+progress);
        // Rounded before the cast, so 66.67 shows as 67 on the bar instead of being cut to 66.
        loadingJmlWaiting.setProgress((int) Math.round(progress));
        jmlWaiting.setText("proses singkronisasi : "+formatter.format(progress)+"%");

        if (jmlTotWaiting > 0) {
            // A new runnable replaces the field each tick. onDestroy clears all pending callbacks,
            // so the field need not match.
            runnable = new Runnable() {
                @Override
                public void run() {
                    hitungWaitingList();
                }
            };
            handler.postDelayed(runnable, 1000L);
        } else {
            // Set to 100 explicitly rather than through the formula, so the final state does not
            // depend on jmlTotalTunggu.
            loadingJmlWaiting.setProgress(100);
            jmlWaiting.setText("proses singkronisasi : "+formatter.format(100)+"%");

            handler.removeCallbacks(runnable);
        }
    }
}
