/*
 * Printer language codes 0 to 8, with NONE as 0.
 */
package cz.zenrario.sophia;

interface PrinterType {
	final int NONE      = 0;
	final int ESCP_9pin = 1;
	final int ESCP      = 2;
	final int ESCP2     = 3;
	final int ESCPOS    = 4;
	final int PCL5      = 5;
	final int CPCL      = 6;
	final int DPL       = 7;
	final int ZPL       = 8;
}
