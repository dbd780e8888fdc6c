/*
 * Holds one discount rate keyed by group, price source and transaction type.
 */
package cz.zenrario.sophia;

class DiscTrn {
	public byte discGrp;
	public String priceSrcID;
	public int trnType;
	public double rate;

	public DiscTrn(byte discGrp, String priceSrcID, int trnType, double rate) {
		this.discGrp = discGrp; this.priceSrcID = priceSrcID; this.trnType = trnType; this.rate = rate;
	}
}
