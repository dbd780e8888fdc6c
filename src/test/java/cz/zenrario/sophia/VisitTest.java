/*
 * Covers a customer visit in a T01 session: the customer list, starting a visit, the visit menu's
 * commands, and ending with or without a non-sale reason. visit() opens the list, taps a customer
 * and accepts, which starts ActVisit and sets ActVisit.curVisit. Checks read the Visit, Answer and
 * CustNote tables through count() or a cursor. Screens reached from a visit are driven directly or
 * built with Robolectric, and their results are handed back with receiveResult. The class-level
 * @Config installs DialogTabHost for every test here.
 */
package cz.zenrario.sophia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

/*
 * Daily menu -> Visit: customer list, visit screen and its commands, end of the visit
 */
@Config(shadows = VisitTest.DialogTabHost.class)
public class VisitTest extends AppTest {

	/** Robolectric's TabHost looks for its tabs only in an Activity; DlgCustDetail's live in a dialog */
	@Implements(TabHost.class)
	public static class DialogTabHost extends ShadowTabHost {
		@RealObject TabHost real;

		@Implementation
		protected TabWidget getTabWidget() {
			// Looks the tab widget up in the host's own view tree rather than in an Activity, so
			// it also works when the host sits in a dialog.
			return real.findViewById(android.R.id.tabs);
		}
	}

	static ActCustList custList() throws Exception {
		ActMain act = downloaded("T01", "7");
		nav(act, R.string.cmdDailyMenu, R.string.cmdVisit);
		return started(act, ActCustList.class);
	}

	static ListView rows(Activity act) {
		return ((HeaderList)act.findViewById(R.id.hdrList)).getListView();
	}

	static void tapCust(Activity list, int custId) {
		ListView lv = rows(list);
		// The customer must be listed, since rows are scanned until the id matches.
		int row = 0;
		while (lv.getItemIdAtPosition(row) != custId) row++;
		lv.performItemClick(null, row, custId);
		idle();
	}

	/** Starts a visit of the customer from the list: tap, Yes, ActVisit */
	static ActVisit visit(int custId) throws Exception {
		ActCustList list = custList();
		tapCust(list, custId);
		// Yes to the question the tap opens starts the visit screen.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		return started(list, ActVisit.class);
	}

	static long count(String sql) {
		// Returns the first column of the first row as a long.
		return DatabaseUtils.longForQuery(DBase.db, sql, null);
	}

