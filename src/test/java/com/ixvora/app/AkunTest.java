/*
 * Drives the expense form, the account form and logout through screens opened from the home menu.
 * A premium user is signed in both locally and on the test server under the same token. Each check
 * reads the local database through Bantu and the server's records through ServerTiruan, advancing
 * the main looper while real HTTP calls run. Logout is checked in three states: nothing pending, a
 * pending expense that uploads later, and a pending payment discarded by a forced logout.
 */
package com.ixvora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixvora.server.ServerTiruan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The expense form and the account screen, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AkunTest {
    /**
     * Reset for each test by Bantu.server(), so server-side users and data start from the seed.
     */
    private ServerTiruan server;

    @Before
    public void siapkan() throws Exception {
        server = Bantu.server();
        // Gives the server user the token that masukTersinkron stores locally, and premium status,
        // so the app's requests match this user.
        server.pengguna("petugas").put("token", "token-uji").put("is_premium", true);
        // Local premium sign-in with master data, including the single expense category with id 1.
        Bantu.masukTersinkron(true);
    }

    @Test
    public void pengeluaranDisimpanLaluDiunggah() throws Exception {
        // The form gets the intent that the home screen's expense menu starts, so it opens as a
        // user would reach it.
        FormPengeluaran form = Robolectric.buildActivity(FormPengeluaran.class, Bantu.dariBeranda(h -> h.pengeluaran(null))).setup().get();
        ((EditText) form.findViewById(R.id.nominal)).setText("25000");
        ((EditText) form.findViewById(R.id.keterangan)).setText("ganti pipa");
        form.findViewById(R.id.btnSimpan).performClick();
        // Waits in 50 ms looper steps, up to 20 s, until the row is flagged as uploaded; saving
        // alone is not enough.
        assertTrue(Bantu.tunggu(() -> Bantu.hitung("select count(*) from transaksi_pengeluaran where is_upload='1'") == 1, 50));
        // pengaturan_id 1 is the only seeded category and petugas_id 1 is the signed-in user from
        // Bantu.masuk.
        assertEquals(1, Bantu.hitung("select count(*) from transaksi_pengeluaran where total=25000 and catatan='ganti pipa' and pengaturan_id='1' and petugas_id='1'"));
        // The server received the amount as the string "25000" in the first element of its
        // pengeluaran array.
        assertEquals("25000", server.data().getJSONArray("pengeluaran").getJSONObject(0).getString("total"));

        // A fractional amount is saved as its whole rupiah, not as the amount typed before it.
        EditText nominal = form.findViewById(R.id.nominal);
        // The amount is set with a fraction; the row must hold 300, so the value is cut to whole
        // rupiah.
        nominal.setText("300.5");
        // After setText, the caret must sit after the last character of the amount field.
        assertEquals(nominal.getText().length(), nominal.getSelectionEnd());
        ((EditText) form.findViewById(R.id.keterangan)).setText("lem pipa");
        form.findViewById(R.id.btnSimpan).performClick();
        // Matches on the new note so the earlier row does not count.
        assertTrue(Bantu.tunggu(() -> Bantu.hitung("select count(*) from transaksi_pengeluaran where catatan='lem pipa' and total=300") == 1, 50));
    }

    @Test
    public void pengeluaranTanpaKategoriDitolak() {
        // With the category table empty, the form has no category to save under.
        Bantu.db().execSQL("delete from pengaturan_pengeluaran");
        // Opened directly, without the home menu, since only the missing category matters here.
        FormPengeluaran form = Robolectric.buildActivity(FormPengeluaran.class).setup().get();
        ((EditText) form.findViewById(R.id.nominal)).setText("25000");
        ((EditText) form.findViewById(R.id.keterangan)).setText("ganti pipa");
        form.findViewById(R.id.btnSimpan).performClick();
        // Runs the posted main-thread work so the toast is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("kategori pengeluaran tidak ditemukan", ShadowToast.getTextOfLatestToast());
        // A rejected save leaves the table empty.
        assertEquals(0, Bantu.hitung("select count(*) from transaksi_pengeluaran"));
    }

    /**
     * Opens the account form through the home screen's account menu, as the user reaches it.
     */
    private FormAkun akun() {
        return Robolectric.buildActivity(FormAkun.class, Bantu.dariBeranda(h -> h.account(null))).setup().get();
    }

    /**
     * Fills the three fields and calls the save handler directly; the null stands in for the
     * clicked view.
     */
    private static void isi(FormAkun form, String username, String password, String konfirmasi) {
        ((EditText) form.findViewById(R.id.username)).setText(username);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        ((EditText) form.findViewById(R.id.konfirmasiPassword)).setText(konfirmasi);
        form.simpan(null);
    }

    @Test
    public void akunDiubahDiServer() throws Exception {
        FormAkun form = akun();
        // The confirmation differs from the password by one character, so the form must refuse
        // before any request.
        isi(form, "petugas2", "baru123", "baru124");
        assertEquals("konfirmasi password tidak sesuai", ShadowToast.getTextOfLatestToast());

        isi(form, "petugas2", "baru123", "baru123");
        // The local user row is renamed once the server accepts the change.
        assertTrue(Bantu.tunggu(() -> Bantu.hitung("select count(*) from user where username='petugas2'") == 1, 50));
        // The server stores the new password under the new username.
        assertEquals("baru123", server.pengguna("petugas2").getString("password"));
        // The old username no longer exists on the server, so the account was renamed, not copied.
        assertNull(server.pengguna("petugas"));
    }

    /**
     * Signed out means all three hold: the screen is closing, the local user table is empty, and
     * the stored id preference is gone.
     */
    private static boolean keluar(FormAkun form) {
        return form.isFinishing() && Bantu.hitung("select count(*) from user") == 0
                && form.getSharedPreferences("p4ms1_tkn0N", Context.MODE_PRIVATE).getString("id_55rLg", null) == null;
    }

    @Test
    public void logoutTanpaDanDenganDataTertunda() throws Exception {
        FormAkun form = akun();
        // With nothing waiting for upload, logout finishes at once.
        form.logout(null);
        assertTrue(keluar(form));

        // Signs in again and adds an expense with is_upload 0, so logout has data to wait for.
        Bantu.masukTersinkron(true).execSQL("insert into transaksi_pengeluaran(kode_pengeluaran, created, total, catatan, pengaturan_id, petugas_id, is_upload) "
                + "values('K-1', '2024-03-05 10:00:00', 25000, 'ganti pipa', '1', '1', 0)");
        form = akun();
        form.logout(null);
        // Instead of signing out, logout shows a waiting dialog.
        Dialog tunggu = ShadowDialog.getLatestDialog();
        assertTrue(tunggu.isShowing());
        // After 2 s the expense is still pending, so the user row stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, Bantu.hitung("select count(*) from user"));
        // Marks the expense as uploaded in the database, as a finished upload would.
        Bantu.db().execSQL("update transaksi_pengeluaran set is_upload='1'");
        // The dialog's next check finds nothing pending and completes the logout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(keluar(form));
        // After logging out, the app opens the Login screen.
        assertEquals(Login.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        // A payment with is_upload '0' is left pending for the forced path.
        Bantu.masukTersinkron(true).execSQL("insert into pembayaran(is_upload, tagihan, created, total_harga, total_bayar, jenis_bayar, no_refrensi) "
                + "values('0', 'T-1', '2024-02-06 09:00:00', 16500, 20000, 1, '')");
        form = akun();
        form.logout(null);
        tunggu = ShadowDialog.getLatestDialog();
        // The waiting dialog offers a forced logout button.
        tunggu.findViewById(R.id.btnPaksaLogout).performClick();
        AlertDialog tanya = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the question discards the pending data and signs out.
        tanya.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keluar(form));
        // The pending payment is deleted, not kept for a later upload.
        assertEquals(0, Bantu.hitung("select count(*) from pembayaran"));
        // The waiting dialog closes with the screen and its polling opens nothing afterwards.
        assertFalse(tunggu.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two more seconds of polling start no further screen once the form has closed.
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
