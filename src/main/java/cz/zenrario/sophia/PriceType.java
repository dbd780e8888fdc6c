/*
 * Price type codes 0 to 6; COUNT, 7, is the number of codes.
 */
package cz.zenrario.sophia;

interface PriceType {
	// 0-6
	final int Basic      = 0;
   	final int Listing    = 1;
   	final int Action     = 2;
   	final int PriceLevel = 3;
   	final int Minimal    = 4;
   	final int HandEdit   = 5; // Hand edit
   	final int Keep	     = 6;
   	final int COUNT      = 7;
}
