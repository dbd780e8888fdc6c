/*
 * Holds the communication settings and copies them to and from default SharedPreferences. load and
 * save use COMM_ADDR and COMM_PORT as they stand after Setup.setHHC, while hhcID and serial use
 * fixed keys.
 */
package cz.zenrario.sophia;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SetupComm extends Setup {
  String addr;
  int port;
  String hhcID;
  String serial;

  public SetupComm() {
    reset();
  }

  void reset() {
    addr = "";
    port = 115;
    hhcID = "";
    serial = "";
  }

  public void load() {
    reset();
    SharedPreferences setup = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);
    addr = setup.getString(COMM_ADDR, addr);
    port = setup.getInt(COMM_PORT, port);
    hhcID = setup.getString(APP_LASTHHC, hhcID);
    serial = setup.getString(COMM_SERIAL, serial);
  }

  public void save() {
    PreferenceManager.getDefaultSharedPreferences(CoApp.instance).edit()
        .putString(COMM_ADDR, addr)
        .putInt(COMM_PORT, port)
        .putString(APP_LASTHHC, hhcID)
        .putString(COMM_SERIAL, serial)
        .commit();
  }

  /**
   * Address, HHC ID and serial must be non-empty; port is not checked.
   */
  public boolean isValid() {
    return addr != null && addr.length() > 0 && hhcID != null && hhcID.length() > 0 && serial != null && serial.length() > 0;
  }

}
