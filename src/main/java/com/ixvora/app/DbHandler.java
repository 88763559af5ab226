/*
 * Keeps one process-wide SQLCipher database handle in a static field and creates or rebuilds the
 * app's local schema. A DbHandler must be constructed first: its constructor stores the static
 * Context and loads SQLCipher's native libraries, which initialize and install both rely on.
 * install opens the file and creates every table when the file did not exist yet, and initialize
 * reopens the same file whenever the handle is missing or closed. replace drops each table and
 * recreates it through createTable. All of them share sInstance, so every caller that opens the
 * database gets the same handle object.
 */
package com.ixvora.app;

import android.content.Context;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

public class DbHandler {

    /**
     * Shared by every caller; install always replaces it, and initialize replaces it only when it
     * is null or closed.
     */
    private static SQLiteDatabase sInstance;
    /**
     * Static, so the context of the most recently constructed DbHandler is the one every static
     * method uses.
     */
    private static Context context;

    public DbHandler(Context context) {
        this.context = context;
        // The native libraries must be loaded before any openOrCreateDatabase call.
        SQLiteDatabase.loadLibs(context);
    }

    /**
     * Static and synchronized, so concurrent callers run the open check and any reopen one at a
     * time.
     */
    public synchronized static SQLiteDatabase initialize() {
        if(sInstance == null || !sInstance.isOpen()) {
            String password = "YOUR_DATABASE_PASSWORD";
            // Resolves to the named file inside the app's database directory, the same path
            // install uses.
            File dbFile = context.getDatabasePath("db_lokal_pamsis.db");
            sInstance = SQLiteDatabase.openOrCreateDatabase(dbFile, password,null);
        }
        return sInstance;
    }

    /**
     * True when a file with this name exists in the app's database directory.
     */
    private static boolean doesDatabaseExist(Context context, String dbName) {
        File dbFile = context.getDatabasePath(dbName);
        return dbFile.exists();
    }

    /**
     * Unlike initialize, this opens a new handle and assigns it even if sInstance is already open.
     */
    public synchronized static SQLiteDatabase install() {
        String password = "YOUR_DATABASE_PASSWORD";

        File dbFile = context.getDatabasePath("db_lokal_pamsis.db");

        // A missing file means first use, so the schema is created right after opening.
        if(!doesDatabaseExist(context, "db_lokal_pamsis.db")) {
            // mkdirs creates the file path itself as a directory together with its parents;
            // deleting that last empty directory leaves the parents, so openOrCreateDatabase can
            // create the file there.
            dbFile.mkdirs();
            dbFile.delete();
            sInstance = SQLiteDatabase.openOrCreateDatabase(dbFile, password,null);
            createTable();
        }
        else {
            // createTable is not run here, so tables absent from an existing file are not added by
            // this path.
            sInstance = SQLiteDatabase.openOrCreateDatabase(dbFile, password,null);
        }
        return sInstance;
    }

    /**
     * Requires sInstance to be open already, through initialize or install. Drops all 16 tables,
     * which removes every local row, and then recreates them empty.
     */
    public void replace() {
        sInstance.execSQL("DROP TABLE IF EXISTS versi_app");
        sInstance.execSQL("DROP TABLE IF EXISTS user");
        sInstance.execSQL("DROP TABLE IF EXISTS master_watermeter");
        sInstance.execSQL("DROP TABLE IF EXISTS master_tipe");
        sInstance.execSQL("DROP TABLE IF EXISTS member_langganan");
        sInstance.execSQL("DROP TABLE IF EXISTS member_profile");
        sInstance.execSQL("DROP TABLE IF EXISTS pengaturan_harga");
        sInstance.execSQL("DROP TABLE IF EXISTS pengaturan_pemeliharaan");
        sInstance.execSQL("DROP TABLE IF EXISTS transaksi_pengeluaran");
        sInstance.execSQL("DROP TABLE IF EXISTS transaksi_tagihan");
        sInstance.execSQL("DROP TABLE IF EXISTS pembayaran");
        sInstance.execSQL("DROP TABLE IF EXISTS iklan");
        sInstance.execSQL("DROP TABLE IF EXISTS pengaturan_pajak");
        sInstance.execSQL("DROP TABLE IF EXISTS jenis_bayar");
        sInstance.execSQL("DROP TABLE IF EXISTS pengaturan_pengeluaran");
        sInstance.execSQL("DROP TABLE IF EXISTS pengaturan_nota");
        createTable();
    }

