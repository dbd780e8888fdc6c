/*
 * Holds one vendor record from the Vendor table: name, address, bank and tax identifiers, a
 * transaction form code, a note and two display flags. It is filled by id through a single query
 * or from a cursor already placed on a row; in both cases an absent row leaves the reset state
 * with id -1.
 */
package cz.zenrario.sophia;

import android.database.Cursor;

public class Vendor {
  public int    id;
  public String stock;                
  public String name;
  public String street;
  public String city;
  public String ZIP;
  public String phone;
  public String fax;
  public String bankAccnt;
  public String bankName;
  public String ICO;
  public String DIC;
  public int trnForm;
  public String note;
  public boolean bHideActionOverListing;
  public boolean bPrintBC;
  
  public Vendor()                  {reset();}
  public Vendor(int id)            {load(id);}
  public Vendor(Cursor set)        {load(set);}

  public boolean isValid() {return id != -1;}
  
  public void reset () {
    id = -1;
    stock       = "";
    name        = "";
    street      = "";
	  city        = "";
	  ZIP         = ""; 
    phone       = ""; 
    fax         = "";    
    bankAccnt   = "";
    bankName    = "";
    ICO         = "";
    DIC         = "";    
    trnForm     = 0;
    note        = "";
    bHideActionOverListing = false;
    bPrintBC = false;
	}

  /**
   * Only the first matching row is read; if none is found the object stays reset and isValid
   * reports false.
   */
  public void load(int id) {
    reset();
    
    Cursor set = null;
    
    try {
      set = DBase.db.rawQuery(String.format("SELECT * FROM Vendor WHERE _id = %d", id), null);
      if (set.moveToFirst()) {
        load(set);
      }
    }
    finally {
      if (set != null) set.close();
    }    
  }
 	
	public void load(Cursor set) {
    reset();
    
    // A cursor that is closed or not on a row leaves every field at its empty default.
    if (set.isClosed() || set.isBeforeFirst() || set.isAfterLast())
      return;
      
    id        = DBase.getInt(set, "_id");
    stock     = DBase.getString(set, "stock");
    name      = DBase.getString(set, "name");
    street    = DBase.getString(set, "street");
    city      = DBase.getString(set, "city");
    ZIP       = DBase.getString(set, "zip");
	  phone     = DBase.getString(set, "phone");
	  fax       = DBase.getString(set, "fax");    
    bankAccnt = DBase.getString(set, "bankaccnt");
    bankName  = DBase.getString(set, "bankname");
	  ICO       = DBase.getString(set, "ICO");
	  DIC       = DBase.getString(set, "DIC");
    trnForm   = DBase.getInt(set, "trnForm");
	  note      = DBase.getString(set, "note");
    note      = GM.stringReplaceEOL(note, false);
    // The database column hideAction feeds bHideActionOverListing.
    bHideActionOverListing = DBase.getBool(set, "hideAction");
    bPrintBC = DBase.getBool(set, "printBC");
	}
}
