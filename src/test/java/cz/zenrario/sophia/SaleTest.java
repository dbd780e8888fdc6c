/*
 * Drives the daily-menu screens of a session prepared from the T01 download under Robolectric, and
 * checks what they show, store and print. Each test starts from downloaded(...), reaches a screen
 * with nav(...) and started(...), and acts through clicks, keypad keys or intents it hands over.
 * It then checks the screen and the tables in DBase.db with the static helpers at the top. A
 * finished screen's result goes back to ActMain through receiveResult with the Intent recorded
 * when the screen was started, and that is where the print questions come from. Other tests also
 * call these helpers, such as headerButton.
 */
package cz.zenrario.sophia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/*
 * Daily jobs from the main menu after a download of the van-sales data (stubs/data/T01)
 */
public class SaleTest extends AppTest {

	/** Answers the question with button and returns the print */
	static String printed(int button) throws Exception {
		// The answer is what starts printing, so the button is clicked before printed() is read.
		click(ShadowAlertDialog.getLatestAlertDialog(), button);
		return printed();
	}

	/**
	 * Renders each row as its columns joined by ';' and ended by a newline, so a header row comes
	 * out as 7;SS000001;paid;... followed by a newline. An empty result gives an empty string,
	 * which the tests use to assert that rows were removed.
	 */
	static String query(String sql) {
		Cursor c = DBase.db.rawQuery(sql, null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? ";" : "\n");
		c.close();
		return sb.toString();
	}