    /**
     * Every statement uses IF NOT EXISTS, so running it over an existing schema changes nothing.
     * All statements share one try block, so the first failure skips the remaining tables and is
     * only printed.
     */
    private static void createTable() {
        try {
            sInstance.execSQL("CREATE TABLE IF NOT EXISTS versi_app ( " +
                    " versi text, " +
                    " kunci integer, " +
                    "  versi_baru text" +
                    ");");

            // Tables with id_local use it as the autoincrement primary key and allow a null id;
            // is_upload defaults to 1 where a default is declared.
            sInstance.execSQL("CREATE TABLE IF NOT EXISTS user ( " +
                    " id integer null, " +
                    " is_superuser text, " +
                    "  username text, " +
                    " first_name text, " +
                    " last_name text, " +
                    "  email text, " +
                    "  is_staff text, " +
                    "  village_id integer, " +
                    "  token text, " +
                    "  is_upload integer default 1, " +
                    "  id_local integer primary key autoincrement, " +
                    "  is_premium integer default 0, " +
                    "  is_active integer" +
                    ");");

            sInstance.execSQL("CREATE TABLE IF NOT EXISTS master_watermeter ( " +
                    " id integer null, " +
                    " name text, " +
                    "  is_upload integer default 1, " +
                    "  id_local integer primary key autoincrement" +
                    ");");

            sInstance.execSQL("CREATE TABLE IF NOT EXISTS master_tipe ( " +
                    " id integer null, " +
                    " kode text, " +
                    " name text, " +
                    "  is_upload integer default 1, " +
                    "  id_local integer primary key autoincrement" +
                    ");");
            sInstance.execSQL("CREATE TABLE IF NOT EXISTS member_langganan ( " +
                    " id integer null, " +
                    " stanawal integer, " +
                    " is_active integer, " +
                    " nomor text, " +
                    " member_id text, " +
                    "  tipe_id text, " +
                    "  watermeter_id integer, " +
                    "  is_upload integer default 1, " +
                    "  id_local integer primary key autoincrement" +
                    ");");

            sInstance.execSQL("CREATE TABLE IF NOT EXISTS member_profile ( " +
                    " id integer null, " +
                    " nik text, " +
                    " ektp text, " +
                    " name text, " +
                    " hp text, " +
                    "  alamat text, " +
                    "  village_id integer, " +
                    "  is_upload integer default 1, " +
                    "  id_local integer primary key autoincrement" +
                    ");");

            sInstance.execSQL("CREATE TABLE IF NOT EXISTS pengaturan_harga ( " +
                    " id integer null, " +
                    " harga integer, " +
                    " minqty integer, " +
                    " maxqty integer, " +
                    "  created text, " +
                    "  tipemember_id integer, " +
                    "  tarif_dasar integer, " +
                    "  is_upload integer default 1, " +
                    "  id_local integer primary key autoincrement" +
                    ");");

            sInstance.execSQL("CREATE TABLE IF NOT EXISTS pengaturan_pemeliharaan ( " +
                    " id integer null, " +
                    " price integer, " +
                    " created text, " +
                    " watermeter_id integer, " +
                    "  is_upload integer default 1, " +
                    "  id_local integer primary key autoincrement" +
                    ");");

            // Has no primary key and no is_upload default, unlike the master and settings tables.
            sInstance.execSQL("CREATE TABLE IF NOT EXISTS transaksi_pengeluaran ( " +
                    " id integer, " +
                    " kode_pengeluaran text, " +
                    " created text, " +
                    " total integer, " +
                    " catatan text, " +
                    "  pengaturan_id text, " +
                    "  petugas_id text, " +
                    " is_upload integer" +
                    ");");

            // kode_tagihan is the primary key, so a second row with the same code is rejected;
            // DataTagihan joins member_id to member_langganan.id.
            sInstance.execSQL("CREATE TABLE IF NOT EXISTS transaksi_tagihan ( " +
                    " id integer, " +
                    " kode_tagihan text PRIMARY KEY, " +
                    " meteran_sebelumnya integer, " +
                    " meteran_sekarang integer, " +
                    " qty integer, " +
                    " created text, " +
                    " beban integer, " +
                    " price integer, " +
                    " pajak integer, " +
                    " servis integer, " +
                    "  paid integer, " +
                    "  member_id integer, " +
                    "  bukti text, " +
                    "  lokasi_bukti text, " +
                    "  is_upload integer, " +
                    "  admin_id integer" +
                    ");");

            // Declares no key, so identical payment rows can be stored more than once.
            sInstance.execSQL("CREATE TABLE IF NOT EXISTS pembayaran ( " +
                    " is_upload TEXT, " +
                    " tagihan TEXT, " +
                    " created TEXT, " +
                    "  total_harga integer, " +
                    "  total_bayar integer, " +
                    "  jenis_bayar integer, " +
                    "  no_refrensi integer" +
                    ");");

            sInstance.execSQL("CREATE TABLE IF NOT EXISTS iklan ( " +
                    " id integer, " +
                    " judul text, " +
                    " url_gambar text, " +
                    " gambar text" +
                    ");");

            sInstance.execSQL("CREATE TABLE IF NOT EXISTS pengaturan_pajak ( " +
                    " id integer null, " +
                    " nominal integer, " +
                    "  is_upload integer default 1, " +
                    "  id_local integer primary key autoincrement" +
                    ");");

            sInstance.execSQL("CREATE TABLE IF NOT EXISTS jenis_bayar ( " +
                    " id integer null, " +
                    " name TEXT, " +
                    "  is_upload integer default 1, " +
                    "  id_local integer primary key autoincrement" +
                    ");");

            sInstance.execSQL("CREATE TABLE IF NOT EXISTS pengaturan_pengeluaran ( " +
                    " id TEXT null, " +
                    " name TEXT, " +
                    " kode TEXT, " +
                    "  deskripsi TEXT, " +
                    "  is_upload integer default 1, " +
                    "  id_local integer primary key autoincrement" +
                    ");");

            // DataTagihan reads only the judul of the first row of this table, as the receipt
            // title.
            sInstance.execSQL("CREATE TABLE IF NOT EXISTS pengaturan_nota ( " +
                    " id integer primary key, " +
                    " logo TEXT, " +
                    " judul TEXT, " +
                    "  subjudul TEXT" +
                    ");");


        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
