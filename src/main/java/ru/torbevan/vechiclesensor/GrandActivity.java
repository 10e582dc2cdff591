/*
 * Android screen for setting up a remote device over TCP. A background thread opens a socket to
 * serv_addr:s_port, reads fixed-size packets holding hex values and passes each decoded value to
 * the UI handler h as a message; the message's what code picks which label to update. Buttons do
 * not write to the socket themselves: each stores one command string in SendComm, and the reader
 * thread writes it after handling the next valid packet. The UI, reader and GetParams threads
 * share the Conn flag, and clearing it ends their loops. GetSrab switches the N display to a red
 * background once N drifts from E by at least M.
 */
package ru.torbevan.vechiclesensor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class GrandActivity extends Activity {

	/**
	 * Kept between connects; Connect reuses it only while it is still open and connected.
	 */
	Socket socket;

	OutputStream os;
	InputStream is;

	/**
	 * Created on the main thread, so its handleMessage runs there. The what codes are 0 status
	 * text, 1 N value, 2 E value, 3 M value, 4 S value, 5 connect button text and 6 reset reply.
	 */
	Handler h;

	/**
	 * Shared by every thread that posts to h; each obtainMessage call overwrites it before it is
	 * sent.
	 */
	Message msg;

	Button bConnect, bReset;
	Spinner tsSens;

	AlertDialog.Builder ad;

	TextView tStatus, tNapr, tdEtalon, tdMax, tdSens, tsEtalon, tsMax;
	
	Context context;

	// Ip-адрес сервера
	String serv_addr = System.getProperty("serv_addr", "192.168.10.1");
	// Порт сервера
	int s_port = 8888;

	// Флаг подключения к серверу
	boolean Conn = false;

	// Строка для посылания по TCP
	String SendComm = "";
	
	/**
	 * Last values decoded from N, E and M packets. While E or M is zero, GetSrab does nothing.
	 */
	int znEtalon=0, znMax=0, znNapr=0;
	
	/**
	 * Background currently shown on tNapr: 0 for elipse, 1 for elipse_r.
	 */
	int tekBackground = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grand);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		context = this;
		
		String Ver="";
		try {
			Ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		this.setTitle("Настройка VS ver.: " + Ver);

		bReset = (Button) findViewById(R.id.bReset);
		bReset.setCompoundDrawablesWithIntrinsicBounds(R.drawable.undo, 0, 0, 0);
		
		bConnect = (Button) findViewById(R.id.btConnect);

		tStatus = (TextView) findViewById(R.id.tStatus);
		tStatus.setText("Отключено");

		tNapr = (TextView) findViewById(R.id.tNapr);
		tNapr.setText("--");

		tdEtalon = (TextView) findViewById(R.id.tdEtalon);
		tdMax = (TextView) findViewById(R.id.tdMax);
		tdSens = (TextView) findViewById(R.id.tdSens);

		tsEtalon = (TextView) findViewById(R.id.tsEtalon);
		tsMax = (TextView) findViewById(R.id.tsMax);
		tsSens = (Spinner) findViewById(R.id.tsSens);
		
		tsSens.setSelection(7);
		tsSens.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				try{
					// Child 0 is the view showing the selected item; any exception here is ignored
					// and the text stays uncentred.
					TextView tv = (TextView) parent.getChildAt(0);
					tv.setGravity(Gravity.CENTER);
				}
				catch(Exception e){
					
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});

		h = new Handler() {
			public void handleMessage(android.os.Message msg) {
				// обработка здесь
				switch (msg.what) {
				case 0:
					tStatus.setText(msg.obj.toString());
					break;
				case 1:
					tNapr.setText(msg.obj.toString());
					// obj always comes from String.valueOf of an int in the reader, so parsing
					// cannot fail here.
					znNapr = Integer.parseInt(msg.obj.toString());
					GetSrab();
					break;
				case 2:
					tdEtalon.setText(msg.obj.toString());
					znEtalon = Integer.parseInt(msg.obj.toString());
					GetSrab();
					break;
				case 3:
					tdMax.setText(msg.obj.toString());
					znMax = Integer.parseInt(msg.obj.toString());
					GetSrab();
					break;
				case 4:
					tdSens.setText(msg.obj.toString());
					break;
				case 5:
					bConnect.setText(msg.obj.toString());
					break;
				case 6:
					tdEtalon.setText("--");
					tdMax.setText("--");
					tdSens.setText("--");

					// Runs on a new thread because GetParams sleeps while it polls; the 3-second
					// pause comes before the values are requested again after a reset.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						GetParams();
						}
					}).start();

					// Undoes the botton2 background set when the reset was confirmed, which marks
					// the reset as answered.
					bReset.setBackgroundResource(R.drawable.botton);
					break;
				}
			};
		};
		
		bConnect.setFocusable(true);
		bConnect.setFocusableInTouchMode(true);
		bConnect.requestFocus();
	}

	@SuppressLint("NewApi")
	void GetSrab(){
		// No check until both E and M have arrived as non-zero values.
		if(znEtalon==0 || znMax==0)
			return;

		int Backg = 0;
		
		// Example: E=500 and M=100. With N=620, |620-500| = 120 >= 100, so Backg is 1 (red); with
		// N=580 the difference is 80 and Backg stays 0.
		if(Math.abs(znNapr-znEtalon) >= znMax){
			Backg = 1;
		}
		
		// The drawable is swapped only when the state changes, not on every N packet.
		if(tekBackground != Backg){
			tNapr.setBackground(Backg==0?getDrawable(R.drawable.elipse):getDrawable(R.drawable.elipse_r));
			tekBackground = Backg;
			Log.e("SRABOTKA",String.valueOf(Backg));
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	/**
	 * Runs on a background thread. Each request waits until its label stops showing "--", because
	 * the next request would overwrite the single queued command. Nothing is asked without a
	 * connection.
	 */
	void GetParams() {
		if (Conn)
			ButtonClick(findViewById(R.id.brEtalon));
		while (Conn && tdEtalon.getText().equals("--")) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (Conn)
			ButtonClick(findViewById(R.id.brMax));
		while (Conn && tdMax.getText().equals("--")) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (Conn)
			ButtonClick(findViewById(R.id.brSens));
		while (Conn && tdSens.getText().equals("--")) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}


	void Connect() {

		// Runs on the thread started from ButtonClick, so every UI change goes through h.
		msg = h.obtainMessage(0, 0, 0, "Подключение...");
		h.sendMessage(msg);

		InetSocketAddress saAddress = new InetSocketAddress(serv_addr, s_port);
		
		try {
			if(socket == null || socket.isClosed() || !socket.isConnected()){
				socket = new Socket();
				// Blocks this thread for up to 60 seconds.
				socket.connect(saAddress, 60000);
			}
		} catch (IOException e) {
			// On failure the button returns to its connect text and the status shows the exception
			// message.
			Conn = false;
			msg = h.obtainMessage(5, 0, 0, "Подключиться");
			h.sendMessage(msg);
			msg = h.obtainMessage(0, 0, 0, e.getMessage());
			h.sendMessage(msg);
			Log.e("ERROR1","Невозможно соединиться с сервером!");
			return;
		}
		
		if (socket.isConnected()) {
			try {
				Conn = true;
				
				msg = h.obtainMessage(0, 0, 0, "Подключено");

				// Started after Conn is true so that its requests pass the Conn checks in
				// ButtonClick.
				new Thread(new Runnable() {
					@Override
					public void run() {
						GetParams();
					}
				}).start();

				h.sendMessage(msg);

				os = socket.getOutputStream();
				is = socket.getInputStream();

				int length = 0, rez = 0;
				String Dat = "";
				byte[] buffer = new byte[512];
				String Comm = "";

				while (Conn) {
					
					// Each read is handled as one packet; a result of -1 means the server closed
					// the stream.
					length = is.read(buffer);
					if (length == -1) {
						throw new IOException("Соединение закрыто");
					}

					// Пакет из одного байта содержит только код команды
					if (length == 1) {
						Comm = new String(buffer, 0, length);
						continue;
					}
					else if (length == 11) {
						Dat = new String(buffer, 0, length);
						Comm = Dat.substring(0, 1);
						Dat = Dat.substring(1);
					} else if (length == 10) {
						// A 10-byte packet keeps the Comm from an earlier packet, such as a
						// preceding 1-byte one.
						Dat = new String(buffer, 0, length);
					} else if(length != 10 ) {
						continue;
					}
					
					try {
						// Only the first 8 characters are read as hex. Non-hex text, or a value
						// above 7fffffff, skips the packet and also skips sending the pending
						// command.
						rez = Integer.parseInt(Dat.substring(0, 8), 16);
					} catch (Exception e) {
						continue;
					}

					if (Comm.equals("N")) {
						msg = h.obtainMessage(1, 0, 0, String.valueOf(rez));
						h.sendMessage(msg);

					} else if (Comm.equals("E")) {
						msg = h.obtainMessage(2, 0, 0, String.valueOf(rez));
						h.sendMessage(msg);

					}

					else if (Comm.equals("M")) {
						msg = h.obtainMessage(3, 0, 0, String.valueOf(rez));
						h.sendMessage(msg);

					}

					else if (Comm.equals("S")) {
						// S values run inverted on the wire: a received 2 is shown as 5.
						rez = 7 - rez;
						msg = h.obtainMessage(4, 0, 0, String.valueOf(rez));
						h.sendMessage(msg);
					}

					else if (Comm.equals("R")) {
						msg = h.obtainMessage(6, 0, 0, String.valueOf(rez));
						h.sendMessage(msg);
					}

					// The command is copied and the slot cleared before writing, so a command
					// stored during the write waits for the next packet.
					if (SendComm.length() > 0) {
						String Send = SendComm;
						SendComm = "";
						os.write(Send.getBytes());
					}
				}
			} catch (Exception e) {
				// Reached on end of stream, on a read or write error, and when Disconnect closes
				// the socket under a blocked read.
				Conn = false;
				Disconnect();
				
				msg = h.obtainMessage(5, 0, 0, "Подключиться");
				h.sendMessage(msg);
				
				msg = h.obtainMessage(0, 0, 0, "ERROR2:"+e.getMessage());
				h.sendMessage(msg);
				
				Log.e("ERROR2", e.getMessage());
			}
		}
	}

	void Disconnect() {

		try {

			// With no socket yet, the exception is caught and printed and no status message is
			// posted.
			socket.close();

			msg = h.obtainMessage(0, 0, 0, "Отключено");
			h.sendMessage(msg);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds an 9-character command: the letter P followed by Par in hex, left-padded to 8 digits.
	 * Example: P "E", Par "300" gives "12c", which is padded to "E0000012c". If Par is not an
	 * integer, it shows a toast and returns "", which leaves nothing queued.
	 */
	private String GetCommand(String P, String Par) {

		String Hex = "";

		try {
			Hex = Integer.toHexString(Integer.parseInt(Par));
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Неверно задан параметр!!!",
					Toast.LENGTH_SHORT).show();
			return "";
		}
		if (Hex.length() <= 8) {
			int L = 8 - Hex.length();
			for (int i = 0; i < L; i++) {
				Hex = "0" + Hex;
			}
			return P + Hex;
		} else {
			Toast.makeText(getApplicationContext(), "Неверно задан параметр!!!",
					Toast.LENGTH_SHORT).show();
			return "";
		}
	}

	@SuppressLint("NewApi")
	public void ButtonClick(View v) {

		switch (v.getId()) {
		case R.id.btConnect:

			// The button text serves as the connection state: "Подключиться" means not connected.
			if (bConnect.getText().equals("Подключиться")) {
				
				bConnect.setText("Отключиться");
				try {
					new Thread(new Runnable() {
						@Override
						public void run() {
							Connect();
						}
					}).start();
					
				} catch (Exception e) {
					Conn = false;
					bConnect.setText("Подключиться");
				}
			} else {
				if(Conn){
					// Clearing Conn ends the loops first; closing the socket then makes a blocked
					// read throw, and Connect's catch block handles it.
					Conn = false;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Disconnect();
					bConnect.setText("Подключиться");
					
					tNapr.setText("--");
				}
			}

			break;

		case R.id.brEtalon:

			if (Conn) {
				SendComm = "E00000000";
			} else {
				Toast.makeText(context, "Нет подключения!!!", Toast.LENGTH_LONG)
						.show();
			}

			break;

		case R.id.brMax:

			if (Conn) {
				SendComm = "M00000000";
			} else {
				Toast.makeText(context, "Нет подключения!!!", Toast.LENGTH_LONG)
						.show();
			}

			break;

		case R.id.brSens:

			if (Conn) {
				SendComm = "S00000008";
			} else {
				Toast.makeText(context, "Нет подключения!!!", Toast.LENGTH_LONG)
						.show();
			}

			break;

		case R.id.bwEtalon:

			if (Conn) {
				SendComm = GetCommand("E", tsEtalon.getText().toString());
			} else {
				Toast.makeText(context, "Нет подключения!!!", Toast.LENGTH_LONG)
						.show();
			}

			break;

		case R.id.bwMax:

			if (Conn) {
				SendComm = GetCommand("M", tsMax.getText().toString());
			} else {
				Toast.makeText(context, "Нет подключения!!!", Toast.LENGTH_LONG)
						.show();
			}

			break;
		case R.id.bwSens:

			// The spinner item is parsed as an integer and sent as 7 minus it, matching how S
			// replies are decoded; for example, item 5 sends "S00000002".
			int Sp = Integer.parseInt(tsSens.getSelectedItem().toString());

			if (Conn) {
				SendComm = GetCommand("S", String.valueOf(7 - Sp));
			} else {
				Toast.makeText(context, "Нет подключения!!!", Toast.LENGTH_LONG)
						.show();
			}

			break;

		case R.id.bReset:

			if (Conn) {
				ad = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
				ad.setTitle("Сброс настроек");
				ad.setIcon(getResources().getDrawable( R.drawable.delete ));
				ad.setMessage("Подтвердите сбос настроек!");

				ad.setNegativeButton("Нет", null);
				ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The changed background marks a reset in progress until the device's R
						// reply restores it through handler case 6.
						bReset.setBackgroundResource(R.drawable.botton2);
						SendComm = "R00000000";
					}
				});
				
				AlertDialog dialog = ad.create();
				
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				  @SuppressLint("NewApi")
					@Override
				  public void onShow(DialogInterface dialog) {

				    // getButton returns the dialog's buttons only after it is shown, so styling
				    // happens in onShow.
				    Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				    positiveButton.setBackground( getResources().getDrawable(R.drawable.botton) );
					positiveButton.setTypeface(Typeface.SANS_SERIF);
			    	positiveButton.invalidate();

				    Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
				    negativeButton.setBackground( getResources().getDrawable(R.drawable.botton) );
				    negativeButton.setTypeface(Typeface.SANS_SERIF);
			    	negativeButton.invalidate();

				  }
				});	

				dialog.show();
				// Set after show so that it applies to the dialog's created window.
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.edittext);

			} else {
				Toast.makeText(context, "Нет подключения!!!", Toast.LENGTH_LONG)
						.show();
			}

			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the socket so a blocked read in the reader thread fails and its loop ends.
		Disconnect();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
