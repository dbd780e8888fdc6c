package cz.zenrario.sophia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/*
 * Shared steps of the tests: start ActMain, log in, walk the navigation, answer dialogs
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@After
	public void closeApp() {
		// the app keeps its state in static fields, which live on between tests
		DBase.close();
		CoApp.reset();
		CoApp.hhcID = null;
		ActVisit.curVisit = new Visit();
		if (server != null) server.destroy();
		server = null;
	}

	/** The stand-in back-office server (stubs/CommServer.java), its port and upload folder */
	static Process server;
	static int port;
	static File uploadDir;

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** Starts the stand-in on a free loopback port with stubs/data; uploads go to a temp folder */
	static void startServer() throws IOException {
		if (server != null) return;
		port = freePort();
		uploadDir = Files.createTempDirectory(new File("target").toPath(), "upload").toFile();
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-XX:TieredStopAtLevel=1", "stubs/CommServer.java",
				"" + port, "stubs/data", uploadDir.getPath()).redirectErrorStream(true).redirectOutput(new File(uploadDir, "server.log")).start();
	}

	/** System -> Communication setup: server 127.0.0.1 at port, OK, back to the main menu */
	static void setupComm(ActMain act, int port) {
		nav(act, R.string.cmdSystem, R.string.cmdSetupComm);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)dlg.findViewById(R.id.etIPaddr)).setText("127.0.0.1");
		((EditText)dlg.findViewById(R.id.etIPport)).setText("" + port);
		click(dlg, DialogInterface.BUTTON_POSITIVE);
		nav(act, R.string.cmdBack);
	}

	/** Taps Communication -> cmd and waits until TaskComm has finished */
	static void comm(ActMain act, int cmd) throws InterruptedException {
		// the stand-in logs a line once it listens
		for (long end = System.currentTimeMillis() + 30000; server != null && new File(uploadDir, "server.log").length() == 0; Thread.sleep(50))
			if (!server.isAlive() || System.currentTimeMillis() > end) throw new IllegalStateException("CommServer did not start");
		nav(act, R.string.cmdComm, cmd);
		waitTask();
	}

	/** Waits until the task behind the latest progress dialog (TaskComm, TaskPrint) has finished */
	static void waitTask() throws InterruptedException {
		Dialog dlg = latestDialog();
		for (long end = System.currentTimeMillis() + 30000; dlg instanceof ProgressDialog && dlg.isShowing()
				&& System.currentTimeMillis() < end; Thread.sleep(50))
			idle();
		org.junit.Assert.assertFalse(dlg instanceof ProgressDialog && dlg.isShowing());
	}

	/** Printer ESC/P on port FILE without the repeat question */
	static void printToFile() {
		PreferenceManager.getDefaultSharedPreferences(CoApp.instance).edit().putInt(Setup.PRN_PRINTERTYPE, 1)
			.putInt(Setup.PRN_PORTTYPE, 0).putBoolean(Setup.PRN_ASKREPEAT, false).commit();
	}

	/** Waits until TaskPrint is done and returns Print.prn */
	static String printed() throws Exception {
		waitTask();
		return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Print.prn").toPath()), StandardCharsets.ISO_8859_1);
	}

	/** Starts the app logged in as driver of the profile hhc after a download from the stand-in */
	static ActMain downloaded(String hhc, String driver) throws Exception {
		startServer();
		ActMain act = login(hhc, driver);
		setupComm(act, port);
		comm(act, R.string.cmdCommDnl);
		loginDialog(driver);
		return act;
	}

	static void putHHC(String hhc) {
		PreferenceManager.getDefaultSharedPreferences(CoApp.instance).edit()
			.putString(Setup.APP_AVAILHHC, hhc + "_" + 0xFF204080).putString(Setup.APP_LASTHHC, hhc).commit();
	}

	static ActMain startMain() {
		return Robolectric.buildActivity(ActMain.class).setup().get();
	}

	/** Starts the app with the profile hhc and logs in as driver */
	static ActMain login(String hhc, String driver) {
		putHHC(hhc);
		ActMain act = startMain();
		loginDialog(driver);
		return act;
	}

	static void loginDialog(String driver) {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)dlg.findViewById(R.id.etDriverId)).setText(driver);
		click(dlg, DialogInterface.BUTTON_POSITIVE);
	}

	static void click(AlertDialog dlg, int button) {
		dlg.getButton(button).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Message of the latest alert dialog */
	static String alertText() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Texts of the navigation items on the screen */
	static String navigText(NavigActivity act) {
		StringBuilder sb = new StringBuilder();
		ListView lv = act.getListView();
		for (int i = 0; i < lv.getCount(); i++)
			sb.append(act.getString(((NavigItem)lv.getItemAtPosition(i)).id)).append('\n');
		return sb.toString();
	}

	/** Taps the navigation items with these names, one level after another */
	static void nav(NavigActivity act, int... cmds) {
		for (int cmd : cmds) {
			ListView lv = act.getListView();
			int pos = 0;
			while (((NavigItem)lv.getItemAtPosition(pos)).id != cmd) pos++;
			lv.performItemClick(null, pos, pos);
			idle();
		}
	}

	/** A simple sale of customer 1 saved as the app saves it; returns its number */
	static String sale(android.content.Context act) throws Exception {
		TrnDocHdr hdr = new TrnDocHdr();
		hdr.type = 7;
		hdr.customer.load(1);
		hdr.totPrice = 25;
		hdr.save(act);
		TrnDocLine line = new TrnDocLine();
		line.qty = 2;
		line.prodSignysID = "P0000001";
		line.unitPrice = 12.5;
		line.save(hdr.id, 0, true);
		return hdr.docNo;
	}

	/** Taps a row of a list whose tap (or long press) opens a context menu, and picks the item */
	static void rowMenu(ListView lv, int row, String item) {
		lv.performItemClick(lv.getChildAt(row), row, lv.getItemIdAtPosition(row));
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).clickFirstItemContainingText(item);
		idle();
	}

	/** Builds and shows the activity that act started last */
	static <T extends android.app.Activity> T started(android.app.Activity act, Class<T> cls) {
		android.content.Intent i = shadowOf(act).getNextStartedActivity();
		org.junit.Assert.assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	static String header(ActMain act) {
		return ((TextView)act.findViewById(R.id.tvHeader)).getText().toString();
	}
}
