/*
 * Shows a list of bills (transaksi_tagihan rows joined with subscription, member, type and
 * water-meter names) for a date range the user picks, with an optional filter on the start of the
 * member name. onCreate opens the shared encrypted database and reads the receipt title once. It
 * wires two date dialogs that write a display string into the text fields and a yyyy-MM-dd string
 * into sTglDari and sTglSampai. prosesView and the filter field's search action start an Async
 * task, which queries off the main thread, refills itemDataTagihans on the main thread and then
 * notifies the adapter. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, closes the screen on logout or version-update broadcasts.
 */
package com.ixvora.app;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.steamcrafted.loadtoast.LoadToast;

public class DataTagihan extends AppCompatActivity{

    private RecyclerView listData;
    private DbHandler dbHandler;
    /**
     * Shared handle returned by DbHandler.initialize; this activity closes only the cursors it
     * opens on it, never the database itself.
     */
    private SQLiteDatabase sqLiteDatabase;
    /**
     * Used only in onCreate for the pengaturan_nota lookup; Async declares its own cursor field
     * that shadows this one.
     */
    private Cursor cursor;
    private EditText tglDari, tglSampai;
    private ImageView btnCal1, btnCal2;
    /**
     * Hold the last date confirmed in each picker; both dialogs open on the current date because
     * they are built from these fresh calendars.
     */
    private Calendar calDari, calSampai;
    private DatePickerDialog dpDari, dpSampai;
    private AwesomeValidation validation;
    private SharedPreferences pref;

    private List<ItemDataTagihan> itemDataTagihans;
    private AdapterDataTagihan adapterDataTagihan;
    private LoadToast loading;
    /**
     * sTglDari and sTglSampai hold the picked dates as yyyy-MM-dd strings placed into the SQL
     * range; sTglDari starts null and sTglSampai empty until a date is confirmed. namaPams is the
     * receipt title copied into every list item.
     */
    private String sTglDari, sTglSampai = "", namaPams;

