/*
 * Drives ActDocList, opened through Daily menu -> Documents after a download. open adds a sale, a
 * stock load with one line of 6 units and a stock audit, then builds the list from the intent
 * ActMain started. rows reads docNo from the HeaderList cursor, and menu finds a row by docNo and
 * picks an item of its context menu. edit checks which editor and which id extra Edit starts. The
 * tall screen qualifier keeps every row laid out, so a cursor index is also the child index used
 * to tap a row.
 */
package cz.zenrario.sophia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/*
 * Daily menu -> Documents: list, filters, edit, storno, print, new order from history
 */
@Config(qualifiers = "h1200dp") // all rows on the screen
public class DocListTest extends AppTest {

	/**
	 * act is set by open; docs is set by open and replaced in newOrder.
	 */
	ActMain act;
	ActDocList docs;

	/** After a download: a sale, a load with 6 units and an audit, then Documents */
	void open() throws Exception {
		act = downloaded("T01", "7");
		sale(act);
		// The load's line goes straight into StockMoveLine, tied to the saved header by its id and
		// to product 1.
		StockDocHdr move = new StockDocHdr();
		move.type = 9;
		move.save(act);
		ContentValues cv = new ContentValues();
		cv.put("smoveID", move.id);
		cv.put("prodID", 1);
		cv.put("qty", 6);
		DBase.db.insertOrThrow("StockMoveLine", null, cv);
		StockAuditHdr audit = new StockAuditHdr();
		audit.type = 12;
		audit.save(act);
		nav(act, R.string.cmdDailyMenu, R.string.cmdDocList);
		// started checks that ActMain launched ActDocList and builds it from that intent, so the
		// extras match the app's own.
		docs = started(act, ActDocList.class);
	}

	ListView lv() {
		return ((HeaderList)docs.findViewById(R.id.hdrList)).getListView();
	}

	String text(int id) {
		return ((TextView)docs.findViewById(id)).getText().toString();
	}

	/** docNo of each row */
	ArrayList<String> rows() {
		idle();
		ArrayList<String> a = new ArrayList<>();
		Cursor c = ((HeaderList)docs.findViewById(R.id.hdrList)).getCursor();
		// idle lets a reload finish first; reading the cursor rather than the views gives every
		// row in list order.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) a.add(DBase.getString(c, "docNo"));
		return a;
	}

	/** Picks a menu item on the row of document docNo */
	void menu(String docNo, int item) {
		// The child index is the cursor index only because all rows are on the screen; a missing
		// docNo gives -1.
		rowMenu(lv(), rows().indexOf(docNo), docs.getString(item));
	}

