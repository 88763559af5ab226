/*
 * Signs the user in. login() checks for a connection, and cekLogin() posts the typed credentials
 * to api-auth/. The success handler saves the returned user to the local user table and the id and
 * token to private preferences, then opens HalamanUtama and closes this screen. Failures keep the
 * user here with a message picked from the reply. daftar() opens a WhatsApp chat with a fixed
 * registration text.
 */
package com.ixvora.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import es.dmoral.toasty.Toasty;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.steamcrafted.loadtoast.LoadToast;

import org.json.JSONArray;
import org.json.JSONObject;

public class Login extends AppCompatActivity {

    private EditText username, password;
    private SQLiteDatabase sqLiteDatabase;
    private DbHandler dbHandler;
    private Cursor cursor;
    private LoadToast loading;
    private SharedPreferences pref;
    private int updateInterval = 5000;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A layout that fails to inflate is reported as a changed account type, and the activity
        // is asked to finish.
        try {
            setContentView(R.layout.login);
        } catch (Exception e) {
            e.printStackTrace();
            Toasty.error(Login.this, "jenis akun anda berubah, silahkan buka kembali aplikasi").show();
            finish();
        }

        // PencarianDataTagihan opens the same private preferences file; the success handler below
        // writes the user id and token into it.
        pref = getSharedPreferences("p4ms1_tkn0N", MODE_PRIVATE);

        dbHandler = new DbHandler(this);
        // The user insert runs on the database returned by the static DbHandler.initialize(),
        // which is called after a DbHandler is built with this context.
        sqLiteDatabase = DbHandler.initialize();

        username = findViewById(R.id.username);
        password = findViewById(R.id.password);

        loading = new LoadToast(this);
        loading.setBackgroundColor(Color.parseColor("#D3EBFD"));
        loading.setTextColor(Color.BLACK);
        loading.setProgressColor(getResources().getColor(R.color.colorPrimaryDark));
        loading.setTranslationY(250);
        loading.setText("loading...");
    }

    /**
     * Its View parameter fits the android:onClick signature. With no connected network no request
     * is sent, and exceptions while building the request are only printed.
     */
    public void login(View view) {

        if (isNetworkAvailable()) {

            try {
                cekLogin();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            Toasty.error(this, "tidak ada koneksi internet").show();
        }
    }

    /**
     * Credentials go as form parameters with no auth header. The method returns without waiting,
     * and the reply is handled by the callbacks below.
     */
    private void cekLogin() throws Exception {

        RequestParams params = new RequestParams();
        params.put("username", username.getText().toString());
        params.put("password", password.getText().toString());

        ServerClass.postNoHeader("api-auth/", params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                loading.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // A missing key or wrong type in the response, or a failed insert, throws here. The
                // user stays on the login screen and is told that the sign-in failed.
                try {

                    loading.hide();
                    // Every field is read before the insert, so a reply missing any of them throws
                    // and nothing is stored.
                    String token = response.getString("token");

                    JSONObject user = response.getJSONObject("user");

                    String id = user.getString("id");
                    String username = user.getString("username");
                    String email = user.getString("email");
                    String first_name = user.getString("first_name");
                    String last_name = user.getString("last_name");
                    // is_staff is saved as the text "true" or "false", while is_active and
                    // is_premium become 1 or 0; an active premium non-staff user is stored as
                    // "false", "1", "1".
                    boolean is_staff = user.getBoolean("is_staff");
                    boolean is_active = user.getBoolean("is_active");
                    final int id_active = is_active ? 1 : 0;
                    int desa_id = user.getInt("desa");
                    boolean is_premium = user.getBoolean("is_premium");
                    int id_premium = is_premium ? 1 : 0;

                    // The value array must follow the column order listed here; bound parameters
                    // keep quotes in names or tokens from breaking the statement.
                    sqLiteDatabase.execSQL("insert into user(id, username, first_name, last_name, email, is_staff, " +
                            "village_id, token, is_premium, is_active) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[]{
                            id, username, first_name, last_name, email, String.valueOf(is_staff), String.valueOf(desa_id), token, String.valueOf(id_premium), String.valueOf(id_active)
                    });

                    Toasty.success(Login.this, "selamat datang " + username).show();

                    pref.edit().putString("id_55rLg", id).commit();
                    pref.edit().putString("token", token).commit();

                    startActivity(new Intent(Login.this, HalamanUtama.class));
                    finish();

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toasty.error(Login.this, "gagal masuk, coba lagi").show();
                }
            }

            // The three onFailure overloads differ only in how the error body was parsed: raw text
            // here, a JSON array next, a JSON object last.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                loading.hide();
                Toasty.error(Login.this, "gagal menghubungi server").show();
                Log.e("error1", responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                loading.hide();
                Toasty.error(Login.this, "gagal menghubungi server").show();
                Log.e("error2", "" + errorResponse.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                loading.hide();
                Log.e("error3", "" + throwable.getMessage());

                // Only 408 is reported as a busy server, and status 0 (no reply at all) as a
                // server that could not be reached. Every other JSON error response is shown
                // as wrong credentials.
                if (statusCode == 408) {

                    Toasty.error(Login.this, "server sibuk, coba lagi").show();
                } else if (statusCode == 0) {

                    Toasty.error(Login.this, "gagal menghubungi server").show();
                } else {

                    Toasty.error(Login.this, "username atau password salah").show();
                }
            }
        });
    }

    /**
     * True only when Android reports an active network that is connected; no active network gives
     * null and so false. It says nothing about whether the server answers.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    /**
     * getPackageInfo throws NameNotFoundException when WhatsApp is not installed, and that alone
     * selects the error message instead of opening the link.
     */
    public void daftar(View v) {

        try {
            getPackageManager().getPackageInfo("com.whatsapp", 0);

            // %23 is the URL-encoded '#', so the prefilled text starts with a hashtag; a raw '#'
            // would start the URL fragment and cut the text off.
            String url = "https://api.whatsapp.com/send?phone=" + "+620000000000" + "&text=" + "%23registrasi_ixvora";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);

        } catch (PackageManager.NameNotFoundException e) {
            Toasty.error(this, "harap install aplikasi whatsapp").show();
        }
    }
}
