/*
 * Shows a water-bill receipt for one meter, read from a SQLCipher database, and prints it on a
 * paired Bluetooth printer. onCreate reads the receipt header settings, the subscription row for
 * idMeteran and one payment row per code in kodeTagihans, then fills the text views and sums a
 * grand total. Each resume runs a "koneksi" task: findBT picks a paired device, and on success an
 * "open bt" task runs openBT, which opens an RFCOMM socket and starts a reader thread that shows
 * each newline-ended printer reply in statusPrinter. The print button runs a "cetak" task, and
 * sendData writes the on-screen text with ESC/POS alignment commands. The static idMeteran and
 * kodeTagihans are read directly in onCreate, so a caller sets them before starting the activity.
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

public class PreviewTiket extends AppCompatActivity {
    /**
     * Bill codes for the receipt, one query per entry; each entry is turned into text with
     * String.valueOf before it is bound.
     */
    public static ArrayList kodeTagihans;
    /**
     * Meter number matched against member_langganan.nomor to find the member, type and water meter
     * shown on the receipt.
     */
    public static String idMeteran;
    private static final int QR_WIDTH = 200;
    private static final int QR_HEIGHT = 200;
    /**
     * Mode byte sent with ESC ! (0x1B 0x21) at the start of every print in sendData.
     */
    byte FONT_TYPE;
    private TextView noMeteran, nama, tipe, watermeter, total, detail;
    private TextView labelHeader,labelHeader2,labelFooter;
    private ImageView cetak;
    /**
     * Chosen printer, set by findBT from the saved name or by a tap in the printer dialog; read by
     * the tasks to connect and to show its name.
     */
    BluetoothDevice mmDevice;
    /**
     * Connection shared between the background tasks and the UI thread; openBT creates it and
     * closeBT closes it and sets it to null.
     */
    BluetoothSocket mmSocket;
    BluetoothAdapter mBluetoothAdapter;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    /**
     * Reader state: bytes received since the last newline, and how many of them are stored.
     */
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * Volatile because closeBT sets it on one thread while the reader loop polls it on another.
     */
    volatile boolean stopWorker;
    // The enable-Bluetooth request is made once, so a refusal is not asked again on each resume.
    private boolean bluetoothDiminta = false;
    private SQLiteDatabase sqLiteDatabase;
    private DbHandler sqlHelper;
    private Cursor cursor;
    private TextView statusPrinter;
    private AdapterDataPrinter adapterDataPrinter;
    private Dialog dialogPrinter;
    private RecyclerView listPrinter;
    private SharedPreferences pref;
    /**
     * Result codes of findBT; a 0 from a caught exception matches none of them and falls to the
     * generic failure text.
     */
    private int BLUETOOTH_NOT_INSTALL = 1;
    private int BLUETOOTH_NOT_ENABLED = 2;
    private int BLUETOOTH_NO_PAIRING_DEVICE = 3;
    private int BLUETOOTH_SUCCESS = 4;
    /**
     * Paired devices, the same list object that the printer dialog's adapter shows, so a tapped
     * position indexes straight into it.
     */
    ArrayList<ItemPrinter> listBluetooth;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_tiket);

        // The "printer_dipilih" key in this file holds the chosen printer's name.
        pref = getSharedPreferences("p4ms1_tkn0N", MODE_PRIVATE);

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

        // Every query in onCreate runs on this database handle.
        sqLiteDatabase = DbHandler.initialize();

        // Only the first row of receipt settings is used; an empty judul or subjudul leaves the
        // header text from the layout in place.
        cursor = sqLiteDatabase.rawQuery("select * from pengaturan_nota",null);
        if(cursor.moveToNext()){
            if(cursor.getString(cursor.getColumnIndex("judul")).length()>0)
                labelHeader.setText(cursor.getString(cursor.getColumnIndex("judul")));
            if(cursor.getString(cursor.getColumnIndex("subjudul")).length()>0)
                labelHeader2.setText(cursor.getString(cursor.getColumnIndex("subjudul")));
        }
        cursor.close();

        int stanawal;
        // Joins the subscription with its type, water meter and member profile. The type and meter
        // names are aliased, so the bare "name" column is the member's name.
        cursor = sqLiteDatabase.rawQuery("select" +
                " ml.member_id id_member,stanawal,ml.nomor, mt.name name_tipe,ml.watermeter_id,mw.name name_watermeter,ml.id,nik,mp.name,alamat,ml.tipe_id" +
                " from member_langganan ml" +
                " join master_tipe mt on ml.tipe_id=mt.id" +
                " join master_watermeter mw on ml.watermeter_id=mw.id" +
                " join member_profile mp on ml.member_id=mp.id" +
                " where ml.nomor=?", new String[]{String.valueOf(idMeteran)});
        // Only the first matching subscription row is read.
        cursor.moveToNext();
        // The " : " prefix follows the label that sendData puts in front, giving lines such as
        // "Nama : " followed by the member's name.
        noMeteran.setText(" : " + cursor.getString(cursor.getColumnIndex("nomor")));
        nama.setText(" : " + cursor.getString(cursor.getColumnIndex("name")));
        tipe.setText(" : " + cursor.getString(cursor.getColumnIndex("name_tipe")));
        watermeter.setText(" : " + cursor.getString(cursor.getColumnIndex("name_watermeter")));
        stanawal = cursor.getInt(cursor.getColumnIndex("stanawal"));
        cursor.close();

        int qty;
        int meteranSebelumnya;
        int total_tagihan_all=0;
        String text_detail="";

        // One payment row per bill code. The SQL computes total_tagihan as price + pajak + servis
        // + beban and formats the creation time as month-year in bulan.
        for(int i=0;i < kodeTagihans.size();i++){
            String kode_tagihan = String.valueOf(kodeTagihans.get(i));
            cursor = sqLiteDatabase.rawQuery("select *,beban,t.price+t.pajak+t.servis+beban total_tagihan, strftime('%m-%Y', t.created) bulan, strftime('%Y-%m-%d', t.created) tgl from pembayaran p join transaksi_tagihan t" +
                    " on p.tagihan=t.kode_tagihan where kode_tagihan=?", new String[]{kode_tagihan});
            cursor.moveToNext();

            qty = cursor.getInt(cursor.getColumnIndex("qty"));
            meteranSebelumnya = cursor.getInt(cursor.getColumnIndex("meteran_sebelumnya"));

            // The first bill starts the text without leading blank lines, and each later bill is
            // appended after a blank line.
            if(!text_detail.equals("")) text_detail += "\n\n";
            text_detail += "#" + cursor.getString(cursor.getColumnIndex("kode_tagihan"));
            text_detail += "\nbulan " + cursor.getString(cursor.getColumnIndex("bulan"));
            text_detail += "\nmeter sblm " + meteranSebelumnya + " m3";
            text_detail += "\nmeter skrg " + cursor.getString(cursor.getColumnIndex("meteran_sekarang")) + " m3";
            text_detail += "\njml pemakaian " + qty + " m3";
            // The tagihan line shows price plus beban, and the line labelled beban shows servis.
            // For example, price 50000, beban 3000, pajak 5000 and servis 2000 print tagihan
            // 53000, pajak 5000, beban 2000 and total 60000.
            text_detail += "\ntagihan Rp. " + Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("price")) + cursor.getInt(cursor.getColumnIndex("beban")));
            text_detail += "\npajak Rp. " + Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("pajak")));
            text_detail += "\nbeban Rp. " + Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("servis")));
            text_detail += "\ntotal Rp. " + Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("total_tagihan")));

            // Integer sum of each bill's SQL total; two bills of 60000 and 45000 give a grand
            // total of 105000.
            total_tagihan_all += cursor.getInt(cursor.getColumnIndex("total_tagihan"));

            cursor.close();
        }

        detail.setText(text_detail);
        total.setText("Rp. "+Formatter.toIdr(total_tagihan_all));

        // Created before the adapter so that the adapter and findBT share one list.
        listBluetooth = new ArrayList<>();

        // Built once and shown only when statusPrinter is tapped after a successful device search.
        dialogPrinter = new Dialog(this);
        dialogPrinter.setContentView(R.layout.dialog_pilih_printer);
        dialogPrinter.setTitle("PILIH PRINTER");

        listPrinter = dialogPrinter.findViewById(R.id.listPrinter);
        adapterDataPrinter = new AdapterDataPrinter(this,listBluetooth);
        listPrinter.setAdapter(adapterDataPrinter);

        cetak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // AsyncTask.execute runs tasks one at a time on its default serial executor,
                    // so a print waits for any connection task still running.
                    new PreviewTiket.LongOperation("cetak").execute("cetak");
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });

        // Registered here and unregistered in onDestroy; either broadcast closes the screen.
        registerEventReceiver();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled, key repeats are ignored.
        if (Integer.parseInt(Build.VERSION.SDK) > 5 && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // Returning true stops the key event from being handled a second time by the
            // superclass.
            this.onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opening the enable-Bluetooth prompt and coming back resumes the activity, so the device
        // search runs again at that point.
        new PreviewTiket.LongOperation("koneksi").execute("koneksi");
    }

    /**
     * Returns a status code, without connecting. With paired devices, the one whose name equals
     * the saved "printer_dipilih" becomes mmDevice. If no name is saved, the first device iterated
     * is taken and its name saved, so later devices are matched against that name. If a saved name
     * matches no paired device, mmDevice keeps its earlier value, which may be null.
     */
    public int findBT() {
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter == null) {
                return BLUETOOTH_NOT_INSTALL;
            }

            if(!mBluetoothAdapter.isEnabled()) {
                return BLUETOOTH_NOT_ENABLED;
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if(pairedDevices.size() > 0) {
                // Filled anew on each run, so a resume does not list the devices twice.
                listBluetooth.clear();
                for(BluetoothDevice device : pairedDevices) {
                    listBluetooth.add(new ItemPrinter(device));
                    if(pref.getString("printer_dipilih",null)!=null){
                        if(pref.getString("printer_dipilih",null).equals(device.getName())){
                            mmDevice = device;
                        }
                    }else{
                        mmDevice = device;
                        pref.edit().putString("printer_dipilih",device.getName()).commit();
                    }
                }
                return BLUETOOTH_SUCCESS;
            }else{
                return BLUETOOTH_NO_PAIRING_DEVICE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, since every normal path returns one of the four codes.
        return 0;
    }

    public boolean openBT() throws IOException {
        try {
            // Serial Port Profile UUID, the RFCOMM service that Bluetooth serial printers expose.
            // A connection from an earlier resume is closed first, with its reader thread.
            if (mmSocket != null) closeBT();
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //Standard //SerialPortService ID
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            // Discovery is cancelled before connecting, because a running scan slows the RFCOMM
            // connection.
            mBluetoothAdapter.cancelDiscovery();
            // Blocks until the printer accepts or an IOException is thrown; this runs inside the
            // "open bt" background task.
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();
            // The reader is started on the UI thread because its Handler binds to the looper of
            // the thread that creates it, and it must post to the views.
            runOnUiThread(new Runnable() {
                public void run(){
                    beginListenForData();
                }
            });
            return true;
        } catch (IOException ex) {
            try {
                mmSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Polls available() in a loop and collects bytes until a newline (10). The bytes before it are
     * decoded as US-ASCII and shown in statusPrinter. For example, a reply of 'O','K',10 stores
     * two bytes, posts "OK" and resets the position to 0, and the newline itself is never stored.
     */
    public void beginListenForData() {
        try {
            final Handler handler = new Handler();
            final byte delimiter = 10; //This is the ASCII code for a newline character
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            // The reader keeps the stream it was started with: closeBT may null the field meanwhile.
            final InputStream masuk = mmInputStream;
            workerThread = new Thread(new Runnable() {
                public void run() {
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
                            // An IOException, for instance once closeBT has closed the stream,
                            // ends the loop.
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

    /**
     * Writes the alignment bytes, then the text with every " : " replaced by the computed gap,
     * encoded with the default charset.
     */
    private void writePrint(byte[] align, String text) {
        try {
            mmOutputStream.write(align);
            int lebar = 28;
            int panjang = text.length();
            String spasi = "   ";
            if(panjang < lebar){
                int sisa = lebar - panjang;
                // Pads the " : " separator so shorter texts get wider gaps. For a text of length
                // 20, sisa is 8 and the loop adds 9 spaces, so " : " becomes 12 spaces. Texts of
                // 28 characters or more keep the base three spaces.
                for(int i = sisa;i>=0;i--){
                    spasi+=" ";
                }
            }
            String hasil = text.replace(" : ",spasi);
            mmOutputStream.write(hasil.getBytes());
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the receipt in order: print mode, centered header, left-aligned body, centered footer,
     * a separator line and a final command from PrinterCommand, then flushes. Any exception,
     * including a null socket, returns false, and the caller shows the failure toast.
     */
    public boolean sendData() throws IOException {
        try {
            // The output stream is fetched from the socket again on each print instead of using
            // the stored field.
            mmOutputStream = mmSocket.getOutputStream();
            byte[] printformat = { 0x1B, 0x21, FONT_TYPE };
            mmOutputStream.write(printformat);
            String h = labelHeader.getText().toString()+"\n";
            String h2 = labelHeader2.getText().toString()+"\n";

            //Center
            Command.ESC_Align[2] = 0x01;
            mmOutputStream.write(Command.ESC_Align);
            mmOutputStream.write(h.getBytes());
            mmOutputStream.write(h2.getBytes());

            // Each line is a label followed by the view text, which already starts with " : ". The
            // detail block and the total (which already carries "Rp. ") follow after blank lines.
            String text = "\nNo. Meteran"+noMeteran.getText().toString();
            text += "\nNama"+nama.getText().toString();
            text += "\nTipe"+tipe.getText().toString();
            text += "\nWatermeter"+watermeter.getText().toString();
            text += "\n\n"+detail.getText();
            text += "\n\nTotal"+total.getText().toString();

            Command.ESC_Align[2] = 0x00;
            mmOutputStream.write(Command.ESC_Align);
            mmOutputStream.write(text.getBytes());

            String footer = "\nTerimakasih"+"\nsupported by Kedai Pams";
            Command.ESC_Align[2] = 0x01;
            mmOutputStream.write(Command.ESC_Align);
            mmOutputStream.write(footer.getBytes());

            mmOutputStream.write("\n================================\n".getBytes());

            mmOutputStream.write(PrinterCommand.POS_Set_PrtAndFeedPaper(60));

            // true is returned only after every write and the flush have succeeded.
            mmOutputStream.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }



    /**
     * Runs on the caller's thread: inside the "open bt" task from openBT, and on the UI thread
     * from the printer-dialog tap and onDestroy, where the two-second wait holds that thread. Each
     * resource is closed on its own, close errors are ignored, and each field is set to null so
     * that the next openBT starts fresh.
     */
    void closeBT() throws IOException {
        try {
            Thread.sleep(2000);
            stopWorker = true;
            // The interrupt ends this reader even when a new connection's reader has cleared stopWorker.
            if (workerThread != null) workerThread.interrupt();
            if(mmInputStream != null){
                try {
                    mmInputStream.close();
                }catch (Exception ex){}
                mmInputStream = null;
            }

            if(mmOutputStream!=null){
                try{
                    mmOutputStream.close();
                }catch (Exception ex){}
                mmOutputStream = null;
            }


            if(mmSocket!=null){
                try {
                    mmSocket.close();
                }catch (Exception ex){}
                mmSocket = null;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the printer connection, then removes the broadcast receiver registered in
        // onCreate.
        super.onDestroy();
        try {
            closeBT();
        } catch (IOException e) {
            e.printStackTrace();
        }
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both the logout and the version-update broadcast close this screen.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.ixvora.app.LOGOUT")){
                finish();
            }else if(action.equals("com.ixvora.app.UPDATE_VERSI")){
                finish();
            }
        }
    };

    private void registerEventReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixvora.app.UPDATE_VERSI");
        intentFilter.addAction("com.ixvora.app.LOGOUT");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * One task class for three jobs, chosen by the string given to both the constructor and
     * execute. doInBackground returns only the job name, so it keeps its outcome in fields and
     * onPostExecute branches on that name. "koneksi" starts "open bt" on success, and "cetak"
     * starts "open bt" when the socket is not connected.
     */
    private class LongOperation extends AsyncTask<String, Integer,String> {
        protected int findBTresult;
        protected boolean openBtResult;
        protected boolean successCetak;
        protected String jenis;

        protected LongOperation(String jenis) {
            this.jenis =jenis;
        }

        @Override
        protected void onPreExecute() {
            // Each job hides the print button while it runs; onPostExecute shows it again only in
            // the connected states.
            if(jenis.equals("koneksi")){
                cetak.setVisibility(View.GONE);
                statusPrinter.setText("menghubungi printer, mohon tunggu...");
            }else if(jenis.equals("cetak")){
                cetak.setVisibility(View.GONE);
                statusPrinter.setText("proses cetak ke printer "+mmDevice.getName());
            }else if(jenis.equals("open bt")){
                cetak.setVisibility(View.GONE);
                statusPrinter.setText("menghubungi printer, mohon tunggu...");
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Any other job name does nothing and is returned unchanged.
            if(params[0].equals("koneksi")){
                try {
                    findBTresult = findBT();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }else if(params[0].equals("cetak")){
                try {
                    if(mmSocket.isConnected()){
                        successCetak = sendData();
                    }else{
                        // When the socket is not connected, this starts a connection instead of
                        // printing. successCetak stays false, so the failure toast is shown. A
                        // null mmSocket also ends in the catch with the same result. The task is
                        // started on the UI thread, where its onPreExecute touches the views.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                new PreviewTiket.LongOperation("open bt").execute("open bt");
                            }
                        });
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }else if(params[0].equals("open bt")){
                try {
                    openBtResult = openBT();
                }catch (IOException ex){
                    ex.printStackTrace();
                }
            }
            // The job name returned here selects the branch in onPostExecute.
            return params[0];
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Maps the findBT code to a status message; only BLUETOOTH_SUCCESS with a named
                // device leads on to a connection.
                if(result.equals("koneksi")){
                    if(findBTresult==BLUETOOTH_NOT_INSTALL){
                        statusPrinter.setText("device tidak memiliki bluetooth\ntidak dapat mencetak nota");
                        cetak.setVisibility(View.GONE);
                    }else if(findBTresult==BLUETOOTH_NOT_ENABLED){
                        statusPrinter.setText("bluetooth tidak aktif\nsilahkan aktifkan terlebih dahulu");
                        cetak.setVisibility(View.GONE);
                        if (!bluetoothDiminta) {
                            bluetoothDiminta = true;
                            Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBluetooth, 2);
                        }
                    }else if(findBTresult==BLUETOOTH_NO_PAIRING_DEVICE){
                        statusPrinter.setText("tidak ada device terpairing bluetooth\nsilahkan pairing terlebih dahulu");
                        cetak.setVisibility(View.GONE);
                    }else if(findBTresult==BLUETOOTH_SUCCESS){
                        // A null mmDevice changes nothing. For example, a saved name that no
                        // paired device has leaves the "connecting" text shown and the print
                        // button hidden.
                        if(mmDevice!=null){
                            if(mmDevice.getName()!=null){
                                statusPrinter.setText("perangkat bluetooth terhubung:\n"+mmDevice.getName()+"\njika tidak sesuai silahkan klik pesan ini untuk memilih");
                                cetak.setVisibility(View.VISIBLE);
                                // The connection starts at once. The dialog and item listeners are
                                // set again on each successful search, replacing the previous
                                // ones.
                                new PreviewTiket.LongOperation("open bt").execute("open bt");
                                adapterDataPrinter.notifyDataSetChanged();
                                statusPrinter.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogPrinter.show();
                                    }
                                });
                                adapterDataPrinter.setOnItemClickListener(new AdapterDataPrinter.ClickListener() {
                                    @Override
                                    public void onItemClick(final int position, View v) {
                                        try{
                                            // The tapped device's name is saved so later searches
                                            // pick it. The current connection is then closed
                                            // before the new one is opened.
                                            mmDevice = listBluetooth.get(position).device;
                                            pref.edit().putString("printer_dipilih",mmDevice.getName()).commit();
                                            dialogPrinter.dismiss();
                                            closeBT();
                                            new PreviewTiket.LongOperation("open bt").execute("open bt");
                                        }catch (Exception ex){
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }else{
                                statusPrinter.setText("pairing perangkat bluetooth tidak ditemukan\nsilahkan pairing terlebih dahulu");
                                cetak.setVisibility(View.GONE);
                            }
                        }
                    }else{
                        statusPrinter.setText("gagal mengkoneksikan bluetooth");
                        cetak.setVisibility(View.GONE);
                    }
                }else if(result.equals("cetak")){
                    if(successCetak){
                        Toasty.success(PreviewTiket.this,"berhasil mencetak nota").show();
                    }else{
                        Toasty.error(PreviewTiket.this,"gagal mencetak nota").show();
                    }
                    statusPrinter.setText("perangkat bluetooth terhubung:\n"+mmDevice.getName()+"\njika tidak sesuai silahkan klik pesan ini untuk memilih");
                    cetak.setVisibility(View.VISIBLE);
                }else if(result.equals("open bt")){
                    if(openBtResult){
                        if(mmDevice.getName()!=null){
                            statusPrinter.setText("perangkat bluetooth terhubung:\n"+mmDevice.getName()+"\njika tidak sesuai silahkan klik pesan ini untuk memilih");
                            cetak.setVisibility(View.VISIBLE);
                        }else{
                            statusPrinter.setText("pairing perangkat bluetooth tidak ditemukan\nsilahkan pairing terlebih dahulu");
                            cetak.setVisibility(View.GONE);
                        }
                    }else{
                        // A failed socket connect leaves the print button hidden and shows the
                        // device as offline.
                        statusPrinter.setText("perangkat bluetooth terpairing:\n"+mmDevice.getName()+"\ndalam kondisi offline, pastikan perangkan online atau klik disini untuk memilih perangkat terpairing lain");
                        cetak.setVisibility(View.GONE);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
