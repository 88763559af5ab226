/*
 * Lists customer profiles from the local SQLCipher database with a name search, each row showing
 * how many subscriptions it has. onCreate checks is_premium for the stored user id and closes the
 * screen when it is 0, then starts an Async load. The search box sends its text to onNewIntent,
 * which stores it in cari and starts a "cari" load. Because cari is shared activity state, later
 * "view" reloads from refresh or from the form result keep the last filter. onPostExecute refills
 * the list and runs one count query per customer against member_langganan.
 */
package com.ixvora.app;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.steamcrafted.loadtoast.LoadToast;

public class DataPelanggan extends AppCompatActivity
{
    private List<ItemDataPelanggan> itemDataPelanggans;
    private AdapterDataPelanggan adapterDataPelanggan;
    private RecyclerView listData;
    private FloatingActionButton fabTambah;
    private SwipeRefreshLayout refresh;
    private Cursor cursor;
    private LoadToast loading;
    private SharedPreferences pref;
    private SQLiteDatabase sqLiteDatabase;
    private DbHandler dbHandler;
    private Handler handler;
    private Runnable runnable;
    /**
     * Empty means no filter; doInBackground reads it on the background thread each time a load
     * runs.
     */
    private String cari = "";
    private int isPremium = 0;

    public static int KODE_SUKSES = 1;
    public static int KODE_GAGAL = -1;
    /**
     * Extra key read in onActivityResult; a success reload happens only when its value equals
     * KODE_SUKSES.
     */
    public static String RESULT_CODE = "";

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

        // A missing preference becomes the text "null" through String.valueOf, which leaves
        // isPremium at 0 when no user row has that id.
        cursor = sqLiteDatabase.rawQuery("select * from user where id=?",new String[]{String.valueOf(pref.getString("id_55rLg",null))});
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

        loading = new LoadToast(this);
        loading.setBackgroundColor(Color.parseColor("#D3EBFD"));
        loading.setTextColor(Color.BLACK);
        loading.setProgressColor(getResources().getColor(R.color.colorPrimaryDark));
        loading.setTranslationY(250);
        loading.setText("loading...");

        // The adapter keeps this list instance; each load clears and refills it in place.
        itemDataPelanggans = new ArrayList<>();
        adapterDataPelanggan = new AdapterDataPelanggan(DataPelanggan.this,itemDataPelanggans);
        listData.setAdapter(adapterDataPelanggan);

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refresh.setRefreshing(true);
                new Async().execute("view");
            }
        });

        fabTambah.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // FormPelanggan reads aksi when it starts, so it is set before launch.
                FormPelanggan.aksi = "insert";
                startActivityForResult(new Intent(DataPelanggan.this,FormPelanggan.class),1);
            }
        });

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
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Stores the submitted search text for the query that the next line starts.
        cari = intent.getStringExtra(SearchManager.QUERY);
        new Async().execute("cari");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.search,menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Links the search view to this activity's searchable configuration; onNewIntent reads the
        // text from the SearchManager.QUERY extra.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {
            // A missing extra yields 0, which is not KODE_SUKSES, so no reload happens.
            if (data.getIntExtra(RESULT_CODE,0) == KODE_SUKSES)
            {
                new Async().execute("view");
            }
        }
    }

    /**
     * Pairs with unregisterReceiver in onDestroy.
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
            // Logout and version-update broadcasts both close the screen.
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
            // "view" and "cari" run the same query; only the current value of cari decides whether
            // it is filtered.
            if (strings[0].equals("view") || strings[0].equals("cari"))
            {
                if (cari.length() == 0)
                {
                    cursor = sqLiteDatabase.rawQuery("select * from member_profile order by name asc",null);
                }
                else
                {
                    // The bound text is wrapped in % wildcards, so "adi" matches "Hadi"; SQLite
                    // LIKE ignores ASCII case, and a % or _ typed by the user also acts as a
                    // wildcard.
                    cursor = sqLiteDatabase.rawQuery("select * from member_profile where name like '%' || ? || '%' order by name asc",new String[]{cari});
                }
                // The returned action name lets onPostExecute run the same list-building branch
                // for both actions.
                hasil = strings[0];
            }

            return hasil;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            loading.hide();
            if (s.equals("view") || s.equals("cari"))
            {
                // An empty result clears the list, so earlier rows disappear and the user sees the
                // warning.
                if (cursor.getCount() == 0)
                {
                    Toasty.warning(DataPelanggan.this, "data tidak ditemukan").show();
                    itemDataPelanggans.clear();
                    adapterDataPelanggan.notifyDataSetChanged();
                }
                else
                {
                    itemDataPelanggans.clear();
                    while (cursor.moveToNext())
                    {
                        Cursor cursorLangganan;
                        // A customer without a server id is counted by id_local, matching how
                        // DataLangganan binds member_id when no server id is set.
                        if (cursor.getString(cursor.getColumnIndex("id")) == null)
                        {
                            // These count queries run on the main thread inside onPostExecute, one
                            // for each customer row.
                            cursorLangganan = sqLiteDatabase.rawQuery("select count(*) jml from member_langganan where member_id=?",new String[]{cursor.getString(cursor.getColumnIndex("id_local"))});
                        }
                        else
                        {
                            cursorLangganan = sqLiteDatabase.rawQuery("select count(*) jml from member_langganan where member_id=?",new String[]{cursor.getString(cursor.getColumnIndex("id"))});
                        }
                        // count(*) always returns exactly one row, so this moveToNext lands on it
                        // even when the count is 0.
                        cursorLangganan.moveToNext();

                        String pending = "";
                        // Customers with is_upload 0 get " (pending)" appended to their name
                        // label, for example " : Budi (pending)".
                        if (cursor.getInt(cursor.getColumnIndex("is_upload")) == 0)
                        {
                            pending = " (pending)";
                        }
                        // Text fields get a " : " prefix. The last argument is the subscription
                        // count from cursorLangganan.
                        itemDataPelanggans.add(new ItemDataPelanggan(cursor.getString(cursor.getColumnIndex("id")),
                                                                    cursor.getString(cursor.getColumnIndex("id_local")),
                                                                    " : "+cursor.getString(cursor.getColumnIndex("name"))+pending,
                                                                    " : "+cursor.getString(cursor.getColumnIndex("nik")),
                                                                    " : "+cursor.getString(cursor.getColumnIndex("alamat")),
                                                                    " : "+cursor.getString(cursor.getColumnIndex("hp")),
                                                                    cursorLangganan.getInt(cursorLangganan.getColumnIndex("jml"))));
                        // Each count cursor is closed before the next row opens a new one.
                        cursorLangganan.close();
                    }
                    adapterDataPelanggan.notifyDataSetChanged();
                }
                // The outer cursor is closed after the loop, and the refresh spinner stops for
                // both actions.
                cursor.close();
                refresh.setRefreshing(false);
            }
        }
    }
}
