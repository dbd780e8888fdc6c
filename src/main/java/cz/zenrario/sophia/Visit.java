/*
 * Records one customer visit: creation time, customer, a reason id and sale totals. load fills it
 * from the Visit table and loads the customer by its custID through a further query. save
 * recomputes both totals from the visit's TrnHdr documents and then inserts or updates the Visit
 * row. The stored totals therefore follow the documents rather than whatever was in the fields.
 */
package cz.zenrario.sophia;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.GregorianCalendar;

public class Visit {
  public int                id;
  /**
   * Created by the field initializers before any constructor body runs, so load and reset can
   * always write into them.
   */
  public GregorianCalendar  dtCreate = new GregorianCalendar();
  public Customer           customer = new Customer();    
  public int                nsReasonId;
  public double             totSale, totCashSale;
      
  public Visit() {reset();}
  public Visit(int id) {load(id);}

  public boolean isValid() {return id != -1;}
    
  public void reset () {
    id        = -1;
    // A new or reset visit is stamped with the current time; load overwrites it with the stored
    // visitDT.
    dtCreate.setTimeInMillis(System.currentTimeMillis());
    customer.reset();
    nsReasonId = -1;   
    totSale = 0;  
    totCashSale = 0;  
  }
  
  public void load(int id) {
    reset();
    
    Cursor set = null;
    
    try {
      set = DBase.db.rawQuery(String.format("SELECT * FROM Visit WHERE _id = %d", id), null);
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
    
    if (set.isClosed() || set.isBeforeFirst() || set.isAfterLast())
      return;
      
    id          = DBase.getInt(set, "_id");
    dtCreate.setTimeInMillis(DBase.getTimeInMillis(set, "visitDT"));
    customer.load(DBase.getInt(set, "custID"));
    nsReasonId  = DBase.getInt(set, "nsReasonID");
    totSale     = DBase.getDouble(set, "totSalePrice");
    totCashSale = DBase.getDouble(set, "totCashSalePrice");
  }   
  
  public void save() throws Exception {
    Cursor set = null;
    try {
      // Only documents not storned and with stornoID -1 count; totSale takes every type except
      // orders, while totCashSale below takes only CashSale, CashSale99 and SimpleDoc.
      set = DBase.db.rawQuery(String.format("SELECT sum(totPrice) FROM TrnHdr WHERE visitID=%d AND storned=0 AND stornoID = %d AND type<>%d", id, -1, DocType.Order), null);
      if (set.moveToFirst())
        totSale = DBase.getDouble(set, 0);       
      // Closed here because set is reused for the second query, and the finally block closes only
      // the last cursor.
      set.close();
      set = DBase.db.rawQuery(String.format("SELECT sum(totPrice) FROM TrnHdr WHERE visitID=%d AND storned=0 AND stornoID = %d AND type IN (%d, %d, %d)", id, -1, DocType.CashSale, DocType.CashSale99, DocType.SimpleDoc), null);
      if (set.moveToFirst())
        totCashSale = DBase.getDouble(set, 0);       
    }
    finally {
      if (set != null) try {set.close();} catch (Exception ee) {} 
    }
           
    ContentValues cv = new ContentValues();

    cv.put("visitDT"       , DBase.dbTime(dtCreate));
    cv.put("custID"        , customer.id );    
    cv.put("nsReasonID"    , nsReasonId);    
    cv.put("totSalePrice"    , totSale);    
    cv.put("totCashSalePrice", totCashSale);    

    // id -1 means the visit was never stored, so it is inserted and takes the new row id;
    // otherwise an update that touches no row fails.
    if (id == -1) {
      DBase.db.insertOrThrow("Visit", null, cv);
      id = DBase.lastInsertID();
    }           
    else if (DBase.db.update("Visit", cv, "_id=?", new String[]{Long.toString(id)}) < 1)
      throw new Exception("Inserting new record do TrnHdr failed!");
  } 
}
