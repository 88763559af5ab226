/*
 * Covers the customer list and the subscription list of a signed-in premium user, reached from the
 * home screen. Rows are added and edited through the forms, and each form's result is delivered to
 * the list by hand. The tests check the database flags and row order, the search filter, and that
 * overlapping reloads leave one consistent list. list() waits for the expected count and lays out
 * the RecyclerView so its rows can be clicked, and Bantu.bersamaan holds background tasks to force
 * the overlap.
 */
package com.ixvora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Customers and their subscriptions, as a premium user reaches them from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PelangganTest {
    private SQLiteDatabase db;
    /**
     * Kept as a controller so tests can deliver new intents and results to the same list instance.
     */
    private ActivityController<DataPelanggan> daftar;

    @Before
    public void siapkan() throws Exception {
        db = Bantu.masukTersinkron(true);
        // A second customer, so the list starts with two rows ordered by name.
        db.execSQL("insert into member_profile(id, nik, ektp, name, hp, alamat) values(2, '3201010101010002', '', 'Siti Aminah', '081200000002', 'RT 03')");
        // Opened with the intent that the home screen's customer menu starts.
        daftar = Robolectric.buildActivity(DataPelanggan.class, Bantu.dariBeranda(h -> h.pelanggan(null))).setup();
    }

    private RecyclerView list(Activity layar, int jumlah) throws InterruptedException {
        // Waits until the adapter holds exactly jumlah rows, in 50 ms looper steps.
        RecyclerView list = layar.findViewById(R.id.listData);
        assertTrue(Bantu.tunggu(() -> list.getAdapter().getItemCount() == jumlah, 50));
        // A RecyclerView creates child views only when measured and laid out; 480 by up to 4000 px
        // fits every row here.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** Fills FormPelanggan, saves, and hands its result back to the list. */
    private void isiPelanggan(Intent buka, String nama, String nik, String hp, String alamat) {
        FormPelanggan form = Robolectric.buildActivity(FormPelanggan.class, buka).setup().get();
        ((EditText) form.findViewById(R.id.nama)).setText(nama);
        ((EditText) form.findViewById(R.id.nik)).setText(nik);
        ((EditText) form.findViewById(R.id.noHp)).setText(hp);
        ((EditText) form.findViewById(R.id.alamat)).setText(alamat);
        // Calls the save handler directly; the form must finish with a result.
        form.simpan(null);
        assertTrue(form.isFinishing());
        // Gives the form's result back to the list, as returning to it would.
        shadowOf(daftar.get()).receiveResult(buka, Activity.RESULT_OK, shadowOf(form).getResultIntent());
    }

    @Test
    public void pelangganDitambahLaluDiedit() throws Exception {
        list(daftar.get(), 2);
        daftar.get().findViewById(R.id.fabTambah).performClick();
        isiPelanggan(shadowOf(daftar.get()).getNextStartedActivity(), "Andi", "3201010101010003", "081200000003", "RT 04");
        // A new customer has no server id yet and is flagged as not uploaded.
        assertEquals(1, Bantu.hitung("select count(*) from member_profile where name='Andi' and is_upload='0' and id is null"));
        // The list reloads after the result and now shows three rows.
        RecyclerView list = list(daftar.get(), 3);

        // Rows are ordered by name: Andi, Budi Santoso, Siti Aminah.
        list.getChildAt(2).performClick();
        // Clicking a row opens the form for that customer.
        Intent edit = shadowOf(daftar.get()).getNextStartedActivity();
        // The form is switched to edit mode through its static aksi field.
        assertEquals("edit", FormPelanggan.aksi);
        isiPelanggan(edit, "Siti Rahma", "3201010101010002", "081299999999", "RT 03");
        // The edited row keeps id 2 and is flagged for upload again.
        assertEquals(1, Bantu.hitung("select count(*) from member_profile where id=2 and name='Siti Rahma' and hp='081299999999' and is_upload='0'"));
        // The other customer stays untouched and still uploaded.
        assertEquals(1, Bantu.hitung("select count(*) from member_profile where id=1 and name='Budi Santoso' and is_upload=1"));
        // Editing updates the row in place; it adds none.
        assertEquals(3, Bantu.hitung("select count(*) from member_profile"));
    }

    @Test
    public void pencarianHanyaMenampilkanYangCocok() throws Exception {
        list(daftar.get(), 2);
        // A search intent delivered to the running list filters it; the lower-case query still
        // matches the capitalised name.
        daftar.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "siti"));
        RecyclerView list = list(daftar.get(), 1);
        // Each name is shown with a ": " prefix.
        assertEquals(": Siti Aminah", ((TextView) list.getChildAt(0).findViewById(R.id.nama)).getText().toString());
    }

    @Test
    public void muatanYangBertumpukTidakBerbenturan() throws Exception {
        // The first row's subscription link opens that customer's subscriptions.
        list(daftar.get(), 2).getChildAt(0).findViewById(R.id.langganan).performClick();
        Intent bukaLangganan = shadowOf(daftar.get()).getNextStartedActivity();
        DataLangganan langganan = Robolectric.buildActivity(DataLangganan.class, bukaLangganan).setup().get();
        // That customer has one subscription, M-001, from the seed data.
        list(langganan, 1);
        // A success code in the result is what makes the subscription list reload.
        Intent berhasil = new Intent().putExtra(DataLangganan.RESULT_CODE, DataLangganan.KODE_SUKSES);
        // Both results start a reload before either one's background work runs, so the two loads
        // overlap.
        Bantu.bersamaan(() -> {
            shadowOf(langganan).receiveResult(bukaLangganan, Activity.RESULT_OK, berhasil);
            shadowOf(langganan).receiveResult(bukaLangganan, Activity.RESULT_OK, berhasil);
        });
        // The overlapping reloads still leave exactly one row, not a doubled list.
        assertTrue(((TextView) list(langganan, 1).getChildAt(0).findViewById(R.id.nomorMeter)).getText().toString().contains("M-001"));

        // Two searches overlap, and the later query must decide what is shown.
        Bantu.bersamaan(() -> {
            daftar.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "budi"));
            daftar.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "siti"));
        });
        // Only the row matching the second query remains.
        assertEquals(": Siti Aminah", ((TextView) list(daftar.get(), 1).getChildAt(0).findViewById(R.id.nama)).getText().toString());
    }

    @Test
    public void langgananDitambahLaluDiedit() throws Exception {
        // Budi Santoso is the first row; its link opens his subscriptions.
        list(daftar.get(), 2).getChildAt(0).findViewById(R.id.langganan).performClick();
        DataLangganan langganan = Robolectric.buildActivity(DataLangganan.class, shadowOf(daftar.get()).getNextStartedActivity()).setup().get();
        list(langganan, 1);

        // The add button starts FormLangganan for this customer.
        langganan.findViewById(R.id.fabTambah).performClick();
        Intent tambah = shadowOf(langganan).getNextStartedActivity();
        FormLangganan form = Robolectric.buildActivity(FormLangganan.class, tambah).setup().get();
        ((EditText) form.findViewById(R.id.stanAwal)).setText("50");
        ((Spinner) form.findViewById(R.id.watermeter)).setSelection(1);
        ((Spinner) form.findViewById(R.id.tipe)).setSelection(1);
        form.simpan(null);
        // Saving without a meter number marks that field with an error.
        assertNotNull(((EditText) form.findViewById(R.id.nomorMeter)).getError());
        // The rejected save writes nothing; only the seeded subscription exists.
        assertEquals(1, Bantu.hitung("select count(*) from member_langganan"));

        ((EditText) form.findViewById(R.id.nomorMeter)).setText("M-002");
        form.simpan(null);
        // Saved with the customer's id, the chosen ids, the starting reading 50, and flagged as
        // not uploaded.
        assertEquals(1, Bantu.hitung("select count(*) from member_langganan where nomor='M-002' and member_id=1 and watermeter_id=2 and tipe_id=2 and stanawal=50 and is_upload='0'"));
        // Gives the form's result to the subscription list so it reloads.
        shadowOf(langganan).receiveResult(tambah, Activity.RESULT_OK, shadowOf(form).getResultIntent());

        // Rows not yet uploaded (no server id) come first: the new M-002, then M-001.
        list(langganan, 2).getChildAt(0).performClick();
        FormLangganan edit = Robolectric.buildActivity(FormLangganan.class, shadowOf(langganan).getNextStartedActivity()).setup().get();
        // The edit form is filled with the stored meter number.
        assertEquals("M-002", ((EditText) edit.findViewById(R.id.nomorMeter)).getText().toString());
        ((Spinner) edit.findViewById(R.id.watermeter)).setSelection(0);
        edit.simpan(null);
        // The type keeps id 2, since only the water meter changed.
        assertEquals(1, Bantu.hitung("select count(*) from member_langganan where nomor='M-002' and watermeter_id=1 and tipe_id=2"));
        // The seeded subscription is unchanged and still flagged as uploaded.
        assertEquals(1, Bantu.hitung("select count(*) from member_langganan where nomor='M-001' and watermeter_id=1 and tipe_id=1 and is_upload=1"));

        // Without synced water meters the edit form closes instead of crashing.
        db.execSQL("delete from master_watermeter");
        // Row 1 is now M-001, after the new row that is not yet uploaded.
        list(langganan, 2).getChildAt(1).performClick();
        FormLangganan tanpaMaster = Robolectric.buildActivity(FormLangganan.class, shadowOf(langganan).getNextStartedActivity()).setup().get();
        // The form closes itself at once.
        assertTrue(tanpaMaster.isFinishing());
        // A toast tells the user that the water meter master data is missing.
        assertEquals("master watermeter tidak ditemukan", ShadowToast.getTextOfLatestToast());
    }
}
