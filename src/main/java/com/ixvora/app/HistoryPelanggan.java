/*
 * Shows member profiles from the local encrypted database, sorted by name, in a list that loads
 * five rows per page, with header counts of pending and uploaded profiles. onResume and
 * pull-to-refresh reset offset to 0, recount rows with initCounter, and start an Async task.
 * Scrolling to the bottom while idle starts another task for the next page. Each task queries on a
 * background thread, then on the main thread builds list items, looks up each member's
 * subscription counts, writes the header and advances offset. The scroll listener and the tasks
 * share isLoading, offset and jmlData.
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
public class HistoryPelanggan extends Fragment {

    private RecyclerView listData;
    private AdapterHistoryPelanggan adapterHistoryPelanggan;
    private List<ItemHistoryPelanggan> itemHistoryPelanggans;
    private LoadToast loading;
    private SQLiteDatabase sqLiteDatabase;
    private DbHandler dbHandler;
    private SwipeRefreshLayout refresh;
    private TextView jmlPending;
    private TextView jmlSukses;
    /**
     * Used only by the three queries in initCounter; each cursor is closed before the next query
     * replaces it.
     */
    private Cursor cursor;
    private int totalPending;
    private int totalSukses = 0;
    /**
     * Page size for the limit clause; with 5, pages start at rows 0, 5, 10 and so on.
     */
    private int limitPerPage = 5;
    /**
     * Total profile rows counted by initCounter; the scroll listener loads more only while offset
     * is below it.
     */
    private int jmlData = 0;
    /**
     * Start row of the next page; set to 0 before a full reload and advanced by limitPerPage after
     * each non-empty page.
     */
    private int offset = 0;
    /**
     * Filled by initCounter with the number of profiles whose is_upload is '0'; shown in the
     * header after each non-empty page, as is countSukses for '1'.
     */
    private int countPending;
    private int countSukses=0;
    /**
     * Set in a task's onPreExecute and cleared at the end of its onPostExecute, both on the main
     * thread, so the scroll listener starts no second page load in between.
     */
    private boolean isLoading = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.layout_list_history, container, false);
    }

    /**
     * Runs after onCreateView, so getView() returns the inflated layout; views, the database
     * handle and the adapter are all ready before onResume starts the first load.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listData = getView().findViewById(R.id.listData);
        refresh = getView().findViewById(R.id.refresh);
        jmlPending = getView().findViewById(R.id.jmlPending);
        jmlSukses = getView().findViewById(R.id.jmlSukses);

        dbHandler = new DbHandler(getActivity());
        // The single database handle used by initCounter and by every task's queries.
        sqLiteDatabase = dbHandler.initialize();

        loading = new LoadToast(getActivity());
        loading.setBackgroundColor(Color.parseColor("#D3EBFD"));
        loading.setTextColor(Color.BLACK);
        loading.setProgressColor(getResources().getColor(R.color.colorPrimaryDark));
        loading.setTranslationY(250);
        loading.setText("loading...");

        itemHistoryPelanggans = new ArrayList<>();
        // Tasks only change this list in place and then call notifyDataSetChanged; the adapter is
        // never replaced.
        adapterHistoryPelanggan = new AdapterHistoryPelanggan(getActivity(),itemHistoryPelanggans);
        listData.setAdapter(adapterHistoryPelanggan);

        listData.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads the next page only when the list cannot scroll further down, scrolling has
                // stopped, rows remain past offset, and no load is running.
                if(!recyclerView.canScrollVertically(1) && newState==RecyclerView.SCROLL_STATE_IDLE && offset<jmlData && !isLoading){
                    new Async().execute("view");
                }
            }
        });

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Recounting first keeps jmlData in step with rows added or removed since the last
                // load, so paging stops at the new end; offset 0 makes the task clear the list
                // before it adds rows.
                initCounter();
                offset=0;
                refresh.setRefreshing(true);
                new Async().execute("view");
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts are refreshed before every load because onPostExecute writes them into the
        // header. offset 0, as in onRefresh, makes the load replace the list.
        initCounter();
        offset=0;
        new Async().execute("view");
    }

    /**
     * Runs three count queries on the main thread. A count query always returns exactly one row,
     * so moveToNext lands on it. Example: 12 profiles, 7 with is_upload '0' and 5 with '1', give
     * jmlData 12, countPending 7 and countSukses 5.
     */
    private void initCounter(){
        cursor = sqLiteDatabase.rawQuery("select count(*) jml from member_profile",null);
        cursor.moveToNext();
        jmlData = cursor.getInt(cursor.getColumnIndex("jml"));
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(*) jml from member_profile where is_upload='0'",null);
        cursor.moveToNext();
        countPending= cursor.getInt(cursor.getColumnIndex("jml"));
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(*) jml from member_profile where is_upload='1'",null);
        cursor.moveToNext();
        countSukses= cursor.getInt(cursor.getColumnIndex("jml"));
        cursor.close();
    }

    /**
     * Loads one page. With execute(), doInBackground runs on a worker thread while onPreExecute
     * and onPostExecute run on the main thread. Only the argument "view" runs a query; any other
     * string returns an empty result, and the list is left unchanged.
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
                // Example with limitPerPage 5: offsetHalaman 0 gives limit 0, 5 for the first five
                // names, and offsetHalaman 10 gives limit 10, 5 for the eleventh to fifteenth.
                cursor = sqLiteDatabase.rawQuery("select * from member_profile order by name asc limit "+offsetHalaman+", "+limitPerPage,null);
                HASIL ="view";
            }
            return HASIL;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            loading.hide();
            if(s.equals("view")){
                totalPending = 0;
                totalSukses = 0;

                // An empty page clears the list and shows a warning; offset is left as it was.
                if(cursor.getCount()==0){
                    Toasty.warning(getActivity(),"data tidak ditemukan").show();
                    itemHistoryPelanggans.clear();
                    adapterHistoryPelanggan.notifyDataSetChanged();
                }else{
                    // Only the first page replaces the list; later pages are appended below the
                    // rows already shown.
                    if(offsetHalaman==0) {
                        itemHistoryPelanggans.clear();
                    }

                    while(cursor.moveToNext()){

                        String CEK_LANGGANAN = "langganan pending : ";
                        Cursor cursorWm;
                        // Subscriptions are matched by the profile's id, or by id_local when id is
                        // null; the value is passed as a bound parameter, not spliced into the
                        // SQL.
                        if(cursor.getString(cursor.getColumnIndex("id"))==null){
                            cursorWm = sqLiteDatabase.rawQuery("select sum(case when is_upload='1' then 1 else 0 end) jml_upload, sum(case when is_upload='0' then 1 else 0 end) jml_pending from member_langganan where member_id=?",new String[]{cursor.getString(cursor.getColumnIndex("id_local"))});
                        }else{
                            cursorWm = sqLiteDatabase.rawQuery("select sum(case when is_upload='1' then 1 else 0 end) jml_upload, sum(case when is_upload='0' then 1 else 0 end) jml_pending from member_langganan where member_id=?",new String[]{cursor.getString(cursor.getColumnIndex("id"))});
                        }
                        // The sum query has no group by, so it returns one row even when the
                        // member has no subscriptions.
                        cursorWm.moveToNext();
                        // The text holds an HTML line break between the two counts: 2 pending and
                        // 3 uploaded give the pending label with 2, then <br />, then the success
                        // label with 3.
                        CEK_LANGGANAN +=cursorWm.getInt(cursorWm.getColumnIndex("jml_pending"));
                        CEK_LANGGANAN +="<br />langganan sukses : "+cursorWm.getInt(cursorWm.getColumnIndex("jml_upload"));
                        totalPending +=cursorWm.getInt(cursorWm.getColumnIndex("jml_pending"));
                        totalSukses +=cursorWm.getInt(cursorWm.getColumnIndex("jml_upload"));
                        if(cursor.getInt(cursor.getColumnIndex("is_upload"))==0){
                            totalPending+=1;
                        }else{
                            totalSukses+=1;
                        }


                        // Example: a profile with is_upload 1 and no pending subscriptions gets 1.
                        // A profile with is_upload 1 and 2 pending, or any profile with is_upload
                        // 0, gets 0.
                        int STATUS =0; // 0 and 1
                        if(cursor.getInt(cursor.getColumnIndex("is_upload"))==1){
                            if(cursorWm.getInt(cursorWm.getColumnIndex("jml_pending"))==0){
                                STATUS = 1;
                            }
                        }
                        // Closed before the next row opens its own query, so only one subscription
                        // cursor is open at a time.
                        cursorWm.close();

                        // Text fields are stored with a leading " : " prefix, while id and
                        // id_local are passed unchanged.
                        itemHistoryPelanggans.add(new ItemHistoryPelanggan(
                                cursor.getString(cursor.getColumnIndex("id")),
                                cursor.getString(cursor.getColumnIndex("id_local")),
                                " : "+cursor.getString(cursor.getColumnIndex("name")),
                                " : "+cursor.getString(cursor.getColumnIndex("nik")),
                                " : "+cursor.getString(cursor.getColumnIndex("alamat")),
                                " : "+cursor.getString(cursor.getColumnIndex("hp")),
                                CEK_LANGGANAN,STATUS
                        ));

                    }
                    adapterHistoryPelanggan.notifyDataSetChanged();
                    // The header shows the database-wide counts from initCounter, not sums over
                    // this page.
                    jmlPending.setText(" : "+countPending);
                    jmlSukses.setText(" : "+countSukses);
                    // Example: with jmlData 12, pages load at 0, 5 and 10; after the third, offset
                    // is 15, which is not below 12, so scrolling loads no more.
                    offset = offsetHalaman + limitPerPage;


                }
                // Closed on both branches, after all rows have been read.
                cursor.close();

            }
            // Runs for any result, so the refresh spinner and isLoading are cleared even when no
            // view result came back.
            refresh.setRefreshing(false);
            loading.hide();
            isLoading = false;
        }
    }
}