    private FloatingActionButton fabFilter;
    private LinearLayout panelFilter;
    private EditText filterPelanggan;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_list_with_filter);
        
        pref = getSharedPreferences("p4ms1_tkn0N", MODE_PRIVATE);
        
        // Constructing DbHandler sets its static context and loads the SQLCipher libraries, both
        // of which initialize needs before it can open the database.
        dbHandler = new DbHandler(this);
        sqLiteDatabase = dbHandler.initialize();
        
        tglDari = findViewById(R.id.tglDari);
        tglSampai = findViewById(R.id.tglSmpai);
        btnCal1 = findViewById(R.id.btnCal1);
        btnCal2 = findViewById(R.id.btnCal2);
        listData = findViewById(R.id.listData);
        calDari = Calendar.getInstance();
        calSampai = Calendar.getInstance();

        fabFilter = findViewById(R.id.fabFilter);
        panelFilter = findViewById(R.id.panelFilter);
        filterPelanggan = findViewById(R.id.filterPelanggan);

        // The filter button stays hidden until a query returns rows; onPostExecute decides when to
        // show it.
        fabFilter.hide();
        fabFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the previous filter text, opens the filter panel and raises the keyboard
                // for it; the button hides itself while the panel is open, and hideFilter reverses
                // each of these steps.
                filterPelanggan.setText(null);
                panelFilter.setVisibility(View.VISIBLE);
                filterPelanggan.requestFocus();
                fabFilter.hide();
                // Focus was just requested on filterPelanggan, so the focused view is normally
                // that field.
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(view, 0);
                }
            }
        });

        // Only the first row of pengaturan_nota is read. With no rows the fallback title is used;
        // with a first row whose judul is empty, namaPams is left as it was.
        cursor = sqLiteDatabase.rawQuery("select * from pengaturan_nota", null);
        if (cursor.moveToNext()) {
            if (cursor.getString(cursor.getColumnIndex("judul")).length() > 0) {
                namaPams = cursor.getString(cursor.getColumnIndex("judul"));
            }
        } else {
            namaPams = "KEDAI PAMS";
        }

        cursor.close();

        // The date-set listener does nothing; the chosen date is read from the picker inside the
        // positive button handler instead.
        dpDari = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

            }
        }, calDari.get(Calendar.YEAR), calDari.get(Calendar.MONTH), calDari.get(Calendar.DAY_OF_MONTH));
        dpDari.setTitle("DARI TANGGAL");
        // Back and outside touches do not close the dialog, so it is left only through its
        // buttons.
        dpDari.setCancelable(false);
        dpDari.setCanceledOnTouchOutside(false);
        // Replaces the default positive button so the picker's current values are copied into
        // calDari before formatting.
        dpDari.setButton(DialogInterface.BUTTON_POSITIVE, "pilih", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                calDari.set(dpDari.getDatePicker().getYear(),
                        dpDari.getDatePicker().getMonth(),
                        dpDari.getDatePicker().getDayOfMonth());
                // Calendar months are zero-based, hence the +1; month and day are zero-padded to
                // two digits. Example: year Y, month index 2, day 5 give sTglDari "Y-03-05" and
                // the field text "05/03/Y".
                int tahun = calDari.get(Calendar.YEAR);
                int blnTmp = calDari.get(Calendar.MONTH) + 1;
                String bulan = "";
                if(blnTmp<=9) {
                    bulan = "0" + blnTmp;
                }else {
                    bulan = String.valueOf(blnTmp);
                }
                int hariTmp = calDari.get(Calendar.DAY_OF_MONTH);
                String hari = "";
                if(hariTmp<=9) {
                    hari = "0" + hariTmp;
                }else {
                    hari = String.valueOf(hariTmp);
                }
                // The yyyy-MM-dd form is what the query compares with date(created); the
                // dd/MM/yyyy form is only shown to the user and checked by validation.
                sTglDari = tahun + "-" + bulan + "-" + hari;
                tglDari.setText(hari +"/" + bulan +"/" +tahun);

                dpDari.dismiss();
            }
        });

        dpSampai = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

            }
        }, calSampai.get(Calendar.YEAR), calSampai.get(Calendar.MONTH), calSampai.get(Calendar.DAY_OF_MONTH));
        dpSampai.setTitle("SAMPAI TANGGAL");
        dpSampai.setCancelable(false);
        dpSampai.setCanceledOnTouchOutside(false);
        // Same flow as the start-date dialog, but it writes calSampai and sTglSampai; the end date
        // is inclusive because the query uses BETWEEN.
        dpSampai.setButton(DialogInterface.BUTTON_POSITIVE, "pilih", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                calSampai.set(dpSampai.getDatePicker().getYear(),
                        dpSampai.getDatePicker().getMonth(),
                        dpSampai.getDatePicker().getDayOfMonth());
                int tahun = calSampai.get(Calendar.YEAR);
                int blnTmp = calSampai.get(Calendar.MONTH) + 1;
                String bulan = "";
                if(blnTmp<=9) {
                    bulan = "0" + blnTmp;
                }else {
                    bulan = String.valueOf(blnTmp);
                }
                int hariTmp = calSampai.get(Calendar.DAY_OF_MONTH);
                String hari = "";
                if(hariTmp<=9) {
                    hari = "0" + hariTmp;
                }else {
                    hari = String.valueOf(hariTmp);
                }
                sTglSampai = tahun + "-" + bulan + "-" + hari;
                tglSampai.setText(hari +"/" + bulan +"/" +tahun);

                dpSampai.dismiss();
            }
        });
        
        btnCal1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dpDari.show();
            }
        });

        btnCal2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dpSampai.show();
            }
        });
        
        // Each pattern needs at least one non-whitespace character, so validate() fails while
        // either date field is empty.
        validation = new AwesomeValidation(ValidationStyle.BASIC);
        validation.addValidation(this, R.id.tglDari, "(?m)^\\s*\\S+[\\s\\S]*$", R.string.requiredTglDari);
        validation.addValidation(this, R.id.tglSmpai, "(?m)^\\s*\\S+[\\s\\S]*$", R.string.requiredTglSampai);

        loading = new LoadToast(this);
        loading.setBackgroundColor(Color.parseColor("#D3EBFD"));
        loading.setTextColor(Color.BLACK);
        loading.setProgressColor(getResources().getColor(R.color.colorPrimaryDark));
        loading.setTranslationY(250);
        loading.setText("loading...");

        // Async clears and refills this same list object and then notifies the adapter, instead of
        // handing the adapter a new list.
        itemDataTagihans = new ArrayList<>();
        adapterDataTagihan = new AdapterDataTagihan(this, itemDataTagihans);
        listData.setAdapter(adapterDataTagihan);

        filterPelanggan.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a query: a non-empty name runs the name
                // filter, an empty one reloads the whole date range. Returning false lets the
                // default editor-action handling go on.
                if(actionId==EditorInfo.IME_ACTION_SEARCH){
                    if(filterPelanggan.getText().toString().length()>0) {
                        new Async().execute("filter");
                    }else {
                        new Async().execute("view");
                    }
                }
                return false;
            }
        });

        registerEventReceiver();
    }

    /**
     * Hides the keyboard and the filter panel and brings back the filter button; the query is not
     * rerun, so the list keeps the last filtered result.
     */
    public void hideFilter(View v) {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        panelFilter.setVisibility(View.GONE);
        fabFilter.show();
    }

    /**
     * Runs the date-range query only when both date fields pass validation.
     */
    public void prosesView(View v) {
        if(validation.validate()) {
            new Async().execute("view");
        }
    }

    /**
     * The query runs off the main thread, and the result list is filled in onPostExecute on the
     * main thread. The task's own cursor field carries the result between the two.
     */
    private class Async extends AsyncTask<String, Void, String> {
        // Each task keeps its own cursor, so a second load cannot replace or close the one
        // that this task's onPostExecute reads.
        private Cursor cursor;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before the query starts; onPostExecute hides it.
            loading.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String flg = "";
            if(params[0].equals("view")) {
                cursor = sqLiteDatabase.rawQuery("select m.name member, m.hp, alamat, mt.name tipe, " +
                        "mw.name watermeter, ml.nomor, t.* " +
                        "from transaksi_tagihan t join member_langganan ml on t.member_id=ml.id " +
                        "join master_tipe mt on ml.tipe_id=mt.id " +
                        "join master_watermeter mw on ml.watermeter_id=mw.id " +
                        "join member_profile m on ml.member_id=m.id " +
                        " where date(created) BETWEEN '"+sTglDari+"' and '"+sTglSampai+"' order by t.created", null);

                flg = "view";
            }
            else if(params[0].equals("filter")) {
                cursor = sqLiteDatabase.rawQuery("select m.name member, m.hp, alamat, " +
                                "mt.name tipe, mw.name watermeter, ml.nomor, t.* " +
                        "from transaksi_tagihan t join member_langganan ml on t.member_id=ml.id " +
                        "join master_tipe mt on ml.tipe_id=mt.id " +
                        "join master_watermeter mw on ml.watermeter_id=mw.id " +
                        "join member_profile m on ml.member_id=m.id " +
                        " where m.name like ? || '%' and date(created) BETWEEN '"+sTglDari+"' and '"+sTglSampai+"' order by t.created", new String[] {filterPelanggan.getText().toString()});

                flg = "view";
            }
            return flg;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            loading.hide();

            if(s.equals("view")) {
                // An empty result shows a warning, empties the list and hides the filter button.
                if(cursor.getCount()==0) {
                    Toasty.warning(DataTagihan.this, "data tidak ditemukan").show();
                    itemDataTagihans.clear();
                    adapterDataTagihan.notifyDataSetChanged();
                    fabFilter.hide();
                }else {
                    // The filter button appears only while the filter panel is hidden, so it does
                    // not show over an open panel.
                    if(!panelFilter.isShown()) {
                        fabFilter.show();
                    }
                    itemDataTagihans.clear();
                    while (cursor.moveToNext()) {
                        // Each row becomes one item, and most text values get a " : " prefix. The
                        // total is beban + price + pajak + servis read as ints, for example 5000 +
                        // 20000 + 1000 + 500 = 26500, formatted by Formatter.toIdr after "Rp. ".
                        // paid is passed as a raw int, and hp and namaPams without a prefix.
                        itemDataTagihans.add(new ItemDataTagihan(cursor.getString(cursor.getColumnIndex("kode_tagihan")),
                                cursor.getString(cursor.getColumnIndex("nomor")),
                                " : " + cursor.getString(cursor.getColumnIndex("member")),
                                " : " + cursor.getString(cursor.getColumnIndex("alamat")),
                                " : " + cursor.getString(cursor.getColumnIndex("tipe")),
                                " : " + cursor.getString(cursor.getColumnIndex("watermeter")),
                                " : " + cursor.getString(cursor.getColumnIndex("meteran_sebelumnya")),
                                " : " + cursor.getString(cursor.getColumnIndex("meteran_sekarang")),
                                " : " + cursor.getString(cursor.getColumnIndex("qty")) + " m3",
                                " : " + cursor.getString(cursor.getColumnIndex("beban")),
                                " : " + Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("price"))),
                                " : " +cursor.getString(cursor.getColumnIndex("pajak")),
                                " : " +cursor.getString(cursor.getColumnIndex("servis")),
                                "Rp. " + Formatter.toIdr((
                                        cursor.getInt(cursor.getColumnIndex("beban"))
                                    + cursor.getInt(cursor.getColumnIndex("price"))
                                    + cursor.getInt(cursor.getColumnIndex("pajak"))
                                    + cursor.getInt(cursor.getColumnIndex("servis")))),
                                cursor.getInt(cursor.getColumnIndex("paid")),
                                cursor.getString(cursor.getColumnIndex("hp")),
                                namaPams,
                                " : " + Formatter.formatDateMonth(cursor.getString(cursor.getColumnIndex("created"))
                        )));
                    }

                    adapterDataTagihan.notifyDataSetChanged();
                }

                // Closes this task's cursor once the rows are copied; both the empty and the
                // non-empty branch reach this.
                cursor.close();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow closes this screen.
        if(item.getItemId()==android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Either of the two registered actions finishes this screen.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action =intent.getAction();

            if(action.equals("com.ixvora.app.LOGOUT")) {
                finish();
            }
            else if(action.equals("com.ixvora.app.UPDATE_VERSI")) {
                finish();
            }
        }
    };

    private void registerEventReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixvora.app.UPDATE_VERSI");
        filter.addAction("com.ixvora.app.LOGOUT");
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives as long as
        // the activity.
        registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }
}
