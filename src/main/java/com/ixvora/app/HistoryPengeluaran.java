/*
 * Lists expense transactions, each joined to its expense setting, in pages of five read from an
 * SQLCipher database into a RecyclerView. onResume and pull-to-refresh both run initCounter for
 * the totals, reset offset to 0 and start an Async task. Scrolling to the very bottom loads the
 * next page while offset is below the total and no task is running. Async queries on a background
 * thread, then on the main thread builds the rows, replaces or extends the list, writes the
 * pending and uploaded counts and moves offset on. The fields offset and isLoading and the shared
 * item list tie these paths together.
 */
package com.ixvora.app;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.steamcrafted.loadtoast.LoadToast;

public class HistoryPengeluaran extends Fragment {
    private RecyclerView listData;
    private SwipeRefreshLayout refresh;
    private AdapterHistoryPengeluaran adapterHistoryPengeluaran;
    private LoadToast loading;
    private DbHandler dbHandler;
    private SQLiteDatabase sqLiteDatabase;
    private Cursor cursor;
    private List<ItemHistoryPengeluaran> itemHistoryPengeluarans;
    /**
     * limitPerPage is the page size, used both in the LIMIT clause and to move offset; jmlData,
     * countPending and countSukses come from initCounter. totalPending and totalSukses are
     * recounted only for the page just loaded, while the labels show countPending and countSukses.
     */
    private int totalSukses = 0, totalPending, limitPerPage = 5, jmlData = 0, offset = 0, countSukses=0, countPending;
    private TextView jmlPending, jmlSukses;
    /**
     * Set in onPreExecute and cleared at the end of onPostExecute. Only the scroll listener checks
     * it, so onResume and a refresh can still start a task while another runs.
     */
    private boolean isLoading = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_list_history, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is only non-null once onCreateView has returned the inflated layout, which is
        // why the views are looked up here.
        listData = getView().findViewById(R.id.listData);
        refresh = getView().findViewById(R.id.refresh);

        jmlPending = getView().findViewById(R.id.jmlPending);
        jmlSukses = getView().findViewById(R.id.jmlSukses);

        dbHandler = new DbHandler(getActivity());
        sqLiteDatabase = dbHandler.initialize();

        loading = new LoadToast(getActivity());
        loading.setBackgroundColor(Color.parseColor("#D3EBFD"));
        loading.setTextColor(Color.BLACK);
        loading.setProgressColor(getResources().getColor(R.color.colorPrimaryDark));
        loading.setTranslationY(250);
        loading.setText("loading...");

        itemHistoryPengeluarans = new ArrayList<>();
        // The adapter is given this very list, so later loads clear and add to it in place and
        // call notifyDataSetChanged instead of replacing it.
        adapterHistoryPengeluaran = new AdapterHistoryPengeluaran(getActivity(), itemHistoryPengeluarans);

