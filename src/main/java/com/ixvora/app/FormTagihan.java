/*
 * Records a new bill from a meter reading in two steps that share the activity's fields. cari
 * resets idLangganan, finds the subscription by meter number and keeps its tipe and watermeter
 * ids. It takes the previous reading from the latest bill, or from the starting reading when there
 * is none. simpan refuses to run until cari has succeeded, then derives the usage from that
 * reading. It prices the usage from the tier table, the watermeter's service fee and the tax
 * table, and inserts the bill. After saving, it runs cari again so the card shows the new reading
 * as the last one.
 */
package com.ixvora.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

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
import java.util.Random;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Form for a new bill from a meter reading. cari finds the subscription by its meter number and
 * shows its last reading; simpan computes the bill from the price tier of its tipe, the service
 * fee of its watermeter and the tax, and saves it unpaid with is_upload '0' for the service.
 */
public class FormTagihan extends AppCompatActivity {
    /**
     * Supplies the value written to admin_id, which is also placed inside each generated bill
     * code.
     */
    private SharedPreferences pref;
    private SQLiteDatabase sqLiteDatabase;
    private DbHandler dbHandler;
    private Cursor cursor;
    private EditText nomorMeter, meterSekarang;
    private RecyclerView listData;
    private AwesomeValidation validation;

    private List<ItemHasilPencarian> itemHasilPencarians;
    private AdapterHasilPencarian adapterHasilPencarian;

