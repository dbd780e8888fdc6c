package cz.zenrario.sophia;

import static cz.zenrario.sophia.NumpadTest.keys;
import static cz.zenrario.sophia.NumpadTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/*
 * Order check (appType 3): the driver overview, checking a line, the filters and the upload
 */
public class OrderCheckTest extends AppTest {

	/** The texts of a list's rows, cells split by '|' */
	static String rows(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++)
			sb.append(texts(lv.getChildAt(i))).append('\n');
		return sb.toString();
	}

	static String texts(View v) {
		if (v instanceof TextView) return ((TextView)v).getText() + "|";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++)
			sb.append(texts(((ViewGroup)v).getChildAt(i)));
		return sb.toString();
	}

	/** Order check of all drivers after a download of the order check profile */
	static ActOrderCheck check() throws Exception {
		downloaded("T03", "21");
		return Robolectric.buildActivity(ActOrderCheck.class, new Intent(CoApp.instance, ActOrderCheck.class)).setup().get();
	}

	static double qtyAct(int line) {
		return android.database.DatabaseUtils.longForQuery(DBase.db, "SELECT qtyAct*1000 FROM OrderCheckLine WHERE _id=" + line, null) / 1000.0;
	}

	@Test
	public void driverOverview() throws Exception {
		ActMain main = downloaded("T03", "21");
		// a line not checked yet may hold no quantity at all
		DBase.db.execSQL("UPDATE OrderCheckLine SET qtyAct=NULL WHERE _id=5");
		nav(main, R.string.cmdDailyMenu, R.string.cmdOrderCheck);
		ActOrderCheckList list = started(main, ActOrderCheckList.class);
		ListView lv = ((HeaderList)list.findViewById(R.id.hdrList)).getListView();
		assertEquals("All drivers|5|\n21|3|\n22|2|\n", rows(lv));
		lv.performItemClick(null, 1, 1);
		idle();
		assertEquals("Start the order check for driver '21'?", alertText());
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent it = shadowOf(list).getNextStartedActivityForResult().intent;
		ActOrderCheck act = Robolectric.buildActivity(ActOrderCheck.class, it).setup().get();
		assertEquals("Order check-21", act.getTitle());
		assertEquals("Cola 0.5l|Hotel Lake|Shore 12|Lakeside|-|24.000|", rows(act.list.getListView()).split("\n")[0]);
		assertEquals(3, act.list.getListView().getCount());
		// the first line checked with 24 on the keypad
		act.list.getListView().performItemClick(null, 0, act.list.getListView().getItemIdAtPosition(0));
		idle();
		DlgOrderCheckLine dlg = (DlgOrderCheckLine)latestDialog();
		keys(dlg, R.id.btnAdd);
		keys(latestDialog(), R.id.btn2, R.id.btn4, R.id.btnEnter);
		dlg.onOK();
		act.onOK();
		shadowOf(list).receiveResult(it, Activity.RESULT_OK, null);
		idle();
		assertEquals("All drivers|4|\n21|2|\n22|2|\n", rows(lv));
	}

	@Test
	public void checkLine() throws Exception {
		ActOrderCheck act = check();
		// a scan opens the weighed product's line, further scans add their weights, Add a keypad entry
		act.onBarCode("2900010012007");
		DlgOrderCheckLine dlg = (DlgOrderCheckLine)latestDialog();
		act.onBarCode("2900010012007");
		keys(dlg, R.id.btnAdd);
		keys(latestDialog(), R.id.btn1, R.id.btnEnter);
		ListView lv = (ListView)dlg.findViewById(R.id.lvItem);
		assertEquals("290001|1.200|\n|1.000|\n", rows(lv));
		assertEquals("2.500 2.200 0.300", text(dlg, R.id.tvExpQty) + " " + text(dlg, R.id.etActQty) + " " + text(dlg, R.id.tvDiff));
		act.onBarCode("8590010012007");
		assertEquals(act.getString(R.string.errScanDiffProd), alertText());
		rowMenu(lv, 0, "Delete");
		assertEquals("1.000", text(dlg, R.id.etActQty));
		keys(dlg, R.id.btnClear);
		assertEquals("0.000", text(dlg, R.id.etActQty));
		assertEquals(0, lv.getCount());
		// 1000 kg is refused, 8 kg passes with a warning and is saved
		keys(dlg, R.id.btnAdd);
		keys(latestDialog(), R.id.btn1, R.id.btn0, R.id.btn0, R.id.btn0, R.id.btnEnter);
		dlg.onOK();
		assertEquals("The maximum weight is 999.999 kg", alertText());
		assertTrue(dlg.isShowing());
		keys(dlg, R.id.btnClear);
		act.onBarCode("2900010080007");
		dlg.onOK();
		assertEquals(act.getString(R.string.msgOverWeight) + " kg", alertText());
		assertFalse(dlg.isShowing());
		act.onOK();
		assertEquals(8, qtyAct(1), 0);
		assertEquals(0, qtyAct(3), 0);
	}

	@Test
	public void filtersAndScan() throws Exception {
		downloaded("T03", "21");
		// the biscuits' line was checked before
		DBase.db.execSQL("UPDATE OrderCheckLine SET qtyAct=10 WHERE _id=4");
		ActOrderCheck act = Robolectric.buildActivity(ActOrderCheck.class, new Intent(CoApp.instance, ActOrderCheck.class)).setup().get();
		ListView lv = act.list.getListView();
		// a line opened by a scan and checked switches the list to the checked lines
		act.onBarCode("859002");
		DlgOrderCheckLine dlg = (DlgOrderCheckLine)latestDialog();
		keys(dlg, R.id.btnAdd);
		keys(latestDialog(), R.id.btn5, R.id.btnEnter);
		dlg.onOK();
		idle();
		assertEquals("Checked", act.spFilter.getSelectedItem().toString());
		assertEquals(2, lv.getCount());
		// a scan still finds an unchecked line
		act.onBarCode("859001");
		assertTrue(dlg.isShowing());
		assertEquals("Mineral water 1.5l", text(dlg, R.id.tvProd));
		dlg.cancel();
		act.spFilter.setSelection(2);
		idle();
		assertEquals(3, lv.getCount());
		act.spFilter.setSelection(0);
		idle();
		assertEquals(5, lv.getCount());
		// the earlier checked line set to zero leaves the checked lines, checked again it is back
		act.spFilter.setSelection(1);
		idle();
		act.onBarCode("859004");
		keys(dlg, R.id.btnClear);
		dlg.onOK();
		idle();
		assertEquals(1, lv.getCount());
		act.onBarCode("859004");
		keys(dlg, R.id.btnAdd);
		keys(latestDialog(), R.id.btn7, R.id.btnEnter);
		dlg.onOK();
		idle();
		assertEquals(2, lv.getCount());
	}

	@Test
	public void upload() throws Exception {
		ActMain main = downloaded("T03", "21");
		DBase.db.execSQL("UPDATE OrderCheckLine SET qtyAct=? WHERE _id<>2 AND _id<>5", new Object[] { 2.4 });
		comm(main, R.string.cmdCommUpl);
		Path dir = uploadDir.toPath().resolve("T03");
		String hdr = Files.readString(dir.resolve("ORDERVAHA.txt"));
		assertTrue(hdr.startsWith(String.format("%-10s%-18s%-10s%s%-140s%-20s\r\n", "OR000201", "OC0000001", "10", "20240301", "21", "PO-77")));
		assertEquals(3 * 208, hdr.length());
		String det = Files.readString(dir.resolve("ORDERVAHADET.txt"));
		assertTrue(det.startsWith("OC0000001         OL0000001         2.400     \r\n"));
		assertEquals(3 * 48, det.length());
		// the checked lines and the orders without unchecked lines are gone
		assertEquals(2, CommTest.count("OrderCheckLine"));
		assertEquals(2, CommTest.count("OrderCheckHdr"));
	}
}
