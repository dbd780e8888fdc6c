/*
 * List of customers with a filter (all, full-text search, one city) and search.
 * Started with the extra EnableVisit=true (ActMain), a tap starts a visit of the customer in
 * ActVisit; without it the list picks a customer and returns RESULT_OK with the extra custID.
 * A long press shows the customer detail.
 */
package cz.zenrario.sophia;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

public class ActCustList extends HeaderActivity implements OnHeaderListUpdateDataListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	// filter types, stored in Setup.CUST_LASTFILTERTYPE
	static final int FILTER_ALL = 0;
	static final int FILTER_CITY = 1;
	static final int FILTER_FULLTEXT = 2;

	private HeaderList list = null;
	private Spinner spFilter = null;
	private String filterFullText = "";
	private boolean enableVisit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!DBase.isOpen()) {
			GM.ShowErrorAndFinish(this, R.string.appFinished);
			return;
		}
		enableVisit = getIntent().getBooleanExtra("EnableVisit", false);
		setContent(R.layout.custlist, enableVisit ? R.string.cmdVisit : R.string.cmdCustSel);

		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSearchRequested();
			}
		});

		list = (HeaderList)findViewById(R.id.hdrList);
		ColumnMapping cmName = new ColumnMapping("name", 0, R.string.labelName);
		ColumnMapping cmName2 = new ColumnMapping("name2", 0, R.string.labelName2);
		ColumnMapping cmStreet = new ColumnMapping("street", 0, R.string.labelStreet);
		ColumnMapping cmCity = new ColumnMapping("city", 0, R.string.labelCity);
		ColumnMapping cmCustNo = new ColumnMapping("_id", 1, R.string.labelCustNo);
		list.availColumns.add(cmName);
		list.availColumns.add(cmName2);
		list.availColumns.add(cmStreet);
		list.availColumns.add(cmCity);
		list.availColumns.add(new ColumnMapping("zip", 0, R.string.labelZip));
		list.availColumns.add(new ColumnMapping("ICO", 0, R.string.labelICO));
		list.availColumns.add(new ColumnMapping("DIC", 0, R.string.labelDIC));
		list.availColumns.add(cmCustNo);
		list.availColumns.add(new ColumnMapping("debet", 2, R.string.labelDebet));
		list.defaultColumns.add(new Column(cmName, -2, Gravity.LEFT, 16, 0, new Row[]{
				new Row(new Column(cmName2, -2, Gravity.LEFT, 12, 0)),
				new Row(new Column(cmStreet, -2, Gravity.LEFT, 12, 0)),
				new Row(new Column(cmCity, -2, Gravity.LEFT, 12, 0))
		}));
		list.defaultColumns.add(new Column(cmCustNo, 100, Gravity.RIGHT, 12, 0));
		list.init();

		// filter: all customers, full-text search, then the cities
		SharedPreferences setup = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);
		int lastType = setup.getInt(Setup.CUST_LASTFILTERTYPE, FILTER_ALL);
		String lastValue = setup.getString(Setup.CUST_LASTFILTERVALUE, "");
		ArrayList<SpinnerInt> arrFilter = new ArrayList<SpinnerInt>();
		arrFilter.add(new SpinnerInt(getString(R.string.filterCustAll), FILTER_ALL));
		arrFilter.add(new SpinnerInt(String.format("- %s -", getString(R.string.labelFulltext)), FILTER_FULLTEXT));
		int selPos = 0;
		Cursor set = null;
		try {
			set = DBase.db.rawQuery("SELECT DISTINCT city FROM Customer WHERE city<>'' ORDER BY city", null);
			for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
				arrFilter.add(new SpinnerInt(set.getString(0), FILTER_CITY));
				if (lastType == FILTER_CITY && lastValue.equals(set.getString(0))) selPos = arrFilter.size() - 1;
			}
		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDbRead);
		} finally {
			if (set != null) set.close();
		}
		ArrayAdapter<SpinnerInt> adapter = new ArrayAdapter<SpinnerInt>(this, R.layout.rowspinner, arrFilter);
		adapter.setNotifyOnChange(false);
		adapter.setDropDownViewResource(R.layout.rowspinner);
		spFilter = (Spinner)findViewById(R.id.spFilter);
		spFilter.setAdapter(adapter);
		spFilter.setSelection(selPos);
		spFilter.setOnItemSelectedListener(onFilterSel);

		onUpdateData();
	}

	private AdapterView.OnItemSelectedListener onFilterSel = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			SpinnerInt si = (SpinnerInt)parent.getItemAtPosition(position);
			if (si == null) return;
			if (si.value != FILTER_FULLTEXT)
				PreferenceManager.getDefaultSharedPreferences(CoApp.instance).edit()
					.putInt(Setup.CUST_LASTFILTERTYPE, si.value)
					.putString(Setup.CUST_LASTFILTERVALUE, si.value == FILTER_CITY ? si.name : "")
					.commit();
			onUpdateData();
		}

		public void onNothingSelected(AdapterView<?> parent) {}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (!Intent.ACTION_SEARCH.equalsIgnoreCase(intent.getAction())) return;

		filterFullText = intent.getStringExtra("query");
		if (TextUtils.isEmpty(filterFullText)) return;

		// the full-text entry shows the query; selecting it reloads the list
		SpinnerInt si = (SpinnerInt)spFilter.getItemAtPosition(1);
		si.name = String.format("- %s: %s -", getString(R.string.labelFulltext), filterFullText);
		((ArrayAdapter<?>)spFilter.getAdapter()).notifyDataSetChanged();
		if (spFilter.getSelectedItemPosition() == 1) onUpdateData();
		else spFilter.setSelection(1);
	}

	@Override
	public boolean onSearchRequested() {
		ColumnMapping col = list.getSearchColumn();
		if (col == null || TextUtils.isEmpty(col.dbName)) {
			GM.ShowError(this, R.string.msgSearchInfo);
			return false;
		}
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
		MenuItem mi = menu.findItem(R.id.mnuSearch);
		ColumnMapping col = list.getSearchColumn();
		if (col != null && !TextUtils.isEmpty(col.dbName)) {
			mi.setEnabled(true);
			mi.setTitle(String.format("%s '%s'", getString(R.string.labelSearch), getString(col.displayNameId)));
		} else {
			mi.setEnabled(false);
			mi.setTitle(String.format("%s...", getString(R.string.labelSearch)));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mnuSetupHdr: list.setupHeader(); break;
		case R.id.mnuSearch: onSearchRequested(); break;
		default: return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		final int custId = (int)id;
		if (!enableVisit) {
			Intent i = new Intent();
			i.putExtra("custID", custId);
			setResult(RESULT_OK, i);
			finish();
			return;
		}
		Cursor c = (Cursor)parent.getItemAtPosition(position);
		GM.ShowQuestion(this, String.format("%s\n\n%s", getString(R.string.msgStartVisit), DBase.getString(c, "name")),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					ActVisit.curVisit.reset();
					ActVisit.curVisit.customer.load(custId);
					ActVisit.curVisit.save();
				} catch (Exception ex) {
					ActVisit.curVisit.reset();
					GM.ShowError(ActCustList.this, ex, R.string.errStartVisit);
					return;
				}
				startActivity(new Intent(getApplicationContext(), ActVisit.class));
			}
		}, null);
	}

	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		new DlgCustDetail(this, (int)id).show();
		return true;
	}

	public void onUpdateData() {
		try {
			Cursor set = list.getCursor();
			if (set != null) {
				stopManagingCursor(set);
				if (!set.isClosed()) set.close();
			}

			StringBuilder sb = new StringBuilder("SELECT _id, name, name2, street, city, zip, ICO, DIC, debet FROM Customer");
			ArrayList<String> args = new ArrayList<String>();
			SpinnerInt si = (SpinnerInt)spFilter.getSelectedItem();
			if (si != null && si.value == FILTER_CITY) {
				sb.append(" WHERE city=?");
				args.add(si.name);
			} else if (si != null && si.value == FILTER_FULLTEXT && !TextUtils.isEmpty(filterFullText)) {
				ColumnMapping col = list.getSearchColumn();
				if (col != null && !TextUtils.isEmpty(col.dbName)) {
					// names are searched without diacritics
					boolean diacr = col.dbName.equals("name") || col.dbName.equals("name2");
					sb.append(String.format(" WHERE %s LIKE ?", diacr ? col.dbName + "Diacr" : col.dbName));
					args.add("%" + (diacr ? GM.removeDiacritics(filterFullText) : filterFullText) + "%");
				}
			}
			String strSort = list.getSqlSort();
			if (!TextUtils.isEmpty(strSort))
				sb.append(" ORDER BY ").append(strSort);

			set = DBase.db.rawQuery(sb.toString(), args.toArray(new String[0]));
			startManagingCursor(set);
			list.setCursor(set);
		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDbRead);
		}
	}
}
