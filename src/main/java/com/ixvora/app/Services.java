/*
 * Keeps a local SQLCipher database and a REST server in step for a logged-in user, running as a
 * started service. onCreate opens the database, shows notifications and schedules two loops on one
 * Handler: downloadVersi every six minutes, and a sync cycle that begins with cekIsPremium. That
 * cycle downloads the server's lists in a fixed order, each success posting the next download,
 * then uploads rows marked is_upload='0' and returns to cekIsPremium; a failing step reposts
 * itself. Steps share the token, runnable and cursor fields, and isLogin refreshes token before
 * each request. prosesLogout wipes the synced tables and stops the service, whose onDestroy
 * broadcasts a restart request.
 */
package com.ixvora.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field is set in onCreate or by a sync step and none is static, so a fresh instance created
 * after a restart begins again from the two delayed posts in onCreate rather than from where the
 * previous instance stopped.
 */
public class Services extends Service {

    /**
     * Created in onCreate without a Looper argument, so it binds to the thread running onCreate
     * and every posted step runs on that thread's queue. Being the only Handler here, clearing its
     * queue in onDestroy drops every pending step of both loops at once.
     */
    private Handler handler;
    /**
     * Holds only the most recent Runnable that any code path built; each step overwrites it just
     * before posting. Nothing removes callbacks by this reference, so overwriting it never cancels
     * an earlier post: the Handler keeps its own reference to each queued Runnable.
     */
    private Runnable runnable;
    /**
     * Opened in onCreate on a private preferences file. The key "id_55rLg" holds the logged-in
     * user's id, which isLogin looks up in the user table; isLogin and prosesLogout are the places
     * that remove keys from it.
     */
    private SharedPreferences pref;
    /**
     * Built by isLogin as the text "Token " followed by the user row's token column, so a stored
     * token abc becomes "Token abc", and passed as the first argument of every ServerClass.post.
     * It stays null until the first successful isLogin and is not cleared when a later isLogin
     * returns false.
     */
    private String token;
    /**
     * Kept so the helper that opened the database stays referenced for the life of the service.
     */
    private DbHandler dbHandler;
    /**
     * The one database handle returned by DbHandler.initialize; every query in the service and in
     * every HTTP callback goes through it, and no code in this class closes it.
     */
    private SQLiteDatabase sqLiteDatabase;
    /**
     * Shared by every upload step. Next-step runnables close whatever cursor the latest upload
     * query stored here.
     */
    private Cursor cursorUpload;
    /**
     * Used only inside isLogin, which closes it on both the found and not-found branches before
     * returning.
     */
    private Cursor cursorSession;
    /**
     * Reused by every download callback for its per-item lookup. Each loop iteration assigns a new
     * query result and closes it at the end of that iteration, so the lookup for one JSON item
     * must be finished before the next item's query replaces the reference.
     */
    private Cursor cursorMaster;
    /**
     * Delay before each repeat of downloadVersi, after a reply and after every failure alike; when
     * no network is available the version loop retries after 1000 ms instead.
     */
    private int updateIntervalVersi =  360000 ; // 6 menit
    /**
     * 5000 ms. Used as the first delay before cekIsPremium in onCreate, as the pause between
     * downloadListPengeluaran and uploadTagihan, and as the pause before uploadMember when
     * uploadPengeluaran has just posted rows.
     */
    private int updateIntervalMaster =  5000 ;
    private int updateIntervalTransaksi =  5000 ;
    /**
     * Holds the versi_app lookup in downloadVersi. It is kept apart from cursorMaster, which the
     * sync cycle's callbacks keep reassigning while the version loop runs alongside that cycle.
     */
    private Cursor cursorVersi;
    private Intent broadcastIntent ;


