/*
 * Searches transaksi_tagihan rows by member name prefix or exact nomor and lists the matches.
 * onCreate reads judul from pengaturan_nota, fills the search box from the "pencarian" extra and
 * runs a first search; the keyboard's search action runs it again. Each search is a new AsyncTask:
 * doInBackground runs the joined query, and onPostExecute turns each row into an ItemDataTagihan
 * and refills the list shown by the adapter. A receiver registered in onCreate and removed in
 * onDestroy closes the screen on logout or version-update broadcasts.
 */
package com.ixvora.app;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.steamcrafted.loadtoast.LoadToast;

public class PencarianDataTagihan extends AppCompatActivity {

    private EditText filterPelanggan;
    private Cursor cursor;
    private DbHandler dbHandler;
    private SQLiteDatabase sqLiteDatabase;
    private SharedPreferences pref;

    private List<ItemDataTagihan> itemDataTagihans;
    private RecyclerView listData;
    private AdapterDataTagihan adapterDataTagihan;

    private String namaPams;

    private LoadToast loading;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_list_hasil_pencarian);

        // Same preferences file that Login writes the user id and token into.
        pref = getSharedPreferences("p4ms1_tkn0N", MODE_PRIVATE);

        dbHandler = new DbHandler(this);
        sqLiteDatabase = DbHandler.initialize();

        listData = findViewById(R.id.listData);
        filterPelanggan = findViewById(R.id.filterPelanggan);

        // Only the first row is read. With no row, namaPams defaults to "KEDAI PAMS"; a row with
        // an empty judul leaves namaPams null, and that value goes into every item built later.
        cursor = sqLiteDatabase.rawQuery("select * from pengaturan_nota", null);
        if (cursor.moveToNext()) {

            if (cursor.getString(cursor.getColumnIndex("judul")).length() > 0) {

                namaPams = cursor.getString(cursor.getColumnIndex("judul"));
            }
        } else {
            namaPams = "KEDAI PAMS";
        }
        cursor.close();

        //set loading
        loading = new LoadToast(this);
        loading.setBackgroundColor(Color.parseColor("#D3EBFD"));
        loading.setTextColor(Color.BLACK);
        loading.setProgressColor(getResources().getColor(R.color.colorPrimaryDark));
        loading.setTranslationY(250);
        loading.setText("loading...");

        // onPostExecute clears and refills this same list, then notifies the adapter; the list
        // object is never replaced.
        itemDataTagihans = new ArrayList<>();
        adapterDataTagihan = new AdapterDataTagihan(this, itemDataTagihans);
        listData.setAdapter(adapterDataTagihan);

        // With no extra the box is empty, and the first search's pattern '' || '%' then matches
        // every non-null member name.
        filterPelanggan.setText(getIntent().getStringExtra("pencarian"));

        // A fresh task is made each time, since an AsyncTask instance may run only once.
        new Async().execute("filter");

        filterPelanggan.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the search action acts. Empty text sends "view", for which doInBackground
                // runs no query and returns "", so onPostExecute just hides the loading toast and
                // earlier results stay listed. Returning false lets the editor's default handling
                // run too.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    if (filterPelanggan.getText().toString().length() > 0) {

                        new Async().execute("filter");
                    } else {

                        new Async().execute("view");
                    }
                }
                return false;
            }
        });

        registerEventReceiver();
    }

    /**
     * Click handler that hides the soft keyboard from the focused view; with nothing focused it
     * does nothing.
     */
    public void hideFilter(View v) {

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if (view != null) {

            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow closes the screen; the event is still passed to super.
        if (item.getItemId() == android.R.id.home) {

            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("StaticFieldLeak")
    private class Async extends AsyncTask<String, Void, String> {
        // Each task keeps its own cursor, so a second load cannot replace or close the one
        // that this task's onPostExecute reads.
        private Cursor cursor;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading.show();
        }

        @Override
        protected String doInBackground(String... strings) {

            // Only "filter" sets a result; its cursor is read and closed later in onPostExecute on
            // the main thread.
            String result = "";

            if (strings[0].equals("filter")) {

                // Inner joins leave out any bill lacking its subscription, type, watermeter or
                // member row. The name matches as a prefix, so "ab" finds "abc", while nomor must
                // equal the whole text. Rows are sorted ascending by t.created.
                cursor = sqLiteDatabase.rawQuery("select m.name member, m.hp, alamat, mt.name tipe, mw.name watermeter, ml.nomor, t.* from transaksi_tagihan t join " +
                        "member_langganan ml on t.member_id=ml.id join " +
                        "master_tipe mt on ml.tipe_id=mt.id join " +
                        "master_watermeter mw on ml.watermeter_id=mw.id join " +
                        "member_profile m on ml.member_id=m.id " +
                        " where m.name like ? || '%' or nomor = ? order by t.created", new String[]{
                        filterPelanggan.getText().toString(), filterPelanggan.getText().toString()
                });

                result = "view";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            loading.hide();

            // Reached only after a filter query, whose cursor is closed at the end of this branch.
            if (s.equals("view")) {

                // An empty result still clears the list, so results from an earlier search
                // disappear.
                if (cursor.getCount() == 0) {

                    Toasty.warning(PencarianDataTagihan.this, "data tagihan tidak ditemukan").show();
                    itemDataTagihans.clear();
                    adapterDataTagihan.notifyDataSetChanged();

                } else {

                    itemDataTagihans.clear();
                    while (cursor.moveToNext()) {

                        // Most text fields after nomor get a " : " prefix, and qty gets a " m3"
                        // suffix. The total is the int sum beban + price + pajak + servis, e.g.
                        // 5000 + 12000 + 0 + 2000 = 19000, passed to Formatter.toIdr with "Rp. "
                        // before it. paid goes in as an int and hp as raw text.
                        itemDataTagihans.add(new ItemDataTagihan(cursor.getString(cursor.getColumnIndex("kode_tagihan")),
                                cursor.getString(cursor.getColumnIndex("nomor")), " : " +
                                cursor.getString(cursor.getColumnIndex("member")), " : " +
                                cursor.getString(cursor.getColumnIndex("alamat")), " : " +
                                cursor.getString(cursor.getColumnIndex("tipe")), " : " +
                                cursor.getString(cursor.getColumnIndex("watermeter")), " : " +
                                cursor.getString(cursor.getColumnIndex("meteran_sebelumnya")), " : " +
                                cursor.getString(cursor.getColumnIndex("meteran_sekarang")),
                                " : " + cursor.getString(cursor.getColumnIndex("qty")) + " m3",
                                " : " + cursor.getString(cursor.getColumnIndex("beban")),
                                " : " + Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("price"))),
                                " : " + cursor.getString(cursor.getColumnIndex("pajak")),
                                " : " + cursor.getString(cursor.getColumnIndex("servis")),
                                "Rp. " + Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("beban")) + cursor.getInt(cursor.getColumnIndex("price")) +
                                        cursor.getInt(cursor.getColumnIndex("pajak")) + cursor.getInt(cursor.getColumnIndex("servis"))),
                                cursor.getInt(cursor.getColumnIndex("paid")), cursor.getString(cursor.getColumnIndex("hp")), namaPams, " : " + Formatter.formatDateMonth(
                                cursor.getString(cursor.getColumnIndex("created")))));
                    }

                    adapterDataTagihan.notifyDataSetChanged();
                }

                cursor.close();
            }
        }
    }

    /**
     * Logout and version-update actions end the same way: the screen finishes.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String stringExtra = intent.getAction();

            if (stringExtra.equals("com.ixvora.app.LOGOUT")) {

                finish();

            } else if (stringExtra.equals("com.ixvora.app.UPDATE_VERSI")) {

                finish();
            }
        }
    };

    private void registerEventReceiver() {

        final IntentFilter filterService = new IntentFilter();
        filterService.addAction("com.ixvora.app.UPDATE_VERSI");
        filterService.addAction("com.ixvora.app.LOGOUT");
        // onDestroy unregisters this receiver; the two calls must stay paired so the receiver is
        // neither leaked nor unregistered twice.
        registerReceiver(broadcastReceiver, filterService);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(broadcastReceiver);
    }
}
