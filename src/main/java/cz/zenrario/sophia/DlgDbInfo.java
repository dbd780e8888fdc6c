/*
 * Dialog that lists the app database's path, its size in kB and the row count of each user table.
 * It has buttons to copy the database file to external storage and, in service mode only, to copy
 * such a file back over the live database. One click listener serves every clickable view: it
 * first records the view in a five-slot history and opens the SQL manager when the last five
 * clicks match a fixed order; otherwise it handles the button. updateTableList fills the list on
 * creation and again after each import.
 */
package cz.zenrario.sophia;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class DlgDbInfo extends Dialog {

	/**
	 * Backing list for the SimpleAdapter; it is cleared and refilled in place so that the adapter
	 * created once keeps pointing at it.
	 */
	ArrayList<HashMap<String, String>> arrData = new ArrayList<HashMap<String, String>>();
	
	public DlgDbInfo(Context context) {
		super(context);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.db_info);
		
		findViewById(R.id.btnExport).setOnClickListener(onBtnClick);
		if (CoApp.SERVICEMODE) { findViewById(R.id.btnImport).setOnClickListener(onBtnClick); }
		else { findViewById(R.id.btnImport).setVisibility(View.GONE); }
		findViewById(R.id.tvTitle).setOnClickListener(onBtnClick);
		findViewById(R.id.tvImg).setOnClickListener(onBtnClick);
		updateTableList();
	}

	
	// last clicked view ids; a secret click sequence opens the SQL manager
	private int[] sqlClick = new int[5];
	private View.OnClickListener onBtnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Shifts left, so index 4 holds the newest click; slots start at 0, so at least five
			// clicks are needed, and any button click in between breaks the sequence.
			for (int i = 0; i < sqlClick.length-1; i++) { sqlClick[i] = sqlClick[i+1]; }
			sqlClick[sqlClick.length-1] = v.getId();
			// Required order, oldest first: title, title, image, title, image.
			if (sqlClick[0] == R.id.tvTitle && 
				sqlClick[1] == R.id.tvTitle &&
				sqlClick[2] == R.id.tvImg && 
				sqlClick[3] == R.id.tvTitle && 
				sqlClick[4] == R.id.tvImg) {
				getContext().startActivity(new Intent(getContext().getApplicationContext(), ActSqlManager.class));
				DlgDbInfo.this.dismiss();
				return;
			}
			switch (v.getId()) {
				case R.id.btnExport: {
					InputStream inStream = null;
					OutputStream outStream = null;
					String dbPath = null;
					try {
						File rootDir = Environment.getExternalStorageDirectory();
						if (!rootDir.canWrite()) {
							GM.ShowError(getContext(), String.format("%s\n\n'%s'", getContext().getString(R.string.errDbExport), rootDir));
							return;
						}
						// Fixed name in the storage root: each export overwrites the previous
						// copy, and import reads the same name.
						File dbFile = new File(rootDir, "Sophia_Data.db3");
						dbPath = dbFile.getAbsolutePath();
						inStream = new FileInputStream(getContext().getDatabasePath(DBase.getDbName(CoApp.hhcID)));
						outStream = new FileOutputStream(dbFile);
						byte[] buffer = new byte[1024];
						int length;
						// Copies in 1 KB chunks until read reports end of file.
						while ((length = inStream.read(buffer)) > 0) { outStream.write(buffer, 0, length); }
						outStream.flush();
					} catch (Exception ex) {
						GM.ShowError(getContext(), ex, R.string.errDbRead);
						// The finally block still closes the streams before this return.
						return;
					} finally {
						try { 
							if (inStream != null) inStream.close();
							if (outStream != null) outStream.close();
						} catch (Exception ex) { }
					}
					GM.ShowInfo(getContext(), String.format("%s\n\n'%s'", getContext().getString(R.string.msgDbExported), dbPath));
					break;
				}
				case R.id.btnImport: {
					File rootDir = Environment.getExternalStorageDirectory();
					final File dbFile = new File(rootDir, "Sophia_Data.db3");
					if (!dbFile.exists()) {
						GM.ShowInfo(getContext(), String.format("%s\n\n'%s'", getContext().getString(R.string.errDbNotFound), dbFile.getAbsolutePath()));
						return;
					}
					// The copy runs only from the confirmation's positive callback.
					GM.ShowQuestion(getContext(), String.format("%s\n\n'%s'", getContext().getString(R.string.msgConfirmDbImport), dbFile.getAbsolutePath()), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							InputStream inStream = null;
							OutputStream outStream = null;
							try {
								inStream = new FileInputStream(dbFile);
								// The database is closed before its file is opened for
								// overwriting; finally reopens it whether or not the copy
								// succeeded.
								DBase.close();
								outStream = new FileOutputStream(getContext().getDatabasePath(DBase.getDbName(CoApp.hhcID)));
								byte[] buffer = new byte[1024];
								int length;
								while ((length = inStream.read(buffer)) > 0) { outStream.write(buffer, 0, length); }
								outStream.flush();
							} catch (Exception ex) {
								GM.ShowError(getContext(), ex, R.string.errDbSave);
								return;
							} finally {
								try { 
									if (inStream != null) inStream.close();
									if (outStream != null) outStream.close();
								} catch (Exception ex) { }
								// A failed reopen is reported through ShowErrorAndFinish.
								try { DBase.open(CoApp.hhcID); } catch (Exception ex) { GM.ShowErrorAndFinish(getContext(), ex, R.string.errOpenDb); }
							}
							// Reached only after a successful copy and reopen, so the counts come
							// from the imported file.
							DlgDbInfo.this.updateTableList();
							GM.ShowInfo(getContext(), R.string.msgDbImported);
						}
					}, null);
					break;
				}
				default: break;
			}
		}
	};

	
	private void updateTableList() {
		arrData.clear();
		ListView lvTbl = (ListView)findViewById(R.id.listTables);
		// The adapter is created on the first call only.
		if (lvTbl.getAdapter() == null) {
			lvTbl.setAdapter(new SimpleAdapter(getContext(), arrData, R.layout.rowlistitem_2colsmall, new String[] {"col1", "col2"}, new int[] {R.id.col1, R.id.col2}));
		}
		Cursor setTbl = null;
		Cursor setCount = null;
		try {
			File dbF = getContext().getDatabasePath(DBase.getDbName(CoApp.hhcID));
			((TextView)findViewById(R.id.tvPlacement)).setText(dbF.getAbsolutePath());
			((TextView)findViewById(R.id.tvSize)).setText("" + (dbF.length() / 1024) + " [kB]");
			// User tables only: SQLite and Android internal tables are excluded by their name
			// prefix.
			setTbl = DBase.db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name NOT LIKE 'android_%' ORDER BY NAME", null);
			setTbl.moveToFirst();
			while (!setTbl.isAfterLast()) {
				String tn = setTbl.getString(0);
				// The previous count cursor is closed before the next query, so only one stays
				// open; the last one is closed in finally.
				if (setCount != null) setCount.close();
				setCount = DBase.db.rawQuery("SELECT Count(*) FROM " + tn, null );
				setCount.moveToFirst();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("col1", tn);
				map.put("col2", setCount.getString(0));
				arrData.add(map);
				setTbl.moveToNext();
			}
		} catch (Exception ex) { 
			// Any failure dismisses the dialog; rows read before the failure stay in arrData.
			GM.ShowError(getContext(), R.string.errDbRead); 
			DlgDbInfo.this.dismiss();
		} finally {
			try { 
				if (setTbl != null && !setTbl.isClosed()) setTbl.close();
				if (setCount != null && !setCount.isClosed()) setCount.close(); 
			} catch (Exception ex) { }
		}
		((SimpleAdapter)lvTbl.getAdapter()).notifyDataSetChanged();
	}

}
