/*
 * Keeps the app's local SQLCipher database in step with the server from a started Android service.
 * Server tables are pulled and merged row by row, and rows created on the device are pushed back
 * and flagged once the server accepts them. Each step checks the network and the stored session,
 * posts its request through ServerClass with the token field, and schedules its successor (or
 * itself) on the one Handler made in onCreate. isLogin guards every sync step and refreshes token
 * as it does so; when the session or account status fails, prosesLogout empties the synced tables,
 * broadcasts a logout and stops the service, and onDestroy then asks BootUpReceiver to restart it.
 * A version poll shares the Handler and the runnable field but runs on its own timer.
 */
package com.ixvora.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started service that keeps the local SQLCipher database in step with the server. After login it
 * runs one long chain of steps, each posting the next through the shared Handler. The order is
 * cekIsPremium, downloadPengaturanNota, downloadIklan, downloadMasterWatermeter,
 * downloadPengaturanHarga, downloadTipe, downloadPengaturanPemeliharaan, downloadMemberProfil,
 * downloadMemberLangganan, downloadPengaturanPajak, downloadJenisBayar, downloadJenisPengeluaran,
 * downloadListTagihan, downloadListPembayaran, downloadListPengeluaran, uploadTagihan,
 * uploadPembayaran, uploadPengeluaran, uploadMember, uploadLangganan, then cekIsPremium again.
 * downloadVersi runs on a separate loop of its own. A download step whose request fails retries
 * itself after one second and does not move on; a failed upload leaves its row for the next cycle.
 */
public class BackupServices extends Service {
    /**
     * The one database handle every step uses, both in the step bodies and in the HTTP response
     * callbacks. It is assigned in onCreate before any runnable is posted, so no step can run
     * before it exists.
     */
    private SQLiteDatabase sqLiteDatabase;
    /**
     * Private preferences. The value under id_55rLg is the logged-in user's id, and its presence
     * is the first test isLogin makes. isLogin and prosesLogout remove it, which is how an ended
     * session becomes visible to every later step.
     */
    private SharedPreferences pref;
    private DbHandler dbHandler;
    /**
     * Scratch slot for the next runnable to post. Reassigning it never cancels one already posted,
     * because the Handler holds its own reference to each, so the version loop and the sync chain
     * can both be pending while this field points at only one of them.
     */
    private Runnable runnable;
    /**
     * Made in onCreate with no Looper argument, so it is bound to the thread running onCreate,
     * which for a Service is the main thread. Every posted step therefore runs there one at a
     * time, and onDestroy's removeCallbacksAndMessages(null) clears both loops at once.
     */
    private Handler handler;
    private Intent broadcastIntent;
    /**
     * Authorization value of the form "Token <stored token>", rewritten by every isLogin that
     * finds the user row. Sync steps call isLogin just before posting, so they send the current
     * value; downloadVersi never calls isLogin and sends whatever was stored last, which is null
     * until some check has succeeded.
     */
    private String token;
    /**
     * cursorSession is opened and closed inside isLogin, cursorVersi inside the version response,
     * cursorMaster once per response row in the download steps, and cursorUpload by an upload step
     * and then closed by that step's follow-up runnable rather than right after its loop.
     */
    private Cursor cursorSession, cursorVersi, cursorMaster, cursorUpload;
    /**
     * Delays in milliseconds. 60000 * 6 = 360000, six minutes between version checks.
     * updateIntervalMaster, 5000, is the delay before the first sync step and the pause after
     * downloadListPengeluaran and after uploadPengeluaran when it sent rows.
     * updateIntervalTransaksi is also 5000.
     */
    private int updateIntervalVersi = 60000 * 6, updateIntervalMaster = 5000, updateIntervalTransaksi = 5000;
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means nothing can bind to the service; it runs only when started and
        // lasts until prosesLogout calls stopSelf or the system destroys it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Session store read by isLogin; MODE_PRIVATE keeps the file readable by this app alone.
        pref = getSharedPreferences("p4ms1_tkn0N", Context.MODE_PRIVATE);
        dbHandler = new DbHandler(this);
        // Opened once here and shared by every step and callback below, so it must be set before
        // the two runnables are posted.
        sqLiteDatabase = dbHandler.initialize();
        handler = new Handler();
        broadcastIntent = new Intent(this, BootUpReceiver.class);

        // Version loop entry point. It first runs 6000 ms after creation, and from then on
        // downloadVersi reschedules itself after each answer.
        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    downloadVersi();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Posting hands the Handler its own reference to this runnable, so reassigning the field
        // on the next lines leaves this version check queued.
        handler.postDelayed(runnable, 6000);
        try {
            // Sync chain entry point. This is the only place outside the chain where cekIsPremium
            // is scheduled; every later run comes from uploadLangganan or a retry.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        cekIsPremium();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // The sync chain starts at 5000 ms, one second before the first version check, so the
            // first isLogin normally has set token before downloadVersi sends it.
            handler.postDelayed(runnable, updateIntervalMaster);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The sync cycle and the version loop end with this service.
        handler.removeCallbacksAndMessages(null);
        // A fresh intent for BootUpReceiver with the restart action. isLogin runs after the
        // Handler has been cleared: after prosesLogout the id_55rLg key is already gone, so
        // is_login is false, while a logged-in service stopped by the system sends true. isLogin
        // may also clear the keys here if the user row is missing.
        Intent broadcastIntent = new Intent(this, BootUpReceiver.class);
        broadcastIntent.setAction("com.ixvora.app.RESTART_SERVICE");
        if (isLogin()){
            broadcastIntent.putExtra("is_login", true);
        }else{
            broadcastIntent.putExtra("is_login", false);
        }
        // Sent on every destroy, whether it follows prosesLogout's stopSelf or a system stop; the
        // extra is the only thing that tells the two apart.
        sendBroadcast(broadcastIntent);
    }

