/*
 * Adds or edits one subscription row in member_langganan for a customer chosen by the calling
 * screen. Callers set the static aksi ("insert" or "edit") and the customer and subscription ids
 * before starting it, and a server id that is not null wins over the local id. onCreate checks the
 * user's premium flag and shows the customer name. It then fills two spinners from
 * master_watermeter and master_tipe, keeping parallel id lists, and in edit mode preloads the
 * stored values. simpan() validates, writes the row and returns a RESULT_OK intent whose
 * RESULT_CODE extra tells success or failure, while logout or update broadcasts close the form.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class FormLangganan extends AppCompatActivity {
    private AwesomeValidation validation;
    private SharedPreferences pref;
    private SQLiteDatabase sqLiteDatabase;
    private Cursor cursor;
    private TextView nama;
    private EditText nomorMeter, stanAwal;
    private DbHandler dbHandler;

    /**
     * Set by the launching screen before the activity starts; aksi must be non-null because
     * onCreate and simpan call equals on it, and a value other than "insert" or "edit" makes
     * simpan write nothing.
     */
    public static String aksi,
                        idPelangganLocal, idPelangganServer,
                        idLanggananLocal, idLanggananServer;

    private Spinner watermeter, tipe;
    /**
     * Parallel lists filled in the same cursor loop, so index i of the id list belongs to the name
     * shown at spinner position i.
     */
    private ArrayList<String> sWaterMeterId, sWaterMeter;
    private ArrayList<String> sTipeId, sTipe;
    private ArrayAdapter adpWaterMeter, adpTipe;
    /**
     * Read from the user table's is_premium column; any nonzero value lets the form stay open.
     */
    private int isPremium = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_langganan);
        pref = getSharedPreferences("p4ms1_tkn0N", Context.MODE_PRIVATE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        dbHandler = new DbHandler(this);
        sqLiteDatabase = DbHandler.initialize();
        nama = findViewById(R.id.nama);
        nomorMeter = findViewById(R.id.nomorMeter);
        stanAwal = findViewById(R.id.stanAwal);
        watermeter = findViewById(R.id.watermeter);
        tipe = findViewById(R.id.tipe);

        //check if user is premium
        cursor = sqLiteDatabase.rawQuery("select * from user where id=?", new String[]{String.valueOf(pref.getString("id_55rLg", null))});
        // If no user id is stored, String.valueOf turns the null into the text "null", which
        // matches no row, so isPremium stays 0 and the form closes.
        if(cursor.moveToNext()){
            isPremium = cursor.getInt(cursor.getColumnIndex("is_premium"));
        }
        cursor.close();
        if(isPremium == 0){
            Toasty.error(this, "maaf anda bukan user premium").show();
            // finish() only schedules closing; onCreate keeps running, so the lookups below still
            // execute.
            finish();
        }

        //validation
        validation = new AwesomeValidation(ValidationStyle.BASIC);
        // The pattern needs at least one non-whitespace character: "  12" passes, while an empty
        // or all-space field fails.
        validation.addValidation(this, R.id.watermeter, "(?m)^\\s*\\S+[\\s\\S]*$", R.string.selectedWatermeter);
        validation.addValidation(this, R.id.tipe, "(?m)^\\s*\\S+[\\s\\S]*$", R.string.selectedTipe);
        validation.addValidation(this, R.id.nomorMeter, "(?m)^\\s*\\S+[\\s\\S]*$", R.string.requiredNomorMeter);
        validation.addValidation(this, R.id.stanAwal, "(?m)^\\s*\\S+[\\s\\S]*$", R.string.requiredStanAwal);

        //load customer name
        if(idPelangganServer != null){
            // A customer synced from the server is found by id, one known only on this device by
            // id_local.
            cursor = sqLiteDatabase.rawQuery("select * from member_profile where id=?", new String[]{idPelangganServer});
        } else {
            cursor = sqLiteDatabase.rawQuery("select * from member_profile where id_local=?", new String[]{idPelangganLocal});
        }

        if(cursor.moveToNext()){
            nama.setText(cursor.getString(cursor.getColumnIndex("name")));
            cursor.close();
        } else {
            Toasty.error(this, "pelanggan tidak ditemukan").show();
            cursor.close();
            finish();
        }

        cursor = sqLiteDatabase.rawQuery("select * from master_watermeter", null);
        // With no rows the id list is never created, so the form closes rather than reach simpan,
        // which looks ids up by spinner position.
        if(cursor.getCount() > 0){
            sWaterMeterId = new ArrayList<>();
            sWaterMeter = new ArrayList<>();
            while(cursor.moveToNext()){
                sWaterMeterId.add(cursor.getString(cursor.getColumnIndex("id")));
                sWaterMeter.add(cursor.getString(cursor.getColumnIndex("name")));
            }
            adpWaterMeter = new ArrayAdapter<>(this, R.layout.item_hitam_normal, sWaterMeter);
            watermeter.setAdapter(adpWaterMeter);
            cursor.close();
        } else {
            Toasty.error(this, "master watermeter tidak ditemukan").show();
            cursor.close();
            finish();
        }

        cursor = sqLiteDatabase.rawQuery("select * from master_tipe", null);
        if(cursor.getCount() > 0){
            sTipeId = new ArrayList<>();
            sTipe = new ArrayList<>();
            while(cursor.moveToNext()){
                sTipeId.add(cursor.getString(cursor.getColumnIndex("id")));
                sTipe.add(cursor.getString(cursor.getColumnIndex("name")));
            }
            adpTipe = new ArrayAdapter<>(this, R.layout.item_hitam_normal, sTipe);
            tipe.setAdapter(adpTipe);
            cursor.close();
        } else {
            Toasty.error(this, "master tipe tidak ditemukan").show();
            cursor.close();
            finish();
        }

        // A failed lookup above has already called finish(); the edit fields are then left empty.
        if(aksi.equals("edit") && !isFinishing()){
            // A subscription without a server id is looked up by id_local, the same key choice
            // simpan makes for its update.
            if(idLanggananServer == null){
                cursor = sqLiteDatabase.rawQuery("select * from member_langganan where id_local=?", new String[]{idLanggananLocal});
            } else {
                cursor = sqLiteDatabase.rawQuery("select * from member_langganan where id=?", new String[]{idLanggananServer});
            }

            if(cursor.moveToNext()){
                // The spinner shows names, so the stored id is mapped back through the id list: a
                // watermeter_id of "7" at index 2 of sWaterMeterId selects the third entry.
                watermeter.setSelection(sWaterMeterId.indexOf(cursor.getString(cursor.getColumnIndex("watermeter_id"))));
                tipe.setSelection(sTipeId.indexOf(cursor.getString(cursor.getColumnIndex("tipe_id"))));
                nomorMeter.setText(cursor.getString(cursor.getColumnIndex("nomor")));
                stanAwal.setText(cursor.getString(cursor.getColumnIndex("stanawal")));
                cursor.close();
            } else {
                Toasty.error(this, "master tipe tidak ditemukan").show();
                cursor.close();
                finish();
            }
        }
        // Runs even when finish() was called above, so the unregister in onDestroy has a matching
        // registration once onCreate completes.
        registerEventReceiver();
    }

    /**
     * Takes the clicked View and ignores it; nothing is written unless every rule added in
     * onCreate passes.
     */
    public void simpan(View view) {
        // Same key rule as onCreate: server id when present, otherwise local id.
        String idPelanggan = (idPelangganServer == null)?idPelangganLocal:idPelangganServer;
        if(validation.validate()){
            if(aksi.equals("insert")){
                try{
                    // The id is inserted as null with is_active 'true' and is_upload '0'; tipe and
                    // watermeter ids come from the id lists at the selected spinner positions.
                    sqLiteDatabase.execSQL("insert into member_langganan(id, stanawal, is_active, nomor, member_id, tipe_id, watermeter_id, is_upload) values(null, ?, 'true', ?, ?, ?, ?, '0')",
                            new String[]{stanAwal.getText().toString(), nomorMeter.getText().toString(), idPelanggan, sTipeId.get(tipe.getSelectedItemPosition()), sWaterMeterId.get(watermeter.getSelectedItemPosition())});

                    Toasty.success(this, "berhasil menambah langganan").show();
                    Intent intent = new Intent();
                    intent.putExtra(DataLangganan.RESULT_CODE, DataLangganan.KODE_SUKSES);
                    // Success and failure both return RESULT_OK; the caller tells them apart only
                    // by the RESULT_CODE extra.
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (SQLiteException e){
                    e.printStackTrace();
                    Toasty.error(this, "gagal menambah langganan").show();
                    Intent intent = new Intent();
                    intent.putExtra(DataLangganan.RESULT_CODE, DataLangganan.KODE_GAGAL);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else if(aksi.equals("edit")){
                try{
                    // Rows without a server id are matched by id_local; each update also sets
                    // is_upload back to '0' and is_active to 'true', the same values an insert
                    // writes.
                    if(idLanggananServer == null){
                        sqLiteDatabase.execSQL("update member_langganan set stanawal=?, is_active='true', nomor=?, member_id=?, tipe_id=?, watermeter_id=?, is_upload='0' where id_local=?",
                                new String[]{stanAwal.getText().toString(), nomorMeter.getText().toString(), idPelanggan, sTipeId.get(tipe.getSelectedItemPosition()), sWaterMeterId.get(watermeter.getSelectedItemPosition()), idLanggananLocal});
                    } else {
                        sqLiteDatabase.execSQL("update member_langganan set stanawal=?, is_active='true', nomor=?, member_id=?, tipe_id=?, watermeter_id=?, is_upload='0' where id=?",
                                new String[]{stanAwal.getText().toString(), nomorMeter.getText().toString(), idPelanggan, sTipeId.get(tipe.getSelectedItemPosition()), sWaterMeterId.get(watermeter.getSelectedItemPosition()), idLanggananServer});
                    }

                    Toasty.success(this, "berhasil mengedit langganan").show();
                    Intent intent = new Intent();
                    intent.putExtra(DataPelanggan.RESULT_CODE, DataPelanggan.KODE_SUKSES);
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (SQLiteException e){
                    e.printStackTrace();
                    Toasty.error(this, "gagal mengedit langganan").show();
                    Intent intent = new Intent();
                    intent.putExtra(DataPelanggan.RESULT_CODE, DataPelanggan.KODE_GAGAL);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes without setResult, so the caller gets the default cancelled result
        // and no RESULT_CODE extra.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Listens for the app's update and logout actions so an open form is closed when either is
     * broadcast.
     */
    private void registerEventReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixvora.app.UPDATE_VERSI");
        intentFilter.addAction("com.ixvora.app.LOGOUT");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This local aksi shadows the static field of the same name and holds the broadcast
            // action.
            String aksi = intent.getAction();
            if(aksi.equals("com.ixvora.app.LOGOUT")){
                finish();
            } else if(aksi.equals("com.ixvora.app.UPDATE_VERSI")){
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the end of onCreate.
        unregisterReceiver(broadcastReceiver);
    }
}
