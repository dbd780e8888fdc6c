/*
 * Row text sizes in sp for the navigation list; all lie inside NavigActivity's 14–100 clamp.
 */
package cz.zenrario.sophia;

interface NavigSize {
	final int Small  = 18;
	final int Medium = 26;
	final int Large  = 44;
}
