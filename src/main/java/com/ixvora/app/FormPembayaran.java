/*
 * Takes a payment in two steps that share state held in the activity's fields. cari resets that
 * state and looks up the subscription by meter number through inner joins. It then collects the
 * unpaid bills into parallel lists of codes and amounts, with a running total, a summary card and
 * a detail grid. bayar acts only when cari left a meter number behind and the entered amount
 * covers the total. It hands the receipt data to PreviewTiket through static fields and closes the
 * form. onCreate and onDestroy register and unregister the broadcast receiver as a pair.
 */
package com.ixvora.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;

import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Form for taking a payment. cari finds the subscription by its meter number and lists its unpaid
 * bills with their total; bayar writes one pembayaran row per unpaid bill (is_upload '0'), marks
 * the bills paid and opens the receipt in PreviewTiket.
 */
public class FormPembayaran extends AppCompatActivity {
    private SQLiteDatabase sqLiteDatabase;
    private DbHandler dbHandler;
    /**
     * One cursor field serves every query; each query's cursor is closed before the field is
     * reassigned or the method ends.
     */
    private Cursor cursor;
    private EditText nomorMeter, noRef, nominal;
    private Spinner jenisBayar;
    private RecyclerView listData, listDetailTagihan;
    private AwesomeValidation validation;

    private List<ItemCariPembayaran> itemCariPembayarans;
    /**
     * Backs the summary card; cari clears it first, so it holds at most one item.
     */
    private AdapterCariPembayaran adapterCariPembayaran;
    private ArrayList<String> sJenisBayarId, sJenisBayar;

