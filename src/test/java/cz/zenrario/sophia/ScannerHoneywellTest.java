/*
 * Runs the shared scanner tests with the device maker that selects the scan-activity scanner. A
 * scan is simulated as a scan-key press followed by the result of the activity that press starts.
 */
package cz.zenrario.sophia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

/*
 * The Honeywell scanner: the scan key starts the scan activity, whose result carries the code
 */
@Config(instrumentedPackages = "cz.zenrario.sophia.honeywell")
public class ScannerHoneywellTest extends ScannerTest {

	public ScannerHoneywellTest() {
		// Set in the constructor so the maker is in place before ActProdSel is loaded in this
		// class's sandbox.
		ShadowBuild.setManufacturer("Honeywell");
	}

	@Override
	void scan(ActivityController<? extends ActProdSel> c, String code) {
		ActProdSel act = c.get();
		act.onKeyDown(0, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 0, 0, 0, 0, ScannerHoneywell.SCANKEY));
		ShadowActivity.IntentForResult scan = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(ScannerHoneywell.SCAN_ACTION, scan.intent.getAction());
		// Hands back the success result the screen waits for, with the scanned code under
		// barcode_data.
		shadowOf(act).receiveResult(scan.intent, ScannerHoneywell.SCAN_RESULT_SUCCESSED, new Intent().putExtra("barcode_data", code));
		idle();
	}
}