    /**
     * AsyncTask whose background work returns an empty string and whose pre- and post-execute
     * hooks only call the superclass.
     */
    private class Async extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }
    }

    /**
     * Returns true only when the stored preference id matches a row in the user table, and then
     * sets token from that row. Every other outcome clears the id_55rLg and tokent keys, so the
     * next call fails on the preference test without a query. The sync steps use it as their gate,
     * often twice per pass: once in the main condition and again in the else-if.
     */
    private boolean isLogin(){
        boolean is = false;
        if (pref.getString("id_55rLg", null) != null){
            // sqlEscapeString wraps the id in single quotes and doubles any quote inside it, so a
            // stored id 12 becomes the literal '12' and is compared as text in the WHERE clause.
            cursorSession =sqLiteDatabase.rawQuery("select * from user where id="+DatabaseUtils.sqlEscapeString(pref.getString("id_55rLg", null)), null);
            if (cursorSession.moveToNext()){
                // Example: a token column holding abc123 gives token "Token abc123", which
                // ServerClass.post receives with each sync request made after this check.
                token = "Token "+cursorSession.getString(cursorSession.getColumnIndex("token"));
                cursorSession.close();
                is = true;
            }else{
                cursorSession.close();
                // The preference names a user the table no longer holds, so the session counts as
                // ended; commit writes synchronously, so both keys are gone before the method
                // returns false.
                pref.edit().remove("id_55rLg").commit();
                pref.edit().remove("tokent").commit();
            }
        }else{
            // No stored id: both keys are cleared anyway, so after any failed check neither is
            // left behind.
            pref.edit().remove("id_55rLg").commit();
            pref.edit().remove("tokent").commit();
        }
        return is;
    }

    /**
     * True only when an active network exists and reports connected; getActiveNetworkInfo returns
     * null when there is no default network, and the null test turns that into false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Mirrors the api-watermeter list into master_watermeter. For each returned object it finds
     * the local row by id, rewrites the name only when it differs, inserts the row when absent,
     * and records the id; after the loop it deletes every local row whose id was not returned. The
     * downloads for iklan, pengaturan_harga, master_tipe, pengaturan_pemeliharaan, jenis_bayar and
     * pengaturan_pengeluaran follow the same merge with their own columns.
     */
    private void downloadMasterWatermeter() throws Exception{
        // isLogin runs in this test only when a network is up. Offline, the else-if calls it
        // instead: a live session retries in one second, an ended one logs out. Online with no
        // session, the first call has already cleared the preference, so the else-if call returns
        // false as well and prosesLogout runs.
        if (isNetworkAvailable() && isLogin()){
            RequestParams requestParams = new RequestParams();
            // The request has no parameters; besides the path, the only thing this step supplies
            // is the token.
            ServerClass.post(token, "api-watermeter/", requestParams, new JsonHttpResponseHandler(){
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    // Comma-separated list of the quoted ids seen in this response, built for the
                    // delete sweep after the loop.
                    String lsid = "";
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject jsonObject = response.getJSONObject(i);
                            // One lookup per returned object; cursorMaster is reopened on each
                            // pass and closed at the end of that pass.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from master_watermeter where id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("id")), null);
                            if (cursorMaster.moveToNext()){
                                // qvalue gathers only the changed assignments, so an unchanged row
                                // produces no UPDATE at all. With one column here it ends up
                                // either empty or name='<server name>'.
                                String qvalue = "";
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("name")).equals(jsonObject.getString("name"))){
                                    if (qvalue.equals("")){
                                        qvalue = "name="+DatabaseUtils.sqlEscapeString(jsonObject.getString("name"));
                                    }else{
                                        qvalue += ", name="+DatabaseUtils.sqlEscapeString(jsonObject.getString("name"));
                                    }
                                }
                                if (!qvalue.equals("")){
                                    // Example: local name Meter A, server name Meter B for id 4
                                    // gives update master_watermeter set name='Meter B' where
                                    // id='4'.
                                    sqLiteDatabase.execSQL("update master_watermeter set "+qvalue+" where id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("id")));
                                }
                            }else{
                                // A server row unknown locally is inserted under the server's own
                                // id, so the next run finds it through the lookup above and takes
                                // the update path.
                                sqLiteDatabase.execSQL("insert into master_watermeter(id, name) values("+DatabaseUtils.sqlEscapeString(jsonObject.getString("id"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("name"))+")");
                            }
                            // Example: ids 3 and 5 in the response build lsid = '3', '5', and the
                            // sweep then runs delete from master_watermeter where id NOT IN('3',
                            // '5').
                            if (lsid.equals("")){
                                lsid = DatabaseUtils.sqlEscapeString(jsonObject.getString("id"));
                            }else{
                                lsid += ", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("id"));
                            }
                            cursorMaster.close();
                        }
                        // Rows dropped on the server disappear locally here. With an empty
                        // response array lsid stays empty, SQLite reads NOT IN() as true for every
                        // row, and the whole table is emptied.
                        sqLiteDatabase.execSQL("delete from master_watermeter where id NOT IN("+lsid+")");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The next step follows one second after every successful response, whether
                    // the merge finished or stopped at an exception.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadPengaturanHarga();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // The tag gagal_dwn_iklan1 is logged by this watermeter step, while the next
                    // two tags are shared with other steps, so the log tag alone does not always
                    // identify the step.
                    Log.e("gagal_dwn_iklan1", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadMasterWatermeter();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_download2", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadMasterWatermeter();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_download3", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadMasterWatermeter();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }
            });
        }else if (!isLogin()){
            prosesLogout();
        }else{
            // Logged in but offline: nothing is sent, and the same step polls again in one second.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadMasterWatermeter();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Merges the iklan table with api-iklan, mapping the server's name to judul, image to
     * url_gambar and image_name to gambar; any mix of the three can change in one UPDATE, and ids
     * the server no longer lists are swept.
     */
    private void downloadIklan() throws Exception{
        if (isNetworkAvailable() && isLogin()){
            RequestParams requestParams = new RequestParams();
            ServerClass.post(token, "api-iklan/", requestParams, new JsonHttpResponseHandler(){
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    String lsid = "";
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject jsonObject = response.getJSONObject(i);
                            // Lookup by the server id; a match goes to the column-by-column
                            // comparison, a miss to the insert.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from iklan where id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("id")), null);
                            if (cursorMaster.moveToNext()){
                                // Example: if only image and image_name differ, qvalue becomes
                                // url_gambar='<image>', gambar='<image_name>'; the comma is added
                                // only once some assignment is already present, so the SET list
                                // never starts with one.
                                String qvalue = "";
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("judul")).equals(jsonObject.getString("name"))){
                                    if (qvalue.equals("")){
                                        qvalue = "judul="+DatabaseUtils.sqlEscapeString(jsonObject.getString("name"));
                                    }else{
                                        qvalue += ", judul="+DatabaseUtils.sqlEscapeString(jsonObject.getString("name"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("url_gambar")).equals(jsonObject.getString("image"))){
                                    if (qvalue.equals("")){
                                        qvalue = "url_gambar="+DatabaseUtils.sqlEscapeString(jsonObject.getString("image"));
                                    }else{
                                        qvalue += ", url_gambar="+DatabaseUtils.sqlEscapeString(jsonObject.getString("image"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("gambar")).equals(jsonObject.getString("image_name"))){
                                    if (qvalue.equals("")){
                                        qvalue = "gambar="+DatabaseUtils.sqlEscapeString(jsonObject.getString("image_name"));
                                    }else{
                                        qvalue += ", gambar="+DatabaseUtils.sqlEscapeString(jsonObject.getString("image_name"));
                                    }
                                }
                                if (!qvalue.equals("")){
                                    sqLiteDatabase.execSQL("update iklan set "+qvalue+" where id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("id")));
                                }
                            }else{
                                // Values follow the column list id, judul, url_gambar, gambar,
                                // taking name, image and image_name from the JSON in that order.
                                sqLiteDatabase.execSQL("insert into iklan(id, judul, url_gambar, gambar) values("+DatabaseUtils.sqlEscapeString(jsonObject.getString("id"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("name"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("image"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("image_name"))+")");
                            }
                            if (lsid.equals("")){
                                lsid = DatabaseUtils.sqlEscapeString(jsonObject.getString("id"));
                            }else{
                                lsid += ", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("id"));
                            }
                            cursorMaster.close();
                        }
                        // Local adverts whose id the server no longer returns are removed; an
                        // empty response removes them all.
                        sqLiteDatabase.execSQL("delete from iklan where id NOT IN("+lsid+")");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Success hands over to downloadMasterWatermeter one second later.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadMasterWatermeter();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // gagal_download1 is also the tag of downloadVersi's text failure, so these
                    // log lines can come from either step.
                    Log.e("gagal_download1", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Retry of this same step; the chain does not move past adverts
                                // until api-iklan answers with success.
                                downloadIklan();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_download2", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadIklan();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_download3", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadIklan();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }
            });
        }else if (!isLogin()){
            prosesLogout();
        }else{
            // Offline with a live session: poll this step again in one second.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadIklan();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Merges pengaturan_harga from api-harga over six columns: harga, minqty, maxqty, created,
     * tipemember_id (from tipemember) and tarif_dasar. Each is compared as text, and one UPDATE
     * lists only those that differ.
     */
    private void downloadPengaturanHarga() throws Exception{
        if (isNetworkAvailable() && isLogin()){
            RequestParams requestParams = new RequestParams();
            ServerClass.post(token, "api-harga/", requestParams, new JsonHttpResponseHandler(){
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    String lsid = "";
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject jsonObject = response.getJSONObject(i);
                            // One price row per server id; the id is the match key and is never
                            // rewritten.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from pengaturan_harga where id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("id")), null);
                            if (cursorMaster.moveToNext()){
                                String qvalue = "";
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("harga")).equals(jsonObject.getString("harga"))){
                                    if (qvalue.equals("")){
                                        qvalue = "harga="+DatabaseUtils.sqlEscapeString(jsonObject.getString("harga"));
                                    }else{
                                        qvalue += ", harga="+DatabaseUtils.sqlEscapeString(jsonObject.getString("harga"));
                                    }
                                }
                                // minqty and maxqty are compared and copied as strings, the same
                                // way as harga above.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("minqty")).equals(jsonObject.getString("minqty"))){
                                    if (qvalue.equals("")){
                                        qvalue = "minqty="+DatabaseUtils.sqlEscapeString(jsonObject.getString("minqty"));
                                    }else{
                                        qvalue += ", minqty="+DatabaseUtils.sqlEscapeString(jsonObject.getString("minqty"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("maxqty")).equals(jsonObject.getString("maxqty"))){
                                    if (qvalue.equals("")){
                                        qvalue = "maxqty="+DatabaseUtils.sqlEscapeString(jsonObject.getString("maxqty"));
                                    }else{
                                        qvalue += ", maxqty="+DatabaseUtils.sqlEscapeString(jsonObject.getString("maxqty"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("created")).equals(jsonObject.getString("created"))){
                                    if (qvalue.equals("")){
                                        qvalue = "created="+DatabaseUtils.sqlEscapeString(jsonObject.getString("created"));
                                    }else{
                                        qvalue += ", created="+DatabaseUtils.sqlEscapeString(jsonObject.getString("created"));
                                    }
                                }
                                // The server key is tipemember while the local column is
                                // tipemember_id; the comparison here and the insert below both use
                                // that pairing.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("tipemember_id")).equals(jsonObject.getString("tipemember"))){
                                    if (qvalue.equals("")){
                                        qvalue = "tipemember_id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("tipemember"));
                                    }else{
                                        qvalue += ", tipemember_id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("tipemember"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("tarif_dasar")).equals(jsonObject.getString("tarif_dasar"))){
                                    if (qvalue.equals("")){
                                        qvalue = "tarif_dasar="+DatabaseUtils.sqlEscapeString(jsonObject.getString("tarif_dasar"));
                                    }else{
                                        qvalue += ", tarif_dasar="+DatabaseUtils.sqlEscapeString(jsonObject.getString("tarif_dasar"));
                                    }
                                }
                                if (!qvalue.equals("")){
                                    sqLiteDatabase.execSQL("update pengaturan_harga set "+qvalue+" where id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("id")));
                                }
                            }else{
                                // Seven values in column order; only tipemember is read under a
                                // JSON key that differs from its column name.
                                sqLiteDatabase.execSQL("insert into pengaturan_harga(id, harga, minqty, maxqty, created, tipemember_id, tarif_dasar) values("+DatabaseUtils.sqlEscapeString(jsonObject.getString("id"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("harga"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("minqty"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("maxqty"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("created"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("tipemember"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("tarif_dasar"))+")");
                            }
                            if (lsid.equals("")){
                                lsid = DatabaseUtils.sqlEscapeString(jsonObject.getString("id"));
                            }else{
                                lsid += ", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("id"));
                            }
                            cursorMaster.close();
                        }
                        // Prices whose id is missing from the response are deleted; an empty
                        // response deletes them all.
                        sqLiteDatabase.execSQL("delete from pengaturan_harga where id NOT IN("+lsid+")");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Next: downloadTipe, one second later.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadTipe();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // Logged with its own gagal_down_harga tags; then this same step is retried
                    // after one second.
                    Log.e("gagal_down_harga1", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadPengaturanHarga();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_down_harga2", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadPengaturanHarga();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_down_harga3", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadPengaturanHarga();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }
            });
        }else if (!isLogin()){
            prosesLogout();
        }else{
            // Offline with a live session: retry this step in one second.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadPengaturanHarga();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Merges master_tipe from api-golongan over kode and name, inserting unknown ids and sweeping
     * ids the server no longer lists.
     */
    private void downloadTipe() throws Exception{
        if (isNetworkAvailable() && isLogin()){
            RequestParams requestParams = new RequestParams();
            ServerClass.post(token, "api-golongan/", requestParams, new JsonHttpResponseHandler(){
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    String lsid = "";
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject jsonObject = response.getJSONObject(i);
                            // Lookup by server id in master_tipe.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from master_tipe where id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("id")), null);
                            if (cursorMaster.moveToNext()){
                                String qvalue = "";
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("kode")).equals(jsonObject.getString("kode"))){
                                    if (qvalue.equals("")){
                                        qvalue = "kode="+DatabaseUtils.sqlEscapeString(jsonObject.getString("kode"));
                                    }else{
                                        qvalue += ", kode="+DatabaseUtils.sqlEscapeString(jsonObject.getString("kode"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("name")).equals(jsonObject.getString("name"))){
                                    if (qvalue.equals("")){
                                        qvalue = "name="+DatabaseUtils.sqlEscapeString(jsonObject.getString("name"));
                                    }else{
                                        qvalue += ", name="+DatabaseUtils.sqlEscapeString(jsonObject.getString("name"));
                                    }
                                }
                                if (!qvalue.equals("")){
                                    // Example: id 2 with new kode B and new name Two gives update
                                    // master_tipe set kode='B', name='Two' where id='2'.
                                    sqLiteDatabase.execSQL("update master_tipe set "+qvalue+" where id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("id")));
                                }
                            }else{
                                // Insert order is id, kode, name, matching the JSON keys of the
                                // same names.
                                sqLiteDatabase.execSQL("insert into master_tipe(id, kode, name) values("+DatabaseUtils.sqlEscapeString(jsonObject.getString("id"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("kode"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("name"))+")");
                            }
                            if (lsid.equals("")){
                                lsid = DatabaseUtils.sqlEscapeString(jsonObject.getString("id"));
                            }else{
                                lsid += ", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("id"));
                            }
                            cursorMaster.close();
                        }
                        // Types missing from the response are deleted; an empty response empties
                        // master_tipe.
                        sqLiteDatabase.execSQL("delete from master_tipe where id NOT IN("+lsid+")");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Next: downloadPengaturanPemeliharaan, one second later.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadPengaturanPemeliharaan();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // Retry path with gagal_down_tipe tags; this step repeats after one second.
                    Log.e("gagal_down_tipe1", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadTipe();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_down_tipe2", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadTipe();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_down_tipe3", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadTipe();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }
            });
        }else if (!isLogin()){
            prosesLogout();
        }else{
            // Offline with a live session: retry this step in one second.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadTipe();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Merges pengaturan_pemeliharaan from api-servis over price, created and watermeter_id, the
     * last filled from the server's watermeter key.
     */
    private void downloadPengaturanPemeliharaan() throws Exception{
        if (isNetworkAvailable() && isLogin()){
            RequestParams requestParams = new RequestParams();
            ServerClass.post(token, "api-servis/", requestParams, new JsonHttpResponseHandler(){
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    String lsid = "";
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject jsonObject = response.getJSONObject(i);
                            // Lookup by server id in pengaturan_pemeliharaan.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from pengaturan_pemeliharaan where id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("id")), null);
                            if (cursorMaster.moveToNext()){
                                String qvalue = "";
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("price")).equals(jsonObject.getString("price"))){
                                    if (qvalue.equals("")){
                                        qvalue = "price="+DatabaseUtils.sqlEscapeString(jsonObject.getString("price"));
                                    }else{
                                        qvalue += ", price="+DatabaseUtils.sqlEscapeString(jsonObject.getString("price"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("created")).equals(jsonObject.getString("created"))){
                                    if (qvalue.equals("")){
                                        qvalue = "created="+DatabaseUtils.sqlEscapeString(jsonObject.getString("created"));
                                    }else{
                                        qvalue += ", created="+DatabaseUtils.sqlEscapeString(jsonObject.getString("created"));
                                    }
                                }
                                // The server's watermeter value is compared with the local
                                // watermeter_id column; both hold it as text here.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("watermeter_id")).equals(jsonObject.getString("watermeter"))){
                                    if (qvalue.equals("")){
                                        qvalue = "watermeter_id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("watermeter"));
                                    }else{
                                        qvalue += ", watermeter_id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("watermeter"));
                                    }
                                }
                                if (!qvalue.equals("")){
                                    sqLiteDatabase.execSQL("update pengaturan_pemeliharaan set "+qvalue+" where id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("id")));
                                }
                            }else{
                                // Insert order id, price, created, watermeter_id, reading
                                // watermeter from the JSON for the last column.
                                sqLiteDatabase.execSQL("insert into pengaturan_pemeliharaan(id, price, created, watermeter_id) values("+DatabaseUtils.sqlEscapeString(jsonObject.getString("id"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("price"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("created"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("watermeter"))+")");
                            }
                            if (lsid.equals("")){
                                lsid = DatabaseUtils.sqlEscapeString(jsonObject.getString("id"));
                            }else{
                                lsid += ", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("id"));
                            }
                            cursorMaster.close();
                        }
                        // Settings missing from the response are deleted; an empty response
                        // empties the table.
                        sqLiteDatabase.execSQL("delete from pengaturan_pemeliharaan where id NOT IN("+lsid+")");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Next: downloadMemberProfil, one second later.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadMemberProfil();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // Retry path tagged gagal_down_pemelih; this step repeats after one second.
                    Log.e("gagal_down_pemelih1", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadPengaturanPemeliharaan();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_down_pemelih2", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadPengaturanPemeliharaan();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_down_pemelih3", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadPengaturanPemeliharaan();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }
            });
        }else if (!isLogin()){
            prosesLogout();
        }else{
            // Offline with a live session: retry this step in one second.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadPengaturanPemeliharaan();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Pulls api-member into member_profile but treats only rows already marked is_upload='1' as
     * server copies. Rows still waiting for uploadMember are not matched by the lookup and are
     * spared by the sweep, so a member entered on the device is neither overwritten nor deleted
     * before it has been sent.
     */
    private void downloadMemberProfil() throws Exception{
        if (isNetworkAvailable() && isLogin()){
            RequestParams requestParams = new RequestParams();
            ServerClass.post(token, "api-member/", requestParams, new JsonHttpResponseHandler(){
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    String lsid = "";
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject jsonObject = response.getJSONObject(i);
                            // The is_upload='1' condition limits the lookup to rows the server
                            // already knows; a server id with no such local row goes to the insert
                            // branch.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from member_profile where id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("id"))+" and is_upload='1'", null);
                            if (cursorMaster.moveToNext()){
                                String qvalue = "";
                                // nik, ektp, name, hp and alamat are each compared as text, and
                                // only the differing ones join the SET list.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("nik")).equals(jsonObject.getString("nik"))){
                                    if (qvalue.equals("")){
                                        qvalue = "nik="+DatabaseUtils.sqlEscapeString(jsonObject.getString("nik"));
                                    }else{
                                        qvalue += ", nik="+DatabaseUtils.sqlEscapeString(jsonObject.getString("nik"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("ektp")).equals(jsonObject.getString("ektp"))){
                                    if (qvalue.equals("")){
                                        qvalue = "ektp="+DatabaseUtils.sqlEscapeString(jsonObject.getString("ektp"));
                                    }else{
                                        qvalue += ", ektp="+DatabaseUtils.sqlEscapeString(jsonObject.getString("ektp"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("name")).equals(jsonObject.getString("name"))){
                                    if (qvalue.equals("")){
                                        qvalue = "name="+DatabaseUtils.sqlEscapeString(jsonObject.getString("name"));
                                    }else{
                                        qvalue += ", name="+DatabaseUtils.sqlEscapeString(jsonObject.getString("name"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("hp")).equals(jsonObject.getString("hp"))){
                                    if (qvalue.equals("")){
                                        qvalue = "hp="+DatabaseUtils.sqlEscapeString(jsonObject.getString("hp"));
                                    }else{
                                        qvalue += ", hp="+DatabaseUtils.sqlEscapeString(jsonObject.getString("hp"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("alamat")).equals(jsonObject.getString("alamat"))){
                                    if (qvalue.equals("")){
                                        qvalue = "alamat="+DatabaseUtils.sqlEscapeString(jsonObject.getString("alamat"));
                                    }else{
                                        qvalue += ", alamat="+DatabaseUtils.sqlEscapeString(jsonObject.getString("alamat"));
                                    }
                                }
                                if (!qvalue.equals("")){
                                    // The UPDATE matches on id alone, so it reaches the one
                                    // uploaded row found by the lookup above.
                                    sqLiteDatabase.execSQL("update member_profile set "+qvalue+" where id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("id")));
                                }
                            }else{
                                // Insert copies six keys under their own column names: id, nik,
                                // ektp, name, hp, alamat.
                                sqLiteDatabase.execSQL("insert into member_profile(id, nik, ektp, name, hp, alamat) values("+DatabaseUtils.sqlEscapeString(jsonObject.getString("id"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("nik"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("ektp"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("name"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("hp"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("alamat"))+")");
                            }
                            if (lsid.equals("")){
                                lsid = DatabaseUtils.sqlEscapeString(jsonObject.getString("id"));
                            }else{
                                lsid += ", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("id"));
                            }
                            cursorMaster.close();
                        }
                        // The sweep is limited the same way: only is_upload='1' rows whose id is
                        // absent from the response are deleted, which leaves pending local members
                        // for uploadMember.
                        sqLiteDatabase.execSQL("delete from member_profile where is_upload='1' and id NOT IN("+lsid+")");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Next: downloadMemberLangganan, one second later.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadMemberLangganan();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // Retry path tagged gagal_down_member; this step repeats after one second.
                    Log.e("gagal_down_member1", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadMemberProfil();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_down_member2", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadMemberProfil();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_down_member3", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadMemberProfil();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }
            });
        }else if (!isLogin()){
            prosesLogout();
        }else{
            // Offline with a live session: retry this step in one second.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadMemberProfil();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Same scheme for member_langganan from api-langganan: the server's member, tipe and
     * watermeter fill member_id, tipe_id and watermeter_id, and nomor, is_active and stanawal are
     * copied as they are. Only is_upload='1' rows are compared or swept, so subscriptions created
     * on the device survive until uploadLangganan sends them.
     */
    private void downloadMemberLangganan() throws Exception{
        if (isNetworkAvailable() && isLogin()){
            RequestParams requestParams = new RequestParams();
            ServerClass.post(token, "api-langganan/", requestParams, new JsonHttpResponseHandler(){
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    String lsid = "";
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject jsonObject = response.getJSONObject(i);
                            // Only uploaded subscriptions are matched; a pending local row never
                            // takes the update path here.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from member_langganan where is_upload='1' and id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("id")), null);
                            if (cursorMaster.moveToNext()){
                                String qvalue = "";
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("nomor")).equals(jsonObject.getString("nomor"))){
                                    if (qvalue.equals("")){
                                        qvalue = "nomor="+DatabaseUtils.sqlEscapeString(jsonObject.getString("nomor"));
                                    }else{
                                        qvalue += ", nomor="+DatabaseUtils.sqlEscapeString(jsonObject.getString("nomor"));
                                    }
                                }
                                // The server key member pairs with the local member_id;
                                // uploadMember rewrites the same column when a member's server id
                                // becomes known.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("member_id")).equals(jsonObject.getString("member"))){
                                    if (qvalue.equals("")){
                                        qvalue = "member_id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("member"));
                                    }else{
                                        qvalue += ", member_id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("member"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("tipe_id")).equals(jsonObject.getString("tipe"))){
                                    if (qvalue.equals("")){
                                        qvalue = "tipe_id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("tipe"));
                                    }else{
                                        qvalue += ", tipe_id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("tipe"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("watermeter_id")).equals(jsonObject.getString("watermeter"))){
                                    if (qvalue.equals("")){
                                        qvalue = "watermeter_id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("watermeter"));
                                    }else{
                                        qvalue += ", watermeter_id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("watermeter"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("is_active")).equals(jsonObject.getString("is_active"))){
                                    if (qvalue.equals("")){
                                        qvalue = "is_active="+DatabaseUtils.sqlEscapeString(jsonObject.getString("is_active"));
                                    }else{
                                        qvalue += ", is_active="+DatabaseUtils.sqlEscapeString(jsonObject.getString("is_active"));
                                    }
                                }
                                // stanawal is compared and copied as text like the other fields.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("stanawal")).equals(jsonObject.getString("stanawal"))){
                                    if (qvalue.equals("")){
                                        qvalue = "stanawal="+DatabaseUtils.sqlEscapeString(jsonObject.getString("stanawal"));
                                    }else{
                                        qvalue += ", stanawal="+DatabaseUtils.sqlEscapeString(jsonObject.getString("stanawal"));
                                    }
                                }
                                if (!qvalue.equals("")){
                                    sqLiteDatabase.execSQL("update member_langganan set "+qvalue+" where id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("id")));
                                }
                            }else{
                                // Seven values in column order, with member, tipe and watermeter
                                // read for member_id, tipe_id and watermeter_id.
                                sqLiteDatabase.execSQL("insert into member_langganan(id, nomor, member_id, tipe_id, watermeter_id, is_active, stanawal) values("+DatabaseUtils.sqlEscapeString(jsonObject.getString("id"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("nomor"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("member"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("tipe"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("watermeter"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("is_active"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("stanawal"))+")");
                            }
                            if (lsid.equals("")){
                                lsid = DatabaseUtils.sqlEscapeString(jsonObject.getString("id"));
                            }else{
                                lsid += ", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("id"));
                            }
                            cursorMaster.close();
                        }
                        // Deletes uploaded subscriptions the server no longer lists, leaving
                        // is_upload='0' rows untouched.
                        sqLiteDatabase.execSQL("delete from member_langganan where is_upload='1' and id NOT IN("+lsid+")");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Next: downloadPengaturanPajak, one second later.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadPengaturanPajak();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // Retry path tagged ggl_down_memb_lnggnn; this step repeats after one second.
                    Log.e("ggl_down_memb_lnggnn1", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadMemberLangganan();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("ggl_down_memb_lnggnn2", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadMemberLangganan();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("ggl_down_memb_lnggnn3", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadMemberLangganan();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }
            });
        }else if (!isLogin()){
            prosesLogout();
        }else{
            // Offline with a live session: retry this step in one second.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadMemberLangganan();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Pulls a single object, not a list, from api-pajak and upserts it into pengaturan_pajak by
     * id. There is no sweep, so other local rows are left as they are.
     */
    private void downloadPengaturanPajak() throws Exception{
        if (isNetworkAvailable() && isLogin()){
            RequestParams requestParams = new RequestParams();
            ServerClass.post(token, "api-pajak/", requestParams, new JsonHttpResponseHandler(){
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        // Only the returned id is looked up; a different id from the server later
                        // would be inserted as another row beside the old one.
                        cursorMaster = sqLiteDatabase.rawQuery("select * from pengaturan_pajak where id="+DatabaseUtils.sqlEscapeString(response.getString("id")), null);
                        if (cursorMaster.moveToNext()){
                            String qvalue = "";
                            if (!cursorMaster.getString(cursorMaster.getColumnIndex("nominal")).equals(response.getString("nominal"))){
                                if (qvalue.equals("")){
                                    // With a single compared column, qvalue here is either empty
                                    // or nominal='<server value>'.
                                    qvalue = "nominal="+DatabaseUtils.sqlEscapeString(response.getString("nominal"));
                                }else{
                                    qvalue += ", nomor="+DatabaseUtils.sqlEscapeString(response.getString("nominal"));
                                }
                            }
                            if (!qvalue.equals("")){
                                sqLiteDatabase.execSQL("update pengaturan_pajak set "+qvalue+" where id="+DatabaseUtils.sqlEscapeString(response.getString("id")));
                            }
                        }else{
                            // First sight of this id: insert id and nominal.
                            sqLiteDatabase.execSQL("insert into pengaturan_pajak(id, nominal) values("+DatabaseUtils.sqlEscapeString(response.getString("id"))+", "+DatabaseUtils.sqlEscapeString(response.getString("nominal"))+")");
                        }
                        cursorMaster.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Next: downloadJenisBayar, one second later.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadJenisBayar();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // Retry path tagged ggl_down_pajak; this step repeats after one second.
                    Log.e("ggl_down_pajak1", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadPengaturanPajak();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("ggl_down_pajak2", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadPengaturanPajak();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("ggl_down_pajak3", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadPengaturanPajak();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }
            });
        }else if (!isLogin()){
            prosesLogout();
        }else{
            // Offline with a live session: retry this step in one second.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadPengaturanPajak();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Sends each transaksi_tagihan row still marked is_upload='0' to api-tagihan, one request per
     * row, issued back to back without waiting for answers. Each accepted answer flags its row by
     * the kode_tagihan the server returns. The step hands over to uploadPembayaran one second
     * later whatever the answers, and rows not yet flagged are sent again on a later cycle.
     */
    private void uploadTagihan() throws Exception{
        if (isNetworkAvailable() && isLogin()){
            // Pending rows only; rows from downloadListTagihan carry the server's flag and are
            // skipped when it is true.
            cursorUpload = sqLiteDatabase.rawQuery("select * from transaksi_tagihan where is_upload='0'", null);
            // Nothing pending: close the cursor at once and go straight on to uploadPembayaran.
            if (cursorUpload.getCount() == 0){
                cursorUpload.close();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            uploadPembayaran();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                handler.postDelayed(runnable, 1000);
            }else{
                // Each pass builds its own RequestParams, so requests share no fields; their
                // answers may arrive in any order and after the loop has finished.
                while (cursorUpload.moveToNext()){
                    RequestParams requestParams = new RequestParams();
                    requestParams.put("kode_tagihan", cursorUpload.getString(cursorUpload.getColumnIndex("kode_tagihan")));
                    requestParams.put("qty", cursorUpload.getString(cursorUpload.getColumnIndex("qty")));
                    requestParams.put("created", cursorUpload.getString(cursorUpload.getColumnIndex("created")));
                    requestParams.put("price", cursorUpload.getString(cursorUpload.getColumnIndex("price")));
                    requestParams.put("pajak", cursorUpload.getString(cursorUpload.getColumnIndex("pajak")));
                    requestParams.put("servis", cursorUpload.getString(cursorUpload.getColumnIndex("servis")));
                    // The paid column holds an integer; any non-zero value is sent as true and 0
                    // as false.
                    boolean paid = cursorUpload.getInt(cursorUpload.getColumnIndex("paid")) != 0;
                    requestParams.put("paid", paid);
                    // Local member_id is sent under the key member, and admin_id below under
                    // admin.
                    requestParams.put("member", cursorUpload.getString(cursorUpload.getColumnIndex("member_id")));
                    // An empty lokasi_bukti means there is no proof photo, and the photo field is
                    // sent as an empty string, as it is when the file is no longer there. A
                    // non-empty value is treated as a file path and attached as a file part.
                    if (!cursorUpload.getString(cursorUpload.getColumnIndex("lokasi_bukti")).equals("")
                            && new File(cursorUpload.getString(cursorUpload.getColumnIndex("lokasi_bukti"))).exists()) {
                        // RequestParams sends a File as a file part of a multipart body, so the
                        // photo travels with the other fields in the same request.
                        requestParams.put("photo", new File(cursorUpload.getString(cursorUpload.getColumnIndex("lokasi_bukti"))));
                    }else{
                        requestParams.put("photo", "");
                    }
                    requestParams.put("admin", cursorUpload.getString(cursorUpload.getColumnIndex("admin_id")));
                    requestParams.put("meteran_sebelumnya", cursorUpload.getString(cursorUpload.getColumnIndex("meteran_sebelumnya")));
                    requestParams.put("meteran_sekarang", cursorUpload.getString(cursorUpload.getColumnIndex("meteran_sekarang")));
                    requestParams.put("beban", cursorUpload.getString(cursorUpload.getColumnIndex("beban")));
                    // The callback object is created per row, but it learns which row it belongs
                    // to only from the answer's kode_tagihan.
                    ServerClass.post(token, "api-tagihan/", requestParams, new JsonHttpResponseHandler(){
                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            String kode_tagihan;
                            try {
                                // Only an answer with is_uploaded true changes anything. The code
                                // comes from the response, not the cursor, because by the time the
                                // answer arrives the cursor has moved on or been closed.
                                if (response.getBoolean("is_uploaded")){
                                    kode_tagihan = response.getString("kode_tagihan");
                                    sqLiteDatabase.execSQL("update transaksi_tagihan set is_upload='1' where kode_tagihan="+DatabaseUtils.sqlEscapeString(kode_tagihan));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // A failed request only logs; the row keeps is_upload='0' and is sent
                        // again on a later cycle.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            Log.e("ggl_up_tagihan1", statusCode+"");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.e("ggl_up_tagihan2", statusCode+"");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.e("ggl_up_tagihan3", statusCode+"");
                        }
                    });
                }
                // Scheduled once after the loop, so the next step starts one second after the last
                // request was issued, not after the answers come back.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The upload cursor is closed here, just before the next step
                            // reassigns cursorUpload.
                            cursorUpload.close();
                            uploadPembayaran();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                handler.postDelayed(runnable, 1000);
            }
        }else if (!isLogin()){
            prosesLogout();
        }else{
            // Offline with a live session: retry this upload step in one second.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        uploadTagihan();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Merges jenis_bayar from api-jenisbayar over the name column only.
     */
    private void downloadJenisBayar() throws Exception{
        if (isNetworkAvailable() && isLogin()){
            RequestParams requestParams = new RequestParams();
            ServerClass.post(token, "api-jenisbayar/", requestParams, new JsonHttpResponseHandler(){
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    String lsid = "";
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject jsonObject = response.getJSONObject(i);
                            // Lookup by server id in jenis_bayar.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from jenis_bayar where id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("id")), null);
                            if (cursorMaster.moveToNext()){
                                String qvalue = "";
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("name")).equals(jsonObject.getString("name"))){
                                    if (qvalue.equals("")){
                                        qvalue = "name="+DatabaseUtils.sqlEscapeString(jsonObject.getString("name"));
                                    }else{
                                        qvalue += ", name="+DatabaseUtils.sqlEscapeString(jsonObject.getString("name"));
                                    }
                                }
                                if (!qvalue.equals("")){
                                    // Example: id 1 renamed to Transfer gives update jenis_bayar
                                    // set name='Transfer' where id='1'.
                                    sqLiteDatabase.execSQL("update jenis_bayar set "+qvalue+" where id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("id")));
                                }
                            }else{
                                // Insert id and name for an id first seen here.
                                sqLiteDatabase.execSQL("insert into jenis_bayar(id, name) values("+DatabaseUtils.sqlEscapeString(jsonObject.getString("id"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("name"))+")");
                            }
                            if (lsid.equals("")){
                                lsid = DatabaseUtils.sqlEscapeString(jsonObject.getString("id"));
                            }else{
                                lsid += ", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("id"));
                            }
                            cursorMaster.close();
                        }
                        // Payment types missing from the response are deleted; an empty response
                        // empties the table.
                        sqLiteDatabase.execSQL("delete from jenis_bayar where id NOT IN("+lsid+")");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Next: downloadJenisPengeluaran, one second later.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadJenisPengeluaran();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // Retry path tagged ggl_down_jns_bayar; this step repeats after one second.
                    Log.e("ggl_down_jns_bayar1", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadJenisBayar();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("ggl_down_jns_bayar2", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadJenisBayar();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("ggl_down_jns_bayar3", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadJenisBayar();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }
            });
        }else if (!isLogin()){
            prosesLogout();
        }else{
            // Offline with a live session: retry this step in one second.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadJenisBayar();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Sends pembayaran rows still marked is_upload='0' to api-pembayaran in the same fire-and-flag
     * way as uploadTagihan, matching answers back through the tagihan column, then hands over to
     * uploadPengeluaran one second later.
     */
    private void uploadPembayaran() throws Exception{
        if (isNetworkAvailable() && isLogin()){
            cursorUpload = sqLiteDatabase.rawQuery("select * from pembayaran where is_upload='0'", null);
            // Nothing pending: close and move straight on to uploadPengeluaran.
            if (cursorUpload.getCount() == 0){
                cursorUpload.close();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            uploadPengeluaran();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                handler.postDelayed(runnable, 1000);
            }else{
                while (cursorUpload.moveToNext()){
                    RequestParams requestParams = new RequestParams();
                    // The row's tagihan column is sent under the key kode_tagihan, and the
                    // answer's kode_tagihan is matched against the same column, so tagihan links
                    // request and answer.
                    requestParams.put("kode_tagihan", cursorUpload.getString(cursorUpload.getColumnIndex("tagihan")));
                    requestParams.put("total_harga", cursorUpload.getString(cursorUpload.getColumnIndex("total_harga")));
                    requestParams.put("total_bayar", cursorUpload.getString(cursorUpload.getColumnIndex("total_bayar")));
                    requestParams.put("jenis_bayar", cursorUpload.getString(cursorUpload.getColumnIndex("jenis_bayar")));
                    // An empty reference is sent as "0", so the field never goes out blank.
                    if (cursorUpload.getString(cursorUpload.getColumnIndex("no_refrensi")).equals("")){
                        requestParams.put("no_refrensi", "0");
                    }else{
                        requestParams.put("no_refrensi", cursorUpload.getString(cursorUpload.getColumnIndex("no_refrensi")));
                    }
                    requestParams.put("created", cursorUpload.getString(cursorUpload.getColumnIndex("created")));
                    // total_kembalian is always sent as "0"; no column supplies it.
                    requestParams.put("total_kembalian", "0");
                    ServerClass.post(token, "api-pembayaran/", requestParams, new JsonHttpResponseHandler(){
                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            String kode_tagihan;
                            try {
                                // Only an answer with is_uploaded true flags anything; other
                                // answers and failures leave the row pending.
                                if (response.getBoolean("is_uploaded")){
                                    kode_tagihan = response.getString("kode_tagihan");
                                    // Flags every pembayaran row with that tagihan value, so rows
                                    // sharing one tagihan are flagged together by a single answer.
                                    sqLiteDatabase.execSQL("update pembayaran set is_upload='1' where tagihan="+DatabaseUtils.sqlEscapeString(kode_tagihan));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            Log.e("ggl_up_pembyrn1", statusCode+"");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.e("ggl_up_pembyrn2", statusCode+"");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.e("ggl_up_pembyrn3", statusCode+"");
                        }
                    });
                }
                // One-second hand-off to uploadPengeluaran after the last request is issued; this
                // runnable also closes the upload cursor.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cursorUpload.close();
                            uploadPengeluaran();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                handler.postDelayed(runnable, 1000);
            }
        }else if (!isLogin()){
            prosesLogout();
        }else{
            // Offline with a live session: retry this upload step in one second.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        uploadPembayaran();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Merges pengaturan_pengeluaran from api-jenispengeluaran over name, kode and deskripsi.
     */
    private void downloadJenisPengeluaran() throws Exception{
        if (isNetworkAvailable() && isLogin()){
            RequestParams requestParams = new RequestParams();
            ServerClass.post(token, "api-jenispengeluaran/", requestParams, new JsonHttpResponseHandler(){
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    String lsid = "";
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject jsonObject = response.getJSONObject(i);
                            // Lookup by server id in pengaturan_pengeluaran.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from pengaturan_pengeluaran where id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("id")), null);
                            if (cursorMaster.moveToNext()){
                                String qvalue = "";
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("name")).equals(jsonObject.getString("name"))){
                                    if (qvalue.equals("")){
                                        qvalue = "name="+DatabaseUtils.sqlEscapeString(jsonObject.getString("name"));
                                    }else{
                                        qvalue += ", name="+DatabaseUtils.sqlEscapeString(jsonObject.getString("name"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("kode")).equals(jsonObject.getString("kode"))){
                                    if (qvalue.equals("")){
                                        qvalue = "kode="+DatabaseUtils.sqlEscapeString(jsonObject.getString("kode"));
                                    }else{
                                        qvalue += ", kode="+DatabaseUtils.sqlEscapeString(jsonObject.getString("kode"));
                                    }
                                }
                                // deskripsi is compared as text like name and kode; any mix of the
                                // three can change in one UPDATE.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("deskripsi")).equals(jsonObject.getString("deskripsi"))){
                                    if (qvalue.equals("")){
                                        qvalue = "deskripsi="+DatabaseUtils.sqlEscapeString(jsonObject.getString("deskripsi"));
                                    }else{
                                        qvalue += ", deskripsi="+DatabaseUtils.sqlEscapeString(jsonObject.getString("deskripsi"));
                                    }
                                }
                                if (!qvalue.equals("")){
                                    sqLiteDatabase.execSQL("update pengaturan_pengeluaran set "+qvalue+" where id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("id")));
                                }
                            }else{
                                // Insert order id, name, kode, deskripsi, matching the JSON keys.
                                sqLiteDatabase.execSQL("insert into pengaturan_pengeluaran(id, name, kode, deskripsi) values("+DatabaseUtils.sqlEscapeString(jsonObject.getString("id"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("name"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("kode"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("deskripsi"))+")");
                            }
                            if (lsid.equals("")){
                                lsid = DatabaseUtils.sqlEscapeString(jsonObject.getString("id"));
                            }else{
                                lsid += ", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("id"));
                            }
                            cursorMaster.close();
                        }
                        // Expense types missing from the response are deleted; an empty response
                        // empties the table.
                        sqLiteDatabase.execSQL("delete from pengaturan_pengeluaran where id NOT IN("+lsid+")");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Next: downloadListTagihan, one second later.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadListTagihan();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // Retry path tagged ggl_down_jns_peng; this step repeats after one second.
                    Log.e("ggl_down_jns_peng1", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadJenisPengeluaran();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("ggl_down_jns_peng2", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadJenisPengeluaran();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("ggl_down_jns_peng3", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadJenisPengeluaran();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }
            });
        }else if (!isLogin()){
            prosesLogout();
        }else{
            // Offline with a live session: retry this step in one second.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadJenisPengeluaran();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Sends transaksi_pengeluaran rows still marked is_upload='0' to api-pengeluaran, one request
     * per row, and flags a row when its answer reports is_uploaded with the matching
     * kode_pengeluaran.
     */
    private void uploadPengeluaran() throws Exception{
        if (isNetworkAvailable() && isLogin()){
            cursorUpload = sqLiteDatabase.rawQuery("select * from transaksi_pengeluaran where is_upload='0'", null);
            // Nothing pending: close and hand over to uploadMember after one second.
            if (cursorUpload.getCount() == 0){
                cursorUpload.close();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            uploadMember();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                handler.postDelayed(runnable, 1000);
            }else{
                while (cursorUpload.moveToNext()){
                    RequestParams requestParams = new RequestParams();
                    // Local pengaturan_id goes out as pengaturan and petugas_id as petugas; the
                    // other fields keep their column names.
                    requestParams.put("pengaturan", cursorUpload.getString(cursorUpload.getColumnIndex("pengaturan_id")));
                    requestParams.put("created", cursorUpload.getString(cursorUpload.getColumnIndex("created")));
                    requestParams.put("petugas", cursorUpload.getString(cursorUpload.getColumnIndex("petugas_id")));
                    requestParams.put("total", cursorUpload.getString(cursorUpload.getColumnIndex("total")));
                    requestParams.put("catatan", cursorUpload.getString(cursorUpload.getColumnIndex("catatan")));
                    requestParams.put("kode_pengeluaran", cursorUpload.getString(cursorUpload.getColumnIndex("kode_pengeluaran")));
                    ServerClass.post(token, "api-pengeluaran/", requestParams, new JsonHttpResponseHandler(){
                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            String kode_pengeluaran;
                            try {
                                // The answer's kode_pengeluaran identifies the row, since the
                                // cursor has moved on by the time it arrives.
                                if (response.getBoolean("is_uploaded")){
                                    kode_pengeluaran = response.getString("kode_pengeluaran");
                                    sqLiteDatabase.execSQL("update transaksi_pengeluaran set is_upload='1' where kode_pengeluaran="+DatabaseUtils.sqlEscapeString(kode_pengeluaran));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            // Failure only logs; the row stays pending for the next cycle.
                            Log.e("ggl_up_penge1", statusCode+"");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.e("ggl_up_penge2", statusCode+"");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.e("ggl_up_penge3", statusCode+"");
                        }
                    });
                }
                // After sending rows the hand-off waits updateIntervalMaster, 5000 ms, instead of
                // one second; with nothing to send it is one second.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cursorUpload.close();
                            uploadMember();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                handler.postDelayed(runnable, updateIntervalMaster);
            }
        }else if (!isLogin()){
            prosesLogout();
        }else{
            // Offline with a live session: retry this upload step in one second.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        uploadPengeluaran();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Pulls api-listtagihan into transaksi_tagihan keyed by kode_tagihan rather than id, comparing
     * most columns and copying the server's paid and is_upload flags. Unlike the reference
     * downloads it deletes nothing, so local rows the server does not return are kept.
     */
    private void downloadListTagihan() throws Exception{
        if (isNetworkAvailable() && isLogin()){
            RequestParams requestParams = new RequestParams();
            ServerClass.post(token, "api-listtagihan/", requestParams, new JsonHttpResponseHandler(){
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    String lsid = "";
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject jsonObject = response.getJSONObject(i);
                            // Match on kode_tagihan; a miss goes to the insert branch.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from transaksi_tagihan where kode_tagihan="+DatabaseUtils.sqlEscapeString(jsonObject.getString("kode_tagihan")), null);
                            if (cursorMaster.moveToNext()){
                                String qvalue = "";
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("kode_tagihan")).equals(jsonObject.getString("kode_tagihan"))){
                                    if (qvalue.equals("")){
                                        qvalue = "kode_tagihan="+DatabaseUtils.sqlEscapeString(jsonObject.getString("kode_tagihan"));
                                    }else{
                                        qvalue += ", kode_tagihan="+DatabaseUtils.sqlEscapeString(jsonObject.getString("kode_tagihan"));
                                    }
                                }
                                // qty and both meter readings are compared as text and rewritten
                                // only when they differ.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("qty")).equals(jsonObject.getString("qty"))){
                                    if (qvalue.equals("")){
                                        qvalue = "qty="+DatabaseUtils.sqlEscapeString(jsonObject.getString("qty"));
                                    }else{
                                        qvalue += ", qty="+DatabaseUtils.sqlEscapeString(jsonObject.getString("qty"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("meteran_sebelumnya")).equals(jsonObject.getString("meteran_sebelumnya"))){
                                    if (qvalue.equals("")){
                                        qvalue = "meteran_sebelumnya="+DatabaseUtils.sqlEscapeString(jsonObject.getString("meteran_sebelumnya"));
                                    }else{
                                        qvalue += ", meteran_sebelumnya="+DatabaseUtils.sqlEscapeString(jsonObject.getString("meteran_sebelumnya"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("meteran_sekarang")).equals(jsonObject.getString("meteran_sekarang"))){
                                    if (qvalue.equals("")){
                                        qvalue = "meteran_sekarang="+DatabaseUtils.sqlEscapeString(jsonObject.getString("meteran_sekarang"));
                                    }else{
                                        qvalue += ", meteran_sekarang="+DatabaseUtils.sqlEscapeString(jsonObject.getString("meteran_sekarang"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("created")).equals(jsonObject.getString("created"))){
                                    if (qvalue.equals("")){
                                        qvalue = "created="+DatabaseUtils.sqlEscapeString(jsonObject.getString("created"));
                                    }else{
                                        qvalue += ", created="+DatabaseUtils.sqlEscapeString(jsonObject.getString("created"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("beban")).equals(jsonObject.getString("beban"))){
                                    if (qvalue.equals("")){
                                        qvalue = "beban="+DatabaseUtils.sqlEscapeString(jsonObject.getString("beban"));
                                    }else{
                                        qvalue += ", beban="+DatabaseUtils.sqlEscapeString(jsonObject.getString("beban"));
                                    }
                                }
                                // price, pajak and servis are likewise copied only when the text
                                // differs.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("price")).equals(jsonObject.getString("price"))){
                                    if (qvalue.equals("")){
                                        qvalue = "price="+DatabaseUtils.sqlEscapeString(jsonObject.getString("price"));
                                    }else{
                                        qvalue += ", price="+DatabaseUtils.sqlEscapeString(jsonObject.getString("price"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("pajak")).equals(jsonObject.getString("pajak"))){
                                    if (qvalue.equals("")){
                                        qvalue = "pajak="+DatabaseUtils.sqlEscapeString(jsonObject.getString("pajak"));
                                    }else{
                                        qvalue += ", pajak="+DatabaseUtils.sqlEscapeString(jsonObject.getString("pajak"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("servis")).equals(jsonObject.getString("servis"))){
                                    if (qvalue.equals("")){
                                        qvalue = "servis="+DatabaseUtils.sqlEscapeString(jsonObject.getString("servis"));
                                    }else{
                                        qvalue += ", servis="+DatabaseUtils.sqlEscapeString(jsonObject.getString("servis"));
                                    }
                                }
                                // The server's boolean paid becomes 1 or 0 and is compared as an
                                // integer, so stored 1 with server true counts as unchanged; a
                                // difference writes paid='1' or paid='0'.
                                int paid = 0;
                                if (jsonObject.getBoolean("paid")){
                                    paid = 1;
                                }
                                if (cursorMaster.getInt(cursorMaster.getColumnIndex("paid")) != paid){
                                    if (qvalue.equals("")){
                                        qvalue = "paid='"+paid+"'";
                                    }else{
                                        qvalue += ", paid='"+paid+"'";
                                    }
                                }
                                // The server's member goes into member_id, matching the column
                                // uploadTagihan sends as member.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("member_id")).equals(jsonObject.getString("member"))){
                                    if (qvalue.equals("")){
                                        qvalue = "member_id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("member"));
                                    }else{
                                        qvalue += ", member_id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("member"));
                                    }
                                }
                                // The server's photo value goes into bukti, not into lokasi_bukti,
                                // which is the path uploadTagihan reads for the file to attach.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("bukti")).equals(jsonObject.getString("photo"))){
                                    if (qvalue.equals("")){
                                        qvalue = "bukti="+DatabaseUtils.sqlEscapeString(jsonObject.getString("photo"));
                                    }else{
                                        qvalue += ", bukti="+DatabaseUtils.sqlEscapeString(jsonObject.getString("photo"));
                                    }
                                }
                                // is_upload is taken from the server too: true becomes '1', false
                                // '0'. A row the server reports as not uploaded is therefore
                                // marked '0' locally, and uploadTagihan sends it on its next pass.
                                String upload_value = "0";
                                if (jsonObject.getBoolean("is_upload")){
                                    upload_value = "1";
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("is_upload")).equals(upload_value)){
                                    if (qvalue.equals("")){
                                        qvalue = "is_upload='"+upload_value+"'";
                                    }else{
                                        qvalue += ", is_upload='"+upload_value+"'";
                                    }
                                }
                                // admin goes into admin_id, mirroring the admin field
                                // uploadTagihan sends.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("admin_id")).equals(jsonObject.getString("admin"))){
                                    if (qvalue.equals("")){
                                        qvalue = "admin_id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("admin"));
                                    }else{
                                        qvalue += ", admin_id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("admin"));
                                    }
                                }
                                if (!qvalue.equals("")){
                                    // One UPDATE carries every differing column, keyed by the same
                                    // kode_tagihan used for the lookup.
                                    sqLiteDatabase.execSQL("update transaksi_tagihan set "+qvalue+" where kode_tagihan="+DatabaseUtils.sqlEscapeString(jsonObject.getString("kode_tagihan")));
                                }
                            }else{
                                // The insert branch converts paid and is_upload the same way as
                                // the update branch.
                                int paid = 0;
                                if (jsonObject.getBoolean("paid")){
                                    paid = 1;
                                }
                                String upload_value = "0";
                                if (jsonObject.getBoolean("is_upload")){
                                    upload_value = "1";
                                }
                                // Fourteen values in column order; paid and is_upload are written
                                // as quoted '0' or '1', every other value through sqlEscapeString.
                                sqLiteDatabase.execSQL("insert into transaksi_tagihan(kode_tagihan, qty, created, price, pajak, servis, paid, member_id, bukti, is_upload, admin_id, meteran_sebelumnya, meteran_sekarang, beban) values("+DatabaseUtils.sqlEscapeString(jsonObject.getString("kode_tagihan"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("qty"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("created"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("price"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("pajak"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("servis"))+", '"+paid+"', "+DatabaseUtils.sqlEscapeString(jsonObject.getString("member"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("photo"))+", '"+upload_value+"', "+DatabaseUtils.sqlEscapeString(jsonObject.getString("admin"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("meteran_sebelumnya"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("meteran_sekarang"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("beban"))+")");
                            }
                            if (lsid.equals("")){
                                lsid = DatabaseUtils.sqlEscapeString(jsonObject.getString("kode_tagihan"));
                            }else{
                                lsid += ", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("kode_tagihan"));
                            }
                            cursorMaster.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Next: downloadListPembayaran, one second later.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadListPembayaran();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // Retry path tagged gagal_dwn_lstTgn; this step repeats after one second.
                    Log.e("gagal_dwn_lstTgn1", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadListTagihan();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_dwn_lstTgn2", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadListTagihan();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_dwn_lstTgn3", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadListTagihan();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }
            });
        }else if (!isLogin()){
            prosesLogout();
        }else{
            // Offline with a live session: retry this step in one second.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadListTagihan();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Pulls api-listpembayaran into pembayaran keyed by the tagihan column, matched to the
     * server's tagihan_id; no sweep follows, so local payments the server omits are kept.
     */
    private void downloadListPembayaran() throws Exception{
        if (isNetworkAvailable() && isLogin()){
            RequestParams requestParams = new RequestParams();
            ServerClass.post(token, "api-listpembayaran/", requestParams, new JsonHttpResponseHandler(){
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    String lsid = "";
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject jsonObject = response.getJSONObject(i);
                            // Lookup by tagihan; if several local rows share it only the first is
                            // compared, but the UPDATE below rewrites all of them.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from pembayaran where tagihan="+DatabaseUtils.sqlEscapeString(jsonObject.getString("tagihan_id")), null);
                            if (cursorMaster.moveToNext()){
                                String qvalue = "";
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("tagihan")).equals(jsonObject.getString("tagihan_id"))){
                                    if (qvalue.equals("")){
                                        qvalue = "tagihan="+DatabaseUtils.sqlEscapeString(jsonObject.getString("tagihan_id"));
                                    }else{
                                        qvalue += ", tagihan="+DatabaseUtils.sqlEscapeString(jsonObject.getString("tagihan_id"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("created")).equals(jsonObject.getString("created"))){
                                    if (qvalue.equals("")){
                                        qvalue = "created="+DatabaseUtils.sqlEscapeString(jsonObject.getString("created"));
                                    }else{
                                        qvalue += ", created="+DatabaseUtils.sqlEscapeString(jsonObject.getString("created"));
                                    }
                                }
                                // total_harga and total_bayar are compared as text, so they count
                                // as changed only when their string forms differ.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("total_harga")).equals(jsonObject.getString("total_harga"))){
                                    if (qvalue.equals("")){
                                        qvalue = "total_harga="+DatabaseUtils.sqlEscapeString(jsonObject.getString("total_harga"));
                                    }else{
                                        qvalue += ", total_harga="+DatabaseUtils.sqlEscapeString(jsonObject.getString("total_harga"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("total_bayar")).equals(jsonObject.getString("total_bayar"))){
                                    if (qvalue.equals("")){
                                        qvalue = "total_bayar="+DatabaseUtils.sqlEscapeString(jsonObject.getString("total_bayar"));
                                    }else{
                                        qvalue += ", total_bayar="+DatabaseUtils.sqlEscapeString(jsonObject.getString("total_bayar"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("jenis_bayar")).equals(jsonObject.getString("jenis_bayar"))){
                                    if (qvalue.equals("")){
                                        qvalue = "jenis_bayar="+DatabaseUtils.sqlEscapeString(jsonObject.getString("jenis_bayar"));
                                    }else{
                                        qvalue += ", jenis_bayar="+DatabaseUtils.sqlEscapeString(jsonObject.getString("jenis_bayar"));
                                    }
                                }
                                // no_refrensi is copied from the server as given; the "0" that
                                // uploadPembayaran sends for an empty value comes back here as
                                // whatever the server stores.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("no_refrensi")).equals(jsonObject.getString("no_refrensi"))){
                                    if (qvalue.equals("")){
                                        qvalue = "no_refrensi="+DatabaseUtils.sqlEscapeString(jsonObject.getString("no_refrensi"));
                                    }else{
                                        qvalue += ", no_refrensi="+DatabaseUtils.sqlEscapeString(jsonObject.getString("no_refrensi"));
                                    }
                                }
                                // true becomes '1' and false '0', the same text values
                                // uploadPembayaran selects on.
                                String is_upload = "0";
                                if (jsonObject.getBoolean("is_upload")){
                                    is_upload = "1";
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("is_upload")).equals(is_upload)){
                                    if (qvalue.equals("")){
                                        qvalue = "is_upload='"+is_upload+"'";
                                    }else{
                                        qvalue += ", is_upload='"+is_upload+"'";
                                    }
                                }
                                if (!qvalue.equals("")){
                                    // Keyed by tagihan, so every local row with that tagihan takes
                                    // the new values.
                                    sqLiteDatabase.execSQL("update pembayaran set "+qvalue+" where tagihan="+DatabaseUtils.sqlEscapeString(jsonObject.getString("tagihan_id")));
                                }
                            }else{
                                String is_upload = "0";
                                if (jsonObject.getBoolean("is_upload")){
                                    is_upload = "1";
                                }
                                // Insert with the server's is_upload flag first, then tagihan from
                                // tagihan_id and the other columns under their own names.
                                sqLiteDatabase.execSQL("insert into pembayaran(is_upload, tagihan, created, total_harga, total_bayar, jenis_bayar, no_refrensi) values('"+is_upload+"', "+DatabaseUtils.sqlEscapeString(jsonObject.getString("tagihan_id"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("created"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("total_harga"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("total_bayar"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("jenis_bayar"))+",  "+DatabaseUtils.sqlEscapeString(jsonObject.getString("no_refrensi"))+")");
                            }
                            if (lsid.equals("")){
                                lsid = DatabaseUtils.sqlEscapeString(jsonObject.getString("tagihan_id"));
                            }else{
                                lsid += ", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("tagihan_id"));
                            }
                            cursorMaster.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Next: downloadListPengeluaran, one second later.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadListPengeluaran();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // Retry path tagged gagal_dwn_lstByr; this step repeats after one second.
                    Log.e("gagal_dwn_lstByr1", statusCode + "");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadListPembayaran();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_dwn_lstByr2", statusCode + "");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadListPembayaran();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_dwn_lstByr3", statusCode + "");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadListPembayaran();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }
            });
        }else if (!isLogin()){
            prosesLogout();
        }else{
            // Offline with a live session: retry this step in one second.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadListPembayaran();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Pulls api-listpengeluaran into transaksi_pengeluaran keyed by kode_pengeluaran, comparing
     * created, total, catatan, pengaturan_id, petugas_id and the is_upload flag; no sweep follows.
     */
    private void downloadListPengeluaran() throws Exception{
        if (isNetworkAvailable() && isLogin()){
            RequestParams requestParams = new RequestParams();
            ServerClass.post(token, "api-listpengeluaran/", requestParams, new JsonHttpResponseHandler(){
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    String lsid = "";
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject jsonObject = response.getJSONObject(i);
                            // Match on kode_pengeluaran, the same key uploadPengeluaran uses to
                            // flag rows.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from transaksi_pengeluaran where kode_pengeluaran="+DatabaseUtils.sqlEscapeString(jsonObject.getString("kode_pengeluaran")), null);
                            if (cursorMaster.moveToNext()){
                                String qvalue = "";
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("kode_pengeluaran")).equals(jsonObject.getString("kode_pengeluaran"))){
                                    if (qvalue.equals("")){
                                        qvalue = "kode_pengeluaran="+DatabaseUtils.sqlEscapeString(jsonObject.getString("kode_pengeluaran"));
                                    }else{
                                        qvalue += ", kode_pengeluaran="+DatabaseUtils.sqlEscapeString(jsonObject.getString("kode_pengeluaran"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("created")).equals(jsonObject.getString("created"))){
                                    if (qvalue.equals("")){
                                        qvalue = "created="+DatabaseUtils.sqlEscapeString(jsonObject.getString("created"));
                                    }else{
                                        qvalue += ", created="+DatabaseUtils.sqlEscapeString(jsonObject.getString("created"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("total")).equals(jsonObject.getString("total"))){
                                    if (qvalue.equals("")){
                                        qvalue = "total="+DatabaseUtils.sqlEscapeString(jsonObject.getString("total"));
                                    }else{
                                        qvalue += ", total="+DatabaseUtils.sqlEscapeString(jsonObject.getString("total"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("catatan")).equals(jsonObject.getString("catatan"))){
                                    if (qvalue.equals("")){
                                        qvalue = "catatan="+DatabaseUtils.sqlEscapeString(jsonObject.getString("catatan"));
                                    }else{
                                        qvalue += ", catatan="+DatabaseUtils.sqlEscapeString(jsonObject.getString("catatan"));
                                    }
                                }
                                // pengaturan_id and petugas_id arrive under the same names here,
                                // unlike the pengaturan and petugas keys uploadPengeluaran sends.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("pengaturan_id")).equals(jsonObject.getString("pengaturan_id"))){
                                    if (qvalue.equals("")){
                                        qvalue = "pengaturan_id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("pengaturan_id"));
                                    }else{
                                        qvalue += ", pengaturan_id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("pengaturan_id"));
                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("petugas_id")).equals(jsonObject.getString("petugas_id"))){
                                    if (qvalue.equals("")){
                                        qvalue = "petugas_id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("petugas_id"));
                                    }else{
                                        qvalue += ", petugas_id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("petugas_id"));
                                    }
                                }
                                // The server's flag decides is_upload, so a row reported as not
                                // uploaded is picked up by uploadPengeluaran later.
                                String is_upload = "0";
                                if (jsonObject.getBoolean("is_upload")){
                                    is_upload = "1";
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("is_upload")).equals(is_upload)){
                                    if (qvalue.equals("")){
                                        qvalue = "is_upload='"+is_upload+"'";
                                    }else{
                                        qvalue += ", is_upload='"+is_upload+"'";
                                    }
                                }
                                if (!qvalue.equals("")){
                                    sqLiteDatabase.execSQL("update transaksi_pengeluaran set "+qvalue+" where kode_pengeluaran="+DatabaseUtils.sqlEscapeString(jsonObject.getString("kode_pengeluaran")));
                                }
                            }else{
                                String is_upload = "0";
                                if (jsonObject.getBoolean("is_upload")){
                                    is_upload = "1";
                                }
                                // Insert order is_upload, kode_pengeluaran, created, total,
                                // catatan, petugas_id, pengaturan_id.
                                sqLiteDatabase.execSQL("insert into transaksi_pengeluaran(is_upload, kode_pengeluaran, created, total, catatan, petugas_id, pengaturan_id) values('"+is_upload+"', "+DatabaseUtils.sqlEscapeString(jsonObject.getString("kode_pengeluaran"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("created"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("total"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("catatan"))+",  "+DatabaseUtils.sqlEscapeString(jsonObject.getString("petugas_id"))+",  "+DatabaseUtils.sqlEscapeString(jsonObject.getString("pengaturan_id"))+")");
                            }
                            if (lsid.equals("")){
                                lsid = DatabaseUtils.sqlEscapeString(jsonObject.getString("kode_pengeluaran"));
                            }else{
                                lsid += ", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("kode_pengeluaran"));
                            }
                            cursorMaster.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // End of the download half: the upload half starts with uploadTagihan after
                    // updateIntervalMaster, 5000 ms. A cycle with no pending rows therefore waits
                    // 13 one-second hand-offs, this 5 s pause and 5 more seconds of upload
                    // hand-offs, about 23 s plus request time before cekIsPremium runs again.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                uploadTagihan();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, updateIntervalMaster);

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // Retry path tagged gagal_dwn_lstPengl; this step repeats after one second.
                    Log.e("gagal_dwn_lstPengl1", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadListPengeluaran();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_dwn_lstPengl2", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadListPengeluaran();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_dwn_lstPengl3", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadListPengeluaran();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }
            });
        }else if (!isLogin()){
            prosesLogout();
        }else{
            // Offline with a live session: retry this step in one second.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadListPengeluaran();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Polls api-versi apart from the sync chain. When the returned name equals a versi already
     * stored in versi_app, every row's kunci becomes '1'; otherwise kunci becomes '0', versi_baru
     * receives the name and an UPDATE_VERSI broadcast carries it. Success and HTTP failure both
     * wait updateIntervalVersi, six minutes, before the next check, while having no network waits
     * one second.
     */
    private void downloadVersi() throws Exception{
        // No session check: this loop runs whether or not anyone is logged in, and sends the token
        // field as it stands.
        if (isNetworkAvailable()) {
            RequestParams requestParams = new RequestParams();
            ServerClass.post(token, "api-versi/", requestParams, new JsonHttpResponseHandler(){
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        // Example: stored versi 1.2 and server name 1.2 select a row, so
                        // kunci='1'; server name 1.3 selects none and takes the else branch.
                        cursorVersi = sqLiteDatabase.rawQuery("select * from versi_app where versi="+DatabaseUtils.sqlEscapeString(response.getString("name")), null);
                        if (cursorVersi.moveToNext()){
                            // No WHERE clause: the flag is set on all rows of versi_app, not just
                            // the matched one.
                            sqLiteDatabase.execSQL("update versi_app set kunci='1'");
                        }else{
                            // Also table-wide; versi itself is left unchanged, so a later poll
                            // returning the same new name takes this branch again.
                            sqLiteDatabase.execSQL("update versi_app set kunci='0', versi_baru="+DatabaseUtils.sqlEscapeString(response.getString("name")));
                            // Broadcast with an action only, so any receiver registered for
                            // com.ixvora.app.UPDATE_VERSI gets the new name in versi_baru.
                            Intent intent = new Intent("com.ixvora.app.UPDATE_VERSI");
                            intent.putExtra("versi_baru", response.getString("name"));
                            sendBroadcast(intent);
                        }
                        cursorVersi.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadVersi();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // Next check six minutes later (360000 ms).
                    handler.postDelayed(runnable, updateIntervalVersi);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.e("gagal_download1", statusCode + "");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadVersi();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // A failed check also waits the full six minutes, unlike the sync steps'
                    // one-second retries.
                    handler.postDelayed(runnable, updateIntervalVersi);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_download2", statusCode + "");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadVersi();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, updateIntervalVersi);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_download3", statusCode + "");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadVersi();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, updateIntervalVersi);
                }
            });
        }else{
            // Offline: check again in one second, so a version check follows soon after the
            // network returns.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadVersi();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Opens each sync cycle. It fetches the account from api-user, logs out unless the account is
     * active and its is_premium flag equals the one stored locally, copies changed email,
     * username, first_name and last_name into the user row, and then calls downloadPengaturanNota
     * directly.
     */
    private void cekIsPremium()throws Exception{
        if (isNetworkAvailable() && isLogin()){
            RequestParams requestParams = new RequestParams();
            ServerClass.post(token, "api-user/", requestParams, new JsonHttpResponseHandler(){
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Cursor csr;
                    String value = "";
                    try {
                        // Reads the first user row; with no row the account counts as gone and
                        // prosesLogout runs below.
                        csr = sqLiteDatabase.rawQuery("select * from user", null);
                        if (csr.moveToNext()){
                            // Missing keys make getBoolean or getString throw; the catch below
                            // then absorbs the exception without scheduling a retry.
                            boolean is_active = response.getBoolean("is_active");
                            boolean is_premium = response.getBoolean("is_premium");
                            if (!csr.getString(csr.getColumnIndex("email")).equals(response.getString("email"))){
                                if ("".equals("")){
                                    value = "email="+DatabaseUtils.sqlEscapeString(response.getString("email"));
                                }else{
                                    value = ", email="+DatabaseUtils.sqlEscapeString(response.getString("email"));
                                }
                            }
                            // value gathers the changed columns the same way qvalue does in the
                            // download steps, for example username='x', first_name='y'.
                            if (!csr.getString(csr.getColumnIndex("username")).equals(response.getString("username"))){
                                if (value.equals("")){
                                    value = "username="+DatabaseUtils.sqlEscapeString(response.getString("username"));
                                }else{
                                    value += ", username="+DatabaseUtils.sqlEscapeString(response.getString("username"));
                                }
                            }
                            if (!csr.getString(csr.getColumnIndex("first_name")).equals(response.getString("first_name"))){
                                if (value.equals("")){
                                    value = "first_name="+DatabaseUtils.sqlEscapeString(response.getString("first_name"));
                                }else{
                                    value += ", first_name="+DatabaseUtils.sqlEscapeString(response.getString("first_name"));
                                }
                            }
                            if (!csr.getString(csr.getColumnIndex("last_name")).equals(response.getString("last_name"))){
                                if (value.equals("")){
                                    value = "last_name="+DatabaseUtils.sqlEscapeString(response.getString("last_name"));
                                }else{
                                    value += ", last_name="+DatabaseUtils.sqlEscapeString(response.getString("last_name"));
                                }
                            }

                            // Decision table: inactive means logout; stored 1 with server false,
                            // or stored 0 with server true, means logout; matching flags mean
                            // update the profile and continue with downloadPengaturanNota.
                            if (is_active){
                                if (csr.getInt(csr.getColumnIndex("is_premium")) == 1){
                                    if (!is_premium){
                                        csr.close();
                                        // A premium flag cleared on the server ends the session
                                        // here.
                                        prosesLogout();
                                    }else{
                                        if (!value.equals("")){
                                            // The UPDATE targets the id from the response rather
                                            // than the row read above, so it changes nothing if
                                            // the two differ.
                                            sqLiteDatabase.execSQL("update user set "+value+" where id="+DatabaseUtils.sqlEscapeString(response.getString("id")));
                                        }
                                        csr.close();
                                        // Called directly, not posted, so downloadPengaturanNota
                                        // starts as soon as this response is handled.
                                        downloadPengaturanNota();
                                    }
                                }else if (csr.getInt(csr.getColumnIndex("is_premium")) == 0){
                                    if (is_premium){
                                        csr.close();
                                        // A premium flag newly set on the server also ends the
                                        // session, so the local premium state always matches the
                                        // server's while the chain runs.
                                        prosesLogout();
                                    }else{
                                        if (!value.equals("")){
                                            sqLiteDatabase.execSQL("update user set "+value+" where id="+DatabaseUtils.sqlEscapeString(response.getString("id")));
                                        }
                                        csr.close();
                                        downloadPengaturanNota();
                                    }
                                }
                            }else{
                                // An inactive account logs out whatever its premium flag.
                                csr.close();
                                prosesLogout();
                            }
                        }else{
                            csr.close();
                            // No local user row: the session cannot be matched to an account, so
                            // it ends.
                            prosesLogout();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // Failures are logged with gagal_ispremium tags and retried after one second.
                    Log.e("gagal_ispremium1", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                cekIsPremium();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_ispremium2", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                cekIsPremium();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_ispremium3", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                cekIsPremium();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }
            });
        }else if (!isLogin()){
            prosesLogout();
        }else{
            // Logged in but offline: retry after 3000 ms, longer than the one second the other
            // steps wait.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        cekIsPremium();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, 3000);
        }
    }

    /**
     * Ends the session: removes the stored id, empties fourteen synced tables, broadcasts LOGOUT
     * with a message for the user, and stops the service. pengaturan_nota and versi_app are not
     * cleared. Rows still marked is_upload='0' are deleted with the rest, so anything not yet sent
     * is discarded.
     */
    public void prosesLogout(){
        // Removing the id first means every later isLogin call, including the one in onDestroy,
        // returns false.
        pref.edit().remove("id_55rLg").commit();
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
        Intent intent = new Intent();
        // User-facing text carried in the msg extra for whichever receiver handles the logout.
        intent.putExtra("msg", "sesi anda telah habis, silahkan login kembali");
        intent.setAction("com.ixvora.app.LOGOUT");
        // The intent names an action but no component, so any receiver registered for
        // com.ixvora.app.LOGOUT gets it.
        sendBroadcast(intent);
        // stopSelf leads to onDestroy, which clears the Handler and sends the restart broadcast
        // with is_login false.
        stopSelf();
    }

    /**
     * Sends member_profile rows still marked is_upload='0' to api-member/create/. The local
     * id_local goes out as id and comes back as id_mobile, which is how an answer finds its row.
     * Acceptance replaces the row's id with the server id; rejection deletes the row and its
     * unsent subscriptions.
     */
    private void uploadMember() throws Exception{
        if (isNetworkAvailable() && isLogin()){
            cursorUpload = sqLiteDatabase.rawQuery("select * from member_profile where is_upload='0'", null);
            // Nothing pending: close and go on to uploadLangganan after one second.
            if (cursorUpload.getCount() == 0){
                cursorUpload.close();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            uploadLangganan();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                handler.postDelayed(runnable, 1000);
            }else{
                while (cursorUpload.moveToNext()){
                    RequestParams requestParams = new RequestParams();
                    requestParams.put("nik", cursorUpload.getString(cursorUpload.getColumnIndex("nik")));
                    requestParams.put("name", cursorUpload.getString(cursorUpload.getColumnIndex("name")));
                    requestParams.put("hp", cursorUpload.getString(cursorUpload.getColumnIndex("hp")));
                    requestParams.put("alamat", cursorUpload.getString(cursorUpload.getColumnIndex("alamat")));
                    // id_local is the only link between this request and its answer, since the
                    // server's id is not known yet.
                    requestParams.put("id", cursorUpload.getString(cursorUpload.getColumnIndex("id_local")));
                    ServerClass.post(token, "api-member/create/", requestParams, new JsonHttpResponseHandler(){
                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            String id_local, id_server;
                            try {
                                if (response.getBoolean("is_uploaded")){
                                    id_local = response.getString("id_mobile");
                                    id_server = response.getString("id");
                                    // Example: a member with id_local L7 accepted as server id 41
                                    // becomes id='41', is_upload='1', found by id_local = 'L7'.
                                    sqLiteDatabase.execSQL("update member_profile set is_upload='1', id="+DatabaseUtils.sqlEscapeString(id_server)+" where id_local="+DatabaseUtils.sqlEscapeString(id_local));
                                    // Pending subscriptions that pointed at the local id are
                                    // repointed to the server id. uploadLangganan joins
                                    // member_langganan.member_id to member_profile.id and only
                                    // takes members already uploaded, so these subscriptions match
                                    // there only after this rewrite.
                                    sqLiteDatabase.execSQL("update member_langganan set member_id="+DatabaseUtils.sqlEscapeString(id_server)+" where is_upload='0' and member_id="+DatabaseUtils.sqlEscapeString(id_local));
                                }else{
                                    id_local = response.getString("id_mobile");
                                    // Rejected by the server: the member and every unsent
                                    // subscription referring to its local id are deleted.
                                    sqLiteDatabase.execSQL("delete from member_profile where id_local="+DatabaseUtils.sqlEscapeString(id_local));
                                    sqLiteDatabase.execSQL("delete from member_langganan where member_id="+DatabaseUtils.sqlEscapeString(id_local)+" and is_upload='0'");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            // The text failure also logs the response body, showing why the server
                            // refused the member.
                            Log.e("ggl_up_member1", statusCode+", "+responseString);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.e("ggl_up_member2", statusCode+"");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.e("ggl_up_member3", statusCode+"");
                        }
                    });
                }
                // One-second hand-off to uploadLangganan after the last member request is issued;
                // this runnable closes the upload cursor first.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cursorUpload.close();
                            uploadLangganan();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                handler.postDelayed(runnable, 1000);
            }
        }else if (!isLogin()){
            prosesLogout();
        }else{
            // Offline with a live session: retry this upload step in one second.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        uploadMember();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Sends unsent member_langganan rows to api-langganan/create/, but only those whose member
     * already has is_upload='1', and closes the cycle by returning to cekIsPremium.
     */
    private void uploadLangganan() throws Exception{
        if (isNetworkAvailable() && isLogin()){
            // The join drops subscriptions whose member is not yet uploaded; they wait until
            // uploadMember has repointed them to a server id, in this cycle or a later one.
            cursorUpload = sqLiteDatabase.rawQuery("select m.* from member_langganan m join member_profile p on m.member_id=p.id where m.is_upload='0' and p.is_upload='1'", null);
            // Nothing to send: the cycle ends here and cekIsPremium starts the next one after one
            // second.
            if (cursorUpload.getCount() == 0){
                cursorUpload.close();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cekIsPremium();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                handler.postDelayed(runnable, 1000);
            }else{
                while (cursorUpload.moveToNext()){
                    RequestParams requestParams = new RequestParams();
                    requestParams.put("stanawal", cursorUpload.getString(cursorUpload.getColumnIndex("stanawal")));
                    requestParams.put("nomor", cursorUpload.getString(cursorUpload.getColumnIndex("nomor")));
                    requestParams.put("member_id", cursorUpload.getString(cursorUpload.getColumnIndex("member_id")));
                    requestParams.put("tipe_id", cursorUpload.getString(cursorUpload.getColumnIndex("tipe_id")));
                    requestParams.put("watermeter_id", cursorUpload.getString(cursorUpload.getColumnIndex("watermeter_id")));
                    // id_local is sent as id and returned as id_mobile, as in uploadMember.
                    requestParams.put("id", cursorUpload.getString(cursorUpload.getColumnIndex("id_local")));
                    ServerClass.post(token, "api-langganan/create/", requestParams, new JsonHttpResponseHandler(){
                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            String id_local, id_server;
                            try {
                                if (response.getBoolean("is_uploaded")){
                                    id_local = response.getString("id_mobile");
                                    id_server = response.getString("id");
                                    // Accepted: the row takes the server id and is_upload='1', so
                                    // from now on downloadMemberLangganan compares and sweeps it.
                                    sqLiteDatabase.execSQL("update member_langganan set is_upload='1', id="+DatabaseUtils.sqlEscapeString(id_server)+" where id_local="+DatabaseUtils.sqlEscapeString(id_local));
                                }else{
                                    id_local = response.getString("id_mobile");
                                    // Rejected: the local subscription is deleted.
                                    sqLiteDatabase.execSQL("delete from member_langganan where id_local="+DatabaseUtils.sqlEscapeString(id_local));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            // The text failure logs the response body as well as the status.
                            Log.e("ggl_up_langganan1", statusCode+", "+responseString);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.e("ggl_up_langganan2", statusCode+"");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.e("ggl_up_langganan3", statusCode+"");
                        }
                    });
                }
                // Last step of the cycle: back to cekIsPremium one second after the last request
                // is issued.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cursorUpload.close();
                            cekIsPremium();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                handler.postDelayed(runnable, 1000);
            }
        }else if (!isLogin()){
            prosesLogout();
        }else{
            // Offline with a live session: retry this upload step in one second.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        uploadLangganan();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Upserts pengaturan_nota rows from api-pengaturan/nota/ by id over logo, judul and subjudul.
     * There is no sweep, so rows the server stops returning are kept, and an empty list changes
     * nothing.
     */
    private void downloadPengaturanNota() throws Exception{
        if (isNetworkAvailable() && isLogin()){
            RequestParams requestParams = new RequestParams();
            ServerClass.post(token, "api-pengaturan/nota/", requestParams, new JsonHttpResponseHandler(){
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        // Empty array: nothing is written, and the chain still moves on below.
                        if (response.length() > 0){
                            for (int j = 0; j < response.length(); j++) {
                                JSONObject jsonObject = response.getJSONObject(j);
                                // Lookup by server id in pengaturan_nota.
                                cursorMaster = sqLiteDatabase.rawQuery("select * from pengaturan_nota where id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("id")), null);
                                if (cursorMaster.moveToNext()){
                                    String qvalue = "";
                                    // logo, judul and subjudul are compared as text; only
                                    // differing columns join the SET list.
                                    if (!cursorMaster.getString(cursorMaster.getColumnIndex("logo")).equals(jsonObject.getString("logo"))){
                                        if (qvalue.equals("")){
                                            qvalue = "logo="+DatabaseUtils.sqlEscapeString(jsonObject.getString("logo"));
                                        }else{
                                            qvalue += ", logo="+DatabaseUtils.sqlEscapeString(jsonObject.getString("logo"));
                                        }
                                    }
                                    if (!cursorMaster.getString(cursorMaster.getColumnIndex("judul")).equals(jsonObject.getString("judul"))){
                                        if (qvalue.equals("")){
                                            qvalue = "judul="+DatabaseUtils.sqlEscapeString(jsonObject.getString("judul"));
                                        }else{
                                            qvalue += ", judul="+DatabaseUtils.sqlEscapeString(jsonObject.getString("judul"));
                                        }
                                    }
                                    if (!cursorMaster.getString(cursorMaster.getColumnIndex("subjudul")).equals(jsonObject.getString("subjudul"))){
                                        if (qvalue.equals("")){
                                            qvalue = "subjudul="+DatabaseUtils.sqlEscapeString(jsonObject.getString("subjudul"));
                                        }else{
                                            qvalue += ", subjudul="+DatabaseUtils.sqlEscapeString(jsonObject.getString("subjudul"));
                                        }
                                    }
                                    if (!qvalue.equals("")){
                                        sqLiteDatabase.execSQL("update pengaturan_nota set "+qvalue+" where id="+DatabaseUtils.sqlEscapeString(jsonObject.getString("id")));
                                    }
                                }else{
                                    // Insert order id, logo, judul, subjudul, matching the JSON
                                    // keys.
                                    sqLiteDatabase.execSQL("insert into pengaturan_nota(id, logo, judul, subjudul) values("+DatabaseUtils.sqlEscapeString(jsonObject.getString("id"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("logo"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("judul"))+", "+DatabaseUtils.sqlEscapeString(jsonObject.getString("subjudul"))+")");
                                }
                                cursorMaster.close();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Next: downloadIklan, reached whether or not the array was empty.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadIklan();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // This step also logs the raw response text, showing the body when the server
                    // replies with something other than JSON.
                    Log.e("gagal_down_pengaturan1", statusCode+", "+responseString);
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadPengaturanNota();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_down_pengaturan2", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadPengaturanNota();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_down_pengaturan3", statusCode+"");
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadPengaturanNota();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }
            });
        }else if (!isLogin()){
            prosesLogout();
        }else{
            // Offline with a live session: retry this step in one second.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadPengaturanNota();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }
}