	/** Edit on the row of docNo starts cls with extra = 1 */
	Intent edit(String docNo, Class<?> cls, String extra) {
		// Every editor must get 1 in its extra, the id of the first saved document of its kind.
		menu(docNo, R.string.mnuEdit);
		Intent i = shadowOf(docs).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra(extra, -1));
		return i;
	}

	@Test
	public void list() throws Exception {
		open();
		// OR000051 as the history copy of an order saved here (document 1): All lists that document alone
		DBase.db.execSQL("UPDATE TrnHistHdr SET orgTrnID = 1 WHERE _id = 2");
		// The direct SQL change does not refresh the list, so the data is read again here.
		docs.onUpdateData();
		ArrayList<String> rows = rows();
		Collections.sort(rows);
		assertEquals("[AU000001, LD000001, OR000050, SS000001]", rows.toString());
		assertEquals("4 30 360.00", text(R.id.tvDocCnt) + " " + text(R.id.tvLineQty) + " " + text(R.id.tvTotPrice));
		Spinner sp = (Spinner)docs.findViewById(R.id.spFilter);
		// Positions 1 to 4 of the filter give these rows in list order; position 0 lists all
		// kinds.
		String[] kinds = { "[SS000001]", "[OR000051, OR000050]", "[OR000051]", "[AU000001, LD000001]" };
		for (int i = 0; i < kinds.length; i++) {
			sp.setSelection(i + 1);
			assertEquals(kinds[i], rows().toString());
		}
		sp.setSelection(0);
		docs.findViewById(R.id.chbDateFilter).performClick();
		// Turning on the date filter drops the list from 4 rows to 3.
		assertEquals(3, rows().size());
		// a start after the end is refused
		docs.findViewById(R.id.tvDateFrom).performClick();
		DatePickerDialog dp = (DatePickerDialog)latestDialog();
		// A start in 2099 is after the end, so it is refused and the list keeps 3 rows.
		dp.updateDate(2099, 0, 1);
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(docs.getString(R.string.errDtFromTo), alertText());
		assertEquals(3, rows().size());
		docs.findViewById(R.id.tvDateFrom).performClick();
		dp = (DatePickerDialog)latestDialog();
		// DatePicker months start at 0, so this is 29 February 2024; the earlier start brings back
		// the fourth row.
		dp.updateDate(2024, 1, 29);
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(4, rows().size());
	}

	@Test
	public void edit() throws Exception {
		open();
		// A sale opens ActTrnDoc without isHist and a history order opens it with isHist true; a
		// load sends ID and an audit sends AuditID.
		assertFalse(edit("SS000001", ActTrnDoc.class, "ID").hasExtra("isHist"));
		assertTrue(edit("OR000050", ActTrnDoc.class, "ID").getBooleanExtra("isHist", false));
		edit("LD000001", ActStockDoc.class, "ID");
		Intent i = edit("AU000001", ActStockDoc.class, "AuditID");
		// a saved document comes back and the list is read again
		sale(act);
		shadowOf(docs).receiveResult(i, Activity.RESULT_OK, i.putExtra("PrnID", 1));
		assertEquals(6, rows().size());
	}

	void storno(String docNo) {
		menu(docNo, R.string.mnuStorno);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void storno() throws Exception {
		open();
		storno("SS000001");
		ArrayList<String> rows = rows();
		// The storno adds a document of its own, which print() finds as SSS000001.
		assertEquals(6, rows.size());
		// Each row view keeps its TextViews in an ArrayList tag; the first one of the storned row
		// is red.
		TextView tv = (TextView)((ArrayList<?>)lv().getChildAt(rows.indexOf("SS000001")).getTag()).get(0);
		assertEquals(Color.RED, tv.getCurrentTextColor());
		assertEquals("38 534.00", text(R.id.tvLineQty) + " " + text(R.id.tvTotPrice)); // the pair adds nothing
		// A load cannot be storned.
		menu("LD000001", R.string.mnuStorno);
		assertEquals(docs.getString(R.string.errStornoDocType), alertText());
		// a history order storns the document it was made from
		String doc2 = sale(act);
		// History row 2 now points at TrnHdr 3; the assert below finds doc2 storned, and filter
		// position 2 lists both history orders.
		DBase.db.execSQL("UPDATE TrnHistHdr SET orgTrnID = 3 WHERE _id = 2");
		((Spinner)docs.findViewById(R.id.spFilter)).setSelection(2);
		storno("OR000051");
		assertEquals(1, CommTest.count("TrnHdr WHERE storned = 1 AND docNo = '" + doc2 + "'"));
		menu("OR000050", R.string.mnuStorno);
		// OR000050 has no saved document behind it, so its storno is refused.
		assertEquals(docs.getString(R.string.errStornoSignysTrnHist), alertText());
	}

	String print(String docNo) throws Exception {
		menu(docNo, R.string.mnuPrint);
		return printed();
	}

	@Test
	public void print() throws Exception {
		open();
		// Output goes to Print.prn with no repeat question, which printed() reads once the task
		// ends.
		printToFile();
		storno("SS000001");
		// The storno document's print names the document it storned.
		assertTrue(print("SSS000001").contains(docs.getString(R.string.prnStornoInv) + " SS000001"));
		assertTrue(print("LD000001").contains("LD000001"));
		assertTrue(print("AU000001").contains("AU000001"));
	}

	@Test
	public void newOrder() throws Exception {
		open();
		menu("OR000050", R.string.mnuNewOrder);
		// Without a current visit a new order from a history order is refused.
		assertEquals(docs.getString(R.string.errHistOrder), alertText());
		// during a visit of customer 10 its list opens on its history orders
		Visit visit = new Visit();
		visit.customer.load(10);
		visit.save();
		// The visit is set directly; closeApp resets it, and the list built with custID 10 shows
		// only that customer's history order.
		ActVisit.curVisit = visit;
		docs = Robolectric.buildActivity(ActDocList.class, new Intent(act, ActDocList.class).putExtra("custID", 10)).setup().get();
		assertEquals("[OR000050]", rows().toString());
		menu("OR000050", R.string.mnuNewOrder);
		Intent i = shadowOf(docs).getNextStartedActivity();
		assertEquals(ActTrnDoc.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("histID", -1));
	}
}
