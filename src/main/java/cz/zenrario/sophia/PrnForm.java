/*
 * Print form layout codes 0 to 2.
 */
package cz.zenrario.sophia;

interface PrnForm {
	final int Basic      = 0;
	final int Condensed  = 1;
	final int Unilever   = 2;
}
