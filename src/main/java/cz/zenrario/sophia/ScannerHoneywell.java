/*
 * Starts an external scan activity through an intent and, once the result comes back, reads the
 * barcode from its extras and plays a short notification tone. The key code and scan mode
 * constants are public for callers; startScan always requests mode SCAN_MODE_RESULT_AS_URI.
 */
package cz.zenrario.sophia;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;

public final class ScannerHoneywell {
  public static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
  public static final String EXTRA_SCAN_MODE = "scan_mode";
  public static final int LEFTSCANKEY = 87;
  public static final int RIGHTSCANKEY = 88;
  public static final int SCANKEY = 148;
  public static final int SCAN_RESULT_FAILED = -1000;
  public static final int SCAN_RESULT_SUCCESSED = -9999;
  public static final int SCAN_MODE_RESULT_AS_URI = 5;
  public static final int SCAN_MODE_SHOW_RESULT_UI = 1;
  public static final int SCAN_MODE_SHARE_BY_EMAIL = 4;
  public static final int SCAN_MODE_SHARE_BY_SMS = 2;
  public static final int SCAN_MODE_SHARE_BY_MMS = 3;
  public static final int SCAN_MODE_SHOW_NO_RESULT = 0;
  public static final String EXTRA_RESULT_BARCODE_DATA = "barcode_data";
  public static final String EXTRA_RESULT_BARCODE_FORMAT = "barcode_format";

  /**
   * Created once when the class loads and shared by every endScan call.
   */
  public static ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);

  public static void startScan(Activity actParent) {
    try {
      Intent i = new Intent(SCAN_ACTION);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
      i.putExtra(EXTRA_SCAN_MODE, SCAN_MODE_RESULT_AS_URI);
      // Request code 0, so the result arrives in the parent's onActivityResult; any failure, such
      // as no activity matching SCAN_ACTION, is shown via GM.ShowError instead of being thrown.
      actParent.startActivityForResult(i, 0);
    } catch (Exception e) {
      GM.ShowError(actParent, e, "Starting scanner failed!");
    }
  }

  public static String endScan(Intent scannerIntent) {
    String bc = scannerIntent.getStringExtra(EXTRA_RESULT_BARCODE_DATA);
    // The tone plays even when the intent holds no barcode and bc is null.
    tg.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
    return bc;
  }
}
