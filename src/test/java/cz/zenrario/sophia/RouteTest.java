/*
 * Tests of the route plan. ActRouteList shows the route list, and is started again from a row's
 * View item to show one route's customers. Changes are made through row and options menus. They
 * are checked against the Route and RouteLine tables with SQL, and against the files the upload
 * writes. routes() stores the main activity in a static field so that upload() can start
 * communication from it.
 */
package cz.zenrario.sophia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/*
 * Route plan: the route list, one route's customers, the upload of an edited route
 */
public class RouteTest extends AppTest {

	/**
	 * Set by each routes() call and used by upload() to run the upload command.
	 */
	static ActMain act;

	/** Route plan after a download of T01 (routes 1 "Monday north": 10,11 and 2 "Tuesday south": 12,10) */
	static ActRouteList routes() throws Exception {
		act = downloaded("T01", "7");
		nav(act, R.string.cmdRoutePlan);
		return started(act, ActRouteList.class);
	}

	/** The list scrolled to the top, so that rowMenu's row is the position */
	static ListView list(Activity a) {
		ListView lv = ((HeaderList)a.findViewById(R.id.hdrList)).getListView();
		// Scrolling to the top makes child positions match adapter positions, which rowMenu relies
		// on.
		lv.setSelection(0);
		idle();
		return lv;
	}

	static String text(Activity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	static String sql(String qry) {
		// Returns the first column of the first row as a string.
		return DBase.db.compileStatement(qry).simpleQueryForString();
	}

	/** seqNo:custID of a route in seqNo order */
	static String lines(int routeID) {
		// Yields seqNo:custID pairs joined by commas, for example "1:10,2:11" for route 1.
		return sql("SELECT group_concat(s) FROM (SELECT seqNo || ':' || custID AS s FROM RouteLine WHERE routeID = " + routeID + " ORDER BY seqNo)");
	}

	static void name(AlertDialog dlg, String name) {
		((EditText)shadowOf(dlg).getView()).setText(name);
		click(dlg, DialogInterface.BUTTON_POSITIVE);
	}

	/** Picks a row menu item, then the customer in ActCustList, whose result goes back to the route */
	static void pick(ActRouteList r, int row, int item, int custID) {
		rowMenu(list(r), row, r.getString(item));
		Intent i = shadowOf(r).getNextStartedActivity();
		// No EnableVisit extra means the customer list only returns the picked customer.
		assertFalse(i.hasExtra("EnableVisit"));
		ActCustList cl = Robolectric.buildActivity(ActCustList.class, i).setup().get();
		VisitTest.tapCust(cl, custID);
		assertTrue(cl.isFinishing());
		// The customer list's result is handed back to the route by hand, and idle() lets the
		// route apply it.
		shadowOf(r).receiveResult(i, shadowOf(cl).getResultCode(), shadowOf(cl).getResultIntent());
		idle();
	}

	@Test
	public void routeList() throws Exception {
		ActRouteList rl = routes();
		assertEquals("2", text(rl, R.id.tvRouteCnt));
		shadowOf(rl).clickMenuItem(R.id.mnuAdd);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		name(dlg, " ");
		assertEquals(rl.getString(R.string.errEnterName), alertText());
		assertEquals(2, list(rl).getCount());
		name(dlg, "Friday");
		assertEquals("3", text(rl, R.id.tvRouteCnt));

		// sorted by name: Friday, Monday north, Tuesday south
		rowMenu(list(rl), 0, rl.getString(R.string.mnuEdit));
		name(ShadowAlertDialog.getLatestAlertDialog(), "Wednesday");
		// After the rename, Wednesday sorts last and row 0 is Monday north. Its deletion also
		// removes its RouteLine rows.
		rowMenu(list(rl), 0, rl.getString(R.string.mnuDelete));
		assertEquals(rl.getString(R.string.msgConfirmDelRoute), alertText());
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Tuesday south,Wednesday", sql("SELECT group_concat(name) FROM (SELECT name FROM Route ORDER BY name)"));
		assertEquals("0", sql("SELECT COUNT(*) FROM RouteLine WHERE routeID = 1"));
		assertEquals("2", text(rl, R.id.tvRouteCnt));
		// the remaining routes go to the next upload, which drops the deleted one on the server
		assertEquals("2", sql("SELECT COUNT(*) FROM Route WHERE edited = 1"));
	}

	@Test
	public void route() throws Exception {
		ActRouteList rl = routes();
		rowMenu(list(rl), 1, rl.getString(R.string.mnuView));
		ActRouteList r = started(rl, ActRouteList.class);
		assertEquals("Tuesday south", text(r, R.id.tvTitle));
		assertEquals("2", text(r, R.id.tvCustCnt));

		// Route 2 starts as 12,10. Adding before row 0 gives 11,12,10, and adding after row 1 (12)
		// gives 11,12,1,10.
		pick(r, 0, R.string.mnuAddBefore, 11);
		assertEquals("1:11,2:12,3:10", lines(2));
		pick(r, 1, R.string.mnuAddAfter, 1);
		assertEquals("1:11,2:12,3:1,4:10", lines(2));
		assertEquals("1", sql("SELECT edited FROM Route WHERE _id = 2"));
		// 11,12,1,10 → last 12,1,10,11 → first 10,12,1,11 → down 12,10,1,11 → up 12,1,10,11.
		rowMenu(list(r), 0, r.getString(R.string.mnuMoveLast));
		rowMenu(list(r), 2, r.getString(R.string.mnuMoveFirst));
		rowMenu(list(r), 0, r.getString(R.string.mnuMoveDown));
		rowMenu(list(r), 2, r.getString(R.string.mnuMoveUp));
		assertEquals("1:12,2:1,3:10,4:11", lines(2));
		rowMenu(list(r), 1, r.getString(R.string.mnuDelete));
		assertEquals("1:12,2:10,3:11", lines(2));
		assertEquals("3", text(r, R.id.tvCustCnt));

		// The options menu deletion empties only this route, so route 1 keeps its lines.
		shadowOf(r).clickMenuItem(R.id.mnuDelete);
		assertEquals(r.getString(R.string.msgConfirmDelList), alertText());
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list(r).getCount());
		assertEquals("1:10,2:11", lines(1));
	}

	@Test
	public void upload() throws Exception {
		ActRouteList rl = routes();
		rowMenu(list(rl), 0, rl.getString(R.string.mnuView));
		ActRouteList r = started(rl, ActRouteList.class);
		// Route 1 goes from 10,11 to 11,10, which marks it edited.
		rowMenu(list(r), 0, r.getString(R.string.mnuMoveDown));

		comm(act, R.string.cmdCommUpl);
		Path dir = uploadDir.toPath().resolve("T01");
		assertEquals(String.format("%09d%-64s20240101\r\n%09d%-64s20240102\r\n", 1, "Monday north", 2, "Tuesday south"),
				Files.readString(dir.resolve("Route.txt")));
		// Each line is 27 digits plus CRLF, so 58 characters cover two lines: route, customer and
		// sequence number, with customer 10 now second.
		String rl1 = Files.readString(dir.resolve("RouteLine.txt")).substring(0, 58);
		assertEquals("000000001000000010000000002\r\n000000001000000011000000001\r\n", rl1);
		// A finished upload clears every edited flag.
		assertEquals("0", sql("SELECT COUNT(*) FROM Route WHERE edited = 1"));
	}
}