    /**
     * The meter number found by cari and its unpaid bills, oldest first, with their amounts.
     */
    private String nomor;
    private ArrayList<String> kodeTagihans = new ArrayList<>();
    private ArrayList<Integer> jmlTagihans = new ArrayList<>();
    private int totalTagihan = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_pembayaran);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        dbHandler = new DbHandler(this);
        // The handle returned by initialize is used for every read and write in this form; the
        // DbHandler is built first with this activity as context.
        sqLiteDatabase = DbHandler.initialize();

        nomorMeter = findViewById(R.id.nomorMeter);
        noRef = findViewById(R.id.noRef);
        nominal = findViewById(R.id.nominal);
        jenisBayar = findViewById(R.id.jenisBayar);
        listData = findViewById(R.id.listData);
        listDetailTagihan = findViewById(R.id.listDetailTagihan);

        itemCariPembayarans = new ArrayList<>();
        adapterCariPembayaran = new AdapterCariPembayaran(this, itemCariPembayarans);
        listData.setAdapter(adapterCariPembayaran);
        // The watcher formats the amount as it is typed; bayar strips the separators with
        // trimCommaOfString before parsing.
        nominal.addTextChangedListener(new NumberTextWatcherForThousand(nominal));

        // Both lists are filled in the same loop, so the spinner position picks the id.
        sJenisBayarId = new ArrayList<>();
        sJenisBayar = new ArrayList<>();
        cursor = sqLiteDatabase.rawQuery("select * from jenis_bayar", null);
        while (cursor.moveToNext()) {
            sJenisBayarId.add(cursor.getString(cursor.getColumnIndex("id")));
            sJenisBayar.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        cursor.close();
        jenisBayar.setAdapter(new ArrayAdapter<>(this, R.layout.item_hitam_normal, sJenisBayar));

        validation = new AwesomeValidation(ValidationStyle.BASIC);
        // The pattern only demands a non-blank entry; whether the amount covers the bills is
        // checked in bayar.
        validation.addValidation(this, R.id.nominal, "(?m)^\\s*\\S+[\\s\\S]*$", R.string.requiredNominal);

        registerEventReceiver();
    }

    public void cari(View view) {
        // Everything is reset before the lookup, so a failed search leaves nomor null and bayar
        // refuses to run.
        nomor = null;
        kodeTagihans.clear();
        jmlTagihans.clear();
        totalTagihan = 0;
        itemCariPembayarans.clear();
        List<ClassItemDetailTagihan> details = new ArrayList<>();

        // Inner joins mean a subscription whose tipe, watermeter or member profile row is absent
        // is reported as not found; only the first matching row is read.
        cursor = sqLiteDatabase.rawQuery("select ml.id, ml.nomor, mt.name name_tipe, mw.name name_watermeter, mp.name, mp.hp " +
                "from member_langganan ml join master_tipe mt on ml.tipe_id=mt.id join master_watermeter mw on ml.watermeter_id=mw.id " +
                "join member_profile mp on ml.member_id=mp.id where ml.nomor=?", new String[]{nomorMeter.getText().toString().trim()});
        if (!cursor.moveToNext()) {
            Toasty.error(this, "nomor meter tidak ditemukan").show();
        } else if (cursor.isNull(cursor.getColumnIndex("id"))) {
            // Not uploaded yet: it has no server id, so it has no bills either.
            Toasty.error(this, "langganan belum tersinkron").show();
        } else {
            String idLangganan = cursor.getString(cursor.getColumnIndex("id"));
            String tipe = cursor.getString(cursor.getColumnIndex("name_tipe")) + " / " + cursor.getString(cursor.getColumnIndex("name_watermeter"));
            String hp = cursor.getString(cursor.getColumnIndex("hp"));
            String nama = cursor.getString(cursor.getColumnIndex("name"));
            String nomorDitemukan = cursor.getString(cursor.getColumnIndex("nomor"));
            cursor.close();

            // Unpaid bills, oldest first. jml_tagihan adds beban, price, pajak and servis for each
            // bill, and bulan is the created month written as mm-yyyy.
            cursor = sqLiteDatabase.rawQuery("select kode_tagihan, qty, created, strftime('%m-%Y', created) bulan, " +
                    "beban+price+pajak+servis jml_tagihan from transaksi_tagihan where member_id=? and paid=0 order by created",
                    new String[]{idLangganan});
            int totalQty = 0;
            String tglTertua = null;
            while (cursor.moveToNext()) {
                int jml = cursor.getInt(cursor.getColumnIndex("jml_tagihan"));
                int qty = cursor.getInt(cursor.getColumnIndex("qty"));
                // Rows come oldest first, so the first created value seen is the earliest unpaid
                // date shown on the card.
                if (tglTertua == null) tglTertua = cursor.getString(cursor.getColumnIndex("created"));
                kodeTagihans.add(cursor.getString(cursor.getColumnIndex("kode_tagihan")));
                jmlTagihans.add(jml);
                details.add(new ClassItemDetailTagihan(cursor.getString(cursor.getColumnIndex("bulan")),
                        cursor.getString(cursor.getColumnIndex("kode_tagihan")), qty, jml));
                // Example: bills of 15000 and 20000 make totalTagihan 35000, shown as "Rp.
                // 35.000".
                totalTagihan += jml;
                totalQty += qty;
            }
            // nomor is set only when unpaid bills exist, so a subscription with nothing owed still
            // cannot be paid.
            if (kodeTagihans.isEmpty()) {
                Toasty.info(this, "tidak ada tagihan yang belum dibayar").show();
            } else {
                nomor = nomorDitemukan;
                itemCariPembayarans.add(new ItemCariPembayaran(tipe, hp, nama, Formatter.formatDateMonth(tglTertua),
                        "Rp. " + Formatter.toIdr(totalTagihan), totalQty + " m3"));
            }
        }
        // Closes the bill query, or the lookup cursor when the search stopped early.
        cursor.close();
        adapterCariPembayaran.notifyDataSetChanged();
        // The grid is rebuilt on every search and is empty when nothing was found, so details of
        // an earlier meter do not linger.
        listDetailTagihan.setAdapter(new GridAdapterDetailTagihan(this, details.toArray(new ClassItemDetailTagihan[0])));
    }

    public void bayar(View view) {
        if (nomor == null) {
            Toasty.error(this, "tidak ada tagihan yang dibayar").show();
            return;
        }
        if (!validation.validate()) {
            return;
        }
        int totalBayar = Integer.parseInt(NumberTextWatcherForThousand.trimCommaOfString(nominal.getText().toString()));
        // Example: with a total of 35000, an entry of 30000 is rejected and an entry of 50000 is
        // accepted.
        if (totalBayar < totalTagihan) {
            Toasty.error(this, "nominal kurang dari total tagihan Rp. " + Formatter.toIdr(totalTagihan)).show();
            return;
        }

        // One timestamp for all rows of this payment, in a format whose text order matches time
        // order.
        String created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
        String idJenisBayar = sJenisBayarId.get(jenisBayar.getSelectedItemPosition());
        // Each bill gets its own row with its own amount in total_harga, while total_bayar repeats
        // the whole entered amount; paying 50000 for two bills writes 50000 on both rows.
        for (int i = 0; i < kodeTagihans.size(); i++) {
            sqLiteDatabase.execSQL("insert into pembayaran(is_upload, tagihan, created, total_harga, total_bayar, jenis_bayar, no_refrensi) " +
                    "values(?, ?, ?, ?, ?, ?, ?)", new Object[]{"0", kodeTagihans.get(i), created, jmlTagihans.get(i), totalBayar,
                    idJenisBayar, noRef.getText().toString().trim()});
            // paid=1 keeps the bill out of the next cari's unpaid query.
            sqLiteDatabase.execSQL("update transaksi_tagihan set paid=? where kode_tagihan=?", new Object[]{1, kodeTagihans.get(i)});
        }
        Toasty.success(this, "pembayaran berhasil disimpan").show();

        // PreviewTiket reads the receipt's meter and bills from its statics.
        PreviewTiket.idMeteran = nomor;
        // A copy, so the list handed over is separate from this activity's list.
        PreviewTiket.kodeTagihans = new ArrayList<>(kodeTagihans);
        startActivity(new Intent(this, PreviewTiket.class));
        // Closing the form means going back from the receipt does not return to bills that are
        // already paid.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void registerEventReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixvora.app.UPDATE_VERSI");
        intentFilter.addAction("com.ixvora.app.LOGOUT");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Logout and version-update broadcasts both close the form.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the two actions below, so getAction is not null here.
            String aksi = intent.getAction();
            if (aksi.equals("com.ixvora.app.LOGOUT")) {
                finish();
            } else if (aksi.equals("com.ixvora.app.UPDATE_VERSI")) {
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so broadcasts stop reaching this activity once
        // it is destroyed.
        unregisterReceiver(broadcastReceiver);
    }
}
