/*
 * Shows paid bills from the local encrypted database, ordered by payment creation time, in a list
 * loaded five rows at a time, with header counts of pending and uploaded records. Each row joins
 * the bill with its subscription, type, water meter, member profile, payment and payment kind.
 * onResume and pull-to-refresh reset offset, recount with initCounter and start an Async task, and
 * scrolling to the bottom while idle loads the next page. Tasks read rows on a background thread
 * and build items on the main thread, sharing offset, jmlData and isLoading with the scroll
 * listener.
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

/**
 * A simple {@link Fragment} subclass.
 */
public class HistoryPembayaran extends Fragment {


    private RecyclerView listData;
    private AdapterHistoryPembayaran adapterHistoryPembayaran;
    private List<ItemHistoryPembayaran> itemHistoryPembayarans;
    private LoadToast loading;
    private SQLiteDatabase sqLiteDatabase;
    private DbHandler dbHandler;
    private SwipeRefreshLayout refresh;
    private TextView jmlPending;
    private TextView jmlSukses;
    /**
     * Used only by the three count queries in initCounter; each cursor is closed before the next
     * query replaces it.
     */
    private Cursor cursor;
    private int totalPending;
    private int totalSukses = 0;
    /**
     * Page size used in the limit clause and added to offset after each non-empty page.
     */
    private int limitPerPage = 5;
    private int jmlData = 0;
    /**
     * Start row of the next page; 0 means the next task replaces the list instead of appending to
     * it.
     */
    private int offset = 0;
    /**
     * Header counts filled by initCounter and written into jmlPending and jmlSukses after each
     * non-empty page.
     */
    private int countPending;
    private int countSukses=0;
    /**
     * True while a task runs, from onPreExecute to the end of onPostExecute; it blocks the scroll
     * listener from starting another load.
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

        listData = getView().findViewById(R.id.listData);
        refresh = getView().findViewById(R.id.refresh);
        jmlPending = getView().findViewById(R.id.jmlPending);
        jmlSukses = getView().findViewById(R.id.jmlSukses);

        dbHandler = new DbHandler(getActivity());
        // The one database handle shared by initCounter and every task.
        sqLiteDatabase = dbHandler.initialize();

        loading = new LoadToast(getContext());
        loading.setBackgroundColor(Color.parseColor("#D3EBFD"));
        loading.setTextColor(Color.BLACK);
        loading.setProgressColor(getResources().getColor(R.color.colorPrimaryDark));
        loading.setTranslationY(250);
        loading.setText("loading...");

        itemHistoryPembayarans = new ArrayList<>();
        adapterHistoryPembayaran = new AdapterHistoryPembayaran(getActivity(),itemHistoryPembayarans);
        listData.setAdapter(adapterHistoryPembayaran);
        listData.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Loads the next page only when the list cannot scroll further down, scrolling has
                // stopped, rows remain beyond offset, and no load is running.
                if(!recyclerView.canScrollVertically(1) && newState==RecyclerView.SCROLL_STATE_IDLE && offset<jmlData && !isLoading){
                    new Async().execute("view");
                }
            }
        });
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offset 0 makes the task clear the list, and the recount lets paging stop at the
                // current number of rows.
                offset=0;
                initCounter();
                refresh.setRefreshing(true);
                new Async().execute("view");
            }
        });
        // The first task, started from onResume, shows the toast again and hides it when it
        // finishes.
        loading.show();

    }

    /**
     * Uses the same seven-table join as the page query, so jmlData counts the rows that paging
     * walks through. count(m.name) skips rows whose member name is null. The pending count filters
     * on the bill's is_upload, and the success count filters on the payment's is_upload.
     */
    private void initCounter(){
        cursor = sqLiteDatabase.rawQuery("select count(m.name) jml from transaksi_tagihan t join member_langganan ml on t.member_id=ml.id join master_tipe mt on ml.tipe_id=mt.id join master_watermeter mw on ml.watermeter_id=mw.id join member_profile m on ml.member_id=m.id join pembayaran p on t.kode_tagihan=p.tagihan join jenis_bayar j on p.jenis_bayar=j.id",null);
        cursor.moveToNext();
        jmlData = cursor.getInt(cursor.getColumnIndex("jml"));
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(m.name) jml from transaksi_tagihan t join member_langganan ml on t.member_id=ml.id join master_tipe mt on ml.tipe_id=mt.id join master_watermeter mw on ml.watermeter_id=mw.id join member_profile m on ml.member_id=m.id join pembayaran p on t.kode_tagihan=p.tagihan join jenis_bayar j on p.jenis_bayar=j.id where t.is_upload='0'",null);
        cursor.moveToNext();
        countPending = cursor.getInt(cursor.getColumnIndex("jml"));
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(m.name) jml from transaksi_tagihan t join member_langganan ml on t.member_id=ml.id join master_tipe mt on ml.tipe_id=mt.id join master_watermeter mw on ml.watermeter_id=mw.id join member_profile m on ml.member_id=m.id join pembayaran p on t.kode_tagihan=p.tagihan join jenis_bayar j on p.jenis_bayar=j.id where p.is_upload='1'",null);
        cursor.moveToNext();
        countSukses= cursor.getInt(cursor.getColumnIndex("jml"));
        cursor.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads from the first page, with fresh counts, and replaces the list.
        offset=0;
        initCounter();
        new Async().execute("view");
    }

