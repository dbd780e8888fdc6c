/*
 * Holds one line of a transaction document: product, quantity, price source, discount flags and
 * the prices derived from them. A line is filled by load from a TrnLine cursor or by setPriceData,
 * priced by recalculate, and written back by save, which can also move the stock difference into
 * Store. recalculate applies SIGNYS discounts fetched through CoTrnDoc.getDiscounts and can add a
 * hand discount. prevQty holds the stored quantity, and save uses it to choose between insert,
 * update and delete. Every discount query writes into one static rate buffer that all lines share.
 */
package cz.zenrario.sophia;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Arrays;

public class TrnDocLine {  
  public int    id;  
  public double qty;
  /**
   * Quantity as last read from the database; 0 means no TrnLine row exists yet, which makes save
   * insert instead of update.
   */
  public double prevQty;  
      
  public String prodSignysID;      
  public int    priceType;
  public boolean    bPriceHandSel;
  public String priceSrcID;
  public boolean    bDiscBlocked;
  public boolean    bQtyDiscBlocked;

  public double handDiscPerc;
  
  public boolean    handEditPrice;
  public double unitPrice, discUnitPrice, netPrice, vatRate, vatPrice, totPrice;

  public double unitBuyRefPrice;
  public boolean    bCheckProfit;
  
  /**
   * Shared by every instance: rows are discount kinds, with row 5 the SIGNYS one, and columns are
   * discount groups; each getDiscounts call overwrites it, so its contents only hold for the call
   * that just filled it.
   */
  private static double[][] discRates = new double[6][6]; //buffer for discount rates  
  
  public TrnDocLine()  {
    reset(); 
  }
  
  public TrnDocLine(Cursor set)  {
    load(set);
  }  

  /**
   * The id -1 set by reset survives load only when the cursor gave no row, and save replaces it on
   * insert.
   */
  public boolean isValid() {return id != -1;}
  
  public void reset () {
    id           = -1;
    qty             = 0.0;
    prevQty         = 0;               
    prodSignysID    = "";
    priceType       = 0;
    bPriceHandSel   = false;
    priceSrcID      = "";
    // Both discount kinds start blocked, so a fresh line gets no fetched discounts until price
    // data clears the flags.
    bDiscBlocked    = true;
    bQtyDiscBlocked = true;
    handDiscPerc    = 0.0;
    handEditPrice   = false;
    unitPrice       = 0.0;
    discUnitPrice   = 0.0;
    netPrice        = 0.0;
    vatRate         = 0.0;
    vatPrice        = 0.0;
    totPrice        = 0.0;   
    unitBuyRefPrice = 0.0;
    bCheckProfit    = true;
  }

  public void copyFrom(TrnDocLine src) {
    id              = src.id;
    qty             = src.qty;
    prevQty         = src.prevQty;
    prodSignysID    = src.prodSignysID;

    priceType       = src.priceType;
    bPriceHandSel   = src.bPriceHandSel;
    priceSrcID      = src.priceSrcID;
    bDiscBlocked    = src.bDiscBlocked;
    bQtyDiscBlocked = src.bQtyDiscBlocked;

    handDiscPerc    = src.handDiscPerc;
    handEditPrice   = src.handEditPrice;
    unitPrice       = src.unitPrice;
    discUnitPrice   = src.discUnitPrice;
    netPrice        = src.netPrice;
    vatRate         = src.vatRate;
    vatPrice        = src.vatPrice;
    totPrice        = src.totPrice;   
    unitBuyRefPrice = src.unitBuyRefPrice;
    bCheckProfit    = src.bCheckProfit;
  }

  public void setPriceData(PriceData price) {
    priceType       = price.priceType;
    bPriceHandSel   = price.bPriceHandSel;
    priceSrcID      = price.priceSrcID;
    bDiscBlocked    = price.bDiscBlocked;
    bQtyDiscBlocked = price.bQtyDiscBlocked;
    unitPrice       = price.unitPrice;            
  }
  
  public void load(Cursor set)  {
    // Resetting first means a closed or unpositioned cursor leaves an invalid line with id -1
    // rather than stale values.
    reset();

    if (set.isClosed() || set.isBeforeFirst() || set.isAfterLast())
      return;
      
    id           = DBase.getInt(set, "_id");
    qty             = DBase.getDouble(set, "qty");
    // Marks the quantity as already stored, so save updates this row and moves only the stock
    // difference.
    prevQty         = qty;
    prodSignysID    = DBase.getString(set, "signysID");
    priceType       = DBase.getInt(set, "priceType");
    bPriceHandSel   = DBase.getBool(set, "priceHandSel");
    priceSrcID      = DBase.getString(set, "priceSrcID");
    bDiscBlocked    = DBase.getBool(set, "discBlocked");
    bQtyDiscBlocked = DBase.getBool(set, "qtyDiscBlocked");
    handDiscPerc    = DBase.getDouble(set, "handDiscPerc");
    handEditPrice   = DBase.getBool(set, "handEditPrice");
    unitPrice     = discUnitPrice = DBase.getDouble(set, "unitPrice");
    netPrice       = DBase.getDouble(set, "netPrice");
    // The discounted unit price is not stored, so it is derived from the net total: netPrice 90
    // over qty 3 gives 30; with qty 0 it stays equal to unitPrice.
    if (qty != 0.0)
      discUnitPrice = netPrice/qty;
      
    vatRate       = DBase.getDouble(set, "vatRate");
    vatPrice       = DBase.getDouble(set, "vatPrice");
    totPrice       = DBase.getDouble(set, "totPrice");           
  }
  
