/*
 * Holds a discount group and rate; fields are set directly.
 */
package cz.zenrario.sophia;

class DiscRev {
	public byte discGrp;
	public double rate;
}
