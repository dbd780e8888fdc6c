/*
 * Caches discount lists, discount filters and rounding rules in static arrays loaded from the
 * database, and uses them to price document lines. init must run first: it sizes the per-product
 * arrays from the product count and parses the Calc settings, and until then lookups throw
 * InternalErrException or fall back to defaults. updateDisc then refills the per-product DiscList
 * entries for a date and customer, reloading only the parts whose cache key changed. getDiscounts
 * reads those lists into a kind-by-group table and then remaps the groups through the transaction
 * type's filter. stornoDoc builds a reversing header for a document and, in one database
 * transaction, returns its line quantities to Store.
 */
package cz.zenrario.sophia;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class CoTrnDoc {
    /**
     * Product group id for each product, indexed by product _id; null before init and when the
     * Product table is empty.
     */
    static private int[] arrProdGrp = null;
    /**
     * Date and customer id the DiscList contents were built for; a null date makes the next
     * updateDisc reload everything.
     */
    static private GregorianCalendar loadedDiscDate = null;
    static private int loadedDiscCustId = -1;
    /**
     * One DiscList per product, indexed by product _id, and always the same length as arrProdGrp.
     */
    static private DiscList[] arrProdDisc = null;
    /**
     * Revenue discount for the current customer: a single group and rate, reset to zero by init
     * and updateCustDisc.
     */
    static private DiscRev discRev = new DiscRev();
    /**
     * Six filter digits per transaction type. In getDiscounts a digit n from 1 to 6 moves discount
     * group b into column n-1, and 0 drops the group.
     */
    static private byte arrDiscFilter[][] = new byte[DocType.TRN_CNT][6];
    /**
     * Rounding definitions per transaction type and rounding group. init creates each entry once
     * and resets it on later calls, so the same objects stay in place.
     */
    static private RoundDef arrRound[][] = new RoundDef[DocType.TRN_CNT][RoundGrp.COUNT];
    /**
     * Scratch table reused by getDiscounts. Rows are discount kinds, indexed by DiscType
     * constants, and row 5 collects the per-group total; columns are the six discount groups.
     */
    static private double defRates[][] = new double[6][6];

    /**
     * Clears every cached value, including the date key, so the next updateDisc does a full
     * reload. Then it reloads product groups and the Calc rounding and filter settings.
     */
    static public void init() throws Exception {
        arrProdGrp = null;
        loadedDiscDate = null;
        loadedDiscCustId = -1;
        arrProdDisc = null;

        discRev.discGrp = 0;
        discRev.rate = 0;
        for (byte [] filterRow: arrDiscFilter)
            Arrays.fill(filterRow, (byte)0);
        for (int x = 0 ; x < arrRound.length ; x++)
            for (int y = 0 ; y < arrRound[x].length ; y++)
            if (arrRound[x][y] == null)
                arrRound[x][y] = new RoundDef();
            else
                arrRound[x][y].reset();

        // One cursor serves several queries: each query closes the previous cursor first, and
        // finally closes whichever one is still open.
        Cursor set = null;
        try {
            set = DBase.db.rawQuery("SELECT COUNT(*) FROM Product", null);
            if (set.moveToFirst()) {
                int prodCount = DBase.getInt(set, 0);
                // With zero products both arrays stay null, so getDiscounts and the other lookups
                // throw, and isNewOrder returns false.
                if (prodCount > 0) {
                    arrProdGrp = new int[prodCount];
                    arrProdDisc = new DiscList[prodCount];
                    for (int i = 0 ; i < prodCount ; i++)
                        arrProdDisc[i] = new DiscList();
                    set.close();
                    // Product _id is used directly as an array index, so ids must lie in
                    // 0..count-1.
                    set = DBase.db.rawQuery("SELECT _id, grpID FROM Product", null);
                    for (set.moveToFirst() ; !set.isAfterLast() ; set.moveToNext())
                        arrProdGrp[DBase.getInt(set, 0)] = DBase.getInt(set, 1);
                }
            }
            // Closes either the count cursor or the product cursor, whichever is open.
            set.close();

            set = DBase.db.rawQuery("SELECT * FROM Calc", null);
            for (set.moveToFirst() ; !set.isAfterLast() ; set.moveToNext()) {
                int trnType = DBase.getInt(set, "trnType");
                // Calc rows whose trnType is outside 0..TRN_CNT-1 are skipped.
                if (trnType >= 0 && trnType < DocType.TRN_CNT) {
                    // load discount filters
                    String s = DBase.getString(set, "discFilter");
                    // Each character of discFilter is read as a digit, and missing characters
                    // become 0. For example "12" gives 1,2,0,0,0,0.
                    for (int i = 0 ; i < 6 ; i++)
                        arrDiscFilter[trnType][i] = (byte)(i < s.length() ? s.charAt(i) - '0' : 0);
                    // load rounding settings
                    for (int i = 0 ; i < RoundGrp.COUNT ; i++) {
                        // Rounding strings are read by column position, starting at column 2 with
                        // one column per RoundGrp, so the Calc column order matters.
                        s = DBase.getString(set, 2+i);
                        // inclVAT is set only when the first character is '1'; an empty string
                        // gives false.
                        arrRound[trnType][i].inclVAT = s.length() > 0 ? s.charAt(0) == '1' : false;
                        // The second digit maps to type as 2→3, 3→2, 4→1, and any other digit
                        // gives 0. A string shorter than 2 keeps the type set by reset.
                        if (s.length() > 1)
                            switch (s.charAt(1) - '0') {
                            case 2:
                                arrRound[trnType][i].type = 3;
                                break;
                            case 3:
                                arrRound[trnType][i].type = 2;
                                break;
                            case 4:
                                arrRound[trnType][i].type = 1;
                                break;
                            default:
                                arrRound[trnType][i].type = 0;
                                break;
                            }
                        // A fourth digit of 9 forces type 4. If the third digit is 2, the fourth
                        // digit gives decPlaces 0..3; any other third digit gives -1..-3. For
                        // example "1223" gives inclVAT true, type 3, decPlaces 3, and "0032" gives
                        // type 0, decPlaces -2. Strings shorter than 4 keep decPlaces from reset.
                        if (s.length() > 3) {
                            if (s.charAt(3) - '0' == 9)
                                arrRound[trnType][i].type = 4;
                            if (s.charAt(2) - '0' == 2)
                                switch (s.charAt(3) - '0') {
                                case 0:
                                    arrRound[trnType][i].decPlaces = 0;
                                    break;
                                case 1:
                                    arrRound[trnType][i].decPlaces = 1;
                                    break;
                                case 2:
                                    arrRound[trnType][i].decPlaces = 2;
                                    break;
                                case 3:
                                    arrRound[trnType][i].decPlaces = 3;
                                    break;
                                default:
                                    arrRound[trnType][i].decPlaces = 0;
                                    break;
                                }
                            else
                                switch (s.charAt(3) - '0') {
                                case 1:
                                    arrRound[trnType][i].decPlaces = -1;
                                    break;
                                case 2:
                                    arrRound[trnType][i].decPlaces = -2;
                                    break;
                                case 3:
                                    arrRound[trnType][i].decPlaces = -3;
                                    break;
                                default:
                                    arrRound[trnType][i].decPlaces = 0;
                                    break;
                                }
                        }
                    }
                }
            }
        } finally {
            if (set != null)
                try { set.close(); } catch (Exception ex) { }
        }
    }

    /**
     * When GM.getSpanDays reports a nonzero span from the loaded date, or nothing is loaded yet,
     * both the daily and the customer discounts are reloaded. On the same day with a different
     * customer, only the customer part is reloaded. The keys are stored only after the loads
     * return, so if one throws, the next call tries again. cust must be non-null.
     */
    static public void updateDisc(GregorianCalendar dt, Customer cust) throws InternalErrException {
        if (loadedDiscDate == null || GM.getSpanDays(loadedDiscDate, dt) != 0) {
            updateDailyDisc(dt);
            updateCustDisc(dt, cust);
            // dt is cloned so that later changes by the caller cannot alter the cache key.
            loadedDiscDate = (GregorianCalendar)dt.clone();
            loadedDiscCustId = cust.id;
        } else if (loadedDiscCustId != cust.id) {
            updateCustDisc(dt, cust);
            loadedDiscCustId = cust.id;
        }
    }

    /**
     * Rebuilds the date-scoped lists of every product (arrProd, arrTrn, arrQty, arrAction) from
     * four queries. Each query keeps only records whose validity range covers the date. The
     * customer-scoped arrCust and price level are left to updateCustDisc.
     */
    static private void updateDailyDisc(GregorianCalendar dt) throws InternalErrException {
        // clear existing discounts
        if (arrProdDisc == null || arrProdDisc.length == 0)
            return;
        for (int i = 0 ; i < arrProdDisc.length ; i++) {
            DiscList dl = arrProdDisc[i];
            dl.arrProd.clear();
            dl.arrTrn.clear();
            dl.arrQty.clear();
            dl.arrAction.clear();
        }

        Cursor set = null;
        try {
            // Two separate clones are made so that GM.ensureDtFromTo can adjust the lower and
            // upper query bounds independently of dt.
            GregorianCalendar fromDT = (GregorianCalendar)dt.clone();
            GregorianCalendar toDT = (GregorianCalendar)dt.clone();
            GM.ensureDtFromTo(toDT, fromDT);

            String s = String.format("SELECT DiscSys.*, DiscTrn.trnType FROM DiscSys INNER JOIN DiscTrn ON (DiscTrn.discSysID = DiscSys.ID AND DiscSys.fromDT <= %d AND DiscSys.toDT >= %d)", DBase.dbTime(fromDT), DBase.dbTime(toDT));
            set = DBase.db.rawQuery(s, null);
            for (set.moveToFirst() ; !set.isAfterLast() ; set.moveToNext()) {
                int trnType = DBase.getInt(set, "trnType");
                if (trnType >= 0 && trnType < DocType.TRN_CNT) {
                    int prodID = DBase.getInt(set, "prodID");
                    byte discGrp = (byte)DBase.getInt(set, "discGrp");
                    double rate = DBase.getDouble(set, "rate");
                    String srcID = DBase.getString(set, "discSrcID");
                    // A prodID inside the array targets that one product. Any other value applies
                    // the row to every product whose group equals prodGrpID, or to all products
                    // when prodGrpID is DBase.ALL_ID.
                    if (prodID >= 0 && prodID < arrProdDisc.length)
                        arrProdDisc[prodID].addTrn(discGrp, srcID, trnType, rate);
                    else {
                        int prodGrpID = DBase.getInt(set, "prodGrpID");
                        for (int i = 0 ; i < arrProdGrp.length ; i++)
                            if (prodGrpID == DBase.ALL_ID || prodGrpID == arrProdGrp[i])
                                arrProdDisc[i].addTrn(discGrp, srcID, trnType, rate);
                    }
                }
            }

            s = String.format("SELECT DiscSys.*, DiscProd.prodID AS prodID2 FROM DiscSys INNER JOIN DiscProd ON (DiscProd.discSysID = DiscSys.ID AND DiscSys.fromDT <= %d AND DiscSys.toDT >= %d)", DBase.dbTime(fromDT), DBase.dbTime(toDT));
            set.close();
            set = DBase.db.rawQuery(s, null);
            for (set.moveToFirst() ; !set.isAfterLast() ; set.moveToNext()) {
                int prodID = DBase.getInt(set, "prodID2");
                // Unlike DiscTrn rows, a DiscProd row with an out-of-range product does not fall
                // back to group matching. It throws, which stops the reload and leaves the cache
                // keys unchanged.
                if (prodID >= 0 && prodID < arrProdDisc.length) {
                    byte discGrp = (byte)DBase.getInt(set, "discGrp");
                    String srcID = DBase.getString(set, "discSrcID");
                    double rate = DBase.getDouble(set, "rate");
                    arrProdDisc[prodID].addProd(discGrp, srcID, rate);
                } else
                    throw new InternalErrException(String.format("product discount required for invalid product (%d)!", prodID));
            }

            // Sorting by product and then by descending baseQty means addQty receives each
            // product's tiers with the largest threshold first.
            s = String.format("SELECT * FROM DiscQty WHERE fromDT <= %d AND toDT >= %d ORDER BY prodID, baseQty DESC", DBase.dbTime(fromDT), DBase.dbTime(toDT));
            set.close();
            set = DBase.db.rawQuery(s, null);
            for (set.moveToFirst() ; !set.isAfterLast() ; set.moveToNext()) {
                int prodID = DBase.getInt(set, "prodID");
                if (prodID >= 0 && prodID < arrProdDisc.length) {
                    byte discGrp = (byte)DBase.getInt(set, "discGrp");
                    double baseQty = DBase.getDouble(set, "baseQty");
                    double rate = DBase.getDouble(set, "rate");
                    arrProdDisc[prodID].addQty(discGrp, baseQty, rate);
                } else
                    throw new InternalErrException(String.format("quantity discount required for invalid product (%d)!", prodID));
            }

            s = String.format("SELECT * FROM DiscActionPrice WHERE fromDT <= %d AND toDT >= %d ORDER BY prodID, baseQty DESC", DBase.dbTime(fromDT), DBase.dbTime(toDT));
            set.close();
            set = DBase.db.rawQuery(s, null);
            for (set.moveToFirst() ; !set.isAfterLast() ; set.moveToNext()) {
                int prodID = DBase.getInt(set, "prodID");
                if (prodID >= 0 && prodID < arrProdDisc.length) {
                    String srcID = DBase.getString(set, "discSrcID");
                    double baseQty = DBase.getDouble(set, "baseQty");
                    // The action price column is passed as the rate argument of addActionPrice.
                    double rate = DBase.getDouble(set, "price");
                    arrProdDisc[prodID].addActionPrice(srcID, baseQty, rate);
                } else
                    throw new InternalErrException(String.format("action price required for invalid product (%d)!", prodID));
            }
        } finally {
            if (set != null)
                try { set.close(); } catch (Exception ex) { }
        }
    }

    /**
     * Resets the revenue discount and, for every product, the customer list, the price level (to
     * the customer's default) and plSrcID. An invalid customer returns right after this reset, so
     * only those defaults apply.
     */
    static private void updateCustDisc(GregorianCalendar dt, Customer cust) {
        // clear existing discounts
        discRev.discGrp = 0;
        discRev.rate = 0;
        if (arrProdDisc == null || arrProdDisc.length == 0)
            return;
        for (int i = 0 ; i < arrProdDisc.length ; i++) {
            DiscList dl = arrProdDisc[i];
            dl.arrCust.clear();
            dl.priceLevel = cust.priceLevel;
            dl.plSrcID = "";
        }
        if (!cust.isValid())
            return;

        Cursor set = null;
        try {
            GregorianCalendar fromDT = (GregorianCalendar)dt.clone();
            GregorianCalendar toDT = (GregorianCalendar)dt.clone();
            GM.ensureDtFromTo(toDT, fromDT);

            // Takes the revenue tier with the highest baseQty that does not exceed revenueThisY,
            // and uses only the first row. For example, with tiers 0, 10000 and 50000 and a
            // revenue of 30000, the tier at 10000 applies. A discGrp outside 0..5 is ignored and
            // the rate stays 0.
            String s = String.format("SELECT * FROM DiscRevenue WHERE fromDT<=%d AND toDT>=%d AND baseQty <= %s ORDER BY baseQty DESC",
                                     DBase.dbTime(fromDT), DBase.dbTime(toDT), GM.formatQty(cust.revenueThisY, 0));
            set = DBase.db.rawQuery(s, null);
            if (set.moveToFirst()) {
                byte discGrp = (byte)DBase.getInt(set, "discGrp");
                if (discGrp >= 0 && discGrp < 6) {
                    discRev.discGrp = discGrp;
                    discRev.rate = DBase.getDouble(set, "rate");
                }
            }

            // Three sources feed arrCust through addCust: DiscSys rows linked to this customer,
            // DiscCustFree rows, and DiscSys rows linked to the customer's group. Every matching
            // row is added, so one product can collect several entries.
            s = String.format("SELECT * FROM DiscSys INNER JOIN DiscCust ON (DiscCust.discSysID = DiscSys.ID AND DiscCust.custID = %d AND DiscSys.fromDT <= %d AND DiscSys.toDT >= %d)",
                                     cust.id, DBase.dbTime(fromDT), DBase.dbTime(toDT));
            set.close();
            set = DBase.db.rawQuery(s, null);
            for (set.moveToFirst() ; !set.isAfterLast() ; set.moveToNext()) {
                int prodID = DBase.getInt(set, "prodID");
                byte discGrp = (byte)DBase.getInt(set, "discGrp");
                double rate = DBase.getDouble(set, "rate");
                String srcID = DBase.getString(set, "discSrcID");
                if (prodID >= 0 && prodID < arrProdDisc.length)
                    arrProdDisc[prodID].addCust(discGrp, srcID, rate);
                else {
                    int prodGrpID = DBase.getInt(set, "prodGrpID");
                    for (int i = 0 ; i < arrProdGrp.length ; i++)
                        if (prodGrpID == DBase.ALL_ID || prodGrpID == arrProdGrp[i])
                            arrProdDisc[i].addCust(discGrp, srcID, rate);
                }
            }

            s = String.format("SELECT * FROM DiscCustFree WHERE custID = %d AND fromDT <= %d AND toDT >= %d", cust.id, DBase.dbTime(fromDT), DBase.dbTime(toDT));
            set.close();
            set = DBase.db.rawQuery(s, null);
            for (set.moveToFirst() ; !set.isAfterLast() ; set.moveToNext()) {
                int prodID = DBase.getInt(set, "prodID");
                byte discGrp = (byte)DBase.getInt(set, "discGrp");
                double rate = DBase.getDouble(set, "rate");
                String srcID = DBase.getString(set, "discSrcID");
                if (prodID >= 0 && prodID < arrProdDisc.length)
                    arrProdDisc[prodID].addCust(discGrp, srcID, rate);
                else {
                    int prodGrpID = DBase.getInt(set, "prodGrpID");
                    for (int i = 0 ; i < arrProdGrp.length ; i++)
                        if (prodGrpID == DBase.ALL_ID || prodGrpID == arrProdGrp[i])
                            arrProdDisc[i].addCust(discGrp, srcID, rate);
                }
            }

            s = String.format("SELECT * FROM DiscSys INNER JOIN DiscCustGrp ON (DiscCustGrp.discSysID=DiscSys.ID AND custGrpID = %d AND fromDT <= %d AND toDT >= %d)", cust.grpId, DBase.dbTime(fromDT), DBase.dbTime(toDT));
            set.close();
            set = DBase.db.rawQuery(s, null);
            for (set.moveToFirst() ; !set.isAfterLast() ; set.moveToNext()) {
                int prodID = DBase.getInt(set, "prodID");
                byte discGrp = (byte)DBase.getInt(set, "discGrp");
                double rate = DBase.getDouble(set, "rate");
                String srcID = DBase.getString(set, "discSrcID");
                if (prodID >= 0 && prodID < arrProdDisc.length)
                    arrProdDisc[prodID].addCust(discGrp, srcID, rate);
                else {
                    int prodGrpID = DBase.getInt(set, "prodGrpID");
                    for (int i = 0 ; i < arrProdGrp.length ; i++)
                        if (prodGrpID == DBase.ALL_ID || prodGrpID == arrProdGrp[i])
                            arrProdDisc[i].addCust(discGrp, srcID, rate);
                }
            }

            // The stored price level is one higher than the value kept in DiscList, so 1 becomes
            // 0. When rows overlap, a later row for a product overwrites an earlier one.
            s = String.format("SELECT * FROM CustPriceLevel WHERE custID = %d AND fromDT <= %d AND toDT >= %d", cust.id, DBase.dbTime(fromDT), DBase.dbTime(toDT));
            set.close();
            set = DBase.db.rawQuery(s, null);
            for (set.moveToFirst() ; !set.isAfterLast() ; set.moveToNext()) {
                int prodID = DBase.getInt(set, "prodID");
                int pl = DBase.getInt(set, "priceLevel") - 1;
                String srcID = DBase.getString(set, "priceSrcID");
                if (prodID >= 0 && prodID < arrProdDisc.length) {
                    DiscList dl = arrProdDisc[prodID];
                    dl.priceLevel = pl;
                    dl.plSrcID = srcID;
                } else {
                    int prodGrpID = DBase.getInt(set, "prodGrpID");
                    for (int i = 0 ; i < arrProdGrp.length ; i++)
                        if (prodGrpID == DBase.ALL_ID || prodGrpID == arrProdGrp[i]) {
                            DiscList dl = arrProdDisc[i];
                            dl.priceLevel = pl;
                            dl.plSrcID = srcID;
                        }
                }
            }
        } finally {
            if (set != null)
                try { set.close(); } catch (Exception ex) { }
        }
    }

    /**
     * Loads the header, for TrnHist through the history record's orgTrnID. It refuses when the
     * document is already part of a storno pair or was not created on the current day, and
     * otherwise asks for confirmation. onStorned runs only after the transaction has committed.
     */
    static public void	stornoDoc(final Context context, int docID, int docType, final DialogInterface.OnClickListener onStorned) {
        Cursor set = null;
        try {
            String s;
            // An orgTrnID of -1 is excluded, so history records without a linked original find no
            // header.
            if (docType == DocType.TrnHist)
                s = String.format("SELECT TrnHdr.* FROM TrnHdr INNER JOIN TrnHistHdr ON (TrnHistHdr._id=%d AND TrnHistHdr.orgTrnID<>%d AND TrnHistHdr.orgTrnID=TrnHdr._id)", docID, -1);
            else
                s = String.format("SELECT * FROM TrnHdr WHERE _id = %d", docID);
            set = DBase.db.rawQuery(s, null);
            if (set.moveToFirst()) {
                final TrnDocHdr trnHdr = new TrnDocHdr();
                trnHdr.load(set);
                set.close();
                // Any stornoID other than -1 means the document already has a storno link, and
                // bStorned selects which message is shown.
                if (trnHdr.stornoID != -1)
                    GM.ShowInfo(context, trnHdr.bStorned ? R.string.errDocStorned : R.string.errDocStorno);
                else if (GM.getSpanDays(trnHdr.dtCreate, new GregorianCalendar()) != 0)
                    GM.ShowInfo(context, R.string.errStornoDt);
                else {
                    s = String.format("%s %s?", context.getString(R.string.msgConfirmStorno), trnHdr.docNo);
                    GM.ShowQuestion(context, s, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Cursor set = null;
                            try {
                                DBase.db.beginTransaction();

                                // The loaded header is reused as the new reversing header. With id
                                // set to -1 before save, the UPDATE that follows reads trnHdr.id
                                // to link the original to the saved copy.
                                trnHdr.dtCreate = new GregorianCalendar();
                                trnHdr.driverID = CoApp.driverID;
                                trnHdr.stornoID = trnHdr.id;
                                trnHdr.id = -1;
                                trnHdr.save(context);
                                DBase.db.execSQL(String.format("UPDATE TrnHdr SET storned=1,stornoID=%d WHERE _id = %d",
                                                               trnHdr.id, trnHdr.stornoID));

                                // Orders skip the stock restore and the visit re-save.
                                if (trnHdr.type != DocType.Order) {
                                    ContentValues cv = new ContentValues();

                                    // The left join makes StoreQty null for products that have no
                                    // Store row yet.
                                    String s = String.format("SELECT TrnLine.prodID, TrnLine.qty, Store.qty as StoreQty FROM TrnLine LEFT OUTER JOIN Store ON (TrnLine.prodID=Store.prodID) WHERE TrnLine.trnId=%d", trnHdr.stornoID);
                                    set = DBase.db.rawQuery(s, null);
                                    for (set.moveToFirst() ; !set.isAfterLast() ; set.moveToNext()) {
                                        cv.put("prodID", DBase.getInt(set, "prodID"));
                                        // With no Store row, one is inserted holding the line
                                        // quantity. Otherwise the line quantity is added, so a
                                        // stock of 5 and a line of 2 give 7. cv is reused across
                                        // rows, and both keys are overwritten on each row.
                                        if (set.isNull(set.getColumnIndex("StoreQty"))) {
                                            cv.put("qty", DBase.getDouble(set, "qty"));
                                            DBase.db.insertOrThrow("Store", null, cv);
                                        } else {
                                            s = String.format("%d", DBase.getInt(set, "prodID"));
                                            s = DBase.getString(set, "prodID");
                                            cv.put("qty", DBase.getDouble(set, "StoreQty") + DBase.getDouble(set, "qty"));
                                            DBase.db.update("Store", cv, "prodID=?", new String[] { DBase.getString(set, "prodID") });
                                        }
                                    }

                                    // The document's visit is re-saved only when it is not the
                                    // visit currently open.
                                    if (trnHdr.visitID != -1 && (!ActVisit.curVisit.isValid() || ActVisit.curVisit.id != trnHdr.visitID)) {
                                        Visit docVisit = new Visit(trnHdr.visitID);
                                        if (docVisit.isValid())
                                            docVisit.save();
                                    }
                                }
                                DBase.db.setTransactionSuccessful();
                            } catch(Exception ex) {
                                GM.ShowError(context, ex, R.string.errDbRead);
                                return;
                            } finally {
                                try { DBase.db.endTransaction(); } catch (Exception ex) {}
                                if (set != null)
                                    try { set.close(); } catch (Exception ex) { }
                            }
                            if (onStorned != null)
                                onStorned.onClick(dialog, which);
                        }
                    }, null);
                }
            } else if (docType == DocType.TrnHist)
                GM.ShowInfo(context, R.string.errStornoSignysTrnHist);
        } catch (Exception ex) {
            GM.ShowError(context, ex, R.string.errDbRead);
        } finally {
            if (set != null)
                try { set.close(); } catch (Exception ex) { }
        }
    }

    /**
     * Passes true for both sign flags, so negative and positive rates are both collected.
     */
    static public void  getDiscounts(int prodID, boolean bQtyDiscBlocked, boolean bOtherDiscBlocked, double qty, int trnType, String prodSrcID, double[][] discRates) throws InternalErrException {
        getDiscounts(prodID, bQtyDiscBlocked, bOtherDiscBlocked, qty, trnType, prodSrcID, discRates, true, true); 
    }
    
    /**
     * Fills discRates[kind][group], which needs at least 6 rows of at least 6 columns; row 5 holds
     * the per-group total. The negative and positive flags choose which signs of rate are kept.
     */
    static public void  getDiscounts(int prodID, boolean bQtyDiscBlocked, boolean bOtherDiscBlocked, double qty, int trnType, String prodSrcID, double[][] discRates, boolean negative, boolean positive) throws InternalErrException {
        // clear
        for (double[] d : discRates)
            Arrays.fill(d, .0);
        // When both kinds are blocked, the result is all zeros, and the method returns before
        // validation, so invalid ids do not throw here.
        if (bQtyDiscBlocked && bOtherDiscBlocked)
            return;

        if (arrProdDisc == null || prodID < 0 || prodID >= arrProdDisc.length)
            throw new InternalErrException(String.format("discount required for invalid product (%d)!", prodID));
        if (trnType < 0 || trnType >= DocType.TRN_CNT)
            throw new InternalErrException(String.format("discount required for invalid transaction type (%d)!", trnType));
        // get discounts
        final double[][] arrDef = defRates;
        for (double[] d : arrDef) Arrays.fill(d, .0);
        DiscList pDisc = arrProdDisc[prodID];
        int i;
        byte b;
        if (!bOtherDiscBlocked) {
            // For each group, the customer, product and transaction rates are stored under their
            // kind and also summed into row 5.
            for (b = 0 ; b < 6 ; b++) {
                // customer discount
                arrDef[DiscType.Cust][b] = GM.round(pDisc.getCustRate(b, prodSrcID, negative, positive), 4);
                arrDef[5][b] += arrDef[DiscType.Cust][b];
                // product discount
                arrDef[DiscType.Prod][b] = GM.round(pDisc.getProdRate(b, prodSrcID, negative, positive), 4);
                arrDef[5][b] += arrDef[DiscType.Prod][b];
                // transaction discount
                arrDef[DiscType.Trn][b] = GM.round(pDisc.getTrnRate(b, prodSrcID, trnType, negative, positive), 4);
                arrDef[5][b] += arrDef[DiscType.Trn][b];
            }
        }
        // Only the single tier returned by getQtyRate applies, and only in that tier's own group.
        if (!bQtyDiscBlocked) {
            // quantity discount
            DiscQty d = pDisc.getQtyRate(qty);
            if (d != null && (negative && d.rate < .0 || positive && d.rate > .0)) {
                arrDef[DiscType.Qty][d.discGrp] = GM.round(d.rate, 4);
                arrDef[5][d.discGrp] += arrDef[DiscType.Qty][d.discGrp];
            }
        }
        if (!bOtherDiscBlocked) {
            // revenue discount
            if (negative && discRev.rate < .0 || positive && discRev.rate > .0) {
                arrDef[DiscType.Revenue][discRev.discGrp] = GM.round(discRev.rate, 4);
                arrDef[5][discRev.discGrp] += arrDef[DiscType.Revenue][discRev.discGrp];
            }
        }
        // move discounts according to transaction filter
        for (b = 0 ; b < 6 ; b++) {
            byte target_b = (byte)(arrDiscFilter[trnType][b] - 1);
            if (target_b >= 0 && target_b < 6)
                for (i = 0 ; i <= 5 ; i++)
                discRates[i][target_b] += arrDef[i][b]; 
        }
        
        // A column is then cleared whenever its own group's filter digit is 0, including any
        // values that were moved into it.
        for (b = 0 ; b < 6 ; b++)
            if (arrDiscFilter[trnType][b] == 0)
                for (i = 0 ; i <= 5 ; i++)
                discRates[i][b] = .0; 
    }

    /**
     * Returns the stored DiscList itself, whose priceLevel and plSrcID were set by updateCustDisc.
     */
    static public DiscList	getPriceLevel(int prodID) throws InternalErrException {
        if (arrProdDisc == null || prodID < 0  || prodID >= arrProdDisc.length)
            throw new InternalErrException(String.format("price level required for invalid product (%d)!", prodID));
        return arrProdDisc[prodID];
    }

    /**
     * The quantity lookup is done by the product's DiscList.
     */
    static public DiscActionPrice getActionPrice(int prodID, double qty) throws InternalErrException {
        if (arrProdDisc == null || prodID < 0  || prodID >= arrProdDisc.length)
            throw new InternalErrException(String.format("action price required for invalid product (%d)!", prodID));
        return arrProdDisc[prodID].getActionPrice(qty);
    }

    /**
     * For cash sale, delivery, order and invoice, this collects the distinct non-empty source ids
     * from the product's transaction entries of this type, customer entries and product entries;
     * other types leave the map empty. The map is cleared first, so it is empty even when the
     * method throws.
     */
    static public void getAvailDiscSrcID(int prodID, int trnType, HashMap<String, String> mapSrcID) throws InternalErrException {
        mapSrcID.clear();
        if (arrProdDisc == null || prodID < 0  || prodID >= arrProdDisc.length)
            throw new InternalErrException(String.format("available discount sources required for invalid product (%d)!", prodID));
        switch (trnType) {
        case DocType.CashSale: case DocType.Deliv: case DocType.Order: case DocType.Invoice:
            DiscList disc = arrProdDisc[prodID];
            for (DiscTrn t: disc.arrTrn)
                if (t.trnType == trnType && !TextUtils.isEmpty(t.priceSrcID))
                    mapSrcID.put(t.priceSrcID, "");
            for (Disc c: disc.arrCust)
                if (!TextUtils.isEmpty(c.priceSrcID))
                    mapSrcID.put(c.priceSrcID, "");
            for (Disc p: disc.arrProd)
                if (!TextUtils.isEmpty(p.priceSrcID))
                    mapSrcID.put(p.priceSrcID, "");
            // Descriptions are filled in from DiscSource, and an id without a matching row keeps
            // an empty description.
            if (mapSrcID.size() > 0) {
                Cursor set = null;
                try {
                    set = DBase.db.rawQuery("SELECT * FROM DiscSource", null);
                    for (set.moveToFirst() ; !set.isAfterLast() ; set.moveToNext()) {
                        String strID = DBase.getString(set, "ID");
                        if (mapSrcID.containsKey(strID))
                            mapSrcID.put(strID, DBase.getString(set, "descr"));
                    }
                }finally {
                    if (set != null)
                        try { set.close(); } catch (Exception ex) { }
                }
            }
            break;
        }
    }

    /**
     * True when the product's group is a key of CoApp.mapNewOrder; an out-of-range id, or a call
     * before init, gives false.
     */
    static final public boolean isNewOrder(int prodID) {
        return arrProdGrp != null && prodID >= 0  && prodID < arrProdGrp.length ? CoApp.mapNewOrder.containsKey(arrProdGrp[prodID]) : false;
    }
    
    /**
     * For out-of-range indexes the sum is returned unchanged; otherwise the decPlaces and type
     * parsed in init are passed on.
     */
    static final public double roundTrn(double sum, int trnType, int rndType) {
        return rndType >= 0 && rndType < RoundGrp.COUNT && trnType >= 0 && trnType < DocType.TRN_CNT ? GM.round(sum, arrRound[trnType][rndType].decPlaces, arrRound[trnType][rndType].type) : sum;
    }
    
    static final public String formatTrn(double value, int trnType, int rndType) {
        // Out-of-range indexes fall back to 2 places; otherwise the decPlaces loaded in init are
        // used, and these can be negative.
        int places = rndType >= 0 && rndType < RoundGrp.COUNT && trnType >= 0 && trnType < DocType.TRN_CNT ? arrRound[trnType][rndType].decPlaces : 2;
        return GM.formatQty(value, places);
    }
}
