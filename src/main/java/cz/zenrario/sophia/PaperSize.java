/*
 * Paper size codes 0 to 7; Count, 8, is the number of codes and fits as an array length.
 */
package cz.zenrario.sophia;

interface PaperSize
{
	final int EXECUTIVE = 0; 
	final int LETTER = 1;
	final int LEGAL = 2;
	final int LEDGER = 3;
	final int A4 = 4;
	final int A5 = 5;
	final int CONTINUOUS = 6;
	final int CUSTOM = 7;
	final int Count = 8;
}
