/*
 * Holds the intent action and extra key strings of a broadcast-based scanning interface and
 * extracts the decoded text from a received intent. Only endScan carries logic and it reads just
 * SOURCE_TAG and DATA_STRING_TAG; the remaining constants are public for code that builds or reads
 * other intents of this interface.
 */
package cz.zenrario.sophia;

import android.content.Intent;
import android.text.TextUtils;

public final class ScannerMotorola {
  public static final String ACTION_SCANNER = "cz.zenrario.android.scanner";
  public static final String ACTION_SCANPLUGIN = "com.motorolasolutions.emdk.datawedge.api.ACTION_SCANNERINPUTPLUGIN";
  public static final String ACTION_SCANTRIGGER = "com.motorolasolutions.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER";
  public static final String EXTRA_PARAM = "com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER";
  public static final String PARAM_ENABLE = "ENABLE_PLUGIN";
  public static final String PARAM_DISABLE = "DISABLE_PLUGIN";
  public static final String PARAM_START_SCANNING = "START_SCANNING";
  public static final String PARAM_STOP_SCANNING = "STOP_SCANNING";
  public static final String PARAM_TOGGLE_SCANNING = "TOGGLE_SCANNING";
  /**
   * These are extra keys of a received intent; of them, endScan reads only DATA_STRING_TAG.
   */
  public static final String DECODE_DATA_TAG = "com.motorolasolutions.emdk.datawedge.decode_data";
  public static final String LABEL_TYPE_TAG = "com.motorolasolutions.emdk.datawedge.label_type";
  public static final String DATA_STRING_TAG = "com.motorolasolutions.emdk.datawedge.data_string";
  public static final String SOURCE_TAG = "com.motorolasolutions.emdk.datawedge.source";
  public static final String MSR_DATA_TAG = "com.motorolasolutions.emdk.datawedge.msr_data";
  public static final String MSR_TRACK1_TAG = "com.motorolasolutions.emdk.datawedge.msr_track1";
  public static final String MSR_TRACK1_ENCRYPTED_TAG = "com.motorolasolutions.emdk.datawedge.msr_track1_encrypted";
  public static final String MSR_TRACK1_STATUS_TAG = "com.motorolasolutions.emdk.datawedge.msr_track1_status";
  public static final String MSR_TRACK1_HASHED_TAG = "com.motorolasolutions.emdk.datawedge.msr_track1_hashed";
  public static final String MSR_TRACK2_TAG = "com.motorolasolutions.emdk.datawedge.msr_track2";
  public static final String MSR_TRACK2_ENCRYPTED_TAG = "com.motorolasolutions.emdk.datawedge.msr_track2_encrypted";
  public static final String MSR_TRACK2_STATUS_TAG = "com.motorolasolutions.emdk.datawedge.msr_track2_status";
  public static final String MSR_TRACK2_HASHED_TAG = "com.motorolasolutions.emdk.datawedge.msr_track2_hashed";
  public static final String MSR_TRACK3_TAG = "com.motorolasolutions.emdk.datawedge.msr_track3";
  public static final String MSR_TRACK3_ENCRYPTED_TAG = "com.motorolasolutions.emdk.datawedge.msr_track3_encrypted";
  public static final String MSR_TRACK3_STATUS_TAG = "com.motorolasolutions.emdk.datawedge.msr_track3_status";
  public static final String MSR_TRACK3_HASHED_TAG = "com.motorolasolutions.emdk.datawedge.msr_track3_hashed";

  /**
   * Accepts the data only when the source extra is missing, empty or equals "scanner" ignoring
   * case; any other source yields an empty string, so callers can treat "" as nothing to process.
   * If the data extra itself is absent the result is null, not "".
   */
  public static String endScan(Intent scannerIntent) {
    String source = scannerIntent.getStringExtra(SOURCE_TAG);
    if (TextUtils.isEmpty(source) || source.equalsIgnoreCase("scanner")) {
      return scannerIntent.getStringExtra(DATA_STRING_TAG);
    }
    return "";
  }
}
