/*
 * Exercises the premium screens that read local data: History with its four tabs and reprint,
 * DataTagihan with a date range and name filter, the home-screen search, Sync progress, and
 * Tentang. Setup signs in a premium user and seeds bills, plus one uploaded payment and one
 * pending expense. Each test opens its screen with the intent Bantu.dariBeranda captures from the
 * home-screen menu. The helpers daftar, tab and teks wait for lists and fragments that load
 * asynchronously and force a layout so rows exist as children. Some checks fire two loads together
 * through Bantu.bersamaan and assert the list still holds exactly one load's rows.
 */
package com.ixvora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The premium screens that look back over local data, each opened from its home-screen menu by a
 * premium user that the test sets up.
 */
@RunWith(RobolectricTestRunner.class)
public class RiwayatTest {
    private SQLiteDatabase db;

    @Before
    public void siapkan() {
        // Passing true signs in a premium user, which the premium menus used here require.
        db = Bantu.masukTersinkron(true);
        Bantu.isiTagihan(db);
        // The payment is stored with is_upload '1', so the payment tab counts it as a success,
        // while the expense below keeps is_upload 0 and stays pending.
        db.execSQL("insert into pembayaran(is_upload, tagihan, created, total_harga, total_bayar, jenis_bayar, no_refrensi) "
                + "values('1', 'T-0', '2024-01-06 09:00:00', 26500, 30000, 1, '')");
        db.execSQL("insert into transaksi_pengeluaran(kode_pengeluaran, created, total, catatan, pengaturan_id, petugas_id, is_upload) "
                + "values('K-1', '2024-03-05 10:00:00', 25000, 'ganti pipa', '1', '1', 0)");
    }

