/*
 * Mirrors a server account into the local encrypted database and sends back rows created on the
 * device, driving everything from the callbacks of asynchronous POSTs made through
 * ServerClass.post with the session token. Each step first tests isNetworkAvailable and isLogin:
 * offline it re-queues itself after a delay, and without a valid session it calls prosesLogout,
 * which empties the synced tables, broadcasts com.ixvora.app.LOGOUT and stops the service.
 * Downloads upsert rows by comparing stored strings with the JSON reply, while uploads start a
 * request for every row still marked is_upload='0' in one burst and rely on each reply to flip it
 * to '1'. The steps share the handler, the runnable field and the cursor fields, and each step
 * schedules at most one successor, so the sync cycle stays a single chain running beside the
 * separate version loop. onDestroy cancels everything queued and tells BootUpReceiver whether a
 * session remains.
 */
package com.ixvora.app;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A started service that keeps the local SQLCipher database in step with the server. One cycle
 * runs cekIsPremium, then the downloads from downloadPengaturanNota to downloadListPengeluaran,
 * then uploadTagihan, uploadPembayaran, uploadPengeluaran, uploadMember and uploadLangganan, and
 * returns to cekIsPremium. Each step posts the next through handler, and a failed download
 * request retries the same step; a failed upload leaves its row for the next cycle. A separate
 * loop checks the version.
 */
public class ServicesBackup extends Service {
    /**
     * Opened in private mode in onCreate. isLogin reads the session id from it at every step, so
     * once id_55rLg is gone, whether this service removed it or other code in the app did, the
     * next step of the cycle ends in prosesLogout instead of sending a request.
     */
    private SharedPreferences pref;
    /**
     * Needed only to obtain sqLiteDatabase in onCreate; nothing else in this class calls it
     * afterwards, and every query goes through the database field instead.
     */
    private DbHandler dbHandler;
    /**
     * Shared by the download steps: each JSON object reassigns it with a fresh SELECT and closes
     * it at the end of that iteration. Only one download of the chain is in flight at a time, so
     * the reassignment does not replace a cursor another step is still reading.
     */
    private Cursor cursorMaster;
    /**
     * Holds only the user lookup made by isLogin; both outcomes close it before isLogin returns,
     * so it never stays open between steps.
     */
    private Cursor cursorSession;
    /**
     * Shared by the five upload steps. A step that found pending rows leaves it open after its
     * send loop, and the runnable it schedules closes it just before calling the next step, which
     * then reassigns the field; an empty result is closed at once instead.
     */
    private Cursor cursorUpload;
    /**
     * Used only inside the success callback of downloadVersi, kept apart from cursorMaster because
     * the version loop runs on its own timer next to the sync chain and would otherwise share a
     * field with whatever download is running.
     */
    private Cursor cursorVersi;
    /**
     * Every statement in this class goes through this one handle as a concatenated SQL string.
     * Values taken from the server or the preferences are wrapped by
     * DatabaseUtils.sqlEscapeString, which puts them in single quotes and doubles any inner quote,
     * so O'Hara is written as 'O''Hara'.
     */
    private SQLiteDatabase sqLiteDatabase;
    /**
     * 360000 ms, that is six minutes, between version checks. downloadVersi waits this long after
     * a successful reply and after every failure alike, and only falls back to 1000 ms when the
     * device has no network.
     */
    private int updateIntervalVersi = 360000;
    /**
     * 5000 ms. It sets the first cekIsPremium delay in onCreate, the pause between
     * downloadListPengeluaran and uploadTagihan, and the pause after uploadPengeluaran when it had
     * rows to send; most other hops use a literal 1000 ms, and the offline retry of cekIsPremium
     * uses 3000 ms.
     */
    private int updateIntervalMaster = 5000;
    private int updateIntervalTransaksi = 5000;
    /**
     * Authorization value for ServerClass.post, set by isLogin to "Token " followed by the user
     * row's token column. It is written only when isLogin succeeds, so downloadVersi, which never
     * calls isLogin, sends whatever the sync chain stored last, or null if no check has succeeded
     * yet.
     */
    private String token;
    /**
     * Keeps only the most recently created Runnable; assigning a new one neither cancels nor
     * replaces a runnable already posted. onCreate assigns it twice and both runnables stay
     * queued, and onDestroy clears the queue by passing null to removeCallbacksAndMessages rather
     * than through this field.
     */
    private Runnable runnable;
    /**
     * Created in onCreate, which runs on the main thread of the service, so the handler is bound
     * to that thread's looper and every posted step, together with the SQL it runs directly,
     * executes there.
     */
    private Handler handler;
    private Intent broadcastIntent;

