/*
 * Shows the subscriptions of one customer, read from the local SQLCipher database, and lets a
 * premium user add more. onCreate reads is_premium for the user id stored in preferences and
 * closes the screen when it is 0. It then builds the list and starts an Async load, which queries
 * member_langganan joined to its watermeter and type names in the background and refills the
 * shared list on the main thread. The add button passes the customer ids to FormLangganan through
 * its static fields, a successful result triggers a reload, and logout or version-update
 * broadcasts close the screen.
 */
package com.ixvora.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.steamcrafted.loadtoast.LoadToast;

public class DataLangganan extends AppCompatActivity
{
    /**
     * Backing list owned by the adapter; Async clears and refills this same instance, so it must
     * not be reassigned after the adapter is built.
     */
    private List<ItemDataLangganan> itemDataLangganans;
    private AdapterDataLangganan adapterDataLangganan;
    private RecyclerView listData;
    private FloatingActionButton fabTambah;
    private SwipeRefreshLayout refresh;
    private Cursor cursor;
    private LoadToast loading;
    private SharedPreferences pref;
    private SQLiteDatabase sqLiteDatabase;
    private DbHandler dbHandler;
    /**
     * Stays 0 when no user row matches, so the premium check below then closes the screen.
     */
    private int isPremium = 0;

