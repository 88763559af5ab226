/*
 * Adds or edits one customer row in member_profile. The caller sets the static aksi ("insert" or
 * "edit") and, for edits, the customer's server or local id before starting it. onCreate checks
 * the premium flag, adds validation rules and in edit mode fills the four fields from the stored
 * row. simpan() validates, writes the row and returns a RESULT_OK intent whose RESULT_CODE extra
 * tells success or failure, while logout or update broadcasts close the form.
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

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;

import es.dmoral.toasty.Toasty;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class FormPelanggan extends AppCompatActivity {
    private AwesomeValidation validation;
    private SharedPreferences pref;
    private SQLiteDatabase sqLiteDatabase;
    private EditText nama, nik, noHp, alamat;
    private Cursor cursor;
    private DbHandler dbHandler;

    /**
     * aksi must be non-null because onCreate and simpan call equals on it; idPelangganServer, when
     * not null, takes precedence over idPelangganLocal for both loading and updating.
     */
    public static String aksi, idPelangganLocal, idPelangganServer;
    /**
     * Read from the user table's is_premium column; any nonzero value lets the form stay open.
     */
    private int isPremium = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_pelanggan);
        pref = getSharedPreferences("p4ms1_tkn0N", Context.MODE_PRIVATE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        dbHandler = new DbHandler(this);
        sqLiteDatabase = DbHandler.initialize();

        nama = findViewById(R.id.nama);
        nik = findViewById(R.id.nik);
        noHp = findViewById(R.id.noHp);
        alamat = findViewById(R.id.alamat);

        //check if user is premium
        cursor = sqLiteDatabase.rawQuery("select * from user where id=?", new String[]{String.valueOf(pref.getString("id_55rLg", null))});
        // If no user id is stored, String.valueOf yields the text "null", which matches no row, so
        // isPremium stays 0 and the form closes.
        if(cursor.moveToNext()){
            isPremium = cursor.getInt(cursor.getColumnIndex("is_premium"));
        }
        cursor.close();
        if(isPremium == 0){
            Toasty.error(this, "maaf anda bukan user premium").show();
            // finish() only schedules closing, so the rest of onCreate still runs.
            finish();
        }

        //validation
        validation = new AwesomeValidation(ValidationStyle.BASIC);
        // Name and address accept only letters, digits and whitespace, so "Jl. Mawar 5" fails on
        // the dot; NIK and phone only need one non-whitespace character.
        validation.addValidation(this, R.id.nama, "[a-zA-Z0-9\\s]+", R.string.requiredAbjad);
        validation.addValidation(this, R.id.nik, "(?m)^\\s*\\S+[\\s\\S]*$", R.string.requiredNik);
        validation.addValidation(this, R.id.noHp, "(?m)^\\s*\\S+[\\s\\S]*$", R.string.requiredNoHp);
        validation.addValidation(this, R.id.alamat, "[a-zA-Z0-9\\s]+", R.string.requiredAbjad);

        //load existing data when editing
        if(aksi.equals("edit")){
            // A customer with no server id is loaded by id_local, the same key choice simpan makes
            // for its update.
            if(idPelangganServer == null){
                cursor = sqLiteDatabase.rawQuery("select * from member_profile where id_local=?", new String[]{idPelangganLocal});
            } else {
                cursor = sqLiteDatabase.rawQuery("select * from member_profile where id=?", new String[]{idPelangganServer});
            }

            if(cursor.moveToNext()){
                nama.setText(cursor.getString(cursor.getColumnIndex("name")));
                nik.setText(cursor.getString(cursor.getColumnIndex("nik")));
                noHp.setText(cursor.getString(cursor.getColumnIndex("hp")));
                alamat.setText(cursor.getString(cursor.getColumnIndex("alamat")));
                cursor.close();
            } else {
                Toasty.error(this, "pelanggan tidak ditemukan").show();
                cursor.close();
                finish();
            }
        }

        // Runs even after an earlier finish(), so the unregister in onDestroy has a matching
        // registration once onCreate completes.
        registerEventReceiver();
    }

    /**
     * Takes the clicked View and ignores it; nothing is written unless every rule added in
     * onCreate passes.
     */
    public void simpan(View view) {
        if(validation.validate()){
            if(aksi.equals("insert")){
                try{
                    // New rows get a null id, is_upload '0' and an empty ektp; the other four
                    // values are copied from the fields as typed.
                    sqLiteDatabase.execSQL("insert into member_profile(id, nik, name, hp, alamat, is_upload, ektp) values(null, ?, ?, ?, ?, '0', '')",
                            new String[]{nik.getText().toString(), nama.getText().toString(), noHp.getText().toString(), alamat.getText().toString()});
                    Toasty.success(this, "berhasil menambah pelanggan").show();
                    Intent intent = new Intent();
                    intent.putExtra(DataPelanggan.RESULT_CODE, DataPelanggan.KODE_SUKSES);
                    // Success and failure both return RESULT_OK; the caller tells them apart only
                    // by the RESULT_CODE extra.
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (SQLiteException e){
                    e.printStackTrace();
                    Toasty.error(this, "gagal menambah pelanggan").show();
                    Intent intent = new Intent();
                    intent.putExtra(DataPelanggan.RESULT_CODE, DataPelanggan.KODE_GAGAL);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else if(aksi.equals("edit")){
                try{
                    // Each update sets is_upload back to '0', the same value a new row gets.
                    if(idPelangganServer == null){
                        sqLiteDatabase.execSQL("update member_profile set nik=?, name=?, hp=?, alamat=?, is_upload='0' where id_local=?", new String[]{nik.getText().toString(), nama.getText().toString(), noHp.getText().toString(), alamat.getText().toString(), idPelangganLocal});
                    } else {
                        sqLiteDatabase.execSQL("update member_profile set nik=?, name=?, hp=?, alamat=?, is_upload='0' where id=?", new String[]{nik.getText().toString(), nama.getText().toString(), noHp.getText().toString(), alamat.getText().toString(), idPelangganServer});
                    }

                    Toasty.success(this, "berhasil mengedit pelanggan").show();
                    Intent intent = new Intent();
                    intent.putExtra(DataPelanggan.RESULT_CODE, DataPelanggan.KODE_SUKSES);
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (SQLiteException e){
                    e.printStackTrace();
                    Toasty.error(this, "gagal mengedit pelanggan").show();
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
            // This local aksi shadows the static field and holds the broadcast action.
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
