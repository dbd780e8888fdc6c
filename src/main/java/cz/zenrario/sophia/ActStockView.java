/*
 * Lists every product with its van stock and main stock quantities, both converted to work units,
 * and prints the stock status after a confirmation question. onCreate registers the filters and
 * the available and default columns, then calls list.init and onUpdateData. getSql returns the
 * query text for the chosen filter, fulltext text, scanned code and sort, and leaves the query's
 * parameters in sqlArgs, so the two are read together. onEdit is empty, so a tap or a scan changes
 * no data.
 */
package cz.zenrario.sophia;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

/** Read-only van stock overview (van and main stock per product) with printing of the stock status. */
public class ActStockView extends ActProdSel {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Stops before any view is built when the database is closed; the return keeps the rest of
		// onCreate from running on a finishing activity.
		if (!DBase.isOpen()) {
			GM.ShowErrorAndFinish(this, R.string.appFinished);
			return;
		}
		
		// The filter map pairs each filter id with the string resource of its label.
		mapFilters.put(FILTER_ALL, R.string.filterProdAll);
		mapFilters.put(FILTER_STORE, R.string.filterProdStore);
		mapFilters.put(FILTER_FULLTEXT, R.string.labelFulltext);

		setContent(R.layout.prodlist, R.string.cmdStockView, false);
		// The header button only asks the question; printing runs from the positive answer, and
		// the null negative listener just closes the question.
		addHeaderButton(R.drawable.doc, new View.OnClickListener() {
			public void onClick(View v) {
				GM.ShowQuestion(ActStockView.this, R.string.prnConfirmStockView, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CoPrint.printStockView(ActStockView.this);
					}
				}, null);
			}
		});
		
		ColumnMapping cmName = new ColumnMapping("name", 0, R.string.labelName);
		ColumnMapping cmCatalog = new ColumnMapping("signysID", 0, R.string.labelCatalog);
		ColumnMapping cmCode = new ColumnMapping("refID", 0, R.string.labelCode);
		ColumnMapping cmStockQty = new ColumnMapping("stockQty", 2, R.string.labelStockQty);
		ColumnMapping cmMainStockQty = new ColumnMapping("mainStockQty", 2, R.string.labelMainStockQty);
		list.availColumns.add(cmName);
		list.availColumns.add(new ColumnMapping("short", 0, R.string.labelShort));
		list.availColumns.add(cmCatalog);
		list.availColumns.add(cmCode);
		list.availColumns.add(cmStockQty);
		list.availColumns.add(cmMainStockQty);
		list.availColumns.add(new ColumnMapping("workMJ", 0, R.string.labelMJ));
		// The name cell carries a sub-row with the catalog number and the code; the van stock cell
		// below carries the main stock quantity in a smaller sub-row.
		list.defaultColumns.add(new Column(cmName, -2, Gravity.LEFT, 20, 0,			
				new Row[] { new Row(
								new Column(cmCatalog, -2, Gravity.LEFT, 12, 0), 
								new Column(cmCode, 160, Gravity.RIGHT, 12, 0))}
				));
		list.defaultColumns.add(new Column(cmStockQty, 140, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 22, 0,			
				new Row[] { new Row(new Column(cmMainStockQty, 140, Gravity.RIGHT, 12, 0)) }
				));
		
		// Runs once both column lists are filled, then loads the data.
		list.init();
		onUpdateData();
	}

	@Override
	protected String getSql(String codePart) {
		// a scan only finds a row: onEdit ignores it
		int filterId = TextUtils.isEmpty(codePart) ? getSelFilterId() : FILTER_ALL;
		// Cleared first so that a query with no WHERE clause never carries the previous call's
		// parameters.
		sqlArgs = null;
		
		StringBuilder result = new StringBuilder();
		// Both quantities are divided by qtyInWorkMJ, so 24 pieces with 12 pieces per work unit
		// show as 2.
		result.append("SELECT P._id AS _id, P.name, P.short, P.signysID, P.refID, P.workMJ, P.mainStockQty/P.qtyInWorkMJ as mainStockQty, Store.qty/P.qtyInWorkMJ AS stockQty FROM Product AS P");
		// The store filter keeps only products with a Store row of positive qty; the outer join
		// keeps all products, with stockQty NULL where no Store row exists.
		if (filterId == FILTER_STORE)
			result.append(" INNER JOIN Store ON (P._id = Store.prodID AND Store.qty>0)");
		else
			result.append(" LEFT OUTER JOIN Store ON (P._id = Store.prodID)");

		// At most one WHERE clause is added: a non-negative filter id is matched as the product
		// group ID.
		if (filterId >= 0) {
			result.append(" WHERE P.grpID = ?");
			sqlArgs = new String[] { Integer.toString(filterId) };
		}
		else if (filterId == FILTER_FULLTEXT && !TextUtils.isEmpty(filterFullText)) {
			ColumnMapping col = list.getSearchColumn();
			if (col != null && !TextUtils.isEmpty(col.dbName)) {
				boolean byName = col.dbName.equalsIgnoreCase("name");
				// A search by name runs against nameDiacr with the text passed through
				// GM.removeDiacritics, other columns against their own column; the % on both sides
				// makes it a substring match.
				result.append(String.format(" WHERE %s LIKE ?", byName ? "nameDiacr" : col.dbName));
				sqlArgs = new String[] { "%" + (byName ? GM.removeDiacritics(filterFullText) : filterFullText) + "%" };
			}
		}
		else if (!TextUtils.isEmpty(codePart)) {
			// The scanned code is passed without wildcards, so LIKE only finds barcodes equal to
			// it, apart from case.
			result.append(" WHERE P.barCode LIKE ?");
			sqlArgs = new String[] { codePart };
		}

		// The sort comes from the list's column settings and is left out when it is empty.
		String order = list.getSqlSort();
		if (order != null && order.length() > 0)
			result.append(String.format(" ORDER BY %s", order));
		
		return result.toString();
	}

	/** Read-only: a tap or a scan changes nothing. */
	@Override
	protected void onEdit(int prodId, boolean fromBarcode, double qty) {
	}
}
