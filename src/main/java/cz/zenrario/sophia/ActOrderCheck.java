/*
 * Runs an order-check screen where the user enters actual quantities for OrderCheckLine rows,
 * optionally limited to one driver given by the "driverID" extra. On creation the lines that
 * already hold a non-zero qtyAct are loaded into mapLines, keyed by line id. The same ids are
 * written into the ProdHlp table so SQL can tell checked lines from unchecked ones. getSql builds
 * the list query from the chosen filter, onEdit's OK handler keeps mapLines and ProdHlp in step,
 * and onGetValue reads the shown quantities from mapLines. onOK writes back, in one transaction,
 * only the lines whose qty differs from prevQty.
 */
package cz.zenrario.sophia;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import java.util.HashMap;

public class ActOrderCheck extends ActProdSel implements OnHeaderListGetValueListener {
	private String driverID;

	DlgOrderCheckLine dlgLine = null;
	/**
	 * Holds lines keyed by OrderCheckLine._id. A line whose qty and prevQty are both zero after an
	 * edit is removed, so the map holds loaded lines and lines the user has set.
	 */
	private HashMap<Integer,OrderCheckLine> mapLines = new HashMap<Integer,OrderCheckLine>();
	/**
	 * Is true from onEdit until the line dialog is dismissed. onBarCode uses it to send scans to
	 * the dialog instead of the product search.
	 */
	private boolean dlgLineOn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// An empty driverID means all drivers: there is no header join here and no driver
		// condition in getSql.
		driverID = getIntent().hasExtra("driverID") ? getIntent().getStringExtra("driverID") : "";
		
