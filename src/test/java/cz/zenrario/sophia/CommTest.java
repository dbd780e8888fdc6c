/*
 * Drives the Communication menu of ActMain against the CommServer process that AppTest starts,
 * then checks the local tables through DBase.db and the files the server writes under uploadDir.
 * The download test checks row counts and how the downloaded profile changes the main and daily
 * menus. The two upload tests save a visit and a sale through the app's own save code and compare
 * the uploaded text files. The errors test covers a missing setup, a port with no listener and
 * unsent data, and AppTest.closeApp resets the static state and the server after each test.
 */
package cz.zenrario.sophia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/*
 * Communication -> Download, Upload, Upload and download against stubs/CommServer.java, and the error paths
 */
public class CommTest extends AppTest {

	/**
	 * queryNumEntries appends the argument after FROM, so callers may pass "Table WHERE ...", as
	 * DocListTest does.
	 */
	static long count(String table) {
		return DatabaseUtils.queryNumEntries(DBase.db, table);
	}

	/**
	 * Taps the items level by level, then returns the texts of the menu now showing.
	 */
	static String menu(ActMain act, int... cmds) {
		nav(act, cmds);
		return navigText(act);
	}

	@Test
	public void download() throws Exception {
		// The server must be started before comm, whose wait loop watches its log file.
		startServer();
		ActMain act = login("T01", "7");
		assertEquals(0, CoApp.type);
		setupComm(act, port);
		// comm returns only after the progress dialog closes, so the counts below see the finished
		// download.
		comm(act, R.string.cmdCommDnl);
		assertEquals(5, count("Product"));
		assertEquals(4, count("Customer"));
		assertEquals(2, count("DelivHdr"));
		assertEquals(5, count("Store"));
		// a date arrives as its midnight
		assertEquals(DBase.dbTime(new java.util.GregorianCalendar(2024, 0, 1)), DatabaseUtils.longForQuery(DBase.db, "SELECT delivDT FROM DelivHdr WHERE docNo='OR000101'", null));
		// The download ends with the login dialog again; typing id 8 must fill the driver name
		// field before anything is confirmed.
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)dlg.findViewById(R.id.etDriverId)).setText("8");
		assertEquals("Petr Svoboda", ((TextView)dlg.findViewById(R.id.tvDriverName)).getText().toString());
		// loginDialog overwrites the id with 7 and confirms, after which the bottom bar shows the
		// profile and the driver.
		loginDialog("7");
		assertEquals("T01, Jan Novak", ((TextView)act.findViewById(R.id.tvBottom)).getText().toString());
		String main = navigText(act);
		assertTrue(main.contains(act.getString(R.string.cmdDocNumbers)) && main.contains(act.getString(R.string.cmdRoutePlan)));
		String daily = menu(act, R.string.cmdDailyMenu);
		for (int cmd : new int[] { R.string.cmdDelivList, R.string.cmdVisit, R.string.cmdSimpleSale, R.string.cmdDocList,
				R.string.cmdCashStatus, R.string.cmdStock, R.string.cmdEod })
			assertTrue(daily.contains(act.getString(cmd)));

		// order check profile
		closeApp();
		// closeApp is called by hand to drop the database, the statics and the server, so
		// downloaded can start afresh with profile T03, which gets no deliveries and no route
		// plan, and an order check instead of visits.
		act = downloaded("T03", "21");
		assertEquals(0, count("DelivHdr"));
		assertFalse(navigText(act).contains(act.getString(R.string.cmdRoutePlan)));
		daily = menu(act, R.string.cmdDailyMenu);
		assertTrue(daily.contains(act.getString(R.string.cmdOrderCheck)));
		assertFalse(daily.contains(act.getString(R.string.cmdVisit)));
	}

	@Test
	public void upload() throws Exception {
		ActMain act = downloaded("T01", "7");
		// a saved visit and a simple sale, through the app's own save code
		Visit visit = new Visit();
		visit.customer.load(10);
		visit.save();
		sale(act);

		comm(act, R.string.cmdCommUpl);
		Path dir = uploadDir.toPath().resolve("T01");
		String inv = Files.readString(dir.resolve("Invoice.txt"));
		assertTrue(inv.startsWith("SS000001  HHC08"));
		// 194 characters plus the CR LF ending.
		assertEquals(194 + 2, inv.length());
		assertEquals("SS000001  1       P0000001       2.00  0    12.50    0 0" + " ".repeat(55) + " 0\r\n",
				Files.readString(dir.resolve("InvDetail.txt")));
		String vis = Files.readString(dir.resolve("Visit.txt"));
		assertTrue(vis.startsWith("00110        ") && vis.endsWith("-1 0.00      0.00      \r\n"));
		assertEquals(56 + 2, vis.length());
		// One sum checks that a finished upload empties all three tables.
		assertEquals(0, count("TrnHdr") + count("TrnLine") + count("Visit"));

		// The Communication menu is still showing, so the second upload is tapped directly and
		// must report that there is nothing to send.
		nav(act, R.string.cmdCommUpl);
		assertEquals(act.getString(R.string.msgNoUplData), alertText());
	}

	@Test
	public void uploadAndDownload() throws Exception {
		ActMain act = downloaded("T01", "7");
		Visit visit = new Visit();
		visit.customer.load(11);
		visit.save();

		// One task uploads and then downloads; the Visit.txt of customer 11 proves the upload part
		// ran.
		comm(act, R.string.cmdCommUpl_Dnl);
		assertTrue(Files.readString(uploadDir.toPath().resolve("T01/Visit.txt")).startsWith("00111  "));
		assertEquals(0, count("Visit"));
		// the download on the second connection ends with the login dialog
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing() && dlg.findViewById(R.id.etDriverId) != null);
	}

	@Test
	public void errors() throws Exception {
		// No server is set up yet, so the download is refused at once.
		ActMain act = login("T01", "7");
		nav(act, R.string.cmdComm, R.string.cmdCommDnl);
		assertEquals(act.getString(R.string.errSetupComm), alertText());

		nav(act, R.string.cmdBack);
		// server is null in this test, so comm's wait for the log is skipped and the connection to
		// the closed port fails.
		setupComm(act, freePort()); // nothing listens there
		comm(act, R.string.cmdCommDnl);
		assertTrue(alertText().startsWith(act.getString(R.string.errConnect)));

		// An unsent visit blocks the next download, and the menu is still Communication after the
		// error.
		new Visit().save();
		nav(act, R.string.cmdCommDnl);
		assertEquals(act.getString(R.string.msgUplBeforeDnl), alertText());
	}
}
