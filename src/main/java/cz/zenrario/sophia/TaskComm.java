/*
 * Runs a two-way data exchange between the local SQLite database and a server over a TCP socket,
 * as an AsyncTask that keeps a progress dialog up on the UI thread. A download logs in and asks
 * the server to prepare data. It then pulls one compressed file per table in fixed packets,
 * inflates each into memory, and loads its semicolon-separated CP1250 lines into the table inside
 * one transaction. An upload first renders local documents as fixed-width CP1250 text files in
 * memory, then logs in, sends each file, asks the server to convert them and finally deletes the
 * uploaded local rows. The socket, both streams and the message text strRcv are shared by all
 * helpers: connect must run before any remote-file call, and disconnect runs in each finally. The
 * worker reports each step through publishProgress codes; onProgressUpdate turns them into dialog
 * text or error boxes.
 */
package cz.zenrario.sophia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Generic types: no input, Integer progress codes, no result. The int constants below are the
 * codes passed to publishProgress; the negative ones are errors that onProgressUpdate shows in a
 * dialog instead of updating the progress message.
 */
class TaskComm extends AsyncTask<Void, Integer, Void> {

	static final int DISCONNECTED_REMOTE = 3;
	/**
	 * Error codes are negative so they can never clash with the positive step codes below, since
	 * both travel through the same progress channel.
	 */
	static final int ERR_COMM = -2;
	static final int ERR_CONNECT = -1;
	static final int ERR_CONVERTONSERVER = -3;
	static final int ERR_DATA = -4;

	/**
	 * Step codes; each one picks the message or title that onProgressUpdate puts on the progress
	 * dialog.
	 */
	final static int CONNECTING = 1;
	final static int CONNECTED = 2;
	final static int CONVERTONSERVER = 5;
	final static int DISCONNECTED = 4;
	final static int FILEIMP = 6;
	final static int DATARCV = 7;
	final static int FILEEXP = 8;
	final static int DATASEND = 9;
	final static int FINISH = 10;
	final static int CONTINUE_DNL = 11;

	/**
	 * Largest number of bytes asked for per Read command or sent per Write command. It also caps
	 * each readFully on the compressed reply.
	 */
	static final int PACKET_SIZE = 4096;

	/**
	 * Separates both the column-name header line and every data field in the downloaded .dat
	 * files.
	 */
	static final String DATA_SEP = ";";

	private ProgressDialog dlgProg = null;
	/**
	 * Created by connect and set back to null by disconnect. The remote-file helpers test these
	 * fields for null before touching the wire.
	 */
	private Socket cliSocket = null; // klientsky socket
	private DataInputStream streamIn = null;
	private DataOutputStream streamOut = null;
	/**
	 * Text for the next progress or error message. The worker thread assigns it just before
	 * publishProgress and the UI thread reads it in onProgressUpdate, so it is volatile.
	 */
	private volatile String strRcv = "";

	private Context context = null;
	/**
	 * One of CoCommunication.DOWNLOAD, UPLOAD or UPL_DNL; doInBackground chooses the work from it.
	 */
	private int commType = 0;
	/**
	 * Becomes true only after a download has committed its transaction. onPostExecute uses it to
	 * decide whether to reload the application state.
	 */
	private boolean downloadFinished = false;
	/**
	 * Supplies the server address and port, plus the hhcID and serial sent in the login string.
	 */
	private SetupComm setup = null;

	/**
	 * Only stores its arguments; nothing touches the network until the task is executed.
	 */
	public TaskComm(Context context, SetupComm setup, int commType) {
		super();
		this.context = context;
		this.setup = setup;
		this.commType = commType;
	}

