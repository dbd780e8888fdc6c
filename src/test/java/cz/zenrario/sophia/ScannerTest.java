package cz.zenrario.sophia;

import static cz.zenrario.sophia.NumpadTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/*
 * A scan opens its product in a sales document and in the order check; an unknown code is refused.
 * ActProdSel reads the device maker once, when it is loaded in a sandbox: each subclass sets its
 * maker before that and has a @Config of its own, which gives it a sandbox of its own.
 */
public abstract class ScannerTest extends AppTest {

	/** Scans code on the screen of c */
	abstract void scan(ActivityController<? extends ActProdSel> c, String code) throws Exception;

	/** Whether scans reach the screen while the order check line dialog is open (a key goes to the dialog) */
	boolean scansInDialog;

	static <T extends ActProdSel> ActivityController<T> show(Class<T> cls, Intent i) {
		return Robolectric.buildActivity(cls, i).setup().windowFocusChanged(true);
	}

	@Test
	public void scan() throws Exception {
		ActMain main = downloaded("T01", "7");
		nav(main, R.string.cmdDailyMenu, R.string.cmdSimpleSale);
		ActivityController<ActTrnDoc> doc = show(ActTrnDoc.class, shadowOf(main).getNextStartedActivity());
		scan(doc, "859002");
		assertEquals("Cola 0.5l", ((DlgNumpad)latestDialog()).prod.name);
		scan(doc, "123456");
		assertEquals(main.getString(R.string.errProdNotFound) + "\n(123456)", alertText());

		doc.pause(); // unregisters its scanner receiver
		closeApp();
		downloaded("T03", "21");
		ActivityController<ActOrderCheck> check = show(ActOrderCheck.class, new Intent(CoApp.instance, ActOrderCheck.class));
		scan(check, "2900010012007");
		DlgOrderCheckLine dlg = (DlgOrderCheckLine)latestDialog();
		assertEquals("Ham, weighed", text(dlg, R.id.tvProd));
		if (scansInDialog) {
			scan(check, "2900010012007");
			assertEquals("1.200", text(dlg, R.id.etActQty));
			assertEquals(1, ((ListView)dlg.findViewById(R.id.lvItem)).getCount());
		}
	}
}
