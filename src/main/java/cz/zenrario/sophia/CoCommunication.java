/*
 * Gates the start of a TaskComm transfer behind a fixed sequence of checks, and each check reports
 * to the user and stops on failure. Local database checks come first: a download is refused while
 * unsent data exists, an upload is refused when there is nothing to send, and both are refused
 * while an end-of-day report is unprinted if CoApp.bMustPrnEOD is set. Then the SetupComm settings
 * must be valid and a connected network must exist, after which a task is created with a mode
 * constant and executed.
 */
package cz.zenrario.sophia;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Utility class to start the upload/download communication tasks
 */
public final class CoCommunication {
	/**
	 * Mode codes passed to TaskComm; UPL_DNL requests an upload followed by a download.
	 */
	public static final int DOWNLOAD = 1;  
	public static final int UPLOAD = 2;
	public static final int UPL_DNL = 3;

	// Single download
	public static void doDownload(Context context) {
		try {
			// Downloading is blocked while anything is still waiting to be uploaded, so the user
			// must upload first.
			if (isDataToUpload()) {
				GM.ShowInfo(context, R.string.msgUplBeforeDnl);
				return;
			}
			
			if (CoApp.bMustPrnEOD && isEODtoPrint()) {
				GM.ShowInfo(context, R.string.msgPrintEOD);
				return;
			}
		} catch (Exception ex) {
			// Any database error raised by either check aborts the operation with a read-error
			// message.
			GM.ShowError(context, ex, R.string.errDbRead);
			return;
		}

		// Communication settings are loaded only after the local checks pass, and invalid settings
		// stop the operation before the network is queried.
		SetupComm comm = new SetupComm();
		comm.load();
		if (! comm.isValid()) {
			GM.ShowError(context, R.string.errSetupComm);
		} else {
			try {
				if (! CoCommunication.isNetworkAvailable(context)) {
					GM.ShowError(context, R.string.errNetworkNotAvailable);
					return;
				}
			} catch (Exception ex) {
				GM.ShowError(context, ex, R.string.errCheckNetAvail);
				return;
			}

			TaskComm task = new TaskComm(context, comm, DOWNLOAD);
			task.execute();
		}
	}

	// Single upload
	public static void doUpload(Context context) {
		doUpload(context, false);
	}
	
	// Single upload, optionally followed by download
	public static void doUpload(Context context, boolean continueWithDownload) {
		try {
			if (! isDataToUpload()) {
				GM.ShowInfo(context, R.string.msgNoUplData);
				return;
			}
				
			if (CoApp.bMustPrnEOD && isEODtoPrint()) {
				GM.ShowInfo(context, R.string.msgPrintEOD);
				return;
			}
		} catch (Exception ex) {
			GM.ShowError(context, ex, R.string.errDbRead);
			return;
		}

		SetupComm comm = new SetupComm();
		comm.load();
		if (! comm.isValid()) {
			GM.ShowError(context, R.string.errSetupComm);
		} else {
			try {
				if (! CoCommunication.isNetworkAvailable(context)) {
					GM.ShowError(context, R.string.errNetworkNotAvailable);
					return;
				}
			} catch (Exception ex) {
				GM.ShowError(context, ex, R.string.errCheckNetAvail);
				return;
			}

			// The flag only changes the task mode, so both upload variants go through the same
			// checks.
			TaskComm task = new TaskComm(context, comm, continueWithDownload ? UPL_DNL : UPLOAD);
			task.execute();
		}
	}
	
	/**
	 * Returns true as soon as one source holds rows; COUNT(*) always yields one row, so the count
	 * decides. Type 3 looks only at order check lines with a non-zero actual quantity, while other
	 * types check answers, transactions, audits, stock moves, notes, visits and edited routes in
	 * that order. The finally block closes whichever cursor is still held after an early return,
	 * and errors from that close are ignored.
	 */
	private static boolean isDataToUpload() {
		Cursor set = null;
		try {
			if (CoApp.type == 3) {
				set = DBase.db.rawQuery("SELECT COUNT(*) FROM OrderCheckLine WHERE qtyAct<>0", null);
				if (set.moveToFirst()) {
					if (DBase.getInt(set, 0) > 0) return true;  // order check data
				}
			} else {
				set = DBase.db.rawQuery("SELECT COUNT(*) FROM Answer", null);
				if (set.moveToFirst()) {
					if (DBase.getInt(set, 0) > 0) return true;  // answers
				}
				set.close();

				set = DBase.db.rawQuery("SELECT COUNT(*) FROM TrnHdr", null);
				if (set.moveToFirst()) {
					if (DBase.getInt(set, 0) > 0) return true;  // any transaction data
				}
				set.close();

				set = DBase.db.rawQuery("SELECT COUNT(*) FROM AuditHdr", null);
				if (set.moveToFirst()) {
					if (DBase.getInt(set, 0) > 0) return true;  // audit data
				}
				set.close();

				set = DBase.db.rawQuery("SELECT COUNT(*) FROM StockMoveHdr", null);
				if (set.moveToFirst()) {
					if (DBase.getInt(set, 0) > 0) return true;  // any stock movements
				}
				set.close();

				set = DBase.db.rawQuery("SELECT COUNT(*) FROM CustNote", null);
				if (set.moveToFirst()) {
					if (DBase.getInt(set, 0) > 0) return true;  // any customer notes
				}
				set.close();

				set = DBase.db.rawQuery("SELECT COUNT(*) FROM Visit", null);
				if (set.moveToFirst()) {
					if (DBase.getInt(set, 0) > 0) return true;  // any customer visit data
				}
				set.close();

				set = DBase.db.rawQuery("SELECT * FROM Route WHERE edited = 1", null);
				if (set.moveToFirst()) {
					if (DBase.getInt(set, 0) > 0) return true;  // any route edit
				}
				set.close();
			}
		} finally {
			if (set != null) {
				try {
					set.close();
				} catch (Exception e) {
					;
				}
			}
		}

		return false;
	}

	// EOD print
	private static boolean isEODtoPrint() {
		// Type 3 skips the end-of-day query entirely and always answers false.
		if (CoApp.type != 3) {
			Cursor set = null;
			try {
				set = DBase.db.rawQuery("SELECT * FROM EodHdr WHERE printed = 0", null);
				if (set.moveToFirst()) {
					if (DBase.getInt(set, 0) > 0) return true;  // EOD(s) not printed yet
				}
			} finally {
				if (set != null) {
					try {
						set.close();
					} catch (Exception e) {
						;
					}
				}
			}
		}

		return false;
	}

	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // getActiveNetworkInfo returns null when there is no default network, which counts as
	    // unavailable.
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) 
	        return true;
	    return false;
	}
}
