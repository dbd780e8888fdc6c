/*
 * Activity for viewing or entering a stock document: a load, an unload, or a warehouse audit (full
 * or unloading). Started with an ID or AuditID extra, it loads an existing stock move or audit as
 * read-only. Started with only a Type, it begins an empty editable document. Quantities live in
 * mapLines, keyed by product ID. onEdit changes them through a shared numpad dialog, and getSql
 * and onGetValue feed the product list from them. onOK asks for confirmation before onSaveAndExit
 * writes the lines and adjusts the Store table in one transaction.
 */
package cz.zenrario.sophia;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import java.util.GregorianCalendar;
import java.util.HashMap;

public class ActStockDoc extends ActProdSel implements OnHeaderListGetValueListener {
	/**
	 * -1 marks a document whose header has not been saved yet; onSaveAndExit creates the header
	 * then, and onOK uses it to skip saving an empty new document.
	 */
	int hdrId = -1;
	/**
	 * Document type from DocType; it stays -1 if no Type extra is given or no header row is found,
	 * which makes onCreate stop with an error.
	 */
	int hdrType = -1;
	/**
	 * Time taken when the activity is constructed; it is copied into a new header's dtCreate on
	 * save.
	 */
	GregorianCalendar hdrDate = new GregorianCalendar(); 
	
	/** Mapping of all lines (product ID -> quantity). */
	HashMap<Integer, Double> mapLines = new HashMap<Integer, Double>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without an open database nothing below can load, so the activity closes with an error.
		if (!DBase.isOpen()) {
			GM.ShowErrorAndFinish(this, R.string.appFinished);
			return;
		}
		
		if (getIntent().hasExtra("ID")) {
			// init and initAudit both make the activity read-only; on failure they have already
			// reported the error through GM.ShowErrorAndFinish.
			if (!init(getIntent().getIntExtra("ID", hdrId)))
				return;
		}
		else if (getIntent().hasExtra("AuditID")) {
			if (!initAudit(getIntent().getIntExtra("AuditID", hdrId)))
				return;			
		}
		else
			hdrType = getIntent().getIntExtra("Type", hdrType);
		
		int titleId;
		// This switch also validates the type: an unknown one, including -1 from a missing header,
		// ends the activity.
		switch (hdrType) {
			case DocType.StockLoad:
				titleId = R.string.cmdLoad;
				break;
				
			case DocType.StockUnload:
				titleId = R.string.cmdUnload;
				break;
				
			case DocType.AuditNormal:
				titleId = R.string.cmdAudit;
				break;
				
			case DocType.AuditUnload: 
				titleId = R.string.titleAuditUnload;
				break;

			default:
				GM.ShowErrorAndFinish(this, "Internal ERROR: unknown stock document required!");
				return;
			}
		
		// An unload lists only products in stock anyway, because getSql forces the Store join, so
		// the all-products filter is not offered.
		if (hdrType != DocType.StockUnload)
			mapFilters.put(FILTER_ALL, R.string.filterProdAll);
		mapFilters.put(FILTER_STORE, R.string.filterProdStore);
		mapFilters.put(FILTER_DOC, R.string.filterProdDoc);
		mapFilters.put(FILTER_FULLTEXT, R.string.labelFulltext);

		// Read-only documents pass false as the last argument.
		setContent(R.layout.prodlist, titleId, !bReadOnly);
		
