/*
 * Holds one row of the TrnHdr table: ids, numbers, customer, vendor, dates, and net and VAT totals
 * split into a zero-rate bucket and two rate buckets. The constructors either reset the fields to
 * defaults or load a row by id. load(Cursor) fills the fields from the cursor's current row, and
 * save inserts the row when id is -1 (getting a new docNo first) or updates it otherwise.
 * recalculate rebuilds every total from a map of lines, and getMarkup and getMargin derive
 * percentages from its reference sums.
 */
package cz.zenrario.sophia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.GregorianCalendar;
import java.util.HashMap;

public class TrnDocHdr implements Cloneable {

	public TrnDocHdr() {
		super();
		reset();
	}
	
	public TrnDocHdr(int id) {
		super();
		load(id);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * An id of -1 means the header was neither loaded nor saved.
	 */
	public boolean isValid() { return id != -1; }
	
	public int id;
	public int stornoID;
	public int delivID;
	public int visitID;
	public int type;
	public int orderType;
	public boolean bStorned;
	public String docNo;
	public String orderNo;
	public String reclaimDocNo;
	public String note;
	public String driverID;
	public Customer customer = new Customer();
	public Vendor vendor = new Vendor();
	public GregorianCalendar dtCreate = new GregorianCalendar();
	public GregorianCalendar dtDueDeliv = new GregorianCalendar();
	public double net0;
	public double vatRate1;
	public double net1;
	public double vat1;
	public double vatRate2;
	public double net2;
	public double vat2;
	public double totPrice;
	public double totNetPrice;		// net0 + net1 + net2
	public double totDisc;
	public double totNetRefPrice;
	public double totBuyRefPrice;

	/**
	 * Defaults are orderType 2, the current CoApp driver, and both dates set to the same current
	 * instant.
	 */
	public void reset() {
		id				= -1;
		bStorned		= false;
		stornoID		= -1;
		delivID			= -1;
		visitID			= -1;
		type			= -1;
		orderType		= 2;
		docNo			= "";
		orderNo			= "";
		reclaimDocNo	= "";
		note			= "";
		driverID		= CoApp.driverID;
		customer.reset();
		vendor.reset();
		dtCreate.setTimeInMillis(System.currentTimeMillis());
		dtDueDeliv.setTimeInMillis(dtCreate.getTimeInMillis());
		vatRate1	= 0d;
		vatRate2	= 0d;
		net0		= 0d;
		net1		= 0d;
		net2		= 0d;
		vat1		= 0d;
		vat2		= 0d;
		totPrice	= 0d;
		totNetPrice	= 0d;
		totDisc		= 0d;
		totNetRefPrice	= 0d;
		totBuyRefPrice	= 0d;
	}

	/**
	 * If no row has the given id, the object stays in its reset state and isValid returns false.
	 */
	public void load(final int pID) {
		reset();
		
		Cursor set = null;
		try {
			set = DBase.db.rawQuery(String.format("SELECT * FROM TrnHdr WHERE _id = %d", pID), null);
			if (set.moveToFirst())
				load(set);
		} finally {
			if (set != null)
				set.close();
		}
	}
	
	public void load(final Cursor set) {
		reset();
		// The cursor must sit on a row; otherwise the header stays reset.
		if (set.isClosed() || set.isBeforeFirst() || set.isAfterLast())
			return;
		
		id				= DBase.getInt(set, "_id"); 
		bStorned		= DBase.getBool(set,"storned");
		stornoID		= DBase.getInt(set, "stornoID");
		delivID			= DBase.getInt(set, "delivID");
		visitID			= DBase.getInt(set, "visitID");
		type			= DBase.getInt(set, "type");
		orderType		= DBase.getInt(set, "orderType");
		docNo			= DBase.getString(set, "docNo");
		orderNo			= DBase.getString(set, "orderNo");
		reclaimDocNo	= DBase.getString(set, "reclaimDocNo");
		note			= DBase.getString(set, "note");
		driverID		= DBase.getString(set, "driverID");
		// Customer and vendor are loaded by their stored ids through their own load calls.
		customer.load( DBase.getInt(set, "custID") );
		vendor.load( DBase.getInt(set, "vendorID") );
		dtCreate.setTimeInMillis( DBase.getTimeInMillis(set, "createDT") );
		dtDueDeliv.setTimeInMillis( DBase.getTimeInMillis(set, "delivDT") );

		net0		= DBase.getDouble(set, "net0");
		vatRate1	= DBase.getDouble(set, "vatRate1");
		net1		= DBase.getDouble(set, "net1");
		vat1		= DBase.getDouble(set, "vat1");
		vatRate2	= DBase.getDouble(set, "vatRate2");
		net2		= DBase.getDouble(set, "net2");
		vat2		= DBase.getDouble(set, "vat2");
		// totNetPrice is derived rather than read; the two reference totals are not stored, so
		// they stay 0 and markup and margin return 0 until recalculate runs.
		totNetPrice	= net0 + net1 + net2;
		totPrice	= DBase.getDouble(set, "totPrice");
		totDisc		= DBase.getDouble(set, "discTotal");
	}
	
	public void save(final Context context) throws Exception {
		// A new header gets its number before the insert, and the number depends on type and on
		// whether it is a storno (stornoID set).
		if (id == -1)
			docNo = CoApp.getNewDocNo(context, type, stornoID != -1);
			
		ContentValues cv = new ContentValues();
		cv.put("storned",		bStorned ? 1 : 0);
		cv.put("stornoID",		stornoID);
		cv.put("delivID",		delivID);
		cv.put("visitID",		visitID);
		cv.put("type",			type);
		cv.put("orderType",		orderType);
		cv.put("docNo",			docNo);
		cv.put("orderNo",		orderNo);
		cv.put("reclaimDocNo",	reclaimDocNo);
		cv.put("note",			note);
		cv.put("driverID",		driverID);
		cv.put("custID",		customer.id);
		cv.put("custAccntID",	customer.accntID);
		cv.put("vendorID",		vendor.id);
		cv.put("createDT",		DBase.dbTime(dtCreate));
		cv.put("delivDT",		DBase.dbTime(dtDueDeliv));
		cv.put("net0",net0);
		cv.put("vatRate1",vatRate1);
		cv.put("net1",	net1);
		cv.put("vat1",	vat1);
		cv.put("vatRate2",vatRate2);
		cv.put("net2",	net2);
		cv.put("vat2",	vat2);
		cv.put("totPrice",totPrice);
		cv.put("discTotal",totDisc);
		
		if (id == -1) {
			// Inserting new...
			cv.put("paiedMoney", 0);
			cv.put("paiedTicket",0);
			DBase.db.insertOrThrow("TrnHdr", null, cv);
			id = DBase.lastInsertID();
		} else {
			// Updating existing...
			if (DBase.db.update("TrnHdr", cv, "_id=?", new String[]{Long.toString(id)}) < 1)
				throw new Exception("Inserting new record do TrnHdr failed!");
		}
	}
	
	/**
	 * Markup is based on buy cost and margin on net revenue: with net 120 and buy 100, markup is
	 * 20 and margin is 16.67.
	 */
	double getMarkup() { return totBuyRefPrice != 0d ? GM.round(100d * (totNetRefPrice - totBuyRefPrice) / totBuyRefPrice, 2) : 0d; }
	double getMargin() { return totNetRefPrice != 0d ? GM.round(100d * (totNetRefPrice - totBuyRefPrice) / totNetRefPrice, 2) : 0d; }

	void recalculate(HashMap<Integer,TrnDocLine> mapLines) {
		boolean bVat1Exist	= false;
		vatRate1 = 0d;
		vatRate2 = 0d;
		net0		= 0d;
		net1		= 0d;
		net2		= 0d;
		vat1		= 0d;
		vat2		= 0d;
		totPrice	= 0d;
		totNetPrice	= 0d;
		totDisc		= 0d;
		totNetRefPrice	= 0d;
		totBuyRefPrice	= 0d;
		double netHlp		= 0d;
		double ocHlp;
		int discGrp;
		for (TrnDocLine line : mapLines.values())
			if (line.qty != 0d) {
				if (line.bCheckProfit) {
					totNetRefPrice += line.netPrice;
					// A line with no buy reference counts its net price as cost, so it adds no
					// profit.
					totBuyRefPrice += line.unitBuyRefPrice == 0d ? line.netPrice : line.qty * line.unitBuyRefPrice;
				}
				// ocHlp is the undiscounted line price rounded through each discount group; the
				// sum of these minus the real net gives totDisc.
				ocHlp		= line.unitPrice * line.qty;
				// Apply rounding of all 6 discount groups...
				for (discGrp = 0; discGrp < RoundGrp.DiscGrpCnt; discGrp++)
					ocHlp	= CoTrnDoc.roundTrn(ocHlp, type, discGrp);
				netHlp		+= ocHlp;

				if (line.vatRate == 0d) {
					net0		+= line.netPrice;
				} else if (bVat1Exist && line.vatRate == vatRate1 || !bVat1Exist && line.vatRate <= 12d) {
					bVat1Exist	= true;
					vatRate1	= line.vatRate;
					net1		+= line.netPrice;
					vat1		+= line.vatPrice;
				} else {
					vatRate2	= line.vatRate;
					net2		+= line.netPrice;
					vat2		+= line.vatPrice;
				}
			}
	
		totNetPrice	= net0 + net1 + net2;
		// With undiscounted prices summing to 100 and net prices to 90, totDisc is 10.
		totDisc		= netHlp - totNetPrice;
		// The VAT is rounded with the DocVat group first, then the gross total with the DocTotal
		// group.
		double ocTotVat	= CoTrnDoc.roundTrn(vat1 + vat2, type, RoundGrp.DocVat);
		totPrice	= CoTrnDoc.roundTrn(totNetPrice + ocTotVat, type, RoundGrp.DocTotal);
	}

}
