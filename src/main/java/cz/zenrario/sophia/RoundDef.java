/*
 * Rounding settings; reset gives excluding VAT, type 0 and two decimal places.
 */
package cz.zenrario.sophia;

class RoundDef{
	public boolean inclVAT;
	public int type;
	public int decPlaces;
	
	public RoundDef()
	{
		reset();
	}
	
	public void reset()
	{
		inclVAT = false;
		type = 0;
		decPlaces = 2;
	}
}
