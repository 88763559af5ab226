package com.ixvora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A paid bill's receipt sent to a paired printer: Robolectric's Bluetooth shadows stand in for
 * the device, and the bytes its socket receives are read back.
 */
@RunWith(RobolectricTestRunner.class)
public class CetakTest {
    private BluetoothDevice printer;

    @Before
    public void siapkan() {
        Bantu.masukTersinkron(false).execSQL("insert into transaksi_tagihan(kode_tagihan, meteran_sebelumnya, meteran_sekarang, qty, created, "
                + "beban, price, pajak, servis, paid, member_id, bukti, lokasi_bukti, is_upload, admin_id) values"
                + "('T-1', 100, 105, 5, '2024-02-05 10:00:00', 5000, 10000, 500, 1000, 1, 1, '', '', 0, 1)");
        Bantu.db().execSQL("insert into pembayaran(is_upload, tagihan, created, total_harga, total_bayar, jenis_bayar, no_refrensi) "
                + "values('0', 'T-1', '2024-02-06 09:00:00', 16500, 20000, 1, '')");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("PRINTER-58");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
    }

    @Test
    public void notaTerkirimKePrinter() throws Exception {
        PreviewTiket.idMeteran = "M-001";
        PreviewTiket.kodeTagihans = new ArrayList<>(Collections.singletonList("T-1"));
        PreviewTiket tiket = Robolectric.buildActivity(PreviewTiket.class).setup().get();
        View cetak = tiket.findViewById(R.id.btnCetak);
        assertTrue(Bantu.tunggu(() -> cetak.getVisibility() == View.VISIBLE && tiket.mmSocket != null && tiket.mmSocket.isConnected(), 50));

        InputStream diterima = shadowOf(tiket.mmSocket).getOutputStreamSink();
        ByteArrayOutputStream isi = new ByteArrayOutputStream();
        Thread baca = new Thread(() -> {
            try {
                for (int b; (b = diterima.read()) >= 0; ) isi.write(b);
            } catch (Exception selesai) {
            }
        });
        baca.start();
        cetak.performClick();
        byte[] akhir = {0x1B, 'J', 60};
        assertTrue(Bantu.tunggu(() -> {
            byte[] b = isi.toByteArray();
            return b.length >= 3 && b[b.length - 3] == akhir[0] && b[b.length - 2] == akhir[1] && b[b.length - 1] == akhir[2];
        }, 50));
        String teks = new String(isi.toByteArray(), StandardCharsets.US_ASCII);
        assertTrue(teks, teks.contains("PAM DESA SUKAMAJU"));
        assertTrue(teks, teks.contains("Budi Santoso"));
        assertTrue(teks, teks.contains("Rp. 16.500"));
        assertEquals("PRINTER-58", tiket.getSharedPreferences("p4ms1_tkn0N", Context.MODE_PRIVATE).getString("printer_dipilih", null));
    }
}
