/*
 * Robolectric tests of the main activity's start-up: the login dialog, the handheld profile list,
 * driver login and its cancelling, the database upgrade on login, communication setup and the
 * options menu. Each test starts ActMain through inherited AppTest helpers. It then drives the
 * latest AlertDialog by setting view values and clicking buttons. Results are checked in the
 * views, in default SharedPreferences or in DBase.db.
 */
package cz.zenrario.sophia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainTest extends AppTest {

	/** Adds a profile through DlgHHC in the open DlgHHCList */
	private static void addHHC(AlertDialog list, String name, int colorPos) {
		// The neutral button of the list opens the profile editor, so the editor can only be
		// fetched as the latest dialog after this click.
		click(list, DialogInterface.BUTTON_NEUTRAL);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)dlg.findViewById(R.id.etHHC)).setText(name);
		((Spinner)dlg.findViewById(R.id.spColor)).setSelection(colorPos);
		// The positive button saves the profile and puts it into the list dialog's rows.
		click(dlg, DialogInterface.BUTTON_POSITIVE);
	}

	private static ListView findList(AlertDialog dlg) {
		// Assumes the dialog's custom frame holds a HeaderList as its first child; any other
		// layout fails the cast.
		return ((HeaderList)((android.view.ViewGroup)dlg.findViewById(android.R.id.custom)).getChildAt(0)).getListView();
	}

	@Test
	public void hhcProfiles() {
		ActMain act = startMain();
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		Spinner spHHC = (Spinner)login.findViewById(R.id.spHHC);
		// Nothing is stored yet, so the login spinner starts empty.
		assertEquals(0, spHHC.getCount());

		login.findViewById(R.id.btnEditHHC).performClick();
		idle();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		addHHC(list, "T02", 6);
		addHHC(list, "T01", 1);
		assertEquals(2, findList(list).getCount());

		// Row 0 shows T01 although T02 was added first, so the list comes back in name order.
		rowMenu(findList(list), 0, act.getString(R.string.mnuEdit));
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("T01", ((EditText)edit.findViewById(R.id.etHHC)).getText().toString());
		((Spinner)edit.findViewById(R.id.spColor)).setSelection(8);
		click(edit, DialogInterface.BUTTON_POSITIVE);
		// With T01 at row 0, row 1 is T02. The positive button on the list then confirms its
		// deletion.
		rowMenu(findList(list), 1, act.getString(R.string.mnuDelete));
		click(list, DialogInterface.BUTTON_POSITIVE);

		assertEquals(1, spHHC.getCount());
		assertEquals("T01", spHHC.getSelectedItem().toString());
		// The stored value is name, '_' and the colour as a signed int. 0xFF00FF00 is a negative
		// int literal, so the expected text is "T01_-16711936", the colour of spinner position 8.
		assertEquals("T01_" + 0xFF00FF00, PreferenceManager.getDefaultSharedPreferences(act).getString(Setup.APP_AVAILHHC, ""));
	}

	@Test
	public void login() {
		putHHC("T01");
		ActMain act = startMain();
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		click(login, DialogInterface.BUTTON_POSITIVE);
		// An empty driver ID is refused with an error, and the dialog stays open.
		assertEquals(act.getString(R.string.errEnterDriverId), alertText());
		assertTrue(login.isShowing());

		((EditText)login.findViewById(R.id.etDriverId)).setText("7");
		click(login, DialogInterface.BUTTON_POSITIVE);
		assertFalse(login.isShowing());
		// The database file name ends with the profile ID.
		assertTrue(DBase.db.getPath().endsWith("SophiaT01"));
		assertEquals(act.getString(R.string.cmdComm) + "\n" + act.getString(R.string.cmdSystem) + "\n", navigText(act));
		// The last driver is saved under a key that has the profile ID as its suffix.
		assertEquals("7", PreferenceManager.getDefaultSharedPreferences(act).getString("LastDriverT01", ""));

		// logged in: cancelling a new login keeps the app
		shadowOf(act).clickMenuItem(R.id.mnuLogin);
		login = ShadowAlertDialog.getLatestAlertDialog();
		click(login, DialogInterface.BUTTON_NEGATIVE);
		// Cancelling while logged in asks for confirmation. The positive click confirms, and only
		// the dialog closes, not the activity.
		assertEquals(act.getString(R.string.msgCancelLogin), alertText());
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(login.isShowing());
		assertFalse(act.isFinishing());
	}

	@Test
	public void loginUpgradesDatabaseOfVersion6() {
		login("T01", "7");
		// a Config row, and the columns that versions 7 to 12 add are gone
		DBase.db.execSQL("INSERT INTO Config (sysPwd) VALUES ('pwd')");
		for (String col : new String[] { "Vendor.trnForm", "Customer.nameDiacr", "Customer.name2Diacr", "Product.nameDiacr",
				"Config.simpleDocLimit", "TrnLine.handEditPrice", "Product.workMJ", "Product.qtyInWorkMJ", "HHC.enableDiscOverNegSignys" })
			DBase.db.execSQL("ALTER TABLE " + col.replace(".", " DROP COLUMN "));
		// Version 6 plus the dropped columns make the next login run the upgrade path.
		DBase.db.setVersion(6);
		closeApp();
		login("T01", "7");
		assertEquals("pwd", android.database.DatabaseUtils.stringForQuery(DBase.db, "SELECT sysPwd FROM Config", null));
		// rawQuery throws if any of these columns is still missing, so the query alone checks that
		// the upgrade added them back.
		DBase.db.rawQuery("SELECT trnForm, nameDiacr, workMJ, handEditPrice, enableDiscOverNegSignys FROM Vendor, Product, TrnLine, HHC", null).close();
	}

	@Test
	public void cancelFirstLoginEndsApp() {
		putHHC("T01");
		ActMain act = startMain();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		// This confirms the cancel of the first login. With no session, the activity finishes.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(act.isFinishing());
	}

	@Test
	public void setupComm() {
		ActMain act = login("T01", "7");
		nav(act, R.string.cmdSystem, R.string.cmdSetupComm);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("T01", ((EditText)dlg.findViewById(R.id.etHHC)).getText().toString());
		((EditText)dlg.findViewById(R.id.etIPaddr)).setText("127.0.0.1");
		((EditText)dlg.findViewById(R.id.etIPport)).setText("4000");
		click(dlg, DialogInterface.BUTTON_POSITIVE);

		SetupComm setup = new SetupComm();
		setup.load();
		assertEquals("127.0.0.1", setup.addr);
		assertEquals(4000, setup.port);
		assertTrue(setup.isValid());
		// The port is kept per profile, under a key with the profile ID as its suffix.
		assertEquals(4000, PreferenceManager.getDefaultSharedPreferences(act).getInt("comm_portT01", 0));
	}

	@Test
	public void optionsMenu() {
		ActMain act = login("T01", "7");
		shadowOf(act).clickMenuItem(R.id.mnuSetupNavig);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		dlg.findViewById(R.id.rbLarge).performClick();
		click(dlg, DialogInterface.BUTTON_POSITIVE);
		// The large size option is stored as 44.
		assertEquals(44, PreferenceManager.getDefaultSharedPreferences(act).getInt("navig_size", 0));
		// The bottom text is half the header size, within a tolerance of 1.
		assertEquals(NavigActivity.getHeaderSizeSP() / 2, ((TextView)act.findViewById(R.id.tvBottom)).getTextSize(), 1);

		shadowOf(act).clickMenuItem(R.id.mnuAbout);
		assertEquals("Sophia, v.1.12", ((TextView)latestDialog().findViewById(R.id.tvTitle)).getText().toString());

		shadowOf(act).clickMenuItem(R.id.mnuLogin);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etDriverId).isShown());

		shadowOf(act).clickMenuItem(R.id.mnuExit);
		assertTrue(act.isFinishing());
	}
}