  public void save(int hdrId, int prodId, boolean bUpdateStore) throws Exception {     
    // Nothing was stored and nothing is wanted, so there is neither a row to write nor stock to
    // move.
    if (qty == 0.0 && prevQty == 0)
      return;

    ContentValues cv = new ContentValues();

    // A line reduced to zero is removed by transaction and product, not by its id.
    if (qty == 0.0) { //Trn. line was canceled
      DBase.db.execSQL(String.format("DELETE From TrnLine WHERE (trnID=%d) AND (prodID=%d)", hdrId, prodId));
    }
    else {
      cv.put("trnID", hdrId);
      cv.put("qty", qty);
      cv.put("prodID", prodId);
      cv.put("signysID", prodSignysID);      
      
      cv.put("priceType", priceType);
      cv.put("priceHandSel", (bPriceHandSel ? 1 : 0));
      cv.put("priceSrcID", priceSrcID);
      cv.put("discBlocked", (bDiscBlocked ? 1 : 0));
      cv.put("qtyDiscBlocked", (bQtyDiscBlocked ? 1 : 0));

      cv.put("handDiscPerc", handDiscPerc);
      cv.put("handEditPrice", handEditPrice);
      cv.put("unitPrice", unitPrice);
      cv.put("netPrice", netPrice);
      cv.put("vatRate", vatRate);
      cv.put("vatPrice", vatPrice);
      cv.put("totPrice", totPrice);
      
      // With no earlier row the line is inserted and takes the new row id; otherwise the update
      // must hit at least one row or the save fails.
      if (prevQty == 0) {
        DBase.db.insertOrThrow("TrnLine", null, cv);
        id = DBase.lastInsertID();
      }           
      else if (DBase.db.update("TrnLine", cv, "trnId=? AND prodID=?", new String[]{Long.toString(hdrId), Long.toString(prodId)}) < 1)
        throw new Exception("Updating record in TrnLine failed!");
    }
    
    if (!bUpdateStore || qty == prevQty)
      return;  
  
    // Positive when the quantity shrank: prevQty 5 and qty 3 give 2, which is added back to Store,
    // while a new line of 4 gives -4. A product with no Store row is left alone.
    double change = prevQty - qty;
    
    Cursor set = null;
    try {
      set = DBase.db.rawQuery("SELECT qty FROM Store WHERE prodID="+prodId, null); 
      if (set.moveToFirst()) {
        cv.clear();
        cv.put("qty", set.getDouble(0) + change);
        DBase.db.update("Store", cv, "prodID=?", new String[]{Long.toString(prodId)});
      }
    }
    finally {
      if (set != null) try {set.close();} catch (Exception ee) {} 
    }
  }  
  
  void recalculate(int prodId, int trnType) throws InternalErrException {   
    // A hand-edited price keeps its discUnitPrice; only the totals below are recomputed from it.
    if (!handEditPrice) {
      discUnitPrice = unitPrice;

      if (priceType != PriceType.Keep) {
        boolean hasSignysDiscount = false;
        switch(priceType) {
        case PriceType.Basic :      
        case PriceType.Listing :      
        case PriceType.PriceLevel :      
          // With both kinds blocked nothing is fetched, so the shared buffer is cleared to keep
          // rates from an earlier line out of this one.
          if (bQtyDiscBlocked && bDiscBlocked) {
            for (double[] d : discRates)
              Arrays.fill(d, 0.0);
          }
          else
            CoTrnDoc.getDiscounts(prodId, bQtyDiscBlocked, bDiscBlocked, qty, trnType, priceSrcID, discRates);
          break;
              
        default : 
          for (double[] d : discRates)
            Arrays.fill(d, 0.0);
          break;
        }
      
        // Each group's SIGNYS rate is applied to the already reduced price and rounded per group,
        // so rates compound: 100 with 10% then 5% gives 90, then 85.5 before rounding.
        for (int i = 0; i < RoundGrp.DiscGrpCnt; i++) {
          if (discRates[5/*SIGNYS*/][i] != 0.0) {
            hasSignysDiscount = true;
            discUnitPrice -= discUnitPrice*discRates[5/*SIGNYS*/][i]/100.0;
          }
          
          discUnitPrice = CoTrnDoc.roundTrn(discUnitPrice, trnType, i);
        }
        
        // Hand discount applies only on orders, for the three list-based price types, when the
        // price was not chosen by hand and handDiscPerc is non-zero. Either no SIGNYS discount was
        // applied or the application settings allow stacking. For example, 85.5 less 10% is 76.95
        // after rounding to two places.
        if (trnType == DocType.Order && priceType != PriceType.Action && priceType != PriceType.Keep && !bPriceHandSel && (!hasSignysDiscount || (CoApp.enableDiscOverSignys || CoApp.enableDiscOverNegativeSignys)) && handDiscPerc != 0.0) {   
          switch(priceType) {
          case PriceType.Basic :      
          case PriceType.Listing :      
          case PriceType.PriceLevel :      
            discUnitPrice -= discUnitPrice*handDiscPerc/100.0; 
            discUnitPrice = GM.round(discUnitPrice, 2);
            break; 
          }
        }
      }
    }
      
    // netPrice stays unrounded; VAT and the line total are each rounded by their own group for the
    // document type.
    netPrice    = discUnitPrice * qty;
    vatPrice    = CoTrnDoc.roundTrn(netPrice * vatRate/100.0, trnType, RoundGrp.LineVat); 
    totPrice    = CoTrnDoc.roundTrn(netPrice + vatPrice, trnType, RoundGrp.LineTotal); 
  }
  
