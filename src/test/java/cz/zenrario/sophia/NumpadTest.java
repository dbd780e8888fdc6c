/*
 * Tests of DlgNumpad on a simple sale and on an order. data() logs in, seeds one product, stock,
 * customer and action price, then logs in again so the app reads those rows. open() builds an
 * activity with an intent and taps its first row to bring up the keypad. keys() and price() press
 * buttons and let the main looper run. Assertions read the document's mapLines and the texts in
 * the dialog.
 */
package cz.zenrario.sophia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/*
 * The keypad on a simple sale and an order
 */
public class NumpadTest extends AppTest {

	static void ins(String table, String cols, Object... values) {
		// Builds one placeholder per value, so three values give "(?,?,?)". At least one value is
		// needed, because repeat(-1) throws.
		DBase.db.execSQL("INSERT INTO " + table + " (" + cols + ") VALUES (?" + ",?".repeat(values.length - 1) + ")", values);
	}

	/** Logs in with a van-sales profile: product 0 sold in boxes of 6 pieces (10 a piece, action 9 from 12 pieces) */
	static ActMain data() {
		ActMain main = login("T01", "7");
		// Time is in seconds. The action price is valid from one day (86400 s) before to one day
		// after now.
		long now = System.currentTimeMillis() / 1000;
		ins("Config", "appType,canEditPrice,trnNote,newOrderGrp", 1, 1, "", "");
		ins("HHC", "ID,driverID,orderDisc,noprofitgrp", "T01", "7", 10, "");
		ins("Product", "_id,grpID,name,nameDiacr,MJ,workMJ,qtyInWorkMJ,price,vatRate,buyPriceRef,minProfitRate,mainStockQty,blocked,discBlocked,qtyDiscBlocked",
			0, 1, "Cola", "Cola", "pc", "box", 6, 10, 21, 8, 10, 100, 0, 1, 1);
		ins("Store", "prodID,qty", 0, 60);
		ins("Customer", "_id,name,flag,vendorID,plistID", 1, "Shop", 0x1fc6, 0, -1);
		ins("Vendor", "_id,name", 0, "Vendor");
		ins("DiscActionPrice", "prodID,baseQty,fromDT,toDT,price,discSrcID", 0, 12, now - 86400, now + 86400, 9, "A1");
		// A second login makes the app load the Config and HHC rows inserted above.
		main.login();
		loginDialog("7");
		return main;
	}

	static <T extends ActProdSel> T open(Class<T> cls, Intent it) {
		T act = Robolectric.buildActivity(cls, it).setup().get();
		ListView lv = act.list.getListView();
		// Tapping the first product row opens the keypad as the latest dialog.
		lv.performItemClick(null, 0, lv.getItemIdAtPosition(0));
		idle();
		return act;
	}

	static void keys(Dialog d, int... ids) {
		for (int id : ids)
			d.findViewById(id).performClick();
		idle();
	}

	static void price(Dialog d, int i) {
		((ViewGroup)d.findViewById(R.id.rowPriceType)).getChildAt(i).performClick();
		idle();
	}

	static String text(Dialog d, int id) {
		return ((TextView)d.findViewById(id)).getText().toString();
	}

	@Test
	public void simpleSaleActionPrice() {
		ActMain main = data();
		nav(main, R.string.cmdDailyMenu, R.string.cmdSimpleSale);
		ActTrnDoc act = open(ActTrnDoc.class, shadowOf(main).getNextStartedActivity());
		DlgNumpad pad = (DlgNumpad)latestDialog();
		// the action price below its base quantity of 12 pieces is refused
		price(pad, 0);
		keys(pad, R.id.btnEnter);
		// The action needs 12 pieces and a box holds 6, so the minimum is 12 / 6 = 2 boxes.
		assertTrue(alertText().startsWith(act.getString(R.string.msgMinQty) + " 2 box"));
		assertNull(act.mapLines.get(0));
		// 3 boxes are 18 pieces, and at the action price of 9 the line nets 18 * 9 = 162.
		keys(pad, R.id.btn3, R.id.btnEnter);
		TrnDocLine line = act.mapLines.get(0);
		assertEquals(18.0, line.qty, 0);
		assertEquals(PriceType.Action, line.priceType);
		assertEquals(18 * 9, line.netPrice, 1e-9);
	}

