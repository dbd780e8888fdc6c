/*
 * Provides the shared base for product-picking screens: a HeaderList of products filtered by a
 * spinner, with full-text search, tap to edit, long-press for detail, and barcode input.
 * setContent builds the spinner from the fixed entries in mapFilters followed by the distinct
 * product groups, and any selection change or search result re-runs onUpdateData, which swaps the
 * list cursor for one built from the subclass's getSql(null). Barcodes arrive through a broadcast
 * receiver registered in onResume, or through onKeyDown and onActivityResult. Both paths end in
 * onBarCode, which looks the code up via getSql with the EAN and passes the found id to the
 * subclass's onEdit. Subclasses must fill mapFilters before calling setContent.
 */
package cz.zenrario.sophia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public abstract class ActProdSel extends HeaderActivity implements OnHeaderListUpdateDataListener, AdapterView.OnItemLongClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Pseudo filter ids are negative, and they share the spinner's int values with the product
	 * group ids read from the database; getSelFilterId returns whichever one is selected.
	 */
	protected static final int FILTER_ALL = -1;
	protected static final int FILTER_DOC = -2;
	protected static final int FILTER_STORE = -3;
	protected static final int FILTER_LAST = -4;
	protected static final int FILTER_DIFF = -5;
	protected static final int FILTER_HIST = -6;
	protected static final int FILTER_FULLTEXT = -7;

	/**
	 * Maps a pseudo filter id to the string resource of its label; insertion order is the order
	 * these entries appear at the top of the spinner. The FILTER_FULLTEXT label is built
	 * separately, so its mapped value is never read.
	 */
	protected LinkedHashMap<Integer, Integer> mapFilters = new LinkedHashMap<Integer, Integer>();
	/**
	 * Filter to preselect when the spinner is built; it may also hold a group id, and setContent
	 * forces FILTER_DOC on read-only screens.
	 */
	protected int iniFilter = FILTER_ALL;
	/**
	 * Last search query; onSearchRequested seeds the search box with it.
	 */
	protected String filterFullText = "";
	/**
	 * Values for the ? of the list query; a getSql that uses them sets them, null when none.
	 */
	protected String[] sqlArgs = null;

	/**
	 * Static, so the last product edited or scanned is shared by every screen of this kind.
	 */
	protected static int lastProdId = 0;

	protected HeaderList list = null;
	protected Spinner spFilter = null;

	/**
	 * Evaluated once at class load from Build; selects the key-and-activity scanner path.
	 */
	final static boolean isHoneywell = Build.BRAND.toLowerCase().startsWith("honeywell")
			|| Build.MANUFACTURER.toLowerCase().startsWith("honeywell");
	/**
	 * Selects the broadcast scanner path.
	 */
	final static boolean isMotorola = (Build.BRAND.toLowerCase().startsWith("motorola")
			|| Build.MANUFACTURER.toLowerCase().startsWith("motorola") || Build.MANUFACTURER.toLowerCase().startsWith("zebra"));

	@Override
	protected void onResume() {
		// The receiver is created once per activity instance and registered again on every resume,
		// matching the unregister in onPause.
		if (isMotorola)	{
			if (scannerReceiver==null) {
				scannerReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent)
					{
						// endScan runs before the re-entry check, so even a dropped broadcast is
						// passed to it.
						final String bc = ScannerMotorola.endScan(intent);
						if (inScan) return;

						try {
							inScan = true;
							// Scans are ignored while another window such as a dialog has focus,
							// except on ActOrderCheck, which takes them regardless.
							if (!getWindow().getDecorView().hasWindowFocus() && !(ActProdSel.this instanceof ActOrderCheck))
								return;

							final long curRcv = System.currentTimeMillis();
							// A scan within 250 ms of the last accepted one is dropped, and
							// lastRcv moves only on acceptance. For example, scans at 1000, 1200
							// and 1300 ms accept the first and third, since 1200-1000=200 and
							// 1300-1000=300.
							if (Math.abs(curRcv - lastRcv) > 250) {
								ActProdSel.this.onBarCode(bc);
								lastRcv = curRcv;
							}
						}
						catch (Exception ex) {
							GM.ShowError(ActProdSel.this, ex, "Scanner processing error!");
						}
						finally {
							// Reset in finally so that an early return or an exception never
							// leaves later scans blocked.
							inScan = false;
						}
					}
				};
			}
			final IntentFilter filter = new IntentFilter();
			filter.addAction("cz.zenrario.android.scanner");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			registerReceiver(scannerReceiver, filter);
		}		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Only the broadcast path creates the receiver, so on other devices it stays null and
		// nothing is unregistered.
		if (scannerReceiver!=null)
			unregisterReceiver(scannerReceiver);
	}

	@Override
	public void setContent(View contentView, int titleTextID, boolean showOK) {
		super.setContent(contentView, titleTextID, showOK);

		if (bReadOnly)
			iniFilter = FILTER_DOC;

		// Typing on the list opens a local search, whose result comes back through onNewIntent.
		this.setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		(findViewById(R.id.btnSearch)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActProdSel.this.onSearchRequested();
			}
		});

		list = (HeaderList) findViewById(R.id.hdrList);

		try {
			final ArrayList<SpinnerInt> arrGrp = new ArrayList<SpinnerInt>();
			int selFilterPos = 0;
			// Fixed entries go first, and selFilterPos records the index of the one matching
			// iniFilter; if nothing matches it stays 0, the first entry.
			for (Integer i : mapFilters.keySet()) {
				String s;
				if(i == ActProdSel.FILTER_FULLTEXT)	{
					s = String.format("- %s -", getString(R.string.labelFulltext));
				}
				else
					s = getString(mapFilters.get(i));
				arrGrp.add(new SpinnerInt(s, i));
				if (iniFilter == i) selFilterPos = arrGrp.size() - 1;
			}

			Cursor set = null;
			try {
				// Group rows follow the fixed entries; a group whose grpID equals iniFilter wins
				// over an earlier match, because the later assignment overwrites it.
				final String s = "SELECT DISTINCT grpName, grpID FROM Product ORDER BY grpName";
				set = DBase.db.rawQuery(s, null);
				for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
					final int grpID = set.getInt(1);
					arrGrp.add(new SpinnerInt(set.getString(0), grpID));
					if (iniFilter == grpID) selFilterPos = arrGrp.size() - 1;
				}
			} finally {
				try {
					if (set != null && !set.isClosed()) set.close();
				} catch (Exception ex2) {
				}
			}

			final ArrayAdapter<SpinnerInt> adapter = new ArrayAdapter<SpinnerInt>(this, R.layout.rowspinner, arrGrp);
			// Auto-notify is off; onNewIntent renames the full-text entry in place and calls
			// notifyDataSetChanged itself.
			adapter.setNotifyOnChange(false);
			adapter.setDropDownViewResource(R.layout.rowspinner);

			spFilter = (Spinner) findViewById(R.id.spFilter);
			spFilter.setAdapter(adapter);
			if (selFilterPos >= 0 && selFilterPos < arrGrp.size())
				spFilter.setSelection(selFilterPos);
			else if (arrGrp.size() > 0)
				spFilter.setSelection(0);

			// The listener ignores selections until the list has a cursor, so building the spinner
			// does not load data by itself.
			spFilter.setOnItemSelectedListener(onFilterSel);
		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDbRead);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		final String action = intent.getAction();
		// Only search intents are handled; an empty query leaves the list alone, though
		// filterFullText has already been overwritten.
		if (TextUtils.isEmpty(action) || !action.equalsIgnoreCase(Intent.ACTION_SEARCH))
			return;

		filterFullText = intent.getStringExtra("query");
		if(TextUtils.isEmpty(filterFullText))
			return;

		for (int i = 0, icnt = spFilter.getCount(); i < icnt; i++) {
			final SpinnerInt si = (SpinnerInt) spFilter.getItemAtPosition(i);
			// The full-text entry's label is rewritten to show the query. If that entry is already
			// selected, setSelection would not report a change, so the adapter is refreshed and
			// the data reloaded directly; otherwise selecting it triggers onFilterSel, which
			// reloads.
			if (si.value == FILTER_FULLTEXT) {
				si.name = String.format("- %s: %s -", getString(R.string.labelFulltext), filterFullText);

				final SpinnerInt selItem = (SpinnerInt) spFilter.getSelectedItem();
				if (selItem != null && selItem.value == FILTER_FULLTEXT) {
					((ArrayAdapter<?>) spFilter.getAdapter()).notifyDataSetChanged();
					onUpdateData();
					break;
				}
				else
					spFilter.setSelection(i);

				break;
			}
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Search needs a column with a database name; without one the user is told why and no
		// search box opens.
		final ColumnMapping col = list.getSearchColumn();
		if (col == null || TextUtils.isEmpty(col.dbName)) {
			GM.ShowError(this, R.string.msgSearchInfo);
			return false;
		}

		// Opens the local search box holding the previous query, with that text preselected.
		startSearch(filterFullText, true, null, false);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.listoption, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem mi = menu.findItem(R.id.mnuSearch);
		if (mi != null) {
			final ColumnMapping col = list.getSearchColumn();
			// Same test as onSearchRequested, so the menu item is disabled exactly when that
			// method would refuse.
			mi.setEnabled(col != null && !TextUtils.isEmpty(col.dbName));
			if (col != null && !TextUtils.isEmpty(col.dbName))
				mi.setTitle(String.format("%s '%s'", getString(R.string.labelSearch), getString(col.displayNameId)));
			else
				mi.setTitle(String.format("%s...", getString(R.string.labelSearch)));
		} else
			return super.onPrepareOptionsMenu(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mnuSetupHdr:
			list.setupHeader();
			break;
		case R.id.mnuSearch:
			onSearchRequested();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	final protected int getSelFilterId() {
		if (spFilter != null) {
			final SpinnerInt selItem = (SpinnerInt) spFilter.getSelectedItem();
			if(selItem != null)
				return selItem.value;
		}
		// Falls back to FILTER_ALL before the spinner exists or while it has no selection.
		return FILTER_ALL;
	}

	private AdapterView.OnItemSelectedListener onFilterSel = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {			
			final SpinnerInt selItem = (SpinnerInt) parent.getItemAtPosition(position);
			if (selItem == null || list.getCursor() == null)
				return;
			ActProdSel.this.onUpdateData();
		}

		public void onNothingSelected(AdapterView<?> parent) {}
	};

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The row id is the cursor's _id, used as the product id; fromBarcode false and quantity
		// 1.0 mark a manual pick.
		lastProdId = (int) id;
		ActProdSel.this.onEdit((int) id, false, 1.0);
	}

	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		ActProdSel.this.onDetail((int) id);
		return true;
	}

	public void onUpdateData() {
		// Nothing is queried until the list has columns to show.
		if (list == null || list.availColumns.size() == 0)
			return;

		try {
			Cursor set = list.getCursor();
			if (set != null) {
				// The old cursor is released from activity management before it is closed, so the
				// activity no longer requeries or closes it.
				stopManagingCursor(set);
				if (!set.isClosed()) {
					set.close();
					set = null;
				}
			}

			// getSql(null) asks the subclass for the list query rather than a barcode lookup; the
			// activity manages the new cursor.
			set = DBase.db.rawQuery(getSql(null), sqlArgs);
			startManagingCursor(set);

			list.setCursor(set);
		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDbRead);
		}
	}

	@Override
	protected void onCancel() {
		// Only an editable screen with changes asks before closing.
		if (!bReadOnly && bModified)
			GM.ShowQuestion(this, R.string.msgCancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ActProdSel.super.onCancel();
				}
			}, null);
		else
			super.onCancel();
	}

	protected abstract String getSql(String eanCode);

	protected abstract void onEdit(int prodId, boolean fromBarcode, double qty);

	protected void onDetail(int prodId) {
		try {
			final Product prod = new Product(prodId);
			if (!prod.isValid()) {
				GM.ShowError(ActProdSel.this, "Internal ERROR: detail required for unknown product!");
			}
			else {
				final DlgProdDetail dlg = new DlgProdDetail(ActProdSel.this, prod);
				dlg.show();
			}
		}
		catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDbRead);
		}
	}

	/**
	 * Rebinds one row view to the given cursor row without reloading the list; the shared list
	 * cursor is left at that position.
	 */
	public void redrawItem(View v, int cursorPosition) {
		final HeaderListCursorAdapter adapter = (HeaderListCursorAdapter) list.getListView().getAdapter();
		final Cursor c = list.getCursor();
		c.moveToPosition(cursorPosition);
		adapter.bindView(v, this, c);
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// On these devices, key code 0 with one of the listed scan codes starts a scan; every key
		// code 0 event is consumed, even when its scan code is not listed.
		if (isHoneywell) {
			switch(keyCode) {
			case KeyEvent.KEYCODE_UNKNOWN:
				final int skey = event.getScanCode();
				switch(skey) {
				case ScannerHoneywell.SCANKEY:
				case ScannerHoneywell.LEFTSCANKEY:
				case ScannerHoneywell.RIGHTSCANKEY:
					ScannerHoneywell.startScan(this); 				
					break;
				default:
					break;
				}
				return true;
			default:
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			// result code delivered by the Honeywell scanner activity
			if (isHoneywell && resultCode == ScannerHoneywell.SCAN_RESULT_SUCCESSED)
			{
				onBarCode(ScannerHoneywell.endScan(intent));
			}
		} catch (Exception ex) {
			// Any failure shows a fixed message without the exception detail.
			GM.ShowError(this, R.string.errBarcodeRead);
		}
	}

	/**
	 * Static, so the re-entry flag and the debounce time are shared by all instances.
	 */
	private static boolean inScan = false;
	private static long lastRcv = System.currentTimeMillis();
	private BroadcastReceiver scannerReceiver = null;

	protected void onBarCode(String bc) {
		Cursor set = null;
		try {
			// EAN.update is given the raw code; the lookup and onEdit then use its eanCode and
			// eanWeight fields.
			EAN.update(bc);

			set = DBase.db.rawQuery(getSql(EAN.eanCode), sqlArgs);
			// Only the first matching row is used.
			if (set.moveToFirst())
				lastProdId = DBase.getInt(set, "_id");
			else {
				GM.ShowError(this, String.format("%s\n(%s)", getString(R.string.errProdNotFound), EAN.eanCode));
				return;
			}
		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDbRead);
			return;
		} finally {
			try {
				if (set != null && !set.isClosed())
					set.close();
			} catch (Exception ex2) {
			}
		}
		
		// Runs after the cursor is closed, passing the EAN weight as the quantity.
		this.onEdit(lastProdId, true, EAN.eanWeight);
	}
}
