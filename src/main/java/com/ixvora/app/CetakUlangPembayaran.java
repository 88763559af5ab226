/*
 * Reprints the payment receipt for one meter and one bill on a paired Bluetooth printer. onCreate
 * takes the meter number and bill code from a PRINT intent into static fields, then fills the
 * preview views from encrypted database tables. Each onResume starts a background "koneksi" task
 * that picks a printer. A successful pick chains an "open bt" task, which opens an RFCOMM socket
 * and starts a reader thread that echoes printer lines into the status text. The print button
 * sends the preview texts as ESC/POS bytes. mmDevice, mmSocket and the streams are shared by the
 * UI thread, AsyncTask threads and the reader thread.
 */
package com.ixvora.app;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvora.app.printsdk.Command;
import com.ixvora.app.printsdk.PrinterCommand;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class CetakUlangPembayaran extends AppCompatActivity {

    private TextView noMeteran, nama, tipe, watermeter, total, detail, labelHeader, labelHeader2, labelFooter, statusPrinter;
    private ImageView cetak;

    private SQLiteDatabase sqLiteDatabase;
    private DbHandler sqlHelper;
    private Cursor cursor;

    private static final int QR_WIDTH = 200;
    private static final int QR_HEIGHT = 200;

    /**
     * Nothing in this class assigns FONT_TYPE, so it keeps its default 0 and sendData sends that
     * as the mode byte of ESC !.
     */
    byte FONT_TYPE;

    /**
     * Static, so the values outlive this instance: an intent whose action is not PRINT leaves the
     * meter and bill from an earlier launch in the same process.
     */
    public static String idMeteran, kodeTagihans;

    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * Volatile because closeBT and openBT set it on one thread while the reader loop polls it on
     * another.
     */
    volatile boolean stopWorker;
    // The enable-Bluetooth request is made once, so a refusal is not asked again on each resume.
    private boolean bluetoothDiminta = false;

    private Dialog dialogPrinter;
    private RecyclerView listPrinter;
    /**
     * The adapter holds this same list object, so findBT refills it in place and
     * notifyDataSetChanged in onPostExecute makes the picker show the new entries.
     */
    ArrayList<ItemPrinter> listBluetooth;
    private AdapterDataPrinter adapterDataPrinter;

    private SharedPreferences pref;

    /**
     * ESC a n sequences for writePrint: the third byte selects alignment, 0 left, 1 centre, 2
     * right, the same values sendData writes into Command.ESC_Align.
     */
    private byte[] PRINT_ALIGN_LEFT = {0x1B, 'a', 0};
    private byte[] PRINT_ALIGN_RIGHT = {0x1B, 'a', 2};
    private byte[] PRINT_ALIGN_CENTER = {0x1B, 'a', 1};

    /**
     * Return codes of findBT; findBT returns 0 for an exception, which onPostExecute handles in
     * its final else branch.
     */
    private int BLUETOOTH_NOT_INSTALL = 1;
    private int BLUETOOTH_NOT_ENABLED = 2;
    private int BLUETOOTH_NO_PAIRING_DEVICE = 3;
    private int BLUETOOTH_SUCCESS = 4;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_tiket);

        final Intent intent = getIntent();
        final String action = intent.getAction();

        // Only this action refreshes the static keys; the toast shows the bill code that was
        // received.
        if ("com.ixvora.app.PRINT".equals(action)) {
            idMeteran = intent.getExtras().getString("id_meteran");
            kodeTagihans = intent.getExtras().getString("kode_tagihan");

            Toasty.info(this, intent.getExtras().getString("kode_tagihan")).show();
        }

        pref = getSharedPreferences("p4ms1_tkn0N", Context.MODE_PRIVATE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        sqlHelper = new DbHandler(this);

        noMeteran = findViewById(R.id.noMeteran);
        nama = findViewById(R.id.nama);
        tipe = findViewById(R.id.tipe);
        watermeter = findViewById(R.id.watermeter);
        total = findViewById(R.id.total);
        detail = findViewById(R.id.detail);
        statusPrinter = findViewById(R.id.statusPrinter);
        labelHeader = findViewById(R.id.labelHeader);
        labelHeader2 = findViewById(R.id.labelHeader2);
        labelFooter = findViewById(R.id.labelFooter);
        cetak = findViewById(R.id.btnCetak);

        sqLiteDatabase = DbHandler.initialize();

        // Only the first settings row is read, and a title or subtitle replaces the layout text
        // only when it is non-empty.
        cursor = sqLiteDatabase.rawQuery("select * from pengaturan_nota", null);
        if (cursor.moveToNext()){
            if (cursor.getString(cursor.getColumnIndex("judul")).length() > 0)
                labelHeader.setText(cursor.getString(cursor.getColumnIndex("judul")));

            if (cursor.getString(cursor.getColumnIndex("subjudul")).length() > 0)
                labelHeader2.setText(cursor.getString(cursor.getColumnIndex("subjudul")));
        }
        cursor.close();

        // Precondition: a subscription row must exist for idMeteran, because the cursor is read
        // without checking the result of moveToNext.
        cursor = sqLiteDatabase.rawQuery(
                "select ml.member_id id_member, stanawal, ml.nomor, mt.name name_tipe, ml.watermeter_id, mw.name name_watermeter, ml.id, nik, mp.name, alamat, ml.tipe_id from member_langganan ml join master_tipe mt on ml.tipe_id=mt.id join master_watermeter mw on ml.watermeter_id=mw.id join member_profile mp on ml.member_id=mp.id where ml.nomor=?", new String[]{idMeteran}
        );
        cursor.moveToNext();

        // The " : " prefix set here is what writePrint later swaps for padding and what sendData
        // appends directly after each label.
        noMeteran.setText(" : "+cursor.getString(cursor.getColumnIndex("nomor")));
        nama.setText(" : "+cursor.getString(cursor.getColumnIndex("name")));
        tipe.setText(" : "+cursor.getString(cursor.getColumnIndex("name_tipe")));
        watermeter.setText(" : "+cursor.getString(cursor.getColumnIndex("name_watermeter")));

        cursor.getInt(cursor.getColumnIndex("stanawal"));

        cursor.close();

        Log.e("cek_error2", "select *, beban, t.price+t.pajak+t.servis+beban total_tagihan, strftime('%m-%Y', t.created) bulan, strftime('%Y-%m-%d', t.created) tgl from pembayaran p join transaksi_tagihan t on p.tagihan=t.kode_tagihan where kode_tagihan='"+kodeTagihans+"'");

        // total_tagihan is computed in SQL as price+pajak+servis+beban for the bill row joined to
        // its payment; this row must also exist.
        cursor = sqLiteDatabase.rawQuery("select *, beban, t.price+t.pajak+t.servis+beban total_tagihan, strftime('%m-%Y', t.created) bulan, strftime('%Y-%m-%d', t.created) tgl from pembayaran p join transaksi_tagihan t on p.tagihan=t.kode_tagihan where kode_tagihan=?", new String[]{kodeTagihans});
        cursor.moveToNext();

        int qty = cursor.getInt(cursor.getColumnIndex("qty"));
        int meteranSebelumnya = cursor.getInt(cursor.getColumnIndex("meteran_sebelumnya"));

        String details = "";
        String detailText;
        int totalTagihan = 0;

        // details is still empty here, so the first branch builds the text; the else branch adds
        // two leading blank lines and leaves beban out of tagihan.
        if (details.equals("")) {
            detailText = "#" + cursor.getString(cursor.getColumnIndex("kode_tagihan"));
            detailText += "\n" + "bulan " + cursor.getString(cursor.getColumnIndex("bulan"));
            detailText += "\n" + "meter sblm " + meteranSebelumnya + " m3";
            detailText += "\n" + "meter skrg " + cursor.getString(cursor.getColumnIndex("meteran_sekarang")) + " m3";
            detailText += "\n" + "jml pemakaian " + qty + " m3";
            // tagihan joins price and beban, so the three amount lines add up to the total: price
            // 50000, beban 5000, pajak 2000, servis 3000 gives 55000, 2000, 3000 and total 60000.
            detailText += "\n" + "tagihan Rp. " + Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("price")) + cursor.getInt(cursor.getColumnIndex("beban")));
            detailText += "\n" + "pajak Rp. " + Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("pajak")));
            detailText += "\n" + "beban Rp. " + Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("servis")));
            detailText += "\n" + "total Rp. " + Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("total_tagihan")));
        } else {
            detailText = "\n\n" + "#" + cursor.getString(cursor.getColumnIndex("kode_tagihan"));
            detailText += "\n" + "bulan " + cursor.getString(cursor.getColumnIndex("bulan"));
            detailText += "\n" + "meter sblm " + meteranSebelumnya + " m3";
            detailText += "\n" + "meter skrg " + cursor.getString(cursor.getColumnIndex("meteran_sekarang")) + " m3";
            detailText += "\n" + "jml pemakaian " + qty + " m3";
            detailText += "\n" + "tagihan Rp. " + Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("price")));
            detailText += "\n" + "pajak Rp. " + Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("pajak")));
            detailText += "\n" + "beban Rp. " + Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("servis")));
            detailText += "\n" + "total Rp. " + Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("total_tagihan")));
        }
        // One bill row is read, so the summed total equals that row's total_tagihan.
        totalTagihan += cursor.getInt(cursor.getColumnIndex("total_tagihan"));

        cursor.close();
        detail.setText(detailText);

        total.setText("Rp. " + Formatter.toIdr(totalTagihan));

        listBluetooth = new ArrayList<>();
        dialogPrinter = new Dialog(this);
        dialogPrinter.setContentView(R.layout.dialog_pilih_printer);
        dialogPrinter.setTitle("PILIH PRINTER");
        listPrinter = dialogPrinter.findViewById(R.id.listPrinter);
        adapterDataPrinter = new AdapterDataPrinter(this, listBluetooth);
        listPrinter.setAdapter(adapterDataPrinter);

        cetak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Printing runs on an AsyncTask because socket writes must not block the UI
                    // thread.
                    new LongOperation("cetak").execute("cetak");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        registerEventReceiver();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Build.VERSION.SDK is the API level as a string; from level 6 onward, the first Back
        // press goes through onBackPressed and the event is consumed.
        if (Integer.parseInt(Build.VERSION.SDK) > 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume repeats the printer lookup, so a Bluetooth state changed elsewhere, or by
        // the enable prompt below, is picked up on return.
        new LongOperation("koneksi").execute("koneksi");
    }

    /**
     * Runs on the AsyncTask thread. With no saved name, the first device iterated is taken and its
     * name saved, after which only a device with that name matches. With a saved name that no
     * paired device has, mmDevice keeps its earlier value, null on the first run.
     */
    public int findBT() {
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mBluetoothAdapter == null) {
                return BLUETOOTH_NOT_INSTALL;
            }

            if (!mBluetoothAdapter.isEnabled()) {
                return BLUETOOTH_NOT_ENABLED;
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                // Filled anew on each run, so a resume does not list the devices twice.
                listBluetooth.clear();
                for (BluetoothDevice device : pairedDevices) {

                    listBluetooth.add(new ItemPrinter(device));

                    if (pref.getString("printer_dipilih", null) != null) {
                        if (pref.getString("printer_dipilih", null).equals(device.getName()))
                            mmDevice = device;
                    } else {
                        mmDevice = device;

                        pref.edit().putString("printer_dipilih", device.getName()).commit();
                    }
                }

                return BLUETOOTH_SUCCESS;
            }

            return BLUETOOTH_NO_PAIRING_DEVICE;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when an exception was caught above.
        return 0;
    }

    /**
     * Blocks in connect, so it is called only from doInBackground. On an IOException the socket is
     * closed and false makes onPostExecute show the offline message.
     */
    public boolean openBT() throws IOException {
        try {
            // A connection from an earlier resume is closed first, with its reader thread.
            if (mmSocket != null) closeBT();
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // Standard SerialPortService ID
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            // An ongoing discovery scan slows down a connection attempt, so it is cancelled before
            // connect.
            mBluetoothAdapter.cancelDiscovery();
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();

            // new Handler() inside beginListenForData needs a Looper, which the AsyncTask thread
            // lacks, so the reader is started from the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    beginListenForData();
                }
            });

            return true;
        } catch (IOException e) {
            try {
                mmSocket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Collects bytes into readBuffer until a line feed, then posts that line to statusPrinter; the
     * line feed itself is not stored, so a carriage return before it would stay in the text.
     */
    public void beginListenForData() {
        try {
            final Handler handler = new Handler();

            // this is the ASCII code for a newline character
            final byte delimiter = 10;

            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            // The reader keeps the stream it was started with: closeBT may null the field meanwhile.
            final InputStream masuk = mmInputStream;
            workerThread = new Thread(new Runnable() {
                public void run() {

                    // The loop polls available() without blocking, so setting stopWorker or
                    // interrupting the thread ends it on the next pass; an IOException from the
                    // stream ends it too.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = masuk.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                masuk.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {

                                    byte b = packetBytes[i];
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        // Resetting the position starts the next line at the start
                                        // of the buffer; bytes after the line feed in the same
                                        // packet keep being read.
                                        readBufferPosition = 0;

                                        handler.post(new Runnable() {
                                            public void run() {
                                                statusPrinter.setText(data);
                                            }
                                        });
                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            stopWorker = true;
                        }
                    }
                }
            });

            workerThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writePrint(byte[] align, String msg){
        try {
            mmOutputStream.write(align);

            String spasi = "   ";
            int jumlah = msg.length();

            if (jumlah < 28){
                jumlah = 28-jumlah;
                // The loop runs from jumlah down to 0 inclusive, adding jumlah+1 spaces to the
                // three already in spasi.
                for (int i = jumlah; i >= 0; i--) {
                    spasi+=" ";
                }
            }

            // Every " : " in msg is replaced, not only the first; with 28 or more characters it
            // becomes three spaces and the length stays the same.
            msg = msg.replace(" : ", spasi);

            mmOutputStream.write(msg.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the whole receipt in one pass from the current view texts, so the print matches the
     * preview. Any exception, such as a closed stream, makes it return false and the print task
     * shows the error toast.
     */
    public boolean sendData() throws IOException {
        try {
            // Taken again from the socket because closeBT may have set the field to null since the
            // connection was opened.
            mmOutputStream = mmSocket.getOutputStream();

            byte[] printformat = {0x1B, 0x21, FONT_TYPE};
            mmOutputStream.write(printformat);

            String h1 = labelHeader.getText().toString()+"\n"; // judul
            String h2 = labelHeader2.getText().toString()+"\n"; // judul

            // Command.ESC_Align is a static array shared through the class, so changing its
            // alignment byte here persists; the last value written below, 1, stays after printing.
            Command.ESC_Align[2] = 0x01;
            mmOutputStream.write(Command.ESC_Align);
            mmOutputStream.write(h1.getBytes());
            mmOutputStream.write(h2.getBytes());

            // HEADER

            String note = "";

            // The labels rely on the " : " prefixes set in onCreate; the detail text goes out
            // exactly as built there, without writePrint padding.
            note += "\nNo. Meteran"+noMeteran.getText().toString();
            note += "\nNama"+nama.getText().toString();
            note += "\nTipe"+tipe.getText().toString();
            note += "\nWatermeter"+watermeter.getText().toString();
            note += "\n\n"+detail.getText();
            note += "\n\nTotal"+total.getText().toString();

            Command.ESC_Align[2] = 0;
            mmOutputStream.write(Command.ESC_Align);
            mmOutputStream.write(note.getBytes());

            // FOOTER

            note = "\nTerimakasih"+"\nsupported by Toko Contoh";

            Command.ESC_Align[2] = 1;
            mmOutputStream.write(Command.ESC_Align);
            mmOutputStream.write(note.getBytes());

            mmOutputStream.write(("\n================================\n").getBytes());

            // Feeds paper with argument 60 after the closing rule, and the flush pushes every
            // buffered byte to the socket before true is returned.
            mmOutputStream.write(PrinterCommand.POS_Set_PrtAndFeedPaper(60));

            mmOutputStream.flush();

            return true;
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Each stream and the socket are closed in their own try, so one failing close does not skip
     * the rest. Nulling the fields lets openBT tell there is nothing left to close.
     */
    void closeBT() throws IOException {
        try {

            // The calling thread waits two seconds before anything is closed; from onDestroy and
            // from the printer picker this is the UI thread.
            Thread.sleep(2000);

            stopWorker = true;
            // The interrupt ends this reader even when a new connection's reader has cleared stopWorker.
            if (workerThread != null) workerThread.interrupt();
            if (mmInputStream != null) {
                try {
                    mmInputStream.close();
                } catch (Exception e) {
                }
                mmInputStream = null;
            }

            if (mmOutputStream != null) {
                try {
                    mmOutputStream.close();
                } catch (Exception e) {
                }
                mmOutputStream = null;
            }

            if (mmSocket != null) {
                try {
                    mmSocket.close();
                } catch (Exception e) {
                }
                mmSocket = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // The socket and reader thread are released before the receiver is removed, so a
            // destroyed activity leaves no connection open.
            closeBT();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Pairs with registerEventReceiver in onCreate; each registration must be undone once.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                // There is no break, but this is the only case, so the item still reaches the
                // superclass.
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A logout or version-update broadcast closes this screen, so no receipt is printed after
     * either event.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action.equals("com.ixvora.app.LOGOUT")){
                finish();
            } else if(action.equals("com.ixvora.app.UPDATE_VERSI")){
                finish();
            }
        }
    };

    private void registerEventReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixvora.app.UPDATE_VERSI");
        filter.addAction("com.ixvora.app.LOGOUT");
        registerReceiver(broadcastReceiver, filter);
    }

    /**
     * One class runs three jobs, selected by a string: "koneksi" finds the printer, "open bt"
     * connects, "cetak" prints. jenis drives onPreExecute, params[0] drives doInBackground, and
     * its returned value drives onPostExecute, so both strings must match.
     */
    private class LongOperation extends AsyncTask<String, Integer, String> {
        protected String jenis;

        protected LongOperation(String jenis) {
            this.jenis = jenis;
        }

        @Override
        protected void onPreExecute() {
            // Each job hides the print button while it runs, so a second print cannot start until
            // onPostExecute shows it again.
            if (jenis.equals("koneksi")) {
                cetak.setVisibility(View.GONE);

                statusPrinter.setText("menghubungi printer, mohon tunggu...");
            } else if(jenis.equals("cetak")){
                cetak.setVisibility(View.GONE);

                statusPrinter.setText("proses cetak ke printer " + mmDevice.getName());
            } else if(jenis.equals("open bt")){
                cetak.setVisibility(View.GONE);

                statusPrinter.setText("menghubungi printer, mohon tunggu...");
            }
        }

        /**
         * Results are passed from doInBackground to onPostExecute through these fields; each task
         * is a new instance, so they start at 0 and false.
         */
        protected int findBTresult;
        protected boolean successCetak;
        protected boolean openBtResult;

        @Override
        protected String doInBackground(String... params) {
            // A value matching none of the three names does no work and falls through every branch
            // of onPostExecute.
            if (params[0].equals("koneksi")) {
                try {
                    findBTresult = findBT();
                }catch (Exception e){
                    e.printStackTrace();
                }
            } else if(params[0].equals("cetak")){
                try {
                    // When the socket is not connected nothing is printed on this click.
                    // successCetak stays false, so the error toast shows while a reconnect task is
                    // started on the UI thread, where its onPreExecute touches the views. A null
                    // mmSocket is caught here with the same result.
                    if (mmSocket.isConnected())
                        successCetak = sendData();
                    else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                new LongOperation("open bt").execute("open bt");
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(params[0].equals("open bt")){
                try {
                    openBtResult = openBT();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return params[0];
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Result codes map to Indonesian status texts; any other value, including 0 from a
                // failed findBT, shows the generic connection failure.
                if (result.equals("koneksi")) {
                    if (findBTresult == BLUETOOTH_NOT_INSTALL) {
                        statusPrinter.setText("device tidak memiliki bluetooth\ntidak dapat mencetak nota");

                        cetak.setVisibility(View.GONE);
                    } else if (findBTresult == BLUETOOTH_NOT_ENABLED) {
                        statusPrinter.setText("bluetooth tidak aktif\nsilahkan aktifkan terlebih dahulu");

                        cetak.setVisibility(View.GONE);

                        // The system prompt is launched once per activity instance; when it
                        // closes, onResume runs koneksi again and sees the new state.
                        Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        if (!bluetoothDiminta) {
                            bluetoothDiminta = true;
                            startActivityForResult(enableBluetooth, 2);
                        }
                    } else if (findBTresult == BLUETOOTH_NO_PAIRING_DEVICE) {
                        statusPrinter.setText("tidak ada device terpairing bluetooth\nsilahkan pairing terlebih dahulu");

                        cetak.setVisibility(View.GONE);
                    } else if (findBTresult == BLUETOOTH_SUCCESS) {
                        // A null mmDevice, when the saved name matched no paired device, leaves
                        // the status on the message set in onPreExecute and the print button
                        // hidden.
                        if (mmDevice!=null){
                            if (mmDevice.getName()!=null){
                                statusPrinter.setText("perangkat bluetooth terhubung:"+"\n"+mmDevice.getName()+"\njika tidak sesuai silahkan klik pesan ini untuk memilih");
                                cetak.setVisibility(View.VISIBLE);

                                // Connecting is chained here, so a socket is opened only after a
                                // printer has been chosen.
                                new LongOperation("open bt").execute("open bt");

                                adapterDataPrinter.notifyDataSetChanged();

                                // The picker becomes reachable only from this branch; the offline
                                // message asks for a click, but the click works only after this
                                // branch has run once.
                                statusPrinter.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogPrinter.show();
                                    }
                                });

                                // Choosing a printer saves its name for later findBT runs, then
                                // closes the current connection before opening the new one.
                                adapterDataPrinter.setOnItemClickListener(new AdapterDataPrinter.ClickListener() {
                                    @Override
                                    public void onItemClick(int position, View v) {
                                        try {

                                            mmDevice = listBluetooth.get(position).device;
                                            pref.edit().putString("printer_dipilih", mmDevice.getName()).commit();
                                            dialogPrinter.dismiss();

                                            closeBT();
                                            new LongOperation("open bt").execute("open bt");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });


                            } else {
                                statusPrinter.setText("pairing perangkat bluetooth tidak ditemukan\nsilahkan pairing terlebih dahulu");

                                cetak.setVisibility(View.GONE);
                            }
                        }
                    } else{
                        statusPrinter.setText("gagal mengkoneksikan bluetooth");

                        cetak.setVisibility(View.GONE);
                    }
                } else if(result.equals("cetak")) {
                    // A print attempt that only started a reconnect also lands here with
                    // successCetak false.
                    if (successCetak)
                        Toasty.success(CetakUlangPembayaran.this, "berhasil mencetak nota").show();
                    else
                        Toasty.error(CetakUlangPembayaran.this, "gagal mencetak nota").show();


                    // The status is restored after the print attempt, because onPreExecute
                    // replaced it with the printing message.
                    statusPrinter.setText("perangkat bluetooth terhubung:"+"\n"+mmDevice.getName()+"\njika tidak sesuai silahkan klik pesan ini untuk memilih");
                    cetak.setVisibility(View.VISIBLE);
                } else if(result.equals("open bt")){
                    if(openBtResult){
                        if (mmDevice.getName()!=null){
                            statusPrinter.setText("perangkat bluetooth terhubung:"+"\n"+mmDevice.getName()+"\njika tidak sesuai silahkan klik pesan ini untuk memilih");
                            cetak.setVisibility(View.VISIBLE);
                        } else {
                            statusPrinter.setText("pairing perangkat bluetooth tidak ditemukan\nsilahkan pairing terlebih dahulu");

                            cetak.setVisibility(View.GONE);
                        }
                    } else {
                        // A failed connect keeps mmDevice selected, so the next print click tries
                        // this same device again through "open bt".
                        statusPrinter.setText("perangkat bluetooth terpairing:"+"\n"+mmDevice.getName()+"\ndalam kondisi offline, pastikan perangkan online atau klik disini untuk memilih perangkat terpairing lain");

                        cetak.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
