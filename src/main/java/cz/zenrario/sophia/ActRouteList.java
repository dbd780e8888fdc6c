package cz.zenrario.sophia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Route plan: the list of routes, or with extra "routeID" the customers of one route in seqNo order.
 * Every change of a route's lines re-saves the route, which marks it for the next upload.
 */
public class ActRouteList extends HeaderActivity implements OnHeaderListUpdateDataListener, AdapterView.OnItemClickListener {
	private static final int REQ_CUST = 1;

	private HeaderList list = null;
	private Route route = null;		// the shown route, null in the route list
	private int addPos = 0;			// where the customer picked in ActCustList goes

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!DBase.isOpen()) {
			GM.ShowErrorAndFinish(this, R.string.appFinished);
			return;
		}
		int routeID = getIntent().getIntExtra("routeID", -1);
		if (routeID != -1) {
			route = new Route(routeID);
			setContent(R.layout.route, R.string.labelRoute);
			setTitle(route.name);
			list = (HeaderList)findViewById(R.id.hdrList);
			list.setupSuffix = "Route";
			ColumnMapping cmSeqNo = new ColumnMapping("seqNo", 1, R.string.labelSeqNo);
			ColumnMapping cmCustName = new ColumnMapping("custName", 0, R.string.labelCustomer);
			ColumnMapping cmCustStreet = new ColumnMapping("custStreet", 0, R.string.labelStreet);
			ColumnMapping cmCustCity = new ColumnMapping("custCity", 0, R.string.labelCity);
			list.availColumns.add(cmSeqNo);
			list.availColumns.add(cmCustName);
			list.availColumns.add(cmCustStreet);
			list.availColumns.add(cmCustCity);
			list.defaultColumns.add(new Column(cmSeqNo, 60, Gravity.RIGHT, 20, 0));
			list.defaultColumns.add(new Column(cmCustName, -2, Gravity.LEFT, 20, 0, new Row[] {
					new Row(new Column(cmCustStreet, -2, Gravity.LEFT, 14, 0)),
					new Row(new Column(cmCustCity, -2, Gravity.LEFT, 14, 0))
			}));
		} else {
			setContent(R.layout.routelist, R.string.labelRouteList);
			list = (HeaderList)findViewById(R.id.hdrList);
			ColumnMapping cmName = new ColumnMapping("name", 0, R.string.labelName);
			ColumnMapping cmDate = new ColumnMapping("routeDT", 3, R.string.labelDate);
			ColumnMapping cmCustCnt = new ColumnMapping("custCnt", 1, R.string.labelCustCount);
			list.availColumns.add(cmName);
			list.availColumns.add(cmDate);
			list.availColumns.add(cmCustCnt);
			list.defaultColumns.add(new Column(cmName, -2, Gravity.LEFT, 20, 0));
			list.defaultColumns.add(new Column(cmDate, 140, Gravity.RIGHT, 20, 0));
			list.defaultColumns.add(new Column(cmCustCnt, 80, Gravity.RIGHT, 20, 0));
		}
		list.init();
		onUpdateData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(route != null ? R.menu.routeoption : R.menu.routelistoption, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.mnuAdd:
				if (route != null)
					addCust(list.getListView().getCount());
				else
					editRoute(new Route());
				break;
			case R.id.mnuDelete:
				GM.ShowQuestion(this, R.string.msgConfirmDelList, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DBase.db.delete("RouteLine", "routeID = ?", new String[] { Integer.toString(route.id) });
						saveLines(new ArrayList<Long>());
					}
				}, null);
				break;
			case R.id.mnuSetupHdr:
				list.setupHeader();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override // a row tap opens the row menu
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		list.getListView().showContextMenuForChild(v);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(route != null ? R.menu.route : R.menu.routelist, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		final String[] arg = { Long.toString(mi.id) };
		switch (item.getItemId()) {
			case R.id.mnuViewDetail:
				startActivity(new Intent(getApplicationContext(), ActRouteList.class).putExtra("routeID", (int)mi.id));
				break;
			case R.id.mnuEdit:
				editRoute(new Route((int)mi.id));
				break;
			case R.id.mnuDelete:
				if (route != null) {
					DBase.db.delete("RouteLine", "rowid = ?", arg);
					saveLines(loadLines());
				} else {
					GM.ShowQuestion(this, R.string.msgConfirmDelRoute, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							DBase.db.delete("RouteLine", "routeID = ?", arg);
							DBase.db.delete("Route", "_id = ?", arg);
							DBase.db.execSQL("UPDATE Route SET edited = ?", new Object[] { 1 }); // sent without it on the next upload
							onUpdateData();
						}
					}, null);
				}
				break;
			case R.id.mnuAddBefore:
				addCust(mi.position);
				break;
			case R.id.mnuAddAfter:
				addCust(mi.position + 1);
				break;
			case R.id.mnuMoveFirst:
				moveLine(mi.position, 0);
				break;
			case R.id.mnuMoveUp:
				moveLine(mi.position, mi.position - 1);
				break;
			case R.id.mnuMoveDown:
				moveLine(mi.position, mi.position + 1);
				break;
			case R.id.mnuMoveLast:
				moveLine(mi.position, list.getListView().getCount() - 1);
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override // the customer picked in ActCustList goes to addPos
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQ_CUST || resultCode != Activity.RESULT_OK || data == null)
			return;
		ContentValues cv = new ContentValues();
		cv.put("routeID", route.id);
		cv.put("custID", data.getIntExtra("custID", -1));
		cv.put("seqNo", 0);
		Long rowid = DBase.db.insert("RouteLine", null, cv);
		ArrayList<Long> arr = loadLines();
		arr.remove(rowid);
		arr.add(Math.min(addPos, arr.size()), rowid);
		saveLines(arr);
	}

	private void addCust(int pos) {
		addPos = pos;
		startActivityForResult(new Intent(getApplicationContext(), ActCustList.class), REQ_CUST);
	}

	private void moveLine(int from, int to) {
		ArrayList<Long> arr = loadLines();
		if (to < 0 || to >= arr.size())
			return;
		arr.add(to, arr.remove(from));
		saveLines(arr);
	}

	// rowids of the route's lines in seqNo order
	private ArrayList<Long> loadLines() {
		ArrayList<Long> arr = new ArrayList<>();
		Cursor set = DBase.db.rawQuery("SELECT rowid FROM RouteLine WHERE routeID = ? ORDER BY seqNo, rowid",
				new String[] { Integer.toString(route.id) });
		for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext())
			arr.add(set.getLong(0));
		set.close();
		return arr;
	}

	// numbers the lines 1..n in this order and re-saves the route (edited=1, sent on the next upload)
	private void saveLines(ArrayList<Long> arr) {
		try {
			for (int i = 0; i < arr.size(); i++)
				DBase.db.execSQL("UPDATE RouteLine SET seqNo = ? WHERE rowid = ?", new Object[] { i + 1, arr.get(i) });
			route.save();
		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDbSave);
		}
		onUpdateData();
	}

	// name dialog for a new or renamed route
	private void editRoute(final Route r) {
		final EditText etName = new EditText(this);
		etName.setSingleLine();
		etName.setText(r.name);
		final AlertDialog dlg = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_edit)
				.setTitle(r.isValid() ? R.string.labelName : R.string.labelAddRoute).setCancelable(true).setView(etName)
				.setPositiveButton(R.string.labelOk, null)
				.setNegativeButton(R.string.labelCancel, null).create();
		dlg.show();
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String s = etName.getText().toString().trim();
				if (TextUtils.isEmpty(s)) {
					GM.ShowError(ActRouteList.this, R.string.errEnterName);
					return;
				}
				r.name = s;
				try {
					r.save();
				} catch (Exception ex) {
					GM.ShowError(ActRouteList.this, ex, R.string.errDbSave);
				}
				dlg.dismiss();
				onUpdateData();
			}
		});
	}

	@Override
	public void onUpdateData() {
		try {
			// close the old cursor
			Cursor set = list.getCursor();
			if (set != null) {
				stopManagingCursor(set);
				if (!set.isClosed()) set.close();
			}

			if (route != null) {
				set = DBase.db.rawQuery("SELECT L.rowid AS _id, L.seqNo AS seqNo,"
						+ " C.name AS custName, C.street AS custStreet, C.city AS custCity"
						+ " FROM RouteLine AS L LEFT OUTER JOIN Customer AS C ON (L.custID = C._id)"
						+ " WHERE L.routeID = ? ORDER BY L.seqNo, L.rowid", new String[] { Integer.toString(route.id) });
				((TextView)findViewById(R.id.tvDate)).setText(GM.formatDate(route.dtRoute));
				((TextView)findViewById(R.id.tvCustCnt)).setText(Integer.toString(set.getCount()));
			} else {
				StringBuilder sb = new StringBuilder("SELECT R._id AS _id, R.name AS name, R.routeDT AS routeDT,"
						+ " (SELECT COUNT(*) FROM RouteLine AS L WHERE L.routeID = R._id) AS custCnt FROM Route AS R");
				String strSort = list.getSqlSort();
				if (strSort != null && strSort.length() > 0)
					sb.append(" ORDER BY ").append(strSort);
				set = DBase.db.rawQuery(sb.toString(), null);
				((TextView)findViewById(R.id.tvRouteCnt)).setText(Integer.toString(set.getCount()));
			}

			// open the new cursor
			startManagingCursor(set);
			list.setCursor(set);
		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDbRead);
		}
	}
}
