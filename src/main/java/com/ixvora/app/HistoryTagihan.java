/*
 * Lists bills, each joined to a subscription, type, water meter and member profile, five at a time
 * ordered by creation time, from an SQLCipher database into a RecyclerView. onResume and
 * pull-to-refresh run initCounter, reset offset to 0 and start an Async task. Reaching the bottom
 * while scrolling is idle loads the next page if offset is below the total and no task is running.
 * Async queries off the main thread, then builds display rows with a computed total, clears or
 * extends the shared list, shows the pending and uploaded counts and advances offset.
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

public class HistoryTagihan extends Fragment {
    private RecyclerView listData;
    private SwipeRefreshLayout refresh;
    private AdapterHistoryTagihan adapterHistoryTagihan;
    private LoadToast loading;
    private DbHandler dbHandler;
    private SQLiteDatabase sqLiteDatabase;
    private Cursor cursor;
    private List<ItemHistoryTagihan> itemHistoryTagihans;
    /**
     * limitPerPage sets both the LIMIT size and the step of offset; jmlData, countPending and
     * countSukses come from initCounter. totalPending and totalSukses are recounted only for the
     * page just loaded and are not what the labels show.
     */
    private int totalSukses = 0, totalPending, limitPerPage = 5, jmlData = 0, offset = 0, countSukses=0, countPending;
    private TextView jmlPending, jmlSukses;
    /**
     * Set in onPreExecute and cleared last in onPostExecute. Only the scroll listener checks it,
     * so onResume or a refresh can start a task while one is still running.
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

        // getView() only returns the layout after onCreateView has run, so the views are looked up
        // here rather than earlier.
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

        itemHistoryTagihans = new ArrayList<>();
        // The adapter holds this same list, so loads clear and fill it in place and then call
        // notifyDataSetChanged; reassigning the field would detach it from the adapter.
        adapterHistoryTagihan = new AdapterHistoryTagihan(getActivity(), itemHistoryTagihans);

        listData.setAdapter(adapterHistoryTagihan);
        listData.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) is false only at the bottom, so a page loads once
                // scrolling stops at the end.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Further pages are requested only while offset is below the total from
                    // initCounter.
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
        // offset is reset, as in onRefresh, so a later resume reloads the first page.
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
         * Only the "view" action queries; any other argument yields an empty string, and
         * onPostExecute then only ends the loading state.
         */
        @Override
        protected String doInBackground(String... strings) {
            String result = "";
            if (strings[0].equals("view")) {
                // The inner joins drop any bill whose subscription, type, water meter or profile
                // row is missing, and ORDER BY t.created gives pages a fixed sequence by creation
                // time. LIMIT offsetHalaman, limitPerPage with 5 and 5 returns the 6th to 10th
                // rows.
                cursor = sqLiteDatabase.rawQuery("select m.name member, alamat, mt.name tipe, mw.name watermeter, ml.nomor, t.* from transaksi_tagihan t join member_langganan ml on t.member_id=ml.id join master_tipe mt on ml.tipe_id=mt.id join master_watermeter mw on ml.watermeter_id=mw.id join member_profile m on ml.member_id=m.id  order by t.created limit "+offsetHalaman+", "+limitPerPage, null);
                result = "view";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s.equals("view")) {
                totalPending=0;
                totalSukses=0;

                // An empty page clears the whole list, even for a later page; the jmlData check in
                // the scroll listener normally prevents asking past the end.
                if (cursor.getCount() == 0) {
                    Toasty.warning(getActivity(), "data tidak ditemukan").show();
                    itemHistoryTagihans.clear();
                    adapterHistoryTagihan.notifyDataSetChanged();
                } else {
                    if (offsetHalaman == 0) {
                        itemHistoryTagihans.clear();
                    }

                    while (cursor.moveToNext()) {
                        // Display strings get a " : " prefix and usage an " m3" suffix; only price
                        // is formatted with Formatter.toIdr. The total is the int sum of beban,
                        // price, pajak and servis: 5000 + 20000 + 1000 + 2000 gives 28000, shown
                        // after "Total Tagihan Rp. ".
                        itemHistoryTagihans.add(new ItemHistoryTagihan(
                                cursor.getString(cursor.getColumnIndex("kode_tagihan")),
                                cursor.getString(cursor.getColumnIndex("nomor")),
                                " : "+cursor.getString(cursor.getColumnIndex("member")),
                                " : "+cursor.getString(cursor.getColumnIndex("alamat")),
                                " : "+cursor.getString(cursor.getColumnIndex("tipe")),
                                " : "+cursor.getString(cursor.getColumnIndex("watermeter")),
                                " : "+cursor.getString(cursor.getColumnIndex("meteran_sebelumnya")),
                                " : "+cursor.getString(cursor.getColumnIndex("meteran_sekarang")),
                                " : "+cursor.getString(cursor.getColumnIndex("qty"))+" m3",
                                " : "+cursor.getString(cursor.getColumnIndex("beban")),
                                " : "+ Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("price"))),
                                " : "+cursor.getString(cursor.getColumnIndex("pajak")),
                                " : "+cursor.getString(cursor.getColumnIndex("servis")),
                                "Total Tagihan Rp. "+ Formatter.toIdr((cursor.getInt(cursor.getColumnIndex("beban")))+(cursor.getInt(cursor.getColumnIndex("price")))+(cursor.getInt(cursor.getColumnIndex("pajak")))+(cursor.getInt(cursor.getColumnIndex("servis")))),
                                cursor.getInt(cursor.getColumnIndex("is_upload"))
                        ));

                        // Only 0 counts as pending; every other is_upload value counts as
                        // uploaded.
                        if(cursor.getInt(cursor.getColumnIndex("is_upload"))==0){
                            totalPending +=1;
                        }else{
                            totalSukses +=1;
                        }
                    }
                    adapterHistoryTagihan.notifyDataSetChanged();
                    // These counts cover the whole table from initCounter, not just the rows
                    // loaded so far.
                    jmlPending.setText(" : "+countPending);
                    jmlSukses.setText(" : "+countSukses);
                    // With jmlData 12, pages at 0, 5 and 10 move offset to 5, 10 and 15; 15 is not
                    // below 12, so scrolling stops loading further pages.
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
     * Three count queries run on the calling thread through the shared cursor field, using the
     * same joins as the page query. jmlData counts all joined rows, countPending those with
     * is_upload '0' and countSukses those with '1'; count(m.name) leaves out rows whose member
     * name is null.
     */
    private void initCounter() {
        cursor = sqLiteDatabase.rawQuery("select count(m.name) jml from transaksi_tagihan t join member_langganan ml on t.member_id=ml.id join master_tipe mt on ml.tipe_id=mt.id join master_watermeter mw on ml.watermeter_id=mw.id join member_profile m on ml.member_id=m.id", null);
        // An aggregate query returns one row, so a single moveToNext is enough to read it.
        cursor.moveToNext();
        jmlData = cursor.getInt(cursor.getColumnIndex("jml"));
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(m.name) jml from transaksi_tagihan t join member_langganan ml on t.member_id=ml.id join master_tipe mt on ml.tipe_id=mt.id join master_watermeter mw on ml.watermeter_id=mw.id join member_profile m on ml.member_id=m.id where t.is_upload='0'", null);
        cursor.moveToNext();
        countPending = cursor.getInt(cursor.getColumnIndex("jml"));
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(m.name) jml from transaksi_tagihan t join member_langganan ml on t.member_id=ml.id join master_tipe mt on ml.tipe_id=mt.id join master_watermeter mw on ml.watermeter_id=mw.id join member_profile m on ml.member_id=m.id where t.is_upload='1'", null);
        cursor.moveToNext();
        countSukses = cursor.getInt(cursor.getColumnIndex("jml"));
        cursor.close();
    }
}
