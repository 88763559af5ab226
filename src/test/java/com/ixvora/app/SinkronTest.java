/*
 * Runs the home screen and the background Services against a local ServerTiruan over HTTP. Setup
 * gives the server's user petugas a token, and each test signs in through Bantu with that token.
 * HalamanUtama is then built so it starts Services, and the test waits on the database or the
 * screen. Meanwhile Services downloads master data, uploads pending rows, checks the user's status
 * and the app version, and signs an inactive user out. Some tests reach into ServerTiruan by
 * reflection to add handlers or edit its data, and several check that polling and restarts stop
 * once the screen or service is gone.
 */
package com.ixvora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvora.server.ServerTiruan;

import org.json.JSONObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen with the background service against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SinkronTest {
    private ServerTiruan server;
    private Application app;

    @Before
    public void siapkan() throws Exception {
        server = Bantu.server();
        // Bantu.masuk in the tests signs in with this same token.
        server.pengguna("petugas").put("token", "token-uji");
        app = RuntimeEnvironment.getApplication();
    }

    /** HalamanUtama as a signed-in user opens it, and the Services it starts. */
    private ServiceController<Services> mulai(ActivityController<HalamanUtama> beranda) {
        beranda.setup();
        // setup only records the start request for Services; building the service from that
        // recorded intent and calling create is what makes it run.
        Intent layanan = shadowOf(app).getNextStartedService();
        assertEquals(Services.class.getName(), layanan.getComponent().getClassName());
        return Robolectric.buildService(Services.class, layanan).create();
    }

    @Test
    public void siklusMengisiTabelLaluBerandaTerbuka() throws Exception {
        Bantu.masuk("token-uji", false);
        // One unpaid bill: beban 5000 + price 10000 + pajak 500 + servis 1000 = 16.500, the total
        // the home screen shows further down.
        server.data().getJSONArray("tagihan").put(new JSONObject().put("kode_tagihan", "T-1").put("qty", 5).put("meteran_sebelumnya", 100)
                .put("meteran_sekarang", 105).put("created", "2024-03-05 10:00:00").put("beban", 5000).put("price", 10000)
                .put("pajak", 500).put("servis", 1000).put("paid", false).put("member", 1).put("photo", "").put("admin", 1).put("desa", 1));
        ActivityController<HalamanUtama> beranda = Robolectric.buildActivity(HalamanUtama.class);
        mulai(beranda);
        HalamanUtama layar = beranda.get();
        TextView pelanggan = layar.findViewById(R.id.statistikTotalPelanggan);
        // Both the customer count on screen and the downloaded unpaid bill in the database must
        // appear before the bound given to tunggu runs out.
        assertTrue(Bantu.tunggu(() -> pelanggan.getText().toString().equals("1 Pelanggan")
                && Bantu.hitung("select count(*) from transaksi_tagihan where kode_tagihan='T-1' and paid=0") == 1, 1000));
        // The bill list comes after the master tables; coming back to the screen counts it.
        beranda.pause().resume();
        assertEquals("Rp. 16.500", ((TextView) layar.findViewById(R.id.statistikTotalTagihan)).getText().toString());
        for (String tabel : new String[]{"iklan", "master_watermeter", "pengaturan_harga", "master_tipe", "pengaturan_pemeliharaan",
                "member_profile", "member_langganan", "pengaturan_pajak", "jenis_bayar", "pengaturan_pengeluaran", "pengaturan_nota"}) {
            // Every master table the cycle downloads must hold at least one row.
            assertTrue(tabel, Bantu.hitung("select count(*) from " + tabel) > 0);
        }

        layar.pengeluaran(null);
        assertEquals(FormPengeluaran.class.getName(), shadowOf(layar).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void barisTertundaDiunggahDanDitandai() throws Exception {
        Bantu.masuk("token-uji", false);
        Bantu.db().execSQL("insert into transaksi_pengeluaran(kode_pengeluaran, created, total, catatan, pengaturan_id, petugas_id, is_upload) "
                + "values('K-1', '2024-03-05 10:00:00', 25000, 'ganti pipa', '1', '1', 0)");
        // A bill whose proof photo has since been deleted goes up without it.
        Bantu.db().execSQL("insert into transaksi_tagihan(kode_tagihan, meteran_sebelumnya, meteran_sekarang, qty, created, beban, price, pajak, "
                + "servis, paid, member_id, bukti, lokasi_bukti, is_upload, admin_id) values('T-7', 100, 105, 5, '2024-03-05 10:00:00', "
                + "5000, 10000, 500, 1000, 0, 1, 'T-7.jpg', '/hilang/T-7.jpg', 0, 1)");
        mulai(Robolectric.buildActivity(HalamanUtama.class));
        // Only the expense flag is polled; the bill, sent up in the same cycle, is asserted
        // uploaded right after, even though its proof file path no longer exists.
        assertTrue(Bantu.tunggu(() -> Bantu.hitung("select count(*) from transaksi_pengeluaran where kode_pengeluaran='K-1' and is_upload=1") == 1, 1000));
        assertEquals(1, Bantu.hitung("select count(*) from transaksi_tagihan where kode_tagihan='T-7' and is_upload=1"));
        assertEquals("K-1", server.data().getJSONArray("pengeluaran").getJSONObject(0).getString("kode_pengeluaran"));
        // The server receives total in a form whose string value is 25000.
        assertEquals("25000", server.data().getJSONArray("pengeluaran").getJSONObject(0).getString("total"));
    }

    @Test
    public void unggahanGagalDikirimUlangSiklusBerikutnya() throws Exception {
        Bantu.masuk("token-uji", false);
        Bantu.db().execSQL("insert into transaksi_pengeluaran(kode_pengeluaran, created, total, catatan, pengaturan_id, petugas_id, is_upload) "
                + "values('K-1', '2024-03-05 10:00:00', 25000, 'ganti pipa', '1', '1', 0)");
        // The server refuses the expense; its premium checks, which start each cycle, are counted.
        AtomicInteger kiriman = new AtomicInteger(), pemeriksaan = new AtomicInteger();
        // Reflection reaches the server's private HttpServer and its handler method, so two
        // contexts can be placed in front of the normal handling.
        Field f = ServerTiruan.class.getDeclaredField("http");
        f.setAccessible(true);
        HttpServer http = (HttpServer) f.get(server);
        Method layani = ServerTiruan.class.getDeclaredMethod("layani", HttpExchange.class);
        layani.setAccessible(true);
        // Every expense upload is counted and answered with HTTP 500 and no body.
        http.createContext("/api-pengeluaran/", ex -> {
            kiriman.incrementAndGet();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        // User requests are counted and then passed to the server's own handler, so the check at
        // the start of each cycle still gets its normal answer.
        http.createContext("/api-user/", ex -> {
            pemeriksaan.incrementAndGet();
            try {
                layani.invoke(server, ex);
            } catch (ReflectiveOperationException e) {
                throw new java.io.IOException(e);
            }
        });
        try {
            // Services is built here without the home screen; create alone is enough to start its
            // cycles.
            Robolectric.buildService(Services.class).create();
            assertTrue(Bantu.tunggu(() -> kiriman.get() == 1, 1000));
            // A new user request after the first failure marks the start of the next cycle.
            int awal = pemeriksaan.get();
            assertTrue(Bantu.tunggu(() -> pemeriksaan.get() > awal, 1000));
            // Sent once in this cycle; the next cycle sends it again.
            assertEquals(1, kiriman.get());
            assertTrue(Bantu.tunggu(() -> kiriman.get() == 2, 1000));
            // A refused upload leaves is_upload at 0, which is why the next cycle sends the row
            // again.
            assertEquals(0, Bantu.hitung("select count(*) from transaksi_pengeluaran where is_upload=1"));
        } finally {
            http.removeContext("/api-pengeluaran/");
            http.removeContext("/api-user/");
        }
    }

    @Test
    public void pelangganYangDieditTidakTerduplikasi() throws Exception {
        Bantu.masukTersinkron(true);
        server.pengguna("petugas").put("is_premium", true);
        // As a tap on Budi's row in DataPelanggan opens the form.
        FormPelanggan.aksi = "edit";
        // The form reads its mode and the customer's server id from static fields, so they are set
        // before the activity is built.
        FormPelanggan.idPelangganServer = "1";
        FormPelanggan form = Robolectric.buildActivity(FormPelanggan.class).setup().get();
        ((EditText) form.findViewById(R.id.noHp)).setText("081299999999");
        // simpan stores the edited phone number locally, and the cycle started below uploads it
        // and marks the row.
        form.simpan(null);
        mulai(Robolectric.buildActivity(HalamanUtama.class));
        assertTrue(Bantu.tunggu(() -> Bantu.hitung("select count(*) from member_profile where hp='081299999999' and is_upload=1") > 0, 1000));
        // After the cycle there is still exactly one member_profile row with id 1, and the
        // server's copy has the new number.
        assertEquals(1, Bantu.hitung("select count(*) from member_profile where id=1"));
        assertEquals("081299999999", server.data().getJSONArray("member").getJSONObject(0).getString("hp"));
    }

    @Test
    public void menuPremiumDitolakUntukBukanPremium() throws Exception {
        Bantu.masukTersinkron(false);
        HalamanUtama layar = Robolectric.buildActivity(HalamanUtama.class).setup().get();
        layar.history(null);
        // The first tap gets a waiting toast instead of the premium refusal.
        assertEquals("menunggu prosses sinkronisasi", ShadowToast.getTextOfLatestToast());
        // Six seconds of main-looper time let pending work finish, and the started-activity queue
        // is drained so the final null check sees only what the four taps below start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        shadowOf(layar).getNextStartedActivity();
        int toastSebelum = ShadowToast.shownToastCount();

        layar.sync(null);
        layar.history(null);
        layar.dataTagihan(null);
        layar.pelanggan(null);
        // Each of the four premium menus must add exactly one toast and start nothing.
        assertEquals(4, ShadowToast.shownToastCount() - toastSebelum);
        assertEquals("maaf anda bukan  user premium, silahkan hubugi kontak kami di menu tentang untuk keterangan lebih lanjut", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(layar).getNextStartedActivity());
    }

    @Test
    public void versiLainMengunciAplikasi() throws Exception {
        server.data().getJSONArray("users");
        new JSONObject();
        Bantu.masukTersinkron(false);
        org.json.JSONObject versi = new org.json.JSONObject().put("name", "3.4.0");
        java.lang.reflect.Field f = ServerTiruan.class.getDeclaredField("data");
        f.setAccessible(true);
        ((JSONObject) f.get(server)).put("versi", versi);
        ActivityController<HalamanUtama> beranda = Robolectric.buildActivity(HalamanUtama.class);
        mulai(beranda);
        assertTrue(Bantu.tunggu(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 1000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The lock dialog names the app's own version as expired.
        assertEquals("Versi 3.3.9 Telah Expired", ((TextView) dialog.findViewById(R.id.versiLama)).getText().toString());
        // The check also records the newer version in versi_app with kunci 0.
        assertEquals(1, Bantu.hitung("select count(*) from versi_app where kunci=0 and versi_baru='3.4.0'"));
    }

    @Test
    public void kemajuanVersiTerkunciDariHitunganBaru() throws Exception {
        // No master data yet, so the home screen also keeps checking the tables.
        net.sqlcipher.database.SQLiteDatabase db = Bantu.masuk("token-uji", false);
        // Marks the app version as stale locally, so the home screen shows the lock dialog and its
        // progress bar on its own, before any check by Services.
        db.execSQL("update versi_app set kunci=0, versi_baru='3.4.0'");
        Bantu.isiTagihan(db);
        db.execSQL("insert into transaksi_pengeluaran(kode_pengeluaran, created, total, catatan, pengaturan_id, petugas_id, is_upload) "
                + "values('K-1', '2024-03-05 10:00:00', 25000, 'ganti pipa', '1', '1', 0)");
        ActivityController<HalamanUtama> beranda = Robolectric.buildActivity(HalamanUtama.class).setup();
        beranda.pause().resume();
        db.execSQL("update transaksi_pengeluaran set is_upload=1");
        // The bill and the expense were both pending; once the expense is uploaded, 1 of 2 rows is
        // done, and after two seconds of main-looper time the bar reads 50.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        android.widget.ProgressBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.loadingJmlWaiting);
        assertEquals(50, bar.getProgress());

        // Leaving the screen ends both polling loops.
        beranda.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // With both loops cancelled the main looper has nothing scheduled, which it reports as
        // Duration.ZERO.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void penggunaNonaktifDikeluarkan() throws Exception {
        Bantu.masukTersinkron(false);
        // The server now reports the user inactive, which the cycle's user check acts on.
        server.pengguna("petugas").put("is_active", false);
        ActivityController<HalamanUtama> beranda = Robolectric.buildActivity(HalamanUtama.class);
        mulai(beranda);
        HalamanUtama layar = beranda.get();
        assertTrue(Bantu.tunggu(layar::isFinishing, 1000));
        assertEquals(Splash.class.getName(), shadowOf(layar).getNextStartedActivity().getComponent().getClassName());
        // Signing out clears the user table and the downloaded subscriptions as well as returning
        // to Splash.
        assertEquals(0, Bantu.hitung("select count(*) from user"));
        assertEquals(0, Bantu.hitung("select count(*) from member_langganan"));
    }

    @Test
    public void bootUpReceiverMenyalakanUlangHanyaSaatMasuk() throws Exception {
        Bantu.masuk("token-uji", false);
        ServiceController<Services> layanan = Robolectric.buildService(Services.class).create();
        while (shadowOf(app).getNextStartedService() != null) ;
        // Destroying the service while still signed in makes it start Services again, as the next
        // check shows.
        layanan.destroy();
        Bantu.tunggu(() -> true, 10);
        assertEquals(Services.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Signed out: the service drops the stored token and is not started again.
        android.content.SharedPreferences pref = app.getSharedPreferences("p4ms1_tkn0N", android.content.Context.MODE_PRIVATE);
        // With this stored key removed the service treats the user as signed out: create clears
        // the stored token and destroy starts nothing.
        pref.edit().remove("id_55rLg").commit();
        Robolectric.buildService(Services.class).create().destroy();
        Bantu.tunggu(() -> true, 10);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(pref.getString("token", null));
    }
}
