/*
 * Sends a prepared byte array to a printer on a background thread, through a file, a TCP socket or
 * a Bluetooth RFCOMM socket chosen by setup.portType, while a progress dialog keeps the screen on.
 * doInBackground calls openPrinter, then writes the data in 2048-byte blocks, and each step
 * publishes a status code that onProgressUpdate turns into a dialog message, an error box or a
 * question about printing again. strMsg carries text from the worker thread to the UI thread, and
 * printRepeat and questionDone are set by the question's listeners while the worker polls them.
 * closePrinter runs in the finally block and again on cancel, and releases whichever stream and
 * sockets are open.
 */
package cz.zenrario.sophia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

class TaskPrint extends AsyncTask<Void, Integer, Void> {

	/**
	 * Status codes sent through publishProgress: the negative ones make onProgressUpdate show an
	 * error box with strMsg appended, and the positive ones are progress steps.
	 */
	static final int	ERR_OPEN	= -1;
	static final int	ERR_PRINT	= -2;
	static final int	OPENING		= 1;
	static final int	PRINTING	= 2;
	static final int	FINISH		= 3;
	static final int	ASKREPEAT	= 4;

	private ProgressDialog dlgProg	= null;
	/**
	 * The single stream the print loop writes to, whatever the port type; the two sockets below
	 * are kept only so closePrinter can close them.
	 */
	private OutputStream streamOut	= null;
	private Socket cliSocket		= null;
	private BluetoothSocket btSocket= null;

	private volatile String strMsg	= "";
	/**
	 * printRepeat becomes true only from the repeat question's positive button, and questionDone
	 * from that question's dismiss listener, which releases the worker's polling loop.
	 */
	private volatile boolean printRepeat	= false;
	private volatile boolean questionDone	= false;

	private Context context			= null;
	private SetupPrint setup		= null;

	private byte[] data				= null;

