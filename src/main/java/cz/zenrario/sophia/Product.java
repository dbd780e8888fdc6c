/*
 * Product record mapped from one row of the Product table. It can be loaded by _id, which runs its
 * own query and closes the cursor, or from a cursor already positioned on a row. Both paths reset
 * first, so a missing row leaves id at -1 and isValid returns false.
 */
package cz.zenrario.sophia;

import android.database.Cursor;

public class Product
{
	public int id;
	public String signysID;
	public String refID;
	public int    grpId;
	public String shortName;
	public String name;
	public String barCode;
	public int qtyInPack;
	public String workMJ;
	public int qtyInWorkMJ;
	public double mainStockQty;
	public double buyPriceAvg;
	public double buyPriceLast;
	public double buyPriceRef;
	public double minProfitRate;
	public double price;
	/**
	 * Five price levels, read from columns price01 to price05. The initializer runs before any
	 * constructor body, so load can fill the array.
	 */
	public double[] pl = new double[5];  // 5 price level 
	public double vatRate;
	public double weight;
	public String MJ;	// major mj
	public int vendorId;
	public boolean blocked;
	public boolean bDiscBlocked;
	public boolean bQtyDiscBlocked;
	
	public Product()
	{
		reset();
	}
	
	public Product(int id)
	{
		load(id);
	}
	
	public Product(Cursor set)
	{
		load(set);
	}
	
	public boolean isValid()
	{
		return id != -1;
	}
	
	public void reset()
	{
		id = -1;
		signysID = "";
		refID =  "";
		grpId = -1;
		shortName = "";
		name = "";
		barCode = "";
		qtyInPack = 0;
		mainStockQty = .0;
		buyPriceAvg = .0;
		buyPriceLast = .0;
		buyPriceRef = .0;
	    minProfitRate = .0;
		price = .0;
		for (int i = 0; i < pl.length; i++)
			pl[i] = 0;
		vatRate = .0;
		weight = .0;
		MJ = "";
		vendorId = -1;
		blocked = false;
		bDiscBlocked = false;
		bQtyDiscBlocked = false;
		workMJ = "";
		// qtyInWorkMJ defaults to 1 while the other numeric fields start at 0.
		qtyInWorkMJ = 1;
	}
	
	public void load(int id)
	{
		reset();
		
		Cursor set = null;
		try {
			// The id is formatted into the SQL as an integer; only the first matching row is
			// loaded.
			set = DBase.db.rawQuery(String.format("SELECT * FROM Product WHERE _id = %d", id), null);
			if (set.moveToFirst())
				load(set);
		} finally {
			// The cursor is closed even when loading throws; if rawQuery itself throws, set is
			// still null and nothing is closed.
			if (set != null)
				set.close();
		}
	}
	
	public void load(Cursor set)
	{
		// Reads the row the cursor is on and never moves the cursor.
		reset();
		
		// ma navratovy set platna data?
		if (set.isClosed() || set.isBeforeFirst() || set.isAfterLast()) 
			return;
	    
	    id = DBase.getInt(set, "_id");
	    signysID = DBase.getString(set, "signysID");
	    refID = DBase.getString(set, "refID");
	    grpId = DBase.getInt(set, "grpID");
	    shortName = DBase.getString(set, "short");
	    name = DBase.getString(set, "name");
	    barCode = DBase.getString(set, "barCode");
	    qtyInPack = DBase.getInt(set, "qtyInPack");
	    mainStockQty = DBase.getDouble(set, "mainStockQty");
	    buyPriceAvg = DBase.getDouble(set, "buyPriceAvg");
	    buyPriceLast = DBase.getDouble(set, "buyPriceLast");
	    buyPriceRef = DBase.getDouble(set, "buyPriceRef");
	    minProfitRate = DBase.getDouble(set, "minProfitRate");
	    price = DBase.getDouble(set, "price");
	    for (int i = 0; i < pl.length; i++)
	    	pl[i] = DBase.getDouble(set, String.format("price%02d", i + 1));
	    vatRate = DBase.getDouble(set, "vatRate");
	    weight = DBase.getDouble(set, "weight");
	    MJ = DBase.getString(set, "MJ");
	    vendorId = DBase.getInt(set, "vendorID");
	    blocked = DBase.getBool(set, "blocked");
	    bDiscBlocked = DBase.getBool(set, "discBlocked");
	    bQtyDiscBlocked = DBase.getBool(set, "qtyDiscBlocked");
	    workMJ = DBase.getString(set,"workMJ");
	    qtyInWorkMJ = DBase.getInt(set, "qtyInWorkMJ");
	}
}
