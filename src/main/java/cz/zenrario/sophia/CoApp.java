/*
 * Holds the application-wide configuration in static fields that the rest of the app reads
 * directly, plus helpers for document numbering, document names and currency conversion. onCreate
 * stores the Application in instance, which updateLastDownload, init, getDocName and
 * getPriceTypeName need for preferences and string resources, so they must run after it. init
 * first restores defaults through reset, then fills the fields from shared preferences and from
 * the Config, HHC and DiscOrder tables through DBase.db. getNewDocNo reads and then advances a
 * counter row in DocNumber, so each call uses up one number.
 */
package cz.zenrario.sophia;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.GregorianCalendar;
import java.util.HashMap;

public class CoApp extends Application {

	public static boolean SERVICEMODE = false;
	public static int appColor = Color.rgb(0, 0, 128);

	public static CoApp instance;

	// Configuration
	public static int type = 0;
	/**
	 * True when the device language is Slovak; set in onCreate and left untouched by reset.
	 */
	public static boolean forSK = false;
	
	public static String driverName = "";
	public static String driverPhone = "";
	
	public static boolean bMustPrnEOD = false;
	public static boolean bShowBuyPrice = false;
	
	public static int maxOrderDisc = 0;
	/**
	 * Maximum hand discount per product group, loaded from DiscOrder and read through
	 * getMaxHandDisc.
	 */
	public static HashMap<Integer, Integer>  mapMaxHandDisc = new HashMap<Integer, Integer>();
	
	public static boolean enableDiscOverSignys;
	public static boolean enableDiscOverNegativeSignys;
	public static boolean enableDiscOverListing0;
	public static boolean enableDiscOverListing1;
	public static boolean bInitOrderDriver;
	public static String trnNote = "";
	public static int prnSortTrn = 0;
	public static int prnSortStock = 0;
	public static boolean bCanEditPrice = false;
	public static boolean bCheckProfitForAction = false;
	public static boolean bCanPrintWoAddr = false;
	public static boolean bDualCurrency = false;
	public static String strCurSym1 = ""; 
	public static String strCurSym2 = "";
	public static double currRate = 0;
	public static boolean rateMultiply = false;
	public static boolean bWarnDelivDate = false;
	public static long warnDelivDays = 7;
	public static boolean bPrnCashDoc = false;
	public static boolean bPrnCashRegLogo = false;
	public static String cashRegNote = "";
	public static boolean bMustDnlDaily = false;
	public static double simpleDocLimit = 0;
	public static boolean bShowMarkup = false;
	public static boolean bShowMargin = false;
	public static double minMarkup = 0;
	public static double minMargin = 0;
	/**
	 * Used as a set: keys are group IDs parsed from a comma-separated column, and the stored value
	 * is always 0.
	 */
	public static HashMap<Integer, Integer>  mapNoCheckProfit = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Integer>  mapNewOrder = new HashMap<Integer, Integer>();
	
	// Configuration
	public static String hhcID;
	/**
	 * Loaded from preferences in init, then replaced by the driverID column of the matching HHC
	 * row when one exists.
	 */
	public static String driverID;
	public static GregorianCalendar dtLastDnl = new GregorianCalendar();
	
	static {
		// This block must stay after the map initialisers above, because reset clears the maps and
		// would meet null otherwise; it also gives the enableDiscOver flags, which have no
		// initialiser, their defaults.
		reset();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Only the language code is compared, so a Slovak locale with any country sets forSK.
		forSK = "sk".equalsIgnoreCase(getResources().getConfiguration().locale.getLanguage());
	}

	/**
	 * Restores the configuration fields to their defaults and empties the three maps; appColor,
	 * instance, forSK, hhcID, driverID and dtLastDnl are left as they are.
	 */
	public static void reset() {
		SERVICEMODE = false;
		type = 0;
		driverName = "";
		driverPhone = "";
		
		bMustPrnEOD = false;
		bShowBuyPrice = false;
		
		maxOrderDisc = 0;
		mapMaxHandDisc.clear();
		enableDiscOverSignys = true;
		enableDiscOverNegativeSignys = false;
		enableDiscOverListing0 = true;
		enableDiscOverListing1 = true;
		bInitOrderDriver = false;
		trnNote = "";
		prnSortTrn = 0;
		prnSortStock = 0;
		bCanEditPrice = false;
		bCheckProfitForAction = false;
		bCanPrintWoAddr = false;
		bDualCurrency = false;
		strCurSym1 = "";
		strCurSym2 = "";
		currRate = 0.0;
		rateMultiply = false;
		bWarnDelivDate = false;
		warnDelivDays = 7;
		bPrnCashDoc = false;
		bPrnCashRegLogo = false;
		cashRegNote = "";
        bMustDnlDaily = false;
        
        simpleDocLimit = 0;
        bShowMarkup = false;
        bShowMargin = false;
		minMarkup = 0;
		minMargin = 0;
		mapNoCheckProfit.clear();
		mapNewOrder.clear();
	}
	