		Cursor set = null;
		try {
			String s = "SELECT OL.* FROM OrderCheckLine AS OL";
			// The driver text goes into LIKE with single quotes doubled, so it stays one SQL
			// string literal.
			if (!TextUtils.isEmpty(driverID))
				s += String.format(" INNER JOIN OrderCheckHdr AS OH ON (OH._id = OL.orderID AND OH.driver LIKE '%s')", driverID.replace("'", "''"));
			// Only lines that already have an actual quantity count as checked at start.
			s += " WHERE OL.qtyAct<>0";
			set = DBase.db.rawQuery(s, null);
			for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
				OrderCheckLine line = new OrderCheckLine(set);

				mapLines.put(DBase.getInt(set, "_id"), line);
			}
		} catch (Exception ex) {
			GM.ShowErrorAndFinish(this, ex, R.string.errDocLoad);
			return;
		} finally {
			if (set != null) try {set.close();} catch (Exception ex) {}
		}

		//Create helper table for fast checked products selection
		final String PROD_HLP					= "ProdHlp"				;//Helper table for fast products selection
		final String FLD_PROD_ID				= "prodId"				;//Product ID

		//Fill helper table with already checked lines
		try {
			// ProdHlp is cleared and refilled in one transaction. A failure rolls it back and
			// closes the screen.
			DBase.db.beginTransaction(); 	//Start the transaction		
			//Clear old content
			DBase.db.execSQL("DELETE FROM " + PROD_HLP);
			//Add records
			if (mapLines.size() > 0) {
				ContentValues cv = new ContentValues();
				for (int lineId: mapLines.keySet()) {
					// Although the column is named prodId, the value stored is the line id, which
					// matches the OL._id = ProdHlp.prodID join in getSql.
					cv.put(FLD_PROD_ID, lineId);
					DBase.db.insertOrThrow(PROD_HLP, null, cv);
				}
			}
			DBase.db.setTransactionSuccessful(); //Committing changes (transaction ended)				
		} catch (Exception ex) {
			GM.ShowErrorAndFinish(this, ex, R.string.errDbSave);
			return;
		} finally {
			DBase.db.endTransaction();
		}
		
		mapFilters.put(FILTER_ALL, R.string.filterProdAll);
		// -2 and -5 are the checked and unchecked filter ids that getSql and the OK handler in
		// onEdit test for.
		mapFilters.put(-2, R.string.filterChecked);
		mapFilters.put(-5, R.string.filterUnchecked);
		mapFilters.put(FILTER_FULLTEXT, R.string.labelFulltext);	
		iniFilter = FILTER_ALL;
		setContent(R.layout.ordercheck, R.string.cmdOrderCheck, !bReadOnly);
		if (!TextUtils.isEmpty(driverID))
			setTitle(String.format("%s-%s", getString(R.string.cmdOrderCheck), driverID));

		list.setupSuffix = "Hist";
		//Setup list columns
		ColumnMapping cmDriverID = new ColumnMapping("driver", 0, R.string.labelDriverId);
		ColumnMapping cmName = new ColumnMapping("prodName", 0, R.string.labelName);
		ColumnMapping cmCatalog = new ColumnMapping("signysID", 0, R.string.labelCatalog);
		ColumnMapping cmCode = new ColumnMapping("refID", 0, R.string.labelCode);
		// The quantity columns have no database field; onGetValue fills them by displayNameId.
		ColumnMapping cmQty = new ColumnMapping("", 2, R.string.labelQty);
		ColumnMapping cmExpQty = new ColumnMapping("", 2, R.string.labelExpQty);
		ColumnMapping cmCustName = new ColumnMapping("custName", 0, R.string.labelCustomer);
		ColumnMapping cmCustName2 = new ColumnMapping("custName2", 0, R.string.labelName2);
		ColumnMapping cmCustCity = new ColumnMapping("custCity", 0, R.string.labelCity);
		ColumnMapping cmCustStreet = new ColumnMapping("custStreet", 0, R.string.labelStreet);
		
		list.availColumns.add(cmDriverID);
		list.availColumns.add(cmName);
		list.availColumns.add(new ColumnMapping("short", 0, R.string.labelShort));
		list.availColumns.add(new ColumnMapping("barCode", 0, R.string.labelBarcode));
		list.availColumns.add(cmCatalog);
		list.availColumns.add(cmCode);
		list.availColumns.add(cmQty);
		list.availColumns.add(cmExpQty);
		list.availColumns.add(new ColumnMapping("MJ", 0, R.string.labelMJ));
		list.availColumns.add(new ColumnMapping("weight", 2, R.string.labelWeight));
		list.availColumns.add(cmCustName);
		list.availColumns.add(cmCustName2);
		list.availColumns.add(cmCustCity);
		list.availColumns.add(cmCustStreet);
		
		list.defaultColumns.add(new Column( 
				cmName, -2, Gravity.LEFT, 20, 0, Color.rgb(0xFF, 0xFF, 0xC0),
				new Row[] {
						new Row(new Column(cmCustName, -2, Gravity.LEFT, 12, 0))
					,	new Row(new Column(cmCustStreet, -2, Gravity.LEFT, 12, 0),
								new Column(cmCustCity, 120, Gravity.RIGHT, 12, 1)
						)
				})
		);
		list.defaultColumns.add(new Column(cmQty, 140, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 22, 0,
				new Row[] {new Row(new Column(cmExpQty, 140, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 16, 0))
				})
		);

		list.init();

		onUpdateData();
	}

	@Override
	protected void onDetail(int id) {
		//Show detail of the product on the chosen line
		Cursor set = null;
		try {
			// The id is a line id, so the product is found through its OrderCheckLine row.
			String s = String.format("SELECT P.* FROM Product AS P INNER JOIN OrderCheckLine AS OL ON (OL.prodID = P._id AND OL._id = %d)", id);
			set = DBase.db.rawQuery(s, null);
			if (!set.moveToFirst()) {
				GM.ShowError(this, "Internal ERROR: detail required for unknown product!");
				return;
			}
			new DlgProdDetail(this, new Product(set)).show();
		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDbRead);
		} finally {
			try {if (set != null && !set.isClosed()) set.close();} catch (Exception ex) {}
		}
	}

	@Override
	protected void onBarCode(String bc) {
		// While the line dialog is active, a scan goes to the dialog's onEdit if the dialog is
		// showing and is dropped otherwise.
		if (!dlgLineOn)
			super.onBarCode(bc);
		else if (dlgLine.isShowing())
			dlgLine.onEdit(bc);
	}

	@Override
	protected void onEdit(final int id, final boolean fromScanner, final double initQty) {
		//Show edit line dialog for the chosen product
		dlgLineOn = true;
		// The dialog is created once and reused. Only its line id, OK listener and starting qty
		// change on each call.
		if (dlgLine == null) {
			dlgLine = new DlgOrderCheckLine(this, null);
			dlgLine.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					dlgLineOn = false;
				}
			});
		}

		dlgLine.orderCheckLineID = id;
		dlgLine.okListener = new HeaderDialog.OKListener() {
			@Override
			public boolean onOK() {
				//Accept changed line
				OrderCheckLine line = mapLines.get(id);
				boolean isNewLine = (line == null);
				// A new line with zero quantity adds nothing, and an unchanged quantity needs no
				// write, so in both cases the dialog just closes.
				if (isNewLine) { 
					//This is new line - insert only non-zero quantity
					if (dlgLine.qty == 0) 
						return true;
					line = new OrderCheckLine();
					mapLines.put(id, line);
				} else {
					if (line.qty == dlgLine.qty) {
						//Qty unchanged, just exit dialog
						return true;
					}
				}
				bModified = true;
				// This is captured before qty is overwritten, because the old and new values
				// together show whether the line moved between checked and unchecked.
				boolean wasZero = (line.qty == 0);
				//Update line
				line.qty = GM.round(dlgLine.qty, 3);
				//If both previous and current quantities are zeros, remove line from the map
				if (line.qty == 0 && line.prevQty == 0) 
					mapLines.remove(id);

				// ProdHlp changes only when qty crosses zero. For example, 0 to 2 inserts the id
				// and 2 to 0 deletes it, while 2 to 3 leaves ProdHlp alone.
				if (wasZero || line.qty == 0) {
					//Add id into hlp table or remove it from there
					try {
						if (line.qty == 0)
							DBase.db.execSQL(String.format("DELETE FROM ProdHlp WHERE prodId=%d", id));
						else {
							ContentValues cv = new ContentValues();
							cv.put("prodId", id);
							DBase.db.insertOrThrow("ProdHlp", null, cv);
						}
					} catch (Exception ex) {
						// The error is shown, but the dialog still closes and the new qty stays in
						// mapLines.
						GM.ShowError(ActOrderCheck.this, R.string.errDbSave);
					}
				}
				//Determine current profuct filter 
				int filterId = getSelFilterId();
				// A scan-driven edit switches the spinner to the checked filter unless a checked,
				// unchecked or last filter is already selected. The method returns right after
				// setSelection without redrawing here, and if no spinner entry has value -2 it
				// returns with no redraw at all.
				if (fromScanner && 
						filterId != -2 && filterId != -5 && filterId != FILTER_LAST) {
					//Find checked items and apply this filter sandby
					for (int i=0; i<spFilter.getCount(); i++) {
						SpinnerInt si = (SpinnerInt)spFilter.getItemAtPosition(i);
						if (si.value == -2) {
							spFilter.setSelection(i); 
							return true;
						}
					}
				}
				else {
					//Redraw list
					if (filterId == FILTER_LAST || (
								(filterId == -2 || filterId == -5) && 
								(wasZero || line.qty == 0) 
								)
						)
						onUpdateData();
					else {
						// A full reload runs for the last filter, or when a checked or unchecked
						// list gains or loses this line. Otherwise membership is unchanged, so
						// only the quantity cells need repainting from mapLines.
						list.getListView().invalidateViews();
					}
				}

				return true;
			}
		};

		//Obtain current data
		OrderCheckLine prevLine = mapLines.get(id);
		// The dialog starts from the in-memory qty, or from 0 for a line not yet in mapLines.
		dlgLine.qty = prevLine == null ? 0 : prevLine.qty;
		dlgLine.show();
	}

	@Override
	protected void onOK() {
		//Accept document if not open in read-only mode
		if (bReadOnly || !bModified || mapLines.size() < 1) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			Cursor set = null;
			try {
				ContentValues cv = new ContentValues(); 	//Contetnt values for insert and update
				DBase.db.beginTransaction(); 				//Start the transaction				
				for (int lineId: mapLines.keySet()) {
					OrderCheckLine line = mapLines.get(lineId);
					if (line.qty == line.prevQty)
						continue;
					cv.put("qtyAct", line.qty);
					// An update that hits no row throws, which skips setTransactionSuccessful.
					// endTransaction then rolls back every update, and the activity stays open.
					if (DBase.db.update("OrderCheckLine", cv, "_id=?", new String[] {Long.toString(lineId)}) < 1)
						throw new Exception("Updating record in OrderCheckLine failed!");; 	
				}
				DBase.db.setTransactionSuccessful(); 		//Marks changes as committed
			} catch (Exception ex) {
				GM.ShowError(this, ex, R.string.errDocSave);
				return;
			} finally {
				try {DBase.db.endTransaction();} catch (Exception ex) {}
				try {if (set != null) set.close();} catch (Exception ex){}
			}

			// The base onOK runs only after a committed save.
			super.onOK();		
		}
	}
	
	@Override
	protected String getSql(String param) {
		//Build cursor select statement for data obtaining 
		boolean forScanner = !TextUtils.isEmpty(param);
		// A non-empty param is a scanned bar code. The query then ignores the selected filter and
		// uses FILTER_ALL plus a bar code condition.
		int filterId = forScanner ? FILTER_ALL : getSelFilterId();
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT OL._id AS _id");			
		sb.append(", P.name as prodName, P.short, P.signysID, P.refID, P.MJ, P.weight, P.barCode, OL._id as lineID, OL.qtyExp" +
				", OH.driver, C.name as custName" +
				", C.name2 as custName2, C.street as custStreet, C.city as custCity");
		sb.append(" FROM Product AS P" +
				" INNER JOIN OrderCheckLine AS OL ON (P._id = OL.prodID)" +
				" INNER JOIN OrderCheckHdr AS OH ON (OH._id = OL.orderID)" +
				" LEFT OUTER JOIN Customer AS C ON (C._id = OH.custID)");
		// Tracks whether WHERE has been written yet; each later condition appends AND instead.
		boolean bFirstPar = true;
		switch (filterId) {
		case -2: //Only checked
		case -5: { //Only unchecked
			// A left join on ProdHlp: a matching id means the line is checked, and NULL means
			// unchecked.
			sb.append(" LEFT OUTER JOIN ProdHlp ON (OL._id = ProdHlp.prodID)");
			sb.append(bFirstPar ? " WHERE" : " AND"); bFirstPar = false;
			sb.append(" ProdHlp.prodID");
			if (filterId == -2)
				sb.append(" IS NOT NULL");
			else
				sb.append(" IS NULL");				
		} break;
		default: 
			if (filterId == FILTER_FULLTEXT && !TextUtils.isEmpty(filterFullText)) {
				//Full text filter
				ColumnMapping col = list.getSearchColumn();
				if (col != null && !TextUtils.isEmpty(col.dbName)) {
					// For the product name, customer name and name2, the search uses the Diacr
					// columns and strips diacritics from the typed text. Other columns are matched
					// against their stored text.
					String colDiacr = null;
					if (col.dbName.equalsIgnoreCase("prodName"))
						colDiacr = "P.nameDiacr";
					else if (col.dbName.equalsIgnoreCase("custName"))
						colDiacr = "C.nameDiacr";
					else if (col.dbName.equalsIgnoreCase("custName2"))
						colDiacr = "C.name2Diacr";
					
					sb.append(bFirstPar ? " WHERE" : " AND"); bFirstPar = false;
					// Each %% yields a literal %, so the text matches anywhere in the column.
					sb.append(String.format(" %s LIKE '%%%s%%'", colDiacr == null ? col.dbName : colDiacr, (colDiacr == null ? filterFullText : GM.removeDiacritics(filterFullText)).replace("'", "''")));
				}
			}
		}
		// Non-negative filter ids are product group ids; the negative ones are the special
		// filters.
		if (filterId >= 0) {
			//Single group
			sb.append(bFirstPar ? " WHERE" : " AND"); bFirstPar = false;
			sb.append(" P.grpID=" + filterId);
		}
		if (forScanner) {
			//Add bar code filter
			sb.append(bFirstPar ? " WHERE" : " AND"); bFirstPar = false;
			// No wildcards are added around the bar code, so it must match the whole P.barCode
			// value.
			sb.append(String.format(" P.barCode LIKE '%s'", param.replace("'", "''")));
		}
	    if (!TextUtils.isEmpty(driverID)) {
	        //Add filter for driver id
	    	sb.append(bFirstPar ? " WHERE" : " AND"); bFirstPar = false;
			sb.append(String.format(" OH.driver LIKE '%s'", driverID.replace("'", "''")));
	    }
	    //Add ordering
	    String strSort = list.getSqlSort();
	    if (strSort != null && strSort.length() > 0)
	    	sb.append(String.format(" ORDER BY %s", strSort));
	    
	    return sb.toString();
	}

	@Override
	public String onGetValue(TextView view, Object data, ColumnMapping col) {
		Cursor c = null;
		String s = "";
		try {
			c = (Cursor)data;
			switch (col.displayNameId) {
			case R.string.labelQty: {
				// Shows "-" for a line missing from mapLines or with zero qty, otherwise the qty
				// with 3 decimals.
				OrderCheckLine ln = mapLines.get(DBase.getInt(c, "_id"));
				if (ln == null || ln.qty == 0.0)
					s = "-";
				else
					s = GM.formatQty(ln.qty, 3);
			} break;
			case R.string.labelExpQty:
				s = GM.formatQty(DBase.getDouble(c, "qtyExp"), 3); break;
			}
		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDataRead);					
		}
		return s;
	}
}
