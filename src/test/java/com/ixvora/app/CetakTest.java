/*
 * Checks that printing a paid bill's receipt writes ESC/POS bytes to a bonded Bluetooth printer.
 * It also checks the unpaid-bill preview, the reprint screen, reconnection after a screen returns
 * or a link drops, and the request to turn Bluetooth on. siapkan seeds the bills and payments and
 * pairs one named device. Each test starts a screen, waits on the main looper until its socket is
 * connected, then clicks print or pauses and resumes it. A reader thread drains the socket's sink
 * so the test can inspect the written bytes.
 */
package com.ixvora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.TextView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Supplier;

/**
 * A paid bill's receipt sent to a paired printer: Robolectric's Bluetooth shadows stand in for
 * the device, and the bytes its socket receives are read back.
 */
@RunWith(RobolectricTestRunner.class)
public class CetakTest {
    /**
     * The only bonded device; the screens must find it among the bonded devices.
     */
    private BluetoothDevice printer;

    @Before
    public void siapkan() {
        // T-1 is paid and its payment is 16,500: price 10,000 + beban 5,000 + pajak 500 + servis
        // 1,000.
        Bantu.masukTersinkron(false).execSQL("insert into transaksi_tagihan(kode_tagihan, meteran_sebelumnya, meteran_sekarang, qty, created, "
                + "beban, price, pajak, servis, paid, member_id, bukti, lokasi_bukti, is_upload, admin_id) values"
                + "('T-1', 100, 105, 5, '2024-02-05 10:00:00', 5000, 10000, 500, 1000, 1, 1, '', '', 0, 1)");
        Bantu.db().execSQL("insert into pembayaran(is_upload, tagihan, created, total_harga, total_bayar, jenis_bayar, no_refrensi) "
                + "values('0', 'T-1', '2024-02-06 09:00:00', 16500, 20000, 1, '')");
        // T-3 is paid on the same receipt; T-4 and T-5 are still unpaid.
        Bantu.db().execSQL("insert into transaksi_tagihan(kode_tagihan, meteran_sebelumnya, meteran_sekarang, qty, created, "
                + "beban, price, pajak, servis, paid, member_id, bukti, lokasi_bukti, is_upload, admin_id) values"
                + "('T-3', 105, 109, 4, '2024-03-05 10:00:00', 5000, 8000, 500, 1000, 1, 1, '', '', 0, 1),"
                + "('T-4', 109, 110, 1, '2024-04-05 10:00:00', 5000, 2000, 500, 1000, 0, 1, '', '', 0, 1),"
                + "('T-5', 110, 113, 3, '2024-05-05 10:00:00', 5000, 6000, 500, 1000, 0, 1, '', '', 0, 1)");
        // T-3's payment is 14,500: 8,000 + 5,000 + 500 + 1,000, paid exactly.
        Bantu.db().execSQL("insert into pembayaran(is_upload, tagihan, created, total_harga, total_bayar, jenis_bayar, no_refrensi) "
                + "values('0', 'T-3', '2024-02-06 09:00:00', 14500, 14500, 1, '')");
        // Granted so the screens can query bonded devices and connect without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter starts enabled; bluetoothMatiDimintaSekali turns it off for its own check.
        shadowOf(adapter).setEnabled(true);
        // The device is looked up by address, and its name is what the app later stores as the
        // chosen printer.
        printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("PRINTER-58");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
    }

    @Test
    public void notaTerkirimKePrinter() throws Exception {
        // Static fields are set before the activity starts, so the screen reads them while it is
        // being created.
        PreviewTiket.idMeteran = "M-001";
        PreviewTiket.kodeTagihans = new ArrayList<>(java.util.Arrays.asList("T-1", "T-3"));
        ActivityController<PreviewTiket> layar = Robolectric.buildActivity(PreviewTiket.class).setup();
        PreviewTiket tiket = layar.get();
        // Each bill's tagihan line holds its fixed charge, so its lines add up to its total.
        assertTrue(detail(tiket).contains("#T-3\nbulan 03-2024\nmeter sblm 105 m3\nmeter skrg 109 m3\njml pemakaian 4 m3\ntagihan Rp. 13.000\n"));
        View cetak = tiket.findViewById(R.id.btnCetak);
        // The print button appears only after the connection is up, so the test waits for both.
        assertTrue(Bantu.tunggu(() -> cetak.getVisibility() == View.VISIBLE && tiket.mmSocket != null && tiket.mmSocket.isConnected(), 50));

        // The sink is an InputStream that yields the bytes the app writes to the socket's output
        // stream.
        InputStream diterima = shadowOf(tiket.mmSocket).getOutputStreamSink();
        ByteArrayOutputStream isi = new ByteArrayOutputStream();
        // Reads on its own thread because read() blocks until data arrives or the stream ends.
        Thread baca = new Thread(() -> {
            try {
                // Copies byte by byte until end of stream; an exception when the stream is closed
                // just ends the loop.
                for (int b; (b = diterima.read()) >= 0; ) isi.write(b);
            } catch (Exception selesai) {
            }
        });
        baca.start();
        cetak.performClick();
        // ESC J 60, as built by PrinterCommand.POS_Set_PrtAndFeedPaper(60): print and feed 60
        // dots, expected as the last command of the receipt.
        byte[] akhir = {0x1B, 'J', 60};
        // The receipt is complete when the last three bytes received equal the final feed command.
        assertTrue(Bantu.tunggu(() -> {
            byte[] b = isi.toByteArray();
            return b.length >= 3 && b[b.length - 3] == akhir[0] && b[b.length - 2] == akhir[1] && b[b.length - 1] == akhir[2];
        }, 50));
        // US-ASCII decoding is enough to search for the text, since command bytes do not affect
        // the matches.
        String teks = new String(isi.toByteArray(), StandardCharsets.US_ASCII);
        assertTrue(teks, teks.contains("PAM DESA SUKAMAJU"));
        assertTrue(teks, teks.contains("Budi Santoso"));
        // 16.500 is T-1's total with dot grouping, as Formatter.toIdr formats it.
        assertTrue(teks, teks.contains("Rp. 16.500"));
        // The connected printer's name is saved under printer_dipilih for later screens.
        assertEquals("PRINTER-58", tiket.getSharedPreferences("p4ms1_tkn0N", Context.MODE_PRIVATE).getString("printer_dipilih", null));
        // The same receipt screen must also handle returning to it and a dropped link.
        sambungan(layar, () -> tiket.mmSocket, () -> tiket.workerThread);
    }

