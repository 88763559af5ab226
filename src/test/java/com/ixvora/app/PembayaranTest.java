/*
 * Drives the payment form under Robolectric, from bill lookup through to the printed receipt.
 * Setup seeds bills for a signed-in non-premium user, opens FormPembayaran, types a meter number
 * and runs cari. Each test then types an amount and calls bayar. Bantu.hitung counts rows to show
 * what a payment writes. The started intent is fed into PreviewTiket to check the receipt built
 * from those rows.
 */
package com.ixvora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * FormPembayaran with two unpaid bills of M-001 (16.500 and 11.500, 28.000 together) and one
 * paid bill.
 */
@RunWith(RobolectricTestRunner.class)
public class PembayaranTest {
    private FormPembayaran form;

    @Before
    public void siapkan() {
        // masukTersinkron returns the database that isiTagihan fills, so the bills exist before
        // the form opens and its lookup can find them.
        Bantu.isiTagihan(Bantu.masukTersinkron(false));
        form = Robolectric.buildActivity(FormPembayaran.class).setup().get();
        ((EditText) form.findViewById(R.id.nomorMeter)).setText("M-001");
        // Both tests rely on this lookup having loaded the meter's unpaid bills before bayar runs.
        form.cari(null);
    }

    @Test
    public void bayarDuaTagihanLaluNotaTampil() {
        ((EditText) form.findViewById(R.id.nominal)).setText("30000");
        // The field reformats while text is set, so 30000 reads back with a thousands separator;
        // bayar still has to treat it as the number 30000.
        assertEquals("30,000", ((EditText) form.findViewById(R.id.nominal)).getText().toString());
        form.bayar(null);

        // Each settled bill gets its own pembayaran row carrying the whole amount tendered, so two
        // rows with total_bayar 30000, both still pending upload.
        assertEquals(2, Bantu.hitung("select count(*) from pembayaran where is_upload='0' and total_bayar=30000 and jenis_bayar=1 and tagihan in ('T-1', 'T-2')"));
        // total_harga keeps the bill's own price, 16.500 for the first bill, while the receipt
        // below totals both bills.
        assertEquals(1, Bantu.hitung("select count(*) from pembayaran where tagihan='T-1' and total_harga=16500"));
        // One bill was paid already, so settling the two unpaid ones brings the paid count to
        // three.
        assertEquals(3, Bantu.hitung("select count(*) from transaksi_tagihan where paid=1"));

        Intent nota = shadowOf(form).getNextStartedActivity();
        assertEquals(PreviewTiket.class.getName(), nota.getComponent().getClassName());
        assertTrue(form.isFinishing());
        PreviewTiket tiket = Robolectric.buildActivity(PreviewTiket.class, nota).create().get();
        String detail = ((TextView) tiket.findViewById(R.id.detail)).getText().toString();
        assertTrue(detail, detail.contains("#T-1") && detail.contains("#T-2"));
        // The receipt total is the sum of the bills, 16.500 + 11.500 = 28.000, not the 30.000
        // tendered.
        assertEquals("Rp. 28.000", ((TextView) tiket.findViewById(R.id.total)).getText().toString());
        assertEquals(" : Budi Santoso", ((TextView) tiket.findViewById(R.id.nama)).getText().toString());
    }

    @Test
    public void nominalKurangDitolak() {
        ((EditText) form.findViewById(R.id.nominal)).setText("27999");
        form.bayar(null);
        // 27.999 is one below the 28.000 total, the largest amount that is refused, and the toast
        // quotes that total.
        assertEquals("nominal kurang dari total tagihan Rp. 28.000", ShadowToast.getTextOfLatestToast());
        // A refused payment writes nothing: no pembayaran row, both bills still unpaid and no
        // receipt started.
        assertEquals(0, Bantu.hitung("select count(*) from pembayaran"));
        assertEquals(2, Bantu.hitung("select count(*) from transaksi_tagihan where paid=0"));
        assertNull(shadowOf(form).getNextStartedActivity());

        // A subscription that Services has not uploaded has no server id, so nothing to pay yet.
        Bantu.db().execSQL("insert into member_langganan(id, stanawal, is_active, nomor, member_id, tipe_id, watermeter_id, is_upload) "
                + "values(null, 50, 'true', 'M-002', 1, 1, 1, '0')");
        ((EditText) form.findViewById(R.id.nomorMeter)).setText("M-002");
        // The inserted subscription has a null id, and cari answers with a toast instead of
        // loading bills for it.
        form.cari(null);
        assertEquals("langganan belum tersinkron", ShadowToast.getTextOfLatestToast());
    }
}
