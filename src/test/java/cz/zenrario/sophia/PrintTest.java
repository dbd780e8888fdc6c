package cz.zenrario.sophia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/*
 * System -> Printer setup (DlgSetupPrint) and its test page to a file, to the network printer
 * stand-in (stubs/PrinterSink.java) and to a Bluetooth printer (Robolectric's shadows)
 */
public class PrintTest extends AppTest {

	static Dialog openSetup(ActMain act) {
		nav(act, R.string.cmdSystem, R.string.cmdSetupPrint);
		return latestDialog();
	}

	static void select(Dialog d, int id, String name) {
		Spinner sp = d.findViewById(id);
		for (int i = 0; i < sp.getCount(); i++)
			if (sp.getItemAtPosition(i).toString().equals(name)) sp.setSelection(i);
		idle();
		assertEquals(name, String.valueOf(sp.getSelectedItem()));
	}

	static void text(Dialog d, int id, String s) {
		((TextView)d.findViewById(id)).setText(s);
		idle();
	}

	static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		idle();
	}

	/** Everything the dialog shows, for comparing */
	static String shown(Dialog d) {
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] {R.id.spPrinter, R.id.spCodePage, R.id.spPort, R.id.spPaperSize})
			sb.append(((Spinner)d.findViewById(id)).getSelectedItem()).append('|');
		for (int id : new int[] {R.id.etIPaddr, R.id.etIPport, R.id.chbAskPrintRepeat, R.id.etPaperWidth, R.id.etPaperHeight,
				R.id.etMarginTop, R.id.etMarginBottom, R.id.etMarginLeft, R.id.etMarginRight, R.id.etLPI, R.id.etDPI}) {
			TextView v = d.findViewById(id);
			sb.append(v instanceof CheckBox ? ((CheckBox)v).isChecked() : v.getText()).append('|');
		}
		return sb.toString();
	}

	/** btnTest, then waits until TaskPrint's progress dialog is gone */
	static void printTestPage(Dialog d) throws InterruptedException {
		click(d, R.id.btnTest);
		Dialog prog = latestDialog();
		assertTrue(prog instanceof ProgressDialog);
		for (long end = System.currentTimeMillis() + 20000; prog.isShowing() && System.currentTimeMillis() < end; Thread.sleep(50))
			idle();
		assertFalse(prog.isShowing());
	}

	@Test
	public void setupIsSavedAndShownAgain() {
		ActMain act = login("T01", "7");
		Dialog d = openSetup(act);
		select(d, R.id.spPrinter, "ESC POS");
		select(d, R.id.spCodePage, "ISO-8859-2, East European,ISO Latin2");
		select(d, R.id.spPort, act.getString(R.string.labelPrintToIP));
		text(d, R.id.etIPaddr, "127.0.0.1");
		text(d, R.id.etIPport, "9101");
		((CheckBox)d.findViewById(R.id.chbAskPrintRepeat)).setChecked(true);
		text(d, R.id.etPaperWidth, "3.15");
		text(d, R.id.etMarginLeft, "0.1");
		text(d, R.id.etLPI, "8");
		text(d, R.id.etDPI, "180");
		String set = shown(d);
		assertTrue(set, set.startsWith("ESC POS|ISO-8859-2, East European,ISO Latin2|Network (IP)|Custom|127.0.0.1|9101|true|3.15|"));
		click(d, R.id.btnOK);
		assertFalse(d.isShowing());

		nav(act, R.string.cmdSetupPrint);
		assertEquals(set, shown(latestDialog()));
	}

	@Test
	public void setupErrors() {
		ActMain act = login("T01", "7");
		Dialog d = openSetup(act);
		click(d, R.id.btnTest);
		assertEquals(act.getString(R.string.errSelPrinter), alertText());

		select(d, R.id.spPrinter, "ESC/P 9-pin");
		select(d, R.id.spPort, act.getString(R.string.labelPrintToIP));
		text(d, R.id.etIPaddr, " ");
		click(d, R.id.btnOK);
		assertEquals(act.getString(R.string.errEnterIPaddr), alertText());
		text(d, R.id.etIPaddr, "127.0.0.1");
		text(d, R.id.etIPport, "");
		click(d, R.id.btnOK);
		assertTrue(alertText().startsWith(act.getString(R.string.errEnterIPport)));

		select(d, R.id.spPort, "Bluetooth"); // nothing paired
		click(d, R.id.btnOK);
		assertEquals(act.getString(R.string.errSelBluetooth), alertText());

		select(d, R.id.spPort, act.getString(R.string.labelPrintToFile));
		text(d, R.id.etMarginTop, "");
		click(d, R.id.btnOK);
		assertTrue(alertText().startsWith(act.getString(R.string.errEnterNumber)));
		assertTrue(d.isShowing());
	}

	@Test
	public void testPageToFile() throws Exception {
		Dialog d = openSetup(login("T01", "7"));
		select(d, R.id.spPrinter, "ESC/P 24/48-pin");
		select(d, R.id.spCodePage, "ISO-8859-2, East European,ISO Latin2");
		printTestPage(d);
		String s = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Print.prn").toPath()), "ISO-8859-2");
		assertTrue(s.startsWith("\u001b@\u001b(t\u0003\u0000\u0001\u007f\u0002\u001bt\u0001")); // ESC @, Latin-2 table
		assertTrue(s.contains("ř ŕ š ś"));
		assertTrue(s.endsWith("\f\u001b@"));
	}

	@Test
	public void testPageToNetworkPrinter() throws Exception {
		Path out = Files.createTempDirectory("prn");
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Process sink = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PrinterSink.java", "" + port, out.toString())
				.redirectErrorStream(true).start();
		try {
			assertTrue(new BufferedReader(new InputStreamReader(sink.getInputStream())).readLine().contains("listening"));
			ActMain act = login("T01", "7");
			Dialog d = openSetup(act);
			select(d, R.id.spPrinter, "CPCL (Zebra)");
			select(d, R.id.spCodePage, "ISO-8859-15, ISO Latin9");
			select(d, R.id.spPort, act.getString(R.string.labelPrintToIP));
			text(d, R.id.etIPaddr, "127.0.0.1");
			text(d, R.id.etIPport, "" + port);
			printTestPage(d);
			Path job = out.resolve("job1.prn");
			for (int i = 0; i < 100 && !Files.exists(job); i++) Thread.sleep(50);
			String s = new String(Files.readAllBytes(job), "ISO-8859-15");
			assertTrue(s.startsWith("! U1 SETSP 0\r\n! U1 SETFF "));
			assertTrue(s.contains("Národní znaky:"));
		} finally {
			sink.destroy();
		}
	}

	@Test
	public void testPageToBluetooth() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		shadowOf(ba).setEnabled(true);
		BluetoothDevice dev = ba.getRemoteDevice("AA:BB:CC:DD:EE:FF");
		shadowOf(dev).setName("BT printer");
		shadowOf(ba).setBondedDevices(Set.of(dev));
		// The secure RFCOMM socket is the shadow's one socket per test: keep what is written to it.
		// (The insecure one, the app's default, is not shadowed and blocks after 1 KB.)
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		shadowOf(dev.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).setOutputStream(new PipedOutputStream() {
			@Override public void write(byte[] b, int off, int len) { out.write(b, off, len); }
			@Override public void write(int b) { out.write(b); }
		});

		Dialog d = openSetup(login("T01", "7"));
		select(d, R.id.spPrinter, "ESC POS");
		select(d, R.id.spCodePage, "Windows-1252, West European");
		select(d, R.id.spPort, "Bluetooth");
		select(d, R.id.spBT, "BT printer");
		((CheckBox)d.findViewById(R.id.chbBTsecure)).setChecked(true);
		printTestPage(d);
		String s = new String(out.toByteArray(), "windows-1252");
		assertTrue(s.startsWith("\u001b@\u001bt\u0010")); // ESC @, ESC t 16 (WPC1252)
		assertTrue(s.contains("Národní znaky:"));
		assertTrue(s.endsWith("\u001dV\u0000\u001b@")); // cut
	}
}
