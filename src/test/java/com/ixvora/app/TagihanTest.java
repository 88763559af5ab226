/*
 * Types into FormTagihan's meter-number and reading fields and calls its lookup and save handlers
 * directly, as its buttons would. It then reads transaksi_tagihan back to check the stored bill,
 * and the latest toast for readings the form refuses. Each test starts with a logged-in,
 * synchronized database from Bantu.masukTersinkron and a fresh form. The lookup must come before
 * the save: a failed lookup, as with M-999, leaves nothing to save.
 */
package com.ixvora.app;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * FormTagihan against the seeded settings: tipe 1 pays 2000 per m3 up to 10 m3 and 3000 above,
 * with tarif dasar 5000; watermeter 1 costs 1000 service; tax is 500; M-001 starts at 100.
 */
@RunWith(RobolectricTestRunner.class)
public class TagihanTest {
    private FormTagihan form;

    @Before
    public void siapkan() {
        Bantu.masukTersinkron(false);
        form = Robolectric.buildActivity(FormTagihan.class).setup().get();
    }

    private void catat(String nomor, String meter) {
        ((EditText) form.findViewById(R.id.nomorMeter)).setText(nomor);
        form.cari(null);
        ((EditText) form.findViewById(R.id.meterSekarang)).setText(meter);
        form.simpan(null);
    }

    @Test
    public void tagihanDihitungDariTarifYangSesuai() {
        // 115 minus the starting 100 gives 15 m3. Being above 10, all 15 m3 are charged at the
        // upper rate, 15 × 3000 = 45000, not 10 × 2000 + 5 × 3000.
        catat("M-001", "115");
        Cursor c = Bantu.db().rawQuery("select * from transaksi_tagihan", null);
        assertEquals(1, c.getCount());
        c.moveToNext();
        assertEquals(100, c.getInt(c.getColumnIndex("meteran_sebelumnya")));
        assertEquals(115, c.getInt(c.getColumnIndex("meteran_sekarang")));
        assertEquals(15, c.getInt(c.getColumnIndex("qty")));
        assertEquals(45000, c.getInt(c.getColumnIndex("price")));
        // The base fee, service and tax are stored in their own columns and are not added into
        // price.
        assertEquals(5000, c.getInt(c.getColumnIndex("beban")));
        assertEquals(1000, c.getInt(c.getColumnIndex("servis")));
        assertEquals(500, c.getInt(c.getColumnIndex("pajak")));
        // member_id holds the subscription's id. The last test shows it with M-002, whose bill
        // gets 2 while its row's member_id is 1.
        assertEquals(1, c.getInt(c.getColumnIndex("member_id")));
        assertEquals(1, c.getInt(c.getColumnIndex("admin_id")));
        assertEquals(0, c.getInt(c.getColumnIndex("paid")));
        assertEquals(0, c.getInt(c.getColumnIndex("is_upload")));
        assertEquals("", c.getString(c.getColumnIndex("lokasi_bukti")));
        c.close();

        // The next bill starts from this one's reading and falls in the first tier.
        catat("M-001", "120");
        // The second reading of 120 starts from 115, so qty is 5. Five m3 sits in the first tier:
        // 5 × 2000 = 10000.
        assertEquals(1, Bantu.hitung("select count(*) from transaksi_tagihan where meteran_sebelumnya=115 and qty=5 and price=10000"));
    }

    @Test
    public void tagihanYangTidakBisaDihitungDitolak() {
        // 99 is below the previous 100.
        catat("M-001", "99");
        assertEquals("meter sekarang lebih kecil dari meter sebelumnya", ShadowToast.getTextOfLatestToast());
        // 2000 − 100 = 1900 m3, a usage that no price range covers.
        catat("M-001", "2000");
        assertEquals("harga untuk pemakaian 1900 m3 belum diatur", ShadowToast.getTextOfLatestToast());
        catat("M-999", "120");
        assertEquals("cari nomor meter terlebih dahulu", ShadowToast.getTextOfLatestToast());

        // A subscription that FormLangganan saved and Services has not uploaded has no server id.
        Bantu.db().execSQL("insert into member_langganan(id, stanawal, is_active, nomor, member_id, tipe_id, watermeter_id, is_upload) "
                + "values(null, 50, 'true', 'M-002', 1, 1, 1, '0')");
        ((EditText) form.findViewById(R.id.nomorMeter)).setText("M-002");
        form.cari(null);
        assertEquals("langganan belum tersinkron", ShadowToast.getTextOfLatestToast());
        // Saving right after a refused lookup stores nothing.
        form.simpan(null);
        assertEquals(0, Bantu.hitung("select count(*) from transaksi_tagihan"));

        // Once uploaded it carries the server id, and its bill is saved.
        Bantu.db().execSQL("update member_langganan set id=2, is_upload='1' where nomor='M-002'");
        // M-002 started at stanawal 50, so a reading of 60 gives qty 10, still the lower tier.
        catat("M-002", "60");
        assertEquals(1, Bantu.hitung("select count(*) from transaksi_tagihan where member_id=2 and qty=10"));
    }
}