    /**
     * Waits within the given bound until the adapter has rows, then measures and lays out the list
     * at 480 wide and up to 4000 high; without a layout pass RecyclerView creates no child views
     * and getChildAt would return null.
     */
    private static RecyclerView daftar(View layar) throws InterruptedException {
        RecyclerView list = layar.findViewById(R.id.listData);
        Bantu.tunggu(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 50);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /**
     * Takes the fragment for a position from the pager's own adapter and waits until its view
     * exists, because fragment views are built only after the pager attaches them.
     */
    private static View tab(ViewPager pager, int posisi) throws InterruptedException {
        androidx.fragment.app.Fragment fragment = ((ViewPagerAdapter) pager.getAdapter()).getItem(posisi);
        Bantu.tunggu(() -> fragment.getView() != null, 50);
        return fragment.getView();
    }

    private static String teks(View baris, int id) {
        return ((TextView) baris.findViewById(id)).getText().toString();
    }

    @Test
    public void historyEmpatTabDanCetakUlang() throws Exception {
        Intent buka = Bantu.dariBeranda(h -> h.history(null));
        ActivityController<History> layar = Robolectric.buildActivity(History.class, buka).setup();
        History history = layar.get();
        ViewPager pager = history.findViewById(R.id.pager);
        // One navigation item for each of the four pages walked below: bills, payments, expenses
        // and customers.
        assertEquals(4, history.getSupportActionBar().getNavigationItemCount());

        View tabTagihan = tab(pager, 0);
        RecyclerView tagihan = daftar(tabTagihan);
        // The seeded three bills appear, exactly one pending upload, and the pending one is laid
        // out as the third row.
        assertEquals(3, tagihan.getAdapter().getItemCount());
        assertEquals(" : 1", teks(tabTagihan, R.id.jmlPending));
        assertEquals("PENDING", teks(tagihan.getChildAt(2), R.id.statusSinkron));

        // Coming back to History reloads the first page instead of the one after it.
        db.execSQL("update transaksi_tagihan set is_upload=1");
        // pause then resume reruns the tab's loading after every bill has been marked uploaded.
        layar.pause().resume();
        // Waits until the pending count reads zero or the list has been emptied for the reload;
        // the count of 3 after that shows the first page was loaded again and not an empty
        // following page.
        assertTrue(Bantu.tunggu(() -> teks(tabTagihan, R.id.jmlPending).equals(" : 0") || tagihan.getAdapter().getItemCount() == 0, 50));
        assertEquals(3, tagihan.getAdapter().getItemCount());
        // A reload whose page is shown after the next reload has recounted.
        androidx.fragment.app.Fragment halaman = ((ViewPagerAdapter) pager.getAdapter()).getItem(0);
        // Two resumes at once must still end with one page of three rows, neither doubled nor
        // cleared.
        Bantu.bersamaan(halaman::onResume, halaman::onResume);
        assertEquals(3, tagihan.getAdapter().getItemCount());

        pager.setCurrentItem(1);
        View tabBayar = tab(pager, 1);
        RecyclerView bayar = daftar(tabBayar);
        assertEquals(1, bayar.getAdapter().getItemCount());
        // The seeded payment has is_upload '1', so the success count is one.
        assertEquals(" : 1", teks(tabBayar, R.id.jmlSukses));

        pager.setCurrentItem(2);
        View tabPengeluaran = tab(pager, 2);
        assertEquals(" : ganti pipa", teks(daftar(tabPengeluaran).getChildAt(0), R.id.keterangan));

        pager.setCurrentItem(3);
        View tabPelanggan = tab(pager, 3);
        assertEquals(": Budi Santoso", teks(daftar(tabPelanggan).getChildAt(0), R.id.nama));

        // Reprinting from the payments tab sends an intent with a custom action and the payment's
        // meter number as an extra.
        bayar.getChildAt(0).findViewById(R.id.itemCetak).performClick();
        Intent cetak = shadowOf(history).getNextStartedActivity();
        assertEquals("com.ixvora.app.PRINT", cetak.getAction());
        assertEquals("M-001", cetak.getStringExtra("id_meteran"));
        CetakUlangPembayaran ulang = Robolectric.buildActivity(CetakUlangPembayaran.class, cetak).create().get();
        // The reprint screen rebuilds the receipt from the stored row: the detail starts with the
        // bill code and the total is total_harga, 26.500, not the 30.000 tendered.
        assertTrue(teks(ulang.getWindow().getDecorView(), R.id.detail).startsWith("#T-0"));
        assertEquals("Rp. 26.500", teks(ulang.getWindow().getDecorView(), R.id.total));
    }

    /**
     * Clicks a calendar button, sets the picker and confirms, then idles the main looper so the
     * dialog's listener has written the field before the caller reads it. DatePicker months are
     * zero based, so month 1 selects the second month of the year.
     */
    private static void pilihTanggal(DataTagihan layar, int tombol, int tahun, int bulan, int hari) {
        layar.findViewById(tombol).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.getDatePicker().updateDate(tahun, bulan, hari);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void dataTagihanMenurutTanggalDanNama() throws Exception {
        db.execSQL("insert into member_profile(id, nik, ektp, name, hp, alamat) values(2, '3201010101010002', '', 'Siti Aminah', '081200000002', 'RT 03')");
        db.execSQL("insert into member_langganan(id, nomor, member_id, tipe_id, watermeter_id, is_active, stanawal) values(2, 'M-002', 2, 1, 1, 1, 0)");
        db.execSQL("insert into transaksi_tagihan(kode_tagihan, meteran_sebelumnya, meteran_sekarang, qty, created, beban, price, pajak, servis, "
                + "paid, member_id, bukti, lokasi_bukti, is_upload, admin_id) values('T-9', 0, 4, 4, '2024-02-20 10:00:00', 5000, 8000, 500, 1000, 0, 2, '', '', 1, 1)");
        Intent buka = Bantu.dariBeranda(h -> h.dataTagihan(null));
        DataTagihan layar = Robolectric.buildActivity(DataTagihan.class, buka).setup().get();

        // With no start date chosen, processing sets an error on the start field instead of
        // loading.
        layar.prosesView(null);
        assertEquals(layar.getString(R.string.requiredTglDari), ((EditText) layar.findViewById(R.id.tglDari)).getError().toString());

        pilihTanggal(layar, R.id.btnCal1, 2024, 1, 1);
        pilihTanggal(layar, R.id.btnCal2, 2024, 1, 29);
        assertEquals("01/02/2024", ((EditText) layar.findViewById(R.id.tglDari)).getText().toString());
        layar.prosesView(null);
        RecyclerView list = daftar(layar.getWindow().getDecorView());
        // Two bills fall inside the chosen range, one for each seeded customer, and rows on this
        // screen show a print action.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(": Budi Santoso", teks(list.getChildAt(0), R.id.namaMember));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.itemCetak).getVisibility());

        EditText nama = layar.findViewById(R.id.filterPelanggan);
        nama.setText("Sit");
        // The search action filters by the partial name asynchronously, hence the wait; the list
        // is laid out again so the remaining row becomes a child view.
        nama.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Bantu.tunggu(() -> list.getAdapter().getItemCount() == 1, 50));
        list.layout(0, 0, 480, 4000);
        assertEquals(": Siti Aminah", teks(list.getChildAt(0), R.id.namaMember));

        list.getChildAt(0).findViewById(R.id.itemCetak).performClick();
        assertEquals(PreviewTagihanCetak.class.getName(), shadowOf(layar).getNextStartedActivity().getComponent().getClassName());
        // The print click hands the meter number to PreviewTagihanCetak through its static field
        // rather than the intent.
        assertEquals("M-002", PreviewTagihanCetak.idMeteran);

        // By WhatsApp, the number and the message reach the link as they are.
        android.content.pm.PackageInfo whatsapp = new android.content.pm.PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // The messaging app's package is installed so the row's message action finds it and starts
        // an intent with a link.
        shadowOf(layar.getPackageManager()).installPackage(whatsapp);
        list.getChildAt(0).findViewById(R.id.itemWa).performClick();
        android.net.Uri wa = shadowOf(layar).getNextStartedActivity().getData();
        // The customer's stored number begins with 0, and the link carries it with that 0 replaced
        // by the +62 prefix.
        assertEquals("+6281200000002", wa.getQueryParameter("phone"));
        assertTrue(wa.getQueryParameter("text").startsWith("INFO TAGIHAN\n"));
        assertTrue(wa.getQueryParameter("text").contains("Siti Aminah\n"));

        // A second search before the first has shown its rows.
        Bantu.bersamaan(() -> {
            nama.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            nama.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        });
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void pencarianDariBeranda() throws Exception {
        HalamanUtama beranda = Robolectric.buildActivity(HalamanUtama.class).setup().get();
        EditText cari = beranda.findViewById(R.id.pencarian);
        cari.setText("Budi");
        cari.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent buka = shadowOf(beranda).getNextStartedActivity();
        PencarianDataTagihan layar = Robolectric.buildActivity(PencarianDataTagihan.class, buka).setup().get();
        RecyclerView list = daftar(layar.getWindow().getDecorView());
        // The term typed on the home screen travels in the intent, and all three seeded bills
        // belong to the matching customer.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(": Budi Santoso", teks(list.getChildAt(0), R.id.namaMember));
    }

    @Test
    public void syncMenunjukkanKemajuanUnggahan() throws Exception {
        Intent buka = Bantu.dariBeranda(h -> h.sync(null));
        Sync layar = Robolectric.buildActivity(Sync.class, buka).setup().get();
        TextView label = layar.findViewById(R.id.labelSingkronisasi);
        // The all-synced label stays hidden while rows are still pending.
        assertEquals(View.GONE, layar.findViewById(R.id.labelSemuaDataSingkron).getVisibility());

        db.execSQL("update transaksi_tagihan set is_upload=1");
        // The screen polls the database for pending rows: with one pending bill and one pending
        // expense, uploading the bill gives 1 of 2 = 50.00% and uploading the expense gives
        // 100.00%.
        assertTrue(Bantu.tunggu(() -> label.getText().toString().equals("proses singkronisasi : 50.00%"), 1000));
        db.execSQL("update transaksi_pengeluaran set is_upload=1");
        assertTrue(Bantu.tunggu(() -> label.getText().toString().equals("proses singkronisasi : 100.00%"), 1000));
        assertEquals(View.VISIBLE, layar.findViewById(R.id.labelSemuaDataSingkron).getVisibility());

        // Closed while a row is still pending, the screen polls no more.
        db.execSQL("update transaksi_pengeluaran set is_upload=0");
        // A second Sync screen opens while the expense is pending again; after it is destroyed,
        // the row is uploaded and three seconds of main-looper time pass, its label must keep its
        // first text, showing no poll ran after destroy.
        ActivityController<Sync> tutup = Robolectric.buildActivity(Sync.class, buka).setup();
        TextView labelTutup = tutup.get().findViewById(R.id.labelSingkronisasi);
        String awal = labelTutup.getText().toString();
        tutup.pause().stop().destroy();
        db.execSQL("update transaksi_pengeluaran set is_upload=1");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(awal, labelTutup.getText().toString());
    }

    @Test
    public void tentangMenunjukkanVersiDanKontak() {
        Intent buka = Bantu.dariBeranda(h -> h.tentang(null));
        Tentang layar = Robolectric.buildActivity(Tentang.class, buka).setup().get();
        // Both texts are in place as soon as setup returns, so nothing is awaited here.
        assertEquals("versi 3.3.9", teks(layar.getWindow().getDecorView(), R.id.versiApp));
        assertTrue(teks(layar.getWindow().getDecorView(), R.id.kontak).contains("+620000000000"));
    }
}