        listData.setAdapter(adapterHistoryPengeluaran);
        listData.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) is false only at the bottom, so a page loads once
                // scrolling stops at the end.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Further pages are requested only while offset is below the total row
                    // count from initCounter.
                    if (offset < jmlData) {
                        if (!isLoading) {
                            new Async().execute("view");
                        }
                    }
                }
            }
        });

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initCounter();
                offset = 0;
                refresh.setRefreshing(true);
                new Async().execute("view");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // offset is reset, as in onRefresh, so a later resume reloads the first page rather
        // than appending the next one.
        initCounter();
        offset = 0;
        new Async().execute("view");
    }

    private class Async extends AsyncTask<String, Void, String> {
        // Each task keeps its own cursor, so a second load or initCounter cannot replace or
        // close the one that this task's onPostExecute reads.
        private Cursor cursor;
        // The page that this task loads, taken when it is created: a refresh that resets offset
        // meanwhile does not change which rows it reads or where they go.
        private int offsetHalaman = offset;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading.show();
            isLoading = true;
        }

        /**
         * Only the "view" action runs a query; any other argument returns an empty string, and
         * onPostExecute then skips the list and just ends the loading state.
         */
        @Override
        protected String doInBackground(String... strings) {
            String result = "";
            if (strings[0].equals("view")) {
                // SQLite's LIMIT a, b skips a rows and returns at most b: with offsetHalaman 10
                // and limitPerPage 5 it returns the 11th to 15th joined rows. The query has no
                // ORDER BY, so page contents follow whatever row order SQLite returns.
                cursor = sqLiteDatabase.rawQuery("select tp.*, pp.kode, pp.name from transaksi_pengeluaran tp join pengaturan_pengeluaran pp on tp.pengaturan_id=pp.id limit "+offsetHalaman+", "+limitPerPage, null);
                result = "view";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            loading.hide();
            if (s.equals("view")) {
                totalPending=0;
                totalSukses=0;

                // An empty result clears the whole list, even when a later page was asked for; the
                // scroll check against jmlData normally keeps later pages from coming back empty.
                if (cursor.getCount() == 0) {
                    Toasty.warning(getActivity(), "data tidak ditemukan").show();
                    itemHistoryPengeluarans.clear();
                    adapterHistoryPengeluaran.notifyDataSetChanged();
                } else {
                    if (offsetHalaman == 0) {
                        itemHistoryPengeluarans.clear();
                    }

                    String[] tgl;
                    while (cursor.moveToNext()) {
                        // created is either a 10-character yyyy-mm-dd value or a longer one with a
                        // time part. Only its first 10 characters are split, and the parts are
                        // shown as dd/mm/yyyy.
                        if (cursor.getString(cursor.getColumnIndex("created")).length() == 10) {
                            tgl = cursor.getString(cursor.getColumnIndex("created")).split("-");
                        } else {
                            tgl = cursor.getString(cursor.getColumnIndex("created")).substring(0, 10).split("-");
                        }

                        // The total column is read as an int and formatted with Formatter.toIdr
                        // behind the "Total Rp. " prefix; is_upload is passed on as the raw int.
                        itemHistoryPengeluarans.add(new ItemHistoryPengeluaran(
                                cursor.getString(cursor.getColumnIndex("id")),
                                " : "+tgl[2]+"/"+tgl[1]+"/"+tgl[0],
                                " : "+cursor.getString(cursor.getColumnIndex("kode_pengeluaran")),
                                " : "+cursor.getString(cursor.getColumnIndex("name"))+" ("+ cursor.getString(cursor.getColumnIndex("kode"))+")",
                                " : "+cursor.getString(cursor.getColumnIndex("catatan")),
                                "Total Rp. "+ Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("total"))),
                                cursor.getInt(cursor.getColumnIndex("is_upload"))
                        ));

                        // Only 0 counts as pending; any other is_upload value counts as uploaded.
                        if(cursor.getInt(cursor.getColumnIndex("is_upload"))==0){
                            totalPending +=1;
                        }else{
                            totalSukses +=1;
                        }
                    }
                    adapterHistoryPengeluaran.notifyDataSetChanged();
                    // The labels show the database-wide counts from initCounter, not the per-page
                    // totals just computed.
                    jmlPending.setText(" : "+countPending);
                    jmlSukses.setText(" : "+countSukses);
                    // With jmlData 12, loads at offsets 0, 5 and 10 leave offset at 5, 10 and 15;
                    // as 15 is not below 12, the scroll listener requests no more pages.
                    offset = offsetHalaman + limitPerPage;
                }
                cursor.close();
            }
            refresh.setRefreshing(false);
            loading.hide();
            isLoading = false;
        }
    }

    /**
     * Runs three count queries on the calling thread through the shared cursor field: all joined
     * rows into jmlData, rows with is_upload '0' into countPending and rows with '1' into
     * countSukses. count(pp.kode) leaves out rows whose kode is null, and rows with any other
     * is_upload value are in jmlData but in neither label.
     */
    private void initCounter() {
        cursor = sqLiteDatabase.rawQuery("select count(pp.kode) jml from transaksi_pengeluaran tp join pengaturan_pengeluaran pp on tp.pengaturan_id=pp.id", null);
        // An aggregate query yields exactly one row, so a single moveToNext positions the cursor
        // on it.
        cursor.moveToNext();
        jmlData = cursor.getInt(cursor.getColumnIndex("jml"));
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(pp.kode) jml from transaksi_pengeluaran tp join pengaturan_pengeluaran pp on tp.pengaturan_id=pp.id where tp.is_upload='0'", null);
        cursor.moveToNext();
        countPending = cursor.getInt(cursor.getColumnIndex("jml"));
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(pp.kode) jml from transaksi_pengeluaran tp join pengaturan_pengeluaran pp on tp.pengaturan_id=pp.id where tp.is_upload='1'", null);
        cursor.moveToNext();
        countSukses = cursor.getInt(cursor.getColumnIndex("jml"));
        cursor.close();
    }

}
