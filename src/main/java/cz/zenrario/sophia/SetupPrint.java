/*
 * Holds printer, connection and page settings with defaults from reset, and copies them to and
 * from default SharedPreferences. load always starts from reset so missing keys keep their
 * defaults, and page dimensions follow the defPapers table through setPageSize whenever the size
 * code is listed there.
 */
package cz.zenrario.sophia;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class SetupPrint extends Setup {
  /**
   * 0-7.25" 10.5" 1-8.5" 11" 2-8.5" 14" 3-11" 17" 4-8.27" 11.69" A4 5-5.83" 8.27" A5
   */
  public final static PageData defPapers[] = {
      new PageData(0, 7.25, 10.5),
      new PageData(1, 8.5, 11.0),
      new PageData(2, 8.5, 14.0),
      new PageData(3, 11.0, 17.0),
      new PageData(5, 5.83, 8.27),
      new PageData(4, 8.27, 11.69)
  };

  public int prnType;
  public int portType;
  public String IPaddr;
  public int IPport;
  public String BTaddr;
  public boolean BTsecure;
  public int codePage;
  public boolean askPrintRepeat;
  public int DPI;
  public int LPI;
  public double marginLeft;
  public double marginRight;
  public double marginTop;
  public double marginBottom;
  /**
   * page.size is the code matched against defPapers; width and height use the same units as that
   * table.
   */
  public PageData page = new PageData(PaperSize.A4, 8.27, 11.69);

  public SetupPrint() {
    reset();
  }

  /**
   * Takes width and height from the first matching defPapers entry; an unlisted code keeps the
   * current dimensions, so a custom page size survives.
   */
  public void setPageSize(int value) {
    page.size = value;
    for (PageData pd : defPapers) {
      if (pd.size == page.size) {
        page.width = pd.width;
        page.height = pd.height;
        break;
      }
    }
  }

  public void reset() {
    prnType = PrinterType.NONE;
    portType = PortType.FILE;
    IPaddr = "192.168.10.202";
    IPport = 9100;
    BTaddr = "";
    BTsecure = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1;
    codePage = 0;
    askPrintRepeat = false;
    DPI = 203;
    LPI = 6;
    marginLeft = 0.4;
    marginRight = 0.4;
    marginTop = 0.5;
    marginBottom = 0.5;
    setPageSize(PaperSize.A4); // A4
  }

  public void load() {
    reset();
    SharedPreferences setup = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);
    prnType = setup.getInt(PRN_PRINTERTYPE, prnType);
    portType = setup.getInt(PRN_PORTTYPE, portType);
    IPaddr = setup.getString(PRN_IPADDR, IPaddr);
    IPport = setup.getInt(PRN_IPPORT, IPport);
    BTaddr = setup.getString(PRN_BT, BTaddr);
    BTsecure = setup.getBoolean(PRN_BTSECURE, BTsecure);
    codePage = setup.getInt(PRN_CODEPAGE, codePage);
    askPrintRepeat = setup.getBoolean(PRN_ASKREPEAT, askPrintRepeat);
    DPI = setup.getInt(PRN_DPI, DPI);
    LPI = setup.getInt(PRN_LPI, LPI);
    // Margins and page dimensions are kept as float in preferences, so each read value goes
    // through GM.round with 2 to trim float noise such as 0.4f read back as 0.4000000059604645.
    marginLeft = GM.round(setup.getFloat(PRN_MARGINLEFT, (float) marginLeft),2);
    marginRight = GM.round(setup.getFloat(PRN_MARGINRIGHT, (float) marginRight),2);
    marginTop = GM.round(setup.getFloat(PRN_MARGINTOP, (float) marginTop),2);
    marginBottom = GM.round(setup.getFloat(PRN_MARGINBOTTOM, (float) marginBottom),2);
    page.width = GM.round(setup.getFloat(PRN_PAGEWIDTH, (float) page.width),2);
    page.height = GM.round(setup.getFloat(PRN_PAGEHEIGHT, (float) page.height),2);
    // Runs after width and height are read, so for a size code listed in defPapers the table
    // dimensions override the stored ones.
    setPageSize(setup.getInt(PRN_PAGESIZE, page.size));
  }

  public void save() {
    // Doubles are narrowed to float on write; commit writes synchronously.
    PreferenceManager.getDefaultSharedPreferences(CoApp.instance).edit()
        .putInt(PRN_PRINTERTYPE, prnType)
        .putInt(PRN_PORTTYPE, portType)
        .putString(PRN_IPADDR, IPaddr)
        .putInt(PRN_IPPORT, IPport)
        .putString(PRN_BT, BTaddr)
        .putBoolean(PRN_BTSECURE, BTsecure)
        .putInt(PRN_CODEPAGE, codePage)
        .putBoolean(PRN_ASKREPEAT, askPrintRepeat)
        .putInt(PRN_DPI, DPI)
        .putInt(PRN_LPI, LPI)
        .putFloat(PRN_MARGINLEFT, (float) marginLeft)
        .putFloat(PRN_MARGINRIGHT, (float) marginRight)
        .putFloat(PRN_MARGINTOP, (float) marginTop)
        .putFloat(PRN_MARGINBOTTOM, (float) marginBottom)
        .putFloat(PRN_PAGEWIDTH, (float) page.width)
        .putFloat(PRN_PAGEHEIGHT, (float) page.height)
        .putInt(PRN_PAGESIZE, page.size)
        .commit();
  }
}