		ColumnMapping cmName = new ColumnMapping("name", 0, R.string.labelName);
		ColumnMapping cmCatalog = new ColumnMapping("signysID", 0, R.string.labelCatalog);
		ColumnMapping cmCode = new ColumnMapping("refID", 0, R.string.labelCode);
		ColumnMapping cmStockQty = new ColumnMapping("stockQty", 2, R.string.labelStockQty);
		// Empty database name: this column has no SQL field, and its text comes from mapLines via
		// onGetValue, which recognises it by its label.
		ColumnMapping cmQty = new ColumnMapping("", 2, R.string.labelQty);
		list.availColumns.add(cmName);
		list.availColumns.add(new ColumnMapping("short", 0, R.string.labelShort));
		list.availColumns.add(cmCatalog);
		list.availColumns.add(cmCode);
		list.availColumns.add(cmQty);
		list.availColumns.add(cmStockQty);
		list.availColumns.add(new ColumnMapping("mainStockQty", 2, R.string.labelMainStockQty));
		list.availColumns.add(new ColumnMapping("workMJ", 0, R.string.labelMJ));
		list.availColumns.add(new ColumnMapping("price", 2, R.string.labelPrice));
		list.availColumns.add(new ColumnMapping("weight", 2, R.string.labelWeight));
		list.defaultColumns.add(new Column(cmName, -2, Gravity.LEFT, 20, 0,			
				new Row[] { new Row(
								new Column(cmCatalog, -2, Gravity.LEFT, 12, 0), 
								new Column(cmCode, 160, Gravity.RIGHT, 12, 0))}
				));
		list.defaultColumns.add(new Column(cmQty, 140, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 22, 0,			
				new Row[] { new Row(new Column(cmStockQty, 140, Gravity.RIGHT, 12, 0)) }
				));
		
