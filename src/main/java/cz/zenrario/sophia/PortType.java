/*
 * Port kind codes 0 to 2, compared as plain ints.
 */
package cz.zenrario.sophia;

interface PortType {
	final int FILE = 0;
	final int IP   = 1;
	final int BT   = 2;
}
