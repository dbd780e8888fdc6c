/*
 * Maps one row of the AuditHdr table, with id -1 meaning the header is not yet stored. Loading by
 * id or from a cursor always resets first, so a missing row leaves a fresh invalid header; save
 * inserts or updates depending on id.
 */
package cz.zenrario.sophia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.GregorianCalendar;

public class StockAuditHdr {
  public int id;
  public int type;
  public String docNo;
  public String hhcID;
  public GregorianCalendar dtCreate = new GregorianCalendar();

  public StockAuditHdr() {
    reset();
  }

  public StockAuditHdr(int id) {
    load(id);
  }

  public boolean isValid() {
    return id != -1;
  }

  public void reset() {
    id = -1;
    type = -1;
    docNo = "";
    hhcID = CoApp.hhcID;
    dtCreate.setTimeInMillis(System.currentTimeMillis());
  }

  public void load(int id) {
    reset();
    Cursor set = null;
    try {
      set = DBase.db.rawQuery(String.format("SELECT * FROM AuditHdr WHERE _id = %d", id), null);
      if (set.moveToFirst()) {
        load(set);
      }
    } finally {
      if (set != null)
        set.close();
    }
  }

  public void load(Cursor set) {
    reset();
    // The cursor must already sit on a row; otherwise fields stay at their reset values.
    if (set.isClosed() || set.isBeforeFirst() || set.isAfterLast())
      return;

    id = DBase.getInt(set, "_id");
    type = DBase.getInt(set, "type");
    docNo = DBase.getString(set, "docNo");
    hhcID = DBase.getString(set, "hhcID");
    dtCreate.setTimeInMillis(DBase.getTimeInMillis(set, "createDT"));
  }

  public void save(Context context) throws Exception {
    // A document number is drawn only for a new header, before the insert.
    if (id == -1)
      docNo = CoApp.getNewDocNo(context, type, false);
    ContentValues cv = new ContentValues();
    cv.put("type", type);
    cv.put("docNo", docNo);
    cv.put("hhcID", hhcID);
    cv.put("createDT", DBase.dbTime(dtCreate));
    if (id == -1) {
      DBase.db.insertOrThrow("AuditHdr", null, cv);
      // The new _id comes from DBase.lastInsertID, turning later saves into updates.
      id = DBase.lastInsertID();
    } else {
      // Zero updated rows, e.g. for a deleted record, throws.
      if (DBase.db.update("AuditHdr", cv, "_id=?", new String[]{Long.toString(id)}) < 1)
        throw new Exception("Inserting new record do AuditHdr failed!");
    }
  }
}
