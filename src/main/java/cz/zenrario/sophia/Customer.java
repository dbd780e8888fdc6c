/*
 * Holds one customer row read from the Customer table, either by id or from a cursor already
 * positioned on a row. Every load starts from reset, so a missing row or an unpositioned cursor
 * leaves the object with id -1, which isValid reports as invalid.
 */
package cz.zenrario.sophia;

import android.database.Cursor;

public class Customer implements Cloneable {
	public int id;
	public int accntID;
	public int grpId;
	public String name;
	public String name2;
	public String street;
	public String ZIP;
	public String city;
	public String ICO;
	public String DIC;
	public int priceLevel;
	public int prodListId;
	public int vendorId;
	public double revenueLastM;
	public double revenueThisY;
	public double revenueLastY;
	public double debet;
	public int dueDays;
	public double ticketPerc;
	public int flag;

	public Customer() {
		reset();
	}	

	public Customer(int _custID) {
		load(_custID);
	}	

	public Customer(Cursor rsCust) {
		load(rsCust);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public boolean isValid() {
		return id != -1;
	}

	public void reset() {
		id = -1;
		accntID = -1;
		grpId = -1;
		name = "";
		name2 = "";
		street = "";
		city = "";
		ZIP = "";
		ICO = "";
		DIC = "";
		priceLevel = -1;
		prodListId = -1;
		vendorId = -1;
		revenueLastM = 0;
		revenueThisY = 0;
		revenueLastY = 0;
		debet = 0;
		dueDays = 0;
		ticketPerc = 0;
		flag = 0;
	}
	
	public void load(int _custID) {
		reset();

		Cursor rsCust = null;
		try {
			// The id is formatted into the SQL as an integer, and the cursor is closed in finally
			// even if reading fails.
			rsCust = DBase.db.rawQuery(String.format("SELECT * FROM Customer WHERE _id = %d", _custID), null);
			if (rsCust.moveToFirst()) {
				load(rsCust);
			}
		} finally {
			if (rsCust != null)
				rsCust.close();
		}
	}

	public void load(Cursor rsCust) {
		reset();
		// A cursor that is not on a row leaves all fields at their reset values.
		if (rsCust.isClosed() || rsCust.isBeforeFirst() || rsCust.isAfterLast())
			return;

		id = DBase.getInt(rsCust, "_id");
		accntID = DBase.getInt(rsCust, "accntCustID");
		grpId = DBase.getInt(rsCust, "grpID");
		name = DBase.getString(rsCust, "name");
		name2 = DBase.getString(rsCust, "name2");
		street = DBase.getString(rsCust, "street");
		city = DBase.getString(rsCust, "city");
		ZIP = DBase.getString(rsCust, "zip");
		ICO = DBase.getString(rsCust, "ICO");    
		DIC = DBase.getString(rsCust, "DIC");
		// The stored level is shifted down by one, so a stored 1 becomes index 0.
		priceLevel = DBase.getInt(rsCust, "priceLevel") - 1;
		prodListId = DBase.getInt(rsCust, "plistID");
		vendorId = DBase.getInt(rsCust, "vendorID");
		revenueLastM = DBase.getDouble(rsCust, "revLastMonth");
		revenueThisY = DBase.getDouble(rsCust, "revThisYear"); 
		revenueLastY = DBase.getDouble(rsCust, "revLastYear"); 
		debet = DBase.getDouble(rsCust, "debet");
		dueDays = DBase.getInt(rsCust, "dueDays");
		ticketPerc = DBase.getDouble(rsCust, "ticketPerc");
		flag = DBase.getInt(rsCust, "flag"); 
	}
}