	/**
	 * Closes the input stream, the output stream and the socket, each on its own and ignoring
	 * close errors, then nulls every field. A second call is therefore harmless. It is
	 * synchronized because the dialog's cancel listener calls it on the UI thread while the worker
	 * may be closing the same objects in its finally blocks.
	 */
	synchronized void disconnect() {
		if (streamIn != null) {
			try {
				streamIn.close();
			} catch (IOException ex) {
			}
			streamIn = null;
		}
		if (streamOut != null) {
			try {
				streamOut.close();
			} catch (IOException ex) {
			}
			streamOut = null;
		}
		if (cliSocket != null) {
			try {
				cliSocket.close();
			} catch (IOException ex) {
			}
			cliSocket = null;
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dlgProg = ProgressDialog.show(context,
				context.getString(commType == CoCommunication.DOWNLOAD ? R.string.cmdCommDnl : R.string.cmdCommUpl),
				context.getString(R.string.msgConnect), true, true);
		// Cancelling the dialog both flags the task and closes the socket. A worker blocked in a
		// socket read then gets an exception, and the catch blocks of doDownload/doUpload report
		// it as DISCONNECTED because the socket is now closed.
		dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancel(true);
				disconnect();
			}
		});
		// Clears the keep-screen-on flag that is added below, so the screen stays on exactly while
		// the dialog is up; it only does this when the context is an Activity.
		dlgProg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (context instanceof Activity) {
					((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
		if (context instanceof Activity) {
			((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		if (dlgProg != null && dlgProg.isShowing()) {
			dlgProg.dismiss();
		}
		if (downloadFinished) {
			if (context instanceof ActMain) {
				((ActMain) context).login();
			} else {
				try {
					CoApp.init();
					CoTrnDoc.init();
				} catch (Exception ex) {
					GM.ShowErrorAndFinish(context, ex, R.string.errDataRead);
				}
			}
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		disconnect();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (progress == null || progress.length <= 0 || isCancelled()) {
			super.onProgressUpdate(progress);
			return;
		}
		switch (progress[0]) {
		case CONNECTING:
			dlgProg.setMessage(context.getString(R.string.msgConnect));
			break;
		case FILEIMP:
			synchronized (strRcv) {
				dlgProg.setMessage(strRcv);
			}
			break;
		case FILEEXP:
			synchronized (strRcv) {
				dlgProg.setMessage(String.format("%s - %s", context.getString(R.string.msgExportData), strRcv));
			}
			break;
		case DATARCV:
			synchronized (strRcv) {
				dlgProg.setMessage(strRcv);
			}
			break;
		case DATASEND:
			synchronized (strRcv) {
				dlgProg.setMessage(strRcv);
			}
			break;
		case FINISH:
			dlgProg.setMessage(context.getString(R.string.msgFinishDataComm));
			break;
		case CONVERTONSERVER:
			dlgProg.setMessage(context.getString(R.string.msgConvertOnServer));
			break;
		case CONTINUE_DNL:
			// Only the title changes here, marking the download half of UPL_DNL; the next code
			// that arrives sets the message.
			dlgProg.setTitle(context.getString(R.string.cmdCommDnl));
			break;
		case ERR_CONNECT:
			synchronized (strRcv) {
				GM.ShowError(context, String.format("%s\n\n%s", context.getString(R.string.errConnect), strRcv));
			}
			break;
		case ERR_DATA:
			synchronized (strRcv) {
				GM.ShowError(context, strRcv);
			}
			break;
		case ERR_CONVERTONSERVER:
			GM.ShowError(context, context.getString(R.string.errConvertOnServer));
			break;
		case ERR_COMM:
			synchronized (strRcv) {
				GM.ShowError(context, String.format("%s\n\n%s", context.getString(R.string.errComm), strRcv));
			}
			break;
		case DISCONNECTED:
		// A plain DISCONNECTED shows nothing; it is what the worker reports after the user
		// cancelled and the socket was closed.
		case DISCONNECTED_REMOTE:
			if (progress[0] == DISCONNECTED_REMOTE) {
				GM.ShowInfo(context, "The remote closed connection!");
			}
			break;
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		switch (commType) {
		case CoCommunication.DOWNLOAD:
			doDownload();
			break;
		case CoCommunication.UPLOAD:
			doUpload();
			break;
		case CoCommunication.UPL_DNL:
			if (doUpload()) {
				publishProgress(CONTINUE_DNL);
				doDownload();
			}
			break;
		}
		return null;
	}

	/**
	 * Every early return and every exception after beginTransaction leaves the transaction
	 * unmarked. endTransaction in the finally block then rolls back all deletes and inserts, so a
	 * failed download leaves the database as it was before.
	 */
	void doDownload() {
		try {
			if (!connect(true))
				return;
			// Asks the server to prepare the download data; any reply other than AnswerOK aborts
			// before any local table is touched.
			publishProgress(CONVERTONSERVER);
			streamOut.write(Protocol.ConvPC2HHC);
			streamOut.flush();
			if (streamIn.read() != Protocol.AnswerOK) {
				publishProgress(ERR_CONVERTONSERVER);
				return;
			}
			// Tables are loaded in this order, each from the remote file named after it plus
			// ".dat".
			String[] arrTbl = { "Config", "Calc", "CoolBox", "Customer",
					"CustDebtDoc", "CustNews", "CustPriceLevel", "DailyNews",
					"DiscActionPrice", "DiscCust", "DiscCustFree",
					"DiscCustGrp", "DiscSource", "DiscOrder", "DiscProd",
					"DiscQty", "DiscRevenue", "DiscSys", "DiscTrn", "DelivHdr",
					"DelivLine", "DocNumber", "HHC", "NSReason",
					"OrderCheckHdr", "OrderCheckLine", "Product", "ProdList",
					"Questionnaire", "QuestionPrice", "Route", "RouteLine",
					"SugLoadHdr", "SugLoadLine", "Store", "TrnHistHdr",
					"TrnHistLine", "Vendor" };
			// Checked before the transaction starts. When Store.dat is missing, local stock is
			// carried over instead of being replaced from the server.
			boolean impStore = existRemoteFile("Store.dat");
			FileData data = new FileData();
			HashMap<String, Integer> mapCol = new HashMap<String, Integer>();
			HashMap<String, Double> mapStore = null;
			ContentValues cv = new ContentValues();
			Cursor cursor;
			DBase.db.beginTransaction();

			// DelivHdr and DelivLine are never emptied by the loop below. Their existing ids are
			// moved up by 1000 here, and the cleanup after the import removes only lines with
			// delivID >= 1000 whose product has disappeared.
			DBase.db.execSQL("UPDATE DelivHdr SET _id = _id + 1000");
			DBase.db.execSQL("UPDATE DelivLine SET delivID = delivID + 1000");
			if (!impStore) {
				// Saves every non-zero stock quantity keyed by the product's signysID rather than
				// its _id, because Product is reloaded below and its _id values can change. The
				// stock is restored after the import by matching signysID again.
				mapStore = new HashMap<String, Double>();
				cursor = DBase.db
						.rawQuery(
								"SELECT Product.signysID,Store.qty"
										+ " FROM Store INNER JOIN Product ON (Store.prodID = Product._id AND Store.qty <> 0)",
								null);
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext()) {
					mapStore.put(DBase.getString(cursor, 0),
							DBase.getDouble(cursor, 1));
				}
				cursor.close();
			}

			for (String tblName : arrTbl) {
				// Every table except the two delivery tables is emptied first. Store is emptied
				// even when it is skipped just below, so it can be rebuilt from mapStore later.
				if (!tblName.equalsIgnoreCase("DelivHdr")
						&& !tblName.equalsIgnoreCase("DelivLine")) {
					DBase.db.execSQL("DELETE FROM " + tblName);
				}
				if (!impStore && tblName.equalsIgnoreCase("Store")) {
					continue;
				}
				synchronized (strRcv) {
					strRcv = String.format("%s.dat - %s\n", tblName, context
							.getString(R.string.msgRcvData));
				}
				publishProgress(FILEIMP);
				// receiveFile has already published its own error when it returns false; returning
				// here leaves the transaction to roll back.
				if (!receiveFile(tblName + ".dat", data)) {
					return;
				}
				// An empty or zero-length remote file leaves the table empty, since it was already
				// cleared above.
				if (data.length == 0) {
					continue;
				}
				BufferedReader fs = new BufferedReader(
						new InputStreamReader(new ByteArrayInputStream(
								data.buff, 0, data.length), Charset
								.forName("CP1250")));
				synchronized (strRcv) {
					strRcv = String.format("%s - %s\n", tblName, context
							.getString(R.string.msgWriteToDb));
				}
				publishProgress(FILEIMP);
				mapCol.clear();
				// Maps each real column name, lower-cased, to its DBType. This is used to reject
				// unknown header columns and to choose how each field is converted.
				cursor = DBase.db.rawQuery(String.format("PRAGMA table_info(%s)", tblName), null);
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					mapCol.put(
							cursor.getString(cursor.getColumnIndex("name")).toLowerCase(),
							DBType.Parse(cursor.getString(cursor.getColumnIndex("type"))));
				}
				cursor.close();
				String strLine;
				String[] arrData;
				String[] arrKey = null;
				int[] arrType = null;
				String[] arrColDiacr = null;
				Integer typ;
				int lineCnt = 0;
				int lineNo = 0;
				int progStep = 1;
				while ((strLine = fs.readLine()) != null) {
					switch (lineNo) {
					case 0: // ulozi celkovy pocet radku
						lineCnt = Integer.parseInt(strLine);
						break;
					case 1: // ulozi sloupce
						// Aims at about 20 progress updates per table: lineCnt 1000 gives a step
						// of 50, and any count below 40 gives 1, so every line updates.
						progStep = Math.max(1, lineCnt / 20);
						arrKey = strLine.toLowerCase().split(DATA_SEP);
						arrType = new int[arrKey.length];
						arrColDiacr = new String[arrKey.length];
						for (int col = 0; col < arrKey.length; col++) {
							typ = mapCol.get(arrKey[col]);
							// A header column "id" that the table lacks is retried as the table's
							// "_id" key column.
							if (typ == null) { // sloupec "id" se hleda i jako "_id"
								if (arrKey[col].equalsIgnoreCase("id")) {
									arrKey[col] = "_id";
									typ = mapCol.get(arrKey[col]);
								}
							}
							// One unknown column aborts the whole download with a message naming
							// the table and column.
							if (typ == null) {
								synchronized (strRcv) {
									strRcv = String
											.format("%s\n\nTable '%s'/column '%s'.",
													context.getString(R.string.errDataStructure),
													tblName, arrKey[col]);
								}
								publishProgress(ERR_DATA);
								return;
							} else {
								arrType[col] = typ;
							}
							// For Customer.name, Product.name and Customer.name2 an extra column
							// is also filled with the value stripped of diacritics by
							// GM.removeDiacritics.
							if (arrKey[col].equalsIgnoreCase("name")
									&& (tblName.equalsIgnoreCase("Customer")
											|| tblName.equalsIgnoreCase("Product"))) {
								arrColDiacr[col] = "nameDiacr";
							} else if (arrKey[col].equalsIgnoreCase("name2")
									&& tblName.equalsIgnoreCase("Customer")) {
								arrColDiacr[col] = "name2Diacr";
							} else {
								arrColDiacr[col] = null;
							}
						} // for
						break;
					default:
						// The limit -1 keeps trailing empty fields, so "a;;" splits into 3 fields
						// rather than 1 and the count check below compares like with like.
						arrData = strLine.split(DATA_SEP, -1);
						if (arrData.length != arrKey.length) {
							synchronized (strRcv) {
								strRcv = String
										.format("%s\n\nTable '%s'/line '%d'.",
												context.getString(R.string.errDataStructure),
												tblName, lineNo + 1);
							}
							publishProgress(ERR_DATA);
							return;
						}
						cv.clear();
						for (int col = 0; col < arrData.length; col++) {
							// A value that does not parse throws NumberFormatException; the outer
							// catch reports it as ERR_COMM while the socket is still open, and the
							// transaction rolls back.
							switch (arrType[col]) {
							case DBType.INT:
								cv.put(arrKey[col],
										Integer.parseInt(arrData[col]));
								break;
							case DBType.REAL:
								cv.put(arrKey[col],
										Double.parseDouble(arrData[col]));
								break;
							case DBType.DATETIME:
								cv.put(arrKey[col], DBase.dbTime(arrData[col]));
								break;
							default:
								cv.put(arrKey[col], arrData[col]);
								break;
							}
							if (arrColDiacr[col] != null) {
								cv.put(arrColDiacr[col], GM
										.removeDiacritics(arrData[col]));
							}
						}
						// insertOrThrow normally throws on a constraint failure instead of
						// returning -1, which sends the failure to the outer catch; a negative
						// return is reported with the line number.
						if (DBase.db.insertOrThrow(tblName, null, cv) < 0) {
							synchronized (strRcv) {
								strRcv = String.format(
										"%s\n\nTable '%s'/line '%d'.",
										context.getString(R.string.errDbSave),
										tblName, lineNo + 1);
							}
							publishProgress(ERR_DATA);
							return;
						}
						break;
					} // switch (lineNo)
					// lineNo also counts the two header lines, so the counter shows lineNo+1 out
					// of lineCnt+2. The second condition forces an update near the end even when
					// the step skips it.
					if ((lineNo % progStep) == 0 || lineNo + 1 >= lineCnt) {
						synchronized (strRcv) {
							strRcv = String
									.format("%s.dat - %s\n%d / %d",
											tblName,
											context.getString(R.string.msgImportData),
											lineNo + 1, lineCnt + 2);
						}
						publishProgress(DATARCV);
					}
					lineNo++;
				} // while
			} // for

			publishProgress(FINISH);
			int appType = 0;
			// Reads appType from the first Config row just imported; an empty Config leaves it 0.
			cursor = DBase.db.rawQuery("SELECT appType FROM Config", null);
			if (cursor.moveToFirst()) {
				appType = DBase.getInt(cursor, 0);
			}
			cursor.close();

			// When appType is 3, both delivery tables are emptied, the older shifted rows
			// included; no stock is restored in that case.
			if (appType == 3) {
				DBase.db.execSQL("DELETE FROM DelivHdr");
				DBase.db.execSQL("DELETE FROM DelivLine");
			} else {
				if (!impStore) {
					// Puts each saved quantity back under the product's new _id, matched by
					// signysID. Products not in the new list, or with zero stock, get no Store
					// row.
					cursor = DBase.db.rawQuery("SELECT _id, signysID FROM Product", null);
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						int id = DBase.getInt(cursor, 0);
						Double qty = mapStore.get(DBase.getString(cursor, 1));
						if (qty != null && qty != 0) {
							cv.clear();
							cv.put("prodID", id);
							cv.put("qty", qty);
							DBase.db.insertOrThrow("Store", null, cv);
						}
					}
					cursor.close();
				}
				// First drops shifted lines whose product no longer exists, then any header left
				// with no lines. Finally it points every remaining line's prodID at the new
				// Product _id for its signysID.
				DBase.db.execSQL("DELETE FROM DelivLine WHERE delivID >= 1000 AND signysID NOT IN (SELECT signysID FROM Product)");
				DBase.db.execSQL("DELETE FROM DelivHdr WHERE _id NOT IN (SELECT DISTINCT delivID FROM DelivLine)");
				DBase.db.execSQL("UPDATE DelivLine SET prodID=(SELECT _id FROM Product WHERE DelivLine.signysID = Product.signysID)");
			}

			// Sent before the commit, so a write failure here still rolls everything back. The
			// one-byte reply is read to keep the stream in step, but its value is not acted on.
			streamOut.write(Protocol.DelConfirm);
			streamOut.flush();
			if (streamIn.read() == Protocol.AnswerOK) { // read response code
			}

			// Only this point commits the import, and only after it are the last-download time and
			// downloadFinished updated.
			DBase.db.setTransactionSuccessful();
			CoApp.updateLastDownload();
			downloadFinished = true;
		} catch (Exception ex) {
			// A socket that is missing, closed or never connected is reported as DISCONNECTED,
			// which shows no message. That is the case after a user cancel. Any other failure
			// shows the exception text.
			if (cliSocket == null || cliSocket.isClosed()
					|| !cliSocket.isConnected()) {
				publishProgress(DISCONNECTED);
			} else {
				synchronized (strRcv) {
					strRcv = "" + ex.getMessage();
				}
				publishProgress(ERR_COMM);
			}
		} finally {
			// Each clean-up step has its own try so that a failure closing the socket cannot stop
			// endTransaction from running.
			try {
				disconnect();
			} catch (Exception ex) {
			}
			try {
				DBase.db.endTransaction();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Returns true only when all three phases succeed: building every export file in memory
	 * without any network access, sending them, and deleting the uploaded local rows. The shared
	 * decimal separator is forced to '.' for the export and restored in the finally block.
	 */
	boolean doUpload() {
		HashMap<String, byte[]> mapExp = new HashMap<String, byte[]>();
		int curFile = 0; // current file
		char prevDecimalSep = GM.getDecimalSeparator();
		GM.setDecimalSeparator('.');
		try {
			CharBuffer inBuffer;
			CharsetEncoder encoder;
			try {
				// Unmappable characters are replaced rather than throwing; an encoder that cannot
				// be created aborts before anything is exported.
				encoder = Charset.forName("CP1250").newEncoder();
				encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
			} catch (Exception ex) {
				synchronized (strRcv) {
					strRcv = String.format("%s\n\n%s",
							context.getString(R.string.errExportData),
							ex.getMessage());
				}
				publishProgress(ERR_DATA);
				return false;
			}
			try {
				// Sets the replacement to the CP1250 bytes of "?". If this fails, the encoder's
				// default replacement stays in effect.
				inBuffer = CharBuffer.wrap("?");
				encoder.replaceWith(encoder.encode(inBuffer).array());
			} catch (Exception ex) {
			}

			Cursor cursor = null;
			try {
				GregorianCalendar dtHlp = new GregorianCalendar();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// CoApp.type 3 exports only the two order-check files; every other type exports
				// the full set below.
				if (CoApp.type == 3) {
					// curFile holds the string resource of the current step so that an export
					// error can name it; 0 means no step has started.
					curFile = R.string.msgExpOrderCheck;
					synchronized (strRcv) {
						strRcv = context.getString(curFile);
					}
					publishProgress(FILEEXP);
					cursor = DBase.db.rawQuery("SELECT * FROM OrderCheckHdr", null);
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						dtHlp.setTimeInMillis(DBase.getTimeInMillis(cursor, "delivDT"));
						String note = GM.stringReplaceEOL(DBase.getString(cursor, "note"), true);
						// Each "%-N.Ns" pads or cuts a value to exactly N characters, keeping the
						// record fixed-width; for example docNo "AB" becomes "AB" plus 8 spaces.
						// Calendar months count from 0, hence the +1.
						bos.write(encoder.encode(
								CharBuffer.wrap(String.format(
										"%-10.10s%-18.18s%-10d%04d%02d%02d%-40.40s%-100.100s%-20.20s\r\n",
										DBase.getString(cursor, "docNo"), DBase.getString(cursor,
												"signysID"), DBase.getInt(cursor, "custID"), dtHlp
												.get(GregorianCalendar.YEAR), dtHlp
												.get(GregorianCalendar.MONTH) + 1, dtHlp
												.get(GregorianCalendar.DAY_OF_MONTH), DBase
												.getString(cursor, "driver"), note, DBase.getString(cursor,
												"custOrderNo")))).array());
					}
					cursor.close();
					mapExp.put("ORDERVAHA", bos.toByteArray());
					bos.reset();

					curFile = R.string.msgExpOrderCheckLine;
					synchronized (strRcv) {
						strRcv = context.getString(curFile);
					}
					publishProgress(FILEEXP);
					// Only lines with a non-zero qtyAct are exported, each carrying its header's
					// signysID so the server can link it to the header record.
					String sql = "SELECT OrderCheckHdr.signysID AS hdrOID, OrderCheckLine.signysID AS lineOID,"
							+ " OrderCheckLine.qtyAct FROM OrderCheckLine"
							+ " INNER JOIN OrderCheckHdr ON (OrderCheckHdr._id = OrderCheckLine.orderID AND OrderCheckLine.qtyAct<>0)";
					cursor = DBase.db.rawQuery(sql, null);
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						bos.write(encoder
								.encode(CharBuffer.wrap(String.format("%-18.18s%-18.18s%-10.10s\r\n",
										DBase.getString(cursor, "hdrOID"), DBase.getString(cursor, "lineOID"),
										GM.formatQty(DBase.getDouble(cursor, "qtyAct"), 3)))).array());
					}
					cursor.close();
					mapExp.put("ORDERVAHADET", bos.toByteArray());
					bos.reset();
					
				} else {
					// Maps a header _id to its docNo. The line exports below take their document
					// number from it and skip lines whose header was not exported.
					HashMap<Integer, String> mapHdr = new HashMap<Integer, String>();
					GregorianCalendar dtDeliv = new GregorianCalendar();
					TrnDocLine trnLn = new TrnDocLine();

					// DocNumbers
					curFile = R.string.msgExpDocNo;
					synchronized (strRcv) {
						strRcv = context.getString(curFile);
					}
					publishProgress(FILEEXP);
					cursor = DBase.db.rawQuery("SELECT * FROM DocNumber", null);
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						bos.write(encoder.encode(CharBuffer.wrap(String.format("%3d%6d\r\n", 
								DBase.getInt(cursor, "type"), DBase.getInt(cursor, "nextNo")))).array());
					}
					cursor.close();
					mapExp.put("DocNumbers", bos.toByteArray());
					bos.reset();
					
					// Invoice a Invoice Detail
					curFile = R.string.msgExpTrn;
					synchronized (strRcv) {
						strRcv = context.getString(curFile);
					}
					publishProgress(FILEEXP);
					mapHdr.clear();
					// Invoices are headers with stornoID -1 that are not orders; orders are
					// exported separately below.
					String sql = String.format("SELECT * FROM TrnHdr WHERE stornoID = %d AND type <> %d", -1, DocType.Order);
					cursor = DBase.db.rawQuery(sql, null);
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						String docNo = DBase.getString(cursor, "docNo");
						mapHdr.put(DBase.getInt(cursor, "_id"), docNo);

						dtHlp.setTimeInMillis(DBase.getTimeInMillis(cursor, "createDT"));
						String note = GM.stringReplaceEOL(DBase.getString(cursor, "note"), true);

						bos.write(encoder.encode(CharBuffer.wrap(String.format(
								"%-10.10s%-5.5s%04d%02d%02d%02d%02d%-10d%-10d%-20.20s%-2.2s%-5d%-100.100s%-20.20s\r\n",
								docNo, CoApp.getTrnDocAsStr(DBase.getInt(cursor, "type"), false), 
								dtHlp.get(GregorianCalendar.YEAR), dtHlp.get(GregorianCalendar.MONTH) + 1,
									dtHlp.get(GregorianCalendar.DAY_OF_MONTH), dtHlp.get(GregorianCalendar.HOUR_OF_DAY),
									dtHlp.get(GregorianCalendar.MINUTE), DBase.getInt(cursor, "custAccntID"), DBase
											.getInt(cursor, "custID"), DBase.getString(cursor, "orderNo"), DBase
										.getString(cursor, "driverID"), DBase.getInt(cursor, "vendorID"), note, ""))).array());
					}
					cursor.close();
					mapExp.put("Invoice", bos.toByteArray());
					bos.reset();

					curFile = R.string.msgExpTrnLine;
					synchronized (strRcv) {
						strRcv = context.getString(curFile);
					}
					publishProgress(FILEEXP);
					// Line numbers restart at 1 for each document. Rows are ordered by trnID so a
					// document's lines are contiguous; for example two lines of doc A then one of
					// doc B give 1, 2, 1.
					int lineNo = 1;
					String docNo = "";
					cursor = DBase.db
							.rawQuery(
									"SELECT * FROM TrnLine WHERE qty <> 0 ORDER BY trnID, _id",
									null);
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						String d = mapHdr.get(DBase.getInt(cursor, "trnID"));
						if (d != null) {
							if (!d.equalsIgnoreCase(docNo)) {
								docNo = d;
								lineNo = 1;
							}
							trnLn.load(cursor);
							// An empty price source falls back by price type: Listing gives
							// "3000", PriceLevel and Minimal give "4000", and any other type gives
							// "0".
							if (TextUtils.isEmpty(trnLn.priceSrcID)) {
								switch (trnLn.priceType) {
								case PriceType.Listing:
									trnLn.priceSrcID = "3000";
									break;
								case PriceType.PriceLevel:
								case PriceType.Minimal:
									trnLn.priceSrcID = "4000";
									break;
								default:
									trnLn.priceSrcID = "0";
									break;
								}
							}

							bos.write(encoder.encode(CharBuffer.wrap(String.format(
									"%-10.10s%-8d%-15.15s%-6.6s%-5.5s%-8.8s%2d%2d%55.55s%2.2s\r\n",
									docNo, lineNo++, trnLn.prodSignysID, GM.formatQty(trnLn.qty),
										trnLn.priceSrcID, GM.formatQty(trnLn.unitPrice ),
										(trnLn.bDiscBlocked ? 0 : 1), (trnLn.bQtyDiscBlocked ? 0 : 1),
										"", CoApp.getPriceTypeMark(trnLn.priceType)))).array());
						}
					}
					cursor.close();
					mapExp.put("InvDetail", bos.toByteArray());
					bos.reset();

					// order 
					curFile = R.string.msgExpOrder;
					synchronized (strRcv) {
						strRcv = context.getString(curFile);
					}
					publishProgress(FILEEXP);
					// Same header filter as the invoices, but this time keeping only the Order
					// type; each record also carries the delivery date.
					sql = String.format("SELECT * FROM TrnHdr WHERE stornoID = %d AND type = %d", -1, DocType.Order);
					cursor = DBase.db.rawQuery(sql, null);
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						docNo = DBase.getString(cursor, "docNo");
						dtHlp.setTimeInMillis(DBase.getTimeInMillis(cursor, "createDT"));
						dtDeliv.setTimeInMillis(DBase.getTimeInMillis(cursor, "delivDT"));
						String note = GM.stringReplaceEOL(DBase.getString(cursor, "note"), true);

						bos.write(encoder.encode(CharBuffer.wrap(String.format(
								"%-10.10s%-5.5s%04d%02d%02d%02d%02d%-10d%04d%02d%02d%-2.2s%-5d%-100.100s%-20.20s%-20.20s\r\n",
									docNo, CoApp.getTrnDocAsStr(DBase.getInt(cursor, "orderType"), false),
									dtHlp.get(GregorianCalendar.YEAR), dtHlp.get(GregorianCalendar.MONTH) + 1,
									dtHlp.get(GregorianCalendar.DAY_OF_MONTH), dtHlp.get(GregorianCalendar.HOUR_OF_DAY),
									dtHlp.get(GregorianCalendar.MINUTE), DBase.getInt(cursor, "custID"),
									dtDeliv.get(GregorianCalendar.YEAR), dtDeliv.get(GregorianCalendar.MONTH) + 1,
									dtDeliv.get(GregorianCalendar.DAY_OF_MONTH), DBase.getString(cursor, "driverID"),
									DBase.getInt(cursor, "vendorID"), note, "", DBase.getString(cursor, "orderNo")))).array());
					}
					cursor.close();
					mapExp.put("Order", bos.toByteArray());
					bos.reset();

					curFile = R.string.msgExpOrderLine;
					synchronized (strRcv) {
						strRcv = context.getString(curFile);
					}
					publishProgress(FILEEXP);
					lineNo = 1;
					docNo = "";
					// Takes every non-zero TrnLine joined to its header for orderType and docNo;
					// the header's docNo drives the line numbering here instead of mapHdr.
					cursor = DBase.db.rawQuery(
									"SELECT TrnLine.*, TrnHdr.orderType, TrnHdr.docNo"
									+ " FROM TrnLine"
									+ " INNER JOIN TrnHdr ON (TrnHdr._id = TrnLine.trnID)"
									+ " WHERE TrnLine.qty <> 0"
									+ " ORDER BY TrnLine.trnID, TrnLine._id",
									null);
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						String d = DBase.getString(cursor, "docNo");
						if (!d.equalsIgnoreCase(docNo)) {
							docNo = d;
							lineNo = 1;
						}

						trnLn.load(cursor);
						if (TextUtils.isEmpty(trnLn.priceSrcID)) {
							switch (trnLn.priceType) {
							case PriceType.Listing:
								trnLn.priceSrcID = "3000";
								break;
							case PriceType.PriceLevel:
							case PriceType.Minimal:
								trnLn.priceSrcID = "4000";
								break;
							default:
								trnLn.priceSrcID = "0";
								break;
							}
						}
						int orderType = DBase.getInt(cursor, "orderType");
						// Never keeps the price for CashSale99 or Deliv99 orders. Otherwise the
						// price is kept for a hand-selected non-Basic price, for Action or Keep
						// price types, or when a hand discount or hand-edited price exists. A kept
						// price sends discUnitPrice with flag 1, otherwise unitPrice with flag 0.
						boolean bKeepPrice = orderType != DocType.CashSale99
								&& orderType != DocType.Deliv99
								&& ((trnLn.bPriceHandSel && trnLn.priceType != PriceType.Basic)
										|| trnLn.priceType == PriceType.Action
										|| trnLn.priceType == PriceType.Keep
										|| trnLn.handDiscPerc != 0 || trnLn.handEditPrice);
						bos.write(encoder.encode(CharBuffer.wrap(String.format("%-10.10s%-8d%-15.15s%-6.6s%-5.5s%-8.8s  %2d%2d%2d%2.2s\r\n",
															docNo, lineNo++, trnLn.prodSignysID,
															GM.formatQty(trnLn.qty), trnLn.priceSrcID,
															GM.formatQty(bKeepPrice ? trnLn.discUnitPrice : trnLn.unitPrice),
															(bKeepPrice ? 1 : 0), (trnLn.bDiscBlocked ? 0 : 1), (trnLn.bQtyDiscBlocked ? 0 : 1),
															CoApp.getPriceTypeMark(trnLn.priceType)))).array());
					}
					cursor.close();
					mapExp.put("OrderDet", bos.toByteArray());
					bos.reset();

					// pres. skladu
					curFile = R.string.msgExpStockMove;
					synchronized (strRcv) {
						strRcv = context.getString(curFile);
					}
					publishProgress(FILEEXP);
					mapHdr.clear();
					// Refills mapHdr with stock-move headers; StockUnload is written as '1' and
					// any other type as '0'.
					cursor = DBase.db.rawQuery("SELECT * FROM StockMoveHdr", null);
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						docNo = DBase.getString(cursor, "docNo");
						mapHdr.put(DBase.getInt(cursor, "_id"), docNo);
						dtHlp.setTimeInMillis(DBase.getTimeInMillis(cursor, "createDT"));
						bos.write(
								encoder.encode(CharBuffer.wrap(String.format("%-10.10s%c%-10.10s%3s%-10.10s%04d%02d%02d%02d%02d\r\n",
											docNo, (DBase.getInt(cursor, "type") == DocType.StockUnload ? '1' : '0'),
													DBase.getString(cursor, "docNoSug"), DBase.getString(cursor, "hhcID"), "",
															dtHlp.get(GregorianCalendar.YEAR), dtHlp.get(GregorianCalendar.MONTH)+1,
															dtHlp.get(GregorianCalendar.DAY_OF_MONTH),
															dtHlp.get(GregorianCalendar.HOUR_OF_DAY),
															dtHlp.get(GregorianCalendar.MINUTE)))).array());
					}
					cursor.close();
					mapExp.put("Transfer", bos.toByteArray());
					bos.reset();
					
					curFile = R.string.msgExpStockMoveLine;
					synchronized (strRcv) {
						strRcv = context.getString(curFile);
					}
					publishProgress(FILEEXP);
					cursor = DBase.db.rawQuery(
											"SELECT StockMoveLine.*, Product.signysID FROM StockMoveLine"
											+ " LEFT OUTER JOIN Product ON (StockMoveLine.prodID = Product._id)"
											+ " ORDER BY smoveID, StockMoveLine._id",
											null);
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						// Lines whose smoveID matches no exported header are skipped. The LEFT
						// JOIN keeps lines whose product is missing, so their signysID may be
						// null.
						docNo = mapHdr.get(DBase.getInt(cursor, "smoveID"));
						if (docNo != null) {
							bos.write(encoder.encode(CharBuffer.wrap(String.format("%-10.10s%-15.15s%-6.6s\r\n",
																		docNo, DBase.getString(cursor, "signysID"),
																		GM.formatQty(DBase.getDouble(cursor, "qty"))))).array());
						}
					}
					cursor.close();
					mapExp.put("TransferDetail", bos.toByteArray());
					bos.reset();

					// inventury
					curFile = R.string.msgExpAudit;
					synchronized (strRcv) {
						strRcv = context.getString(curFile);
					}
					publishProgress(FILEEXP);
					mapHdr.clear();
					cursor = DBase.db.rawQuery("SELECT * FROM AuditHdr", null);
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						docNo = DBase.getString(cursor, "docNo");
						mapHdr.put(DBase.getInt(cursor, "_id"), docNo);
						dtHlp.setTimeInMillis(DBase.getTimeInMillis(cursor, "createDT"));
						// AuditNormal is written as '1' and every other audit type as '2'.
						bos.write(encoder.encode(CharBuffer.wrap(String.format("%-10.10s%c%3.3s%04d%02d%02d%02d%02d\r\n",
								docNo, (DBase.getInt(cursor, "type") == DocType.AuditNormal ? '1' : '2'), 
								DBase.getString(cursor, "hhcID"), dtHlp.get(GregorianCalendar.YEAR), dtHlp.get(GregorianCalendar.MONTH)+1, 
								dtHlp.get(GregorianCalendar.DAY_OF_MONTH), dtHlp.get(GregorianCalendar.HOUR_OF_DAY), dtHlp.get(GregorianCalendar.MINUTE)))).array());
					}
					cursor.close();
					mapExp.put("Audit", bos.toByteArray());
					bos.reset();

					curFile = R.string.msgExpAuditLine;
					synchronized (strRcv) {
						strRcv = context.getString(curFile);
					}
					publishProgress(FILEEXP);
					cursor = DBase.db
							.rawQuery(
									"SELECT AuditLine.*, Product.signysID FROM AuditLine"
										+ " LEFT OUTER JOIN Product ON (AuditLine.prodID = Product._id)"
										+ " ORDER BY auditID, AuditLine._id",
									null);
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						docNo = mapHdr.get(DBase.getInt(cursor, "auditID"));
						if (docNo != null) {
							bos.write(
								encoder.encode(CharBuffer.wrap(String.format("%-10.10s%-15.15s%-6.6s%-6.6s\r\n",
									docNo, DBase.getString(cursor, "signysID"), 
									GM.formatQty(DBase.getDouble(cursor, "qtyExp")),
									GM.formatQty(DBase.getDouble(cursor, "qtyAct"))))).array());
						}
					}
					cursor.close();
					mapExp.put("AuditDetail", bos.toByteArray());
					bos.reset();

					// stock
					curFile = R.string.msgExpStore;
					synchronized (strRcv) {
						strRcv = context.getString(curFile);
					}
					publishProgress(FILEEXP);
					cursor = DBase.db
							.rawQuery(
									"SELECT Store.*, Product.signysID FROM Store"
											+ " LEFT OUTER JOIN Product ON (Store.prodID = Product._id)",
									null);
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						// Every stock row is prefixed with this device's CoApp.hhcID.
						bos.write(encoder.encode(CharBuffer.wrap(String.format("%3s%-15.15s%-6.6s\r\n",
															CoApp.hhcID, DBase.getString(cursor, "signysID"),
															GM.formatQty(DBase.getDouble(cursor, "qty"))))).array());
					}
					cursor.close();
					mapExp.put("Stock", bos.toByteArray());
					bos.reset();

					// visits
					curFile = R.string.msgExpVisit;
					synchronized (strRcv) {
						strRcv = context.getString(curFile);
					}
					publishProgress(FILEEXP);
					lineNo = 1;
					cursor = DBase.db.rawQuery("SELECT * FROM Visit ORDER BY visitDT", null);
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						dtHlp.setTimeInMillis(DBase.getTimeInMillis(cursor, "visitDT"));
						// Visits are numbered from 1 in visitDT order across the whole file; the
						// "%-8d" field always receives the constant 0.
						bos.write(encoder.encode(CharBuffer.wrap(String.format("%03d%-10d%04d%02d%02d%02d%02d%-8d%-3d%-10.10s%-10.10s\r\n",
																lineNo++, 
																DBase.getInt(cursor, "custID"),
																dtHlp.get(GregorianCalendar.YEAR), 
																dtHlp.get(GregorianCalendar.MONTH) + 1,
																dtHlp.get(GregorianCalendar.DAY_OF_MONTH),
																dtHlp.get(GregorianCalendar.HOUR_OF_DAY), 
																dtHlp.get(GregorianCalendar.MINUTE), 
																0L,
																DBase.getInt(cursor, "nsReasonID"), 
																GM.formatQty(DBase.getDouble(cursor, "totSalePrice")),
																GM.formatQty(DBase.getDouble(cursor, "totCashSalePrice"))
						))).array());
					}
					cursor.close();
					mapExp.put("Visit", bos.toByteArray());
					bos.reset();

					// POS note
					curFile = R.string.msgExpCustNote;
					synchronized (strRcv) {
						strRcv = context.getString(curFile);
					}
					publishProgress(FILEEXP);
					cursor = DBase.db.rawQuery("SELECT * FROM CustNote", null);
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						dtHlp.setTimeInMillis(DBase.getTimeInMillis(cursor, "createDT"));
						String descr = GM.stringReplaceEOL(DBase.getString(cursor, "descr"), true);
						bos.write(encoder
								.encode(CharBuffer.wrap(String.format("%10d%04d%02d%02d%-168.168s\r\n",
																DBase.getInt(cursor, "custID"), dtHlp.get(GregorianCalendar.YEAR),
																dtHlp.get(GregorianCalendar.MONTH) + 1,
																dtHlp.get(GregorianCalendar.DAY_OF_MONTH),
																descr))).array());
					}
					cursor.close();
					mapExp.put("PosNote", bos.toByteArray());
					bos.reset();

					// questionnaire
					curFile = R.string.msgExpQuestion;
					synchronized (strRcv) {
						strRcv = context.getString(curFile);
					}
					publishProgress(FILEEXP);
					sql = String.format("SELECT * FROM Answer WHERE qstType = %d", QstType.Questionary);
					cursor = DBase.db.rawQuery(sql, null);
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						dtHlp.setTimeInMillis(DBase.getTimeInMillis(cursor, "createDT"));
						// The answer flag is '1' when qty is 0 and '0' otherwise.
						bos.write(encoder.encode(CharBuffer.wrap(String.format("%-10d%-2d%04d%02d%02d%c\r\n",
																DBase.getInt(cursor, "custID"), 
																DBase.getInt(cursor, "qstID"),
																dtHlp.get(GregorianCalendar.YEAR), 
																dtHlp.get(GregorianCalendar.MONTH) + 1,
																dtHlp.get(GregorianCalendar.DAY_OF_MONTH),
																(DBase.getDouble(cursor, "qty") == 0 ? '1' : '0')
																))).array());
					}
					cursor.close();
					mapExp.put("AnswQuestion", bos.toByteArray());
					bos.reset();

					curFile = R.string.msgExpPrice;
					synchronized (strRcv) {
						strRcv = context.getString(curFile);
					}
					publishProgress(FILEEXP);
					sql = String.format("SELECT * FROM Answer WHERE qstType = %d", QstType.Pricing);
					cursor = DBase.db.rawQuery(sql, null);
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						dtHlp.setTimeInMillis(DBase.getTimeInMillis(cursor, "createDT"));
						bos.write(encoder.encode(CharBuffer.wrap(String.format("%-10d%-2d%04d%02d%02d%-8.8s\r\n",
																DBase.getInt(cursor, "custID"), 
																DBase.getInt(cursor, "qstID"),
																dtHlp.get(GregorianCalendar.YEAR), 
																dtHlp.get(GregorianCalendar.MONTH) + 1,
																dtHlp.get(GregorianCalendar.DAY_OF_MONTH),
																GM.formatQty(DBase.getDouble(cursor, "qty"))))).array());
					}
					cursor.close();
					mapExp.put("AnswPrice", bos.toByteArray());
					bos.reset();

					// routes
					curFile = R.string.msgExpRoute;
					synchronized (strRcv) {
						strRcv = context.getString(curFile);
					}
					publishProgress(FILEEXP);
					cursor = DBase.db.rawQuery("SELECT * FROM Route ORDER BY routeDT", null);
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						dtHlp.setTimeInMillis(DBase.getTimeInMillis(cursor, "routeDT"));
						bos.write(encoder.encode(CharBuffer.wrap(String.format("%09d%-64.64s%04d%02d%02d\r\n",
																DBase.getInt(cursor, "_id"), DBase.getString(cursor, "name"),
																dtHlp.get(GregorianCalendar.YEAR),
																dtHlp.get(GregorianCalendar.MONTH)+1,
																dtHlp.get(GregorianCalendar.DAY_OF_MONTH)))).array());
					}
					cursor.close();
					mapExp.put("Route", bos.toByteArray());
					bos.reset();

					// RouteLine has no progress step of its own, so an error here is reported
					// under the Route step's name.
					cursor = DBase.db.rawQuery("SELECT * FROM RouteLine ORDER BY routeID", null);
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						bos.write(encoder.encode(CharBuffer.wrap(String.format("%09d%09d%09d\r\n",
																DBase.getInt(cursor, "routeID"),
																DBase.getInt(cursor, "custID"),
																DBase.getInt(cursor, "seqNo")))).array());
					}
					cursor.close();
					mapExp.put("RouteLine", bos.toByteArray());
					bos.reset();
				}
			} catch (Exception ex) {
				// Nothing has been sent and nothing deleted at this point, so a failed export
				// leaves all local data as it was.
				synchronized (strRcv) {
					strRcv = String.format("%s\n\n%s",
							context.getString(R.string.errExportData),
							ex.getMessage());
					if (curFile > 0) {
						strRcv += String.format("\n\n(%s)",
								context.getString(curFile));
					}
				}
				publishProgress(ERR_DATA);
				return false;
			} finally {
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception ex) {
					}
				}
			}
		} finally {
			// Restores the caller's separator on every exit path, early returns included.
			GM.setDecimalSeparator(prevDecimalSep);
		}
		try {
			if (!connect(false)) {
				return false;
			}
			// mapExp is a HashMap, so the files go out in no fixed order, each as name plus
			// ".txt". The first failed send ends the upload before conversion and deletion.
			for (String fileName : mapExp.keySet()) {
				synchronized (strRcv) {
					strRcv = String.format("%s - %s.txt", context.getString(R.string.msgSendData), fileName);
				}
				publishProgress(DATASEND);
				if (!sendFile(fileName + ".txt", mapExp.get(fileName))) {
					return false;
				}
			}
			publishProgress(CONVERTONSERVER);
			// Local rows are deleted only after the server confirms this conversion; a non-OK
			// answer keeps them for the next try.
			streamOut.write(Protocol.ConvHHC2PC);
			streamOut.flush();
			if (streamIn.read() != Protocol.AnswerOK) {
				publishProgress(ERR_CONVERTONSERVER);
				return false;
			}
		} catch (Exception ex) {
			if (cliSocket == null || cliSocket.isClosed()
					|| !cliSocket.isConnected()) {
				publishProgress(DISCONNECTED);
			} else {
				synchronized (strRcv) {
					strRcv = "" + ex.getMessage();
				}
				publishProgress(ERR_COMM);
			}
			return false;
		} finally {
			try {
				disconnect();
			} catch (Exception ex) {
			}
		}
		try {
			// Runs in one transaction, so the deletes either all apply or none do. For type 3,
			// exported lines (non-zero qtyAct) are deleted, along with headers that have no
			// zero-qty lines left.
			DBase.db.beginTransaction();
			if (CoApp.type != 3) {
				String[] arrTbl = { "Answer", "CustNote", "EodHdr", "EodLine",
						"OrderCheckHdr", "OrderCheckLine", "AuditHdr",
						"AuditLine", "StockMoveHdr", "StockMoveLine", "TrnHdr",
						"TrnLine", "Visit" };
				for (String tblName : arrTbl) {
					DBase.db.execSQL("DELETE FROM " + tblName);
				}
				DBase.db.execSQL(String.format("UPDATE TrnHistHdr SET orgTrnID = %d", -1));
				DBase.db.execSQL("UPDATE Route SET edited = 0");
			} else {
				DBase.db.execSQL("DELETE FROM OrderCheckHdr WHERE _id NOT IN (SELECT DISTINCT orderID FROM OrderCheckLine WHERE qtyAct=0)");
				DBase.db.execSQL("DELETE FROM OrderCheckLine WHERE qtyAct<>0");
			}
			DBase.db.setTransactionSuccessful();
		} catch (Exception ex) {
			synchronized (strRcv) {
				strRcv = String.format("%s\n\n%s",
						context.getString(R.string.errDelUplData),
						ex.getMessage());
			}
			publishProgress(ERR_DATA);
			return false;
		} finally {
			try {
				DBase.db.endTransaction();
			} catch (Exception ex) {
			}
		}
		return true;
	}

	/**
	 * Opens the socket and sends the login: the Login byte, a mode byte (0 for download, 1 for
	 * upload), then "hhcID|AND-serial|versionName" written one low byte per char and ended by a
	 * zero byte. On a non-OK answer a 4-byte server code is read and discarded. Every failure ends
	 * in ERR_CONNECT with either errServerInit or the exception text.
	 */
	boolean connect(boolean download) {
		publishProgress(CONNECTING);
		try {
			cliSocket = new Socket();
			cliSocket.connect(new InetSocketAddress(setup.addr, setup.port));
			streamIn = new DataInputStream(new BufferedInputStream(cliSocket
					.getInputStream()));
			streamOut = new DataOutputStream(new BufferedOutputStream(cliSocket
					.getOutputStream()));
			streamOut.write(Protocol.Login);
			streamOut.write(download ? 0 : 1);
			streamOut.writeBytes(String.format("%s|AND-%s|%s", setup.hhcID, setup.serial,
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));
			streamOut.write(0);
			streamOut.flush();
			if (streamIn.read() == Protocol.AnswerOK) { // initResponse
				return true;
			}

			if (readInt() == 9999) { // precte chybovy kod serveru
			}
			synchronized (strRcv) {
				strRcv = context.getString(R.string.errServerInit);
			}
		} catch (Exception ex) {
			synchronized (strRcv) {
				strRcv = "" + ex.getMessage();
			}
		}
		publishProgress(ERR_CONNECT);
		return false;
	}

	/**
	 * Sends FindFile with sub-byte 0 and the zero-terminated name, then blocks until a fixed
	 * 293-byte reply arrives. If its first byte is AnswerOK, it sends FindFile with sub-byte 2 and
	 * reads a one-byte reply before returning true.
	 */
	boolean existRemoteFile(String fileName) throws IOException {
		streamOut.write(Protocol.FindFile);
		streamOut.write(0);
		streamOut.writeBytes(fileName);
		streamOut.write(0);
		streamOut.flush();
		byte[] buff = new byte[293];
		streamIn.readFully(buff);
		if (buff[0] == Protocol.AnswerOK) {
			streamOut.write(Protocol.FindFile);
			streamOut.write(2);
			streamOut.flush();
			streamIn.read();
			return true;
		}
		return false;
	}

	/**
	 * Sends OpenFile, the access flags as a 4-byte little-endian int, and the zero-terminated
	 * name. Without a connected socket it returns false without publishing anything.
	 */
	boolean openRemoteFile(String fileName, int fileAccess) throws IOException {
		if (cliSocket == null || !cliSocket.isConnected()
				|| streamOut == null) {
			return false;
		}
		streamOut.write(Protocol.OpenFile);
		writeInt(fileAccess);
		streamOut.writeBytes(fileName);
		streamOut.write(0);
		streamOut.flush();
		if (streamIn.read() != Protocol.AnswerOK) {
			synchronized (strRcv) {
				strRcv = String.format("%s\n\n(%s)",
						context.getString(R.string.errOpenRemoteFile), fileName);
			}
			publishProgress(ERR_COMM);
			return false;
		}
		return true;
	}

	/**
	 * The one-byte reply is always read, whatever its value, so the next command starts on a clean
	 * stream.
	 */
	void closeRemoteFile() throws IOException {
		if (streamOut == null || streamIn == null) {
			return;
		}
		streamOut.write(Protocol.CloseFile);
		streamOut.flush();
		streamIn.read();
	}

	/**
	 * Returns 0 when there are no streams or the answer is not OK; receiveFile then treats the
	 * file as empty and still returns true.
	 */
	int getRemoteFileLength() throws IOException {
		if (streamOut == null || streamIn == null) {
			return 0;
		}
		streamOut.write(Protocol.GetLength);
		streamOut.flush();
		if (streamIn.read() == Protocol.AnswerOK) {
			return readInt();
		}
		return 0;
	}

	/**
	 * fileLen is the uncompressed size. Each round asks for up to PACKET_SIZE bytes and gets back
	 * OK, a 4-byte compressed size and that many deflate bytes. The Inflater is reset for every
	 * packet, so each packet is decompressed on its own and inflated at data.length. For example,
	 * fileLen 10000 gives requests of 4096, 4096 and 1808.
	 */
	boolean receiveFile(String remoteFileName, FileData data)
			throws IOException, DataFormatException {
		// Only the length is reset; a buff left from the previous table is reused and grown as
		// needed.
		data.length = 0;
		if (!openRemoteFile(remoteFileName, FileFlag.modeRead)) {
			return false;
		}
		Inflater unzip = new Inflater();
		try {
			byte[] zipBuff = null;
			int numZipBytes;
			int numToZipBytes;
			int fileLen = getRemoteFileLength();
			if (fileLen < 0) {
				throw new IOException(String.format("%s (%s)",
						context.getString(R.string.errReadRemoteFile), remoteFileName));
			}
			while (data.length < fileLen) {
				if (fileLen - data.length < PACKET_SIZE) {
					numToZipBytes = fileLen - data.length;
				} else {
					numToZipBytes = PACKET_SIZE;
				}

				streamOut.write(Protocol.Read);
				writeInt(numToZipBytes);
				streamOut.flush();
				if (streamIn.read() != Protocol.AnswerOK) {
					synchronized (strRcv) {
						strRcv = String.format("%s (%s - %d %%)",
								context.getString(R.string.errReadRemoteFile),
								remoteFileName, data.length * 100 / fileLen);
					}
					publishProgress(ERR_COMM);
					return false;
				}
				numZipBytes = readInt();
				if (numZipBytes < 0) {
					throw new IOException(String.format("%s (%s)",
							context.getString(R.string.errReadRemoteFile), remoteFileName));
				}
				int zipPos = 0;
				while (zipPos < numZipBytes) {
					int n = Math.min(numZipBytes - zipPos, PACKET_SIZE);
					// The compressed buffer is reused across packets and grows only up to the size
					// of the current packet.
					zipBuff = growBuffer(zipBuff, zipPos, zipPos + n, numZipBytes);
					streamIn.readFully(zipBuff, zipPos, n);
					zipPos += n;
				}
				// Makes room for this packet's output without going past fileLen, so data.buff
				// never grows larger than the whole file.
				data.buff = growBuffer(data.buff, data.length, data.length + numToZipBytes, fileLen);
				unzip.reset();
				unzip.setInput(zipBuff, 0, numZipBytes);
				numToZipBytes = unzip.inflate(data.buff, data.length,
						numToZipBytes);
				// The inflater's actual output count, not the requested size, advances
				// data.length.
				data.length += numToZipBytes;
				synchronized (strRcv) {
					strRcv = String.format("%s - %s\n%d %%", remoteFileName,
							context.getString(R.string.msgRcvData), data.length
									* 100 / fileLen);
				}
				publishProgress(DATARCV);
			} // while
		} finally {
			unzip.end();
			closeRemoteFile();
		}
		return true;
	}

	/**
	 * Opens the remote file for write and create, then sends raw chunks of up to PACKET_SIZE
	 * bytes: the Write byte, a 4-byte length and the bytes. An empty array sends no Write and only
	 * opens and closes the file.
	 */
	boolean sendFile(String remoteFileName, byte[] data) throws IOException {
		int totalLen;
		if (data == null) {
			synchronized (strRcv) {
				strRcv = String.format("%s\n\n(%s)",
						context.getString(R.string.errWriteRemoteFile),
						remoteFileName);
			}
			publishProgress(ERR_COMM);
			return false;
		}
		totalLen = data.length;
		if (!openRemoteFile(remoteFileName, FileFlag.modeWrite | FileFlag.modeCreate)) {
			return false;
		}
		try {
			int numToZipBytes;
			int sentLen = 0;
			while (sentLen < totalLen) {
				if (totalLen - sentLen > PACKET_SIZE) {
					numToZipBytes = PACKET_SIZE;
				} else {
					numToZipBytes = totalLen - sentLen;
				}
				streamOut.write(Protocol.Write);
				writeInt(numToZipBytes);
				streamOut.write(data, sentLen, numToZipBytes);
				streamOut.flush();
				if (streamIn.read() != Protocol.AnswerOK) {
					synchronized (strRcv) {
						strRcv = String.format("%s\n\n(%s)",
								context.getString(R.string.errWriteRemoteFile),
								remoteFileName);
					}
					publishProgress(ERR_COMM);
					return false;
				}
				// Advances by the count the server reports as written. A shorter count makes the
				// next round resend from that offset.
				sentLen += readInt();
				synchronized (strRcv) {
					strRcv = String.format("%s - %s\n%d %%", remoteFileName,
							context.getString(R.string.msgSendData), sentLen
									* 100 / totalLen);
				}
				publishProgress(DATASEND);
			}
		} finally {
			closeRemoteFile();
		}
		return true;
	}

	/**
	 * Returns buff unchanged when it already holds needed bytes. Otherwise it allocates
	 * max(needed, twice the old length), capped at max, and copies the first used bytes. For
	 * example, length 4096, needed 8192 and max 10000 give 8192; a later need of 9000 gives
	 * min(10000, 16384) = 10000.
	 */
	private static byte[] growBuffer(byte[] buff, int used, int needed, int max) {
		if (buff != null && buff.length >= needed) {
			return buff;
		}
		int size = Math.min(max, Math.max(needed, buff == null ? 0 : buff.length * 2));
		byte[] tmp = new byte[size];
		if (buff != null && used > 0) {
			System.arraycopy(buff, 0, tmp, 0, used);
		}
		return tmp;
	}

	/**
	 * Writes the low byte first (little-endian): 4096 goes out as 00 10 00 00.
	 */
	void writeInt(int data) throws IOException {
		streamOut.write(data & 0xff);
		streamOut.write((data >> 8) & 0xff);
		streamOut.write((data >> 16) & 0xff);
		streamOut.write((data >> 24) & 0xff);
	}

	/**
	 * Reads the inverse of writeInt: 00 10 00 00 gives 4096. Java evaluates the four reads left to
	 * right, so the first byte read lands in the lowest position.
	 */
	int readInt() throws IOException {
		return (streamIn.read() & 0xff) | (streamIn.read() & 0xff) << 8
				| (streamIn.read() & 0xff) << 16
				| (streamIn.read() & 0xff) << 24;
	}

}
