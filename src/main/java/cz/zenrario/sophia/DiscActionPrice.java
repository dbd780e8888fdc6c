/*
 * Holds a price that DiscList applies once a quantity reaches baseQty.
 */
package cz.zenrario.sophia;

class DiscActionPrice {
	public String priceSrcID;
	public double baseQty, price;

	public DiscActionPrice(String priceSrcID, double baseQty, double price) {
		this.priceSrcID = priceSrcID; this.baseQty = baseQty; this.price = price;
	}
}
