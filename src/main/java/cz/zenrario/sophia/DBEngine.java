/*
 * Builds and migrates the app's local SQLite schema through Android's SQLiteOpenHelper lifecycle.
 * On a new database, onCreate passes a fixed list of table names to createTables, which maps each
 * name to a column list plus up to four index definitions and runs CREATE TABLE and CREATE INDEX.
 * On a database whose stored version is lower than the constructor's version, onUpgrade applies
 * cumulative steps keyed on the old version, mostly ALTER TABLE ADD COLUMN. The step for version 7
 * instead rebuilds Config through recreateTables, which renames the table, recreates it from
 * createTables and copies the shared columns back. Because both fresh installs and rebuilds read
 * createTables, its definitions have to carry every column the upgrade steps add.
 */
package cz.zenrario.sophia;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DBEngine extends SQLiteOpenHelper {
	/**
	 * The version passed here is compared with the one stored in the database file; a higher value
	 * makes the framework call onUpgrade. A null cursor factory selects the default cursors.
	 */
	public DBEngine(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each name must match a branch in createTables, compared ignoring case. A name with no
		// branch leaves the column list empty and is skipped without error.
		createTables(db, new String[] { "Config", "Answer", "AuditHdr", "AuditLine", "Calc", "CoolBox", "Customer", "CustDebtDoc", "CustNews", "CustNote", "CustPriceLevel", "DailyNews", "DiscActionPrice", "DiscCust", "DiscCustFree", "DiscCustGrp", "DiscSource", "DiscOrder", "DiscProd", "DiscQty", "DiscRevenue", "DiscSys", "DiscTrn", "DelivHdr", "DelivLine", "DocNumber", "EodHdr", "EodLine", "HHC", "NSReason", "OrderCheckHdr", "OrderCheckLine", "Product", "ProdList", "ProdHlp", "Questionnaire", "QuestionPrice", "Route", "RouteLine", "SugLoadHdr", "SugLoadLine", "StockMoveHdr", "StockMoveLine", "Store", "TrnHdr", "TrnLine", "TrnHistHdr", "TrnHistLine", "Visit", "Vendor" });
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every block below tests oldVersion < N, so a device several versions behind runs each
		// missing step in order. For example, going from 6 to 12 skips the steps for 5 and 6 and
		// runs those for 7, 8, 10, 11 and 12.
		if (newVersion > oldVersion) {
			try {
				if (oldVersion < 5) {
					// If the old version is also below 7, Config is rebuilt further down, and this
					// new empty column is copied across with the rest.
					db.execSQL("ALTER TABLE Config ADD COLUMN newOrderGrp ntext");
				}
				if (oldVersion < 6) {
					db.execSQL("ALTER TABLE CustNote ADD COLUMN photo blob");
				}
				if (oldVersion < 7) {
					db.execSQL("ALTER TABLE Vendor ADD COLUMN trnForm int");
					// The Vendor column is added first; then Config is rebuilt from its current
					// definition. Columns the old Config lacked start as NULL.
					recreateTables(db, new String[] { "Config" });
				}
				if (oldVersion < 8) {
					// Existing rows get NULL in these new columns because no UPDATE fills them
					// here.
					db.execSQL("ALTER TABLE Customer ADD COLUMN nameDiacr text COLLATE UNICODE");
					db.execSQL("ALTER TABLE Customer ADD COLUMN name2Diacr text COLLATE UNICODE");
					db.execSQL("ALTER TABLE Product ADD COLUMN nameDiacr text COLLATE UNICODE");
				}
				// For example, an old version of 7 or 8 runs this step, while 4 skips it.
				if (oldVersion < 9 && oldVersion >= 7) { // Config recreated above has it already
					db.execSQL("ALTER TABLE Config ADD COLUMN simpleDocLimit real");
				}
				if (oldVersion < 10) {
					db.execSQL("ALTER TABLE TrnLine ADD COLUMN handEditPrice bit");
				}
				if (oldVersion < 11) {
					db.execSQL("ALTER TABLE Product ADD COLUMN workMJ text COLLATE UNICODE");
					db.execSQL("ALTER TABLE Product ADD COLUMN qtyInWorkMJ int");
					// Backfills existing products so the working unit equals MJ with a ratio of 1.
					// Rows inserted later must set both values themselves.
					db.execSQL("UPDATE Product SET workMJ = MJ, qtyInWorkMJ = 1");
				}
				if (oldVersion < 12) {
					db.execSQL("ALTER TABLE HHC ADD COLUMN enableDiscOverNegSignys bit");
					// Existing HHC rows get 0 rather than NULL in the new column.
					db.execSQL("UPDATE HHC SET enableDiscOverNegSignys = 0");
				}
			} catch (Exception ex) {
				// the upgrade is rolled back and the version stays
				throw ex;
			}
		}
	}

	/**
	 * Called both from onCreate and from recreateTables, so each branch must describe the newest
	 * schema. Running it on a table that already exists makes CREATE TABLE throw.
	 */
	private void createTables(SQLiteDatabase db, String[] lst) {
		for (String tblName : lst) {
			// An empty string means no table or no index, and the length checks at the end of the
			// loop body rely on that.
			String cols = "", idx1 = "", idx2 = "", idx3 = "", idx4 = "";
			if (tblName.equalsIgnoreCase("Config")) {
				// Must keep simpleDocLimit and newOrderGrp, which upgrades 9 and 5 add by ALTER.
				// recreateTables builds the new Config from this list.
				cols = "sysPwd text,"
						+ "filterProdList bit,"
						+ "trnNote text,"
						+ "canEditPrice bit,"
						+ "profitForAction bit,"
						+ "prnWoAddr bit,"
						+ "dualCurrency bit,"
						+ "currSym1 text,"
						+ "currSym2 text,"
						+ "currRate real,"
						+ "curr1multiply bit,"
						+ "warnDelivDate bit,"
						+ "warnDlvDays int,"
						+ "prnCashDoc bit,"
						+ "prnCashRegLogo bit,"
						+ "dnlEveryDay bit,"
						+ "simpleDocLimit real,"
						+ "appType int,"
						+ "newOrderGrp ntext";
			} else if (tblName.equalsIgnoreCase("Answer")) {
				// AUTOINCREMENT stops SQLite from reusing the rowid of a deleted row for a new
				// one.
				cols = "_id integer primary key autoincrement,custID int,qstID int,qstType int,createDT datetime,qty real";
				// Index names share one namespace per database, so they carry the table name as a
				// prefix. Here the result is "AnswerIdx_CustID ON Answer (custID)", which later
				// gets "CREATE INDEX " in front of it.
				idx1 = String.format("%sIdx_CustID ON %s (custID)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("AuditHdr")) {
				cols = "_id integer primary key autoincrement,docNo text COLLATE UNICODE,type int,hhcID text COLLATE UNICODE,createDT datetime";
			} else if (tblName.equalsIgnoreCase("AuditLine")) {
				cols = "_id integer primary key autoincrement,auditID int,prodID int,qtyExp real,qtyAct real";
				idx1 = String.format("%sIdx_HdrID ON %s (auditID)", tblName, tblName);
				idx2 = String.format("%sIdx_ProdID ON %s (prodID)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("Calc")) {
				// Holds no _id column, so rows are reached through trnType and its index.
				cols = "trnType int,discFilter text,calcDisc0 text,calcDisc1 text,calcDisc2 text,calcDisc3 text,calcDisc4 text,calcDisc5 text,calcLineVat text,calcLineTotal text,calcDocTotal text,calcDocVat text";
				idx1 = String.format("%sIdx_TrnType ON %s (trnType)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("CoolBox")) {
				// COLLATE UNICODE makes comparisons and ORDER BY on these text columns use
				// Android's Unicode collator instead of byte order.
				cols = "num text COLLATE UNICODE,inv_code text COLLATE UNICODE,vyr_code text COLLATE UNICODE,name text COLLATE UNICODE,grp text COLLATE UNICODE,qty real,ownerCustID int,placeCustID int";
				idx1 = String.format("%sIdx_placeCustID ON %s (placeCustID)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("Customer")) {
				// "integer primary key" without AUTOINCREMENT makes _id the rowid alias. Supplied
				// ids are stored as given, and SQLite assigns one when the insert omits it.
				// nameDiacr and name2Diacr match upgrade 8.
				cols = "_id integer primary key,accntCustID int,grpID int,name text COLLATE UNICODE,nameDiacr text COLLATE UNICODE,name2 text COLLATE UNICODE,name2Diacr text COLLATE UNICODE,street text COLLATE UNICODE,city text COLLATE UNICODE,zip text COLLATE UNICODE,ICO text COLLATE UNICODE,DIC text COLLATE UNICODE,priceLevel int,plistID int,vendorID int,revLastMonth real,revLastYear real,revThisYear real,debet real,dueDays int,ticketPerc real,flag int,isCust bit";
				idx1 = String.format("%sIdx_ID ON %s (_id)", tblName, tblName);
				idx2 = String.format("%sIdx_Name ON %s (name)", tblName, tblName);
				idx3 = String.format("%sIdx_Name2 ON %s (name2)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("CustDebtDoc")) {
				cols = "custID int,docNo text COLLATE UNICODE,createDT datetime,dueDT datetime,totprice real,paied real,payDT datetime";
				idx1 = String.format("%sIdx_CustID ON %s (custID)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("CustNews")) {
				cols = "custID int,descr text COLLATE UNICODE,fromDT datetime,toDT datetime";
				idx1 = String.format("%sIdx_CustID ON %s (custID)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("CustNote")) {
				// photo matches the column that upgrade 6 adds.
				cols = "custID int,createDT datetime,descr text,photo blob";
				idx1 = String.format("%sIdx_CustID ON %s (custID)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("CustPriceLevel")) {
				cols = "custID int,prodID int,prodGrpID int,fromDT datetime,toDT datetime,priceLevel smallint,priceSrcID text";
				idx1 = String.format("%sIdx_CustID ON %s (custID)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("DailyNews")) {
				cols = "sender text COLLATE UNICODE,descr text COLLATE UNICODE,fromDT datetime,toDT datetime";
			} else if (tblName.equalsIgnoreCase("DiscActionPrice")) {
				cols = "prodID int,baseQty real,fromDT datetime,toDT datetime,price real,discSrcID text";
			} else if (tblName.equalsIgnoreCase("DiscCust")) {
				cols = "custID int,discSysId text";
			} else if (tblName.equalsIgnoreCase("DiscCustFree")) {
				cols = "custID int,discGrp smallint,prodID int,prodGrpID int,fromDT datetime,toDT datetime,rate real,discSrcID text";
				idx1 = String.format("%sIdx_CustID ON %s (custID)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("DiscCustGrp")) {
				cols = "custGrpID int,discSysID text";
			} else if (tblName.equalsIgnoreCase("DiscSource")) {
				cols = "ID text COLLATE UNICODE,descr text";
			} else if (tblName.equalsIgnoreCase("DiscOrder")) {
				cols = "prodGrpID int,maxRate int";
				idx1 = String.format("%sIdx_grpID ON %s (prodGrpID)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("DiscProd")) {
				cols = "prodID int,discSysID text";
			} else if (tblName.equalsIgnoreCase("DiscQty")) {
				cols = "prodID int,discGrp smallint,baseQty real,fromDT datetime,toDT datetime,rate real";
			} else if (tblName.equalsIgnoreCase("DiscRevenue")) {
				cols = "discGrp smallint,baseQty real,fromDT datetime,toDT datetime,rate real";
			} else if (tblName.equalsIgnoreCase("DiscSys")) {
				cols = "ID text COLLATE UNICODE,discGrp smallint,prodID int,prodGrpID int,fromDT datetime,toDT datetime,rate real,discSrcID text";
				idx1 = String.format("%sIdx_ID ON %s (ID)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("DiscTrn")) {
				cols = "trnType int,discSysID text";
			} else if (tblName.equalsIgnoreCase("DelivHdr")) {
				// _id is declared int, not integer primary key, so it is an ordinary column
				// without a uniqueness rule. The index below serves lookups by it.
				cols = "_id int,docNo text COLLATE UNICODE,custOrderNo text COLLATE UNICODE,trnType int,cardID text,custID int,vendorID int,delivDT datetime,note text COLLATE UNICODE,done bit";
				idx1 = String.format("%sIdx_ID ON %s (_id)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("DelivLine")) {
				cols = "delivID int,prodID int,signysID text COLLATE UNICODE,qty real,keepPrice bit,price real,discSrcID text";
				idx1 = String.format("%sIdx_HdrID ON %s (delivID)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("DocNumber")) {
				cols = "type int,prefix text COLLATE UNICODE,nextNo integer";
			} else if (tblName.equalsIgnoreCase("EodHdr")) {
				// The header's autoincrement _id is what EodLine rows refer to as eodID.
				cols = "_id integer primary key autoincrement,eodDT datetime,printCnt int,printed bit";
			} else if (tblName.equalsIgnoreCase("EodLine")) {
				cols = "eodID int,prodID int,endQty real";
				// result is not used, so no index on eodID gets created
				String.format("%sIdx_HdrID ON %s (eodID)", tblName, tblName);
				idx2 = String.format("%sIdx_ProdID ON %s (prodID)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("HHC")) {
				// enableDiscOverNegSignys matches upgrade 12; a fresh install leaves it NULL until
				// a row sets it.
				cols = "ID text COLLATE UNICODE,driverID text COLLATE UNICODE,driverName text COLLATE UNICODE,driverPhone text COLLATE UNICODE,printEod bit,orderDisc int,enableDiscOverSignys bit,enableDiscOverNegSignys bit,enableDiscOverListing0 bit,enableDiscOverListing1 bit,initOrderDriver bit,hideBuyPrice bit,showMarkup bit,showMargin bit,minMarkup real,minMargin real,noprofitgrp ntext,cashregnote ntext,prnSortTrn int,prnSortStock int";
			} else if (tblName.equalsIgnoreCase("NSReason")) {
				cols = "ID int,descr text";
			} else if (tblName.equalsIgnoreCase("OrderCheckHdr")) {
				cols = "_id integer primary key,signysID text COLLATE UNICODE,docNo text COLLATE UNICODE,custOrderNo text COLLATE UNICODE,custID int,driver text COLLATE UNICODE,delivDT datetime,note text";
				idx1 = String.format("%sIdx_CustID ON %s (custID)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("OrderCheckLine")) {
				cols = "_id integer primary key,signysID text COLLATE UNICODE,orderID int,prodID int,qtyExp real,qtyAct real";
				idx1 = String.format("%sIdx_OrderID ON %s (orderID)", tblName, tblName);
				idx2 = String.format("%sIdx_ProdID ON %s (prodID)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("Product")) {
				// nameDiacr, workMJ and qtyInWorkMJ are the columns that upgrades 8 and 11 add.
				// Listing them here gives fresh installs the same shape as upgraded ones.
				cols = "_id integer primary key,signysID text COLLATE UNICODE,refID text COLLATE UNICODE,grpID int,short text COLLATE UNICODE,name text COLLATE UNICODE,nameDiacr text COLLATE UNICODE,grpName text COLLATE UNICODE,qtyInPack int,mainStockQty real,buyPriceAvg real,buyPriceLast real,buyPriceRef real,minProfitRate real,price real,price01 real,price02 real,price03 real,price04 real,price05 real,vatRate real,weight real,MJ text COLLATE UNICODE,vendorID int,blocked bit,discBlocked bit,qtyDiscBlocked bit,barCode text,workMJ text COLLATE UNICODE,qtyInWorkMJ int";
				idx1 = String.format("%sIdx_signysID ON %s (signysID)", tblName, tblName);
				idx2 = String.format("%sIdx_refID ON %s (refID)", tblName, tblName);
				idx3 = String.format("%sIdx_short ON %s (short)", tblName, tblName);
				idx4 = String.format("%sIdx_name ON %s (name)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("ProdList")) {
				cols = "ID int,prodID int,price real,discBlocked bit,qtyDiscBlocked bit";
				idx1 = String.format("%sIdx_ID ON %s (ID)", tblName, tblName);
				idx2 = String.format("%sIdx_ProdID ON %s (prodID)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("ProdHlp")) {
				cols = "prodID int";
				idx1 = String.format("%sIdx_ProdID ON %s (prodID)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("Questionnaire")) {
				cols = "ID int,descr text";
			} else if (tblName.equalsIgnoreCase("QuestionPrice")) {
				cols = "ID int,descr text";
			} else if (tblName.equalsIgnoreCase("Route")) {
				// The pieces join into "…COLLATE UNICODE,routeDT datetime, edited bit"; SQLite
				// ignores the extra space.
				cols = "_id integer primary key autoincrement,name text COLLATE UNICODE,"
						+ "routeDT datetime, " + "edited bit";
			} else if (tblName.equalsIgnoreCase("RouteLine")) {
				cols = "routeID int,custID int,seqNo int";
				idx1 = String.format("%sIdx_CustID ON %s (custID)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("SugLoadHdr")) {
				cols = "ID int,docNo text COLLATE UNICODE,loadDT datetime,done bit";
				idx1 = String.format("%sIdx_ID ON %s (ID)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("SugLoadLine")) {
				cols = "sugLoadID int,prodID int,qty real";
				idx1 = String.format("%sIdx_HdrID ON %s (sugLoadID)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("StockMoveHdr")) {
				cols = "_id integer primary key autoincrement,docNo text COLLATE UNICODE,docNoSug text COLLATE UNICODE,type int,hhcID text COLLATE UNICODE,createDT datetime";
			} else if (tblName.equalsIgnoreCase("StockMoveLine")) {
				cols = "_id integer primary key autoincrement,smoveID int,prodID int,qty real";
				idx1 = String.format("%sIdx_HdrID ON %s (smoveID)", tblName, tblName);
				idx2 = String.format("%sIdx_ProdID ON %s (prodID)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("Store")) {
				cols = "prodID int,qty real";
				idx1 = String.format("%sIdx_ProdID ON %s (prodID)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("TrnHdr")) {
				cols = "_id integer primary key autoincrement,"
						+ "storned bit,"
						+ "stornoID int,"
						+ "delivID int,"
						+ "visitID int,"
						+ "type int,"
						+ "orderType int,"
						+ "docNo text COLLATE UNICODE,"
						+ "orderNo text COLLATE UNICODE,"
						+ "reclaimDocNo text COLLATE UNICODE,"
						+ "driverID text COLLATE UNICODE,"
						+ "custID int,"
						+ "custAccntID int,"
						+ "vendorID int,"
						+ "createDT datetime,"
						+ "delivDT datetime,"
						+ "net0 real,"
						+ "vatRate1 real,"
						+ "net1 real,"
						+ "vat1 real,"
						+ "vatRate2 real,"
						+ "net2 real,"
						+ "vat2 real,"
						+ "totPrice real,"
						+ "discTotal real,"
						+ "paiedMoney real,"
						+ "paiedTicket real,"
						+ "prnCnt int,"
						+ "note text";
			} else if (tblName.equalsIgnoreCase("TrnLine")) {
				// handEditPrice matches the column that upgrade 10 adds.
				cols = "_id integer primary key autoincrement,trnID int,prodID int,signysID text COLLATE UNICODE,unitPrice real,qty real,netPrice real,vatRate real,vatPrice real,totPrice real,priceType int,priceHandSel bit,priceSrcID text COLLATE UNICODE,discBlocked bit,qtyDiscBlocked bit,handDiscPerc real,handEditPrice bit";
				idx1 = String.format("%sIdx_HdrID ON %s (trnID)", tblName, tblName);
				idx2 = String.format("%sIdx_ProdID ON %s (prodID)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("TrnHistHdr")) {
				cols = "_id integer primary key,orgTrnID int,docNo text COLLATE UNICODE,custOrderNo text COLLATE UNICODE,type int,driverID text COLLATE UNICODE,cardID text,custID int,vendorID int,createDT datetime,delivDT datetime,totPrice real,note text";
			} else if (tblName.equalsIgnoreCase("TrnHistLine")) {
				cols = "hdrID int,prodID int,qty real,delivQty real,keepPrice bit,unitPrice real,discSrcID text";
				idx1 = String.format("%sIdx_HdrID ON %s (hdrID)", tblName, tblName);
			} else if (tblName.equalsIgnoreCase("Visit")) {
				cols = "_id integer primary key autoincrement,custID int,visitDT datetime,nsReasonID int,totSalePrice real,totCashSalePrice real";
			} else if (tblName.equalsIgnoreCase("Vendor")) {
				// trnForm matches the column that upgrade 7 adds.
				cols = "_id int,stock text COLLATE UNICODE,name text COLLATE UNICODE,street text COLLATE UNICODE,city text COLLATE UNICODE,zip text COLLATE UNICODE,phone text COLLATE UNICODE,fax text COLLATE UNICODE,ICO text COLLATE UNICODE,DIC text COLLATE UNICODE,bankname text,bankaccnt text,note text,hideAction bit,printBC bit,trnForm int";
				idx1 = String.format("%sIdx_ID ON %s (_id)", tblName, tblName);
			}
			// The table has to exist before its indexes reference it, so CREATE TABLE runs first.
			// The indexes then follow in slot order, 1 to 4.
			if (cols.length() > 0) {
				db.execSQL(String.format("CREATE TABLE %s (%s)", tblName, cols));
				if (idx1.length() > 0)
					db.execSQL("CREATE INDEX " + idx1);
				if (idx2.length() > 0)
					db.execSQL("CREATE INDEX " + idx2);
				if (idx3.length() > 0)
					db.execSQL("CREATE INDEX " + idx3);
				if (idx4.length() > 0)
					db.execSQL("CREATE INDEX " + idx4);
			}
		}
	}

	// pro potreby upgradu - zkopiruji tabulku do docasne, opet vytvori, zpet
	// nakopiruji a na to zahodim docasnou
	private void recreateTables(SQLiteDatabase db, String[] lst) {
		Cursor c = null;
		try {
			for (String tblName : lst) {
				String tmpName = tblName + "_tmp";
				// Renaming keeps the rows under tmpName and frees the original name for
				// createTables.
				db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", tblName, tmpName));

				createTables(db, new String[] { tblName });

				StringBuilder sb = new StringBuilder();
				// LIMIT 0 returns no rows, but the cursor still exposes the old table's column
				// names. getColumnIndex checks against them below.
				Cursor old = db.rawQuery(String.format("SELECT * FROM %s LIMIT 0", tmpName), null);
				c = db.rawQuery(String.format("pragma table_info(%s)", tblName), null);
				// Builds a comma list of the columns present in both tables, in the new table's
				// order. For example, if the new table has a, b and c and the old one has a and c,
				// the list is "a,c".
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					String col = c.getString(c.getColumnIndex("name"));
					// columns that the old table lacks keep their defaults
					if (old.getColumnIndex(col) < 0)
						continue;
					if (sb.length() > 0)
						sb.append(',');
					sb.append(col);
				}
				c.close();
				old.close();

				// The same list on both sides pairs the columns by name, so every old row is
				// copied and the columns left out get their defaults.
				db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s FROM %s", tblName, sb.toString(), sb.toString(), tmpName));
				// Dropped only after the copy, so the old rows still exist if the INSERT throws.
				db.execSQL(String.format("DROP TABLE %s", tmpName));
			}
		} finally {
			// An error from close is swallowed so it cannot replace an exception already thrown by
			// the try body.
			try {
				if (c != null && !c.isClosed())
					c.close();
			} catch (Exception ex) {
			}
		}
	}
}
