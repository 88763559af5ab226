/*
 * Records an expense: the user picks a date, picks a category loaded from the local
 * pengaturan_pengeluaran table, types an amount that is regrouped with commas while typing, and
 * adds a note. Saving first validates the fields. Async then inserts a row into
 * transaksi_pengeluaran with is_upload '0', and back on the UI thread uploadPengeluaran posts the
 * same values to the server when a network is up. The row's is_upload becomes '1' once the server
 * confirms its code. calTgl, nominalPengeluaran and the two category arrays are shared state: the
 * picker, text watcher and spinner fill them, and the save path reads them. A broadcast receiver
 * registered in onCreate and removed in onDestroy closes the screen on logout or version-update
 * actions.
 */
package com.ixvora.app;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.StringTokenizer;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.steamcrafted.loadtoast.LoadToast;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormPengeluaran extends AppCompatActivity {
    /**
     * Private preferences file; the save and upload paths read the user id and the auth token
     * ("token") from it.
     */
    private SharedPreferences pref;

    private EditText nominal, keterangan;
    private TextView tgl;
    private Spinner kategori;
    private Button btnSimpan;
    private ImageView btnCal;

    private LoadToast loading;
    /**
     * Selected expense date. It starts as the moment the activity was created, and only its year,
     * month and day are changed by the picker, so the saved timestamp keeps the creation time of
     * day.
     */
    private Calendar calTgl = Calendar.getInstance();

    /**
     * Parallel to sKategori: index i of both arrays holds row i of pengaturan_pengeluaran, and the
     * spinner position indexes idKategori to get the id that is stored.
     */
    private String[] idKategori;
    private String[] sKategori;
    private ArrayAdapter adpKategori;

    private DbHandler dbHandler;
    private SQLiteDatabase sqLiteDatabase;
    private Cursor cursor;

    /**
     * Whole-number amount kept in step with the amount field by the text watcher; the save path
     * reads this instead of reparsing the field. It keeps its last value when the field becomes
     * empty, and the required-amount validation blocks a save in that case.
     */
    private int nominalPengeluaran = 0;
    private AwesomeValidation validation;
    private Handler handler;
    private Runnable runnable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_pengeluaran);

        pref = getSharedPreferences("p4ms1_tkn0N", MODE_PRIVATE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        dbHandler = new DbHandler(FormPengeluaran.this);
        // One database handle serves the whole activity: category loading, code generation, the
        // background insert and the upload callback.
        sqLiteDatabase = dbHandler.initialize();

        nominal = findViewById(R.id.nominal);
        keterangan = findViewById(R.id.keterangan);
        tgl = findViewById(R.id.tgl);
        kategori = findViewById(R.id.kategori);
        btnCal = findViewById(R.id.btnCal);
        btnSimpan = findViewById(R.id.btnSimpan);

        // Shown in Async.onPreExecute and hidden in onPostExecute while the row is being written.
        loading = new LoadToast(FormPengeluaran.this);
        loading.setBackgroundColor(Color.parseColor("#D3EBFD"));
        loading.setTextColor(Color.BLACK);
        loading.setProgressColor(getResources().getColor(R.color.colorPrimaryDark));
        loading.setTranslationY(250);
        loading.setText("loading...");

        String paramTgl;
        // Builds a zero-padded dd/MM/yyyy label; Calendar.MONTH is 0-based, hence the +1, so day 5
        // with month index 2 becomes "05/03/" followed by the year.
        paramTgl = calTgl.get(Calendar.DAY_OF_MONTH) < 10 ? "0"+calTgl.get(Calendar.DAY_OF_MONTH) : String.valueOf(calTgl.get(Calendar.DAY_OF_MONTH));
        int bulan = (calTgl.get(Calendar.MONTH) + 1);
        paramTgl += "/" + (bulan < 10 ? "0"+bulan : String.valueOf(bulan)) + "/" + calTgl.get(Calendar.YEAR);

        // The label is for display only; the saved date is rebuilt from calTgl, not parsed back
        // from this text.
        tgl.setText(paramTgl);

        btnCal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The date listener passed here does nothing; the chosen date is read from the
                // dialog's picker when the PILIH button is pressed.
                final DatePickerDialog datePicker = new DatePickerDialog(FormPengeluaran.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                    }
                }, calTgl.get(Calendar.YEAR), calTgl.get(Calendar.MONTH), calTgl.get(Calendar.DAY_OF_MONTH));

                datePicker.setButton(DatePickerDialog.BUTTON_POSITIVE, "PILIH", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Calendar.set with year, month and day leaves the hour, minute and second
                        // of calTgl as they were.
                        calTgl.set(datePicker.getDatePicker().getYear(),
                                datePicker.getDatePicker().getMonth(),
                                datePicker.getDatePicker().getDayOfMonth());

                        String tmpTgl;
                        tmpTgl = calTgl.get(Calendar.DAY_OF_MONTH) < 10 ? "0"+calTgl.get(Calendar.DAY_OF_MONTH) : String.valueOf(calTgl.get(Calendar.DAY_OF_MONTH));
                        int bulan = (calTgl.get(Calendar.MONTH) + 1);
                        tmpTgl += "/" + (bulan < 10 ? "0"+bulan : String.valueOf(bulan)) + "/" + calTgl.get(Calendar.YEAR);
                        tgl.setText(tmpTgl);
                    }
                });

                datePicker.show();
            }
        });

        validation = new AwesomeValidation(ValidationStyle.BASIC);
        // The first two patterns only require at least one non-whitespace character; the note must
        // consist solely of letters, digits and whitespace.
        validation.addValidation(FormPengeluaran.this, R.id.tgl, "(?m)^\\s*\\S+[\\s\\S]*$", R.string.requiredTgl);
        validation.addValidation(FormPengeluaran.this, R.id.nominal, "(?m)^\\s*\\S+[\\s\\S]*$", R.string.requiredNominal);
        validation.addValidation(FormPengeluaran.this, R.id.keterangan, "[a-zA-Z0-9\\s]+", R.string.requiredAbjad);

        btnSimpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (kategori.getSelectedItemPosition() < 0) {
                    // No expense category has been synced, so there is none to save under.
                    Toasty.error(FormPengeluaran.this, "kategori pengeluaran tidak ditemukan").show();
                } else if (validation.validate()) {
                    // The "simpan" string selects the save branch in both doInBackground and
                    // onPostExecute.
                    new Async().execute("simpan");
                }
            }
        });

        // get Kategori
        cursor = sqLiteDatabase.rawQuery("select * from pengaturan_pengeluaran", null);
        // Arrays are sized to the row count; after each moveToNext, getPosition is the 0-based row
        // index, so row i fills slot i of both arrays.
        idKategori = new String[cursor.getCount()];
        sKategori = new String[cursor.getCount()];
        while (cursor.moveToNext()) {
            idKategori[cursor.getPosition()] = cursor.getString(cursor.getColumnIndex("id"));
            sKategori[cursor.getPosition()] = cursor.getString(cursor.getColumnIndex("name"));
        }

        // Spinner entries come from sKategori in the same order as idKategori, which keeps a
        // selected position valid for both arrays.
        adpKategori = new ArrayAdapter(this, R.layout.item_hitam_normal, sKategori);
        kategori.setAdapter(adpKategori);
        cursor.close();

        nominal.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // The listener is detached so the setText calls below do not re-enter
                    // afterTextChanged; it is attached again on both the normal and the exception
                    // path.
                    nominal.removeTextChangedListener(this);
                    String value = nominal.getText().toString();

                    if (value != null && !value.equals("")) {

                        // A leading dot becomes "0.", which formats back to "0." and parses to 0.
                        if (value.startsWith(".")) {
                            nominal.setText("0.");
                        }
                        // A leading zero not followed by a dot clears the field, so "05" becomes
                        // empty.
                        if (value.startsWith("0") && !value.startsWith("0.")) {
                            nominal.setText("");
                        }

                        // Commas from the previous formatting are stripped before regrouping:
                        // typing 5 after "1,234" gives "1,2345", then str "12345", then the
                        // displayed "12,345", and nominalPengeluaran 12345.
                        String str = nominal.getText().toString().replaceAll(",", "");
                        if (!value.equals(""))
                            nominal.setText(getDecimalFormattedString(str));
                        // setText moves the cursor to the start, so it is put back at the end for
                        // continued typing.
                        nominal.setSelection(nominal.getText().toString().length());
                        // The amount is whole rupiah: a fractional part such as "12.5" is dropped.
                        nominalPengeluaran = (int) Double.parseDouble(str);

                    }

                    nominal.addTextChangedListener(this);
                    return;

                } catch (Exception ex) {
                    // Input that is not a number (for example "1.2.3") makes parseDouble throw,
                    // and nominalPengeluaran keeps its previous value.
                    ex.printStackTrace();
                    nominal.addTextChangedListener(this);
                }
            }
        });

        // Paired with unregisterReceiver in onDestroy.
        registerEventReceiver();
    }

    /**
     * Returns the string with every comma removed, or the same string when it has none.
     */
    public static String trimCommaOfString(String string) {
        return !string.contains(",") ? string : string.replace(",", "");
    }

    /**
     * Groups the integer part in threes from the right with commas and appends any decimal part
     * after a dot: "1234567.89" gives "1,234,567.89".
     */
    public static String getDecimalFormattedString(String value) {
        StringTokenizer lst = new StringTokenizer(value, ".");
        String bagianBulat = value;
        String bagianDesimal = "";
        // StringTokenizer skips empty tokens, so "12." yields one token and stays whole here; only
        // the first two tokens are used, so "1.2.3" formats as "1.2".
        if (lst.countTokens() > 1) {
            bagianBulat = lst.nextToken();
            bagianDesimal = lst.nextToken();
        }
        String hasil = "";
        int i = 0;
        int j = -1 + bagianBulat.length();
        // A trailing dot is kept: "1234." skips the dot when grouping, and the result is "1,234.".
        if (bagianBulat.charAt(-1 + bagianBulat.length()) == '.') {
            j--;
            hasil = ".";
        }
        // The loop ends only through the return once every digit has been placed.
        for (int k = j; ; k--) {
            if (k < 0) {
                if (bagianDesimal.length() > 0)
                    hasil = hasil + "." + bagianDesimal;
                return hasil;
            }
            // Every third digit gets a comma before it, counting from the right.
            if (i == 3) {
                hasil = "," + hasil;
                i = 0;
            }
            hasil = bagianBulat.charAt(k) + hasil;
            i++;
        }
    }

    /**
     * Only the amount and note are cleared; the date and category stay for the next entry. The
     * empty text leaves nominalPengeluaran unchanged.
     */
    private void reset() {
        nominal.setText(null);
        keterangan.setText(null);
    }

    /**
     * Builds an expense code by joining, without padding, the year, month, day, hour, minute,
     * second, the local user id, the local expense count plus one, and a three-digit random
     * number. For month 3, day 4, 13:05:09, user 7, 12 existing rows and random 456, the year is
     * followed by "341359713456".
     */
    private String generateKodePengeluaran() {
        Calendar calendar = Calendar.getInstance();
        int date = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);

        int hh = calendar.get(Calendar.HOUR_OF_DAY);
        int mm = calendar.get(Calendar.MINUTE);
        int ss = calendar.get(Calendar.SECOND);

        // With no stored user id, String.valueOf gives "null", no row matches, and idPetugas
        // becomes 0.
        cursor = sqLiteDatabase.rawQuery("select * from user where id=?", new String[] {
                String.valueOf(pref.getString("id_55rLg", null))
        });
        int idPetugas = cursor.moveToNext() ? cursor.getInt(cursor.getColumnIndex("id")) : 0;
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select count(id) jml from transaksi_pengeluaran", null);
        // A count query always returns one row, so the code gets the number of existing rows plus
        // one.
        int jmlTransPeng = cursor.moveToNext() ? (cursor.getInt(cursor.getColumnIndex("jml"))+1) : 1;
        cursor.close();

        Random random = new Random();
        // nextInt(900) gives 0 to 899, so acak always has three digits, 100 to 999.
        int acak = random.nextInt(900) + 100;
        return year + "" + month + "" + date + "" + hh + "" + mm + "" + ss + "" + idPetugas + "" + jmlTransPeng + "" + acak;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar up arrow closes the form.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the expense row off the UI thread and carries the code and timestamp to onPostExecute
     * for the upload.
     */
    private class Async extends AsyncTask<String, Void, String> {
        boolean status = false;
        String kodePengeluaran;
        String tglPengeluaran;
        ArrayList kodeTagihans;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loading.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Only "simpan" does work; any other action returns with status false, and
            // onPostExecute ignores it.
            if (strings[0].equals("simpan")) {
                kodePengeluaran = generateKodePengeluaran();
                String tmpTgl, tmpBln, tmpJam, tmpMnt, tmpDtk;

                // generate date
                tmpTgl = calTgl.get(Calendar.DAY_OF_MONTH) < 10 ? "0"+calTgl.get(Calendar.DAY_OF_MONTH) : String.valueOf(calTgl.get(Calendar.DAY_OF_MONTH));
                int bulan = (calTgl.get(Calendar.MONTH) + 1);
                tmpBln = bulan < 10 ? "0"+bulan : String.valueOf(bulan);
                int jam = calTgl.get(Calendar.HOUR_OF_DAY);
                tmpJam = jam < 10 ? "0"+jam : String.valueOf(jam);
                int menit = calTgl.get(Calendar.MINUTE);
                tmpMnt = menit < 10 ? "0"+menit : String.valueOf(menit);
                int detik = calTgl.get(Calendar.SECOND);
                tmpDtk = detik < 10 ? "0"+detik : String.valueOf(detik);
                // Timestamp in yyyy-MM-dd HH:mm:ss form from calTgl, each part zero-padded except
                // the year.
                tglPengeluaran = calTgl.get(Calendar.YEAR) + "-" + tmpBln + "-" + tmpTgl + " " +
                        tmpJam + ":" + tmpMnt + ":" + tmpDtk;

                // is_upload "0" marks the row as not yet sent; the amount is stored as the string
                // of the int.
                sqLiteDatabase.execSQL("insert into transaksi_pengeluaran(" +
                        "kode_pengeluaran, created, total, catatan, pengaturan_id, petugas_id, is_upload" +
                        ") " +
                        "values(?, ?, ?, ?, ?, ?, ?)", new String[] {
                        kodePengeluaran,
                        tglPengeluaran,
                        String.valueOf(nominalPengeluaran),
                        keterangan.getText().toString(),
                        idKategori[kategori.getSelectedItemPosition()],
                        pref.getString("id_55rLg", null),
                        "0"
                });

                // Set only after execSQL returns, so a thrown insert never reports success.
                status = true;
            }
            return strings[0];
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("simpan")) {
                loading.hide();

                if (status) {
                    Toasty.success(FormPengeluaran.this, "berhasil menyimpan").show();
                    try {
                        // The upload reads the amount and note before reset() clears them, so
                        // these two calls must stay in this order.
                        uploadPengeluaran(kodePengeluaran, tglPengeluaran, nominalPengeluaran, keterangan.getText().toString(), idKategori[kategori.getSelectedItemPosition()], pref.getString("id_55rLg", null));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    reset();
                } else {
                    Toasty.error(FormPengeluaran.this, "gagal menyimpan").show();
                }
            }
        }
    }

    private static final int REQUEST_CODE_PHONE_STATE = 10;
    String IMEINumber;

    /**
     * True only when there is an active network that reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 10 is handled; the result is just reported in a toast.
        if (requestCode == REQUEST_CODE_PHONE_STATE) {
            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this,"Permission granted.",Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this,"Permission denied.",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the saved expense to the api-pengeluaran/ path, passing the stored token prefixed with
     * "Token ". With no network, nothing is sent and the row keeps is_upload '0'.
     */
    private void uploadPengeluaran(String kodePengeluaran, String created, int total, String catatan, String pengaturan, String petugas) throws Exception {
        if (isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            params.put("pengaturan", pengaturan);
            params.put("created", created);
            params.put("petugas", petugas);
            params.put("total", total);
            params.put("catatan", catatan);
            params.put("kode_pengeluaran", kodePengeluaran);
            params.put("upload_from", "mobile-");

            ServerClass.post("Token " + pref.getString("token", null), "api-pengeluaran/", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    Log.i("upload_pengeluaran", "upload pengeluaran");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        Log.i("res_upload_peng", response.toString());
                        // The row is marked uploaded by the code the server sends back; a missing
                        // or false is_uploaded leaves it at '0', and a missing key throws into the
                        // catch below.
                        if (response.getBoolean("is_uploaded")) {
                            String kodeReturn = response.getString("kode_pengeluaran");

                            sqLiteDatabase.execSQL("update transaksi_pengeluaran set is_upload='1' where kode_pengeluaran=?", new String[] {
                                    kodeReturn
                            });
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // All three failure callbacks only log, so the row stays at is_upload '0'.
                    Log.e("ggl_up_pengel1", statusCode + ", " + responseString);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("ggl_up_pengel2", String.valueOf(statusCode));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("ggl_up_pengel3", String.valueOf(statusCode));
                }
            });
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both the logout and the version-update actions close this form.
            String aksi = intent.getAction();
            if (aksi.equals("com.ixvora.app.LOGOUT")) {
                finish();
            }
            else if (aksi.equals("com.ixvora.app.UPDATE_VERSI")) {
                finish();
            }
        }
    };

    private void registerEventReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixvora.app.UPDATE_VERSI");
        intentFilter.addAction("com.ixvora.app.LOGOUT");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that onCreate registered through registerEventReceiver.
        unregisterReceiver(broadcastReceiver);
    }
}
