/*
 * Checks stock documents, audits and the stock view of a T01 session against the Store, StockMove
 * and Audit tables and the printed output. The helpers chain together: doc() opens a document
 * screen through menu commands, line() sets a product's quantity on the keypad, save() confirms
 * and writes the document, and num() reads one number back. Quantities are typed in work units and
 * stored in pieces; product 0, the water, comes 6 to a box.
 */
package cz.zenrario.sophia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/*
 * Load, unload, stock audits, end-of-day unload, the stock view and scans on a stock document
 */
public class StockTest extends AppTest {

	static ActStockDoc doc(ActMain main, int... cmds) {
		nav(main, cmds);
		return started(main, ActStockDoc.class);
	}

	/** Taps the row of product id and types keys on the keypad it opens */
	static void line(ActProdSel act, int id, int... keys) {
		ListView lv = act.list.getListView();
		// Rows are scanned until the item id equals id, so the product has to be listed. The click
		// then opens the keypad for that row.
		int pos = 0;
		while (lv.getItemIdAtPosition(pos) != id) pos++;
		lv.performItemClick(null, pos, id);
		idle();
		NumpadTest.keys(latestDialog(), keys);
	}

	/** OK on the document, answered yes to the question msgId */
	static void save(ActStockDoc act, int msgId) {
		// idle() lets the confirmation question show before it is checked and accepted.
		act.onOK();
		idle();
		assertEquals(act.getString(msgId), alertText());
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	static double num(String sql) {
		try (Cursor c = DBase.db.rawQuery(sql, null)) {
			// Returns the first column of the first row as a double, or -1 when the query returns
			// no rows. try-with-resources closes the cursor either way.
			return c.moveToFirst() ? c.getDouble(0) : -1;
		}
	}

	/** Answers yes to the print question msgId and returns the printed text */
	static String print(Activity act, int msgId) throws Exception {
		// The question must be the expected one before Yes is given.
		assertEquals(act.getString(msgId), alertText());
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		return printed();
	}

	@Test
	public void loadThenPrint() throws Exception {
		ActMain main = downloaded("T01", "7");
		printToFile();
		ActStockDoc act = doc(main, R.string.cmdDailyMenu, R.string.cmdStock, R.string.cmdLoad);
		// 2 boxes of water make 2 x 6 = 12 pieces on the move line, and the store grows from 120
		// to 132.
		line(act, 0, R.id.btn2, R.id.btnEnter);
		save(act, R.string.msgConfirmLoad);
		// A load writes a header of type 9.
		assertEquals(9, num("SELECT type FROM StockMoveHdr"), 0);
		assertEquals(12, num("SELECT qty FROM StockMoveLine WHERE prodID=0"), 0);
		assertEquals(132, num("SELECT qty FROM Store WHERE prodID=0"), 0);
		// ActMain offers to print the document handed back
		assertTrue(act.isFinishing());
		// The screen's own starting Intent identifies the request in the result sent to ActMain.
		shadowOf(main).receiveResult(act.getIntent(), shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
		idle();
		String prn = print(main, R.string.prnConfirmStockDoc);
		// The print lists the product code with 2.00 work units and the same total.
		assertTrue(prn, prn.matches("(?s).*P0000001 +2.00  Mineral water 1.5l.*Total: +2.00\\s.*"));
	}

	@Test
	public void unloadCappedAtStock() throws Exception {
		ActMain main = downloaded("T01", "7");
		ActStockDoc act = doc(main, R.string.cmdDailyMenu, R.string.cmdStock, R.string.cmdUnload);
		// Enter alone takes one box, so the store drops from 120 to 114 pieces.
		line(act, 0, R.id.btnEnter);
		line(act, 2, R.id.btn1, R.id.btn5, R.id.btnEnter);
		// 15 of product 2 exceeds its stock of 12, so msgMaxQty reports the cap and the line is
		// set to 12, which empties that product's store.
		assertEquals(act.getString(R.string.msgMaxQty) + " 12.00", alertText());
		assertEquals(12, act.mapLines.get(2), 0);
		save(act, R.string.msgConfirmUnload);
		assertEquals(114, num("SELECT qty FROM Store WHERE prodID=0"), 0);
		assertEquals(0, num("SELECT qty FROM Store WHERE prodID=2"), 0);
	}

	@Test
	public void auditAndEodUnload() throws Exception {
		ActMain main = downloaded("T01", "7");
		ActStockDoc act = doc(main, R.string.cmdDailyMenu, R.string.cmdStock, R.string.cmdStockAudit);
		// Enter alone counts one box, 6 pieces, of product 0.
		line(act, 0, R.id.btnEnter);
		save(act, R.string.msgConfirmAudit);
		// expected quantities from the store, the store set to the counted ones
		assertEquals(5, num("SELECT COUNT(*) FROM AuditLine WHERE auditID=(SELECT _id FROM AuditHdr WHERE type=12)"), 0);
		assertEquals(120, num("SELECT qtyExp FROM AuditLine WHERE prodID=0"), 0);
		assertEquals(6, num("SELECT qtyAct FROM AuditLine WHERE prodID=0"), 0);
		assertEquals(1, num("SELECT COUNT(*) FROM Store"), 0);
		assertEquals(6, num("SELECT qty FROM Store WHERE prodID=0"), 0);

		// cmdBack leaves the stock menu on the way to the end-of-day unload.
		act = doc(main, R.string.cmdBack, R.string.cmdEod, R.string.cmdEodUnload);
		line(act, 0, R.id.btnEnter);
		save(act, R.string.msgConfirmAuditUnload);
		// The unload audit expects the 6 left by the audit, and the store ends empty.
		assertEquals(6, num("SELECT qtyExp FROM AuditLine WHERE auditID=(SELECT _id FROM AuditHdr WHERE type=13)"), 0);
		assertEquals(0, num("SELECT COUNT(*) FROM Store"), 0);
	}

	static String rowText(ListView lv, int pos) {
		StringBuilder sb = new StringBuilder();
		// getView without a recycled view builds a fresh row to read.
		texts(lv.getAdapter().getView(pos, null, lv), sb);
		return sb.toString();
	}

	static void texts(View v, StringBuilder sb) {
		// Walks depth-first, appending each TextView's text followed by '|' and entering groups
		// child by child. Leaves that are not text add nothing.
		if (v instanceof TextView)
			sb.append(((TextView)v).getText()).append('|');
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				texts(((ViewGroup)v).getChildAt(i), sb);
	}

	@Test
	public void stockViewAndPrint() throws Exception {
		ActMain main = downloaded("T01", "7");
		printToFile();
		nav(main, R.string.cmdDailyMenu, R.string.cmdStock, R.string.cmdStockView);
		ActStockView act = started(main, ActStockView.class);
		ListView lv = act.list.getListView();
		assertEquals(5, lv.getCount());
		// van stock and main stock in work units
		assertEquals("Biscuits 100g|P0000004|2001|3.00|20.00|", rowText(lv, 0));
		// full-text filter
		act.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "juice"));
		idle();
		assertEquals("Orange juice 1l|P0000003|1003|12.00|80.00|", rowText(lv, 0));
		assertEquals(1, lv.getCount());
		// a scan finds its product; an unknown code is refused
		act.onBarCode("8590020000000");
		assertEquals(1, ActProdSel.lastProdId);
		act.onBarCode("1234560000000");
		assertEquals(act.getString(R.string.errProdNotFound) + "\n(123456)", alertText());
		// long press: product detail
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 2);
		idle();
		assertTrue(latestDialog() instanceof DlgProdDetail);
		latestDialog().dismiss();
		// title bar button: print the stock status
		ViewGroup bar = act.findViewById(R.id.layTitleBar);
		// The first title-bar button, two children after the title, prints the stock status.
		bar.getChildAt(bar.indexOfChild(act.findViewById(R.id.tvTitle)) + 2).performClick();
		idle();
		String prn = print(act, R.string.prnConfirmStockView);
		assertTrue(prn, prn.matches("(?s).*P0000003 +Orange juice 1l +0.00 +12.00\\s.*Total: +44.50\\s.*"));
	}

	@Test
	public void scanAddsOneWorkUnit() throws Exception {
		ActMain main = downloaded("T01", "7");
		ActStockDoc act = doc(main, R.string.cmdDailyMenu, R.string.cmdStock, R.string.cmdLoad);
		line(act, 0, R.id.btn3, R.id.btnEnter);
		// Scanning product 0 opens its keypad with 1, and Enter adds it to the 3 boxes: 4 x 6 = 24
		// pieces.
		act.onBarCode("8590010000002");
		idle();
		assertEquals("1", NumpadTest.text(latestDialog(), R.id.tvQty));
		NumpadTest.keys(latestDialog(), R.id.btnEnter);
		assertEquals(24, act.mapLines.get(0), 0);
		// a weighed product: the scanned weight in grams
		act.onBarCode("2900010013756");
		idle();
		assertEquals("1.375", NumpadTest.text(latestDialog(), R.id.tvQty));
		NumpadTest.keys(latestDialog(), R.id.btnEnter);
		assertEquals(1.375, act.mapLines.get(4), 0);
	}
}
