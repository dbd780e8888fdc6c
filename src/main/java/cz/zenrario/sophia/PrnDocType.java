/*
 * Print document kinds as int codes 0 to 3.
 */
package cz.zenrario.sophia;

interface PrnDocType
{
	final int STOCKVIEW  = 0;
	final int STOCKDOC   = 1;
	final int STOCKAUDIT = 2;
	final int TRNDOC	 = 3;
}