	@Test
	public void customerList() throws Exception {
		ActCustList list = custList();
		// All 4 customers are listed before filtering.
		assertEquals(4, rows(list).getCount());
		// filter by city, remembered for the next list
		Spinner sp = (Spinner)list.findViewById(R.id.spFilter);
		// The Lakeside entry is found by its text, since its position depends on the data.
		int pos = 0;
		while (!sp.getItemAtPosition(pos).toString().equals("Lakeside")) pos++;
		sp.setSelection(pos);
		idle();
		assertEquals(1, rows(list).getCount());
		assertEquals(12, rows(list).getItemIdAtPosition(0));
		// A second list built from the same Intent shows the saved Lakeside filter and its single
		// customer.
		ActCustList list2 = Robolectric.buildActivity(ActCustList.class, list.getIntent()).setup().get();
		assertEquals("Lakeside", ((Spinner)list2.findViewById(R.id.spFilter)).getSelectedItem().toString());
		assertEquals(1, rows(list2).getCount());

		// search by name, without diacritics
		ActivityController<ActCustList> ctl = Robolectric.buildActivity(ActCustList.class, list.getIntent()).setup();
		// The upper-case, accented query still finds customer 11, so matching ignores case and
		// diacritics.
		ctl.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "CÓRNER"));
		idle();
		assertEquals(1, rows(ctl.get()).getCount());
		assertEquals(11, rows(ctl.get()).getItemIdAtPosition(0));

		// long press: detail with the debt documents
		list.onItemLongClick(rows(list), null, 0, 11);
		assertTrue(latestDialog() instanceof DlgCustDetail);
		// Customer 11 has one debt document on the third tab.
		assertEquals(1, ((ListView)latestDialog().findViewById(R.id.tab3list)).getCount());
	}

	@Test
	public void startVisit() throws Exception {
		ActVisit visit = visit(11);
		assertEquals(11, ActVisit.curVisit.customer.id);
		// Starting the visit stores one Visit row for customer 11 with the current visit's id.
		assertEquals(1, count("SELECT count(*) FROM Visit WHERE custID=11 AND _id=" + ActVisit.curVisit.id));
		assertEquals("Corner Shop", ((TextView)visit.findViewById(R.id.tvHeader)).getText().toString());
		// the debtor warning, then the customer's news
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg instanceof DlgMessageList);
		assertEquals(visit.getString(R.string.msgCustDebtor), alertText());
		// The messages share one dialog: No moves to the next message, and after the last one it
		// closes the dialog.
		click(dlg, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Ask for payment of the overdue invoice.", alertText());
		click(dlg, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dlg.isShowing());

		visit.findViewById(R.id.btnInfo).performClick();
		assertTrue(latestDialog() instanceof DlgCustDetail);
	}

	@Test
	public void document() throws Exception {
		ActVisit visit = visit(12); // invoice and orders, no cash
		nav(visit, R.string.cmdSale);
		String m = navigText(visit);
		// The sale submenu for customer 12 offers delivery sale and order but no cash sale.
		assertFalse(m.contains(visit.getString(R.string.cmdCashSale)));
		assertTrue(m.contains(visit.getString(R.string.cmdDelivSale)) && m.contains(visit.getString(R.string.cmdOrder)));
		nav(visit, R.string.cmdDelivSale);
		Intent i = shadowOf(visit).peekNextStartedActivity();
		ActTrnDoc doc = started(visit, ActTrnDoc.class);
		// The delivery sale is started with Type 1, for customer 12 and within the current visit.
		assertEquals(1, i.getIntExtra("Type", -1));
		assertEquals(12, doc.hdrData.customer.id);
		assertEquals(ActVisit.curVisit.id, doc.hdrData.visitID);

		// a delivery of 2 of the first product, saved and handed back: totals and print offer
		doc.list.getListView().performItemClick(null, 0, doc.list.getListView().getItemIdAtPosition(0));
		idle();
		// Keys 2 and Enter set the first product's quantity to 2.
		latestDialog().findViewById(R.id.btn2).performClick();
		latestDialog().findViewById(R.id.btnEnter).performClick();
		doc.onOK();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(doc).getResultCode());
		double tot = doc.hdrData.totPrice;
		assertTrue(tot > 0);
		// Printer type 1 is stored before the result is handed back.
		PreferenceManager.getDefaultSharedPreferences(visit).edit().putInt(Setup.PRN_PRINTERTYPE, 1).commit();
		shadowOf(visit).receiveResult(i, Activity.RESULT_OK, shadowOf(doc).getResultIntent());
		idle();
		// The result adds the document's total to the visit's bottom text and offers a print,
		// which No declines.
		assertTrue(((TextView)visit.findViewById(R.id.tvBottom)).getText().toString().contains(GM.formatQty(tot)));
		assertEquals(visit.getString(R.string.prnConfirm), alertText());
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);

		// with a document the visit ends without a reason
		visit.onBackPressed(); // back to the top menu
		// The second back asks to end the visit. Yes stores it with nsReasonID -1 and the
		// document's total as totSalePrice, after which curVisit is no longer valid.
		visit.onBackPressed();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(visit.isFinishing());
		assertEquals(1, count("SELECT count(*) FROM Visit WHERE custID=12 AND nsReasonID=-1 AND totSalePrice=" + tot));
		assertFalse(ActVisit.curVisit.isValid());
	}

	@Test
	public void history() throws Exception {
		ActVisit visit = visit(10);
		nav(visit, R.string.cmdTrnHist);
		Intent i = shadowOf(visit).getNextStartedActivity();
		assertEquals(ActDocList.class.getName(), i.getComponent().getClassName());
		assertEquals(10, i.getIntExtra("custID", -1));
		// a new order from the customer's history order, as the document list starts it
		ActTrnDoc doc = Robolectric.buildActivity(ActTrnDoc.class, new Intent(visit, ActTrnDoc.class).putExtra("histID", 1)).setup().get();
		assertFalse(doc.isFinishing());
		// Built directly with histID 1, the new order has type 2 and is tied to the current visit.
		assertEquals(2, doc.hdrData.type);
		assertEquals(ActVisit.curVisit.id, doc.hdrData.visitID);
		// its header dialog picks the delivery date
		SaleTest.headerButton(doc, 0);
		TextView tvDt = latestDialog().findViewById(R.id.tvDtDeliv);
		tvDt.performClick();
		DatePickerDialog dp = (DatePickerDialog)latestDialog();
		// DatePicker months are zero-based, so 0 is the first month. The chosen date appears
		// formatted in tvDtDeliv and is stored in dtDueDeliv.
		dp.updateDate(2030, 0, 2);
		click(dp, DialogInterface.BUTTON_POSITIVE);
		assertEquals(GM.formatDate(doc.hdrData.dtDueDeliv), tvDt.getText().toString());
		assertEquals(2030, doc.hdrData.dtDueDeliv.get(java.util.Calendar.YEAR));
	}

	@Test
	public void questionnaire() throws Exception {
		ActVisit visit = visit(10);
		nav(visit, R.string.cmdQuestion);
		ActQuestion q = started(visit, ActQuestion.class);
		ListView lv = (ListView)q.findViewById(R.id.list);
		assertEquals(2, lv.getCount());
		((CheckBox)lv.getAdapter().getView(0, null, lv).findViewById(R.id.check)).setChecked(true);
		// The row view is built by the adapter, and ticking its checkbox marks the first question
		// before OK and Yes save.
		q.onOK();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(q.isFinishing());
		// Each question gets an Answer row: qty 1 for the ticked one and 0 for the other.
		assertEquals(1, count("SELECT count(*) FROM Answer WHERE custID=10 AND qstID=1 AND qty=1"));
		assertEquals(1, count("SELECT count(*) FROM Answer WHERE custID=10 AND qstID=2 AND qty=0"));
	}

	@Test
	public void note() throws Exception {
		ActVisit visit = visit(10);
		nav(visit, R.string.cmdNote);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)dlg.findViewById(R.id.etNote)).setText("Shelf moved");
		dlg.findViewById(R.id.btnPicture).performClick();
		// The picture button starts the camera intent. Its result carries an 8 x 8 bitmap under
		// data, which the note saves as a non-empty photo blob.
		Intent cam = shadowOf(visit).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		shadowOf(visit).receiveResult(cam, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		click(dlg, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dlg.isShowing());
		try (Cursor c = DBase.db.rawQuery("SELECT custID, descr, photo FROM CustNote", null)) {
			assertTrue(c.moveToFirst());
			assertEquals(10, c.getInt(0));
			assertEquals("Shelf moved", c.getString(1));
			assertTrue(c.getBlob(2).length > 0);
		}
	}

	@Test
	public void endVisitNeedsReason() throws Exception {
		ActVisit visit = visit(10);
		nav(visit, R.string.cmdEndVisit);
		// Yes to ending opens the reason dialog, where OK with no reason chosen shows
		// errSelNsReason and the visit stays open.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		click(dlg, DialogInterface.BUTTON_POSITIVE);
		assertEquals(visit.getString(R.string.errSelNsReason), alertText());
		assertFalse(visit.isFinishing());

		((Spinner)dlg.findViewById(R.id.spNsReason)).setSelection(2);
		// With position 2 selected, the visit is saved with nsReasonID 2, finishes, and is no
		// longer current.
		click(dlg, DialogInterface.BUTTON_POSITIVE);
		assertTrue(visit.isFinishing());
		assertEquals(1, count("SELECT count(*) FROM Visit WHERE custID=10 AND nsReasonID=2"));
		assertFalse(ActVisit.curVisit.isValid());
	}
}