    private class Async extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... sUrl) {
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
        }


    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service runs only when started and does its
        // work through the Handler posts made in onCreate.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Launcher bitmap decoded once and set below as the notification's large icon.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        Intent intent = new Intent(this, HalamanUtama.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification's tap action: it opens HalamanUtama, and CLEAR_TOP removes activities
        // stacked above an existing HalamanUtama in the task. FLAG_ONE_SHOT lets this
        // PendingIntent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder mBuilder;
        // Notification channels exist from API 26; on older versions the builder is created
        // without a channel id and no channel is registered.
        if (Build.VERSION.SDK_INT >= 26) {
            // The same channel id string is used again by the second channel and by the foreground
            // Notification.Builder further down, so all three refer to one channel; changing one
            // without the others would split them.
            String CHANNEL_ID = "2334333";
            final NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "kpams", NotificationManager.IMPORTANCE_DEFAULT);
            // Vibration is a channel setting on API 26 and later, so it is enabled here as well as
            // through setDefaults on the builder.
            mChannel.enableVibration(true);
            mBuilder=new NotificationCompat.Builder(this,CHANNEL_ID);


            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel must be registered before a notification posted to it can be shown on
            // API 26 and later.
            notificationManager.createNotificationChannel(mChannel);

        } else {

            mBuilder=new NotificationCompat.Builder(this);

        }
        // setAutoCancel makes the notification disappear once tapped; the sound uses the device's
        // default notification tone.
        mBuilder.setContentText("kedai pams")
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setContentIntent(pendingIntent)
                .setLargeIcon(icon)
                .setColor(Color.RED)
                .setSmallIcon(R.mipmap.ic_launcher);

        // DEFAULT_VIBRATE takes the system's default vibration pattern for devices below API 26,
        // where the channel setting does not apply.
        mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

        // Blink LED
        mBuilder.setLights(Color.YELLOW, 1000, 300);

        // Notify
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posted under id 0, separate from the foreground notification's id 1, so on API 26 and
        // later two notifications exist; this id 0 one carries the tap action, sound, vibration
        // and lights.
        mNotificationManager.notify(0, mBuilder.build());
        // startForeground is reached only from Android O on; on older versions the service is
        // started but not placed in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Reuses the channel id registered above, so this call addresses that same channel
            // rather than creating a second one.
            NotificationChannel channel = new NotificationChannel("2334333", "kpams", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            // A bare notification on the shared channel, built only to satisfy startForeground.
            Notification notification = new Notification.Builder(getApplicationContext(), "2334333").build();

            // Id 1 ties this notification to the service's foreground state; it differs from the
            // id 0 notification posted above.
            startForeground(1, notification);
        }
        // The file and key names must stay exactly as written here, in isLogin and in
        // prosesLogout.
        pref = getSharedPreferences("p4ms1_tkn0N", MODE_PRIVATE);

        // The database must be open before any step runs; the earliest step is posted for 5000 ms
        // later, after this assignment has completed.
        dbHandler = new DbHandler(Services.this);
        sqLiteDatabase = dbHandler.initialize();


        // Bound to the thread running onCreate, so both loops and every retry execute there.
        handler = new Handler();
        broadcastIntent = new Intent(Services.this, BootUpReceiver.class);


        // First runnable of the version loop; after its first run, downloadVersi reschedules
        // itself from its own callbacks.
        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    downloadVersi();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        };
        // The first version check runs 6000 ms after creation. cekIsPremium, posted for 5000 ms,
        // runs first and calls isLogin, so for a logged-in user token is already set when
        // downloadVersi first sends it.
        handler.postDelayed(runnable, 6000);


        try {

            // Overwriting runnable here leaves the version runnable queued, because the Handler
            // holds its own reference to it.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        cekIsPremium() ;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            };
            // Starts the sync cycle 5000 ms after creation; from then on each step schedules the
            // next one, and uploadLangganan posts cekIsPremium again to close the cycle.
            handler.postDelayed(runnable, updateIntervalMaster);

        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The sync cycle and the version loop end with this service.
        handler.removeCallbacksAndMessages(null);
        // An explicit broadcast addressed to BootUpReceiver with the RESTART_SERVICE action.
        Intent broadcastIntent = new Intent(Services.this, BootUpReceiver.class);
        broadcastIntent.setAction("com.ixvora.app.RESTART_SERVICE");
        // isLogin queries the user table again. After prosesLogout the id key is already gone, so
        // this reports false, removes "token" as well and the broadcast carries is_login false.
        if(isLogin()){
            broadcastIntent.putExtra("is_login", true) ;
        }else{
            broadcastIntent.putExtra("is_login", false) ;
        }
        // Sent on every destroy, including the stopSelf that ends prosesLogout.
        sendBroadcast(broadcastIntent);



    }

    //Cek login atau tidak
    private boolean isLogin() {
        // Returns true only when the stored id matches a row in user. In that case it also
        // refreshes token from that row. Any other outcome removes both "id_55rLg" and "token"
        // from prefs, so later calls stay false until a login stores them again. Every call
        // repeats the query.
        boolean proses = false ;

        if (pref.getString("id_55rLg", null) != null) {
            // The id is passed as a bound argument, so its content cannot alter the query text.
            cursorSession = sqLiteDatabase.rawQuery("select * from user where id=?", new String[]{pref.getString("id_55rLg", null)});
            if (cursorSession.moveToNext()) {
                // Only the first matching row is read; a user row whose token column is abc sets
                // token to "Token abc".
                token = "Token " + cursorSession.getString(cursorSession.getColumnIndex("token"));
                proses = true ;
                cursorSession.close();
            } else {
                cursorSession.close();
                // commit writes synchronously, so the keys are gone from disk before the caller
                // acts on the false result.
                pref.edit().remove("id_55rLg").commit();
                pref.edit().remove("token").commit();


            }
        } else {
            // Running the removals even when the id is already absent makes sure a stray "token"
            // key never outlives a missing id.
            pref.edit().remove("id_55rLg").commit();
            pref.edit().remove("token").commit();

        }
        return proses;
    }

    private boolean isNetworkAvailable() {
        // The system connectivity service, queried each time this method runs.
        ConnectivityManager cm =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, as in airplane mode, and
        // the null check makes that case false.
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        // True only when an active network reports connected; it does not show that the server is
        // reachable, which the request callbacks find out.
        return activeNetworkInfo != null &&
                activeNetworkInfo.isConnected();
    }
    //download data meteran
    private void downloadMasterWatermeter() throws Exception {

        // With no network, isLogin is not called here because of the short-circuit, so the else
        // branch's own isLogin chooses between logout and a 1000 ms retry. With a network but no
        // session, this isLogin has already removed the keys, the second call returns false, and
        // prosesLogout runs.
        if (isNetworkAvailable()&&isLogin()) {

            // No form fields are sent; the server identifies the caller only by the token
            // argument.
            final RequestParams params = new RequestParams();

            // Expects a JSON array of objects with id and name; the handler receives the parsed
            // array in its JSONArray onSuccess overload.
            ServerClass.post(token,"api-watermeter/", params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is  started
                    super.onStart();

                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {


                    super.onSuccess(statusCode, headers, response);
                    // Collects every server id as a quoted, comma-separated SQL list for the final
                    // delete; ids 4 and 9 give '4', '9'.
                    String idserver = "";
                    try {

                        for (int i = 0; i < response.length(); i++) {
                            JSONObject c = response.getJSONObject(i);

                            // Looks up the local row with the same id; the id is a bound argument
                            // here, unlike in the delete list.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from master_watermeter where id=?", new String[]{c.getString("id")});


                            // moveToNext is false on an empty result, which sends a new id to the
                            // insert branch.
                            if (cursorMaster.moveToNext()) {
                                // set gathers col=? fragments for changed columns only, and
                                // stringList their values in the same order, so each placeholder
                                // lines up with its argument.
                                String set = "";
                                List<String> stringList = new ArrayList<String>();
                                // A local name M-1 against a server name M-2 yields set name=? and
                                // stringList [M-2].
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("name")).equals(c.getString("name"))) {

                                    if (set.equals("")) {
                                        set = "name=?";
                                        stringList.add(c.getString("name"));
                                    } else {

                                        set += ", name=?";
                                        stringList.add(c.getString("name"));


                                    }
                                }

                                // Skipped when no column differs, so unchanged rows cost no write.
                                // The id is appended last to fill the where placeholder; the
                                // example above becomes [M-2, 4] for update master_watermeter set
                                // name=? where id=?.
                                if (!set.equals("")) {
                                    String selection = "id" + "=?";
                                    stringList.add(c.getString("id"));

                                    String selectionArgs[] = stringList.toArray(new String[stringList.size()]);
                                    String UPDATE_QUERY = "update master_watermeter set " + set + " where " + selection + "";

                                    sqLiteDatabase.execSQL(UPDATE_QUERY, selectionArgs);

                                }


                            } else {
                                // A server id with no local row is inserted with both columns
                                // taken from the JSON item.
                                String INSERT_QUERY = "insert into master_watermeter(id, name) values(?, ?)";

                                sqLiteDatabase.execSQL(INSERT_QUERY, new String[]{c.getString("id"), c.getString("name") });
                            }
                            // Doubling single quotes keeps each literal intact: an id a'b is
                            // written as 'a''b'. The first id has no leading comma.
                            if (idserver.equals("")) {
                                idserver += "'" + c.getString("id").replace("'", "''") + "'";
                            } else {

                                idserver += ", '" + c.getString("id").replace("'", "''") + "'";


                            }
                            // Closed at the end of every iteration, before the next item reassigns
                            // the shared cursor.
                            cursorMaster.close();


                        }
                        // Removes local rows the server no longer lists. SQLite accepts an empty
                        // IN list, so a reply of [] makes NOT IN () true for every row and empties
                        // the table.
                        sqLiteDatabase.execSQL("delete from master_watermeter where id NOT IN(" + idserver + ")");

                    } catch (Exception e) {
                        // An exception, such as a missing key in one item, skips the remaining
                        // items and the delete, yet the next step below is still scheduled.
                        e.printStackTrace();
                    }

                    // Success always moves the cycle on, whatever the try block managed to write.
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
                    // downloadPengaturanHarga runs 1000 ms after this reply is handled.
                    handler.postDelayed(runnable, 1000);



                }



                // Failure with a plain-text body. Like the two JSON-body overloads below, it logs
                // the status and reposts this same download, so the cycle stays on this step until
                // a request succeeds.
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)

                    super.onFailure(statusCode, headers, res, t);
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
                    // Retrying every 1000 ms continues for as long as the server keeps failing; no
                    // later step runs meanwhile.
                    handler.postDelayed(runnable, 1000);

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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


        } else {
            // Reached with no network or no session; the second isLogin tells the two apart.
            if(!isLogin()){
                // prosesLogout posts nothing, so the sync cycle ends here and the service stops.
                prosesLogout();
            }else {
                // Logged in but offline: the same download is tried again after 1000 ms.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            downloadMasterWatermeter();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                handler.postDelayed(runnable, 1000);
            }

        }
    }


    private void downloadIklan() throws Exception {

        // Same entry check as the other steps: network and session first, otherwise logout or a
        // 1000 ms retry.
        if (isNetworkAvailable()&&isLogin()) {



            final RequestParams params = new RequestParams();

            // Expects a JSON array of objects carrying id, name, image and image_name.
            ServerClass.post(token,"api-iklan/", params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is  started
                    super.onStart();

                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {


                    super.onSuccess(statusCode, headers, response);
                    String idserver = "";
                    try {

                        // Each server item is either compared and updated or inserted, and its id
                        // added to idserver for the delete at the end.
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject c = response.getJSONObject(i);

                            // Reuses the shared cursorMaster for the lookup by id.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from iklan where id=?", new String[]{c.getString("id")});


                            if (cursorMaster.moveToNext()) {
                                String set = "";
                                List<String> stringList = new ArrayList<String>();
                                // Server field name maps to local column judul; a local judul
                                // Promo against a server name Diskon adds judul=? with Diskon.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("judul")).equals(c.getString("name"))) {

                                    if (set.equals("")) {
                                        set = "judul=?";
                                        stringList.add(c.getString("name"));
                                    } else {

                                        set += ", judul=?";
                                        stringList.add(c.getString("name"));


                                    }
                                }

                                // Server field image maps to local column url_gambar; if both
                                // judul and url_gambar changed, set reads judul=?, url_gambar=?
                                // with the values in that order.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("url_gambar")).equals(c.getString("image"))) {

                                    if (set.equals("")) {
                                        set = "url_gambar=?";
                                        stringList.add(c.getString("image"));
                                    } else {

                                        set += ", url_gambar=?";
                                        stringList.add(c.getString("image"));


                                    }
                                }
                                // Server field image_name maps to local column gambar and is
                                // appended after any earlier fragments.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("gambar")).equals(c.getString("image_name"))) {

                                    if (set.equals("")) {
                                        set = "gambar=?";
                                        stringList.add(c.getString("image_name"));
                                    } else {

                                        set += ", gambar=?";
                                        stringList.add(c.getString("image_name"));


                                    }
                                }

                                // With no difference in the three columns no update runs;
                                // otherwise the id fills the final placeholder.
                                if (!set.equals("")) {
                                    String selection = "id" + "=?";
                                    stringList.add(c.getString("id"));

                                    String selectionArgs[] = stringList.toArray(new String[stringList.size()]);
                                    String UPDATE_QUERY = "update iklan set " + set + " where " + selection + "";

                                    sqLiteDatabase.execSQL(UPDATE_QUERY, selectionArgs);

                                }


                            } else {
                                // New ids are inserted with all four columns in the order id,
                                // judul, url_gambar, gambar.
                                String INSERT_QUERY = "insert into iklan(id, judul, url_gambar, gambar) values(?, ?, ?, ?)";

                                sqLiteDatabase.execSQL(INSERT_QUERY, new String[]{c.getString("id"), c.getString("name"), c.getString("image"), c.getString("image_name") });
                            }
                            if (idserver.equals("")) {
                                idserver += "'" + c.getString("id").replace("'", "''") + "'";
                            } else {

                                idserver += ", '" + c.getString("id").replace("'", "''") + "'";


                            }
                            cursorMaster.close();


                        }
                        // Rows with ids missing from this reply are deleted; an empty reply clears
                        // iklan.
                        sqLiteDatabase.execSQL("delete from iklan where id NOT IN(" + idserver + ")");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // downloadIklan hands over to downloadMasterWatermeter, which comes next in
                    // the cycle.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadMasterWatermeter();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }
                    };
                    handler.postDelayed(runnable, 1000);



                }



                // On any of the three failure overloads this step logs its status and reposts
                // itself after 1000 ms.
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)

                    super.onFailure(statusCode, headers, res, t);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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


        } else {
            // No session leads to prosesLogout; offline with a session leads to a retry of
            // downloadIklan.
            if(!isLogin()){
                prosesLogout();
            }else{
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            downloadIklan();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                handler.postDelayed(runnable, 1000);
            }


        }
    }

    private void downloadPengaturanHarga() throws Exception {

        // Same entry check as the other downloads.
        if (isNetworkAvailable()&&isLogin()) {



            final RequestParams params = new RequestParams();

            // Expects a JSON array of price rows with id, harga, minqty, maxqty, created,
            // tipemember and tarif_dasar.
            ServerClass.post(token,"api-harga/", params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is  started
                    super.onStart();

                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {


                    super.onSuccess(statusCode, headers, response);
                    String idserver = "";
                    try {

                        for (int i = 0; i < response.length(); i++) {
                            JSONObject c = response.getJSONObject(i);

                            // Each item is matched to a local pengaturan_harga row by id.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from pengaturan_harga where id=?", new String[]{c.getString("id")});


                            if (cursorMaster.moveToNext()) {
                                String set = "";
                                List<String> stringList = new ArrayList<String>();
                                // Every compared column is read and compared as a string, so the
                                // string forms must match exactly for a column to count as
                                // unchanged.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("harga")).equals(c.getString("harga"))) {

                                    if (set.equals("")) {
                                        set = "harga=?";
                                        stringList.add(c.getString("harga"));
                                    } else {

                                        set += ", harga=?";
                                        stringList.add(c.getString("harga"));


                                    }
                                }
                                // When harga and maxqty both differ, set becomes harga=?, maxqty=?
                                // and stringList holds the two new values; the id added later
                                // makes three arguments.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("minqty")).equals(c.getString("minqty"))) {

                                    if (set.equals("")) {
                                        set = "minqty=?";
                                        stringList.add(c.getString("minqty"));
                                    } else {

                                        set += ", minqty=?";
                                        stringList.add(c.getString("minqty"));


                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("maxqty")).equals(c.getString("maxqty"))) {

                                    if (set.equals("")) {
                                        set = "maxqty=?";
                                        stringList.add(c.getString("maxqty"));
                                    } else {

                                        set += ", maxqty=?";
                                        stringList.add(c.getString("maxqty"));


                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("created")).equals(c.getString("created"))) {

                                    if (set.equals("")) {
                                        set = "created=?";
                                        stringList.add(c.getString("created"));
                                    } else {

                                        set += ", created=?";
                                        stringList.add(c.getString("created"));


                                    }
                                }

                                // Server field tipemember maps to local column tipemember_id. Here
                                // the value is added to stringList before the fragment is built,
                                // which keeps the same order because both happen inside this one
                                // branch.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("tipemember_id")).equals(c.getString("tipemember"))) {


                                    stringList.add(c.getString("tipemember"));

                                    if (set.equals("")) {
                                        set = "tipemember_id=?";
                                    } else {

                                        set += ", tipemember_id=?";



                                    }
                                }


                                // tarif_dasar is the last compared column, so its placeholder,
                                // when present, comes right before the where clause.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("tarif_dasar")).equals(c.getString("tarif_dasar"))) {


                                    stringList.add(c.getString("tarif_dasar"));

                                    if (set.equals("")) {
                                        set = "tarif_dasar=?";
                                    } else {

                                        set += ", tarif_dasar=?";



                                    }
                                }

                                // The id is appended after all changed values, matching the where
                                // id=? that closes the statement.
                                if (!set.equals("")) {
                                    String selection = "id" + "=?";
                                    stringList.add(c.getString("id"));

                                    String selectionArgs[] = stringList.toArray(new String[stringList.size()]);
                                    String UPDATE_QUERY = "update pengaturan_harga set " + set + " where " + selection + "";

                                    sqLiteDatabase.execSQL(UPDATE_QUERY, selectionArgs);

                                }


                            } else {
                                // Seven columns inserted for a new id; the server's tipemember
                                // goes into tipemember_id.
                                String INSERT_QUERY = "insert into pengaturan_harga(id, harga, minqty, maxqty, created, tipemember_id, tarif_dasar) values(?, ?, ?, ?, ?, ?, ?)";

                                sqLiteDatabase.execSQL(INSERT_QUERY, new String[]{c.getString("id"), c.getString("harga"), c.getString("minqty"), c.getString("maxqty"), c.getString("created"), c.getString("tipemember"), c.getString("tarif_dasar") });
                            }
                            if (idserver.equals("")) {
                                idserver += "'" + c.getString("id").replace("'", "''") + "'";
                            } else {

                                idserver += ", '" + c.getString("id").replace("'", "''") + "'";


                            }
                            cursorMaster.close();


                        }
                        // Price rows not in this reply are deleted; an empty reply clears the
                        // table.
                        sqLiteDatabase.execSQL("delete from pengaturan_harga where id NOT IN(" + idserver + ")");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Next comes downloadTipe, 1000 ms after this reply.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadTipe();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }
                    };
                    handler.postDelayed(runnable, 1000);



                }



                // Every failure overload of this step logs and retries downloadPengaturanHarga
                // after 1000 ms.
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)

                    super.onFailure(statusCode, headers, res, t);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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


        } else {
            // No session leads to logout; offline with a session leads to a retry after 1000 ms.
            if(!isLogin()){
                prosesLogout();
            }else{
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            downloadPengaturanHarga();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                handler.postDelayed(runnable, 1000);
            }


        }
    }

    private void downloadTipe() throws Exception {

        // Same entry check as the other downloads.
        if (isNetworkAvailable()&&isLogin()) {



            final RequestParams params = new RequestParams();

            // Expects a JSON array of objects with id, kode and name, stored in master_tipe.
            ServerClass.post(token,"api-golongan/", params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is  started
                    super.onStart();

                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {


                    super.onSuccess(statusCode, headers, response);
                    String idserver = "";
                    try {

                        for (int i = 0; i < response.length(); i++) {
                            JSONObject c = response.getJSONObject(i);

                            // Local master_tipe row looked up by the item's id.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from master_tipe where id=?", new String[]{c.getString("id")});


                            if (cursorMaster.moveToNext()) {
                                String set = "";
                                List<String> stringList = new ArrayList<String>();

                                // A changed kode alone gives update master_tipe set kode=? where
                                // id=? with arguments [new kode, id].
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("kode")).equals(c.getString("kode"))) {


                                    stringList.add(c.getString("kode"));

                                    if (set.equals("")) {
                                        set = "kode=?";
                                    } else {

                                        set += ", kode=?";



                                    }
                                }


                                // When name differs too, set becomes kode=?, name=? and the
                                // arguments follow that order.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("name")).equals(c.getString("name"))) {


                                    stringList.add(c.getString("name"));

                                    if (set.equals("")) {
                                        set = "name=?";
                                    } else {

                                        set += ", name=?";



                                    }
                                }

                                if (!set.equals("")) {
                                    String selection = "id" + "=?";
                                    stringList.add(c.getString("id"));

                                    String selectionArgs[] = stringList.toArray(new String[stringList.size()]);
                                    String UPDATE_QUERY = "update master_tipe set " + set + " where " + selection + "";

                                    sqLiteDatabase.execSQL(UPDATE_QUERY, selectionArgs);

                                }


                            } else {
                                // New ids are inserted with id, kode and name.
                                String INSERT_QUERY = "insert into master_tipe(id, kode, name) values(?, ?, ?)";

                                sqLiteDatabase.execSQL(INSERT_QUERY, new String[]{c.getString("id"), c.getString("kode"), c.getString("name")});
                            }
                            if (idserver.equals("")) {
                                idserver += "'" + c.getString("id").replace("'", "''") + "'";
                            } else {

                                idserver += ", '" + c.getString("id").replace("'", "''") + "'";


                            }
                            cursorMaster.close();


                        }
                        // Rows whose ids are absent from the reply are deleted.
                        sqLiteDatabase.execSQL("delete from master_tipe where id NOT IN(" + idserver + ")");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Next comes downloadPengaturanPemeliharaan, 1000 ms after this reply.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadPengaturanPemeliharaan();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }
                    };
                    handler.postDelayed(runnable, 1000);



                }



                // Each failure overload logs and retries downloadTipe after 1000 ms.
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)

                    super.onFailure(statusCode, headers, res, t);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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


        } else {
            // No session leads to logout; offline with a session leads to a retry of downloadTipe.
            if(!isLogin()){
                prosesLogout();
            }else{
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            downloadTipe();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                handler.postDelayed(runnable, 1000);
            }


        }
    }

    private void downloadPengaturanPemeliharaan() throws Exception {

        // Same entry check as the other downloads.
        if (isNetworkAvailable()&&isLogin()) {



            final RequestParams params = new RequestParams();

            // Expects a JSON array of objects with id, price, created and watermeter.
            ServerClass.post(token,"api-servis/", params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is  started
                    super.onStart();

                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {


                    super.onSuccess(statusCode, headers, response);
                    String idserver = "";
                    try {

                        for (int i = 0; i < response.length(); i++) {
                            JSONObject c = response.getJSONObject(i);

                            // Local pengaturan_pemeliharaan row looked up by the item's id.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from pengaturan_pemeliharaan where id=?", new String[]{c.getString("id")});


                            if (cursorMaster.moveToNext()) {
                                String set = "";
                                List<String> stringList = new ArrayList<String>();

                                // price, created and watermeter_id are compared in that order,
                                // which is also the order of their fragments and values.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("price")).equals(c.getString("price"))) {


                                    stringList.add(c.getString("price"));

                                    if (set.equals("")) {
                                        set = "price=?";
                                    } else {

                                        set += ", price=?";



                                    }
                                }


                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("created")).equals(c.getString("created"))) {


                                    stringList.add(c.getString("created"));

                                    if (set.equals("")) {
                                        set = "created=?";
                                    } else {

                                        set += ", created=?";



                                    }
                                }

                                // Server field watermeter maps to local column watermeter_id; a
                                // change only here gives set watermeter_id=? and two arguments
                                // including the id.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("watermeter_id")).equals(c.getString("watermeter"))) {


                                    stringList.add(c.getString("watermeter"));

                                    if (set.equals("")) {
                                        set = "watermeter_id=?";
                                    } else {

                                        set += ", watermeter_id=?";



                                    }
                                }

                                if (!set.equals("")) {
                                    String selection = "id" + "=?";
                                    stringList.add(c.getString("id"));

                                    String selectionArgs[] = stringList.toArray(new String[stringList.size()]);
                                    String UPDATE_QUERY = "update pengaturan_pemeliharaan set " + set + " where " + selection + "";

                                    sqLiteDatabase.execSQL(UPDATE_QUERY, selectionArgs);

                                }


                            } else {
                                // New ids are inserted with the server's watermeter stored in
                                // watermeter_id.
                                String INSERT_QUERY = "insert into pengaturan_pemeliharaan(id, price, created, watermeter_id) values(?, ?, ?, ?)";

                                sqLiteDatabase.execSQL(INSERT_QUERY, new String[]{c.getString("id"), c.getString("price"), c.getString("created"), c.getString("watermeter") });
                            }
                            if (idserver.equals("")) {
                                idserver += "'" + c.getString("id").replace("'", "''") + "'";
                            } else {

                                idserver += ", '" + c.getString("id").replace("'", "''") + "'";


                            }
                            cursorMaster.close();


                        }
                        // Maintenance rows missing from the reply are deleted.
                        sqLiteDatabase.execSQL("delete from pengaturan_pemeliharaan where id NOT IN(" + idserver + ")");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Next comes downloadMemberProfil, 1000 ms after this reply.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadMemberProfil();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }
                    };
                    handler.postDelayed(runnable, 1000);



                }



                // Each failure overload logs and retries downloadPengaturanPemeliharaan after 1000
                // ms.
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)

                    super.onFailure(statusCode, headers, res, t);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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


        } else {
            // No session leads to logout; offline with a session leads to a retry after 1000 ms.
            if(!isLogin()){
                prosesLogout();
            }else{
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            downloadPengaturanPemeliharaan();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                handler.postDelayed(runnable, 1000);
            }


        }
    }

    private void downloadMemberProfil() throws Exception {

        // Same entry check as the other downloads.
        if (isNetworkAvailable()&&isLogin()) {



            final RequestParams params = new RequestParams();

            // Expects a JSON array of member profiles with id, nik, ektp, name, hp and alamat.
            ServerClass.post(token,"api-member/", params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is  started
                    super.onStart();

                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {


                    super.onSuccess(statusCode, headers, response);
                    String idserver = "";
                    try {

                        for (int i = 0; i < response.length(); i++) {
                            JSONObject c = response.getJSONObject(i);

                            // Only uploaded rows are compared. A server id that matches only a
                            // pending local row is not found here; the else branch keeps that row.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from member_profile where id=? and is_upload='1'", new String[]{c.getString("id")});


                            if (cursorMaster.moveToNext()) {
                                String set = "";
                                List<String> stringList = new ArrayList<String>();

                                // Only rows already uploaded reach this comparison; nik, ektp,
                                // name, hp and alamat are checked in that order.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("nik")).equals(c.getString("nik"))) {


                                    stringList.add(c.getString("nik"));

                                    if (set.equals("")) {
                                        set = "nik=?";
                                    } else {

                                        set += ", nik=?";



                                    }
                                }




                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("ektp")).equals(c.getString("ektp"))) {


                                    stringList.add(c.getString("ektp"));

                                    if (set.equals("")) {
                                        set = "ektp=?";
                                    } else {

                                        set += ", ektp=?";



                                    }
                                }


                                // A changed name and hp give set name=?, hp=? with the values in
                                // that order, then the id.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("name")).equals(c.getString("name"))) {


                                    stringList.add(c.getString("name"));

                                    if (set.equals("")) {
                                        set = "name=?";
                                    } else {

                                        set += ", name=?";



                                    }
                                }


                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("hp")).equals(c.getString("hp"))) {


                                    stringList.add(c.getString("hp"));

                                    if (set.equals("")) {
                                        set = "hp=?";
                                    } else {

                                        set += ", hp=?";



                                    }
                                }


                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("alamat")).equals(c.getString("alamat"))) {


                                    stringList.add(c.getString("alamat"));

                                    if (set.equals("")) {
                                        set = "alamat=?";
                                    } else {

                                        set += ", alamat=?";



                                    }
                                }

                                // The update writes only changed profile fields; is_upload and
                                // id_local stay as they were.
                                if (!set.equals("")) {
                                    String selection = "id" + "=?";
                                    stringList.add(c.getString("id"));

                                    String selectionArgs[] = stringList.toArray(new String[stringList.size()]);
                                    String UPDATE_QUERY = "update member_profile set " + set + " where " + selection + "";

                                    sqLiteDatabase.execSQL(UPDATE_QUERY, selectionArgs);

                                }


                            } else {
                                // A pending local edit of this id is kept and not inserted again;
                                // uploadMember sends it.
                                cursorMaster.close();
                                cursorMaster = sqLiteDatabase.rawQuery("select id from member_profile where id=?", new String[]{c.getString("id")});
                                // Only an id found in neither uploaded nor pending rows is
                                // inserted.
                                if (!cursorMaster.moveToNext()) {
                                    String INSERT_QUERY = "insert into member_profile(id, nik, ektp, name, hp, alamat) values(?, ?, ?, ?, ?, ?)";

                                    sqLiteDatabase.execSQL(INSERT_QUERY, new String[]{c.getString("id"), c.getString("nik"), c.getString("ektp"), c.getString("name"), c.getString("hp"), c.getString("alamat") });
                                }
                            }
                            if (idserver.equals("")) {
                                idserver += "'" + c.getString("id").replace("'", "''") + "'";
                            } else {

                                idserver += ", '" + c.getString("id").replace("'", "''") + "'";


                            }
                            cursorMaster.close();


                        }
                        // Only uploaded rows missing from the reply are deleted; rows still marked
                        // is_upload='0' survive even an empty reply, which leaves uploadMember to
                        // send them.
                        sqLiteDatabase.execSQL("delete from member_profile where is_upload='1' and id NOT IN(" + idserver + ")");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Next comes downloadMemberLangganan, 1000 ms after this reply.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadMemberLangganan();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }
                    };
                    handler.postDelayed(runnable, 1000);



                }



                // Each failure overload logs and retries downloadMemberProfil after 1000 ms.
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)

                    super.onFailure(statusCode, headers, res, t);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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


        } else {
            // No session leads to logout; offline with a session leads to a retry after 1000 ms.
            if(!isLogin()){
                prosesLogout();
            }else{
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            downloadMemberProfil();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                handler.postDelayed(runnable, 1000);
            }


        }
    }



    private void downloadMemberLangganan() throws Exception {

        // Same entry check as the other downloads.
        if (isNetworkAvailable()&&isLogin()) {



            final RequestParams params = new RequestParams();

            // Expects a JSON array of subscriptions with id, nomor, member, tipe, watermeter,
            // is_active and stanawal.
            ServerClass.post(token,"api-langganan/", params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is  started
                    super.onStart();

                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {


                    super.onSuccess(statusCode, headers, response);
                    String idserver = "";
                    try {

                        for (int i = 0; i < response.length(); i++) {
                            JSONObject c = response.getJSONObject(i);

                            // The is_upload='1' filter means only uploaded subscriptions are
                            // compared and updated from the server copy.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from member_langganan where is_upload='1' and id=?", new String[]{c.getString("id")});


                            if (cursorMaster.moveToNext()) {
                                String set = "";
                                List<String> stringList = new ArrayList<String>();

                                // nomor is compared first, so it leads the set clause whenever it
                                // changed.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("nomor")).equals(c.getString("nomor"))) {


                                    stringList.add(c.getString("nomor"));

                                    if (set.equals("")) {
                                        set = "nomor=?";
                                    } else {

                                        set += ", nomor=?";



                                    }
                                }




                                // Server field member maps to local member_id, tipe to tipe_id and
                                // watermeter to watermeter_id.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("member_id")).equals(c.getString("member"))) {


                                    stringList.add(c.getString("member"));

                                    if (set.equals("")) {
                                        set = "member_id=?";
                                    } else {

                                        set += ", member_id=?";



                                    }
                                }


                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("tipe_id")).equals(c.getString("tipe"))) {


                                    stringList.add(c.getString("tipe"));

                                    if (set.equals("")) {
                                        set = "tipe_id=?";
                                    } else {

                                        set += ", tipe_id=?";



                                    }
                                }


                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("watermeter_id")).equals(c.getString("watermeter"))) {


                                    stringList.add(c.getString("watermeter"));

                                    if (set.equals("")) {
                                        set = "watermeter_id=?";
                                    } else {

                                        set += ", watermeter_id=?";



                                    }
                                }

                                // is_active is compared as the string the JSON holds against the
                                // stored column text.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("is_active")).equals(c.getString("is_active"))) {


                                    stringList.add(c.getString("is_active"));

                                    if (set.equals("")) {
                                        set = "is_active=?";
                                    } else {

                                        set += ", is_active=?";



                                    }
                                }


                                // stanawal is compared last; a change only here gives set
                                // stanawal=? and arguments [new value, id].
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("stanawal")).equals(c.getString("stanawal"))) {


                                    stringList.add(c.getString("stanawal"));

                                    if (set.equals("")) {
                                        set = "stanawal=?";
                                    } else {

                                        set += ", stanawal=?";



                                    }
                                }

                                // The id is appended after the changed values, matching where
                                // id=?.
                                if (!set.equals("")) {
                                    String selection = "id" + "=?";
                                    stringList.add(c.getString("id"));

                                    String selectionArgs[] = stringList.toArray(new String[stringList.size()]);
                                    String UPDATE_QUERY = "update member_langganan set " + set + " where " + selection + "";

                                    sqLiteDatabase.execSQL(UPDATE_QUERY, selectionArgs);

                                }


                            } else {
                                // A pending local edit of this id is kept and not inserted again;
                                // uploadLangganan sends it.
                                cursorMaster.close();
                                cursorMaster = sqLiteDatabase.rawQuery("select id from member_langganan where id=?", new String[]{c.getString("id")});
                                // Only an id found in neither uploaded nor pending rows is
                                // inserted with its seven columns.
                                if (!cursorMaster.moveToNext()) {
                                    String INSERT_QUERY = "insert into member_langganan(id, nomor, member_id, tipe_id, watermeter_id, is_active, stanawal) values(?, ?, ?, ?, ?, ?, ?)";

                                    sqLiteDatabase.execSQL(INSERT_QUERY, new String[]{c.getString("id"), c.getString("nomor"), c.getString("member"), c.getString("tipe"), c.getString("watermeter"), c.getString("is_active"), c.getString("stanawal") });
                                }
                            }
                            if (idserver.equals("")) {
                                idserver += "'" + c.getString("id").replace("'", "''") + "'";
                            } else {

                                idserver += ", '" + c.getString("id").replace("'", "''") + "'";


                            }
                            cursorMaster.close();


                        }
                        // As for member profiles, only uploaded subscriptions missing from the
                        // reply are deleted.
                        sqLiteDatabase.execSQL("delete from member_langganan where is_upload='1' and id NOT IN(" + idserver + ")");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Next comes downloadPengaturanPajak, 1000 ms after this reply.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadPengaturanPajak();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }
                    };
                    handler.postDelayed(runnable, 1000);




                }



                // Each failure overload logs and retries downloadMemberLangganan after 1000 ms.
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)

                    super.onFailure(statusCode, headers, res, t);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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


        } else {
            // No session leads to logout; offline with a session leads to a retry after 1000 ms.
            if(!isLogin()){
                prosesLogout();
            }else{
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            downloadMemberLangganan();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                handler.postDelayed(runnable, 1000);
            }


        }
    }


    private void downloadPengaturanPajak() throws Exception {

        // Same entry check as the other downloads.
        if (isNetworkAvailable()&&isLogin()) {



            final RequestParams params = new RequestParams();

            // Unlike the other lists, this reply is a single JSON object with id and nominal, so
            // only the JSONObject onSuccess overload is implemented.
            ServerClass.post(token,"api-pajak/", params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is  started
                    super.onStart();

                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {


                    super.onSuccess(statusCode, headers, response);

                    try {

                            // The one object is handled like a single list item; there is no loop
                            // and no delete step, so other local rows in pengaturan_pajak are left
                            // alone.
                            JSONObject c = response;

                            // Local row looked up by the object's id.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from pengaturan_pajak where id=?", new String[]{c.getString("id")});


                            if (cursorMaster.moveToNext()) {
                                String set = "";
                                List<String> stringList = new ArrayList<String>();

                                // nominal is the only compared column, so set is either empty or
                                // nominal=?.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("nominal")).equals(c.getString("nominal"))) {


                                    stringList.add(c.getString("nominal"));

                                    if (set.equals("")) {
                                        set = "nominal=?";
                                    } else {

                                        set += ", nomor=?";



                                    }
                                }


                                // With a changed nominal the statement is update pengaturan_pajak
                                // set nominal=? where id=? with [nominal, id].
                                if (!set.equals("")) {
                                    String selection = "id" + "=?";
                                    stringList.add(c.getString("id"));

                                    String selectionArgs[] = stringList.toArray(new String[stringList.size()]);
                                    String UPDATE_QUERY = "update pengaturan_pajak set " + set + " where " + selection + "";

                                    sqLiteDatabase.execSQL(UPDATE_QUERY, selectionArgs);

                                }


                            } else {
                                // A new id is inserted with its nominal.
                                String INSERT_QUERY = "insert into pengaturan_pajak(id, nominal) values(?, ?)";

                                sqLiteDatabase.execSQL(INSERT_QUERY, new String[]{c.getString("id"), c.getString("nominal") });
                            }

                            cursorMaster.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Next comes downloadJenisBayar, 1000 ms after this reply.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadJenisBayar();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }
                    };
                    handler.postDelayed(runnable, 1000);




                }



                // Each failure overload logs and retries downloadPengaturanPajak after 1000 ms.
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)

                    super.onFailure(statusCode, headers, res, t);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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


        } else {
            // No session leads to logout; offline with a session leads to a retry after 1000 ms.
            if(!isLogin()){
                prosesLogout();
            }else{
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            downloadPengaturanPajak();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                handler.postDelayed(runnable, 1000);
            }


        }
    }

    /**
     * Posts each transaksi_tagihan row with is_upload='0' to api-tagihan/, one request per row.
     * All requests start before any reply arrives. uploadPembayaran is posted 1000 ms after the
     * loop whatever the replies are. A failed request leaves its row at '0', and the next cycle
     * sends it again; it posts no retry of its own, which would run beside the next step.
     */
    private void uploadTagihan() throws Exception {

        // Same entry check as the download steps.
        if (isNetworkAvailable()&&isLogin()) {


            // Reads every pending bill row; the cursor stays in cursorUpload until the next-step
            // runnable closes it.
            cursorUpload = sqLiteDatabase.rawQuery("select * from transaksi_tagihan where is_upload='0'", null);

            // With nothing pending the cursor is closed at once and the cycle moves straight to
            // uploadPembayaran.
            if (cursorUpload.getCount() == 0) {
                cursorUpload.close();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                          uploadPembayaran();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                handler.postDelayed(runnable, 1000);
            } else {
                // One request is built per row from the current cursor position before the cursor
                // moves on.
                while (cursorUpload.moveToNext()) {
                    final RequestParams params = new RequestParams();
                    params.put("kode_tagihan", cursorUpload.getString(cursorUpload.getColumnIndex("kode_tagihan")));
                    params.put("qty", cursorUpload.getString(cursorUpload.getColumnIndex("qty")));
                    params.put("created", cursorUpload.getString(cursorUpload.getColumnIndex("created")));
                    params.put("price", cursorUpload.getString(cursorUpload.getColumnIndex("price")));
                    params.put("pajak", cursorUpload.getString(cursorUpload.getColumnIndex("pajak")));
                    params.put("servis", cursorUpload.getString(cursorUpload.getColumnIndex("servis")));
                    // paid is stored as an integer; any non-zero value, such as 1, is sent as true
                    // and 0 as false.
                    boolean isPaid = cursorUpload.getInt(cursorUpload.getColumnIndex("paid")) != 0;
                    params.put("paid", Boolean.valueOf(isPaid));
                    // Local member_id is sent under the field name member.
                    params.put("member", cursorUpload.getString(cursorUpload.getColumnIndex("member_id")));
                    // An empty path, or a photo file that is no longer there, sends an empty
                    // "photo" field instead of a file.
                    if (!cursorUpload.getString(cursorUpload.getColumnIndex("lokasi_bukti")).equals("")
                            && new File(cursorUpload.getString(cursorUpload.getColumnIndex("lokasi_bukti"))).exists()) {
                        // The file itself is attached, so the request is sent as a multipart
                        // upload.
                        File myFile = new File(cursorUpload.getString(cursorUpload.getColumnIndex("lokasi_bukti")));
                        params.put("photo", myFile);
                    } else {
                        params.put("photo", "");
                    }

                    // Local admin_id is sent as admin; the meter readings and beban follow under
                    // their own names.
                    params.put("admin", cursorUpload.getString(cursorUpload.getColumnIndex("admin_id")));
                    params.put("meteran_sebelumnya", cursorUpload.getString(cursorUpload.getColumnIndex("meteran_sebelumnya")));
                    params.put("meteran_sekarang", cursorUpload.getString(cursorUpload.getColumnIndex("meteran_sekarang")));
                    params.put("beban", cursorUpload.getString(cursorUpload.getColumnIndex("beban")));

                    // Tags the record with its source for the server.
                    params.put("upload_from","mobile-") ;

                    // Each reply is handled independently, possibly after later rows have been
                    // posted.
                    ServerClass.post(token,"api-tagihan/",params, new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            // called before request is  started
                            super.onStart();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);


                            try {
                                // The row is marked only when the server confirms is_uploaded; a
                                // false value leaves it at '0' for the next cycle.
                                if (response.getBoolean("is_uploaded")) {
                                    String kode_tagihan = response.getString("kode_tagihan");

                                    // Matches on the kode_tagihan from the reply rather than on
                                    // the cursor, which has moved on by the time the reply
                                    // arrives.
                                    sqLiteDatabase.execSQL("update transaksi_tagihan set is_upload='1' where kode_tagihan=?", new String[]{kode_tagihan});
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                            super.onFailure(statusCode, headers, responseString, error);
                            // Failures only log; the row stays pending and the cycle continues
                            // through the runnable posted after the loop.
                            Log.e("ggl_up_tagihan1",statusCode+"");

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, error, errorResponse);
                            Log.e("ggl_up_tagihan2",statusCode+"");

                            // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, error, errorResponse);
                            Thread.currentThread().getStackTrace();

                            // called when response HTTP status is "4XX" (eg. 401, 403, 404)

                        }
                    });
                }
                // Posted once after all requests are queued, so it runs 1000 ms later whether or
                // not the replies have arrived.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cursorUpload.close();
                            uploadPembayaran() ;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                handler.postDelayed(runnable, 1000);
            }

        } else {
            // No session leads to logout; offline with a session leads to a retry of
            // uploadTagihan.
            if(!isLogin()){
                prosesLogout();
            }else{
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
    }


    private void downloadJenisBayar() throws Exception {

        // Same entry check as the other downloads.
        if (isNetworkAvailable()&&isLogin()) {



            final RequestParams params = new RequestParams();

            // Expects a JSON array of payment types with id and name.
            ServerClass.post(token,"api-jenisbayar/", params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is  started
                    super.onStart();

                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {


                    super.onSuccess(statusCode, headers, response);
                    String idserver = "";
                    try {

                        for (int i = 0; i < response.length(); i++) {
                            JSONObject c = response.getJSONObject(i);

                            // Local jenis_bayar row looked up by the item's id.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from jenis_bayar where id=?", new String[]{c.getString("id")});


                            if (cursorMaster.moveToNext()) {
                                String set = "";
                                List<String> stringList = new ArrayList<String>();

                                // name is the only compared column; a change gives update
                                // jenis_bayar set name=? where id=?.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("name")).equals(c.getString("name"))) {


                                    stringList.add(c.getString("name"));

                                    if (set.equals("")) {
                                        set = "name=?";
                                    } else {

                                        set += ", name=?";



                                    }
                                }




                                if (!set.equals("")) {
                                    String selection = "id" + "=?";
                                    stringList.add(c.getString("id"));

                                    String selectionArgs[] = stringList.toArray(new String[stringList.size()]);
                                    String UPDATE_QUERY = "update jenis_bayar set " + set + " where " + selection + "";

                                    sqLiteDatabase.execSQL(UPDATE_QUERY, selectionArgs);

                                }


                            } else {
                                // New ids are inserted with id and name.
                                String INSERT_QUERY = "insert into jenis_bayar(id, name) values(?, ?)";

                                sqLiteDatabase.execSQL(INSERT_QUERY, new String[]{c.getString("id"), c.getString("name") });
                            }
                            if (idserver.equals("")) {
                                idserver += "'" + c.getString("id").replace("'", "''") + "'";
                            } else {

                                idserver += ", '" + c.getString("id").replace("'", "''") + "'";


                            }
                            cursorMaster.close();


                        }
                        // Payment types missing from the reply are deleted; an empty reply clears
                        // the table.
                        sqLiteDatabase.execSQL("delete from jenis_bayar where id NOT IN(" + idserver + ")");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Next comes downloadJenisPengeluaran, 1000 ms after this reply.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadJenisPengeluaran();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }
                    };
                    handler.postDelayed(runnable, 1000);




                }



                // Each failure overload logs and retries downloadJenisBayar after 1000 ms.
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)

                    super.onFailure(statusCode, headers, res, t);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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


        } else {
            // No session leads to logout; offline with a session leads to a retry after 1000 ms.
            if(!isLogin()){
                prosesLogout();
            }else{
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            downloadJenisBayar();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                handler.postDelayed(runnable, 1000);
            }


        }
    }

    private void uploadPembayaran() throws Exception {

        // Same entry check as the other steps.
        if (isNetworkAvailable()&&isLogin()) {


            // Every pending payment row, each posted as its own request in the loop below.
            cursorUpload = sqLiteDatabase.rawQuery("select * from pembayaran where is_upload='0'", null);

            // Nothing pending: close the cursor and continue with uploadPengeluaran after 1000 ms.
            if (cursorUpload.getCount() == 0) {
                cursorUpload.close();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            uploadPengeluaran() ;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                handler.postDelayed(runnable, 1000);
            } else {
                while (cursorUpload.moveToNext()) {
                    final RequestParams params = new RequestParams();
                    // The local column tagihan is sent as kode_tagihan, the key the reply echoes
                    // back.
                    params.put("kode_tagihan", cursorUpload.getString(cursorUpload.getColumnIndex("tagihan")));
                    params.put("total_harga", cursorUpload.getString(cursorUpload.getColumnIndex("total_harga")));
                    params.put("total_bayar", cursorUpload.getString(cursorUpload.getColumnIndex("total_bayar")));
                    params.put("jenis_bayar", cursorUpload.getString(cursorUpload.getColumnIndex("jenis_bayar")));
                    // An empty reference number is sent as "0"; a reference such as TRX1 is sent
                    // as it is.
                    if(cursorUpload.getString(cursorUpload.getColumnIndex("no_refrensi")).equals("")){
                        params.put("no_refrensi", "0");
                    }else{
                        params.put("no_refrensi", cursorUpload.getString(cursorUpload.getColumnIndex("no_refrensi")));
                    }

                    params.put("created", cursorUpload.getString(cursorUpload.getColumnIndex("created")));
                    // Change is always reported as "0" from this device.
                    params.put("total_kembalian", "0");

                    params.put("upload_from","mobile-") ;

                    ServerClass.post(token,"api-pembayaran/",params, new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            // called before request is  started
                            super.onStart();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);


                            try {
                                // Only a confirmed is_uploaded marks rows; the rest stay '0' and
                                // are sent again in the next cycle.
                                if (response.getBoolean("is_uploaded")) {
                                    String kode_tagihan = response.getString("kode_tagihan");

                                    // Matching on tagihan marks every pending payment row for that
                                    // bill, not only the row that produced this request.
                                    sqLiteDatabase.execSQL("update pembayaran set is_upload='1' where tagihan=?", new String[]{kode_tagihan});
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                            super.onFailure(statusCode, headers, responseString, error);
                            // Failures only log; the cycle moves on through the runnable posted
                            // after the loop.
                            Log.e("ggl_up_pembyrn1",statusCode+"");

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, error, errorResponse);
                            Log.e("ggl_up_pembyrn2",statusCode+"");

                            // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, error, errorResponse);
                            Log.e("ggl_up_pembyrn3",statusCode+"");
                        }
                    });
                }
                // Runs 1000 ms after the loop, closing the shared cursor and moving on to
                // uploadPengeluaran.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cursorUpload.close();
                            uploadPengeluaran() ;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                handler.postDelayed(runnable, 1000);
            }

        } else {
            // No session leads to logout; offline with a session leads to a retry of
            // uploadPembayaran.
            if(!isLogin()){
                prosesLogout();
            }else{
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
    }



    private void downloadJenisPengeluaran() throws Exception {

        // Same entry check as the other downloads.
        if (isNetworkAvailable()&&isLogin()) {



            final RequestParams params = new RequestParams();

            // Expects a JSON array of expense categories with id, name, kode and deskripsi, stored
            // in pengaturan_pengeluaran.
            ServerClass.post(token,"api-jenispengeluaran/", params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is  started
                    super.onStart();

                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {


                    super.onSuccess(statusCode, headers, response);
                    String idserver = "";
                    try {

                        for (int i = 0; i < response.length(); i++) {
                            JSONObject c = response.getJSONObject(i);

                            // Local row looked up by the item's id.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from pengaturan_pengeluaran where id=?", new String[]{c.getString("id")});


                            if (cursorMaster.moveToNext()) {
                                String set = "";
                                List<String> stringList = new ArrayList<String>();

                                // name, kode and deskripsi are compared in that order; a change in
                                // kode and deskripsi gives set kode=?, deskripsi=? with those
                                // values, then the id.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("name")).equals(c.getString("name"))) {


                                    stringList.add(c.getString("name"));

                                    if (set.equals("")) {
                                        set = "name=?";
                                    } else {

                                        set += ", name=?";



                                    }
                                }


                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("kode")).equals(c.getString("kode"))) {


                                    stringList.add(c.getString("kode"));

                                    if (set.equals("")) {
                                        set = "kode=?";
                                    } else {

                                        set += ", kode=?";



                                    }
                                }



                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("deskripsi")).equals(c.getString("deskripsi"))) {


                                    stringList.add(c.getString("deskripsi"));

                                    if (set.equals("")) {
                                        set = "deskripsi=?";
                                    } else {

                                        set += ", deskripsi=?";



                                    }
                                }

                                if (!set.equals("")) {
                                    String selection = "id" + "=?";
                                    stringList.add(c.getString("id"));

                                    String selectionArgs[] = stringList.toArray(new String[stringList.size()]);
                                    String UPDATE_QUERY = "update pengaturan_pengeluaran set " + set + " where " + selection + "";

                                    sqLiteDatabase.execSQL(UPDATE_QUERY, selectionArgs);

                                }


                            } else {
                                // New ids are inserted with all four columns.
                                String INSERT_QUERY = "insert into pengaturan_pengeluaran(id, name, kode, deskripsi) values(?, ?, ?, ?)";

                                sqLiteDatabase.execSQL(INSERT_QUERY, new String[]{c.getString("id"), c.getString("name"), c.getString("kode"), c.getString("deskripsi") });
                            }
                            if (idserver.equals("")) {
                                idserver += "'" + c.getString("id").replace("'", "''") + "'";
                            } else {

                                idserver += ", '" + c.getString("id").replace("'", "''") + "'";


                            }
                            cursorMaster.close();


                        }
                        // Categories missing from the reply are deleted.
                        sqLiteDatabase.execSQL("delete from pengaturan_pengeluaran where id NOT IN(" + idserver + ")");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Next comes downloadListTagihan, 1000 ms after this reply.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadListTagihan();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }
                    };
                    handler.postDelayed(runnable, 1000);




                }



                // Each failure overload logs and retries downloadJenisPengeluaran after 1000 ms.
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)

                    super.onFailure(statusCode, headers, res, t);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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


        } else {
            // No session leads to logout; offline with a session leads to a retry after 1000 ms.
            if(!isLogin()){
                prosesLogout();
            }else{
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            downloadJenisPengeluaran();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                handler.postDelayed(runnable, 1000);
            }


        }
    }


    private void uploadPengeluaran() throws Exception {

        // Same entry check as the other steps.
        if (isNetworkAvailable()&&isLogin()) {


            // Every pending expense row, each posted as its own request below.
            cursorUpload = sqLiteDatabase.rawQuery("select * from transaksi_pengeluaran where is_upload='0'", null);

            // Nothing pending: close the cursor and go to uploadMember after 1000 ms.
            if (cursorUpload.getCount() == 0) {
                cursorUpload.close();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            uploadMember() ;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                handler.postDelayed(runnable, 1000);
            } else {
                while (cursorUpload.moveToNext()) {
                    final RequestParams params = new RequestParams();
                    // Local pengaturan_id is sent as pengaturan and petugas_id as petugas.
                    params.put("pengaturan", cursorUpload.getString(cursorUpload.getColumnIndex("pengaturan_id")));
                    params.put("created", cursorUpload.getString(cursorUpload.getColumnIndex("created")));
                    params.put("petugas", cursorUpload.getString(cursorUpload.getColumnIndex("petugas_id")));
                    params.put("total", cursorUpload.getString(cursorUpload.getColumnIndex("total")));
                    params.put("catatan", cursorUpload.getString(cursorUpload.getColumnIndex("catatan")));
                    // kode_pengeluaran is the key the reply echoes back to mark the row.
                    params.put("kode_pengeluaran", cursorUpload.getString(cursorUpload.getColumnIndex("kode_pengeluaran")));

                    params.put("upload_from","mobile-") ;

                    Log.i("upload_from","mobile-") ;

                    ServerClass.post(token,"api-pengeluaran/",params, new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            // called before request is  started
                            super.onStart();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);


                            try {
                                // Only a confirmed is_uploaded marks the row; otherwise it stays
                                // pending for the next cycle.
                                if (response.getBoolean("is_uploaded")) {
                                    String kode_pengeluaran = response.getString("kode_pengeluaran");

                                    // Matches on the reply's kode_pengeluaran, since the cursor
                                    // has moved on when the reply arrives.
                                    sqLiteDatabase.execSQL("update transaksi_pengeluaran set is_upload='1' where kode_pengeluaran=?", new String[]{kode_pengeluaran});
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                            super.onFailure(statusCode, headers, responseString, error);
                            // Failures only log; the cycle continues through the runnable posted
                            // after the loop.
                            Log.e("ggl_up_penge1",statusCode+"");

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, error, errorResponse);
                            Log.e("ggl_up_penge2",statusCode+"");

                            // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, error, errorResponse);
                            Log.e("ggl_up_penge3",statusCode+"");
                        }
                    });
                }
                // Closes the shared cursor and continues with uploadMember.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cursorUpload.close();
                            uploadMember() ;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                // This branch waits updateIntervalMaster, 5000 ms, while the empty branch above
                // waits 1000 ms.
                handler.postDelayed(runnable, updateIntervalMaster);
            }

        } else {
            // No session leads to logout; offline with a session leads to a retry of
            // uploadPengeluaran.
            if(!isLogin()){
                prosesLogout();
            }else{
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
    }

    private void downloadListTagihan() throws Exception {

        // Same entry check as the other downloads.
        if (isNetworkAvailable()&&isLogin()) {



            final RequestParams params = new RequestParams();

            // Expects a JSON array of bills keyed by kode_tagihan rather than by id.
            ServerClass.post(token,"api-listtagihan/", params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is  started
                    super.onStart();

                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {


                    super.onSuccess(statusCode, headers, response);
                    String idserver = "";
                    try {

                        for (int i = 0; i < response.length(); i++) {
                            JSONObject c = response.getJSONObject(i);

                            // Bills are matched on kode_tagihan, so a local bill created on this
                            // device and later returned by the server updates the same row.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from transaksi_tagihan where kode_tagihan=?", new String[]{c.getString("kode_tagihan")});


                            if (cursorMaster.moveToNext()) {
                                String set = "";
                                List<String> stringList = new ArrayList<String>();

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("kode_tagihan")).equals(c.getString("kode_tagihan"))) {


                                    stringList.add(c.getString("kode_tagihan"));

                                    if (set.equals("")) {
                                        set = "kode_tagihan=?";
                                    } else {

                                        set += ", kode_tagihan=?";



                                    }
                                }


                                // qty, readings, created, beban, price, pajak and servis are each
                                // compared as strings and added in that order when changed.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("qty")).equals(c.getString("qty"))) {


                                    stringList.add(c.getString("qty"));

                                    if (set.equals("")) {
                                        set = "qty=?";
                                    } else {

                                        set += ", qty=?";



                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("meteran_sebelumnya")).equals(c.getString("meteran_sebelumnya"))) {


                                    stringList.add(c.getString("meteran_sebelumnya"));

                                    if (set.equals("")) {
                                        set = "meteran_sebelumnya=?";
                                    } else {

                                        set += ", meteran_sebelumnya=?";



                                    }
                                }


                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("meteran_sekarang")).equals(c.getString("meteran_sekarang"))) {


                                    stringList.add(c.getString("meteran_sekarang"));

                                    if (set.equals("")) {
                                        set = "meteran_sekarang=?";
                                    } else {

                                        set += ", meteran_sekarang=?";



                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("created")).equals(c.getString("created"))) {


                                    stringList.add(c.getString("created"));

                                    if (set.equals("")) {
                                        set = "created=?";
                                    } else {

                                        set += ", created=?";



                                    }
                                }


                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("beban")).equals(c.getString("beban"))) {


                                    stringList.add(c.getString("beban"));

                                    if (set.equals("")) {
                                        set = "beban=?";
                                    } else {

                                        set += ", beban=?";



                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("price")).equals(c.getString("price"))) {


                                    stringList.add(c.getString("price"));

                                    if (set.equals("")) {
                                        set = "price=?";
                                    } else {

                                        set += ", price=?";



                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("pajak")).equals(c.getString("pajak"))) {


                                    stringList.add(c.getString("pajak"));

                                    if (set.equals("")) {
                                        set = "pajak=?";
                                    } else {

                                        set += ", pajak=?";



                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("servis")).equals(c.getString("servis"))) {


                                    stringList.add(c.getString("servis"));

                                    if (set.equals("")) {
                                        set = "servis=?";
                                    } else {

                                        set += ", servis=?";



                                    }
                                }


                                // The server sends paid as a boolean and the column stores 1 or 0;
                                // a local 0 against a server true adds paid=? with "1".
                                boolean isPaid = c.getBoolean("paid");
                                int permittedInt = (isPaid) ? 1 : 0;
                                if (cursorMaster.getInt(cursorMaster.getColumnIndex("paid")) != permittedInt) {


                                    stringList.add(String.valueOf(permittedInt));

                                    if (set.equals("")) {
                                        set = "paid=?";
                                    } else {

                                        set += ", paid=?";



                                    }
                                }

                                // Server field member maps to local member_id.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("member_id")).equals(c.getString("member"))) {


                                    stringList.add(c.getString("member"));

                                    if (set.equals("")) {
                                        set = "member_id=?";
                                    } else {

                                        set += ", member_id=?";



                                    }
                                }


                                // The server's photo value is stored in bukti, a different column
                                // from the lokasi_bukti path that uploadTagihan reads.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("bukti")).equals(c.getString("photo"))) {


                                    stringList.add(c.getString("photo"));

                                    if (set.equals("")) {
                                        set = "bukti=?";
                                    } else {

                                        set += ", bukti=?";



                                    }
                                }


                                // The server's is_upload flag overrides the local one: a local '1'
                                // against a server false is rewritten to '0', which puts the row
                                // back into uploadTagihan's query.
                                boolean is_upload = c.getBoolean("is_upload");
                                int valuei_upload = (is_upload) ? 1 : 0;
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("is_upload")).equals(String.valueOf(valuei_upload))) {


                                    stringList.add(String.valueOf(valuei_upload));

                                    if (set.equals("")) {
                                        set = "is_upload=?";
                                    } else {

                                        set += ", is_upload=?";



                                    }
                                }


                                // Server field admin maps to local admin_id.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("admin_id")).equals(c.getString("admin"))) {


                                    stringList.add(c.getString("admin"));

                                    if (set.equals("")) {
                                        set = "admin_id=?";
                                    } else {

                                        set += ", admin_id=?";



                                    }
                                }
                                // The where clause uses kode_tagihan, appended after all changed
                                // values.
                                if (!set.equals("")) {
                                    String selection = "kode_tagihan" + "=?";
                                    stringList.add(c.getString("kode_tagihan"));

                                    String selectionArgs[] = stringList.toArray(new String[stringList.size()]);
                                    String UPDATE_QUERY = "update transaksi_tagihan set " + set + " where " + selection + "";

                                    sqLiteDatabase.execSQL(UPDATE_QUERY, selectionArgs);

                                }


                            } else {


                                // Both flags are turned into 1 or 0 before the insert, matching
                                // how the update branch stores them.
                                boolean isPaid = c.getBoolean("paid");
                                int permittedInt = (isPaid) ? 1 : 0;
                                boolean is_upload = c.getBoolean("is_upload");
                                int valuei_upload = (is_upload) ? 1 : 0;
                                // Fourteen columns filled in the order listed; member, photo and
                                // admin go into member_id, bukti and admin_id.
                                String INSERT_QUERY = "insert into transaksi_tagihan(kode_tagihan, qty, created, price, pajak, servis, paid, member_id, bukti, is_upload, admin_id, meteran_sebelumnya, meteran_sekarang, beban) " +
                                        "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                                sqLiteDatabase.execSQL(INSERT_QUERY, new String[]{c.getString("kode_tagihan"),
                                        c.getString("qty"),
                                        c.getString("created"),
                                        c.getString("price"),
                                        c.getString("pajak"),
                                        c.getString("servis"),
                                        String.valueOf(permittedInt),
                                        c.getString("member"),
                                        c.getString("photo"),
                                        String.valueOf(valuei_upload),
                                        c.getString("admin"),
                                        c.getString("meteran_sebelumnya"),
                                        c.getString("meteran_sekarang"),
                                        c.getString("beban")

                                });
                            }
                            if (idserver.equals("")) {
                                idserver += "'" + c.getString("kode_tagihan") + "'";
                            } else {

                                idserver += ", '" + c.getString("kode_tagihan") + "'";


                            }
                            cursorMaster.close();


                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Next comes downloadListPembayaran, 1000 ms after this reply.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadListPembayaran() ;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }
                    };
                    handler.postDelayed(runnable, 1000);



                }



                // Each failure overload logs and retries downloadListTagihan after 1000 ms.
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)

                    super.onFailure(statusCode, headers, res, t);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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


        } else {
            // No session leads to logout; offline with a session leads to a retry after 1000 ms.
            if(!isLogin()){
                prosesLogout();
            }else{
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            downloadListTagihan();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                handler.postDelayed(runnable, 1000);
            }


        }
    }

    private void downloadListPembayaran() throws Exception {

        // Same entry check as the other downloads.
        if (isNetworkAvailable()&&isLogin()) {



            final RequestParams params = new RequestParams();

            // Expects a JSON array of payments, each tied to its bill through tagihan_id.
            ServerClass.post(token,"api-listpembayaran/", params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is  started
                    super.onStart();

                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {


                    super.onSuccess(statusCode, headers, response);
                    String idserver = "";
                    try {

                        for (int i = 0; i < response.length(); i++) {
                            JSONObject c = response.getJSONObject(i);

                            // Payments are matched on the bill code in tagihan; only the first
                            // matching row is compared.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from pembayaran where tagihan=?", new String[]{c.getString("tagihan_id")});


                            // If several local payments share one tagihan, the update below, keyed
                            // on tagihan, rewrites all of them with the server's values.
                            if (cursorMaster.moveToNext()) {
                                String set = "";
                                List<String> stringList = new ArrayList<String>();

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("tagihan")).equals(c.getString("tagihan_id"))) {


                                    stringList.add(c.getString("tagihan_id"));

                                    if (set.equals("")) {
                                        set = "tagihan=?";
                                    } else {

                                        set += ", tagihan=?";



                                    }
                                }


                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("created")).equals(c.getString("created"))) {


                                    stringList.add(c.getString("created"));

                                    if (set.equals("")) {
                                        set = "created=?";
                                    } else {

                                        set += ", created=?";



                                    }
                                }

                                // total_harga, total_bayar, jenis_bayar and no_refrensi are
                                // compared as strings in that order.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("total_harga")).equals(c.getString("total_harga"))) {


                                    stringList.add(c.getString("total_harga"));

                                    if (set.equals("")) {
                                        set = "total_harga=?";
                                    } else {

                                        set += ", total_harga=?";



                                    }
                                }


                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("total_bayar")).equals(c.getString("total_bayar"))) {


                                    stringList.add(c.getString("total_bayar"));

                                    if (set.equals("")) {
                                        set = "total_bayar=?";
                                    } else {

                                        set += ", total_bayar=?";



                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("jenis_bayar")).equals(c.getString("jenis_bayar"))) {


                                    stringList.add(c.getString("jenis_bayar"));

                                    if (set.equals("")) {
                                        set = "jenis_bayar=?";
                                    } else {

                                        set += ", jenis_bayar=?";



                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("no_refrensi")).equals(c.getString("no_refrensi"))) {


                                    stringList.add(c.getString("no_refrensi"));

                                    if (set.equals("")) {
                                        set = "no_refrensi=?";
                                    } else {

                                        set += ", no_refrensi=?";



                                    }
                                }


                                // The server's boolean is_upload is stored as 1 or 0, so a server
                                // false puts a local '1' back to '0' and uploadPembayaran sends it
                                // again.
                                boolean is_upload = c.getBoolean("is_upload");
                                int valuei_upload = (is_upload) ? 1 : 0;
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("is_upload")).equals(String.valueOf(valuei_upload))) {


                                    stringList.add(String.valueOf(valuei_upload));

                                    if (set.equals("")) {
                                        set = "is_upload=?";
                                    } else {

                                        set += ", is_upload=?";



                                    }
                                }


                                if (!set.equals("")) {
                                    // The where clause uses tagihan, matched against the server's
                                    // tagihan_id appended last.
                                    String selection = "tagihan" + "=?";
                                    stringList.add(c.getString("tagihan_id"));

                                    String selectionArgs[] = stringList.toArray(new String[stringList.size()]);
                                    String UPDATE_QUERY = "update pembayaran set " + set + " where " + selection + "";

                                    sqLiteDatabase.execSQL(UPDATE_QUERY, selectionArgs);

                                }


                            } else {



                                // The insert takes its is_upload from the server rather than
                                // marking the row as uploaded outright.
                                boolean is_upload = c.getBoolean("is_upload");
                                int valuei_upload = (is_upload) ? 1 : 0;

                                // The server's tagihan_id goes into tagihan; no separate id column
                                // is written.
                                String INSERT_QUERY = "insert into pembayaran(is_upload, tagihan, created, total_harga, total_bayar, jenis_bayar, no_refrensi) " +
                                        "values(?, ?, ?, ?, ?, ?, ?)";

                                sqLiteDatabase.execSQL(INSERT_QUERY, new String[]{String.valueOf(valuei_upload),
                                        c.getString("tagihan_id"),
                                        c.getString("created"),
                                        c.getString("total_harga"),
                                        c.getString("total_bayar"),
                                        c.getString("jenis_bayar"),
                                        c.getString("no_refrensi")

                                });
                            }
                            if (idserver.equals("")) {
                                idserver += "'" + c.getString("tagihan_id") + "'";
                            } else {

                                idserver += ", '" + c.getString("tagihan_id") + "'";


                            }
                            cursorMaster.close();


                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Next comes downloadListPengeluaran, 1000 ms after this reply.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadListPengeluaran() ;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }
                    };
                    handler.postDelayed(runnable, 1000);




                }



                // Each failure overload logs and retries downloadListPembayaran after 1000 ms.
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)

                    super.onFailure(statusCode, headers, res, t);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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


        } else {
            // No session leads to logout; offline with a session leads to a retry after 1000 ms.
            if(!isLogin()){
                prosesLogout();
            }else{
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            downloadListPembayaran();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                handler.postDelayed(runnable, 1000);
            }


        }
    }


    private void downloadListPengeluaran() throws Exception {

        // Same entry check as the other downloads.
        if (isNetworkAvailable()&&isLogin()) {



            final RequestParams params = new RequestParams();

            // Expects a JSON array of expenses keyed by kode_pengeluaran.
            ServerClass.post(token,"api-listpengeluaran/", params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is  started
                    super.onStart();

                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {


                    super.onSuccess(statusCode, headers, response);
                    String idserver = "";
                    try {

                        for (int i = 0; i < response.length(); i++) {
                            JSONObject c = response.getJSONObject(i);

                            // Expenses are matched on kode_pengeluaran, the same key
                            // uploadPengeluaran uses to mark rows.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from transaksi_pengeluaran where kode_pengeluaran=?", new String[]{c.getString("kode_pengeluaran")});


                            if (cursorMaster.moveToNext()) {
                                String set = "";
                                List<String> stringList = new ArrayList<String>();

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("kode_pengeluaran")).equals(c.getString("kode_pengeluaran"))) {


                                    stringList.add(c.getString("kode_pengeluaran"));

                                    if (set.equals("")) {
                                        set = "kode_pengeluaran=?";
                                    } else {

                                        set += ", kode_pengeluaran=?";



                                    }
                                }


                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("created")).equals(c.getString("created"))) {


                                    stringList.add(c.getString("created"));

                                    if (set.equals("")) {
                                        set = "created=?";
                                    } else {

                                        set += ", created=?";



                                    }
                                }

                                // total, catatan, pengaturan_id and petugas_id are compared as
                                // strings; here the server fields keep the local column names.
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("total")).equals(c.getString("total"))) {


                                    stringList.add(c.getString("total"));

                                    if (set.equals("")) {
                                        set = "total=?";
                                    } else {

                                        set += ", total=?";



                                    }
                                }


                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("catatan")).equals(c.getString("catatan"))) {


                                    stringList.add(c.getString("catatan"));

                                    if (set.equals("")) {
                                        set = "catatan=?";
                                    } else {

                                        set += ", catatan=?";



                                    }
                                }
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("pengaturan_id")).equals(c.getString("pengaturan_id"))) {


                                    stringList.add(c.getString("pengaturan_id"));

                                    if (set.equals("")) {
                                        set = "pengaturan_id=?";
                                    } else {

                                        set += ", pengaturan_id=?";



                                    }
                                }

                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("petugas_id")).equals(c.getString("petugas_id"))) {


                                    stringList.add(c.getString("petugas_id"));

                                    if (set.equals("")) {
                                        set = "petugas_id=?";
                                    } else {

                                        set += ", petugas_id=?";



                                    }
                                }


                                // The server's boolean is_upload is stored as 1 or 0 and can reset
                                // a local '1' to '0'.
                                boolean is_upload = c.getBoolean("is_upload");
                                int valuei_upload = (is_upload) ? 1 : 0;
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("is_upload")).equals(String.valueOf(valuei_upload))) {


                                    stringList.add(String.valueOf(valuei_upload));

                                    if (set.equals("")) {
                                        set = "is_upload=?";
                                    } else {

                                        set += ", is_upload=?";



                                    }
                                }


                                if (!set.equals("")) {
                                    // The where clause uses kode_pengeluaran, appended after the
                                    // changed values.
                                    String selection = "kode_pengeluaran" + "=?";
                                    stringList.add(c.getString("kode_pengeluaran"));

                                    String selectionArgs[] = stringList.toArray(new String[stringList.size()]);
                                    String UPDATE_QUERY = "update transaksi_pengeluaran set " + set + " where " + selection + "";

                                    sqLiteDatabase.execSQL(UPDATE_QUERY, selectionArgs);

                                }


                            } else {



                                boolean is_upload = c.getBoolean("is_upload");
                                int valuei_upload = (is_upload) ? 1 : 0;

                                // New expenses are inserted with the server's is_upload and six
                                // data columns.
                                String INSERT_QUERY = "insert into transaksi_pengeluaran(is_upload, kode_pengeluaran, created, total, catatan, petugas_id, pengaturan_id) " +
                                        "values(?, ?, ?, ?, ?, ?, ?)";

                                sqLiteDatabase.execSQL(INSERT_QUERY, new String[]{String.valueOf(valuei_upload),
                                        c.getString("kode_pengeluaran"),
                                        c.getString("created"),
                                        c.getString("total"),
                                        c.getString("catatan"),
                                        c.getString("petugas_id"),
                                        c.getString("pengaturan_id")

                                });
                            }
                            if (idserver.equals("")) {
                                idserver += "'" + c.getString("kode_pengeluaran") + "'";
                            } else {

                                idserver += ", '" + c.getString("kode_pengeluaran") + "'";


                            }
                            cursorMaster.close();


                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // End of the download phase; the upload phase starts with uploadTagihan.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                uploadTagihan() ;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }
                    };
                    // Waits updateIntervalMaster, 5000 ms, instead of the usual 1000 ms before the
                    // uploads begin.
                    handler.postDelayed(runnable, updateIntervalMaster);




                }



                // Each failure overload logs and retries downloadListPengeluaran after 1000 ms.
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)

                    super.onFailure(statusCode, headers, res, t);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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


        } else {
            // No session leads to logout; offline with a session leads to a retry after 1000 ms.
            if(!isLogin()){
                prosesLogout();
            }else{
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            downloadListPengeluaran();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                handler.postDelayed(runnable, 1000);
            }


        }
    }



    private void downloadVersi() throws Exception {

        // Only the network is checked: the version loop runs with or without a session and never
        // calls prosesLogout.
        if (isNetworkAvailable()) {



            final RequestParams params = new RequestParams();

            // Sends whatever token the last successful isLogin stored, which may be null before
            // any login.
            ServerClass.post(token,"api-versi/", params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is  started
                    super.onStart();

                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {


                    super.onSuccess(statusCode, headers, response);


                    try {

                        // Looks for a versi_app row whose versi equals the server's version name.
                        cursorVersi = sqLiteDatabase.rawQuery("select * from versi_app where versi=?", new String[]{response.getString("name")});


                        if (cursorVersi.moveToNext()) {
                            // A known version sets kunci='1' on every versi_app row, since the
                            // update has no where clause.
                            sqLiteDatabase.execSQL("update versi_app set kunci='1'");

                        } else {

                            // An unknown version sets kunci='0' and stores the name in versi_baru
                            // on every row, then tells listeners about it.
                            sqLiteDatabase.execSQL("update versi_app set kunci='0', versi_baru=?", new String[]{response.getString("name")});



                            // An implicit broadcast with the new version name in the extra
                            // versi_baru.
                            Intent intent = new Intent("com.ixvora.app.UPDATE_VERSI");
                            intent.putExtra("versi_baru", response.getString("name"));
                            Services.this.sendBroadcast(intent);


                        }
                        cursorVersi.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The next check is posted whether or not the try block succeeded.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadVersi();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }
                    };
                    // Repeats after updateIntervalVersi, six minutes.
                    handler.postDelayed(runnable, updateIntervalVersi);



                }



                // Failures wait the same six minutes before the next check, unlike sync steps that
                // retry after 1000 ms.
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)

                    super.onFailure(statusCode, headers, res, t);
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
                    handler.postDelayed(runnable, updateIntervalVersi);

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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


        } else {
            // No network: the version check is tried again after 1000 ms.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadVersi();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }
    private void cekIsPremium() throws Exception {

        // Start of each sync cycle; the same entry check as the other steps.
        if (isNetworkAvailable()&&isLogin()) {


            final RequestParams params = new RequestParams();

            // Expects a JSON object describing the logged-in account: id, email, username, names,
            // is_active and is_premium.
            ServerClass.post(token, "api-user/", params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is  started
                    super.onStart();

                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {


                    super.onSuccess(statusCode, headers, response);


                    try {


                        // Reads the first row of user without a where clause; this works as a
                        // session check because the table holds the logged-in user's row.
                        Cursor c = sqLiteDatabase.rawQuery("select * from user", null);


                        // No local user row means no session, handled by the logout below.
                        if (c.moveToNext()) {


                            // getBoolean throws when a key is missing; the catch then prints the
                            // error and no next step is scheduled.
                            boolean is_active = response.getBoolean("is_active");
                            boolean is_premium = response.getBoolean("is_premium");

                            String set = "";
                            List<String> stringList = new ArrayList<String>();

                            // email, username, first_name and last_name are compared and gathered
                            // into set in that order.
                            if (!c.getString(c.getColumnIndex("email")).equals(response.getString("email"))) {


                                stringList.add(response.getString("email"));

                                if (set.equals("")) {
                                    set = "email=?";
                                } else {

                                    set += ", email=?";


                                }
                            }


                            if (!c.getString(c.getColumnIndex("username")).equals(response.getString("username"))) {


                                stringList.add(response.getString("username"));

                                if (set.equals("")) {
                                    set = "username=?";
                                } else {

                                    set += ", username=?";


                                }
                            }


                            if (!c.getString(c.getColumnIndex("first_name")).equals(response.getString("first_name"))) {


                                stringList.add(response.getString("first_name"));

                                if (set.equals("")) {
                                    set = "first_name=?";
                                } else {

                                    set += ", first_name=?";


                                }
                            }

                            if (!c.getString(c.getColumnIndex("last_name")).equals(response.getString("last_name"))) {


                                stringList.add(response.getString("last_name"));

                                if (set.equals("")) {
                                    set = "last_name=?";
                                } else {

                                    set += ", last_name=?";


                                }
                            }


                            // An inactive account leads straight to logout, whatever the premium
                            // flags say.
                            if (is_active == true) {
                                // A local is_premium of 1 requires the server to report premium
                                // true; a server false ends the session.
                                if (c.getInt(c.getColumnIndex("is_premium")) == 1) {


                                    if (is_premium == true) {
                                        if (!set.equals("")) {
                                            String selection = "id" + "=?";
                                            // The where clause uses the id from the reply, so the
                                            // update applies only when it matches the local row's
                                            // id.
                                            stringList.add(response.getString("id"));

                                            String selectionArgs[] = stringList.toArray(new String[stringList.size()]);
                                            String UPDATE_LAPAK = "update user set " + set + " where " + selection + "";

                                            sqLiteDatabase.execSQL(UPDATE_LAPAK, selectionArgs);

                                        }


                                        c.close();
                                        // Called directly rather than posted, so
                                        // downloadPengaturanNota starts in this callback with no
                                        // delay.
                                        downloadPengaturanNota();
                                    }else{
                                        c.close();
                                        prosesLogout();

                                    }
                                } else if (c.getInt(c.getColumnIndex("is_premium")) == 0) {


                                    // A local is_premium of 0 requires the server to report
                                    // premium false; local 0 with server true ends the session.
                                    if (is_premium == false) {
                                        if (!set.equals("")) {
                                            String selection = "id" + "=?";
                                            stringList.add(response.getString("id"));

                                            String selectionArgs[] = stringList.toArray(new String[stringList.size()]);
                                            String UPDATE_LAPAK = "update user set " + set + " where " + selection + "";

                                            sqLiteDatabase.execSQL(UPDATE_LAPAK, selectionArgs);

                                        }


                                        c.close();
                                        downloadPengaturanNota();
                                    }else{
                                        c.close();
                                        prosesLogout();

                                    }

                                }


                            } else {
                                // Inactive account: close the cursor and log out.
                                c.close();
                                prosesLogout();
                            }


                        } else {

                            // No user row: close the cursor and log out.
                            c.close();
                            prosesLogout();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }


                // Each failure overload logs and retries cekIsPremium after 1000 ms.
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)

                    super.onFailure(statusCode, headers, res, t);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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


        } else {
            // No session leads to logout; offline with a session waits 3000 ms, longer than the
            // other steps, before checking again.
            if(!isLogin()){
                prosesLogout();
            }else{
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
    }

    /**
     * Wipes every synced table, including is_upload='0' rows that were never sent. It then
     * broadcasts LOGOUT with the message and stops the service, which runs onDestroy and its
     * restart broadcast. pengaturan_nota and versi_app are kept. Only the id key is removed here;
     * the next isLogin call removes "token".
     */
    public  void prosesLogout(){

        // commit is synchronous, so the id key is already gone when onDestroy's isLogin runs after
        // stopSelf.
        pref.edit().remove("id_55rLg").commit();
        // The user row goes first; after it, isLogin finds no match for any stored id.
        sqLiteDatabase.execSQL("delete from user");
        sqLiteDatabase.execSQL("delete from master_watermeter");
        sqLiteDatabase.execSQL("delete from master_tipe");
        sqLiteDatabase.execSQL("delete from member_langganan");
        sqLiteDatabase.execSQL("delete from member_profile");
        sqLiteDatabase.execSQL("delete from pengaturan_harga");
        sqLiteDatabase.execSQL("delete from pengaturan_pemeliharaan");
        // Transaction tables are cleared along with the master data, pending rows included.
        sqLiteDatabase.execSQL("delete from transaksi_pengeluaran");
        sqLiteDatabase.execSQL("delete from transaksi_tagihan");
        sqLiteDatabase.execSQL("delete from pembayaran");
        sqLiteDatabase.execSQL("delete from iklan");
        sqLiteDatabase.execSQL("delete from pengaturan_pajak");
        sqLiteDatabase.execSQL("delete from jenis_bayar");
        sqLiteDatabase.execSQL("delete from pengaturan_pengeluaran");
        // An intent with only an action and no component, delivered to receivers registered for
        // LOGOUT.
        Intent in = new Intent();

        in.putExtra("msg", "sesi anda telah habis, silahkan login kembali");
        in.setAction("com.ixvora.app.LOGOUT");
        sendBroadcast(in);
        // Stopping the service triggers onDestroy, which empties the Handler queue and sends the
        // restart broadcast with is_login false.
        Services.this.stopSelf();
    }


    // upload data member
    private void uploadMember() throws Exception {

        // Same entry check as the other steps.
        if (isNetworkAvailable()&&isLogin()) {


            // Every member profile created on this device and not yet sent.
            cursorUpload = sqLiteDatabase.rawQuery("select * from member_profile where is_upload='0'", null);

            // Nothing pending: close the cursor and go to uploadLangganan after 1000 ms.
            if (cursorUpload.getCount() == 0) {
                cursorUpload.close();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            uploadLangganan() ;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                handler.postDelayed(runnable, 1000);
            } else {
                while (cursorUpload.moveToNext()) {
                    final RequestParams params = new RequestParams();
                    // nik, name, hp and alamat are sent for each pending profile.
                    params.put("nik", cursorUpload.getString(cursorUpload.getColumnIndex("nik")));
                    params.put("name", cursorUpload.getString(cursorUpload.getColumnIndex("name")));
                    params.put("hp", cursorUpload.getString(cursorUpload.getColumnIndex("hp")));
                    params.put("alamat", cursorUpload.getString(cursorUpload.getColumnIndex("alamat")));


                    // The local id_local is sent as id; the server returns it as id_mobile so the
                    // reply can find this row again.
                    params.put("id", cursorUpload.getString(cursorUpload.getColumnIndex("id_local")));


                    ServerClass.post(token,"api-member/create/",params, new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            // called before request is  started
                            super.onStart();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);


                            try {
                                // is_uploaded true means the server accepted the profile and
                                // assigned it a server id.
                                if (response.getBoolean("is_uploaded")) {
                                    String id_mobile = response.getString("id_mobile");
                                    String idAsli =  response.getString("id");
                                    // The profile takes the server id and is marked uploaded, so
                                    // later downloads compare it like any other uploaded row.
                                    sqLiteDatabase.execSQL("update member_profile set is_upload='1', id=? where id_local=?", new String[]{idAsli, id_mobile});
                                    // Pending subscriptions that pointed at the profile's id_local
                                    // are moved to the server id; this is what lets
                                    // uploadLangganan's join find them.
                                    sqLiteDatabase.execSQL("update member_langganan set member_id=? where is_upload='0' and member_id=?", new String[]{idAsli, id_mobile});
                                } else {
                                    String id_mobile = response.getString("id_mobile");
                                    // A rejected profile is deleted locally together with its
                                    // pending subscriptions, which could no longer be uploaded.
                                    sqLiteDatabase.execSQL("delete from member_profile where id_local=?", new String[]{id_mobile});
                                    sqLiteDatabase.execSQL("delete from member_langganan where member_id=? and is_upload='0'", new String[]{id_mobile});
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                            super.onFailure(statusCode, headers, responseString, error);
                            // Failures only log; the profile stays pending for the next cycle.
                            Log.e("ggl_up_member1",statusCode+", "+responseString);

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, error, errorResponse);
                            Log.e("ggl_up_member2",statusCode+"");

                            // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, error, errorResponse);
                            Log.e("ggl_up_member3",statusCode+"");
                        }
                    });
                }
                // Closes the shared cursor and continues with uploadLangganan.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cursorUpload.close();
                            uploadLangganan() ;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                // Runs 1000 ms after the loop; replies arriving later still update the rows, and
                // uploadLangganan picks up their subscriptions in the next cycle.
                handler.postDelayed(runnable, 1000);
            }

        } else {
            // No session leads to logout; offline with a session leads to a retry of uploadMember.
            if(!isLogin()){
                prosesLogout();
            }else{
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
    }

    private void uploadLangganan() throws Exception {

        // Same entry check as the other steps.
        if (isNetworkAvailable()&&isLogin()) {


            // Only pending subscriptions whose member profile is already uploaded are selected, so
            // the server receives a member_id it knows; the others wait for a later cycle.
            cursorUpload = sqLiteDatabase.rawQuery("select m.* from member_langganan m join " +
                    "member_profile p on m.member_id=p.id where m.is_upload='0' and p.is_upload='1'", null);

            // Nothing to send: close the cursor and return to cekIsPremium after 1000 ms.
            if (cursorUpload.getCount() == 0) {
                cursorUpload.close();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cekIsPremium() ;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                handler.postDelayed(runnable, 1000);
            } else {
                while (cursorUpload.moveToNext()) {
                    final RequestParams params = new RequestParams();
                    // stanawal, nomor, member_id, tipe_id and watermeter_id are sent for each
                    // subscription.
                    params.put("stanawal", cursorUpload.getString(cursorUpload.getColumnIndex("stanawal")));
                    params.put("nomor", cursorUpload.getString(cursorUpload.getColumnIndex("nomor")));
                    params.put("member_id", cursorUpload.getString(cursorUpload.getColumnIndex("member_id")));
                    params.put("tipe_id", cursorUpload.getString(cursorUpload.getColumnIndex("tipe_id")));
                    params.put("watermeter_id", cursorUpload.getString(cursorUpload.getColumnIndex("watermeter_id")));
                    // id_local is sent as id and comes back as id_mobile in the reply.
                    params.put("id", cursorUpload.getString(cursorUpload.getColumnIndex("id_local")));


                    ServerClass.post(token,"api-langganan/create/",params, new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            // called before request is  started
                            super.onStart();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);


                            try {
                                // is_uploaded true means the server accepted the subscription.
                                if (response.getBoolean("is_uploaded")) {
                                    String id_mobile = response.getString("id_mobile");
                                    String idAsli =  response.getString("id");
                                    // The subscription takes the server id and is marked uploaded.
                                    sqLiteDatabase.execSQL("update member_langganan set is_upload='1', id=? where id_local=?", new String[]{idAsli, id_mobile});
                                } else {
                                    String id_mobile = response.getString("id_mobile");
                                    // A rejected subscription is deleted locally by its id_local.
                                    sqLiteDatabase.execSQL("delete from member_langganan where id_local=?", new String[]{id_mobile});
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                            super.onFailure(statusCode, headers, responseString, error);
                            // Failures only log; the subscription stays pending for the next
                            // cycle.
                            Log.e("ggl_up_langganan1",statusCode+", "+responseString);

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, error, errorResponse);
                            Log.e("ggl_up_langganan2",statusCode+"");

                            // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, error, errorResponse);
                            Log.e("ggl_up_langganan3",statusCode+"");
                        }
                    });
                }
                // The last step of the cycle: close the shared cursor and start over with
                // cekIsPremium.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cursorUpload.close();
                            cekIsPremium();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                // Posted 1000 ms after the loop, independent of the replies.
                handler.postDelayed(runnable, 1000);
            }

        } else {
            // No session leads to logout; offline with a session leads to a retry of
            // uploadLangganan.
            if(!isLogin()){
                prosesLogout();
            }else{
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
    }
    private void downloadPengaturanNota() throws Exception {

        // Same entry check as the other steps; this is the first download of each cycle.
        if (isNetworkAvailable()&&isLogin()) {



            final RequestParams params = new RequestParams();

            // Expects a JSON array of receipt settings with id, logo, judul and subjudul.
            ServerClass.post(token,"api-pengaturan/nota/", params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is  started
                    super.onStart();

                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {


                    super.onSuccess(statusCode, headers, response);

                    try {


                     // An empty reply writes nothing, and with no delete step existing receipt
                     // settings stay in place.
                     if(response.length()>0){

                        for (int i = 0; i < response.length(); i++) {
                            JSONObject c = response.getJSONObject(i);

                            // Local pengaturan_nota row looked up by the item's id.
                            cursorMaster = sqLiteDatabase.rawQuery("select * from pengaturan_nota where id=?", new String[]{c.getString("id")});


                            if (cursorMaster.moveToNext()) {
                                String set = "";
                                List<String> stringList = new ArrayList<String>();

                                // logo, judul and subjudul are compared in that order; a change in
                                // judul only gives set judul=? and arguments [judul, id].
                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("logo")).equals(c.getString("logo"))) {


                                    stringList.add(c.getString("logo"));

                                    if (set.equals("")) {
                                        set = "logo=?";
                                    } else {

                                        set += ", logo=?";



                                    }
                                }




                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("judul")).equals(c.getString("judul"))) {


                                    stringList.add(c.getString("judul"));

                                    if (set.equals("")) {
                                        set = "judul=?";
                                    } else {

                                        set += ", judul=?";



                                    }
                                }


                                if (!cursorMaster.getString(cursorMaster.getColumnIndex("subjudul")).equals(c.getString("subjudul"))) {


                                    stringList.add(c.getString("subjudul"));

                                    if (set.equals("")) {
                                        set = "subjudul=?";
                                    } else {

                                        set += ", subjudul=?";



                                    }
                                }


                                if (!set.equals("")) {
                                    String selection = "id" + "=?";
                                    stringList.add(c.getString("id"));

                                    String selectionArgs[] = stringList.toArray(new String[stringList.size()]);
                                    String UPDATE_QUERY = "update pengaturan_nota set " + set + " where " + selection + "";

                                    sqLiteDatabase.execSQL(UPDATE_QUERY, selectionArgs);

                                }


                            } else {
                                // New ids are inserted with all four columns.
                                String INSERT_QUERY = "insert into pengaturan_nota(id, logo, judul, subjudul) values(?, ?, ?, ?)";

                                sqLiteDatabase.execSQL(INSERT_QUERY, new String[]{c.getString("id"), c.getString("logo"), c.getString("judul"), c.getString("subjudul")});
                            }
                            cursorMaster.close();


                        }
                    }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Next comes downloadIklan, 1000 ms after this reply.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadIklan();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }
                    };
                    handler.postDelayed(runnable, 1000);



                }



                // Each failure overload logs and retries downloadPengaturanNota after 1000 ms;
                // this overload also logs the response text.
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)

                    super.onFailure(statusCode, headers, res, t);
                    Log.e("gagal_down_pengaturan1", statusCode+", "+res);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    super.onFailure(statusCode, headers, t, errorResponse);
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


        } else {
            // No session leads to logout; offline with a session leads to a retry after 1000 ms.
            if(!isLogin()){
                prosesLogout();
            }else{
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            downloadPengaturanNota();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                handler.postDelayed(runnable, 1000);
            }


        }
    }
}
