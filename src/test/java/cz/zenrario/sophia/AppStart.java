package cz.zenrario.sophia;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/*
 * Starts the app as a person would see it: ActMain under Robolectric, its host here.
 * Prints the header, the login dialog and, after a login, the navigation.
 * mvn -q test -Dtest=AppStart [-Dhhc=T01] [-Ddriver=7] [-Dport=PORT]
 * With a port it first downloads from the server stand-in running at 127.0.0.1:PORT.
 */
public class AppStart extends AppTest {

	@Test
	public void start() throws Exception {
		String hhc = System.getProperty("hhc", "T01"), driver = System.getProperty("driver", "7");
		putHHC(hhc);
		ActMain act = startMain();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		Spinner spHHC = (Spinner)dlg.findViewById(R.id.spHHC);
		System.out.println("== " + act.getString(R.string.app_name) + " ==");
		System.out.println("[" + act.getString(R.string.titleLogin) + "] "
				+ act.getString(R.string.labelHHC) + ": " + spHHC.getSelectedItem() + ", "
				+ act.getString(R.string.labelDriverId) + ": " + driver
				+ (dlg.findViewById(R.id.btnEditHHC).isShown() ? ", [" + act.getString(R.string.mnuEdit) + "]" : ""));
		assertTrue(dlg.isShowing());

		loginDialog(driver);
		if (System.getProperty("port") != null) {
			setupComm(act, Integer.parseInt(System.getProperty("port")));
			comm(act, R.string.cmdCommDnl);
			loginDialog(driver);
		}
		System.out.println("== " + header(act) + " ==");
		String navig = navigText(act);
		System.out.print(navig);
		System.out.println("-- " + ((android.widget.TextView)act.findViewById(R.id.tvBottom)).getText());
		assertTrue(navig.contains(act.getString(R.string.cmdComm)));
		assertTrue(navig.contains(act.getString(R.string.cmdSystem)));
	}
}
