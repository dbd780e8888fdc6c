/*
 * Bit and code constants grouped as open flags, file attribute bits and find-operation codes.
 * Among the open flags, access modes use the low two bits and share modes are values from 0x10 to
 * 0x40 rather than single bits.
 */
package cz.zenrario.sophia;

final class FileFlag 
{
	// Open Flags
	public static final int modeCreate = 0x1000;

	public static final int modeNoInherit = 0x80;

	public static final int modeNoTruncate = 0x2000;

	/**
	 * Read mode is zero, so it shows as the absence of write bits rather than as a bit to test.
	 */
	public static final int modeRead = 0x0;

	public static final int modeReadWrite = 0x2;

	public static final int modeWrite = 0x1;

	public static final int shareCompat = 0x0;

	public static final int shareDenyNone = 0x40;

	public static final int shareDenyRead = 0x30;

	public static final int shareDenyWrite = 0x20;

	public static final int shareExclusive = 0x10;

	public static final int typeBinary = 0x8000;

	public static final int typeText = 0x4000;

	// File Attribute Flags
	public static final int normal = 0;

	public static final int readOnly = 0x1;

	public static final int hidden = 0x2;

	public static final int system = 0x4;

	public static final int volume = 0x8;

	public static final int directory = 0x10;

	public static final int archive = 0x20;

	// FindFirst Flags
	public static final int FindFirst = 0;

	/**
	 * Find codes are plain sequential values 0, 1 and 2 rather than bit flags.
	 */
	public static final int FindNext = 1;

	public static final int FindClose = 2;
}
