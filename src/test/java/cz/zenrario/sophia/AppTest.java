package cz.zenrario.sophia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
	static String navigText(ActMain act) {
		StringBuilder sb = new StringBuilder();
		ListView lv = act.getListView();
		for (int i = 0; i < lv.getCount(); i++)
			sb.append(act.getString(((NavigItem)lv.getItemAtPosition(i)).id)).append('\n');
		return sb.toString();
	}

	/** Taps the navigation items with these names, one level after another */
	static void nav(ActMain act, int... cmds) {
		for (int cmd : cmds) {
			ListView lv = act.getListView();
			int pos = 0;
			while (((NavigItem)lv.getItemAtPosition(pos)).id != cmd) pos++;
			lv.performItemClick(null, pos, pos);
			idle();
		}
	}

	static String header(ActMain act) {
		return ((TextView)act.findViewById(R.id.tvHeader)).getText().toString();
	}
}