    /**
     * Result contract with the form screen: onActivityResult reloads only when the RESULT_CODE
     * extra equals KODE_SUKSES.
     */
    public static int KODE_SUKSES = 1;
    public static int KODE_GAGAL = -1;
    public static String RESULT_CODE = "";
    /**
     * Static, so every instance shares them; the view query binds idPelangganServer when it is
     * non-null and idPelangganLocal otherwise.
     */
    public static String idPelangganLocal, idPelangganServer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_list);

        pref = getSharedPreferences("p4ms1_tkn0N", Context.MODE_PRIVATE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        dbHandler = new DbHandler(this);
        sqLiteDatabase = dbHandler.initialize();

        refresh = findViewById(R.id.refresh);
        listData = findViewById(R.id.listData);
        fabTambah = findViewById(R.id.fabTambah);

        // A missing preference makes getString return null, which String.valueOf turns into the
        // text "null"; that id matches no row unless one is literally named so, leaving isPremium
        // at 0.
        cursor = sqLiteDatabase.rawQuery("select * from user where id=?",new String[]{String.valueOf(pref.getString("id_55rLg",null))});
        // Only the first matching row is read.
        if (cursor.moveToNext())
        {
            isPremium = cursor.getInt(cursor.getColumnIndex("is_premium"));
        }
        cursor.close();

        if (isPremium == 0)
        {
            Toasty.error(this, "maaf anda bukan user premium").show();
            finish();
        }

        // One loading toast per screen; Async shows it before each query and hides it when the
        // result arrives.
        loading = new LoadToast(this);
        loading.setBackgroundColor(Color.parseColor("#D3EBFD"));
        loading.setTextColor(Color.BLACK);
        loading.setProgressColor(getResources().getColor(R.color.colorPrimaryDark));
        loading.setTranslationY(250);
        loading.setText("loading...");

        itemDataLangganans = new ArrayList<>();
        adapterDataLangganan = new AdapterDataLangganan(DataLangganan.this,itemDataLangganans);
        listData.setAdapter(adapterDataLangganan);

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Keeps the spinner visible until onPostExecute of the started load turns it off.
                refresh.setRefreshing(true);
                new Async().execute("view");
            }
        });

        fabTambah.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The form reads these static fields when it starts, so they are assigned before
                // startActivityForResult.
                FormLangganan.aksi = "insert";
                FormLangganan.idPelangganLocal = idPelangganLocal;
                FormLangganan.idPelangganServer = idPelangganServer;
                startActivityForResult(new Intent(DataLangganan.this,FormLangganan.class),1);
            }
        });

        // The first load runs right after setup; the receiver stays registered until onDestroy.
        new Async().execute("view");
        registerEventReceiver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {
            // getIntExtra defaults to 0, which differs from KODE_SUKSES, so a result without the
            // extra does not reload.
            if (data.getIntExtra(RESULT_CODE,0) == KODE_SUKSES)
            {
                new Async().execute("view");
            }
        }
    }

    /**
     * Must pair with the unregisterReceiver call in onDestroy; a second registration without it
     * would leak the receiver.
     */
    private void registerEventReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixvora.app.UPDATE_VERSI");
        intentFilter.addAction("com.ixvora.app.LOGOUT");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both actions close this screen.
            String aksi = intent.getAction();
            if (aksi.equals("com.ixvora.app.LOGOUT"))
            {
                finish();
            }
            else if (aksi.equals("com.ixvora.app.UPDATE_VERSI"))
            {
                finish();
            }
        }
    };

    /**
     * Runs the query in doInBackground and keeps the cursor in the task's own field. onPostExecute
     * reads and closes it on the main thread. The returned action name selects the branch; any
     * other action returns "" and changes nothing.
     */
    private class Async extends AsyncTask<String,Void,String>
    {
        // Each task keeps its own cursor, so a second load cannot replace or close the one
        // that this task's onPostExecute reads.
        private Cursor cursor;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            loading.show();
        }

        @Override
        protected String doInBackground(String... strings)
        {
            String hasil = "";
            // Only "view" runs a query; any other action leaves the cursor unset and returns "".
            if (strings[0].equals("view"))
            {
                if (idPelangganServer == null)
                {
                    // Both branches run the same SQL and differ only in the bound member_id. The
                    // inner joins drop subscriptions whose watermeter_id or tipe_id has no master
                    // row. SQLite sorts null m.id values first in ascending order, so rows still
                    // without a server id come before the rest, ordered by id_local.
                    cursor = sqLiteDatabase.rawQuery("select m.*, w.name watermeter_name, t.name tipe_name from member_langganan m join master_watermeter w on m.watermeter_id=w.id join master_tipe t on m.tipe_id=t.id where member_id=? order by m.id asc, m.id_local asc",
                            new String[]{idPelangganLocal});
                }
                else
                {
                    cursor = sqLiteDatabase.rawQuery("select m.*, w.name watermeter_name, t.name tipe_name from member_langganan m join master_watermeter w on m.watermeter_id=w.id join master_tipe t on m.tipe_id=t.id where member_id=? order by m.id asc, m.id_local asc",
                            new String[]{idPelangganServer});
                }
                // Returning the action name tells onPostExecute which branch to run.
                hasil = strings[0];
            }

            return hasil;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            loading.hide();
            if (s.equals("view"))
            {
                // An empty result still clears the list, so rows from a previous load do not stay
                // on screen.
                if (cursor.getCount() == 0)
                {
                    Toasty.warning(DataLangganan.this, "data tidak ditemukan").show();
                    itemDataLangganans.clear();
                    adapterDataLangganan.notifyDataSetChanged();
                }
                else
                {
                    itemDataLangganans.clear();
                    // The new cursor starts before the first row, so moveToNext visits every row
                    // once.
                    while (cursor.moveToNext())
                    {
                        String pending = "";
                        // A row not yet uploaded is flagged on its watermeter label; for example,
                        // watermeter "A" with is_upload 0 shows " : A (pending)".
                        if (cursor.getInt(cursor.getColumnIndex("is_upload")) == 0)
                        {
                            pending = " (pending)";
                        }

                        itemDataLangganans.add(new ItemDataLangganan(cursor.getString(cursor.getColumnIndex("id")),
                                                                    cursor.getString(cursor.getColumnIndex("id_local")),
                                                                    " : "+cursor.getString(cursor.getColumnIndex("watermeter_name"))+pending,
                                                                    " : "+cursor.getString(cursor.getColumnIndex("tipe_name")),
                                                                    " : "+cursor.getString(cursor.getColumnIndex("nomor")),
                                                                    " : "+cursor.getString(cursor.getColumnIndex("stanawal"))));
                    }
                    adapterDataLangganan.notifyDataSetChanged();
                }
                // The cursor is closed only after every row has been copied into the list.
                cursor.close();
                refresh.setRefreshing(false);
            }
        }
    }
}
