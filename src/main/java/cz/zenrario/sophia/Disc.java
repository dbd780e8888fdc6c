/*
 * Holds one discount rate for a discount group and price source.
 */
package cz.zenrario.sophia;

class Disc {
	public byte discGrp;
	public String priceSrcID;
	public double rate;
	public Disc(byte discGrp, String priceSrcID, double rate) {
		this.discGrp = discGrp; this.priceSrcID = priceSrcID; this.rate = rate;
	}
}
