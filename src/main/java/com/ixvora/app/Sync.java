/*
 * Shows how far the upload of pending local rows has got, and only for a user marked premium.
 * onCreate looks up the signed-in user and closes the screen for non-premium users. initialize
 * counts every row waiting to upload into jmlTotalTunggu, and one runnable then reposts itself
 * each second to recount and update the bar and label. A receiver registered in onCreate closes
 * the screen on the logout or version-update broadcast. onDestroy stops the polling and
 * unregisters the receiver.
 */
package com.ixvora.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import es.dmoral.toasty.Toasty;

import java.text.NumberFormat;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class Sync extends AppCompatActivity {
    private TextView labelSingkronisasi, labelSemuaDataSingkron;
    private SharedPreferences pref;
    private DbHandler dbHandler;
    private SQLiteDatabase sqLiteDatabase;
    private Cursor cursor;
    private LinearLayout panelProgress;
    private ProgressBar progressSingkronisasi;
    private Handler handler;
    private Runnable runnable;
    private double jmlTotalTunggu = 0;
    private NumberFormat formatter = NumberFormat.getNumberInstance();
    private int isPremium = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync);
        pref = getSharedPreferences("p4ms1_tkn0N", Context.MODE_PRIVATE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        panelProgress = findViewById(R.id.panelProgress);
        progressSingkronisasi = findViewById(R.id.progressSingkronisasi);
        progressSingkronisasi.setProgress(0);
        labelSingkronisasi = findViewById(R.id.labelSingkronisasi);
        labelSemuaDataSingkron = findViewById(R.id.labelSemuaDataSingkron);

        dbHandler = new DbHandler(Sync.this);
        sqLiteDatabase = DbHandler.initialize();
        // With no stored id, the argument becomes the text "null". Unless a user row has that id,
        // isPremium stays 0.
        cursor = sqLiteDatabase.rawQuery("select * from user where id=?", new String[]{String.valueOf(pref.getString("id_55rLg", null))});
        if (cursor.moveToNext()) {
            isPremium = cursor.getInt(cursor.getColumnIndex("is_premium"));
        }
        cursor.close();

        // finish only schedules the close, so the setup below still runs. That includes
        // registering the receiver, which onDestroy always unregisters.
        if (isPremium == 0) {
            Toasty.error(this, "maaf anda bukan user premium").show();
            finish();
        }

        handler = new Handler();
        // Progress text always shows two decimals, so 75 reads as 75.00 with the locale's
        // separator.
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        initialize();

        // The same runnable is posted again by hitungSingkronisasi on every tick, so the try/catch
        // here covers each recount.
        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    hitungSingkronisasi();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The first recount happens one second after the screen opens.
        handler.postDelayed(runnable, 1000);

        registerEventReceiver();
    }

    /**
     * Sums count(*) of rows with is_upload='0' across five tables into jmlTotalTunggu. Each query
     * returns one row. The "all data synced" label is hidden only when something is pending; with
     * nothing pending it keeps its layout visibility.
     */
    public void initialize() {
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

        if (jmlTotalTunggu > 0) {
            labelSemuaDataSingkron.setVisibility(View.GONE);
        }
    }

    /**
     * Recounts the same five tables into a local total and reports the sent share of the starting
     * total. For example, 20 pending at the start and 5 left gives (20-5)/20*100 = 75, so the bar
     * shows 75 and the text reads 75.00%. The method reschedules itself while rows remain. At zero
     * it shows 100, reveals the synced label and stops.
     */
    public void hitungSingkronisasi() {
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
        progressSingkronisasi.setProgress((int) Math.round(progress));
        labelSingkronisasi.setText("proses singkronisasi : "+formatter.format(progress)+"%");

        if (jmlTotWaiting > 0) {
            // The same runnable is reposted, so removeCallbacks(runnable) elsewhere cancels the
            // pending tick.
            handler.postDelayed(runnable, 1000);
        } else {
            progressSingkronisasi.setProgress(100);
            labelSingkronisasi.setText("proses singkronisasi : "+formatter.format(100)+"%");
            labelSemuaDataSingkron.setVisibility(View.VISIBLE);
            handler.removeCallbacks(runnable);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Polling is cancelled before finishing. The key event still goes to super, which also
        // handles back.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            handler.removeCallbacks(runnable);
            Sync.this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes the screen the same way as back. onDestroy then stops
        // the polling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Either broadcast closes this screen. Both actions are registered in registerEventReceiver.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.ixvora.app.LOGOUT")) {
                Sync.this.finish();
            } else if (action.equals("com.ixvora.app.UPDATE_VERSI")) {
                Sync.this.finish();
            }
        }
    };

    private void registerEventReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixvora.app.UPDATE_VERSI");
        intentFilter.addAction("com.ixvora.app.LOGOUT");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The progress polling ends with the screen, however it was closed.
        handler.removeCallbacks(runnable);
        // Pairs with the registration in onCreate, which happens even for non-premium users.
        unregisterReceiver(broadcastReceiver);
    }
}