    /**
     * Starts two independent timers on the same handler: the version loop first fires after 6000
     * ms and the sync cycle after updateIntervalMaster, 5000 ms. Because the cycle starts a second
     * earlier, its first isLogin call, which runs on whichever branch cekIsPremium takes, has
     * already set token when a session exists by the time downloadVersi sends its first request.
     */
    @Override
    public void onCreate(){
        super.onCreate();
        // This file holds id_55rLg and tokent, which isLogin and prosesLogout remove.
        pref = getSharedPreferences("p4ms1_tkn0N", MODE_PRIVATE);
        dbHandler = new DbHandler(this);
        sqLiteDatabase = dbHandler.initialize();
        handler = new Handler();
        broadcastIntent = new Intent(this, BootUpReceiver.class);

        // Like every runnable in this class, the catch only prints: rescheduling happens inside
        // the step method, so an exception thrown while a step starts ends that chain instead of
        // retrying it.
        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    downloadVersi();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        handler.postDelayed(runnable, 6000);

        try {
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
            // The version runnable posted above stays queued even though the field now points at
            // this one, so both loops start from this single call to onCreate.
            handler.postDelayed(runnable, updateIntervalMaster);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The sync cycle and the version loop end with this service.
        handler.removeCallbacksAndMessages(null);
        // A new intent is built here rather than reusing the field; it names BootUpReceiver as its
        // component, so only that receiver gets the com.ixvora.app.RESTART_SERVICE action,
        // together with the login state.
        Intent broadcastIntent = new Intent(this, BootUpReceiver.class);
        broadcastIntent.setAction("com.ixvora.app.RESTART_SERVICE");
        // isLogin runs its full check here and may clear both preference keys as a side effect.
        // After prosesLogout, which removes id_55rLg before it calls stopSelf, this check finds no
        // id and the broadcast carries is_login false.
        if(isLogin()){
            broadcastIntent.putExtra("is_login",true);
        }else{
            broadcastIntent.putExtra("is_login", false);
        }

        sendBroadcast(broadcastIntent);
    }

    /**
     * Returning null refuses every bind request, so the service only runs as a started service
     * until prosesLogout calls stopSelf or the system stops it.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Rechecks the session on each call instead of caching it: a stored id_55rLg must still match
     * a row in user, and that row's token column is copied into the token field as "Token
     * <value>". Both failure cases remove id_55rLg and tokent, so any later call takes the first
     * else branch and returns false without querying. The steps call it once or twice per run, so
     * each request carries a token read from the database just before it is sent.
     */
    private boolean isLogin(){
        boolean result = false;
        // getString with a null default lets a missing key fall to the else branch at the bottom,
        // which clears both keys even though id_55rLg is already absent, so tokent never outlives
        // the id.
        if(pref.getString("id_55rLg", null)!=null) {
            // The id is passed through sqlEscapeString, so a stored 12 is queried as id='12' and
            // any quote inside the value is doubled before it reaches the SQL.
            cursorSession = sqLiteDatabase.rawQuery("select * from user where id=" + DatabaseUtils.sqlEscapeString(pref.getString("id_55rLg", null)), null);
            // On a fresh cursor moveToNext moves to the first row, so this is true exactly when a
            // user row with that id exists; a second row with the same id would not change the
            // outcome.
            if(cursorSession.moveToNext()) {
                // Example: a token column holding abc makes the field "Token abc", which every
                // later ServerClass.post call in this class sends until the next isLogin call
                // overwrites it.
                token = "Token " + cursorSession.getString(cursorSession.getColumnIndex("token"));
                cursorSession.close();
                result = true;
            }else{
                cursorSession.close();
                // commit writes synchronously before returning, so the removal is already stored
                // when the caller goes on to prosesLogout and, through stopSelf, to onDestroy,
                // whose own isLogin call then sees no id.
                pref.edit().remove("id_55rLg").commit();
                pref.edit().remove("tokent").commit();
            }
        }else{
            pref.edit().remove("id_55rLg").commit();
            pref.edit().remove("tokent").commit();
        }
        return result;
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, so the null check keeps
     * offline devices at false; a network that exists but is not yet connected also gives false
     * through isConnected.
     */
    private boolean isNetworkAvailable(){
        boolean isAvailable = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netinfo = connectivityManager.getActiveNetworkInfo();
        if(netinfo != null && netinfo.isConnected()){
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * Mirrors master_watermeter from api-watermeter/ and then hands over to
     * downloadPengaturanHarga after 1000 ms. It is the third download of the chain, reached from
     * downloadIklan, and like the other list downloads it turns a JSON array of objects carrying
     * id and name into updates, inserts and one final delete of ids the server no longer returns.
     */
    private void downloadMasterWatermeter() throws Exception{
        // Three branches. Online with a session, the request is sent. Otherwise isLogin is asked
        // again: no session means logout, a session without network means a retry of this step in
        // 1000 ms. Example: offline and logged in, the first test stops at isNetworkAvailable
        // without calling isLogin, the else-if calls isLogin, which returns true, and the else
        // branch queues the retry.
        if(isNetworkAvailable() && isLogin()) {
            RequestParams params = new RequestParams();
            // The callbacks below run after this method has returned, so on this branch the method
            // itself schedules nothing; the next step or the retry is posted from whichever
            // callback fires.
            ServerClass.post(token, "api-watermeter/", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                // Only this array overload of onSuccess and the three onFailure overloads post a
                // follow-up, so the chain moves on from here only when the reply parses as a JSON
                // array.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    String whereIn = "";

                    try {

                        // Each object is handled on its own: look up the row with the same id,
                        // write only what changed or insert the row, and record the id for the
                        // delete that follows the loop.
                        for (int j = 0; j < response.length(); j++) {
                            JSONObject jsObj = response.getJSONObject(j);

                            // moveToNext is true only when a row with this id already exists,
                            // which is what selects the update branch over the insert branch
                            // below.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from master_watermeter where id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("id")), null);

                            if (cursorMaster.moveToNext()) {
                                String queryUpdate = "";


                                // Columns are compared as strings with equals, and only a
                                // differing name is written. Example: a stored name Meter A
                                // against Meter B from the server gives update master_watermeter
                                // set name='Meter B' where id='4'.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("name")).equals(jsObj.getString("name"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "name=" + DatabaseUtils.sqlEscapeString(jsObj.getString("name"));
                                    } else {
                                        queryUpdate = queryUpdate + ", name=" + DatabaseUtils.sqlEscapeString(jsObj.getString("name"));
                                    }
                                }


                                // An UPDATE runs only when at least one column differed, so an
                                // unchanged row costs one SELECT and no write.
                                if (!queryUpdate.equals("")) {
                                    sqLiteDatabase.execSQL("update master_watermeter set " + queryUpdate + " where id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("id")));

                                }

                            } else {
                                // A new id gets a full insert of id and name; the ids come from
                                // the server and are not generated on the device, which is what
                                // lets the next reply find this row again.
                                sqLiteDatabase.execSQL("insert into master_watermeter(id, name) values(" + DatabaseUtils.sqlEscapeString(jsObj.getString("id")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("name")) + ")");

                            }


                            // Builds the list for the delete below. Example: ids 3, 4 and 9 give
                            // '3', '4', '9'; the first id is added without a leading comma so the
                            // list stays valid SQL.
                            if (whereIn.equals("")) {
                                whereIn = whereIn + DatabaseUtils.sqlEscapeString(jsObj.getString("id"));
                            } else {
                                whereIn = whereIn + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("id"));
                            }


                            // Closed once per object, before the next iteration reassigns
                            // cursorMaster with a new SELECT.
                            cursorMaster.close();
                        }

                        // Removes rows the server no longer lists. An empty array leaves whereIn
                        // empty; SQLite accepts NOT IN() and treats it as true for every row, so
                        // an empty reply clears the table.
                        String deleteQ = "delete from master_watermeter where id NOT IN(" + whereIn + ")";
                        sqLiteDatabase.execSQL(deleteQ);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Scheduled after the try block rather than inside it, which is why the chain
                    // continues to downloadPengaturanHarga after 1000 ms even when the processing
                    // above failed part way.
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

                // The three onFailure overloads cover a failed request whose body came back as
                // plain text, as a JSON array or as a JSON object. Each logs the status code and
                // retries this step after 1000 ms with no retry limit, so the cycle waits at this
                // step until the server answers with an array.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.e("gagal_dwn_iklan1", statusCode + "");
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
                    Log.e("gagal_download2", statusCode + "");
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
                    Log.e("gagal_download3", statusCode + "");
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
        }else if(!isLogin()){
            // isLogin has already cleared both preference keys before this runs, because it
            // returned false, so prosesLogout finds id_55rLg gone and only has to empty the
            // tables, broadcast and stop the service.
            prosesLogout();
        }else {
            // Reached only with a valid session and no network: this step re-queues itself every
            // 1000 ms until connectivity returns, and no later step runs in the meantime.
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
     * Mirrors the iklan table from api-iklan/ and is the first download after
     * downloadPengaturanNota; after 1000 ms it hands over to downloadMasterWatermeter. The server
     * fields are stored under different column names: name in judul, image in url_gambar and
     * image_name in gambar.
     */
    private void downloadIklan() throws Exception{
        if(isNetworkAvailable() && isLogin()) {
            RequestParams params = new RequestParams();
            ServerClass.post(token, "api-iklan/", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                // Same upsert and delete flow as downloadMasterWatermeter, with three compared
                // value columns instead of one.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    String whereIn = "";

                    try {

                        for (int j = 0; j < response.length(); j++) {
                            JSONObject jsObj = response.getJSONObject(j);

                            // Only the id decides between update and insert; the three other
                            // values are compared only after the row has been found.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from iklan where id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("id")), null);

                            if (cursorMaster.moveToNext()) {
                                String queryUpdate = "";


                                // Each of the three checks appends its column only when it
                                // differs. Example: a changed title and image name on id 2 give
                                // update iklan set judul='New', gambar='b.jpg' where id='2', with
                                // url_gambar left out because it matched.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("judul")).equals(jsObj.getString("name"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "judul=" + DatabaseUtils.sqlEscapeString(jsObj.getString("name"));
                                    } else {
                                        queryUpdate = queryUpdate + ", judul=" + DatabaseUtils.sqlEscapeString(jsObj.getString("name"));
                                    }
                                }


                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("url_gambar")).equals(jsObj.getString("image"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "url_gambar=" + DatabaseUtils.sqlEscapeString(jsObj.getString("image"));
                                    } else {
                                        queryUpdate = queryUpdate + ", url_gambar=" + DatabaseUtils.sqlEscapeString(jsObj.getString("image"));
                                    }
                                }


                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("gambar")).equals(jsObj.getString("image_name"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "gambar=" + DatabaseUtils.sqlEscapeString(jsObj.getString("image_name"));
                                    } else {
                                        queryUpdate = queryUpdate + ", gambar=" + DatabaseUtils.sqlEscapeString(jsObj.getString("image_name"));
                                    }
                                }


                                if (!queryUpdate.equals("")) {
                                    sqLiteDatabase.execSQL("update iklan set " + queryUpdate + " where id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("id")));

                                }

                            } else {
                                // The column list id, judul, url_gambar, gambar has to stay in the
                                // same order as the four escaped values that follow it, since the
                                // statement maps them by position.
                                sqLiteDatabase.execSQL("insert into iklan(id, judul, url_gambar, gambar) values(" + DatabaseUtils.sqlEscapeString(jsObj.getString("id")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("name")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("image")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("image_name")) + ")");

                            }


                            if (whereIn.equals("")) {
                                whereIn = whereIn + DatabaseUtils.sqlEscapeString(jsObj.getString("id"));
                            } else {
                                whereIn = whereIn + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("id"));
                            }


                            cursorMaster.close();
                        }

                        // Ads missing from this reply are deleted locally, so after a pass without
                        // exceptions the table holds exactly the ids of the server's current list.
                        String deleteQ = "delete from iklan where id NOT IN(" + whereIn + ")";
                        sqLiteDatabase.execSQL(deleteQ);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Continues the chain with downloadMasterWatermeter, which is defined earlier
                    // in the class but runs after this step.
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

                // A failure retries only this endpoint after 1000 ms; downloadPengaturanNota,
                // which ran before it in this cycle, is not repeated.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.e("gagal_download1", statusCode + "");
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
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_download2", statusCode + "");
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
                    Log.e("gagal_download3", statusCode + "");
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
        }else if(!isLogin()){
            prosesLogout();
        }else {
            // Offline with a session: waits 1000 ms and tries this step again without touching the
            // tables.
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
     * Mirrors pengaturan_harga from api-harga/ and then moves to downloadTipe. Six value columns
     * are checked for each row, and the server's tipemember key is stored in the tipemember_id
     * column.
     */
    private void downloadPengaturanHarga() throws Exception{
        if(isNetworkAvailable() && isLogin()) {
            RequestParams params = new RequestParams();
            ServerClass.post(token, "api-harga/", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                // The flow matches downloadMasterWatermeter; what differs is the number of columns
                // that can be combined into one UPDATE.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    String whereIn = "";

                    try {
                        for (int j = 0; j < response.length(); j++) {
                            JSONObject jsObj = response.getJSONObject(j);
                            cursorMaster = sqLiteDatabase.rawQuery("select * from pengaturan_harga where id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("id")), null);

                            if (cursorMaster.moveToNext()) {
                                String queryUpdate = "";

                                // Values are compared as text, so a number the server formats
                                // differently from the stored text, for instance 5000 against
                                // 5000.0, counts as a change and is written again.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("harga")).equals(jsObj.getString("harga"))) {
                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "harga=" + DatabaseUtils.sqlEscapeString(jsObj.getString("harga"));
                                    } else {
                                        queryUpdate = queryUpdate + ", harga=" + DatabaseUtils.sqlEscapeString(jsObj.getString("harga"));
                                    }
                                }

                                // From here on queryUpdate may already hold a column, so later
                                // changes are joined with a comma. Example: harga and maxqty
                                // changed on id 3 give update pengaturan_harga set harga='7000',
                                // maxqty='20' where id='3'.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("minqty")).equals(jsObj.getString("minqty"))) {
                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "minqty=" + DatabaseUtils.sqlEscapeString(jsObj.getString("minqty"));
                                    } else {
                                        queryUpdate = queryUpdate + ", minqty=" + DatabaseUtils.sqlEscapeString(jsObj.getString("minqty"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("maxqty")).equals(jsObj.getString("maxqty"))) {
                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "maxqty=" + DatabaseUtils.sqlEscapeString(jsObj.getString("maxqty"));
                                    } else {
                                        queryUpdate = queryUpdate + ", maxqty=" + DatabaseUtils.sqlEscapeString(jsObj.getString("maxqty"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("created")).equals(jsObj.getString("created"))) {
                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "created=" + DatabaseUtils.sqlEscapeString(jsObj.getString("created"));
                                    } else {
                                        queryUpdate = queryUpdate + ", created=" + DatabaseUtils.sqlEscapeString(jsObj.getString("created"));
                                    }
                                }

                                // The stored column is tipemember_id but the server key is
                                // tipemember, so both the comparison and the written value read
                                // the tipemember key.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("tipemember_id")).equals(jsObj.getString("tipemember"))) {
                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "tipemember_id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("tipemember"));
                                    } else {
                                        queryUpdate = queryUpdate + ", tipemember_id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("tipemember"));
                                    }

                                }


                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("tarif_dasar")).equals(jsObj.getString("tarif_dasar"))) {
                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "tarif_dasar=" + DatabaseUtils.sqlEscapeString(jsObj.getString("tarif_dasar"));
                                    } else {
                                        queryUpdate = queryUpdate + ", tarif_dasar=" + DatabaseUtils.sqlEscapeString(jsObj.getString("tarif_dasar"));
                                    }

                                }

                                if (!queryUpdate.equals("")) {
                                    sqLiteDatabase.execSQL("update pengaturan_harga set " + queryUpdate + " where id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("id")));
                                }

                            } else {
                                // Seven columns and seven values in the same order; tipemember
                                // lands in tipemember_id and tarif_dasar is taken under its own
                                // name.
                                sqLiteDatabase.execSQL("insert into pengaturan_harga(id, harga, minqty, maxqty, created, tipemember_id, tarif_dasar) values(" + DatabaseUtils.sqlEscapeString(jsObj.getString("id")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("harga")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("minqty")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("maxqty")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("created")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("tipemember")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("tarif_dasar")) + ")");
                            }


                            if (whereIn.equals("")) {
                                whereIn = whereIn + DatabaseUtils.sqlEscapeString(jsObj.getString("id"));
                            } else {
                                whereIn = whereIn + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("id"));
                            }


                            cursorMaster.close();
                        }

                        // Same delete rule as the other list downloads: ids not in this reply are
                        // removed, and an empty reply empties pengaturan_harga.
                        String deleteQ = "delete from pengaturan_harga where id NOT IN(" + whereIn + ")";
                        sqLiteDatabase.execSQL(deleteQ);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Continues with downloadTipe after 1000 ms, whether the loop above finished
                    // or stopped on an exception.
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

                // Failure overloads retry this step after 1000 ms; the status code is logged under
                // a tag specific to this step.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.e("gagal_down_harga1", statusCode + "");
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
                    Log.e("gagal_down_harga2", statusCode + "");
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
                    Log.e("gagal_down_harga3", statusCode + "");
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
        }else if(!isLogin()){
            prosesLogout();
        }else {
            // Offline with a session: retries this step in 1000 ms.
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
     * Mirrors master_tipe from api-golongan/, comparing kode and name, then continues to
     * downloadPengaturanPemeliharaan. The endpoint name and the table name differ, while the JSON
     * keys id, kode and name map one to one onto columns.
     */
    private void downloadTipe() throws Exception{
        if(isNetworkAvailable() && isLogin()) {
            RequestParams params = new RequestParams();
            ServerClass.post(token, "api-golongan/", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                // Same upsert and delete flow as the other list downloads, with two compared
                // columns.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    String whereIn = "";
                    try {
                        for (int j = 0; j < response.length(); j++) {
                            JSONObject jsObj = response.getJSONObject(j);
                            // The id from the server is quoted with sqlEscapeString before it is
                            // placed into the WHERE clause.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from master_tipe where id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("id")), null);
                            if (cursorMaster.moveToNext()) {
                                String queryUpdate = "";
                                // kode is checked first, so when both values change the SET clause
                                // reads kode='...', name='...' in that order.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("kode")).equals(jsObj.getString("kode"))) {
                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "kode=" + DatabaseUtils.sqlEscapeString(jsObj.getString("kode"));
                                    } else {
                                        queryUpdate = queryUpdate + ", kode=" + DatabaseUtils.sqlEscapeString(jsObj.getString("kode"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("name")).equals(jsObj.getString("name"))) {
                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "name=" + DatabaseUtils.sqlEscapeString(jsObj.getString("name"));
                                    } else {
                                        queryUpdate = queryUpdate + ", name=" + DatabaseUtils.sqlEscapeString(jsObj.getString("name"));
                                    }
                                }
                                if (!queryUpdate.equals("")) {
                                    sqLiteDatabase.execSQL("update master_tipe set " + queryUpdate + " where id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("id")));
                                }

                            } else {
                                // Inserts id, kode and name in the order the column list gives
                                // them.
                                sqLiteDatabase.execSQL("insert into master_tipe(id, kode, name) values(" + DatabaseUtils.sqlEscapeString(jsObj.getString("id")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("kode")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("name")) + ")");
                            }


                            if (whereIn.equals("")) {
                                whereIn = whereIn + DatabaseUtils.sqlEscapeString(jsObj.getString("id"));
                            } else {
                                whereIn = whereIn + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("id"));
                            }


                            cursorMaster.close();
                        }

                        // Deletes local types whose ids the server did not return; with an empty
                        // reply every row goes.
                        String deleteQ = "delete from master_tipe where id NOT IN(" + whereIn + ")";
                        sqLiteDatabase.execSQL(deleteQ);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // After 1000 ms the chain moves on to downloadPengaturanPemeliharaan.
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

                // Each failure logs the status and queues this step again after 1000 ms.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.e("gagal_down_tipe1", statusCode + "");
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
                    Log.e("gagal_down_tipe2", statusCode + "");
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
                    Log.e("gagal_down_tipe3", statusCode + "");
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
        }else if(!isLogin()){
            prosesLogout();
        }else {
            // Offline with a session: retries this step in 1000 ms.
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
     * Mirrors pengaturan_pemeliharaan from api-servis/ with price, created and the watermeter
     * reference, then continues to downloadMemberProfil. The server's watermeter key is stored in
     * the watermeter_id column.
     */
    private void downloadPengaturanPemeliharaan() throws Exception{
        if(isNetworkAvailable() && isLogin()) {
            RequestParams params = new RequestParams();
            ServerClass.post(token, "api-servis/", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                // Same upsert and delete flow as the other list downloads, with three compared
                // columns.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    String whereIn = "";

                    try {
                        for (int j = 0; j < response.length(); j++) {
                            JSONObject jsObj = response.getJSONObject(j);

                            cursorMaster = sqLiteDatabase.rawQuery("select * from pengaturan_pemeliharaan where id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("id")), null);

                            if (cursorMaster.moveToNext()) {
                                String queryUpdate = "";


                                // price is compared as text, so it is rewritten whenever the
                                // server's string form differs from the stored one.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("price")).equals(jsObj.getString("price"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "price=" + DatabaseUtils.sqlEscapeString(jsObj.getString("price"));
                                    } else {
                                        queryUpdate = queryUpdate + ", price=" + DatabaseUtils.sqlEscapeString(jsObj.getString("price"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("created")).equals(jsObj.getString("created"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "created=" + DatabaseUtils.sqlEscapeString(jsObj.getString("created"));
                                    } else {
                                        queryUpdate = queryUpdate + ", created=" + DatabaseUtils.sqlEscapeString(jsObj.getString("created"));
                                    }
                                }

                                // The comparison reads the stored watermeter_id column but the
                                // server's watermeter key, matching the way the insert below
                                // stores it.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("watermeter_id")).equals(jsObj.getString("watermeter"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "watermeter_id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("watermeter"));
                                    } else {
                                        queryUpdate = queryUpdate + ", watermeter_id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("watermeter"));
                                    }
                                }


                                if (!queryUpdate.equals("")) {
                                    sqLiteDatabase.execSQL("update pengaturan_pemeliharaan set " + queryUpdate + " where id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("id")));

                                }

                            } else {
                                // Four columns, with watermeter written into watermeter_id; order
                                // must match the values.
                                sqLiteDatabase.execSQL("insert into pengaturan_pemeliharaan(id, price, created, watermeter_id) values(" + DatabaseUtils.sqlEscapeString(jsObj.getString("id")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("price")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("created")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("watermeter")) + ")");
                            }


                            if (whereIn.equals("")) {
                                whereIn = whereIn + DatabaseUtils.sqlEscapeString(jsObj.getString("id"));
                            } else {
                                whereIn = whereIn + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("id"));
                            }


                            cursorMaster.close();
                        }

                        // Deletes rows with ids absent from this reply; an empty reply empties
                        // pengaturan_pemeliharaan.
                        String deleteQ = "delete from pengaturan_pemeliharaan where id NOT IN(" + whereIn + ")";
                        sqLiteDatabase.execSQL(deleteQ);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // After 1000 ms the chain moves on to downloadMemberProfil.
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

                // Failures retry this step after 1000 ms, with no limit on attempts.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.e("gagal_down_pemelih1", statusCode + "");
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
                    Log.e("gagal_down_pemelih2", statusCode + "");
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
                    Log.e("gagal_down_pemelih3", statusCode + "");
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
        }else if(!isLogin()){
            prosesLogout();
        }else {
            // Offline with a session: retries this step in 1000 ms.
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
     * Mirrors member_profile from api-member/ but leaves members created on the device alone until
     * they are uploaded. Only rows with is_upload='1' are matched and deleted, so a profile still
     * waiting for uploadMember is neither overwritten nor removed. downloadMemberLangganan runs
     * next.
     */
    private void downloadMemberProfil() throws Exception{
        if(isNetworkAvailable() && isLogin()) {
            RequestParams params = new RequestParams();
            ServerClass.post(token, "api-member/", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                // Same upsert flow as the other list downloads, except that both the lookup and
                // the delete are limited to uploaded rows.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    String whereIn = "";
                    try {
                        for (int j = 0; j < response.length(); j++) {
                            JSONObject jsObj = response.getJSONObject(j);
                            // The is_upload='1' condition keeps pending local profiles out of the
                            // comparison, so only rows that already went through uploadMember are
                            // matched against the server.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from member_profile where id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("id")) + " and is_upload='1'", null);
                            if (cursorMaster.moveToNext()) {
                                String queryUpdate = "";
                                // Five fields are compared, nik, ektp, name, hp and alamat, each
                                // under the same name on both sides.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("nik")).equals(jsObj.getString("nik"))) {
                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "nik=" + DatabaseUtils.sqlEscapeString(jsObj.getString("nik"));
                                    } else {
                                        queryUpdate = queryUpdate + ", nik=" + DatabaseUtils.sqlEscapeString(jsObj.getString("nik"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("ektp")).equals(jsObj.getString("ektp"))) {
                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "ektp=" + DatabaseUtils.sqlEscapeString(jsObj.getString("ektp"));
                                    } else {
                                        queryUpdate = queryUpdate + ", ektp=" + DatabaseUtils.sqlEscapeString(jsObj.getString("ektp"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("name")).equals(jsObj.getString("name"))) {
                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "name=" + DatabaseUtils.sqlEscapeString(jsObj.getString("name"));
                                    } else {
                                        queryUpdate = queryUpdate + ", name=" + DatabaseUtils.sqlEscapeString(jsObj.getString("name"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("hp")).equals(jsObj.getString("hp"))) {
                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "hp=" + DatabaseUtils.sqlEscapeString(jsObj.getString("hp"));
                                    } else {
                                        queryUpdate = queryUpdate + ", hp=" + DatabaseUtils.sqlEscapeString(jsObj.getString("hp"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("alamat")).equals(jsObj.getString("alamat"))) {
                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "alamat=" + DatabaseUtils.sqlEscapeString(jsObj.getString("alamat"));
                                    } else {
                                        queryUpdate = queryUpdate + ", alamat=" + DatabaseUtils.sqlEscapeString(jsObj.getString("alamat"));
                                    }

                                }


                                if (!queryUpdate.equals("")) {
                                    // The UPDATE itself has no is_upload condition; it relies on
                                    // the SELECT above having matched an uploaded row with this
                                    // id.
                                    sqLiteDatabase.execSQL("update member_profile set " + queryUpdate + " where id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("id")));
                                }

                            } else {
                                // The insert sets no is_upload value, so a new row takes whatever
                                // default the table definition gives that column.
                                sqLiteDatabase.execSQL("insert into member_profile(id, nik, ektp, name, hp, alamat) values(" + DatabaseUtils.sqlEscapeString(jsObj.getString("id")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("nik")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("ektp")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("name")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("hp")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("alamat")) + ")");
                            }


                            if (whereIn.equals("")) {
                                whereIn = whereIn + DatabaseUtils.sqlEscapeString(jsObj.getString("id"));
                            } else {
                                whereIn = whereIn + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("id"));
                            }


                            cursorMaster.close();
                        }

                        // Example: with uploaded local ids 5 and 6 and one pending row, a reply
                        // containing only 5 deletes 6 and keeps the pending row. An empty reply
                        // deletes every uploaded profile but still keeps pending ones.
                        String deleteQ = "delete from member_profile where is_upload='1' and id NOT IN(" + whereIn + ")";
                        sqLiteDatabase.execSQL(deleteQ);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // After 1000 ms the chain moves on to downloadMemberLangganan.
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

                // Failures retry this step after 1000 ms.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.e("gagal_down_member1", statusCode + "");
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
                    Log.e("gagal_down_member2", statusCode + "");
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
                    Log.e("gagal_down_member3", statusCode + "");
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
        }else if(!isLogin()){
            prosesLogout();
        }else {
            // Offline with a session: retries this step in 1000 ms.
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
     * Mirrors member_langganan from api-langganan/ with the same is_upload='1' guard as
     * downloadMemberProfil, so subscriptions waiting for uploadLangganan survive. The server keys
     * member, tipe and watermeter are stored in member_id, tipe_id and watermeter_id, while nomor,
     * is_active and stanawal keep their names. downloadPengaturanPajak follows.
     */
    private void downloadMemberLangganan() throws Exception{
        if(isNetworkAvailable() && isLogin()) {
            RequestParams params = new RequestParams();
            ServerClass.post(token, "api-langganan/", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                // Same upsert flow as downloadMemberProfil, with six compared columns.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    String whereIn = "";
                    try {
                        for (int j = 0; j < response.length(); j++) {
                            JSONObject jsObj = response.getJSONObject(j);
                            // The condition order differs from downloadMemberProfil but the effect
                            // is the same: only an uploaded subscription with this id counts as
                            // existing.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from member_langganan where is_upload='1' and id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("id")), null);

                            if (cursorMaster.moveToNext()) {
                                String queryUpdate = "";


                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("nomor")).equals(jsObj.getString("nomor"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "nomor=" + DatabaseUtils.sqlEscapeString(jsObj.getString("nomor"));
                                    } else {
                                        queryUpdate = queryUpdate + ", nomor=" + DatabaseUtils.sqlEscapeString(jsObj.getString("nomor"));
                                    }
                                }

                                // The stored member_id is compared with the server's member key;
                                // uploadMember rewrites member_id to the server's member id, which
                                // is the value this comparison then sees.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("member_id")).equals(jsObj.getString("member"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "member_id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("member"));
                                    } else {
                                        queryUpdate = queryUpdate + ", member_id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("member"));
                                    }
                                }


                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("tipe_id")).equals(jsObj.getString("tipe"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "tipe_id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("tipe"));
                                    } else {
                                        queryUpdate = queryUpdate + ", tipe_id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("tipe"));
                                    }
                                }


                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("watermeter_id")).equals(jsObj.getString("watermeter"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "watermeter_id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("watermeter"));
                                    } else {
                                        queryUpdate = queryUpdate + ", watermeter_id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("watermeter"));
                                    }
                                }


                                // is_active is read with getString, so whatever JSON type it has
                                // is compared and stored in its string form.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("is_active")).equals(jsObj.getString("is_active"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "is_active=" + DatabaseUtils.sqlEscapeString(jsObj.getString("is_active"));
                                    } else {
                                        queryUpdate = queryUpdate + ", is_active=" + DatabaseUtils.sqlEscapeString(jsObj.getString("is_active"));
                                    }
                                }


                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("stanawal")).equals(jsObj.getString("stanawal"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "stanawal=" + DatabaseUtils.sqlEscapeString(jsObj.getString("stanawal"));
                                    } else {
                                        queryUpdate = queryUpdate + ", stanawal=" + DatabaseUtils.sqlEscapeString(jsObj.getString("stanawal"));
                                    }
                                }


                                if (!queryUpdate.equals("")) {
                                    sqLiteDatabase.execSQL("update member_langganan set " + queryUpdate + " where id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("id")));

                                }

                            } else {
                                // Seven columns and seven values in the same order; member, tipe
                                // and watermeter are written into the *_id columns, and is_upload
                                // is left to the table default.
                                sqLiteDatabase.execSQL("insert into member_langganan(id, nomor, member_id, tipe_id, watermeter_id, is_active, stanawal) values(" + DatabaseUtils.sqlEscapeString(jsObj.getString("id")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("nomor")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("member")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("tipe")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("watermeter")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("is_active")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("stanawal")) + ")");
                            }


                            if (whereIn.equals("")) {
                                whereIn = whereIn + DatabaseUtils.sqlEscapeString(jsObj.getString("id"));
                            } else {
                                whereIn = whereIn + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("id"));
                            }


                            cursorMaster.close();
                        }

                        // Removes uploaded subscriptions the server no longer lists while leaving
                        // pending ones for uploadLangganan, even when the reply is empty.
                        String deleteQ = "delete from member_langganan where is_upload='1' and id NOT IN(" + whereIn + ")";
                        sqLiteDatabase.execSQL(deleteQ);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // After 1000 ms the chain moves on to downloadPengaturanPajak.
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

                // Failures retry this step after 1000 ms.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.e("ggl_down_memb_lnggnn1", statusCode + "");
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
                    Log.e("ggl_down_memb_lnggnn2", statusCode + "");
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
                    Log.e("ggl_down_memb_lnggnn3", statusCode + "");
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
        }else if(!isLogin()){
            prosesLogout();
        }else {
            // Offline with a session: retries this step in 1000 ms.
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
     * Keeps a single pengaturan_pajak row from api-pajak/, whose reply is one JSON object rather
     * than an array, then continues to downloadJenisBayar. There is no delete step, so rows with
     * other ids stay in the table.
     */
    private void downloadPengaturanPajak() throws Exception{
        if(isNetworkAvailable() && isLogin()) {
            RequestParams params = new RequestParams();
            ServerClass.post(token, "api-pajak/", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                // This method overrides the object overload of onSuccess, not the array one used
                // by the list downloads, so the chain moves on only for an object reply or through
                // the failure callbacks.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    try {
                        // One SELECT per reply rather than per array element, since the reply
                        // describes one row.
                        cursorMaster = sqLiteDatabase.rawQuery("select * from pengaturan_pajak where id=" + DatabaseUtils.sqlEscapeString(response.getString("id")), null);
                        if (cursorMaster.moveToNext()) {
                            String queryUpdate = "";
                            // nominal is the only compared column, so the first branch below
                            // always builds the whole SET clause when it changed.
                            if (!cursorMaster.getString(cursorMaster.getColumnIndex("nominal")).equals(response.getString("nominal"))) {
                                if (queryUpdate.equals("")) {
                                    queryUpdate = "nominal=" + DatabaseUtils.sqlEscapeString(response.getString("nominal"));
                                } else {
                                    queryUpdate = queryUpdate + ", nomor=" + DatabaseUtils.sqlEscapeString(response.getString("nominal"));
                                }
                            }

                            if (!queryUpdate.equals("")) {
                                sqLiteDatabase.execSQL("update pengaturan_pajak set " + queryUpdate + " where id=" + DatabaseUtils.sqlEscapeString(response.getString("id")));
                            }

                        } else {
                            // A reply with a new id adds a row and leaves any earlier row in
                            // place, since nothing is deleted here.
                            sqLiteDatabase.execSQL("insert into pengaturan_pajak(id, nominal) values(" + DatabaseUtils.sqlEscapeString(response.getString("id")) + ", " + DatabaseUtils.sqlEscapeString(response.getString("nominal")) + ")");
                        }
                        // Closed on both paths inside the try; an exception before this point goes
                        // to the catch and the chain still continues below.
                        cursorMaster.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // After 1000 ms the chain moves on to downloadJenisBayar.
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

                // Failures retry this step after 1000 ms.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.e("ggl_down_pajak1", statusCode + "");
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
                    Log.e("ggl_down_pajak2", statusCode + "");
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
                    Log.e("ggl_down_pajak3", statusCode + "");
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
        }else if(!isLogin()){
            prosesLogout();
        }else {
            // Offline with a session: retries this step in 1000 ms.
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
     * Sends each transaksi_tagihan row still marked is_upload='0' to api-tagihan/ and marks it '1'
     * when the reply says is_uploaded. It starts 5000 ms after downloadListPengeluaran finishes
     * and leads to uploadPembayaran; all posts are started inside the loop without waiting for any
     * reply, and the next step is queued 1000 ms after the loop.
     */
    private void uploadTagihan() throws Exception{
        if(isNetworkAvailable() && isLogin()) {
            // Pending rows are those at is_upload='0'. downloadListTagihan can set a row back to
            // '0' when the server reports is_upload false, which puts that bill back into this set
            // in the same cycle.
            cursorUpload = sqLiteDatabase.rawQuery("select * from transaksi_tagihan where is_upload='0'", null);

            // With nothing pending the cursor is closed at once and uploadPembayaran follows after
            // 1000 ms; the other branch leaves the cursor open for the runnable after the loop to
            // close.
            if (cursorUpload.getCount() == 0) {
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
            } else {
                // A new RequestParams per row, so each POST carries only that row's values even
                // though all requests are in flight at the same time.
                while (cursorUpload.moveToNext()) {
                    RequestParams params = new RequestParams();
                    // Most parameters reuse the column names; member_id and admin_id are sent as
                    // member and admin, matching the keys downloadListTagihan reads back.
                    params.put("kode_tagihan", cursorUpload.getString(cursorUpload.getColumnIndex("kode_tagihan")));
                    params.put("qty", cursorUpload.getString(cursorUpload.getColumnIndex("qty")));
                    params.put("created", cursorUpload.getString(cursorUpload.getColumnIndex("created")));
                    params.put("price", cursorUpload.getString(cursorUpload.getColumnIndex("price")));
                    params.put("pajak", cursorUpload.getString(cursorUpload.getColumnIndex("pajak")));
                    params.put("servis", cursorUpload.getString(cursorUpload.getColumnIndex("servis")));

                    // The paid column is read as an int and sent as a boolean: 0 gives false, and
                    // any other stored value, 1 or 2 alike, gives true.
                    boolean isPaid = false;
                    if (cursorUpload.getInt(cursorUpload.getColumnIndex("paid")) != 0) {
                        isPaid = true;
                    }

                    params.put("paid", isPaid);
                    params.put("member", cursorUpload.getString(cursorUpload.getColumnIndex("member_id")));

                    // A non-empty lokasi_bukti is sent as the file at that path. An empty one, or
                    // one whose file is no longer there, sends an empty string under photo.
                    if(!cursorUpload.getString(cursorUpload.getColumnIndex("lokasi_bukti")).equals("")
                            && new File(cursorUpload.getString(cursorUpload.getColumnIndex("lokasi_bukti"))).exists()){
                        params.put("photo", new File(cursorUpload.getString(cursorUpload.getColumnIndex("lokasi_bukti"))));
                    }else{
                        params.put("photo", "");
                    }



                    params.put("admin", cursorUpload.getString(cursorUpload.getColumnIndex("admin_id")));
                    params.put("meteran_sebelumnya", cursorUpload.getString(cursorUpload.getColumnIndex("meteran_sebelumnya")));
                    params.put("meteran_sekarang", cursorUpload.getString(cursorUpload.getColumnIndex("meteran_sekarang")));
                    params.put("beban", cursorUpload.getString(cursorUpload.getColumnIndex("beban")));

                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    // getDeviceId needs READ_PHONE_STATE, so this check has to stay ahead of that
                    // call. Without the permission, the loop stops before any request is sent and
                    // the cycle moves on to the next step, which closes the cursor.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        break;
                    }
                    // upload_from becomes mobile- followed by the device id, for example
                    // mobile-123456 for a device id of 123456.
                    String deviceId = telephonyManager.getDeviceId();
                    params.put("upload_from", "mobile-" + deviceId);

                    // Each call gets its own handler object, so a reply is matched to its row by
                    // the kode_tagihan it returns, not by the cursor position, which has moved on
                    // by the time the reply arrives.
                    ServerClass.post(token, "api-tagihan/", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        // Only the object overload of onSuccess is handled, so a reply in another
                        // JSON shape marks nothing and the row stays pending.
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            try {
                                // Only a true is_uploaded marks the row. A false leaves it at '0'
                                // so it is sent again next cycle, and a missing key throws, is
                                // printed and has the same effect.
                                if (response.getBoolean("is_uploaded")) {
                                    String uploadId = response.getString("kode_tagihan");

                                    // The UPDATE uses the kode_tagihan from the reply, so every
                                    // local bill with that code is marked, whichever request the
                                    // reply belongs to.
                                    sqLiteDatabase.execSQL("update transaksi_tagihan set is_upload='1' where kode_tagihan=" + DatabaseUtils.sqlEscapeString(uploadId));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Failures only log; no retry is queued from here because the step has
                        // already scheduled uploadPembayaran after the loop, and the row stays
                        // pending for the next cycle.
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
                            Thread.currentThread().getStackTrace();


                        }
                    });


                }

                // The cursor is closed here, 1000 ms after the loop, just before uploadPembayaran
                // reassigns cursorUpload; closing it before that call matters because once the
                // field is overwritten this cursor can no longer be reached.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cursorUpload.close();
                            uploadPembayaran();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                handler.postDelayed(runnable, 1000);
            }
        }else if(!isLogin()){
            // No session: isLogin already cleared the keys, and prosesLogout discards the pending
            // bills along with every other synced table.
            prosesLogout();
        }else {
            // Offline with a session: retries the upload in 1000 ms, rereading the pending rows
            // then.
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
     * Mirrors jenis_bayar from api-jenisbayar/ by id and name and then continues to
     * downloadJenisPengeluaran. The loop variable is k and the object jsobj here, but the flow is
     * the same as in downloadMasterWatermeter.
     */
    private void downloadJenisBayar() throws Exception{
        if(isNetworkAvailable() && isLogin()) {
            RequestParams params = new RequestParams();
            ServerClass.post(token, "api-jenisbayar/", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                // One compared column; unchanged rows cost one SELECT each and no write.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    String whereIn = "";
                    try {
                        for (int k = 0; k < response.length(); k++) {
                            JSONObject jsobj = response.getJSONObject(k);
                            cursorMaster = sqLiteDatabase.rawQuery("select * from jenis_bayar where id=" + DatabaseUtils.sqlEscapeString(jsobj.getString("id")), null);

                            if (cursorMaster.moveToNext()) {
                                String queryUpdate = "";
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("name")).equals(jsobj.getString("name"))) {
                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "name=" + DatabaseUtils.sqlEscapeString(jsobj.getString("name"));
                                    } else {
                                        queryUpdate = queryUpdate + ", name=" + DatabaseUtils.sqlEscapeString(jsobj.getString("name"));
                                    }
                                }

                                if (!queryUpdate.equals("")) {
                                    sqLiteDatabase.execSQL("update jenis_bayar set " + queryUpdate + " where id=" + DatabaseUtils.sqlEscapeString(jsobj.getString("id")));
                                }

                            } else {
                                // New payment types are inserted with the server's id and name.
                                sqLiteDatabase.execSQL("insert into jenis_bayar(id, name) values(" + DatabaseUtils.sqlEscapeString(jsobj.getString("id")) + ", " + DatabaseUtils.sqlEscapeString(jsobj.getString("name")) + ")");
                            }


                            if (whereIn.equals("")) {
                                whereIn = whereIn + DatabaseUtils.sqlEscapeString(jsobj.getString("id"));
                            } else {
                                whereIn = whereIn + ", " + DatabaseUtils.sqlEscapeString(jsobj.getString("id"));
                            }


                            cursorMaster.close();
                        }

                        // Deletes payment types absent from the reply; an empty reply empties
                        // jenis_bayar.
                        String deleteQ = "delete from jenis_bayar where id NOT IN(" + whereIn + ")";
                        sqLiteDatabase.execSQL(deleteQ);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // After 1000 ms the chain moves on to downloadJenisPengeluaran.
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

                // Failures retry this step after 1000 ms.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.e("ggl_down_jns_bayar1", statusCode + "");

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
                    Log.e("ggl_down_jns_bayar2", statusCode + "");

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
                    Log.e("ggl_down_jns_bayar3", statusCode + "");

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
        }else if(!isLogin()){
            prosesLogout();
        }else {
            // Offline with a session: retries this step in 1000 ms.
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
     * Sends each pembayaran row still marked is_upload='0' to api-pembayaran/ and moves on to
     * uploadPengeluaran after 1000 ms whether or not replies have come back. Rows are identified
     * by their tagihan column, which is sent as kode_tagihan and used again to mark the row when
     * the reply returns it.
     */
    private void uploadPembayaran() throws Exception{
        if(isNetworkAvailable() && isLogin()) {
            // downloadListPembayaran can set is_upload back to '0' when the server reports false,
            // which makes that payment pending here again later in the same cycle.
            cursorUpload = sqLiteDatabase.rawQuery("select * from pembayaran where is_upload='0'", null);

            if (cursorUpload.getCount() == 0) {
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
            } else {
                while (cursorUpload.moveToNext()) {
                    RequestParams params = new RequestParams();
                    // The bill code travels as kode_tagihan although the column is tagihan; the
                    // reply's kode_tagihan is later matched against that same column.
                    params.put("kode_tagihan", cursorUpload.getString(cursorUpload.getColumnIndex("tagihan")));
                    params.put("total_harga", cursorUpload.getString(cursorUpload.getColumnIndex("total_harga")));
                    params.put("total_bayar", cursorUpload.getString(cursorUpload.getColumnIndex("total_bayar")));
                    params.put("jenis_bayar", cursorUpload.getString(cursorUpload.getColumnIndex("jenis_bayar")));

                    // An empty no_refrensi is sent as the string 0; any other value, such as
                    // TRX-9, is sent unchanged.
                    String noRef = cursorUpload.getString(cursorUpload.getColumnIndex("no_refrensi"));
                    if (noRef.equals(""))
                        noRef = "0";

                    params.put("no_refrensi", noRef);
                    params.put("created", cursorUpload.getString(cursorUpload.getColumnIndex("created")));
                    // total_kembalian is always sent as 0; no column of the row supplies it.
                    params.put("total_kembalian", "0");

                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                        break;
                    }
                    String deviceId = telephonyManager.getDeviceId();
                    params.put("upload_from", "mobile-" + deviceId);

                    ServerClass.post(token, "api-pembayaran/", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        // Only the object overload of onSuccess is handled; a true is_uploaded
                        // marks the payment, anything else leaves it pending.
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);

                            try {

                                if (response.getBoolean("is_uploaded")) {
                                    String uploadId = response.getString("kode_tagihan");
                                    // Marks every payment with that tagihan value, so if two local
                                    // payments share a bill code, one successful reply marks both.
                                    sqLiteDatabase.execSQL("update pembayaran set is_upload='1' where tagihan=" + DatabaseUtils.sqlEscapeString(uploadId));

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Failures only log; the payment stays at '0' and the next cycle sends it
                        // again.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            Log.e("ggl_up_pembyrn1", statusCode + "");


                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.e("ggl_up_pembyrn2", statusCode + "");


                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.e("ggl_up_pembyrn3", statusCode + "");


                        }
                    });


                }

                // Closes this step's cursor and continues with uploadPengeluaran 1000 ms after the
                // loop, without waiting for the replies started above.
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

        }else if(!isLogin()){
            // No session: prosesLogout removes pending payments together with the other synced
            // tables.
            prosesLogout();
        }else {
            // Offline with a session: retries the upload in 1000 ms.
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
     * Mirrors pengaturan_pengeluaran from api-jenispengeluaran/, comparing name, kode and
     * deskripsi, and then starts the transaction downloads with downloadListTagihan.
     */
    private void downloadJenisPengeluaran() throws Exception{
        if(isNetworkAvailable() && isLogin()) {
            RequestParams params = new RequestParams();
            ServerClass.post(token, "api-jenispengeluaran/", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                // Same upsert and delete flow as the other list downloads, with three compared
                // columns.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    String whereIn = "";
                    try {
                        for (int k = 0; k < response.length(); k++) {
                            JSONObject jsobj = response.getJSONObject(k);
                            cursorMaster = sqLiteDatabase.rawQuery("select * from pengaturan_pengeluaran where id=" + DatabaseUtils.sqlEscapeString(jsobj.getString("id")), null);

                            if (cursorMaster.moveToNext()) {
                                String queryUpdate = "";
                                // Checks run in the order name, kode, deskripsi, which is also the
                                // order of the columns in the SET clause when several change.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("name")).equals(jsobj.getString("name"))) {
                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "name=" + DatabaseUtils.sqlEscapeString(jsobj.getString("name"));
                                    } else {
                                        queryUpdate = queryUpdate + ", name=" + DatabaseUtils.sqlEscapeString(jsobj.getString("name"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("kode")).equals(jsobj.getString("kode"))) {
                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "kode=" + DatabaseUtils.sqlEscapeString(jsobj.getString("kode"));
                                    } else {
                                        queryUpdate = queryUpdate + ", kode=" + DatabaseUtils.sqlEscapeString(jsobj.getString("kode"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("deskripsi")).equals(jsobj.getString("deskripsi"))) {
                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "deskripsi=" + DatabaseUtils.sqlEscapeString(jsobj.getString("deskripsi"));
                                    } else {
                                        queryUpdate = queryUpdate + ", deskripsi=" + DatabaseUtils.sqlEscapeString(jsobj.getString("deskripsi"));
                                    }
                                }


                                if (!queryUpdate.equals("")) {
                                    sqLiteDatabase.execSQL("update pengaturan_pengeluaran set " + queryUpdate + " where id=" + DatabaseUtils.sqlEscapeString(jsobj.getString("id")));
                                }

                            } else {
                                // Four columns inserted in the order id, name, kode, deskripsi.
                                sqLiteDatabase.execSQL("insert into pengaturan_pengeluaran(id, name, kode, deskripsi) values(" + DatabaseUtils.sqlEscapeString(jsobj.getString("id")) + ", " + DatabaseUtils.sqlEscapeString(jsobj.getString("name")) + ", " + DatabaseUtils.sqlEscapeString(jsobj.getString("kode")) + ", " + DatabaseUtils.sqlEscapeString(jsobj.getString("deskripsi")) + ")");
                            }


                            if (whereIn.equals("")) {
                                whereIn = whereIn + DatabaseUtils.sqlEscapeString(jsobj.getString("id"));
                            } else {
                                whereIn = whereIn + ", " + DatabaseUtils.sqlEscapeString(jsobj.getString("id"));
                            }


                            cursorMaster.close();
                        }

                        // Deletes expense types absent from the reply; an empty reply empties
                        // pengaturan_pengeluaran.
                        String deleteQ = "delete from pengaturan_pengeluaran where id NOT IN(" + whereIn + ")";
                        sqLiteDatabase.execSQL(deleteQ);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // After 1000 ms the chain moves on to downloadListTagihan, the first of the
                    // three transaction downloads.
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

                // Failures retry this step after 1000 ms.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.e("ggl_down_jns_peng1", statusCode + "");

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
                    Log.e("ggl_down_jns_peng2", statusCode + "");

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
                    Log.e("ggl_down_jns_peng3", statusCode + "");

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
        }else if(!isLogin()){
            prosesLogout();
        }else {
            // Offline with a session: retries this step in 1000 ms.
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
     * Sends each transaksi_pengeluaran row still marked is_upload='0' to api-pengeluaran/ and
     * marks it by the kode_pengeluaran in the reply. After a send loop it waits
     * updateIntervalMaster, 5000 ms, before uploadMember, but only 1000 ms when there was nothing
     * to send.
     */
    private void uploadPengeluaran() throws Exception{
        if(isNetworkAvailable() && isLogin()) {
            cursorUpload = sqLiteDatabase.rawQuery("select * from transaksi_pengeluaran where is_upload='0'", null);

            if (cursorUpload.getCount() == 0) {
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
            } else {
                while (cursorUpload.moveToNext()) {
                    RequestParams params = new RequestParams();
                    // pengaturan_id and petugas_id are sent as pengaturan and petugas; the other
                    // four keys equal their column names.
                    params.put("pengaturan", cursorUpload.getString(cursorUpload.getColumnIndex("pengaturan_id")));
                    params.put("created", cursorUpload.getString(cursorUpload.getColumnIndex("created")));
                    params.put("petugas", cursorUpload.getString(cursorUpload.getColumnIndex("petugas_id")));
                    params.put("total", cursorUpload.getString(cursorUpload.getColumnIndex("total")));
                    params.put("catatan", cursorUpload.getString(cursorUpload.getColumnIndex("catatan")));
                    params.put("kode_pengeluaran", cursorUpload.getString(cursorUpload.getColumnIndex("kode_pengeluaran")));

                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        break;
                    }
                    String deviceId = telephonyManager.getDeviceId();
                    params.put("upload_from", "mobile-" + deviceId);

                    // Logs the same upload_from value at info level under the tag upload_from.
                    Log.i("upload_from", "mobile-" + deviceId);

                    ServerClass.post(token, "api-pengeluaran/", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        // Only the object overload of onSuccess is handled; a true is_uploaded
                        // marks the expense by its code.
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            try {
                                if (response.getBoolean("is_uploaded")) {
                                    String uploadId = response.getString("kode_pengeluaran");

                                    // Uses the kode_pengeluaran from the reply, so the marked row
                                    // is the one the server acknowledged even though the loop has
                                    // finished.
                                    sqLiteDatabase.execSQL("update transaksi_pengeluaran set is_upload='1' where kode_pengeluaran=" + DatabaseUtils.sqlEscapeString(uploadId));

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Failures only log; the expense stays pending until a later cycle gets a
                        // true is_uploaded.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            Log.e("ggl_up_penge1", statusCode + "");


                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.e("ggl_up_penge2", statusCode + "");


                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.e("ggl_up_penge3", statusCode + "");


                        }
                    });


                }

                // The longer 5000 ms wait applies only on this path, so a cycle that uploaded
                // expenses spends four seconds more here than one that had none.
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
        }else if(!isLogin()){
            // No session: prosesLogout discards the pending expenses with the other synced tables.
            prosesLogout();
        }else {
            // Offline with a session: retries the upload in 1000 ms.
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
     * Pulls bills from api-listtagihan/ into transaksi_tagihan keyed by kode_tagihan rather than
     * id, comparing fourteen columns and copying the server's paid and is_upload flags. No delete
     * runs afterwards, so local bills missing from the reply, including ones not uploaded yet, are
     * kept. downloadListPembayaran follows after 1000 ms.
     */
    private void downloadListTagihan() throws Exception{
        if(isNetworkAvailable() && isLogin()) {
            RequestParams params = new RequestParams();
            ServerClass.post(token, "api-listtagihan/", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                // Same per-object upsert as the list downloads; the difference is the key column
                // and the two boolean flags converted below.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    String whereIn = "";
                    try {
                        for (int j = 0; j < response.length(); j++) {
                            JSONObject jsObj = response.getJSONObject(j);

                            // The lookup is by kode_tagihan, so a bill created on the device and
                            // later returned by the server is updated in place rather than added a
                            // second time.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from transaksi_tagihan where kode_tagihan=" + DatabaseUtils.sqlEscapeString(jsObj.getString("kode_tagihan")), null);
                            if (cursorMaster.moveToNext()) {
                                String queryUpdate = "";

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("kode_tagihan")).equals(jsObj.getString("kode_tagihan"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "kode_tagihan=" + DatabaseUtils.sqlEscapeString(jsObj.getString("kode_tagihan"));
                                    } else {
                                        queryUpdate = queryUpdate + ", kode_tagihan=" + DatabaseUtils.sqlEscapeString(jsObj.getString("kode_tagihan"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("qty")).equals(jsObj.getString("qty"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "qty=" + DatabaseUtils.sqlEscapeString(jsObj.getString("qty"));
                                    } else {
                                        queryUpdate = queryUpdate + ", qty=" + DatabaseUtils.sqlEscapeString(jsObj.getString("qty"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("meteran_sebelumnya")).equals(jsObj.getString("meteran_sebelumnya"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "meteran_sebelumnya=" + DatabaseUtils.sqlEscapeString(jsObj.getString("meteran_sebelumnya"));
                                    } else {
                                        queryUpdate = queryUpdate + ", meteran_sebelumnya=" + DatabaseUtils.sqlEscapeString(jsObj.getString("meteran_sebelumnya"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("meteran_sekarang")).equals(jsObj.getString("meteran_sekarang"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "meteran_sekarang=" + DatabaseUtils.sqlEscapeString(jsObj.getString("meteran_sekarang"));
                                    } else {
                                        queryUpdate = queryUpdate + ", meteran_sekarang=" + DatabaseUtils.sqlEscapeString(jsObj.getString("meteran_sekarang"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("created")).equals(jsObj.getString("created"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "created=" + DatabaseUtils.sqlEscapeString(jsObj.getString("created"));
                                    } else {
                                        queryUpdate = queryUpdate + ", created=" + DatabaseUtils.sqlEscapeString(jsObj.getString("created"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("beban")).equals(jsObj.getString("beban"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "beban=" + DatabaseUtils.sqlEscapeString(jsObj.getString("beban"));
                                    } else {
                                        queryUpdate = queryUpdate + ", beban=" + DatabaseUtils.sqlEscapeString(jsObj.getString("beban"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("price")).equals(jsObj.getString("price"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "price=" + DatabaseUtils.sqlEscapeString(jsObj.getString("price"));
                                    } else {
                                        queryUpdate = queryUpdate + ", price=" + DatabaseUtils.sqlEscapeString(jsObj.getString("price"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("pajak")).equals(jsObj.getString("pajak"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "pajak=" + DatabaseUtils.sqlEscapeString(jsObj.getString("pajak"));
                                    } else {
                                        queryUpdate = queryUpdate + ", pajak=" + DatabaseUtils.sqlEscapeString(jsObj.getString("pajak"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("servis")).equals(jsObj.getString("servis"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "servis=" + DatabaseUtils.sqlEscapeString(jsObj.getString("servis"));
                                    } else {
                                        queryUpdate = queryUpdate + ", servis=" + DatabaseUtils.sqlEscapeString(jsObj.getString("servis"));
                                    }
                                }

                                // The server's boolean paid becomes 1 or 0 and is compared with
                                // the stored int. Example: paid true against a stored 0 appends
                                // paid='1' to the SET clause.
                                int iPaid = 0;
                                boolean paid = jsObj.getBoolean("paid");
                                if (paid)
                                    iPaid = 1;

                                if (cursorMaster.getInt(cursorMaster.getColumnIndex("paid")) != iPaid) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "paid='" + iPaid + "'";
                                    } else {
                                        queryUpdate = queryUpdate + ", paid='" + iPaid + "'";
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("member_id")).equals(jsObj.getString("member"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "member_id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("member"));
                                    } else {
                                        queryUpdate = queryUpdate + ", member_id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("member"));
                                    }
                                }

                                // The server's photo value is stored in bukti; uploadTagihan reads
                                // the separate lokasi_bukti column when sending, so this
                                // downloaded value is not sent back.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("bukti")).equals(jsObj.getString("photo"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "bukti=" + DatabaseUtils.sqlEscapeString(jsObj.getString("photo"));
                                    } else {
                                        queryUpdate = queryUpdate + ", bukti=" + DatabaseUtils.sqlEscapeString(jsObj.getString("photo"));
                                    }
                                }

                                // The server's is_upload flag overrides the local one. A false
                                // from the server sets the bill to '0', which makes uploadTagihan
                                // send it again later in this same cycle.
                                boolean b = jsObj.getBoolean("is_upload");
                                String is_upload = "0";
                                if (b)
                                    is_upload = "1";

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("is_upload")).equals(is_upload)) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "is_upload='" + is_upload + "'";
                                    } else {
                                        queryUpdate = queryUpdate + ", is_upload='" + is_upload + "'";
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("admin_id")).equals(jsObj.getString("admin"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "admin_id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("admin"));
                                    } else {
                                        queryUpdate = queryUpdate + ", admin_id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("admin"));
                                    }
                                }




                                if (!queryUpdate.equals("")) {
                                    // The WHERE uses the server's kode_tagihan, the same key the
                                    // SELECT matched.
                                    sqLiteDatabase.execSQL("update transaksi_tagihan set " + queryUpdate + " where kode_tagihan=" + DatabaseUtils.sqlEscapeString(jsObj.getString("kode_tagihan")));

                                }

                            } else {
                                // New bills get the same boolean conversion: paid and is_upload
                                // each become '1' or '0' before the insert.
                                int iPaid = 0;
                                boolean paid = jsObj.getBoolean("paid");
                                if (paid)
                                    iPaid = 1;

                                boolean b = jsObj.getBoolean("is_upload");
                                String is_upload = "0";
                                if (b)
                                    is_upload = "1";

                                // member, photo and admin go into member_id, bukti and admin_id;
                                // the fourteen column names and the fourteen values must stay in
                                // the same order.
                                sqLiteDatabase.execSQL("insert into transaksi_tagihan(kode_tagihan, qty, created, price, pajak, servis, paid, member_id, bukti, is_upload, admin_id, meteran_sebelumnya, meteran_sekarang, beban) values(" + DatabaseUtils.sqlEscapeString(jsObj.getString("kode_tagihan")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("qty")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("created")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("price")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("pajak")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("servis")) + ", '" + iPaid + "', " + DatabaseUtils.sqlEscapeString(jsObj.getString("member")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("photo")) + ", '" + is_upload + "', " + DatabaseUtils.sqlEscapeString(jsObj.getString("admin")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("meteran_sebelumnya")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("meteran_sekarang")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("beban")) + ")");
                            }


                            if (whereIn.equals("")) {
                                whereIn = whereIn + "'" + jsObj.getString("kode_tagihan") + "'";
                            } else {
                                whereIn = whereIn + ", '" + jsObj.getString("kode_tagihan") + "'";
                            }


                            // Closed once per object, before the next iteration reassigns
                            // cursorMaster.
                            cursorMaster.close();
                        }


                    } catch (Exception e) {
                        // An exception stops the loop at the failing object; bills already handled
                        // keep their changes and the chain still continues below.
                        e.printStackTrace();
                    }


                    // After 1000 ms the chain moves on to downloadListPembayaran.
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

                // Failures retry this step after 1000 ms.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.e("gagal_dwn_lstTgn1", statusCode + "");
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
                    Log.e("gagal_dwn_lstTgn2", statusCode + "");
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
                    Log.e("gagal_dwn_lstTgn3", statusCode + "");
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
        }else if(!isLogin()){
            prosesLogout();
        }else {
            // Offline with a session: retries this step in 1000 ms.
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
     * Pulls payments from api-listpembayaran/ into pembayaran keyed by the tagihan column, which
     * the server sends as tagihan_id. Seven values including the is_upload flag are compared, no
     * delete follows, and downloadListPengeluaran runs next.
     */
    private void downloadListPembayaran() throws Exception{
        if(isNetworkAvailable() && isLogin()) {
            RequestParams params = new RequestParams();
            ServerClass.post(token, "api-listpembayaran/", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                // Same per-object upsert as downloadListTagihan, keyed by the bill code of each
                // payment.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    String whereIn = "";
                    try {
                        for (int j = 0; j < response.length(); j++) {
                            JSONObject jsObj = response.getJSONObject(j);

                            // A payment is looked up by its bill code, so the reply and
                            // uploadPembayaran agree on the same key.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from pembayaran where tagihan=" + DatabaseUtils.sqlEscapeString(jsObj.getString("tagihan_id")), null);
                            if (cursorMaster.moveToNext()) {
                                String queryUpdate = "";

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("tagihan")).equals(jsObj.getString("tagihan_id"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "tagihan=" + DatabaseUtils.sqlEscapeString(jsObj.getString("tagihan_id"));
                                    } else {
                                        queryUpdate = queryUpdate + ", tagihan=" + DatabaseUtils.sqlEscapeString(jsObj.getString("tagihan_id"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("created")).equals(jsObj.getString("created"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "created=" + DatabaseUtils.sqlEscapeString(jsObj.getString("created"));
                                    } else {
                                        queryUpdate = queryUpdate + ", created=" + DatabaseUtils.sqlEscapeString(jsObj.getString("created"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("total_harga")).equals(jsObj.getString("total_harga"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "total_harga=" + DatabaseUtils.sqlEscapeString(jsObj.getString("total_harga"));
                                    } else {
                                        queryUpdate = queryUpdate + ", total_harga=" + DatabaseUtils.sqlEscapeString(jsObj.getString("total_harga"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("total_bayar")).equals(jsObj.getString("total_bayar"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "total_bayar=" + DatabaseUtils.sqlEscapeString(jsObj.getString("total_bayar"));
                                    } else {
                                        queryUpdate = queryUpdate + ", total_bayar=" + DatabaseUtils.sqlEscapeString(jsObj.getString("total_bayar"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("jenis_bayar")).equals(jsObj.getString("jenis_bayar"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "jenis_bayar=" + DatabaseUtils.sqlEscapeString(jsObj.getString("jenis_bayar"));
                                    } else {
                                        queryUpdate = queryUpdate + ", jenis_bayar=" + DatabaseUtils.sqlEscapeString(jsObj.getString("jenis_bayar"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("no_refrensi")).equals(jsObj.getString("no_refrensi"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "no_refrensi=" + DatabaseUtils.sqlEscapeString(jsObj.getString("no_refrensi"));
                                    } else {
                                        queryUpdate = queryUpdate + ", no_refrensi=" + DatabaseUtils.sqlEscapeString(jsObj.getString("no_refrensi"));
                                    }
                                }

                                // A server false resets the payment to '0', so uploadPembayaran
                                // sends it again later in this cycle.
                                boolean b = jsObj.getBoolean("is_upload");
                                String is_upload = "0";
                                if (b)
                                    is_upload = "1";

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("is_upload")).equals(is_upload)) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "is_upload='" + is_upload + "'";
                                    } else {
                                        queryUpdate = queryUpdate + ", is_upload='" + is_upload + "'";
                                    }
                                }

                                if (!queryUpdate.equals("")) {
                                    // The WHERE uses the server's tagihan_id, the key the SELECT
                                    // matched.
                                    sqLiteDatabase.execSQL("update pembayaran set " + queryUpdate + " where tagihan=" + DatabaseUtils.sqlEscapeString(jsObj.getString("tagihan_id")));

                                }

                            } else {
                                boolean b = jsObj.getBoolean("is_upload");
                                String is_upload = "0";
                                if (b)
                                    is_upload = "1";

                                // Seven columns, with is_upload as a literal '0' or '1' and the
                                // server's tagihan_id stored in tagihan.
                                sqLiteDatabase.execSQL("insert into pembayaran(is_upload, tagihan, created, total_harga, total_bayar, jenis_bayar, no_refrensi) values('" + is_upload + "', " + DatabaseUtils.sqlEscapeString(jsObj.getString("tagihan_id")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("created")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("total_harga")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("total_bayar")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("jenis_bayar")) + ",  " + DatabaseUtils.sqlEscapeString(jsObj.getString("no_refrensi")) + ")");
                            }


                            if (whereIn.equals("")) {
                                whereIn = whereIn + "'" + jsObj.getString("tagihan_id") + "'";
                            } else {
                                whereIn = whereIn + ", '" + jsObj.getString("tagihan_id") + "'";
                            }


                            // Closed once per object before the next iteration reassigns
                            // cursorMaster.
                            cursorMaster.close();
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // After 1000 ms the chain moves on to downloadListPengeluaran.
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

                // Failures retry this step after 1000 ms.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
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
        }else if(!isLogin()){
            prosesLogout();
        }else {
            // Offline with a session: retries this step in 1000 ms.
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
     * Pulls expenses from api-listpengeluaran/ into transaksi_pengeluaran keyed by
     * kode_pengeluaran, with the same flag handling and no delete, and ends the download half of
     * the cycle: on success it waits updateIntervalMaster, 5000 ms, before uploadTagihan.
     */
    private void downloadListPengeluaran() throws Exception{
        if(isNetworkAvailable() && isLogin()) {
            RequestParams params = new RequestParams();
            ServerClass.post(token, "api-listpengeluaran/", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                // Same per-object upsert as downloadListTagihan, keyed by the expense code.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    String whereIn = "";
                    try {
                        for (int j = 0; j < response.length(); j++) {
                            JSONObject jsObj = response.getJSONObject(j);

                            cursorMaster = sqLiteDatabase.rawQuery("select * from transaksi_pengeluaran where kode_pengeluaran=" + DatabaseUtils.sqlEscapeString(jsObj.getString("kode_pengeluaran")), null);
                            if (cursorMaster.moveToNext()) {
                                String queryUpdate = "";

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("kode_pengeluaran")).equals(jsObj.getString("kode_pengeluaran"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "kode_pengeluaran=" + DatabaseUtils.sqlEscapeString(jsObj.getString("kode_pengeluaran"));
                                    } else {
                                        queryUpdate = queryUpdate + ", kode_pengeluaran=" + DatabaseUtils.sqlEscapeString(jsObj.getString("kode_pengeluaran"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("created")).equals(jsObj.getString("created"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "created=" + DatabaseUtils.sqlEscapeString(jsObj.getString("created"));
                                    } else {
                                        queryUpdate = queryUpdate + ", created=" + DatabaseUtils.sqlEscapeString(jsObj.getString("created"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("total")).equals(jsObj.getString("total"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "total=" + DatabaseUtils.sqlEscapeString(jsObj.getString("total"));
                                    } else {
                                        queryUpdate = queryUpdate + ", total=" + DatabaseUtils.sqlEscapeString(jsObj.getString("total"));
                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("catatan")).equals(jsObj.getString("catatan"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "catatan=" + DatabaseUtils.sqlEscapeString(jsObj.getString("catatan"));
                                    } else {
                                        queryUpdate = queryUpdate + ", catatan=" + DatabaseUtils.sqlEscapeString(jsObj.getString("catatan"));
                                    }
                                }

                                // pengaturan_id and petugas_id have the same key names on the
                                // server, unlike uploadPengeluaran, which sends them as pengaturan
                                // and petugas.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("pengaturan_id")).equals(jsObj.getString("pengaturan_id"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "pengaturan_id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("pengaturan_id"));
                                    } else {
                                        queryUpdate = queryUpdate + ", pengaturan_id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("pengaturan_id"));
                                    }
                                }


                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("petugas_id")).equals(jsObj.getString("petugas_id"))) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "petugas_id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("petugas_id"));
                                    } else {
                                        queryUpdate = queryUpdate + ", petugas_id=" + DatabaseUtils.sqlEscapeString(jsObj.getString("petugas_id"));
                                    }
                                }

                                // A server false resets the expense to '0', so uploadPengeluaran
                                // sends it again later in this cycle.
                                boolean b = jsObj.getBoolean("is_upload");
                                String is_upload = "0";
                                if (b)
                                    is_upload = "1";

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("is_upload")).equals(is_upload)) {

                                    if (queryUpdate.equals("")) {
                                        queryUpdate = "is_upload='" + is_upload + "'";
                                    } else {
                                        queryUpdate = queryUpdate + ", is_upload='" + is_upload + "'";
                                    }
                                }

                                if (!queryUpdate.equals("")) {
                                    sqLiteDatabase.execSQL("update transaksi_pengeluaran set " + queryUpdate + " where kode_pengeluaran=" + DatabaseUtils.sqlEscapeString(jsObj.getString("kode_pengeluaran")));

                                }

                            } else {
                                boolean b = jsObj.getBoolean("is_upload");
                                String is_upload = "0";
                                if (b)
                                    is_upload = "1";

                                // Seven columns, with is_upload as a literal '0' or '1' and every
                                // other value escaped.
                                sqLiteDatabase.execSQL("insert into transaksi_pengeluaran(is_upload, kode_pengeluaran, created, total, catatan, petugas_id, pengaturan_id) values('" + is_upload + "', " + DatabaseUtils.sqlEscapeString(jsObj.getString("kode_pengeluaran")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("created")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("total")) + ", " + DatabaseUtils.sqlEscapeString(jsObj.getString("catatan")) + ",  " + DatabaseUtils.sqlEscapeString(jsObj.getString("petugas_id")) + ",  " + DatabaseUtils.sqlEscapeString(jsObj.getString("pengaturan_id")) + ")");
                            }


                            if (whereIn.equals("")) {
                                whereIn = whereIn + "'" + jsObj.getString("kode_pengeluaran") + "'";
                            } else {
                                whereIn = whereIn + ", '" + jsObj.getString("kode_pengeluaran") + "'";
                            }


                            cursorMaster.close();
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // The 5000 ms wait comes only after this last download succeeds; its failure
                    // retries still use 1000 ms.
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

                // Failures retry this step after 1000 ms; uploadTagihan is reached only through
                // the success path.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.e("gagal_dwn_lstPengl1", statusCode + "");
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
                    Log.e("gagal_dwn_lstPengl2", statusCode + "");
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
                    Log.e("gagal_dwn_lstPengl3", statusCode + "");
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
        }else if(!isLogin()){
            prosesLogout();
        }else {
            // Offline with a session: retries this step in 1000 ms.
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
     * Checks the server's version name from api-versi/ about every six minutes, independently of
     * the sync chain. It needs only a network, not a session, and sends the token field as the
     * last isLogin call left it. A name already present in versi_app sets kunci to '1'; an unknown
     * name sets kunci to '0', stores the name in versi_baru and broadcasts
     * com.ixvora.app.UPDATE_VERSI with it.
     */
    private void downloadVersi() throws Exception{
        if(isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            ServerClass.post(token, "api-versi/", params, new JsonHttpResponseHandler(){
                @Override
                public void onStart(){
                    super.onStart();
                }

                // Only the object overload of onSuccess is handled, and the loop is rescheduled
                // from here and from the failure callbacks.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response){
                    super.onSuccess(statusCode, headers, response);
                    try {
                        // Any versi_app row whose versi equals the server's name counts as a
                        // match; the comparison is on the exact text of the name key.
                        cursorVersi = sqLiteDatabase.rawQuery("select * from versi_app where versi=" + DatabaseUtils.sqlEscapeString(response.getString("name")), null);
                        if(cursorVersi.moveToNext()){
                            // This UPDATE has no WHERE, so every versi_app row gets kunci '1'.
                            sqLiteDatabase.execSQL("update versi_app set kunci='1'"); // kunci approve update
                        }else{
                            // Also without WHERE: every row gets kunci '0' and the new name, and
                            // the broadcast below carries the same name under versi_baru.
                            sqLiteDatabase.execSQL("update versi_app set kunci='0', versi_baru="+DatabaseUtils.sqlEscapeString(response.getString("name"))); // memperbarui versi terbaru
                            // The intent has an action but no component, so it reaches receivers
                            // registered for that action rather than one named class, unlike the
                            // restart intent in onDestroy.
                            Intent intent = new Intent("com.ixvora.app.UPDATE_VERSI");
                            intent.putExtra("versi_baru", response.getString("name"));
                            // Until the name appears in versi_app, every check repeats this
                            // broadcast, about every six minutes.
                            sendBroadcast(intent);
                        }
                        cursorVersi.close();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // Posted after the try, so a failed SELECT or UPDATE still keeps the version
                    // loop running.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadVersi();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, updateIntervalVersi);
                }

                // Failures wait the full six minutes as well; only the offline branch retries
                // after 1000 ms.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable){
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.e("gagal_download1", statusCode+"");

                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadVersi();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, updateIntervalVersi);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse){
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_download2", statusCode+"");

                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadVersi();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, updateIntervalVersi);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("gagal_download3", statusCode+"");

                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadVersi();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.postDelayed(runnable, updateIntervalVersi);

                }
            });
        }else{

            // Offline: checks again after 1000 ms, with no session test on this loop.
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
     * Opens each cycle: fetches the account from api-user/, refreshes the stored user's email,
     * username and names, and decides whether the session may continue. It logs out when the
     * account is inactive, when no local user row exists, or when the server's is_premium differs
     * from the stored one; otherwise it calls downloadPengaturanNota directly, without a handler
     * delay.
     */
    private void cekIsPremium() throws Exception{
        if(isNetworkAvailable() && isLogin()) {
            RequestParams params = new RequestParams();
            ServerClass.post(token, "api-user/", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                // Only the object overload of onSuccess is handled; the chain continues from here
                // or from the failure retries.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {

                        // Takes the first user row without a WHERE; the update below targets the
                        // id the server returns.
                        Cursor c = sqLiteDatabase.rawQuery("select * from user", null);
                        if (c.moveToNext()) {
                            // Both flags are read before any comparison, so a reply missing either
                            // key throws straight to the catch below.
                            boolean is_active = response.getBoolean("is_active");
                            boolean is_premium = response.getBoolean("is_premium");
                            String queryUpdate = "";

                            // The four text fields are compared one by one and joined into
                            // queryUpdate as in the downloads; they are written only if the
                            // premium check below lets the cycle continue.
                            if (!c.getString(c.getColumnIndex("email")).equals(response.getString("email"))) {
                                if (queryUpdate.equals("")) {
                                    queryUpdate = "email=" + DatabaseUtils.sqlEscapeString(response.getString("email"));
                                } else {
                                    queryUpdate = queryUpdate + ", email=" + DatabaseUtils.sqlEscapeString(response.getString("email"));
                                }

                            }

                            if (!c.getString(c.getColumnIndex("username")).equals(response.getString("username"))) {
                                if (queryUpdate.equals("")) {
                                    queryUpdate = "username=" + DatabaseUtils.sqlEscapeString(response.getString("username"));
                                } else {
                                    queryUpdate = queryUpdate + ", username=" + DatabaseUtils.sqlEscapeString(response.getString("username"));
                                }

                            }

                            if (!c.getString(c.getColumnIndex("first_name")).equals(response.getString("first_name"))) {
                                if (queryUpdate.equals("")) {
                                    queryUpdate = "first_name=" + DatabaseUtils.sqlEscapeString(response.getString("first_name"));
                                } else {
                                    queryUpdate = queryUpdate + ", first_name=" + DatabaseUtils.sqlEscapeString(response.getString("first_name"));
                                }

                            }


                            if (!c.getString(c.getColumnIndex("last_name")).equals(response.getString("last_name"))) {
                                if (queryUpdate.equals("")) {
                                    queryUpdate = "last_name=" + DatabaseUtils.sqlEscapeString(response.getString("last_name"));
                                } else {
                                    queryUpdate = queryUpdate + ", last_name=" + DatabaseUtils.sqlEscapeString(response.getString("last_name"));
                                }

                            }

                            // Decision table, stored is_premium against the server's: 1 with true
                            // or 0 with false continue the cycle; 1 with false or 0 with true log
                            // out. Example: a stored 1 and is_premium false from the server empty
                            // the tables through prosesLogout. A stored value other than 0 or 1
                            // takes neither branch, so nothing is scheduled and the cycle stops
                            // there.
                            if (is_active) {
                                if (c.getInt(c.getColumnIndex("is_premium")) == 1) {

                                    if (!is_premium) {
                                        c.close();

                                        prosesLogout();
                                    } else {
                                        if (!queryUpdate.equals("")) {
                                            // The profile changes are written only when the
                                            // premium state matches, just before the download
                                            // chain starts.
                                            sqLiteDatabase.execSQL("update user set " + queryUpdate + " where id=" + DatabaseUtils.sqlEscapeString(response.getString("id")));

                                        }
                                        c.close();
                                        // Called directly from the callback, so the first download
                                        // starts as soon as this reply is handled rather than
                                        // after a delay.
                                        downloadPengaturanNota();
                                    }
                                } else if (c.getInt(c.getColumnIndex("is_premium")) == 0) {
                                    if (is_premium) {
                                        c.close();

                                        prosesLogout();
                                    } else {
                                        if (!queryUpdate.equals("")) {
                                            sqLiteDatabase.execSQL("update user set " + queryUpdate + " where id=" + DatabaseUtils.sqlEscapeString(response.getString("id")));

                                        }
                                        c.close();
                                        downloadPengaturanNota();
                                    }
                                }
                            } else {
                                // An inactive account logs out whatever the premium flags say.
                                c.close();
                                prosesLogout();
                            }
                        } else {
                            // No user row means no session to refresh, so the service logs out.
                            c.close();

                            prosesLogout();
                        }

                    } catch (Exception e) {
                        // An exception here, such as a missing is_active key, is only printed;
                        // nothing is scheduled, so the sync cycle stops while the version loop
                        // continues.
                        e.printStackTrace();
                    }


                }

                // The three failure overloads retry this check after 1000 ms; the download chain
                // does not start until a reply succeeds.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);

                    Log.e("gagal_ispremium1", statusCode + "");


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
                    Log.e("gagal_ispremium2", statusCode + "");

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
                    Log.e("gagal_ispremium3", statusCode + "");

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
        }else if(!isLogin()){
            // No session: isLogin already cleared the keys, and prosesLogout ends the service.
            prosesLogout();
        }else {
            // Offline, this first step waits 3000 ms between checks, three times the 1000 ms the
            // other steps use.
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


    private class Async extends AsyncTask<String, Void, String>{

        @Override
        protected void onPreExecute(){

        }


        @Override
        protected String doInBackground(String... qInsert){

            return "";
        }

        @Override
        protected void onPostExecute(String msg){

        }
    }

    /**
     * Ends the session for this service: removes the stored session id, empties fourteen synced
     * tables including rows still waiting to upload, broadcasts com.ixvora.app.LOGOUT with a
     * message under msg, and stops the service. pengaturan_nota and versi_app are not emptied. It
     * is public, and inside this class every step reaches it when isLogin fails, as does
     * cekIsPremium through its account checks.
     */
    public void prosesLogout(){
        pref.edit().remove("id_55rLg").commit(); // hapus sesi

        // With the id removed above and the user table emptied, any further isLogin call returns
        // false.
        sqLiteDatabase.execSQL("delete from user");
        sqLiteDatabase.execSQL("delete from master_watermeter");

        sqLiteDatabase.execSQL("delete from master_tipe");
        sqLiteDatabase.execSQL("delete from member_langganan");
        sqLiteDatabase.execSQL("delete from member_profile");

        sqLiteDatabase.execSQL("delete from pengaturan_harga");
        sqLiteDatabase.execSQL("delete from pengaturan_pemeliharaan");

        // Rows still at is_upload='0' are deleted here as well, so anything not yet sent is
        // discarded at logout.
        sqLiteDatabase.execSQL("delete from transaksi_pengeluaran");
        sqLiteDatabase.execSQL("delete from transaksi_tagihan");
        sqLiteDatabase.execSQL("delete from pembayaran");

        sqLiteDatabase.execSQL("delete from iklan");

        sqLiteDatabase.execSQL("delete from pengaturan_pajak");
        sqLiteDatabase.execSQL("delete from jenis_bayar");

        sqLiteDatabase.execSQL("delete from pengaturan_pengeluaran");


        // An intent with only an action, delivered to receivers registered for
        // com.ixvora.app.LOGOUT, unlike the explicit intent onDestroy sends to BootUpReceiver.
        Intent intent = new Intent();
        intent.putExtra("msg", "sesi anda telah habis, silahkan login kembali");
        intent.setAction("com.ixvora.app.LOGOUT");
        sendBroadcast(intent);
        // Stopping the service leads to onDestroy, which removes every queued step of both loops
        // and sends the restart broadcast with is_login false.
        stopSelf();
    }

    /**
     * Creates members recorded on the device through api-member/create/, sending id_local as id so
     * the reply can name the row it belongs to. A successful reply replaces the local id with the
     * server's id in member_profile and in pending member_langganan rows; a reply with is_uploaded
     * false deletes the profile and its pending subscriptions. uploadLangganan is queued 1000 ms
     * after the sends.
     */
    private void uploadMember() throws Exception{
        if(isNetworkAvailable() && isLogin()){
            // Pending members are those at is_upload='0', exactly the rows downloadMemberProfil
            // leaves untouched.
            cursorUpload = sqLiteDatabase.rawQuery("select * from member_profile where is_upload='0'", null);

            if (cursorUpload.getCount() == 0) {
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
            } else {
                while (cursorUpload.moveToNext()) {
                    RequestParams params = new RequestParams();
                    // ektp is not sent; only nik, name, hp, alamat and the local id go out.
                    params.put("nik", cursorUpload.getString(cursorUpload.getColumnIndex("nik")));
                    params.put("name", cursorUpload.getString(cursorUpload.getColumnIndex("name")));
                    params.put("hp", cursorUpload.getString(cursorUpload.getColumnIndex("hp")));
                    params.put("alamat", cursorUpload.getString(cursorUpload.getColumnIndex("alamat")));
                    // The local key goes out under id, and the reply handler reads it back from
                    // id_mobile to find the row.
                    params.put("id", cursorUpload.getString(cursorUpload.getColumnIndex("id_local")));

                    ServerClass.post(token, "api-member/create/", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        // Only the object overload of onSuccess is handled; other reply shapes
                        // leave the member pending.
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);

                            try {

                                if (response.getBoolean("is_uploaded")) {
                                    // uploadLangganan joins member_langganan to member_profile on
                                    // member_id = id and requires the profile to be uploaded, so
                                    // the two updates below are what make a subscription eligible.
                                    // Example: a member with id_local L3 uploaded as 57 ends with
                                    // id 57 and is_upload '1', and its pending subscriptions with
                                    // member_id L3 now hold 57.
                                    String id_local = response.getString("id_mobile");
                                    String uploadId = response.getString("id");

                                    //update is_upload di tabel member profile
                                    sqLiteDatabase.execSQL("update member_profile set is_upload='1', id=" + DatabaseUtils.sqlEscapeString(uploadId) + " where id_local=" + DatabaseUtils.sqlEscapeString(id_local));

                                    //update member id member_langganan
                                    sqLiteDatabase.execSQL("update member_langganan set member_id=" + DatabaseUtils.sqlEscapeString(uploadId) + " where is_upload='0' and member_id=" + DatabaseUtils.sqlEscapeString(id_local));
                                }else{
                                    // A false is_uploaded discards the member and its unsent
                                    // subscriptions, found by the returned local id, instead of
                                    // retrying them.
                                    String uploadId = response.getString("id_mobile");
                                    sqLiteDatabase.execSQL("delete from member_profile where id_local=" + DatabaseUtils.sqlEscapeString(uploadId));
                                    sqLiteDatabase.execSQL("delete from member_langganan where member_id=" + DatabaseUtils.sqlEscapeString(uploadId) + " and is_upload='0'");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // A failed request leaves the member at '0', so its subscriptions keep the
                        // local member_id and uploadLangganan's join skips them until a later
                        // cycle succeeds.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            Log.e("ggl_up_member1", statusCode + ", " + responseString);


                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.e("ggl_up_member2", statusCode + "");


                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.e("ggl_up_member3", statusCode + "");


                        }
                    });


                }

                // Replies that arrive after this 1000 ms delay still remap the ids, but
                // uploadLangganan in this cycle no longer sees those subscriptions; they go out in
                // the next cycle.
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

        }else if(!isLogin()){
            // No session: prosesLogout discards pending members and subscriptions with the other
            // synced tables.
            prosesLogout();
        }else {
            // Offline with a session: retries the upload in 1000 ms.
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
     * Sends pending subscriptions to api-langganan/create/ and closes the cycle by queuing
     * cekIsPremium 1000 ms later. Only subscriptions whose member profile is already marked
     * uploaded are picked, through the join on member_profile, so each one is sent with the id of
     * an uploaded member.
     */
    private void uploadLangganan() throws Exception{
        if(isNetworkAvailable() && isLogin()){
            // Example: a subscription with member_id 57 whose profile 57 is uploaded is selected;
            // one whose member is still pending keeps the local member_id, matches no uploaded
            // profile and waits.
            cursorUpload = sqLiteDatabase.rawQuery("select m.* from member_langganan m join member_profile p on m.member_id=p.id where m.is_upload='0' and p.is_upload='1'", null);

            if (cursorUpload.getCount() == 0) {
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
            } else {
                while (cursorUpload.moveToNext()) {
                    RequestParams params = new RequestParams();
                    // stanawal, nomor and the three references are sent under their column names,
                    // and id_local under id as in uploadMember; is_active is not sent.
                    params.put("stanawal", cursorUpload.getString(cursorUpload.getColumnIndex("stanawal")));
                    params.put("nomor", cursorUpload.getString(cursorUpload.getColumnIndex("nomor")));
                    params.put("member_id", cursorUpload.getString(cursorUpload.getColumnIndex("member_id")));
                    params.put("tipe_id", cursorUpload.getString(cursorUpload.getColumnIndex("tipe_id")));
                    params.put("watermeter_id", cursorUpload.getString(cursorUpload.getColumnIndex("watermeter_id")));
                    params.put("id", cursorUpload.getString(cursorUpload.getColumnIndex("id_local")));

                    ServerClass.post(token, "api-langganan/create/", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        // Only the object overload of onSuccess is handled; other reply shapes
                        // leave the subscription pending.
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);

                            try {
                                // The row is found by the returned id_mobile and receives the
                                // server's id along with is_upload '1', after which
                                // downloadMemberLangganan manages it.
                                if (response.getBoolean("is_uploaded")) {
                                    String id_local = response.getString("id_mobile");
                                    String uploadId = response.getString("id");

                                    sqLiteDatabase.execSQL("update member_langganan set is_upload='1', id=" + DatabaseUtils.sqlEscapeString(uploadId) + " where id_local=" + DatabaseUtils.sqlEscapeString(id_local));
                                }else{
                                    // A false is_uploaded deletes the subscription by its local id
                                    // rather than leaving it for another attempt.
                                    String uploadId = response.getString("id_mobile");
                                    sqLiteDatabase.execSQL("delete from member_langganan where id_local=" + DatabaseUtils.sqlEscapeString(uploadId));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Failures only log; the subscription stays at '0' and is picked up by the
                        // join again next cycle.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            Log.e("ggl_up_langganan1", statusCode+", "+responseString);


                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.e("ggl_up_langganan2", statusCode + "");


                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.e("ggl_up_langganan3", statusCode + "");


                        }


                    });


                }

                // The cycle restarts here: cekIsPremium runs 1000 ms after the sends, without
                // waiting for their replies.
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
        }else if(!isLogin()){
            // No session: prosesLogout discards pending subscriptions with the other synced
            // tables.
            prosesLogout();
        }else {
            // Offline with a session: retries the upload in 1000 ms.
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
     * Updates or inserts pengaturan_nota rows from api-pengaturan/nota/ by id, comparing logo,
     * judul and subjudul, and is the first download of each cycle, called straight from
     * cekIsPremium. It has no delete step, so rows the server stops sending stay, and an empty
     * array changes nothing. downloadIklan follows after 1000 ms.
     */
    private void downloadPengaturanNota() throws Exception{
        if (isNetworkAvailable() && isLogin()) {
            RequestParams params = new RequestParams();
            ServerClass.post(token, "api-pengaturan/nota/", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                // Only the array overload of onSuccess is handled, so the chain moves on from here
                // only for an array reply.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);

                    try {
                        if (response.length() > 0) {

                            for (int i = 0; i < response.length(); i++) {
                                JSONObject obj = response.getJSONObject(i);
                                // The id from each object is escaped before it is placed into the
                                // WHERE clause.
                                cursorMaster = sqLiteDatabase.rawQuery("select * from pengaturan_nota where id="+DatabaseUtils.sqlEscapeString(obj.getString("id")), null);
                                if (cursorMaster.moveToNext()) {
                                    String queryUpdate = "";

                                    // Checks run in the order logo, judul, subjudul, which is also
                                    // the order of the columns in the SET clause when several
                                    // change.
                                    if (!cursorMaster.getString(cursorMaster.getColumnIndex("logo")).equals(obj.getString("logo"))) {

                                        if (queryUpdate.equals("")) {
                                            queryUpdate = "logo=" + DatabaseUtils.sqlEscapeString(obj.getString("logo"));
                                        } else {
                                            queryUpdate = queryUpdate + ", logo=" + DatabaseUtils.sqlEscapeString(obj.getString("logo"));
                                        }
                                    }

                                    if (!cursorMaster.getString(cursorMaster.getColumnIndex("judul")).equals(obj.getString("judul"))) {

                                        if (queryUpdate.equals("")) {
                                            queryUpdate = "judul=" + DatabaseUtils.sqlEscapeString(obj.getString("judul"));
                                        } else {
                                            queryUpdate = queryUpdate + ", judul=" + DatabaseUtils.sqlEscapeString(obj.getString("judul"));
                                        }
                                    }

                                    if (!cursorMaster.getString(cursorMaster.getColumnIndex("subjudul")).equals(obj.getString("subjudul"))) {

                                        if (queryUpdate.equals("")) {
                                            queryUpdate = "subjudul=" + DatabaseUtils.sqlEscapeString(obj.getString("subjudul"));
                                        } else {
                                            queryUpdate = queryUpdate + ", subjudul=" + DatabaseUtils.sqlEscapeString(obj.getString("subjudul"));
                                        }
                                    }

                                    if (!queryUpdate.equals("")) {
                                        sqLiteDatabase.execSQL("update pengaturan_nota set " + queryUpdate + " where id=" + DatabaseUtils.sqlEscapeString(obj.getString("id")));
                                    }

                                }else{
                                    // Four columns inserted in the order id, logo, judul,
                                    // subjudul.
                                    sqLiteDatabase.execSQL("insert into pengaturan_nota(id, logo, judul, subjudul) values("+DatabaseUtils.sqlEscapeString(obj.getString("id"))+", "+DatabaseUtils.sqlEscapeString(obj.getString("logo"))+", "+DatabaseUtils.sqlEscapeString(obj.getString("judul"))+", "+DatabaseUtils.sqlEscapeString(obj.getString("subjudul"))+")");
                                }

                                // Closed once per object before the next iteration reassigns
                                // cursorMaster.
                                cursorMaster.close();
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // Posted after the try, so downloadIklan runs after 1000 ms even if an object
                    // above failed.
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

                // This overload also logs the response text next to the status code; all three
                // overloads retry this step after 1000 ms.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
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
                    Log.e("gagal_down_pengaturan2", statusCode + "");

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
                    Log.e("gagal_down_pengaturan3", statusCode + "");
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
        }else if(!isLogin()){
            // No session: prosesLogout ends the service before any download of this cycle runs.
            prosesLogout();
        }else {
            // Offline with a session: retries this step in 1000 ms.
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