    /**
     * The subscription found by cari. idLangganan stays null until a search succeeds.
     */
    private String idLangganan, tipeId, watermeterId;
    /**
     * Starts as the subscription's stanawal and is replaced by the latest bill's meteran_sekarang
     * when one exists.
     */
    private int meteranSebelumnya;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_tagihan);
        pref = getSharedPreferences("p4ms1_tkn0N", Context.MODE_PRIVATE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        dbHandler = new DbHandler(this);
        sqLiteDatabase = DbHandler.initialize();

        nomorMeter = findViewById(R.id.nomorMeter);
        meterSekarang = findViewById(R.id.meterSekarang);
        listData = findViewById(R.id.listData);

        itemHasilPencarians = new ArrayList<>();
        adapterHasilPencarian = new AdapterHasilPencarian(this, itemHasilPencarians);
        listData.setAdapter(adapterHasilPencarian);

        validation = new AwesomeValidation(ValidationStyle.BASIC);
        // Digits only, so the parse in simpan sees a plain number with no separators.
        validation.addValidation(this, R.id.meterSekarang, "[0-9]+", R.string.requiredMeterSekarang);

        registerEventReceiver();
    }

    public void cari(View view) {
        idLangganan = null;
        itemHasilPencarians.clear();
        // Also selects tipe_id, watermeter_id and stanawal, which simpan needs for pricing and
        // usage; the inner joins drop a subscription missing any joined row.
        cursor = sqLiteDatabase.rawQuery("select ml.id, ml.nomor, ml.tipe_id, ml.watermeter_id, ml.stanawal, mt.name name_tipe, " +
                "mw.name name_watermeter, mp.name, mp.hp from member_langganan ml join master_tipe mt on ml.tipe_id=mt.id " +
                "join master_watermeter mw on ml.watermeter_id=mw.id join member_profile mp on ml.member_id=mp.id where ml.nomor=?",
                new String[]{nomorMeter.getText().toString().trim()});
        if (!cursor.moveToNext()) {
            Toasty.error(this, "nomor meter tidak ditemukan").show();
        } else if (cursor.isNull(cursor.getColumnIndex("id"))) {
            // A bill carries the subscription's server id, which one not uploaded yet lacks.
            Toasty.error(this, "langganan belum tersinkron").show();
        } else {
            idLangganan = cursor.getString(cursor.getColumnIndex("id"));
            tipeId = cursor.getString(cursor.getColumnIndex("tipe_id"));
            watermeterId = cursor.getString(cursor.getColumnIndex("watermeter_id"));
            meteranSebelumnya = cursor.getInt(cursor.getColumnIndex("stanawal"));
            // The last field is left empty here and is filled at the end of this branch with the
            // last reading.
            itemHasilPencarians.add(new ItemHasilPencarian(
                    cursor.getString(cursor.getColumnIndex("name_tipe")) + " / " + cursor.getString(cursor.getColumnIndex("name_watermeter")),
                    cursor.getString(cursor.getColumnIndex("hp")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getString(cursor.getColumnIndex("nomor")), ""));
            cursor.close();

            // The previous reading is the current reading of the latest bill, or the starting
            // reading when the subscription has no bill yet.
            cursor = sqLiteDatabase.rawQuery("select meteran_sekarang from transaksi_tagihan where member_id=? order by created desc limit 1",
                    new String[]{idLangganan});
            if (cursor.moveToNext()) {
                meteranSebelumnya = cursor.getInt(cursor.getColumnIndex("meteran_sekarang"));
            }
            // Example: a latest bill with meteran_sekarang 120 shows "meter terakhir 120 m3".
            itemHasilPencarians.get(0).itemJumlahMeteran = "meter terakhir " + meteranSebelumnya + " m3";
        }
        // Closes the latest-bill query, or the lookup cursor when the search stopped early.
        cursor.close();
        adapterHasilPencarian.notifyDataSetChanged();
    }

    public void simpan(View view) {
        if (idLangganan == null) {
            Toasty.error(this, "cari nomor meter terlebih dahulu").show();
            return;
        }
        if (!validation.validate()) {
            return;
        }
        int sekarang = Integer.parseInt(meterSekarang.getText().toString());
        // Example: a previous reading of 120 and a current one of 135 give qty 15; an equal
        // reading gives 0, which is allowed and makes price 0.
        int qty = sekarang - meteranSebelumnya;
        if (qty < 0) {
            Toasty.error(this, "meter sekarang lebih kecil dari meter sebelumnya").show();
            return;
        }

        // Both tier bounds are inclusive; a tier with minqty 11, maxqty 20 and harga 3000 matches
        // qty 15, and only the first matching row is used.
        cursor = sqLiteDatabase.rawQuery("select harga, tarif_dasar from pengaturan_harga where tipemember_id=? and minqty<=? and maxqty>=?",
                new String[]{tipeId, String.valueOf(qty), String.valueOf(qty)});
        if (!cursor.moveToNext()) {
            cursor.close();
            Toasty.error(this, "harga untuk pemakaian " + qty + " m3 belum diatur").show();
            return;
        }
        // Usage is charged per unit, while tarif_dasar is a flat charge stored as beban; 15 units
        // at 3000 give a price of 45000.
        int price = qty * cursor.getInt(cursor.getColumnIndex("harga"));
        int beban = cursor.getInt(cursor.getColumnIndex("tarif_dasar"));
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select price from pengaturan_pemeliharaan where watermeter_id=?", new String[]{watermeterId});
        // A watermeter without a maintenance setting pays no service fee.
        int servis = cursor.moveToNext() ? cursor.getInt(cursor.getColumnIndex("price")) : 0;
        cursor.close();

        cursor = sqLiteDatabase.rawQuery("select nominal from pengaturan_pajak", null);
        // Only the first row of pengaturan_pajak is read, and its nominal is added as a fixed
        // amount, not a rate; with no row the tax is 0.
        int pajak = cursor.moveToNext() ? cursor.getInt(cursor.getColumnIndex("nominal")) : 0;
        cursor.close();

        // This format sorts as text in time order, which cari's order by created relies on to find
        // the latest bill.
        String created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
        // paid and is_upload start at '0': the service uploads the bill, a payment marks it paid.
        sqLiteDatabase.execSQL("insert into transaksi_tagihan(kode_tagihan, meteran_sebelumnya, meteran_sekarang, qty, created, beban, " +
                "price, pajak, servis, paid, member_id, bukti, lokasi_bukti, is_upload, admin_id) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{generateKodeTagihan(), meteranSebelumnya, sekarang, qty, created, beban, price, pajak, servis, 0,
                        idLangganan, "", "", 0, pref.getString("id_55rLg", null)});

        // Example: beban 10000, price 45000, pajak 2000 and servis 5000 total 62000, shown as "Rp.
        // 62.000".
        Toasty.success(this, "berhasil menyimpan tagihan Rp. " + Formatter.toIdr(beban + price + pajak + servis)).show();
        meterSekarang.setText(null);
        // The meter number field is left as it is, so cari finds the same subscription, reads the
        // new bill as the latest and updates meteranSebelumnya.
        cari(view);
    }

    /**
     * Made the way FormPengeluaran makes its code: date and time, staff id, bill count + 1 and a
     * three-digit random number, concatenated without padding.
     */
    private String generateKodeTagihan() {
        Calendar calendar = Calendar.getInstance();
        // The count covers every bill stored on the device, plus 1 for the new one.
        cursor = sqLiteDatabase.rawQuery("select count(*) jml from transaksi_tagihan", null);
        int jmlTagihan = cursor.moveToNext() ? (cursor.getInt(cursor.getColumnIndex("jml")) + 1) : 1;
        cursor.close();
        // nextInt(900) gives 0 to 899, so acak runs from 100 to 999 and always has three digits.
        int acak = new Random().nextInt(900) + 100;
        // Calendar.MONTH counts from 0, hence the +1; a missing preference value is written as
        // "0".
        return calendar.get(Calendar.YEAR) + "" + (calendar.get(Calendar.MONTH) + 1) + "" + calendar.get(Calendar.DAY_OF_MONTH) + ""
                + calendar.get(Calendar.HOUR_OF_DAY) + "" + calendar.get(Calendar.MINUTE) + "" + calendar.get(Calendar.SECOND) + ""
                + pref.getString("id_55rLg", "0") + "" + jmlTagihan + "" + acak;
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
        // Called once from onCreate and undone by unregisterReceiver in onDestroy.
        registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Logout and version-update broadcasts both close the form.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only these two actions, so getAction is not null here.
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
        // Pairs with the registration in onCreate, so broadcasts stop reaching this form once it
        // is destroyed.
        unregisterReceiver(broadcastReceiver);
    }
}
