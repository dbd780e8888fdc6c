/*
 * Defines the SharedPreferences keys used across the app and stores the list of available HHC
 * entries. Most keys are constants, but four are public statics that setHHC rewrites so each HHC
 * ID has its own driver, address, port and last-download values. Subclasses read the current keys
 * when they load or save, so setHHC must run first for them to reach the right entries.
 */
package cz.zenrario.sophia;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Setup {
  private final static String aAPP_LASTDRIVER = "LastDriver";
  private final static String aCOMM_ADDR = "comm_addr";
  private final static String aCOMM_LASTDNL = "lastDnl";
  private final static String aCOMM_PORT = "comm_port";

  public final static String APP_LASTHHC = "LastHHC";
  public final static String APP_AVAILHHC = "AvailHHC";
  /**
   * These start as the base names; only setHHC changes them.
   */
  public static String APP_LASTDRIVER = aAPP_LASTDRIVER;
  public static String COMM_ADDR = aCOMM_ADDR;
  public static String COMM_LASTDNL = aCOMM_LASTDNL;
  public static String COMM_PORT = aCOMM_PORT;

  public final static String COMM_SERIAL = "comm_ID";

  public final static String PRN_PRINTERTYPE = "prn_prnType";
  public final static String PRN_PORTTYPE = "prn_portType";
  public final static String PRN_IPADDR = "prn_IPaddr";
  public final static String PRN_IPPORT = "prn_IPport";
  public final static String PRN_BT = "prn_BT";
  public final static String PRN_BTSECURE = "prn_BTsec";
  public final static String PRN_CODEPAGE = "prn_codePage";
  public final static String PRN_ASKREPEAT = "prn_askRepeat";
  public final static String PRN_DPI = "prn_dpi";
  public final static String PRN_LPI = "prn_lpi";
  public final static String PRN_MARGINLEFT = "prn_marL";
  public final static String PRN_MARGINRIGHT = "prn_marR";
  public final static String PRN_MARGINTOP = "prn_marT";
  public final static String PRN_MARGINBOTTOM = "prn_marB";
  public final static String PRN_PAGEWIDTH = "prn_pageW";
  public final static String PRN_PAGEHEIGHT = "prn_pageH";
  public final static String PRN_PAGESIZE = "prn_pageSize";

  public final static String CUST_LASTFILTERTYPE = "cust_lastFilter";
  public final static String CUST_LASTFILTERVALUE = "cust_lastCity";

  public final static String LIST_SORTCOL = "SortCol";
  public final static String LIST_SORTASC = "SortAsc";
  public final static String LIST_SHOWNCOL = "ShownCol";

  public final static String PROD_LASTFILTER = "prod_lastFilter";
  public final static String PROD_SORTCOL = "prod_sortCol";
  public final static String PROD_SORTASC = "prod_sortAsc";

  public final static String NAVIG_SIZE = "navig_size";

  public static void setHHC(final String hhcID) {
    // Suffixes the base name, e.g. hhcID "7" makes COMM_ADDR "comm_addr7"; a second call replaces
    // the suffix rather than stacking it.
    APP_LASTDRIVER = aAPP_LASTDRIVER + hhcID;
    COMM_ADDR = aCOMM_ADDR + hhcID;
    COMM_PORT = aCOMM_PORT + hhcID;
    COMM_LASTDNL = aCOMM_LASTDNL + hhcID;
  }

  public static ArrayList<SpinnerInt> loadAvailHHC(Context context) {
    // Preferences come from CoApp.instance; context is only used for the fallback colour.
    SharedPreferences setup = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);

    ArrayList<SpinnerInt> arrHHC = new ArrayList<SpinnerInt>();
    // Stored as "name_value" pairs joined by ';', e.g. "H1_10;H2_20" gives two entries.
    String[] arrHlp = setup.getString(APP_AVAILHHC, "").split(";");
    for (int i = 0; i < arrHlp.length; i++) {
      if (TextUtils.isEmpty(arrHlp[i]))
        continue;
      String[] arrParam = arrHlp[i].split("_");
      // A pair needs exactly one '_' with text on both sides, so names containing '_' are dropped;
      // a non-numeric value makes Integer.parseInt throw NumberFormatException.
      if (arrParam.length == 2 && !TextUtils.isEmpty(arrParam[0]) && !TextUtils.isEmpty(arrParam[1]))
        arrHHC.add(new SpinnerInt(arrParam[0], Integer.parseInt(arrParam[1])));
    }

    // nothing stored, fall back to the last used HHC
    if (arrHHC.size() == 0) {
      String lastHHC = setup.getString(APP_LASTHHC, "");
      if (TextUtils.isEmpty(lastHHC) == false)
        arrHHC.add(new SpinnerInt(lastHHC, context.getResources().getColor(R.color.title_bkgnd)));
    }
    return arrHHC;
  }

  /**
   * Writes the format loadAvailHHC reads, replacing the whole list; commit writes synchronously, a
   * null list leaves the stored value untouched and an empty list stores an empty string.
   */
  public static void saveAvailHHC(List<SpinnerInt> arrHHC) {
    if (arrHHC == null)
      return;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < arrHHC.size(); i++) {
      if (sb.length() > 0)
        sb.append(';');
      sb.append(String.format("%s_%d", arrHHC.get(i).name, arrHHC.get(i).value));
    }

    SharedPreferences setup = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);
    setup.edit().putString(APP_AVAILHHC, sb.toString()).commit();
  }

}
