package cz.zenrario.sophia;

import android.content.Intent;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/*
 * The Motorola/Zebra (DataWedge) scanner: a broadcast
 */
@Config(instrumentedPackages = "cz.zenrario.sophia.zebra")
public class ScannerZebraTest extends ScannerTest {

	public ScannerZebraTest() {
		ShadowBuild.setManufacturer("Zebra Technologies");
		scansInDialog = true;
	}

	@Override
	void scan(ActivityController<? extends ActProdSel> c, String code) throws Exception {
		Thread.sleep(300); // the app drops a scan within 250 ms of the last one
		CoApp.instance.sendBroadcast(new Intent(ScannerMotorola.ACTION_SCANNER).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(ScannerMotorola.DATA_STRING_TAG, code));
		idle();
	}
}