	public TaskPrint(Context context, SetupPrint setup, byte [] data) {
		super();

		this.context = context;
		this.setup = setup;
		this.data = data;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// openPrinter has already published ERR_OPEN with its reason, so a failed open just
			// ends the task, and the finally block still runs.
			if (!openPrinter())
				return null;

			// Print...
			printRepeat = false;
			do {
				// For 5000 bytes the blocks are 2048, 2048 and 904, and the integer percentages
				// shown are 40, 81 and 100.
				int totPrinted = 0;
				while (totPrinted < data.length) {
					// Get single block...
					int blockSize = Math.min(2048, data.length - totPrinted);

					// Print...
					streamOut.write(data, totPrinted, blockSize);
					totPrinted += blockSize;

					// Update progress...
					synchronized (strMsg) {
						strMsg = String.format("%s \n%d %%", "Printing", totPrinted * 100 / data.length);
					}
					publishProgress(PRINTING);

					// The pause sets a floor on job time: 150 ms per block, so 5000 bytes take at
					// least 450 ms.
					Thread.sleep(150, 0);
				} // while

				// The whole job is flushed before the repeat question, so the printer has every
				// byte before the user is asked.
				streamOut.flush();

				// Cleared before each question, so only a positive answer to that question starts
				// another full pass over data.
				printRepeat = false;

				if (setup.askPrintRepeat) {
					questionDone = false;
					publishProgress(ASKREPEAT);
					// This busy-waits until the question dialog's dismiss listener sets
					// questionDone; without setup.askPrintRepeat the loop runs exactly once.
					while (!questionDone)
						Thread.sleep(100);
				}

			} while (printRepeat);

			publishProgress(FINISH);
		} catch (Exception ex) {
			synchronized (strMsg) {
				// Prefixing "" turns a null exception message into the text "null", so strMsg
				// never becomes null.
				strMsg = "" + ex.getMessage();
			}
			publishProgress(ERR_PRINT);
		} finally {
			try {
				closePrinter();
			} catch (Exception ex) {
			}
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// The dialog is indeterminate and cancelable; cancelling it cancels the task and closes
		// the port from the UI thread, while the worker may still be writing.
		dlgProg = ProgressDialog.show(context, context.getString(R.string.app_name), context.getString(R.string.labelPrinting), true, true);
		dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				TaskPrint.this.cancel(true);
				closePrinter();
			}
		});
		// Dismissing the dialog clears the keep-screen-on flag added below, so the two stay
		// paired.
		dlgProg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Keep awake...
				if (context instanceof Activity) {
					((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});

		// Keep awake...
		if (context instanceof Activity) {
			((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		// The isShowing check skips the dismiss when a cancel has already closed the dialog.
		if (dlgProg != null && dlgProg.isShowing())
			dlgProg.dismiss();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// A second close after the cancel listener does nothing, because closePrinter nulls each
		// resource it closes.
		closePrinter();
	}

	@Override
	protected void onProgressUpdate(final Integer... values) {
		// Once the task is cancelled, updates are ignored, so a cancelled job raises no further
		// messages or questions.
		if (values == null || values.length <= 0 || isCancelled()) {
			super.onProgressUpdate(values);
			return;
		}
		switch (values[0]) {
		case OPENING:
			dlgProg.setMessage( "Starting printer job..." );
			break;
		case PRINTING:
			synchronized (strMsg) {
				dlgProg.setMessage(strMsg);
			}
			break;
		case FINISH:
			break;
		case ASKREPEAT:
			// No listener is given for the negative button, so that answer leaves printRepeat
			// false and the dialog's dismissal ends the loop.
			GM.ShowQuestion(context, "Opakovat tisk?", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					TaskPrint.this.printRepeat = true;
				}
			}, null, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					TaskPrint.this.questionDone = true;
				}
			});
			break;
		case ERR_OPEN:
			synchronized (strMsg) {
				GM.ShowError(context, String.format("%s\n\n%s", context.getString(R.string.errOpenPrn), strMsg));
			}
			break;
		case ERR_PRINT:
			synchronized (strMsg) {
				GM.ShowError(context, String.format("%s\n\n%s", context.getString(R.string.errPrint), strMsg));
			}
			break;
		}
	}

	/**
	 * Runs on the worker thread and sets streamOut for the configured port; on any failure it
	 * stores the reason in strMsg, publishes ERR_OPEN and returns false.
	 */
	boolean openPrinter() {
		publishProgress(OPENING);
		// Open printer port...
		try {
			switch (setup.portType) {
			case PortType.FILE: { // file
				File root = Environment.getExternalStorageDirectory();
				if (!root.canWrite()) {
					synchronized (strMsg) {
						strMsg = String.format("Cannot write file to storage card root (%s)!", root.toString());
					}
					publishProgress(ERR_OPEN);
					return false;
				}
				// The job goes to Print.prn in the external storage root, and each run overwrites
				// it.
				File file = new File(root, "Print.prn");
				streamOut = new FileOutputStream(file);
				break;
			}
			case PortType.IP: // IP socket
				cliSocket = new Socket();
				// No timeout is passed, so connect blocks until the host answers or the system
				// gives up.
				cliSocket.connect(new InetSocketAddress(setup.IPaddr, setup.IPport));
				streamOut = cliSocket.getOutputStream();
				break;
			case PortType.BT: { // bluetooth
				// Check thread is prepared for Bluetooth Handlers...
				if (Looper.myLooper() == null)
					Looper.prepare();

				BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
				if (ba == null) {
					synchronized (strMsg) {
						strMsg = context.getString(R.string.errBluetooth);
					}
					publishProgress(ERR_OPEN);
					return false;
				}
				if (!ba.isEnabled()) {
					synchronized (strMsg) {
						strMsg = context.getString(R.string.errBluetooth);
					}
					publishProgress(ERR_OPEN);
					return false;
				} else if (!BluetoothAdapter.checkBluetoothAddress(setup.BTaddr)) {
					synchronized (strMsg) {
						strMsg = context.getString(R.string.errBluetoothDevice);
					}
					publishProgress(ERR_OPEN);
					return false;
				}

				// Close previously used bluetooth socket...
				if (btSocket != null) {
					try {
						btSocket.close();
					} catch (IOException e) {
					}
					btSocket = null;
				}

				// Get the device...
				BluetoothDevice btDevice = ba.getRemoteDevice(setup.BTaddr);

				// Ensure not to be in discovery mode...
				if (ba.isDiscovering())
					ba.cancelDiscovery();

				// Get insecure bluetooth socket from device...
				if (!setup.BTsecure)
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
							Method m = btDevice.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", new Class[] { UUID.class });
							if (m != null)
								btSocket = (BluetoothSocket) m.invoke(btDevice, new Object[] { UUID.fromString("00001101-0000-1000-8000-00805F9B34FB") });
						} else {
							Method m = btDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class });
							if (m != null)
								btSocket = (BluetoothSocket) m.invoke(btDevice, -1);
						}
					} catch (Exception e) {
						// Any Exception is OK!
						synchronized (strMsg) {
							strMsg = "Getting insecure bluetooth socket failed!";
						}
						publishProgress(ERR_PRINT);
					}

				// ...if failed, get secure bluetooth socket from device...
				if (btSocket == null)
					btSocket = btDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

				// ...and connect...
				btSocket.connect();

				streamOut = btSocket.getOutputStream();
				break;
			}
			default:
				synchronized (strMsg) {
					strMsg = String.format("Internal ERROR: unsupported port type required (%d)!", setup.portType);
				}
				publishProgress(ERR_OPEN);
				return false;
			}
		} catch (Exception ex) {
			// Connection and stream failures from any port type end up here and are reported as
			// ERR_OPEN.
			synchronized (strMsg) {
				strMsg = "" + ex.getMessage();
			}
			publishProgress(ERR_OPEN);
			return false;
		}
		return true;
	}

	/**
	 * Synchronized because both the UI thread (cancel) and the worker (finally) call this. Each
	 * close failure is reported, but the remaining resources are still closed and nulled.
	 */
	synchronized void closePrinter() {
		if (streamOut != null) {
			try {
				streamOut.flush();
				streamOut.close();
			} catch (IOException exc) {
				synchronized (strMsg) {
					strMsg = "Closing printer stream failed!\n" + exc.getMessage();
				}
				publishProgress(ERR_PRINT);
			}
			streamOut = null;
		}

		if (cliSocket != null) {
			try {
				cliSocket.close();
			} catch (IOException exc) {
				synchronized (strMsg) {
					strMsg = "Closing printer socket failed!\n" + exc.getMessage();
				}
				publishProgress(ERR_PRINT);
			}
			cliSocket = null;
		}

		if (btSocket != null) {
			try {
				btSocket.close();
			} catch (IOException exc) {
				synchronized (strMsg) {
					strMsg = "Closing printer bluetooth failed!\n" + exc.getMessage();
				}
				publishProgress(ERR_PRINT);
			}
			btSocket = null;
		}
	}
}
