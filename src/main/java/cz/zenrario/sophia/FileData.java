/*
 * Pairs a byte buffer with a separate length, both unset until filled.
 */
package cz.zenrario.sophia;

class FileData
{
	byte [] buff = null;
	int	length = 0;
}
