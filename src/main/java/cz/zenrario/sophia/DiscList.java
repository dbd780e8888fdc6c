/*
 * Collects discount entries in five lists: customer, product, transaction-type and quantity
 * discounts plus action prices. The add methods merge an entry whose key already exists by summing
 * its rate. The rate getters sum every matching entry whose sign the caller allows, an empty
 * priceSrcID matching any source, while the quantity getters pick the single highest tier reached.
 * clearCustDisc resets only the customer list and price level, clearDailyDisc the other four
 * lists.
 */
package cz.zenrario.sophia;

import java.util.ArrayList;
import java.util.List;

class DiscList {
	public List<Disc> arrCust = new ArrayList<Disc>();
	public List<Disc> arrProd = new ArrayList<Disc>();
	public List<DiscTrn> arrTrn = new ArrayList<DiscTrn>();
	public List<DiscQty> arrQty = new ArrayList<DiscQty>();
	public List<DiscActionPrice> arrAction = new ArrayList<DiscActionPrice>();

	/**
	 * -1 is the value clearCustDisc restores.
	 */
	public int priceLevel = -1;
	public String plSrcID  = "";

    public void clearCustDisc() {
    	priceLevel = -1;
    	plSrcID = "";
    	arrCust.clear();
    }

	void clearDailyDisc() {
    	arrProd.clear();
    	arrTrn.clear();
    	arrQty.clear();
    	arrAction.clear();
    }

    /**
     * Key matching here is case-sensitive, while the getters compare priceSrcID ignoring case.
     * Example: adding group 1, source "A" with 5 then -2 leaves one entry of 3.
     */
    public void addCust(byte discGrp, String priceSrcID, double rate) {
    	for(Disc d : arrCust) {
    		if (d.discGrp == discGrp && d.priceSrcID.equals(priceSrcID)) {
    			d.rate += rate;
    			return;
    		}
    	}
    	arrCust.add(new Disc(discGrp, priceSrcID, rate));
    }

    public void addProd(byte discGrp, String priceSrcID, double rate) {
    	for(Disc d : arrProd) {
    		if (d.discGrp == discGrp && d.priceSrcID.equals(priceSrcID)) {
    			d.rate += rate;
    			return;
    		}
    	}
    	arrProd.add(new Disc(discGrp, priceSrcID, rate));
    }

    public void addTrn(byte discGrp, String priceSrcID, int trnType, double rate) {
    	for(DiscTrn d : arrTrn) {
    		if (d.discGrp == discGrp && d.priceSrcID.equals(priceSrcID) && d.trnType == trnType) {
    			d.rate += rate;
    			return;
    		}
    	}
    	arrTrn.add(new DiscTrn(discGrp, priceSrcID, trnType, rate));
    }

    public void addQty(byte discGrp, double baseQty, double rate) {
    	for(DiscQty d : arrQty) {
    		if (d.discGrp == discGrp && d.baseQty == baseQty) {
    			d.rate += rate;
    			return;
    		}
    	}
    	arrQty.add(new DiscQty(discGrp, baseQty, rate));
    }

    public void addActionPrice(String priceSrcID, double baseQty, double price) {
		// Only the first entry for a baseQty is kept; later ones are ignored even with another
		// source or price.
		for(DiscActionPrice d : arrAction) if (d.baseQty == baseQty) return;

		arrAction.add(new DiscActionPrice(priceSrcID, baseQty, price));
    }

    /**
     * Zero rates are never counted. Example: entries "" -3, "A" 5, "B" 2 queried for "a" give 2
     * with both flags, -3 with only negative.
     */
    public double getCustRate(byte discGrp, String priceSrcID, boolean negative, boolean positive) {
        double retVal = 0;

        for(Disc d : arrCust) {
        	if (d.discGrp == discGrp && (d.priceSrcID.length() == 0 || d.priceSrcID.equalsIgnoreCase(priceSrcID))) {
        		if ((negative && d.rate < 0) || (positive && d.rate > 0)) retVal += d.rate;
        	}
        }

        return retVal;
    }

    public double getProdRate(byte discGrp, String priceSrcID, boolean negative, boolean positive) {
        double retVal = 0;

        for(Disc d : arrProd) {
        	if (d.discGrp == discGrp && (d.priceSrcID.length() == 0 || d.priceSrcID.equalsIgnoreCase(priceSrcID))) {
        		if ((negative && d.rate < 0) || (positive && d.rate > 0)) retVal += d.rate;
        	}
        }

        return retVal;
    }

    public double getTrnRate(byte discGrp, String priceSrcID, int trnType, boolean negative, boolean positive) {
        double retVal = 0;

        for(DiscTrn d : arrTrn) {
        	if (d.discGrp == discGrp && (d.priceSrcID.length() == 0 || d.priceSrcID.equalsIgnoreCase(priceSrcID)) && d.trnType == trnType) {
        		if ((negative && d.rate < 0) || (positive && d.rate > 0)) retVal += d.rate;
        	}
        }

        return retVal;
    }

    /**
     * Returns the tier with the largest baseQty not above forQty, ignoring discGrp, or null if
     * none; tiers 10, 50 and 100 with forQty 60 give 50. The >= lets the last of equal tiers win,
     * and negative tiers never qualify since maxQty starts at 0.
     */
    public DiscQty getQtyRate(double forQty) {
        DiscQty retVal = null;
        double maxQty = 0;

        for(DiscQty d : arrQty) if (d.baseQty <= forQty && d.baseQty >= maxQty) {
        	retVal = d;
            maxQty = d.baseQty;
        }
        return retVal;
    }

    public DiscActionPrice getActionPrice(double forQty) {
    	DiscActionPrice retVal = null;
    	double maxQty = 0;

    	for(DiscActionPrice d : arrAction) if (d.baseQty <= forQty && d.baseQty >= maxQty) {
    		retVal = d;
    		maxQty = d.baseQty;
    	}
        return retVal;
    }
}