    /**
     * Loads one page. Only "view" runs a query; any other argument leaves the list unchanged,
     * while the spinner and isLoading are still reset.
     */
    private class Async extends AsyncTask<String,Void,String>{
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

        @Override
        protected String doInBackground(String... strings) {

            String HASIL = "";
            if(strings[0].equals("view")){
                // Example with limitPerPage 5: offsetHalaman 5 gives limit 5, 5, which returns the
                // sixth to tenth payments by p.created. The bill's own columns, including
                // is_upload, come from t.*.
                cursor = sqLiteDatabase.rawQuery("select m.name member, alamat, mt.name tipe, mw.name watermeter, ml.nomor, t.*, j.name jenis_bayar, no_refrensi, p.total_bayar from transaksi_tagihan t join member_langganan ml on t.member_id=ml.id join master_tipe mt on ml.tipe_id=mt.id join master_watermeter mw on ml.watermeter_id=mw.id join member_profile m on ml.member_id=m.id join pembayaran p on t.kode_tagihan=p.tagihan join jenis_bayar j on p.jenis_bayar=j.id order by p.created limit "+offsetHalaman+", "+limitPerPage,null);
                HASIL ="view";
            }
            return HASIL;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(s.equals("view")){
                totalPending = 0;
                totalSukses = 0;

                // An empty page clears the list and warns, leaving offset unchanged.
                if(cursor.getCount()==0){
                    Toasty.warning(getActivity(),"data tidak ditemukan").show();
                    itemHistoryPembayarans.clear();
                    adapterHistoryPembayaran.notifyDataSetChanged();
                }else{
                    // Only a page loaded from row 0 replaces the list; other pages append.
                    if(offsetHalaman==0) {
                        itemHistoryPembayarans.clear();
                    }

                    while(cursor.moveToNext()){

                        // Text fields get a " : " prefix and qty gets " m3" appended. price and
                        // total_bayar are read as integers and passed through Formatter.toIdr. The
                        // last argument is the bill's raw is_upload value.
                        itemHistoryPembayarans.add(new ItemHistoryPembayaran(
                                cursor.getString(cursor.getColumnIndex("kode_tagihan")),
                                cursor.getString(cursor.getColumnIndex("nomor")),
                                " : "+cursor.getString(cursor.getColumnIndex("member")),
                                " : "+cursor.getString(cursor.getColumnIndex("tipe")),
                                " : "+cursor.getString(cursor.getColumnIndex("watermeter")),
                                " : "+cursor.getString(cursor.getColumnIndex("meteran_sebelumnya")),
                                " : "+cursor.getString(cursor.getColumnIndex("meteran_sekarang")),
                                " : "+cursor.getString(cursor.getColumnIndex("qty"))+" m3",
                                " : "+cursor.getString(cursor.getColumnIndex("beban")),
                                " : " + Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("price"))),
                                " : "+cursor.getString(cursor.getColumnIndex("pajak")),
                                " : "+cursor.getString(cursor.getColumnIndex("servis")),
                                " : "+cursor.getString(cursor.getColumnIndex("jenis_bayar")),
                                " : "+cursor.getString(cursor.getColumnIndex("no_refrensi")),
                                "Total Pembayaran Rp. "+Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("total_bayar"))),
                                cursor.getInt(cursor.getColumnIndex("is_upload"))
                        ));
                        if(cursor.getInt(cursor.getColumnIndex("is_upload"))==0){
                            totalPending++;
                        }else{
                            totalSukses++;
                        }

                    }
                    adapterHistoryPembayaran.notifyDataSetChanged();
                    // The header shows totals for the whole database from initCounter, not counts
                    // from this page.
                    jmlPending.setText(" : "+countPending);
                    jmlSukses.setText(" : "+countSukses);
                    // Example: jmlData 8 gives pages at 0 and 5; after the second page, offset is
                    // 10, so the scroll listener stops loading.
                    offset = offsetHalaman + limitPerPage;


                }
                // Closed on both branches, after every row has been read.
                cursor.close();
            }
            // Runs whatever the result was, so the spinner, the toast and isLoading are always
            // reset when the task ends.
            refresh.setRefreshing(false);
            loading.hide();
            isLoading = false;

        }
    }
}
