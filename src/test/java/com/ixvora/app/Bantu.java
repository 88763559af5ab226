package com.ixvora.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixvora.server.ServerTiruan;

import net.sqlcipher.database.SQLiteDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the server stand-in (one per JVM, its data reset for each test), a signed-in
 * local state, and waiting on the main looper while real HTTP runs beside it.
 */
class Bantu {
    private static ServerTiruan server;

    /** The stand-in with its seed data; ServerClass points at it. */
    static ServerTiruan server() throws Exception {
        if (server == null) {
            server = new ServerTiruan(0);
            System.setProperty("ixvora.server", server.alamat());
        }
        server.muatUlang();
        return server;
    }

    /** Starts the stand-in again on the port that ServerClass points at, after a test stopped it. */
    static void nyalakanLagi(int port) throws Exception {
        server = new ServerTiruan(port);
    }

    /** Advances the main looper's clock by langkahMs at a time until kondisi holds (20 s at most). */
    static boolean tunggu(BooleanSupplier kondisi, long langkahMs) throws InterruptedException {
        long batas = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < batas) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(langkahMs));
            if (kondisi.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * Loads that overlap, as when a second load starts before the first has shown its rows: each
     * step runs with the AsyncTasks it starts held back, and their background work runs only when
     * the next step has started. Results are posted after the last step, whose tasks then run.
     */
    static void bersamaan(Runnable... langkah) {
        PausedExecutorService tertahan = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tertahan);
        try {
            for (int i = 0; i < langkah.length; i++) {
                if (i > 0) tertahan.runAll();
                langkah[i].run();
            }
            shadowOf(Looper.getMainLooper()).idle();
            tertahan.runAll();
        } finally {
            ShadowPausedAsyncTask.reset();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens HalamanUtama once synced, presses one of its menus, and gives the screen it starts. */
    static Intent dariBeranda(java.util.function.Consumer<HalamanUtama> menu) {
        HalamanUtama beranda = Robolectric.buildActivity(HalamanUtama.class).setup().get();
        // getIklanOffline checks the tables again after 5 s, and then the menu opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        menu.accept(beranda);
        return shadowOf(beranda).getNextStartedActivity();
    }

    /** Bills of M-001: T-0 paid in January, T-1 and T-2 unpaid in February and March (T-2 pending). */
    static void isiTagihan(SQLiteDatabase db) {
        db.execSQL("insert into transaksi_tagihan(kode_tagihan, meteran_sebelumnya, meteran_sekarang, qty, created, "
                + "beban, price, pajak, servis, paid, member_id, bukti, lokasi_bukti, is_upload, admin_id) values"
                + "('T-0', 90, 100, 10, '2024-01-05 10:00:00', 5000, 20000, 500, 1000, 1, 1, '', '', 1, 1),"
                + "('T-1', 100, 105, 5, '2024-02-05 10:00:00', 5000, 10000, 500, 1000, 0, 1, '', '', 1, 1),"
                + "('T-2', 105, 108, 3, '2024-03-05 10:00:00', 5000, 5000, 500, 1000, 0, 1, '', '', 0, 1)");
    }

    static SQLiteDatabase db() {
        new DbHandler(RuntimeEnvironment.getApplication());
        return DbHandler.initialize();
    }

    static int hitung(String sql, String... args) {
        android.database.Cursor c = db().rawQuery(sql, args);
        c.moveToNext();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** An installed app with user 1 signed in under this token, as Splash and Login leave it. */
    static SQLiteDatabase masuk(String token, boolean premium) {
        new DbHandler(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = DbHandler.install();
        db.execSQL("insert into versi_app(versi, kunci) values('3.3.9', '1')");
        db.execSQL("insert into user(id, username, first_name, last_name, email, is_staff, village_id, token, is_premium, is_active) "
                + "values(1, 'petugas', 'Petugas', 'Desa', 'petugas@desa.example', 'false', 1, ?, ?, 1)", new Object[]{token, premium ? 1 : 0});
        RuntimeEnvironment.getApplication().getSharedPreferences("p4ms1_tkn0N", Context.MODE_PRIVATE).edit()
                .putString("id_55rLg", "1").putString("token", token).commit();
        return db;
    }

    /** masuk() plus the master data that the home screen waits for, as one sync leaves it. */
    static SQLiteDatabase masukTersinkron(boolean premium) {
        SQLiteDatabase db = masuk("token-uji", premium);
        db.execSQL("insert into iklan(id, judul, url_gambar, gambar) values(1, 'https://desa.example/info', 'https://desa.example/iklan1.png', 'iklan1.png')");
        db.execSQL("insert into pengaturan_nota(id, logo, judul, subjudul) values(1, '', 'PAM DESA SUKAMAJU', 'Jl. Raya Sukamaju No. 1')");
        db.execSQL("insert into master_watermeter(id, name) values(1, 'WM 1/2 inci'), (2, 'WM 3/4 inci')");
        db.execSQL("insert into master_tipe(id, kode, name) values(1, 'RT', 'Rumah Tangga'), (2, 'US', 'Usaha')");
        db.execSQL("insert into pengaturan_harga(id, harga, minqty, maxqty, created, tipemember_id, tarif_dasar) values"
                + "(1, 2000, 0, 10, '2024-01-01', 1, 5000), (2, 3000, 11, 1000, '2024-01-01', 1, 5000), (3, 4000, 0, 1000, '2024-01-01', 2, 10000)");
        db.execSQL("insert into pengaturan_pemeliharaan(id, price, created, watermeter_id) values(1, 1000, '2024-01-01', 1), (2, 1500, '2024-01-01', 2)");
        db.execSQL("insert into member_profile(id, nik, ektp, name, hp, alamat) values(1, '3201010101010001', '', 'Budi Santoso', '081234567890', 'RT 01 RW 02')");
        db.execSQL("insert into member_langganan(id, nomor, member_id, tipe_id, watermeter_id, is_active, stanawal) values(1, 'M-001', 1, 1, 1, 1, 100)");
        db.execSQL("insert into pengaturan_pajak(id, nominal) values(1, 500)");
        db.execSQL("insert into jenis_bayar(id, name) values(1, 'Tunai'), (2, 'Transfer')");
        db.execSQL("insert into pengaturan_pengeluaran(id, name, kode, deskripsi) values(1, 'Perawatan Pipa', 'PP', 'perbaikan pipa')");
        return db;
    }
}
