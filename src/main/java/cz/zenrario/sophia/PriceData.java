/*
 * Price settings for a line. reset turns both discount blocks on, clears the hand-selection flag
 * and the source id, and sets a zero unit price.
 */
package cz.zenrario.sophia;

class PriceData implements Cloneable {
	public int priceType;
	public boolean bPriceHandSel;
	public String priceSrcID;
	public boolean bDiscBlocked;
	public boolean bQtyDiscBlocked;
	public double unitPrice;
	
	public PriceData()
	{
		reset();
	}
	
	public void reset()
	{
		priceType = 0;
		bPriceHandSel = false;
		priceSrcID = "";
		bDiscBlocked = true;
		bQtyDiscBlocked = true;
		unitPrice = 0;
	}

	/**
	 * Implementing Cloneable lets Object.clone make a shallow field copy instead of throwing.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