  /**
   * Overwrites the shared buffer and reports whether any of the first six groups has a SIGNYS
   * rate; other price types, and lines with both kinds blocked, give false without a query.
   */
  boolean hasSignysDiscount(int prodID, int trnType) throws InternalErrException {    
    switch(priceType) {
    case PriceType.Basic :      
    case PriceType.Listing :      
    case PriceType.PriceLevel :      
      if (!bQtyDiscBlocked || !bDiscBlocked) {
        CoTrnDoc.getDiscounts(prodID, bQtyDiscBlocked, bDiscBlocked, qty, trnType, priceSrcID, discRates);
      
        for (int i = 0; i < 6; i++) {
          if (discRates[5/*SIGNYS*/][i] != 0.0)
            return true;     
        }
      }
    }
    
    return false;
  } 
    
  boolean hasSignysNegativeDiscount(int prodID, int trnType, boolean ignoreNegativeSignysDisc) throws InternalErrException { 
    boolean neg = false;
    if (!bQtyDiscBlocked || !bDiscBlocked) {
      // Rows 0 to 4, every kind except SIGNYS, are scanned for any non-zero rate from the query
      // run with the flags true, false.
      CoTrnDoc.getDiscounts(prodID, bQtyDiscBlocked, bDiscBlocked, qty, trnType, priceSrcID, discRates, true , false);
  
      for (int j = 0; j < 5 && !neg; j++) {
        for (int i = 0; i < 6 && !neg; i++) {
          if (discRates[j][i] != 0.0)
            neg = true;     
        }
      }
        
      // When asked, a second query with the flags false, true is made, and any non-zero rate in
      // those rows clears the result again.
      if (ignoreNegativeSignysDisc && neg) {
        CoTrnDoc.getDiscounts(prodID, bQtyDiscBlocked, bDiscBlocked, qty, trnType, priceSrcID, discRates, false, true);
        
        for (int j = 0; j < 5 && neg; j++) {
          for (int i = 0; i < 6 && neg; i++) {
            if (discRates[j][i] != 0.0)
              neg = false;     
          }
        }  
      }
    }

    return neg;
  } 
    
  /**
   * Sums only the negative rates of rows 0 to 4 from the true, false query, so -2 and -3 give -5.
   * The quantity row is skipped when bQtyDiscBlocked is set, and the other rows when bDiscBlocked
   * is set.
   */
  double getNegativeDiscount(int prodID, int trnType) throws InternalErrException { 
    double neg = 0;
    if (!bQtyDiscBlocked || !bDiscBlocked) {
      CoTrnDoc.getDiscounts(prodID, bQtyDiscBlocked, bDiscBlocked, qty, trnType, priceSrcID, discRates, true , false);
  
      for (int j = 0; j < 5; j++) {
        for (int i = 0; i < 6; i++) {
          if ((bQtyDiscBlocked && j == DiscType.Qty) || (bDiscBlocked && j != DiscType.Qty))
            continue;

          if (discRates[j][i] < 0)
            neg += discRates[j][i];     
        }
      }
    }

    return neg;
  } 
    
  /**
   * Markup is profit over buy price and margin is profit over sell price, both as percentages to
   * two places. Selling at 120 with a buy price of 100 gives a markup of 20.0 and a margin of
   * 16.67. Each returns 0 when profit checking is off or its divisor is zero.
   */
  double getMarkup() {return bCheckProfit && unitBuyRefPrice != 0.0 ? GM.round(100 * (discUnitPrice - unitBuyRefPrice)/unitBuyRefPrice, 2) : 0.0;} 
  double getMargin() {return bCheckProfit && discUnitPrice != 0.0 ? GM.round(100 * (discUnitPrice - unitBuyRefPrice)/discUnitPrice, 2) : 0.0;}                      
}
