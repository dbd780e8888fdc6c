/*
 * Holds a discount rate that applies from a base quantity on.
 */
package cz.zenrario.sophia;

class DiscQty {
	public byte discGrp;
	public double baseQty, rate;

	public DiscQty(byte discGrp, double baseQty, double rate) {
		this.discGrp = discGrp; this.baseQty = baseQty; this.rate = rate;
	}
}