	@Test
	public void orderHandDiscountAndManualPrice() {
		data();
		ActVisit.curVisit.id = 1;
		ActVisit.curVisit.customer.id = 1;
		ActTrnDoc act = open(ActTrnDoc.class, new Intent(CoApp.instance, ActTrnDoc.class).putExtra("Type", 2));
		DlgNumpad pad = (DlgNumpad)latestDialog();
		// The limit of 10 comes from orderDisc in the HHC row.
		assertEquals("% (≤ 10)", text(pad, R.id.labelMaxHandDisc));
		keys(pad, R.id.tvHandDisc, R.id.btn1, R.id.btn5, R.id.btnEnter);
		assertEquals(act.getString(R.string.msgMaxHandDisc) + " 10 %", alertText());
		// Two backspaces remove "15", leaving room for 5. A 5 % discount on 10 gives 9.5 a piece,
		// or 57 a box.
		keys(pad, R.id.btnBack, R.id.btnBack, R.id.btn5, R.id.btnEnter);
		TrnDocLine line = act.mapLines.get(0);
		assertEquals(5, line.handDiscPerc, 0);
		assertEquals(9.5 * 6, line.netPrice, 1e-9);

		// manual price: 50 a box is under the minimum of 8.80 a piece, 60 is not
		act.list.getListView().performItemClick(null, 0, 0);
		// Child 2 of the price type row is the manual price, which hides the hand discount.
		price(pad, 2);
		assertEquals(View.GONE, pad.findViewById(R.id.tvHandDisc).getVisibility());
		// 50 a box is 8.33 a piece, below 8 * 1.10 = 8.80 from buyPriceRef and minProfitRate. 60 a
		// box is 10 a piece, which passes.
		keys(pad, R.id.tvPrice, R.id.btn5, R.id.btn0, R.id.btnEnter);
		assertTrue(alertText().startsWith(act.getString(R.string.msgMinPrice)));
		keys(pad, R.id.tvPrice, R.id.btn6, R.id.btn0, R.id.btnEnter);
		assertTrue(line.handEditPrice && line.bPriceHandSel);
		assertEquals(0, line.handDiscPerc, 0);
		assertEquals(60, line.netPrice, 1e-9);
	}

	@Test
	public void orderCustomerDiscountsOfOneSource() {
		ActMain main = data();
		// Cola open to discounts; the customer's price source S1 gives +5 % and -3 % in group 0, together +2 %
		long now = System.currentTimeMillis() / 1000;
		DBase.db.execSQL("UPDATE Product SET discBlocked=0, qtyDiscBlocked=0");
		// A calculation row for transaction type 2, the type the order intent uses.
		ins("Calc", "trnType,discFilter", 2, "111111");
		ins("CustPriceLevel", "custID,prodID,priceLevel,priceSrcID,fromDT,toDT", 1, 0, 0, "S1", now - 86400, now + 86400);
		for (int rate : new int[] { 5, -3 })
			ins("DiscCustFree", "custID,discGrp,prodID,prodGrpID,fromDT,toDT,rate,discSrcID", 1, 0, 0, 0, now - 86400, now + 86400, rate, "S1");
		// Log in again so the new discount and price level rows are read.
		main.login();
		loginDialog("7");
		ActVisit.curVisit.id = 1;
		ActVisit.curVisit.customer.id = 1;
		open(ActTrnDoc.class, new Intent(CoApp.instance, ActTrnDoc.class).putExtra("Type", 2));
		DlgNumpad pad = (DlgNumpad)latestDialog();
		// no negative part is left, so the price before it is the price itself
		assertEquals("58.80", text(pad, R.id.tvCenaBezNavyseni));
	}
}
