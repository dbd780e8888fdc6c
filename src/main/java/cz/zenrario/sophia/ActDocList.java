package cz.zenrario.sophia;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Documents of the HHC: sales documents, historical orders, stock moves and audits.
 * ActVisit passes extra "custID" to show only that customer's documents.
 */
public class ActDocList extends HeaderActivity implements OnHeaderListUpdateDataListener,
		OnHeaderListGetValueListener, OnHeaderListGetColorListener, AdapterView.OnItemClickListener {
	private HeaderList list = null;
	private Spinner spFilter = null;
	private CheckBox chbDateFilter = null;
	private TextView tvDateFrom = null, tvDateTo = null;
	private GregorianCalendar dtFrom = new GregorianCalendar(), dtTo = new GregorianCalendar();
	private int custID = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!DBase.isOpen()) {
			GM.ShowErrorAndFinish(this, R.string.appFinished);
			return;
		}
		setContent(R.layout.doclist, R.string.cmdDocList);
		custID = getIntent().getIntExtra("custID", -1);

		// kind filter; a customer's list starts with its history orders
		ArrayList<SpinnerInt> arrFilter = new ArrayList<>();
		for (int id : new int[]{R.string.filterDocAll, R.string.filterDocTrn, R.string.filterDocHist, R.string.filterDocHistUndeliv, R.string.filterDocStock})
			arrFilter.add(new SpinnerInt(getString(id), id));
		ArrayAdapter<SpinnerInt> adapter = new ArrayAdapter<>(this, R.layout.rowspinner, arrFilter);
		adapter.setDropDownViewResource(R.layout.rowspinner);
		spFilter = (Spinner) findViewById(R.id.spFilter);
		spFilter.setAdapter(adapter);
		spFilter.setSelection(custID == -1 ? 0 : 2);
		spFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onUpdateData();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// date range
		GM.ensureDtFromTo(dtFrom, dtTo);
		chbDateFilter = (CheckBox) findViewById(R.id.chbDateFilter);
		chbDateFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onUpdateData();
			}
		});
		tvDateFrom = (TextView) findViewById(R.id.tvDateFrom);
		tvDateTo = (TextView) findViewById(R.id.tvDateTo);
		tvDateFrom.setOnClickListener(onDateClick);
		tvDateTo.setOnClickListener(onDateClick);
		showDates();

		list = (HeaderList) findViewById(R.id.hdrList);
		ColumnMapping cmDocNo = new ColumnMapping("docNo", 0, R.string.labelDocNo);
		ColumnMapping cmType = new ColumnMapping("", 1, R.string.labelType);
		ColumnMapping cmDtCreate = new ColumnMapping("createDT", 3, R.string.labelDtCreate);
		ColumnMapping cmCustName = new ColumnMapping("custName", 0, R.string.labelCustomer);
		ColumnMapping cmQty = new ColumnMapping("qty", 2, R.string.labelQty);
		ColumnMapping cmTotPrice = new ColumnMapping("totPrice", 2, R.string.labelTotPrice);
		list.availColumns.add(cmDocNo);
		list.availColumns.add(cmType);
		list.availColumns.add(cmDtCreate);
		list.availColumns.add(cmCustName);
		list.availColumns.add(cmQty);
		list.availColumns.add(cmTotPrice);
		list.defaultColumns.add(new Column(cmDocNo, -2, Gravity.LEFT, 20, 0, new Row[]{
				new Row(new Column(cmType, -2, Gravity.TOP | Gravity.LEFT, 12, 0))
		}));
		list.defaultColumns.add(new Column(cmDtCreate, 150, Gravity.RIGHT, 16, 0, new Row[]{
				new Row(new Column(cmCustName, 150, Gravity.RIGHT, 12, 0))
		}));
		list.defaultColumns.add(new Column(cmTotPrice, 120, Gravity.RIGHT, 20, 0, new Row[]{
				new Row(new Column(cmQty, 120, Gravity.RIGHT, 12, 0))
		}));
		list.sortColId = R.string.labelDtCreate;
		list.sortAsc = false;
		list.init();
		onUpdateData();
	}

	private void showDates() {
		tvDateFrom.setText(GM.formatDate(dtFrom));
		tvDateTo.setText(GM.formatDate(dtTo));
	}

	private View.OnClickListener onDateClick = new View.OnClickListener() {
		public void onClick(final View v) {
			GregorianCalendar dt = v == tvDateFrom ? dtFrom : dtTo;
			new DatePickerDialog(ActDocList.this, new OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					GregorianCalendar from = (GregorianCalendar) dtFrom.clone(), to = (GregorianCalendar) dtTo.clone();
					(v == tvDateFrom ? from : to).set(year, monthOfYear, dayOfMonth);
					GM.ensureDtFromTo(from, to);
					if (from.after(to)) {
						GM.ShowError(ActDocList.this, R.string.errDtFromTo);
						return;
					}
					dtFrom = from;
					dtTo = to;
					showDates();
					onUpdateData();
				}
			}, dt.get(GregorianCalendar.YEAR), dt.get(GregorianCalendar.MONTH), dt.get(GregorianCalendar.DATE)).show();
		}
	};

	@Override // a tap opens the same menu as a long press
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		list.getListView().showContextMenuForChild(v);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		Cursor c = list.getCursor();
		if (c == null || !c.moveToPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position))
			return;
		getMenuInflater().inflate(R.menu.doclist, menu);
		boolean isHist = DBase.getInt(c, "docType") == DocType.TrnHist;
		menu.findItem(R.id.mnuNewOrder).setVisible(isHist);
		menu.findItem(R.id.mnuPrint).setVisible(!isHist);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Cursor c = list.getCursor();
		if (!c.moveToPosition(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position))
			return super.onContextItemSelected(item);
		int id = DBase.getInt(c, "_id");
		int type = DBase.getInt(c, "docType");
		boolean isTrn = type >= 0 && type < DocType.TRN_CNT || type == DocType.TrnHist;
		Intent i = null;
		switch (item.getItemId()) {
			case R.id.mnuEdit:
				if (isTrn) {
					i = new Intent(this, ActTrnDoc.class).putExtra("ID", id);
					if (type == DocType.TrnHist)
						i.putExtra("isHist", true);
				} else if (type >= DocType.StockLoad && type <= DocType.StockSugload)
					i = new Intent(this, ActStockDoc.class).putExtra("ID", id);
				else if (type == DocType.AuditNormal || type == DocType.AuditUnload)
					i = new Intent(this, ActStockDoc.class).putExtra("AuditID", id);
				else
					GM.ShowError(this, R.string.errEditDocType);
				break;
			case R.id.mnuNewOrder:
				if (ActVisit.curVisit.isValid())
					i = new Intent(this, ActTrnDoc.class).putExtra("histID", id);
				else
					GM.ShowError(this, R.string.errHistOrder);
				break;
			case R.id.mnuStorno:
				if (isTrn)
					CoTrnDoc.stornoDoc(this, id, type, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							onUpdateData();
						}
					});
				else
					GM.ShowError(this, R.string.errStornoDocType);
				break;
			case R.id.mnuPrint:
				if (type >= 0 && type < DocType.TRN_CNT)
					CoPrint.printTrnDoc(this, type, id);
				else if (type >= DocType.StockLoad && type <= DocType.StockSugload)
					CoPrint.printStockDoc(this, id);
				else if (type == DocType.AuditNormal || type == DocType.AuditUnload)
					CoPrint.printStockAudit(this, id);
				break;
			default:
				return super.onContextItemSelected(item);
		}
		if (i != null)
			startActivityForResult(i, 0);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
			onUpdateData();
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

			// one row per document of every kind; docType 15 = historical order
			ArrayList<String> args = new ArrayList<>();
			StringBuilder sb = new StringBuilder("SELECT D.*, C.name AS custName FROM ("
					+ "SELECT _id, type AS docType, docNo, createDT, custID, totPrice, stornoID, -1 AS orgTrnID,"
					+ " (SELECT SUM(qty) FROM TrnLine WHERE trnID = H._id) AS qty FROM TrnHdr AS H"
					+ " UNION ALL SELECT _id, 15, docNo, createDT, custID, totPrice, -1, orgTrnID,"
					+ " (SELECT SUM(qty) FROM TrnHistLine WHERE hdrID = H._id) FROM TrnHistHdr AS H"
					+ " UNION ALL SELECT _id, type, docNo, createDT, -1, 0, -1, -1,"
					+ " (SELECT SUM(qty) FROM StockMoveLine WHERE smoveID = H._id) FROM StockMoveHdr AS H"
					+ " UNION ALL SELECT _id, type, docNo, createDT, -1, 0, -1, -1,"
					+ " (SELECT SUM(qtyAct) FROM AuditLine WHERE auditID = H._id) FROM AuditHdr AS H"
					+ ") AS D LEFT OUTER JOIN Customer AS C ON (D.custID = C._id) WHERE 1=1");
			switch (((SpinnerInt) spFilter.getSelectedItem()).value) {
				case R.string.filterDocAll: // an order saved here is listed once, without its history copy
					sb.append(" AND D.orgTrnID = -1");
					break;
				case R.string.filterDocTrn:
					sb.append(" AND D.docType < 9");
					break;
				case R.string.filterDocHistUndeliv:
					sb.append(" AND EXISTS (SELECT * FROM TrnHistLine WHERE hdrID = D._id AND qty <> delivQty)");
					// and a history order
				case R.string.filterDocHist:
					sb.append(" AND D.docType = 15");
					break;
				case R.string.filterDocStock:
					sb.append(" AND D.docType BETWEEN 9 AND 13");
					break;
			}
			if (custID != -1) {
				sb.append(" AND D.custID = CAST(? AS INTEGER)");
				args.add(String.valueOf(custID));
			}
			if (chbDateFilter.isChecked()) {
				sb.append(" AND D.createDT BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER)");
				args.add(String.valueOf(DBase.dbTime(dtFrom)));
				args.add(String.valueOf(DBase.dbTime(dtTo)));
			}
			String strSort = list.getSqlSort();
			if (strSort != null && strSort.length() > 0)
				sb.append(String.format(" ORDER BY %s, D.docNo", strSort));

			// open the new cursor
			set = DBase.db.rawQuery(sb.toString(), args.toArray(new String[0]));
			startManagingCursor(set);

			// status bar; a storned document and its storno count, but add nothing
			double qty = 0, totPrice = 0;
			for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
				if (DBase.getInt(set, "stornoID") == -1) {
					qty += DBase.getDouble(set, "qty");
					totPrice += DBase.getDouble(set, "totPrice");
				}
			}
			((TextView) findViewById(R.id.tvDocCnt)).setText(String.valueOf(set.getCount()));
			((TextView) findViewById(R.id.tvLineQty)).setText(GM.formatQty(qty, 0, 2));
			((TextView) findViewById(R.id.tvTotPrice)).setText(GM.formatQty(totPrice));
			list.setCursor(set);
		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDbRead);
		}
	}

	@Override // storned documents and their stornos in red
	public int onGetColor(Object data) {
		Cursor c = (Cursor) data;
		return DBase.getInt(c, "stornoID") != -1 ? Color.RED : 0;
	}

	@Override
	public String onGetValue(TextView view, Object data, ColumnMapping col) {
		Cursor c = (Cursor) data;
		if (col.displayNameId == R.string.labelType)
			return CoApp.getDocName(DBase.getInt(c, "docType"));
		return "";
	}
}
