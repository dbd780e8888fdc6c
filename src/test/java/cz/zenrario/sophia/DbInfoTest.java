/*
 * Covers System -> Database info and the SQL console reached from it. dbInfo logs in, adds a
 * three-row table A_Tst and opens the info dialog, while rows reads the col1/col2 pairs of the
 * list rows on screen. openConsole taps the dialog's title and image in a fixed order, then builds
 * ActSqlManager from the intent that act recorded, and exec types a command and presses execute.
 * The tests check table counts, export to external storage, the console pickers and record paging,
 * and that import restores the exported copy after the console has changed the data.
 */
package cz.zenrario.sophia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.function.IntFunction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DbInfoTest extends AppTest {

	/**
	 * Set by dbInfo or login; openConsole reads the started activity from it, so it must be set
	 * first.
	 */
	ActMain act;

	/**
	 * The table is made after login because DBase.db is open only then; its three rows show in the
	 * list as "A_Tst=3;".
	 */
	Dialog dbInfo() {
		act = login("T01", "7");
		DBase.db.execSQL("CREATE TABLE A_Tst (a INTEGER, b TEXT)");
		DBase.db.execSQL("INSERT INTO A_Tst VALUES (1,'x'),(2,'y'),(3,'z')");
		nav(act, R.string.cmdSystem, R.string.cmdDbInfo);
		return latestDialog();
	}

	/** col1=col2; of the rows a list shows */
	static String rows(View list) {
		// Work posted to the main looper runs first; only child views are read, so rows off the
		// screen are left out.
		idle();
		ListView lv = (ListView)list;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++) {
			View v = lv.getChildAt(i);
			sb.append(((TextView)v.findViewById(R.id.col1)).getText()).append('=').append(((TextView)v.findViewById(R.id.col2)).getText()).append(';');
		}
		return sb.toString();
	}

	/**
	 * performClick runs each handler at once, but anything they post runs only in the single idle
	 * after the last click.
	 */
	static void clicks(IntFunction<View> find, int... ids) {
		for (int id : ids) find.apply(id).performClick();
		idle();
	}

	ActSqlManager openConsole(Dialog dlg) {
		// Only this exact order of taps starts the console; with another order the intent check
		// below fails.
		clicks(dlg::findViewById, R.id.tvTitle, R.id.tvTitle, R.id.tvImg, R.id.tvTitle, R.id.tvImg);
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(ActSqlManager.class.getName(), i.getComponent().getClassName());
		ActSqlManager sql = Robolectric.buildActivity(ActSqlManager.class, i).setup().get();
		idle();
		return sql;
	}

	static void exec(ActSqlManager sql, String cmd) {
		((EditText)sql.findViewById(R.id.etCmd)).setText(cmd);
		sql.findViewById(R.id.btnExec).performClick();
		idle();
	}

	static String recPos(ActSqlManager sql) {
		return ((TextView)sql.findViewById(R.id.tvRecPos)).getText().toString();
	}

	@Test
	public void infoAndExport() {
		Dialog dlg = dbInfo();
		String tables = rows(dlg.findViewById(R.id.listTables));
		assertTrue(tables, tables.contains("A_Tst=3;"));
		// The placement ends with the database file name of profile T01.
		assertTrue(((TextView)dlg.findViewById(R.id.tvPlacement)).getText().toString().endsWith(DBase.getDbName("T01")));
		// Import stays hidden until an export exists, as importAfterConsole shows after its
		// export.
		assertEquals(View.GONE, dlg.findViewById(R.id.btnImport).getVisibility());

		clicks(dlg::findViewById, R.id.btnExport);
		assertTrue(alertText().startsWith(act.getString(R.string.msgDbExported)));
		File f = new File(Environment.getExternalStorageDirectory(), "Sophia_Data.db3");
		assertTrue(f.length() > 0);
	}

	@Test
	public void sqlConsole() {
		act = login("T01", "7");
		// About opens the console with the same click sequence
		nav(act, R.string.cmdSystem, R.string.cmdAbout);
		ActSqlManager sql = openConsole(latestDialog());
		// Opening the console switches the app to service mode.
		assertTrue(CoApp.SERVICEMODE);

		// pickers: a table writes its query, a field is added at the cursor
		EditText etCmd = (EditText)sql.findViewById(R.id.etCmd);
		assertEquals("table", ((Spinner)sql.findViewById(R.id.spElm)).getSelectedItem());
		Spinner spTbl = (Spinner)sql.findViewById(R.id.spTbl);
		// Picking a table writes this query; picking field 1 then appends the field name right
		// after it, with nothing in between.
		String cmd = "SELECT * FROM " + spTbl.getSelectedItem();
		Spinner spFld = (Spinner)sql.findViewById(R.id.spFld);
		spFld.setSelection(1);
		idle();
		assertEquals(cmd + spFld.getItemAtPosition(1), etCmd.getText().toString());

		// A_Tst does not exist in this test, so the console creates it; the alert starts with the
		// executed command.
		exec(sql, "CREATE TABLE A_Tst (a INTEGER, b TEXT)");
		assertTrue(alertText().startsWith("CREATE TABLE A_Tst"));
		exec(sql, "INSERT INTO A_Tst VALUES (1,'x'),(2,'y'),(3,'z')");
		exec(sql, "SELECT b, a FROM A_Tst ORDER BY a");
		ListView lv = (ListView)sql.findViewById(R.id.listRec);
		// The console shows one record at a time; three taps on next from 1 / 3 end at 3 / 3, so
		// it does not move past the last record.
		assertEquals("Records: 1 / 3", recPos(sql));
		assertEquals("b=x;a=1;", rows(lv));
		clicks(sql::findViewById, R.id.btnNextRec, R.id.btnNextRec, R.id.btnNextRec);
		assertEquals("Records: 3 / 3", recPos(sql));
		assertEquals("b=z;a=3;", rows(lv));
		clicks(sql::findViewById, R.id.btnPrevRec);
		assertEquals("b=y;a=2;", rows(lv));

		// A bad column gives the error alert and resets the counter to 0 / 0.
		exec(sql, "SELECT nothing FROM A_Tst");
		assertTrue(alertText().startsWith(act.getString(R.string.errRunCommand)));
		assertEquals("Records: 0 / 0", recPos(sql));
	}

	@Test
	public void importAfterConsole() {
		Dialog dlg = dbInfo();
		// The export comes before the delete in the console, so the exported copy keeps all three
		// rows.
		clicks(dlg::findViewById, R.id.btnExport);
		ActSqlManager sql = openConsole(dlg);
		exec(sql, "DELETE FROM A_Tst WHERE a=2");
		// The main menu is still at System, so Database info is tapped on its own.
		sql.finish();

		nav(act, R.string.cmdDbInfo);
		dlg = latestDialog();
		assertTrue(rows(dlg.findViewById(R.id.listTables)).contains("A_Tst=2;"));
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.btnImport).getVisibility());
		clicks(dlg::findViewById, R.id.btnImport);
		assertTrue(alertText().startsWith(act.getString(R.string.msgConfirmDbImport)));
		// After confirming, the same dialog's table list shows three rows again, taken from the
		// export.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(act.getString(R.string.msgDbImported), alertText());
		assertTrue(rows(dlg.findViewById(R.id.listTables)).contains("A_Tst=3;"));
	}
}