	/**
	 * Stamps the current time as the last download and saves it in milliseconds under
	 * Setup.COMM_LASTDNL with a synchronous commit; init reads it back into dtLastDnl.
	 */
	public static void updateLastDownload() {
		dtLastDnl = new GregorianCalendar();
		PreferenceManager.getDefaultSharedPreferences(instance)
			.edit()
			.putLong(Setup.COMM_LASTDNL, dtLastDnl.getTimeInMillis())
			.commit();
	}

	public static boolean isDownloadRequired() {
		// Applies only when daily download is on and today is a weekday, so a Saturday or Sunday
		// never forces a download.
		if (bMustDnlDaily) {
			GregorianCalendar curDT = new GregorianCalendar();
			if (curDT.get(GregorianCalendar.DAY_OF_WEEK) != GregorianCalendar.SATURDAY &&
				curDT.get(GregorianCalendar.DAY_OF_WEEK) != GregorianCalendar.SUNDAY) {
				// A positive result from GM.getSpanDays(dtLastDnl, curDT) forces a download. A
				// negative one re-stamps dtLastDnl through updateLastDownload and returns false,
				// and zero returns false.
				int daysFromLastDnl = GM.getSpanDays(dtLastDnl, curDT); 
				if (daysFromLastDnl > 0)
					return true;
				else if (daysFromLastDnl != 0) {
					// update last download 
					updateLastDownload();
				}
			}
		}
		return false;
	}
	