		// Columns must be registered before the list is initialised and the first query runs.
		list.init();
		onUpdateData();
	}
	
	/** Initialize document details only.
	 * Only display.
	 * @param hdrId Stock document header ID.
	 * @return Success
	 */
	boolean init(int hdrId) {
		// Existing documents are display-only; onEdit and onOK check this flag.
		bReadOnly = true;
		this.hdrId = hdrId;
		Cursor c = null;
		
		// document
		try {
			// If no header row matches, hdrType keeps its value and onCreate rejects the document.
			c = DBase.db.rawQuery("SELECT type FROM StockMoveHdr WHERE _id=" + hdrId, null);
			if (c.moveToFirst())
				hdrType = DBase.getInt(c, 0); 
			c.close();
		}
		catch (Exception ex) {
			GM.ShowErrorAndFinish(this, ex, R.string.errDocLoad);
			return false;
		}
		finally {
			if (c != null)
				c.close();
		}

		// document details
		try {
			// Each line becomes a mapLines entry keyed by product ID, in base units.
			c = DBase.db.rawQuery("SELECT prodId, qty FROM StockMoveLine WHERE smoveID=" + hdrId, null);
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) 
				mapLines.put(c.getInt(0), c.getDouble(1));
		}
		catch (Exception ex) {
			GM.ShowErrorAndFinish(this, ex, R.string.errDocLoad);
			return false;
		}
		finally {
			if (c != null)
				c.close();
		}

		return true;
	}
	
	/** Initialize warehouse card details only. Method replaces init().
	 * Only display.
	 * @param auditID Card ID.
	 * @return Success
	 */
	boolean initAudit(int auditID) {
		bReadOnly = true;
		// Audit IDs share hdrId with stock documents; the table read depends on which extra
		// started the activity.
		this.hdrId = auditID;
		Cursor c = null;
		
		// document
		try {
			c = DBase.db.rawQuery("SELECT type FROM AuditHdr WHERE _id=" + hdrId, null);
			if (c.moveToFirst())
				hdrType = DBase.getInt(c, 0); 
			c.close();
		}
		catch (Exception ex) {
			GM.ShowErrorAndFinish(this, ex, R.string.errDocLoad);
			return false;
		}
		finally {
			if (c != null)
				c.close();
		}

		// document details
		try {
			// Only the counted quantity (qtyAct) is shown; the expected quantity stored with the
			// line is not loaded.
			c = DBase.db.rawQuery("SELECT prodId, qtyAct FROM AuditLine WHERE auditID=" + hdrId, null);
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) 
				mapLines.put(c.getInt(0), c.getDouble(1));
		}
		catch (Exception ex) {
			GM.ShowErrorAndFinish(this, ex, R.string.errDocLoad);
			return false;
		}
		finally {
			if (c != null)
				c.close();
		}

		return true;
	}

	@Override
	protected String getSql(String codePart) {
		// A non-empty code means a barcode lookup, which ignores the selected filter and uses
		// FILTER_ALL.
		boolean forScanner = !TextUtils.isEmpty(codePart);
		int filterId = forScanner ? FILTER_ALL : getSelFilterId();
		// there isn't WHERE part
		boolean whereUsed = false;
		
		StringBuilder result = new StringBuilder();
		// Store quantity and main stock are divided by qtyInWorkMJ to show work units, while price
		// and weight are multiplied to give per-work-unit values; e.g. qtyInWorkMJ 6 and Store.qty
		// 24 show stockQty 4.
		result.append("SELECT P._id AS _id, P.name, P.short, P.signysID, P.refID, P.workMJ, P.qtyInWorkMJ, P.mainStockQty/P.qtyInWorkMJ as mainStockQty, P.price*P.qtyInWorkMJ as price, P.weight*P.qtyInWorkMJ as weight, Store.qty/P.qtyInWorkMJ AS stockQty FROM Product AS P");

		// filter - header products
		if (filterId == FILTER_DOC) {
			// ProdHlp is refilled on every query with the document's products that have a non-zero
			// quantity, so the inner join below shows just this document's lines; the transaction
			// keeps the delete and inserts together.
			try {
				ContentValues cv = new ContentValues();
				DBase.db.beginTransaction();
				DBase.db.execSQL("DELETE FROM ProdHlp");
				for (Integer prodID : mapLines.keySet()) {
					double qty = mapLines.get(prodID);
					if (qty != 0) {
						cv.put("prodID", prodID);
						DBase.db.insertOrThrow("ProdHlp", null, cv);
					}					
				}
				DBase.db.setTransactionSuccessful();
			}									
			finally {
				try {
					DBase.db.endTransaction();
				}
				catch (Exception ex) { }
			}

			result.append(" INNER JOIN ProdHlp ON (P._id = ProdHlp.prodID)");
			// The left join keeps document products that have no stock row; their stockQty is then
			// NULL.
			result.append(" LEFT OUTER JOIN Store ON (P._id = Store.ProdID)");
		}
		else if (filterId == FILTER_STORE || hdrType == DocType.StockUnload) {
			// Only products in stock.
			result.append(" INNER JOIN Store ON (P._id = Store.ProdID AND Store.qty>0)");
		}
		else
			result.append(" LEFT OUTER JOIN Store ON (P._id = Store.prodID)");

		// filter
		if (filterId >= 0) {
			// Filter group.
			result.append(whereUsed ? " AND" : " WHERE");
			// A non-negative filter ID is used as a product group ID.
			whereUsed = true;
			result.append(String.format(" P.grpID = %d", filterId));
		}
		else if (filterId == FILTER_FULLTEXT && !TextUtils.isEmpty(filterFullText)) {
			// Full-text search applies to the column the list offers for searching; without one,
			// the filter adds no condition.
			ColumnMapping col = list.getSearchColumn();
			if (col != null && !TextUtils.isEmpty(col.dbName)) {
				String colDiacr = null;
				// The name column is searched through nameDiacr, with diacritics also stripped
				// from the search text, so accented and plain spellings match.
				if (col.dbName.equalsIgnoreCase("name"))
					colDiacr = "nameDiacr";
				
				result.append(whereUsed ? " AND" : " WHERE");
				whereUsed = true;
				// The text is wrapped in % for a substring match and single quotes are doubled;
				// e.g. O'Neil becomes LIKE '%O''Neil%'.
				result.append(String.format(" %s LIKE '%%%s%%'", colDiacr == null ? col.dbName : colDiacr, (colDiacr == null ? filterFullText : GM.removeDiacritics(filterFullText)).replace("'", "''")));
			}
		}
		
		if (forScanner) {
			result.append(whereUsed ? " AND" : " WHERE");
			// The code is used as the LIKE pattern without added wildcards, so it matches the
			// whole barcode unless it contains its own.
			result.append(String.format(" P.barCode LIKE '%s'", codePart.replace("'", "''")));
		}

		// Sorting follows the list's current sort columns; with none, the order is left to the
		// database.
		String order = list.getSqlSort();
		if (order != null && order.length() > 0)
			result.append(String.format(" ORDER BY %s", order));
		
		return result.toString();
	}

	@Override
	public String onGetValue(TextView view, Object data, ColumnMapping col) {
		String result = "";
		try {
			Cursor c = (Cursor)data;
			
			// Only the quantity column is computed here; for any other column the method returns
			// an empty string.
			switch (col.displayNameId) {
				case R.string.labelQty:
					// The quantity is converted from base units to work units; e.g. 24 with
					// qtyInWorkMJ 6 shows 4. Products not in the document show a dash.
					int prodId = DBase.getInt(c, "_id");
					// Show quantity only if product is in quantity list, converted to work units.
					if (mapLines.containsKey(prodId))
						result = GM.formatQty(mapLines.get(prodId) / DBase.getInt(c, "qtyInWorkMJ"));
					else
						result = "-";
					break;				
			}
		}
		catch (Exception ex) {
			// A read error is reported and the cell is left empty.
			GM.ShowError(this, ex, R.string.errDbRead);
		}
		
		return result;		
	}

	/** Current dialog for editing or entering quantity.
	 * Must be created on first usage. */
	DlgNumpad numPad = null;
	
	@Override
	protected void onEdit(final int prodId, final boolean fromScanner, final double initQty) {
		// Read-only documents ignore edits.
		if (bReadOnly)
			return;
		
		// The dialog and its Product are created once and reused; prod.load below refills the
		// product for each edit.
		if (numPad == null) {
			numPad = new DlgNumpad(ActStockDoc.this, null);
			numPad.prod = new Product();
		}
		
		// The listener is replaced on every edit so that it captures this call's prodId and
		// fromScanner.
		numPad.okListener = new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean newLine = !mapLines.containsKey(prodId);
				double prevQty = newLine ? 0 : mapLines.get(prodId);
				// A scan adds the entered amount to the existing line, while a manual edit
				// replaces it; e.g. a line of 6 plus a scan of 6 gives 12.
				double qty = ((DlgNumpad)dialog).qty;
				
				// Accumulate quantity for the barcode scanner.  
				if (fromScanner)
					qty += prevQty;

				// An unchanged quantity needs no update or refresh.
				if (prevQty != qty) {
					// unload and quantity changed
					if (hdrType == DocType.StockUnload) {
						// avoid to removing more products than exists in stock
						double storeQty = 0;
						Cursor c = null;
						try {
							c = DBase.db.rawQuery("SELECT qty FROM Store WHERE prodID = " + prodId, null);
							if (c.moveToFirst())
								storeQty = c.getDouble(0);
						}
						catch (Exception ex) {
							GM.ShowError(ActStockDoc.this, ex, R.string.errDbRead);
						}
						finally {
							try {
								if (c != null)
									c.close();
							}
							catch (Exception ex) { }
						}

						if (qty > storeQty) {
							qty = storeQty;
							// The maximum is shown in work units.
							GM.ShowInfo(ActStockDoc.this, String.format("%s %s", getString(R.string.msgMaxQty), GM.formatQty(storeQty / ((DlgNumpad)dialog).prod.qtyInWorkMJ)));
						}
					}
					
					// bModified tells onOK there is something to save; a quantity of zero removes
					// the line, so mapLines holds no zero entries.
					bModified = true;
					
					// set quantity
					if (qty == 0)
						mapLines.remove(prodId);
					else
						mapLines.put(prodId, qty);
					
					int filterId = getSelFilterId();
					
					// after a scan switch to the document products filter
					if (fromScanner && filterId != FILTER_DOC && filterId != FILTER_LAST) {
						for(int i = 0; i < spFilter.getCount(); i++) {
							if (((SpinnerInt)spFilter.getItemAtPosition(i)).value == FILTER_DOC) {
								spFilter.setSelection(i);
								break;
							}
						}
						return;
					}

					// reload data when the set of shown products may change, otherwise only refresh list
					if (filterId == FILTER_LAST || (filterId == FILTER_DOC && (prevQty == 0 || qty == 0)))
						onUpdateData();
					else
						list.getListView().invalidateViews();
				}				
			}
		};
		
		// The dialog value is in base units. A manual edit offers the current line quantity, or
		// one work unit for a new line; e.g. a scan with initQty 0 and qtyInWorkMJ 6 preloads 6.
		try {
			// load product from database
			numPad.prod.load(prodId);
			// a scan preloads one work unit (or the scanned weight), which is added to the line
			if (fromScanner)
				numPad.qty = (initQty == 0 ? 1 : initQty) * numPad.prod.qtyInWorkMJ;
			else
				numPad.qty = mapLines.containsKey(prodId) ? mapLines.get(prodId) : numPad.prod.qtyInWorkMJ;
		}
		catch (Exception ex) {
			// If loading the product fails, the dialog is not shown and nothing changes.
			GM.ShowError(this, ex, R.string.errDbRead);
			return;  			
		}
		
		numPad.show();
	}
	
	@Override
	protected void onOK() {
		// Nothing is saved for a read-only, unmodified, or new empty document; the activity just
		// closes.
		if (bReadOnly || !bModified || (hdrId == -1 && mapLines.size() < 1)) {
			finish();
			return;
		}
		
		// Each type has its own confirmation text; any other type keeps the generic one.
		int msgId = R.string.msgConfirm;
		switch (hdrType) {
			case DocType.StockLoad:
				msgId = R.string.msgConfirmLoad;
				break;
				
			case DocType.StockUnload:
				msgId = R.string.msgConfirmUnload;
				break;
				
			case DocType.AuditNormal:
				msgId = R.string.msgConfirmAudit;
				break;
				
			case DocType.AuditUnload:
				msgId = R.string.msgConfirmAuditUnload;
				break;
				
			case DocType.StockSugload:
				msgId = R.string.msgConfirmSugload;
				break;
		}		
		
		// Saving happens only if the user confirms, through onSaveAndExit.
		GM.ShowQuestion(this, msgId, onSaveAndExit, null);
	}
	
	/** Saves the document and closes the activity. */
	private DialogInterface.OnClickListener onSaveAndExit = new DialogInterface.OnClickListener() {			
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The header ID is remembered so a failed save can restore it, letting a retry start
			// from the same header state.
			int prevHdrID = hdrId;
			Cursor c = null;
			try {
				ContentValues cv = new ContentValues();
				
				// Header, lines and Store changes are committed together; any exception skips
				// setTransactionSuccessful, so endTransaction rolls everything back.
				DBase.db.beginTransaction();

				// Audits record expected and counted quantities. A full audit then makes Store
				// equal the count and deletes zeroed rows, while an unloading audit removes all
				// stock.
				if (hdrType == DocType.AuditNormal || hdrType == DocType.AuditUnload) {
					// A new audit gets its header first so its lines can reference the ID.
					if (hdrId == -1) {
						StockAuditHdr hdr = new StockAuditHdr();
						hdr.type = hdrType;
						hdr.dtCreate.setTimeInMillis(hdrDate.getTimeInMillis());
						hdr.save(ActStockDoc.this);
						hdrId = hdr.id;			
					}
					
					// delete details
					DBase.db.execSQL("DELETE From AuditLine WHERE auditID=" + hdrId);
					
					// We view Store as expected quantities; the lines not in Store are left in restLines.
					HashMap<Integer, Double> restLines = new HashMap<Integer, Double>(mapLines);
					// Each product with non-zero stock gets an audit line: expected is the Store
					// quantity, actual is the count or 0. restLines then keeps only counted
					// products not found here. E.g. Store {A:5, B:3} and counted {A:4, C:2} give
					// lines A 5/4, B 3/0, and C 0/2 from restLines.
					c = DBase.db.rawQuery("SELECT prodID, qty FROM Store WHERE qty<>0", null);
					for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
						int prodId = DBase.getInt(c, 0);
						double qtyExp = DBase.getDouble(c, 1);
						double qtyAct;
					
						if (mapLines.containsKey(prodId))
							qtyAct = mapLines.get(prodId);
						else
							qtyAct = 0;

						restLines.remove(prodId);
							
						cv.clear();
						cv.put("auditID", hdrId);
						cv.put("prodID", prodId);
						cv.put("qtyExp", qtyExp);
						cv.put("qtyAct", qtyAct);
						DBase.db.insertOrThrow("AuditLine", null, cv);
						
						// A full audit sets Store to the count, so in the example A becomes 4 and
						// B becomes 0, to be deleted after the loops.
						if (qtyExp != qtyAct && hdrType == DocType.AuditNormal) {
							// Update store in case of complete warehouse card only.
							cv.clear();
							cv.put("prodID", prodId);
							cv.put("qty", qtyAct);
							DBase.db.update("Store", cv, "prodID=?", new String[] { Long.toString(prodId) });
						}							
					}
					
					// Counted products without a non-zero Store row are expected at zero.
					double qtyExp = 0;
					for (Integer prodId : restLines.keySet()) {
						double qtyAct = restLines.get(prodId);
						
						cv.clear();
						cv.put("auditID", hdrId);
						cv.put("prodID", prodId);
						cv.put("qtyExp", qtyExp);
						cv.put("qtyAct", qtyAct);
						DBase.db.insertOrThrow("AuditLine", null, cv);

						// A full audit inserts them into Store, so in the example C gets 2.
						if (qtyExp != qtyAct && hdrType == DocType.AuditNormal) {
							// Insert store in case of complete warehouse card only.
							cv.clear();
							cv.put("prodID", prodId);
							cv.put("qty", qtyAct);
							DBase.db.insertOrThrow("Store", null, cv);
						}							
					}

					// Complete warehouse card: drop emptied stock rows.
					if (hdrType == DocType.AuditNormal)
						DBase.db.execSQL("DELETE FROM Store WHERE qty = 0");
					else
						// Remove all stock from warehouse.  
						DBase.db.execSQL("DELETE FROM Store");
				}
				else {
					// create header
					if (hdrId == -1) {
						// A new stock document gets its header first so its lines can reference
						// the ID.
						StockDocHdr hdr = new StockDocHdr();
						hdr.type = hdrType;
						hdr.dtCreate.setTimeInMillis(hdrDate.getTimeInMillis());
						hdr.save(ActStockDoc.this);
						hdrId = hdr.id;			
					}
					
					// delete details
					DBase.db.execSQL("DELETE From StockMoveLine WHERE smoveID=" + hdrId);
					
					// Lines are rewritten from mapLines, and each line moves Store: a load adds,
					// an unload subtracts, and a product without a Store row gets a new row with
					// the line quantity. E.g. Store 10 with an unload of 4 gives 6.
					for (Integer prodID : mapLines.keySet()) {
						double qty = mapLines.get(prodID);
						
						cv.clear();
						cv.put("smoveID", hdrId);
						cv.put("prodID", prodID);
						cv.put("qty", qty);
						DBase.db.insertOrThrow("StockMoveLine", null, cv);
						
						// register in warehouse
						cv.clear();
						cv.put("prodID", prodID);
						cv.put("qty", qty);
						// A new cursor is opened for each product and closed at the end of its
						// iteration; if an exception interrupts, the finally block closes the last
						// one.
						c = DBase.db.rawQuery("SELECT qty FROM Store WHERE prodID = " + prodID, null);
						if (!c.moveToFirst())
							DBase.db.insertOrThrow("Store", null, cv);
						else {
							if (hdrType == DocType.StockUnload)
								cv.put("qty", c.getDouble(0) - qty);
							else
								cv.put("qty", c.getDouble(0) + qty);
							DBase.db.update("Store", cv, "prodID=?", new String[] { Long.toString(prodID) });
						}
						c.close();
					}
				}

				DBase.db.setTransactionSuccessful();
			}
			catch (Exception ex) {
				// The transaction is rolled back, so the header ID reverts and the activity stays
				// open for another try.
				hdrId = prevHdrID;
				GM.ShowError(ActStockDoc.this, ex, R.string.errDocSave);
				return;
			}
			finally {
				try {
					DBase.db.endTransaction();
				}
				catch (Exception ex) {	}
				
				if (c != null)
					try {
						c.close();
					}
					catch (Exception ex) { }
			}

			// The saved header ID is passed on as PrnID through the intent before the parent's
			// onOK handling.
			getIntent().putExtra("PrnID", hdrId);
			ActStockDoc.super.onOK();
		}
	};
}