    private static String detail(Activity layar) {
        return ((TextView) layar.findViewById(R.id.detail)).getText().toString();
    }

    /**
     * Back from another screen, a print screen closes the connection it had, with its reader,
     * and opens a new one; a print on a dropped connection connects again. Robolectric hands out
     * one socket per device until ShadowBluetoothDevice.reset(), as a printer gives a new link.
     */
    private static void sambungan(ActivityController<? extends Activity> layar, Supplier<BluetoothSocket> soket,
                                  Supplier<Thread> pembaca) throws Exception {
        View cetak = layar.get().findViewById(R.id.btnCetak);
        // Waits until the button shows, the socket is connected and a reader thread exists.
        assertTrue(Bantu.tunggu(() -> cetak.getVisibility() == View.VISIBLE && soket.get() != null && soket.get().isConnected()
                && pembaca.get() != null, 50));
        BluetoothSocket pertama = soket.get();
        Thread pembacaPertama = pembaca.get();
        // Without this reset the device would hand back the same socket, so a new connection could
        // not be told apart.
        ShadowBluetoothDevice.reset();
        // Pausing and resuming is how a screen comes back from another one.
        layar.pause().resume();
        // A different, connected socket proves the screen opened a new link rather than reusing
        // the old one.
        assertTrue(Bantu.tunggu(() -> soket.get() != pertama && soket.get() != null && soket.get().isConnected(), 50));
        assertFalse(pertama.isConnected());
        pembacaPertama.join(1000);
        // The reader thread of the first link must have ended within 1 s of it closing.
        assertFalse(pembacaPertama.isAlive());

        // Closing the current socket from outside acts as a dropped connection.
        soket.get().close();
        ShadowBluetoothDevice.reset();
        // Printing on the dropped link must connect again before sending.
        cetak.performClick();
        assertTrue(Bantu.tunggu(() -> soket.get() != null && soket.get().isConnected(), 50));
    }

    @Test
    public void tagihanBelumLunasDanCetakUlang() throws Exception {
        PreviewTagihanCetak.idMeteran = "M-001";
        ActivityController<PreviewTagihanCetak> tagihan = Robolectric.buildActivity(PreviewTagihanCetak.class).setup();
        // T-5 is unpaid: 6,000 + 5,000 = 11,000 on its tagihan line.
        assertTrue(detail(tagihan.get()).contains("#T-5\nbulan 05-2024\nmeter sblm 110 m3\nmeter skrg 113 m3\njml pemakaian 3 m3\ntagihan Rp. 11.000\n"));
        sambungan(tagihan, () -> tagihan.get().mmSocket, () -> tagihan.get().workerThread);

        // The reprint screen takes the meter and the bill code as extras on a PRINT action intent.
        Intent ulang = new Intent("com.ixvora.app.PRINT").putExtra("id_meteran", "M-001").putExtra("kode_tagihan", "T-1");
        ActivityController<CetakUlangPembayaran> bayar = Robolectric.buildActivity(CetakUlangPembayaran.class, ulang).setup();
        sambungan(bayar, () -> bayar.get().mmSocket, () -> bayar.get().workerThread);
    }

    @Test
    public void bluetoothMatiDimintaSekali() throws Exception {
        // Bluetooth is off before any screen starts, so each one must ask to enable it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        PreviewTiket.idMeteran = "M-001";
        PreviewTiket.kodeTagihans = new ArrayList<>(Collections.singletonList("T-1"));
        PreviewTagihanCetak.idMeteran = "M-001";
        Intent ulang = new Intent("com.ixvora.app.PRINT").putExtra("id_meteran", "M-001").putExtra("kode_tagihan", "T-1");
        // The same rule is checked on the three print screens in turn.
        for (ActivityController<? extends Activity> layar : java.util.Arrays.asList(Robolectric.buildActivity(PreviewTiket.class),
                Robolectric.buildActivity(PreviewTagihanCetak.class), Robolectric.buildActivity(CetakUlangPembayaran.class, ulang))) {
            TextView status = layar.setup().get().findViewById(R.id.statusPrinter);
            // The status line reports that Bluetooth is off instead of a printer state.
            assertTrue(Bantu.tunggu(() -> status.getText().toString().startsWith("bluetooth tidak aktif"), 50));
            // The enable request is started for a result with ACTION_REQUEST_ENABLE.
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(layar.get()).getNextStartedActivityForResult().intent.getAction());
            // The user refuses: back on the screen, it is not asked again.
            layar.pause().resume();
            assertTrue(Bantu.tunggu(() -> status.getText().toString().startsWith("bluetooth tidak aktif"), 50));
            // After a refusal, resuming must not start the enable request a second time.
            assertNull(shadowOf(layar.get()).getNextStartedActivityForResult());
        }
    }
}