	public static void init() {
		// Reads instance and DBase.db, so it must run after onCreate. reset comes first so that
		// values from an earlier init, or from another HHC, do not survive.
		reset();
		SharedPreferences setup = PreferenceManager.getDefaultSharedPreferences(instance);
		hhcID = setup.getString("LastHHC", "");
		driverID = setup.getString(Setup.APP_LASTDRIVER, "");
		// A missing preference yields 0, the epoch, so a first run sees its last download far in
		// the past.
		dtLastDnl.setTimeInMillis(setup.getLong(Setup.COMM_LASTDNL, 0));
		Cursor set = null;
		try {
			// Configuration
			set = DBase.db.rawQuery("SELECT * FROM Config", null);
			// Only the first Config row is read.
			if (set.moveToFirst()) {
				type = DBase.getInt(set, "appType");
				trnNote = DBase.getString(set, "trnNote");
				trnNote = GM.stringReplaceEOL(trnNote, false);
				bCanEditPrice = DBase.getBool(set, "canEditPrice");
				bCheckProfitForAction = DBase.getBool(set, "profitForAction");
				bCanPrintWoAddr = DBase.getBool(set, "prnWoAddr");
				bDualCurrency = DBase.getBool(set, "dualCurrency");
				strCurSym1 = DBase.getString(set, "currSym1");
				strCurSym2 = DBase.getString(set, "currSym2");
				currRate = DBase.getDouble(set, "currRate");
				rateMultiply = DBase.getBool(set, "curr1multiply");
				bWarnDelivDate = DBase.getBool(set, "warnDelivDate");
				warnDelivDays = DBase.getInt(set, "warnDlvDays");
				bPrnCashDoc = DBase.getBool(set, "prnCashDoc");
				bPrnCashRegLogo = DBase.getBool(set, "prnCashRegLogo");
				bMustDnlDaily = DBase.getBool(set, "dnlEveryDay");
				simpleDocLimit = DBase.getDouble(set, "simpleDocLimit");
				
				// For example "3, 7," adds keys 3 and 7; empty pieces are skipped, but a
				// non-numeric piece throws NumberFormatException out of init.
				for (String strID : DBase.getString(set, "newOrderGrp").split(",")) {
					strID = strID.trim();
					if (!TextUtils.isEmpty(strID)) 
						mapNewOrder.put(Integer.parseInt(strID), 0);
				}
			}
			set.close();
			// HHC
			set = DBase.db.rawQuery("SELECT * FROM HHC WHERE ID = ?", new String[] { hhcID });
			if (set.moveToFirst()) {
				prnSortTrn = DBase.getInt(set, "prnSortTrn");
				prnSortStock = DBase.getInt(set, "prnSortStock");
				cashRegNote = DBase.getString(set, "cashregnote");
				bMustPrnEOD = DBase.getBool(set, "printEod");
				maxOrderDisc = DBase.getInt(set, "orderDisc");
				bShowMarkup = DBase.getBool(set, "showMarkup");
				bShowMargin = DBase.getBool(set, "showMargin");
				minMarkup = DBase.getDouble(set, "minMarkup");
				// A non-zero minimum markup forces the minimum margin to 0, so at most one of the
				// two limits is non-zero.
				if (minMarkup != 0)
					minMargin = 0;
				else 
					minMargin = DBase.getDouble(set, "minMargin");
				
				for (String strID : DBase.getString(set, "noprofitgrp").split(",")) {
					strID = strID.trim();
					if (!TextUtils.isEmpty(strID)) 
						mapNoCheckProfit.put(Integer.parseInt(strID), 0);
				}
				
				enableDiscOverSignys = DBase.getBool(set, "enableDiscOverSignys");
				enableDiscOverNegativeSignys = DBase.getBool(set, "enableDiscOverNegSignys");
				enableDiscOverListing0 = DBase.getBool(set, "enableDiscOverListing0");
				enableDiscOverListing1 = DBase.getBool(set, "enableDiscOverListing1");
				bInitOrderDriver = DBase.getBool(set, "initOrderDriver");
				// The column is a hide flag, so its value is inverted.
				bShowBuyPrice = !DBase.getBool(set, "hideBuyPrice");
			}
			set.close();
			// DiscOrder
			set = DBase.db.rawQuery("SELECT * FROM DiscOrder", null);
			// A later row for the same product group overwrites an earlier one in the map.
			for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
				int prodGrpID = DBase.getInt(set, "prodGrpID");
				int rate = DBase.getInt(set, "maxRate");
				mapMaxHandDisc.put(prodGrpID, rate);
			}
			set.close();
			// Driver
			set = DBase.db.rawQuery("SELECT * FROM HHC WHERE driverID = ?", new String[] { driverID });
			if (set.moveToFirst()) {
				driverID = DBase.getString(set, "driverID");
				driverName = DBase.getString(set, "driverName");
				driverPhone = DBase.getString(set, "driverPhone");
			}
			set.close();
		} finally {
			// Closes whichever cursor was open when an exception left the try block; on the normal
			// path the last cursor is closed a second time, and any exception from that close is
			// ignored.
			if (set != null)
				try { set.close(); } catch (Exception e) {}
		}
	}

	public static int getMaxHandDisc(int prodGrpId) {
		// With maxOrderDisc 10 and a DiscOrder entry mapping group 5 to 20, group 5 gets 20 and
		// every other group gets 10.
		return mapMaxHandDisc.containsKey(prodGrpId) ? mapMaxHandDisc.get(prodGrpId) : maxOrderDisc;
	}
	
	/**
	 * Recalculate curr 1 price to curr 2
	 */
	public static double getCurr2Price(double curr1Price) {
		// Returns the input unchanged when dual currency is off. Otherwise it multiplies by
		// currRate when rateMultiply is set (10 at rate 25 gives 250) or divides by it (10 gives
		// 0.4). The division is skipped when currRate is 0, and the result then goes through
		// GM.round with 2.
		double dHlp = curr1Price;
		if (bDualCurrency) {
			if (rateMultiply) 
				dHlp = dHlp * currRate;
			else if (currRate != 0)
				dHlp = dHlp / currRate;
			dHlp = GM.round(dHlp, 2);
		}
		return dHlp;
	}
	
	public static String getNewDocNo(Context context, int docType, boolean storno) throws Exception {
		// Related document types share one numbering series, and storno documents have a series of
		// their own; stock load, stock unload and audit types use one series regardless of storno.
		// An unlisted type keeps -1 and ends in the errDocNoExist exception unless DocNumber has a
		// row of that type.
		long docNoType = -1;
		switch (docType) {
			case DocType.CashSale:
			case DocType.CashSale99:
				docNoType = storno ? 1 : 0;
				break;
			case DocType.Deliv:
			case DocType.Sampling:
			case DocType.Reclaim:
				docNoType = storno ? 7 : 6;
				break;
			case DocType.Order:
				docNoType = storno ? 9 : 8;
				break;
			case DocType.Deliv99:
			case DocType.Invoice:
				docNoType = storno ? 5 : 4;
				break;
			case DocType.SimpleDoc:
				docNoType = storno ? 3 : 2;
				break;
			case DocType.StockLoad:
			case DocType.StockSugload:
				docNoType = 10;
				break;
			case DocType.StockUnload:
				docNoType = 11;
				break;
			case DocType.AuditNormal:
			case DocType.AuditUnload:
				docNoType = 12;
				break;
		}
		
		Cursor set = DBase.db.rawQuery(String.format("SELECT * FROM DocNumber WHERE type = %d", docNoType), null);
		String docNo = "";
		if (set.moveToFirst()) {
			try {
				long no = set.getInt(set.getColumnIndexOrThrow("nextNo"));
				String pfx = set.getString(set.getColumnIndexOrThrow("prefix"));
				// The prefix is cut to four characters and the number zero-padded to six digits,
				// so prefix "ABCDE" with nextNo 42 gives "ABCD000042".
				docNo = String.format("%.4s%06d", pfx, no);
				// The counter is advanced right after it is read, so the next call gets a new
				// number; if reading, formatting or the update fails, the exception carries
				// errDocNoCreate together with the underlying message.
				no++;
				DBase.db.execSQL(String.format("UPDATE DocNumber SET nextNo = %d WHERE type = %d", no, docNoType));
			} catch (Exception ex) {
				throw new Exception(String.format("%s\n%s", context.getString(R.string.errDocNoCreate), ex.getMessage()));
			} finally {
				if (set != null)
					set.close();
			}
		} else {
			set.close();
			throw new Exception(String.format("%s (%d/%d)", context.getString(R.string.errDocNoExist), docType, docNoType));
		}
		
		return docNo;
	}
	
	public static String getDocName(int docType) {
		int strId = -1;
		switch (docType) {
		case DocType.CashSale: strId = R.string.cmdCashSale; break;
		case DocType.Deliv: strId = R.string.cmdDelivSale; break;
		case DocType.Order: strId = R.string.cmdOrder; break;
		case DocType.CashSale99: strId = R.string.cmdCashSale99; break;
		case DocType.Deliv99: strId = R.string.cmdDelivSale99; break;
		case DocType.Sampling: strId = R.string.cmdSampling; break;
		case DocType.Reclaim: strId = R.string.cmdReclaim; break;
		case DocType.SimpleDoc: strId = R.string.cmdSimpleSale; break;
		case DocType.Invoice: strId = R.string.cmdInvSale; break;
		case DocType.StockLoad: strId = R.string.cmdLoad; break;
		case DocType.StockUnload: strId = R.string.cmdUnload; break;
		case DocType.AuditNormal: strId = R.string.cmdAudit; break;
		case DocType.AuditUnload: strId = R.string.cmdAuditUnload; break;
		
		case DocType.EndOfDay: strId = R.string.cmdEodReport; break;
		case DocType.TrnHist: strId = R.string.cmdTrnHist; break;
		case DocType.Promo: strId = R.string.cmdTrnPromo; break;
		}
		// An unmapped type leaves strId at -1 and returns an empty string.
		return strId > 0 ? instance.getString(strId) : "";
	}

	public static String getTrnDocAsStr(int docType, boolean bStorno) {
		String docStr;
		switch (docType) {
			// In each storno code the two digits are 10 more than in the normal code. Promo has no
			// storno variant, and unknown types give "00000".
			case DocType.CashSale: docStr = bStorno ? "HHC11" : "HHC01"; break;
			case DocType.Deliv: docStr = bStorno ? "HHC12" : "HHC02"; break;
			case DocType.Order: docStr = bStorno ? "HHC13" : "HHC03"; break;
			case DocType.CashSale99: docStr = bStorno ? "HHC14" : "HHC04"; break;
			case DocType.Deliv99: docStr = bStorno ? "HHC15" : "HHC05"; break;
			case DocType.Sampling: docStr = bStorno ? "HHC16" : "HHC06"; break;
			case DocType.Reclaim: docStr = bStorno ? "HHC17" : "HHC07"; break;
			case DocType.SimpleDoc: docStr = bStorno ? "HHC18" : "HHC08"; break;
			case DocType.Invoice: docStr = bStorno ? "HHC19" : "HHC09"; break;
			case DocType.Promo: docStr = "HHC10"; break;
	
			default:
				docStr = "00000";
				break;
		}
		return docStr;
	}
	
	public static String getPriceTypeName(int priceType) {
		int strId = -1;
		switch (priceType) {
			case PriceType.Basic: strId = R.string.labelPriceBasic; break;
			case PriceType.Listing: strId = R.string.labelPriceList; break;
			case PriceType.Action: strId = R.string.labelPriceAction; break;
			case PriceType.PriceLevel: strId = R.string.labelPricePL; break;
			case PriceType.Minimal: strId = R.string.labelPriceMinimal; break;
			case PriceType.Keep: strId = R.string.labelPriceKeep; break;
		}
		return strId > 0 ? instance.getString(strId) : "";
	}
	
	public static String getPriceTypeMark(int priceType) {
		String s;
		switch (priceType) {
			// The marks do not follow declaration order: Basic 0, Action 1, Listing 2, Minimal 3,
			// PriceLevel 4; Keep and unknown types fall back to "0".
			case PriceType.Basic: s = "0"; break;
			case PriceType.Listing: s = "2"; break;
			case PriceType.Action: s = "1"; break;
			case PriceType.PriceLevel: s = "4"; break;
			case PriceType.Minimal: s = "3"; break;
			default: s = "0";
		}
		return s;
	}

}
