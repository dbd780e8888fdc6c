/*
 * Keeps one shared SQLite connection in the static field db and offers NULL-tolerant readers for
 * Cursor columns. Each reader has a name overload that resolves the index with
 * getColumnIndexOrThrow and an index overload that does the work. Times are stored as whole
 * seconds and converted through one shared calendar, dtHlp, which getTime clones before returning.
 * open must succeed before lastInsertID can query, and close drops the reference so a later open
 * can reconnect.
 */
package cz.zenrario.sophia;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.GregorianCalendar;

public class DBase {
	public final static int INVALID_ID = -1;
	public final static int ALL_ID      = -2;
	public static final int PRICELEVEL_CNT = 5;

	public static SQLiteDatabase db = null;

	public static String getDbName(String hhcID) {
		return CoApp.instance.getString(R.string.app_name) + hhcID;
	}

	public static boolean isOpen() {
		return db != null ? db.isOpen() : false;
	}

	/**
	 * Does nothing if a connection is already open, even when hhcID differs from the one used to
	 * open it. Passes the installed package's versionCode to DBEngine together with the name, and
	 * throws NameNotFoundException if that lookup fails.
	 */
	public static void open(String hhcID) throws PackageManager.NameNotFoundException {
		if (!isOpen()) {
			Context appC = CoApp.instance;

			PackageInfo pi = appC.getPackageManager().getPackageInfo(appC.getPackageName(), 0);

			DBEngine engine = new DBEngine(appC, getDbName(hhcID), pi.versionCode);
			db = engine.getWritableDatabase();
		}
	}

	/**
	 * Returns true when there was nothing to close or closing worked; if close throws, db keeps
	 * its value and false is returned.
	 */
	public static boolean close() {
		boolean bRet = false;
		try {
			if (db != null) {
				if (db.isOpen()) db.close();
				db = null;
			}
			bRet = true;
		} catch (Exception e) {}
		return bRet;
	}

	public static byte[] getBlob(Cursor set, String columnName) {
		return getBlob(set, set.getColumnIndexOrThrow(columnName));
	}

	/**
	 * SQL NULL maps to null here, to "" for strings, 0 for numbers and false for booleans, so
	 * callers cannot tell NULL from a stored zero.
	 */
	public static byte[] getBlob(Cursor set, int columnIndex) {
		return set.isNull(columnIndex) ? null : set.getBlob(columnIndex);
	}

	public static String getString(Cursor set, String columnName) {
		return getString(set, set.getColumnIndexOrThrow(columnName));
	}

	public static String getString(Cursor set, int columnIndex) {
		return set.isNull(columnIndex) ? "" : set.getString(columnIndex);
	}

	public static int getInt(Cursor set, String columnName) {
		return getInt(set, set.getColumnIndexOrThrow(columnName));
	}

	public static int getInt(Cursor set, int columnIndex) {
		return set.isNull(columnIndex) ? 0 : set.getInt(columnIndex);
	}

	public static boolean getBool(Cursor set, String columnName) {
		return getBool(set, set.getColumnIndexOrThrow(columnName));
	}

	public static boolean getBool(Cursor set, int columnIndex) {
		return getInt(set, columnIndex) != 0;
	}

	public static long getLong(Cursor set, String columnName) {
		return getLong(set, set.getColumnIndexOrThrow(columnName));
	}

	public static long getLong(Cursor set, int columnIndex) {
		return set.isNull(columnIndex) ? 0 : set.getLong(columnIndex);
	}

	public static double getDouble(Cursor set, String columnName) {
		return getDouble(set, set.getColumnIndexOrThrow(columnName));
	}

	public static double getDouble(Cursor set, int columnIndex) {
		return set.isNull(columnIndex) ? 0 : GM.round(set.getDouble(columnIndex), 4);
	}

	public static String doubleToString(Cursor set, String columnName) {
		return doubleToString(set, set.getColumnIndexOrThrow(columnName));
	}

	/**
	 * Uses two decimals in the default locale, so the separator may be a comma.
	 */
	public static String doubleToString(Cursor set, int columnIndex) {
		return set.isNull(columnIndex) ? "" : String.format("%.2f", set.getDouble(columnIndex));
	}

	public static String timeToString(Cursor set, String columnName) {
		return timeToString(set, set.getColumnIndexOrThrow(columnName));
	}

	public static String timeToString(Cursor set, int columnIndex) {
		String sRet;

		if (set.isNull(columnIndex)) {
			sRet = "";
		} else {
			dtHlp.setTimeInMillis(getTimeInMillis(set,  columnIndex));
			sRet = GM.formatDate(dtHlp);
		}

		return sRet;
	}

	public static long getTimeInMillis(Cursor set, String columnName) {
		return getTimeInMillis(set,  set.getColumnIndexOrThrow(columnName));
	}

	public static long getTimeInMillis(Cursor set, int columnIndex) {
		return set.getLong(columnIndex) * 1000L;
	}

	public static GregorianCalendar getTime(Cursor set, String columnName) {
		return getTime(set, set.getColumnIndexOrThrow(columnName));
	}

	/**
	 * NULL becomes time 0. A clone is returned because later calls overwrite dtHlp.
	 */
	public static GregorianCalendar getTime(Cursor set, int columnIndex) {
		if (set.isNull(columnIndex)) {
			dtHlp.setTimeInMillis(0);
		} else {
			dtHlp.setTimeInMillis(getTimeInMillis(set, columnIndex));
		}
		return (GregorianCalendar) dtHlp.clone();
	}

	/**
	 * Scratch calendar shared by timeToString, getTime and dbTime(String); each sets its time
	 * before use.
	 */
	private final static GregorianCalendar dtHlp = new GregorianCalendar();
	public static long dbTime(GregorianCalendar dt) {
		return dt.getTimeInMillis() / 1000;
	}

	/**
	 * Reads day from characters 0-1, month from 3-4 and year from 6 onward, ignoring the
	 * separators at 2 and 5; null or 6 characters or fewer give 0. clear() makes the result local
	 * midnight, and the month drops by 1 because Calendar months start at 0.
	 */
	public static long dbTime(String string) {
		if (string != null && string.length() > 6) {
			dtHlp.clear();
			dtHlp.set(Integer.parseInt(string.substring(6)), Integer.parseInt(string.substring(3, 5)) - 1, Integer.parseInt(string.substring(0, 2)));
			return dtHlp.getTimeInMillis() / 1000;
		} else return 0;
    }

	/**
     * Returns ID of last inserted row or INVALID_ID if the query returns no row
     */
	public static int lastInsertID() {
	    // SQLite's last_insert_rowid() reports the latest successful INSERT on this connection, so
	    // call it right after inserting through db.
	    int nRet = INVALID_ID;
	    Cursor set = null;

		try {
			set = db.rawQuery("SELECT last_insert_rowid()", null);
			if (set.moveToFirst()) nRet = set.getInt(0);
		} finally {
			try {
				if (set != null && !set.isClosed()) set.close();
			} catch (Exception e) {}
		}

		return nRet;
    }
}
