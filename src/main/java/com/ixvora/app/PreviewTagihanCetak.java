/*
 * Shows a meter's unpaid water bills and prints them as a note on a paired Bluetooth printer.
 * onCreate reads the note header settings, the subscription row for the static idMeteran and its
 * unpaid bills, and fills the TextViews, which sendData later reads back as the printed text. The
 * Bluetooth steps run through LongOperation: onResume starts "koneksi" (findBT), its success
 * starts "open bt" (openBT, which starts the reader thread), and the print button starts "cetak"
 * (sendData). Connection state lives in the shared fields mmDevice, mmSocket and the two streams,
 * replaced by openBT and cleared by closeBT, while the chosen printer name is kept in preferences
 * under "printer_dipilih".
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

public class PreviewTagihanCetak extends AppCompatActivity {
	private SQLiteDatabase sqLiteDatabase;
	private DbHandler sqlHelper;
	private Cursor cursor;

	private TextView noMeteran;
	private TextView nama;
	private TextView tipe;
	private TextView watermeter;
	private TextView total;
	private TextView detail;

	private ImageView cetak;

	private RecyclerView listPrinter;

	/**
	 * Meter number matched against member_langganan.nomor in both detail queries; it is static and
	 * read only in onCreate, so a caller must set it before starting this activity.
	 */
	public static String idMeteran;

	private TextView labelFooter;
	private TextView labelHeader;
	private TextView labelHeader2;

	/**
	 * Result codes of findBT compared in onPostExecute; findBT's 0 after an exception matches none
	 * of them and falls to the generic failure message.
	 */
	private int BLUETOOTH_NOT_INSTALL= 1;
	private int BLUETOOTH_NOT_ENABLED= 2;
	private int BLUETOOTH_NO_PAIRING_DEVICE= 3;
	private int BLUETOOTH_SUCCESS= 4;

	private TextView statusPrinter;

	private SharedPreferences pref;

	private Dialog dialogPrinter;

	ArrayList<ItemPrinter> listBluetooth;
	private AdapterDataPrinter adapterDataPrinter;

	BluetoothAdapter mBluetoothAdapter;
	BluetoothSocket mmSocket;
	BluetoothDevice mmDevice;
	OutputStream mmOutputStream;
	InputStream mmInputStream;
	Thread workerThread;

	/**
	 * Reader-thread state: bytes of the current printer line collect in readBuffer until a
	 * newline, and stopWorker is volatile so a write from closeBT on another thread is seen by the
	 * loop.
	 */
	byte[] readBuffer;
	int readBufferPosition;
	volatile boolean stopWorker;
	// The enable-Bluetooth request is made once, so a refusal is not asked again on each resume.
	private boolean bluetoothDiminta = false;

	byte FONT_TYPE;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_tiket);
		pref= getSharedPreferences("p4ms1_tkn0N", MODE_PRIVATE);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		sqlHelper= new DbHandler(this);

		noMeteran= findViewById(R.id.noMeteran);
		nama= findViewById(R.id.nama);
		tipe= findViewById(R.id.tipe);
		watermeter= findViewById(R.id.watermeter);
		total= findViewById(R.id.total);
		detail= findViewById(R.id.detail);
		statusPrinter= findViewById(R.id.statusPrinter);
		labelHeader= findViewById(R.id.labelHeader);
		labelHeader2= findViewById(R.id.labelHeader2);
		labelFooter= findViewById(R.id.labelFooter);
		cetak= findViewById(R.id.btnCetak);

		// The same database handle serves all three queries below; each cursor is closed before
		// the field is reused.
		sqLiteDatabase= sqlHelper.initialize();

		// ngeset label
		cursor= sqLiteDatabase.rawQuery("select * from pengaturan_nota", null);
		// Only the first settings row is read; an empty judul or subjudul leaves the layout's own
		// header text in place.
		if (cursor.moveToNext()) {
			if(cursor.getString(cursor.getColumnIndex("judul")).length()>0) {
				labelHeader.setText(cursor.getString(cursor.getColumnIndex("judul")));
			}
			if(cursor.getString(cursor.getColumnIndex("subjudul")).length()>0) {
				labelHeader2.setText(cursor.getString(cursor.getColumnIndex("subjudul")));
			}
		}
		cursor.close();

		// ngeset detail
		cursor= sqLiteDatabase.rawQuery("select ml.member_id id_member, stanawal, ml.nomor, mt.name name_tipe, ml.watermeter_id, mw.name name_watermeter, ml.id, nik, mp.name, alamat, ml.tipe_id from member_langganan ml join master_tipe mt on ml.tipe_id=mt.id join master_watermeter mw on ml.watermeter_id=mw.id join member_profile mp on ml.member_id=mp.id where ml.nomor=?", new String[]{idMeteran});
		cursor.moveToNext();
		noMeteran.setText(" : "+cursor.getString(cursor.getColumnIndex("nomor")));
		nama.setText(" : "+cursor.getString(cursor.getColumnIndex("name")));
		tipe.setText(" : "+cursor.getString(cursor.getColumnIndex("name_tipe")));
		watermeter.setText(" : "+cursor.getString(cursor.getColumnIndex("name_watermeter")));
		cursor.getInt(cursor.getColumnIndex("stanawal"));
		cursor.close();

		String _detail= "";
		int _total= 0;

		// Unpaid bills, oldest first, with total_tagihan = price+pajak+servis+beban. Example row
		// price 50000, beban 5000, pajak 2000, servis 3000 shows tagihan 55000, pajak 2000, a
		// beban line holding servis 3000, and total 60000, which is added to _total.
		cursor= sqLiteDatabase.rawQuery("select t.*, beban, t.price+t.pajak+t.servis+beban total_tagihan, strftime('%m-%Y', t.created) bulan, strftime('%Y-%m-%d', t.created) tgl from transaksi_tagihan t join member_langganan ml on t.member_id=ml.id where ml.nomor=? and paid='0' order by date(t.created) asc", new String[]{idMeteran});
		while (cursor.moveToNext()) {
			int qty= cursor.getInt(cursor.getColumnIndex("qty"));
			int mSebelumnya= cursor.getInt(cursor.getColumnIndex("meteran_sebelumnya"));

			// A blank line goes only before the second and later bill blocks; with no unpaid bills
			// detail stays empty and total shows the formatted 0.
			if(!_detail.equals("")) _detail+= "\n\n";
			_detail+= "#"+cursor.getString(cursor.getColumnIndex("kode_tagihan"));
			_detail+= "\nbulan "+cursor.getString(cursor.getColumnIndex("bulan"));
			_detail+= "\nmeter sblm "+mSebelumnya+" m3";
			_detail+= "\nmeter skrg "+cursor.getString(cursor.getColumnIndex("meteran_sekarang"))+" m3";
			_detail+= "\njml pemakaian "+qty+" m3";
			_detail+= "\ntagihan Rp. "+Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("price")) + cursor.getInt(cursor.getColumnIndex("beban")));
			_detail+= "\npajak Rp. "+Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("pajak")));
			_detail+= "\nbeban Rp. "+Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("servis")));
			_detail+= "\ntotal Rp. "+Formatter.toIdr(cursor.getInt(cursor.getColumnIndex("total_tagihan")));

			_total+= cursor.getInt(cursor.getColumnIndex("total_tagihan"));
		}
		cursor.close();
		detail.setText(_detail);
		total.setText("Rp. "+Formatter.toIdr(_total));

		listBluetooth= new ArrayList<>();

		// The printer dialog is built once; its adapter holds the same listBluetooth instance that
		// findBT refills, so notifyDataSetChanged after a connect shows the current bonded
		// devices.
		dialogPrinter= new Dialog(PreviewTagihanCetak.this);
		dialogPrinter.setContentView(R.layout.dialog_pilih_printer);
		dialogPrinter.setTitle("PILIH PRINTER");

		listPrinter= dialogPrinter.findViewById(R.id.listPrinter);
		adapterDataPrinter= new AdapterDataPrinter(this, listBluetooth);
		listPrinter.setAdapter(adapterDataPrinter);

		cetak.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Printing runs off the UI thread; onPreExecute hides the button
								// and onPostExecute shows it again, which keeps it from being
								// tapped during the job.
								try {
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
		// Build.VERSION.SDK is the API level as a string; above level 5 a first back press, not a
		// key repeat, is routed to onBackPressed and consumed.
		if (Integer.parseInt(Build.VERSION.SDK) > 5
				&& keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume re-runs printer discovery, so Bluetooth switched on or a printer paired
		// while away is picked up on return.
		new LongOperation("koneksi").execute("koneksi");
	}

	/*
	 * Checks whether the Android device has Bluetooth, whether it is enabled,
	 * and picks the paired printer (the saved one, or the first paired device)
	 */
	public int findBT() {
		try {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if(mBluetoothAdapter == null)
			{
				return BLUETOOTH_NOT_INSTALL;
			}
			else
			{
				if(!mBluetoothAdapter.isEnabled())
				{
					return BLUETOOTH_NOT_ENABLED;
				}
				else
				{
					Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
					if(pairedDevices.size() > 0)
					{
						// Filled anew on each run, so a resume does not list the devices twice.
						listBluetooth.clear();
						// Each bonded device is listed, and mmDevice becomes the one whose name
						// equals the saved printer_dipilih. With no saved name, the first device
						// the loop visits is saved, and later devices are compared with that name,
						// so it stays chosen. If a saved name matches none, mmDevice keeps
						// whatever it held before.
						for (BluetoothDevice device : pairedDevices)
						{
							listBluetooth.add(new ItemPrinter(device));
							if(pref.getString("printer_dipilih", null)!=null) {
								if(pref.getString("printer_dipilih", null).equals(device.getName())) {
									mmDevice = device;
								}
							} else {
								mmDevice = device;
								pref.edit().putString("printer_dipilih", device.getName()).commit();
							}
						}
						return BLUETOOTH_SUCCESS;
					}
					else
					{
						return BLUETOOTH_NO_PAIRING_DEVICE;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when an exception was caught above.
		return 0;
	}

	/*
	 * Opens an RFCOMM socket to the printer using the Serial Port Profile (SPP) UUID
	 */
	public boolean openBT() throws IOException
	{
		try {
			// A connection from an earlier resume is closed first, with its reader thread.
			if (mmSocket != null) closeBT();
			UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
			mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
			// Discovery is cancelled before connecting, since an ongoing discovery slows an RFCOMM
			// connection.
			mBluetoothAdapter.cancelDiscovery();
			mmSocket.connect();
			mmOutputStream = mmSocket.getOutputStream();
			mmInputStream = mmSocket.getInputStream();

			// The reader is started via the UI thread because beginListenForData creates a Handler
			// bound to the calling thread's Looper, and openBT runs on an AsyncTask worker thread
			// that has none.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					beginListenForData();
				}
			});
			return true;
		} catch (IOException e) {
			// On a failed connect the socket is closed and false is returned, which onPostExecute
			// shows as the printer being offline.
			try {
				mmSocket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		}
	}

	public void beginListenForData()
	{
		try {
			final Handler handler = new Handler();
			stopWorker = false;
			readBufferPosition = 0;
			readBuffer = new byte[1024];
			// The reader keeps the stream it was started with: closeBT may null the field meanwhile.
			final InputStream masuk = mmInputStream;
			workerThread = new Thread(new Runnable() {
				public void run() {
					// The loop polls available() instead of blocking in read, so stopWorker or an
					// interrupt ends it on the next pass; an IOException, as when closeBT closes
					// the stream, also stops it.
					while(!Thread.currentThread().isInterrupted() && !stopWorker) {
						try {
							int bytesAvailable = masuk.available();
							if (bytesAvailable > 0) {
								byte[] packetBytes = new byte[bytesAvailable];
								masuk.read(packetBytes);
								for (int i = 0; i < bytesAvailable; i++) {
									byte b = packetBytes[i];
									// A newline ends a line: the collected bytes become an ASCII
									// string posted to statusPrinter on the UI thread and the
									// buffer restarts; other bytes are appended. Example: bytes O,
									// K, newline post "OK".
									if (b == '\n') {
										byte[] encodedBytes = new byte[readBufferPosition];
										System.arraycopy(
												readBuffer, 0,
												encodedBytes, 0,
												encodedBytes.length
										);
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

	// writes the format bytes, then the text with " : " widened by padding spaces
	private void writePrint(byte[] align, String s) {
		try {
			mmOutputStream.write(align);
			// Example: "Nama : X" has length 8, so the loop runs for i from 20 down to 0, adding
			// 21 spaces, and " : " becomes 24 spaces. At 28 characters or more only the three base
			// spaces replace it.
			String spasi= "   ";
			int len= s.length();
			String tambahan= "";
			int lebar= 28;
			if(len < lebar) {
				for(int i= lebar-len; i>=0; i--) {
					tambahan+= " ";
				}
			}
			spasi+= tambahan;
			s= s.replace(" : ", spasi);
			mmOutputStream.write(s.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Sends the bill note to the connected printer
	 */
	public boolean sendData() throws IOException
	{
		try {
			// The stream is fetched again from the socket, so this needs a connected mmSocket; the
			// cetak job checks isConnected first.
			mmOutputStream = mmSocket.getOutputStream();

			// ESC ! n sets the print mode for everything written after it, with n taken from
			// FONT_TYPE.
			byte[] format = new byte[]{27, 33, FONT_TYPE};
			mmOutputStream.write(format);

			String header= labelHeader.getText()+"\n";
			String header2= labelHeader2.getText()+"\n";
			String kode= "NOTA TAGIHAN\n";
			String lunas_belumnya= "(unpaid)\n";

			// Command.ESC_Align is a shared static array whose third byte is overwritten in place
			// before each write: 1 centres the header, 0 left-aligns the body, 1 centres the
			// footer. Other users of that array see the last value set here.
			Command.ESC_Align[2]= 0x01;
			mmOutputStream.write(Command.ESC_Align);
			mmOutputStream.write(header.getBytes());
			mmOutputStream.write(header2.getBytes());
			mmOutputStream.write(kode.getBytes());
			mmOutputStream.write(lunas_belumnya.getBytes());

			// Body lines join each label directly to the view text, which already begins with " :
			// ".
			String isi= "\nNo. Meteran"+noMeteran.getText().toString();
			isi+= "\nNama"+nama.getText().toString();
			isi+= "\nTipe"+tipe.getText().toString();
			isi+= "\nWatermeter"+watermeter.getText().toString();
			isi+= "\n\n"+detail.getText().toString();
			isi+= "\n\nTotal"+total.getText().toString();

			Command.ESC_Align[2]= 0x00;
			mmOutputStream.write(Command.ESC_Align);
			mmOutputStream.write(isi.getBytes());

			String footer= "\nTerimakasih"+"\nsupported by Example Vendor";

			Command.ESC_Align[2]= 0x01;
			mmOutputStream.write(Command.ESC_Align);
			mmOutputStream.write(footer.getBytes());

			// A 32-character rule closes the note, then the helper's print-and-feed command with
			// 60 moves the paper out before the flush.
			mmOutputStream.write("\n================================\n".getBytes());
			mmOutputStream.write(PrinterCommand.POS_Set_PrtAndFeedPaper(60));
			mmOutputStream.flush();

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	void closeBT() throws IOException
	{
		try {
			// Blocks the calling thread for two seconds before tearing down; onDestroy and the
			// printer-pick click call it on the UI thread.
			Thread.sleep(2000);
			stopWorker = true;
			// The interrupt ends this reader even when a new connection's reader has cleared stopWorker.
			if (workerThread != null) workerThread.interrupt();
			// Each resource is closed in its own try, with the error swallowed, and then nulled,
			// so one failed close still lets the rest close and a later openBT skips its own
			// closeBT call.
			if (mmInputStream != null) {
				try {
					mmInputStream.close();
				} catch (Exception e) {}
				mmInputStream = null;
			}
			if (mmOutputStream != null) {
				try {
					mmOutputStream.close();
				} catch (Exception e) {}
				mmOutputStream = null;
			}
			if (mmSocket != null) {
				try {
					mmSocket.close();
				} catch (Exception e) {}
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
			closeBT();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Balances the registerEventReceiver call made in onCreate.
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * One class runs three jobs named by a string: "koneksi" runs findBT, "open bt" runs openBT,
	 * "cetak" runs sendData. The constructor argument picks the onPreExecute text, while params[0]
	 * picks the background work and is returned as the result, so callers pass the same string to
	 * both. Results reach onPostExecute through the fields below.
	 */
	private class LongOperation extends AsyncTask<String, Integer, String>{
		protected int findBTresult;
		protected boolean openBtResult;
		protected boolean successCetak;
		protected String jenis;

		protected LongOperation(String jenis) {
			this.jenis= jenis;
		}

		@Override
		protected void onPreExecute() {
			if(jenis.equals("koneksi")) {
				cetak.setVisibility(View.GONE);
				statusPrinter.setText("menghubungi printer, mohon tunggu...");
			} else if(jenis.equals("cetak")) {
				cetak.setVisibility(View.GONE);
				statusPrinter.setText("proses cetak ke printer "+mmDevice.getName());
			} else if(jenis.equals("open bt")) {
				cetak.setVisibility(View.GONE);
				statusPrinter.setText("menghubungi printer, mohon tunggu...");
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if(params[0].equals("koneksi")) {
				try {
					findBTresult= findBT();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(params[0].equals("cetak")) {
				// If the socket is not connected, nothing is printed and successCetak stays false.
				// The user sees the failure toast while a reconnect is started on the UI thread,
				// where its onPreExecute touches the views.
				try {
					if(mmSocket.isConnected()) {
						successCetak= sendData();
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new LongOperation("open bt").execute("open bt");
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(params[0].equals("open bt")) {
				try {
					openBtResult= openBT();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Returning the job name lets onPostExecute choose its branch.
			return params[0];
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if(result.equals("koneksi")) {
					if(findBTresult == BLUETOOTH_NOT_INSTALL) {
						statusPrinter.setText("device tidak memiliki bluetooth\ntidak dapat mencetak nota");
						cetak.setVisibility(View.GONE);
					} else if(findBTresult == BLUETOOTH_NOT_ENABLED) {
						statusPrinter.setText("bluetooth tidak aktif\nsilahkan aktifkan terlebih dahulu");
						cetak.setVisibility(View.GONE);
						if(!bluetoothDiminta) {
							bluetoothDiminta = true;
							Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBluetooth, 2);
						}
					} else if(findBTresult == BLUETOOTH_NO_PAIRING_DEVICE) {
						statusPrinter.setText("tidak ada device terpairing bluetooth\nsilahkan pairing terlebih dahulu");
						cetak.setVisibility(View.GONE);
					} else if(findBTresult == BLUETOOTH_SUCCESS) {
						// On success a connection is started at once, the dialog list refreshed,
						// and both click listeners set again; each later successful koneksi
						// replaces them with equal ones.
						if(mmDevice!=null) {
							if(mmDevice.getName()!=null) {
								statusPrinter.setText("perangkat bluetooth terhubung:\n" + mmDevice.getName() + "\njika tidak sesuai silahkan klik pesan ini untuk memilih");
								cetak.setVisibility(View.VISIBLE);
								new LongOperation("open bt").execute("open bt");
								adapterDataPrinter.notifyDataSetChanged();
								statusPrinter.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialogPrinter.show();
									}
								});

								adapterDataPrinter.setOnItemClickListener(new AdapterDataPrinter.ClickListener() {
									@Override
									public void onItemClick(int position, View v) {
										try {
											// Picking a device saves its name so the next findBT
											// selects it, drops the current connection and
											// reconnects to the new device.
											mmDevice= listBluetooth.get(position).device;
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
					} else {
						statusPrinter.setText("gagal mengkoneksikan bluetooth");
						cetak.setVisibility(View.GONE);
					}
				} else if(result.equals("cetak")) {
					// After any print attempt the status text and button are restored, even when
					// the toast reports a failure.
					if(successCetak) {
						Toasty.success(PreviewTagihanCetak.this, "berhasil mencetak nota").show();
					} else {
						Toasty.error(PreviewTagihanCetak.this, "gagal mencetak nota").show();
					}
					statusPrinter.setText("perangkat bluetooth terhubung:\n" + mmDevice.getName() + "\njika tidak sesuai silahkan klik pesan ini untuk memilih");
					cetak.setVisibility(View.VISIBLE);
				} else if(result.equals("open bt")) {
					// openBtResult false means the connect threw an IOException; the button stays
					// hidden until a later connect succeeds, while the status text still opens the
					// device dialog through the listener set in the koneksi branch.
					if(openBtResult) {
						if(mmDevice.getName()!=null) {
							statusPrinter.setText("perangkat bluetooth terhubung:\n" + mmDevice.getName() + "\njika tidak sesuai silahkan klik pesan ini untuk memilih");
							cetak.setVisibility(View.VISIBLE);
						} else {
							statusPrinter.setText("pairing perangkat bluetooth tidak ditemukan\nsilahkan pairing terlebih dahulu");
							cetak.setVisibility(View.GONE);
						}
					} else {
						statusPrinter.setText("perangkat bluetooth terpairing:\n" + mmDevice.getName() + "\ndalam kondisi offline, pastikan perangkan online atau klik disini untuk memilih perangkat terpairing lain");
						cetak.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private BroadcastReceiver broadcastReceiver= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Either a logout or a version-update broadcast closes this screen.
			if (action.equals("com.ixvora.app.LOGOUT")) {
				finish();
			} else if (action.equals("com.ixvora.app.UPDATE_VERSI")) {
				finish();
			}
		}
	};

	private void registerEventReceiver() {
		IntentFilter filter= new IntentFilter();
		filter.addAction("com.ixvora.app.UPDATE_VERSI");
		filter.addAction("com.ixvora.app.LOGOUT");
		registerReceiver(broadcastReceiver, filter);
	}

	private static final int QR_WIDTH = 200;
	private static final int QR_HEIGHT = 200;
}
