/*
 * Shows a read-only table of a product's details, one label/value row per attribute, built when
 * the dialog is created. Weights and prices are scaled by qtyInWorkMJ so they describe one working
 * unit. Buy prices appear only when CoApp.bShowBuyPrice is set, and five price levels follow a
 * blank separator row.
 */
package cz.zenrario.sophia;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

public class DlgProdDetail extends Dialog {
	private Product prod = null;
	
	// inflater used to inflate a row
	protected LayoutInflater mInflater = null;

	public DlgProdDetail(Context context, Product prod) {
		super(context);

		// Taken once here; createTableRow reuses it for every row.
		mInflater = getLayoutInflater(); // inflater of this dialog
		this.prod = prod;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.proddetail);
        
        setTitle(prod.name);
        
        TableLayout table = (TableLayout)findViewById(R.id.table);
		table.addView(createTableRow(R.string.labelCatalog, prod.signysID));
        table.addView(createTableRow(R.string.labelCode, prod.refID));
        table.addView(createTableRow(R.string.labelShort, prod.shortName));
        table.addView(createTableRow(R.string.labelMJ, prod.workMJ));
        // Pack size shows qtyInPack when the working unit equals the base unit with factor 1, and
        // the factor otherwise; for example, MJ "kg" with workMJ "KG" and factor 1 shows
        // qtyInPack, while factor 6 shows 6.
        table.addView(createTableRow(R.string.labelPackSize, String.format("%d", (prod.qtyInWorkMJ == 1 && prod.MJ.equalsIgnoreCase(prod.workMJ)) ? prod.qtyInPack : prod.qtyInWorkMJ) ));
        table.addView(createTableRow(R.string.labelWeight, GM.formatQty(prod.weight * prod.qtyInWorkMJ, 0)));
		// Price per working unit; for example, price 12.5 with qtyInWorkMJ 6 shows 75.
		table.addView(createTableRow(R.string.labelPrice, GM.formatQty(prod.price * prod.qtyInWorkMJ)));
        table.addView(createTableRow(R.string.labelVATRate, GM.formatQty(prod.vatRate, 0)));
        table.addView(createTableRow(R.string.labelBlocked, getContext().getString(prod.blocked ? R.string.labelYes : R.string.labelNo)));
        table.addView(createTableRow(R.string.labelDiscBlocked, getContext().getString(prod.bDiscBlocked ? R.string.labelYes : R.string.labelNo)));
        table.addView(createTableRow(R.string.labelQtyDiscBlocked, getContext().getString(prod.bQtyDiscBlocked ? R.string.labelYes : R.string.labelNo)));
        if (CoApp.bShowBuyPrice) {
	        table.addView(createTableRow(R.string.labelBuyPriceAvg, GM.formatQty(prod.buyPriceAvg * prod.qtyInWorkMJ)));
	        table.addView(createTableRow(R.string.labelBuyPriceLast, GM.formatQty(prod.buyPriceLast * prod.qtyInWorkMJ)));
	        table.addView(createTableRow(R.string.labelBuyPriceRef, GM.formatQty(prod.buyPriceRef * prod.qtyInWorkMJ)));
        }
        table.addView(createTableRow("", "")); // separator
        // Reads pl[0] to pl[4], so prod.pl needs at least five entries; each label gets its level
        // number, 0 to 4, appended.
        for (int level = 0; level < DBase.PRICELEVEL_CNT; level += 1)
        	table.addView(createTableRow(String.format("%s%d", getContext().getString(R.string.labelPriceLevel), level), GM.formatQty(prod.pl[level])));
	}
	
	protected View createTableRow(int labelId, String value) { return createTableRow(getContext().getString(labelId), value); }
	protected View createTableRow(String label, String value) {
		// Each call inflates a new row with no parent, so the caller must add it to the table
		// itself.
		View v = mInflater.inflate(R.layout.rowtable, null);
		((TextView)v.findViewById(R.id.tvLabel)).setText(label);
		((TextView)v.findViewById(R.id.tvValue)).setText(value);
		
		return v;
	}
}