	/**
	 * Accepts the most recent alert dialog with its positive button.
	 */
	static void yes() {
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps the header button n (0 = the last one added) of a screen */
	static void headerButton(Activity act, int n) {
		ViewGroup bar = act.findViewById(R.id.layTitleBar);
		// Children are counted from the title view in steps of two, starting two past it: n = 0
		// taps the child at title index + 2, and n = 1 taps the one at + 4. idle() then runs what
		// the click posted.
		bar.getChildAt(bar.indexOfChild(act.findViewById(R.id.tvTitle)) + 2 + 2 * n).performClick();
		idle();
	}

	/**
	 * Depth-first search that returns v itself when it matches, otherwise the first match among
	 * its descendants in child order, or null when there is none. It reaches views inside dialogs
	 * that have no id to look up.
	 */
	static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) {
			T t = find(((ViewGroup)v).getChildAt(i), cls);
			if (t != null) return t;
		}
		return null;
	}

	/** Long press on a column header, then the context menu item */
	static void hdrMenu(View hdr, int col, String item) {
		// The long press opens the column menu as an alert dialog, and idle() lets it show before
		// its list is searched for the first entry containing item.
		hdr.findViewById(col).performLongClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).clickFirstItemContainingText(item);
		idle();
	}

	@Test
	public void simpleSale() throws Exception {
		ActMain main = downloaded("T01", "7");
		printToFile();
		nav(main, R.string.cmdDailyMenu, R.string.cmdSimpleSale);
		// The Intent ActMain started is kept so it can later be handed to receiveResult as the
		// request this document's result answers.
		Intent it = shadowOf(main).peekNextStartedActivity();
		ActTrnDoc act = started(main, ActTrnDoc.class);
		ListView lv = act.list.getListView();
		assertEquals(5, lv.getCount());
		// group filter, then search by name (btnSearch opens the search box, its query comes back as an intent)
		Spinner sp = act.findViewById(R.id.spFilter);
		// Position 4 of the filter is the Food group, which leaves 2 of the 5 products.
		sp.setSelection(4);
		idle();
		assertEquals("Food", sp.getSelectedItem().toString());
		assertEquals(2, lv.getCount());
		act.findViewById(R.id.btnSearch).performClick();
		// The query arrives as an ACTION_SEARCH intent on the running screen and narrows Food to
		// the single product with id 1.
		act.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "cola"));
		idle();
		assertEquals(1, lv.getCount());
		assertEquals(1, lv.getItemIdAtPosition(0));
		// 2 boxes of 12 at 19.90
		lv.performItemClick(null, 0, 1);
		NumpadTest.keys(latestDialog(), R.id.btn2, R.id.btnEnter);
		assertEquals(24, act.mapLines.get(1).qty, 0);
		assertEquals("577.90", ((TextView)act.findViewById(R.id.tvTotPrice)).getText().toString());
		// Back with a change asks first
		act.onBackPressed();
		// Back on a changed document shows msgCancel instead of closing, and No keeps the screen
		// and its line.
		assertEquals(act.getString(R.string.msgCancel), alertText());
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(act.isFinishing());

		// Header button 0 opens the header dialog, titled with the name of document type 7, which
		// is the type later saved in TrnHdr.
		headerButton(act, 0);
		DlgTrnHdr hdr = (DlgTrnHdr)latestDialog();
		assertEquals(CoApp.getDocName(7), ((TextView)hdr.findViewById(R.id.tvTitle)).getText().toString());
		((EditText)hdr.findViewById(R.id.etNote)).setText("paid");
		// onOK keeps the note and closes the dialog.
		hdr.onOK();
		assertFalse(hdr.isShowing());

		// Header button 1 asks to confirm the simple sale, and Yes then opens the cash dialog.
		headerButton(act, 1);
		assertEquals(act.getString(R.string.msgConfirmSimpleSale), alertText());
		yes();
		AlertDialog cash = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)cash.findViewById(R.id.etRcvMoney)).setText("600");
		// Change is the received amount minus the total: 600 - 577.90 = 22.10, filled in as the
		// amount is typed.
		assertEquals("22.10", ((EditText)cash.findViewById(R.id.etToReturn)).getText().toString());
		click(cash, DialogInterface.BUTTON_POSITIVE);
		// The header keeps the unrounded total 577.896, while the paid cash is 577.9, the
		// two-place total shown. The line stores product 1 with 24 pieces.
		assertEquals("7;SS000001;paid;577.896;577.9;0\n", query("SELECT type, docNo, note, totPrice, paiedMoney, paiedTicket FROM TrnHdr"));
		assertEquals("1;1;24\n", query("SELECT trnID, prodID, qty FROM TrnLine"));
		assertTrue(act.isFinishing());

		// ActMain offers the print
		shadowOf(main).receiveResult(it, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
		// Once the result reaches ActMain, idle() lets it post the print question.
		idle();
		assertEquals(act.getString(R.string.prnConfirm), alertText());
		// Yes prints, and the output holds the product name, document number SS000001 and the
		// rounded total.
		String prn = printed(DialogInterface.BUTTON_POSITIVE);
		assertTrue(prn.contains("Cola 0.5l") && prn.contains("SS000001") && prn.contains("577.90"));
	}

	@Test
	public void productDetail() throws Exception {
		ActMain main = downloaded("T01", "7");
		nav(main, R.string.cmdDailyMenu, R.string.cmdSimpleSale);
		ActTrnDoc act = started(main, ActTrnDoc.class);
		ListView lv = act.list.getListView();
		// The long-click listener is called directly for position 0, id 0, which opens the product
		// detail dialog instead of the quantity keypad.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		Dialog dlg = latestDialog();
		assertTrue(dlg instanceof DlgProdDetail && dlg.isShowing());
		// water: 12.50 a piece, 6 in a box
		assertEquals("Mineral water 1.5l", shadowOf(dlg).getTitle().toString());
		View table = dlg.findViewById(R.id.table);
		String all = "";
		// Collects every tvValue of the detail table joined by ';'. The box price 12.50 x 6 =
		// 75.00 must appear as a whole field.
		for (int i = 0; i < ((ViewGroup)table).getChildCount(); i++)
			all += ((TextView)((ViewGroup)table).getChildAt(i).findViewById(R.id.tvValue)).getText() + ";";
		assertTrue(all, all.contains(";75.00;"));
	}

	@Test
	public void delivery() throws Exception {
		ActMain main = downloaded("T01", "7");
		printToFile();
		nav(main, R.string.cmdDailyMenu, R.string.cmdDelivList);
		// The delivery list is started for a result, and its request code is the menu command's
		// string id.
		assertEquals(R.string.cmdDelivList, shadowOf(main).peekNextStartedActivityForResult().requestCode);
		Intent it = shadowOf(main).peekNextStartedActivity();
		ActDelivList list = started(main, ActDelivList.class);
		ListView lv = ((HeaderList)list.findViewById(R.id.hdrList)).getListView();
		assertEquals(2, lv.getCount());
		// Tapping the first delivery asks, in the dialog title, whether to execute order OR000101.
		lv.performItemClick(null, 0, lv.getItemIdAtPosition(0));
		assertEquals(str(R.string.msgExecDeliv) + " OR000101?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		yes();
		// the document's result goes past the finished list to ActMain
		assertTrue(list.isFinishing());
		// Without FLAG_ACTIVITY_FORWARD_RESULT the document's result would go to the list, which
		// is already finishing.
		Intent doc = shadowOf(list).peekNextStartedActivity();
		assertNotEquals(0, doc.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		ActTrnDoc act = started(list, ActTrnDoc.class);
		// The document is filled from the 2 lines of the delivery.
		assertEquals(2, act.mapLines.size());
		act.onOK();
		assertEquals(str(R.string.msgConfirmDelivSale), alertText());
		yes();
		// Saving writes a header of type 1 tied to delivery 1 and customer 10 and removes that
		// delivery's lines, so the reopened list shows 1 delivery instead of 2.
		assertEquals("1;1;10\n", query("SELECT type, delivID, custID FROM TrnHdr"));
		assertEquals("", query("SELECT * FROM DelivLine WHERE delivID=1"));
		nav(main, R.string.cmdDelivList);
		assertEquals(1, ((HeaderList)started(main, ActDelivList.class).findViewById(R.id.hdrList)).getListView().getCount());

		// The document's result is handed to ActMain for the Intent that started the list, as the
		// forwarded result would arrive.
		shadowOf(main).receiveResult(it, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
		idle();
		assertEquals(str(R.string.prnConfirm), alertText());
		// Yes to the print is followed by a second question about delivery prices. Yes there
		// prints both products and the total 553.59.
		yes();
		assertEquals(str(R.string.prnConfirmDelivPrices), alertText());
		String prn = printed(DialogInterface.BUTTON_POSITIVE);
		assertTrue(prn.contains("Mineral water 1.5l") && prn.contains("Biscuits 100g") && prn.contains("553.59"));
	}

	@Test
	public void cashStatus() throws Exception {
		ActMain main = downloaded("T01", "7");
		// Paid amounts are inserted straight into TrnHdr, and a stornoID of -1 marks a document
		// that is not a storno.
		String ins = "INSERT INTO TrnHdr (type, stornoID, paiedMoney, paiedTicket) VALUES (?, ?, ?, ?)";
		DBase.db.execSQL(ins, new Object[] { 7, -1, 100, 0 });
		DBase.db.execSQL(ins, new Object[] { 1, -1, 40, 0 });
		// With a type 7 document paying 100 and a type 1 document paying 40, the status is 100.00,
		// so the type 1 payment is not counted here.
		nav(main, R.string.cmdDailyMenu, R.string.cmdCashStatus);
		assertEquals("Cash status: 100.00", alertText());
		DBase.db.execSQL(ins, new Object[] { 0, -1, 50, 1 });
		// a storno document is left out
		DBase.db.execSQL(ins, new Object[] { 0, 1, -10, 0 });
		// A type 0 document with 50 cash and 1 voucher gives 100 + 50 = 150 cash, and the storno's
		// -10 is not subtracted. With a voucher amount present, the message lists cash and
		// vouchers on separate lines.
		nav(main, R.string.cmdCashStatus);
		assertEquals("Cash:       150.00\nVouchers:   1.00", alertText());
	}

	@Test
	public void dailyNews() throws Exception {
		ActMain main = downloaded("T01", "7");
		// The news dialog pages through messages, and its title shows the current index over the
		// count.
		nav(main, R.string.cmdDailyMenu, R.string.cmdDailyNews);
		Dialog dlg = latestDialog();
		assertTrue(dlg instanceof DlgMessageList);
		assertEquals("From: Office\n\nNew prices of drinks apply from Monday.", alertText());
		assertEquals("News: 1 / 1", shadowOf((AlertDialog)dlg).getTitle().toString());
		// the last message's button closes
		click((AlertDialog)dlg, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dlg.isShowing());
		// With the table empty, the command shows errNoDailyNews instead of the dialog.
		DBase.db.execSQL("DELETE FROM DailyNews");
		nav(main, R.string.cmdDailyNews);
		assertEquals(str(R.string.errNoDailyNews), alertText());
	}

	@Test
	public void docNumbers() throws Exception {
		ActMain main = downloaded("T01", "7");
		nav(main, R.string.cmdDocNumbers);
		Dialog dlg = latestDialog();
		assertTrue(dlg instanceof DlgDocNumbers);
		// The list is found by class in the dialog's decor view and holds 13 document kinds. Row 8
		// maps name to the order document and val to its number OR000001.
		ListView lv = find(dlg.getWindow().getDecorView(), ListView.class);
		assertEquals(13, lv.getCount());
		Map<?, ?> row = (Map<?, ?>)lv.getItemAtPosition(8);
		assertEquals(str(R.string.docOrder), row.get("name"));
		assertEquals("OR000001", row.get("val"));
	}

	@Test
	public void listColumns() throws Exception {
		ActMain main = downloaded("T01", "7");
		nav(main, R.string.cmdDailyMenu, R.string.cmdDelivList);
		HeaderList hl = started(main, ActDelivList.class).findViewById(R.id.hdrList);
		// tap: document number descending; long press: the note takes the delivery date's place and the sort
		hl.findViewById(R.string.labelDocNo).performClick();
		// Descending order puts document id 2 before id 1.
		assertEquals(2, hl.getListView().getItemIdAtPosition(0));
		hdrMenu(hl, R.string.labelDtDeliv, str(R.string.labelNote));
		// The delivery-date header is gone, and sorting by note puts id 1 first.
		assertNull(hl.findViewById(R.string.labelDtDeliv));
		assertEquals(1, hl.getListView().getItemIdAtPosition(0));
		// column setup: the first column bold, and a column added next to it
		hdrMenu(hl, R.string.labelDocNo, str(R.string.titleSetupHdr));
		DlgSetupHeader dlg = (DlgSetupHeader)latestDialog();
		// chbBold applies to the column whose menu opened the dialog, labelDocNo.
		dlg.findViewById(R.id.chbBold).performClick();
		// text size 12 and width 150 typed digit by digit
		EditText size = dlg.findViewById(R.id.etTextSize), width = dlg.findViewById(R.id.etWidth);
		// Both fields are cleared and then filled by append one character at a time, so each digit
		// is a separate edit; "12".split("") yields "1" and "2".
		size.setText("");
		width.setText("");
		for (String d : "12".split("")) size.append(d);
		for (String d : "150".split("")) width.append(d);
		assertEquals("12 150", size.getText() + " " + width.getText());
		// btnAddNext adds a column beside the edited one, and onOK applies the setup.
		dlg.findViewById(R.id.btnAddNext).performClick();
		dlg.onOK();
		// all is kept for the next time
		nav(main, R.string.cmdDelivList);
		// A fresh list reads the stored layout. The note column keeps the sort (id 1 first, marked
		// in its header), a delivery-date header exists again, and the document number header is
		// bold at size 12.
		hl = started(main, ActDelivList.class).findViewById(R.id.hdrList);
		assertEquals(1, hl.getListView().getItemIdAtPosition(0));
		assertEquals("\u25BC Note", ((TextView)hl.findViewById(R.string.labelNote)).getText().toString());
		assertNotNull(hl.findViewById(R.string.labelDtDeliv));
		assertEquals(android.graphics.Typeface.BOLD, ((TextView)hl.findViewById(R.string.labelDocNo)).getTypeface().getStyle());
		assertEquals(12, ((TextView)hl.findViewById(R.string.labelDocNo)).getTextSize(), 0);

		// the HHC list in the login dialog keeps its columns too
		for (int i = 0; i < 2; i++) {
			// Two logins: the first changes the HHC column to text color, and the second reopens
			// the dialog to show the change was stored.
			main.login();
			ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnEditHHC).performClick();
			idle();
			hl = find(latestDialog().getWindow().getDecorView(), HeaderList.class);
			if (i == 0) hdrMenu(hl, R.string.labelHHC, str(R.string.labelTextColor));
			// a tap on a profile still reaches the list's dialog
			assertTrue(hl.getListView().performItemClick(hl.getListView().getChildAt(0), 0, 0));
		}
		// After the second login, the first shown column and the sort column are both text color.
		assertEquals(R.string.labelTextColor, hl.shownColumns.get(0).mapping.displayNameId);
		assertEquals(R.string.labelTextColor, hl.sortColId);
	}

	/**
	 * Resolves a string resource through the app instance, for comparing with texts on screen.
	 */
	static String str(int id) {
		return CoApp.instance.getString(id);
	}
}
