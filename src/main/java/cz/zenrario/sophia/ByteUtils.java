/*
 * Writes and reads primitive values and zero-terminated strings at a given offset in a
 * caller-supplied byte array, in little-endian order (least significant byte first). Each writer
 * returns the index just past what it wrote, so calls can be chained to lay out consecutive
 * fields. A reader must be given the same offset to get the value back. Float and double are
 * stored as their IEEE 754 bit patterns through the int and long routines.
 */
package cz.zenrario.sophia;

public class ByteUtils {
	
	/**
	 * Byte widths of each encoded type, equal to how far the matching writer advances the index.
	 */
	public final static int BYTE_LEN = 1;
	public final static int SHORT_LEN = 2;
	public final static int INT_LEN = 4;
	public final static int LONG_LEN = 8;
	public final static int FLOAT_LEN = 4;
	public final static int DOUBLE_LEN = 8;
	

	/**
	 * Stores the low byte first, so 0x01020304 becomes 04 03 02 01 at startIndex..startIndex+3;
	 * throws ArrayIndexOutOfBoundsException if fewer than four bytes remain.
	 */
	public static int intToBytes(int num, byte[] bytes, int startIndex) {
		bytes[startIndex    ] = (byte)((num    ) & 0xFF);
		bytes[startIndex + 1] = (byte)((num>> 8) & 0xFF);
		bytes[startIndex + 2] = (byte)((num>>16) & 0xFF);
		bytes[startIndex + 3] = (byte)((num>>24) & 0xFF);
		return startIndex + 4;
	}
	
	public static int bytesToInt(byte[] bytes, int startIndex) {
		// Masking with 0xFF stops sign extension, so a stored 0xFF adds 255 rather than -1 before
		// shifting.
		return ((bytes[startIndex    ] & 0xFF)    ) |
			   ((bytes[startIndex + 1] & 0xFF)<< 8) |
			   ((bytes[startIndex + 2] & 0xFF)<<16) |
			   ((bytes[startIndex + 3] & 0xFF)<<24);
	}
	
	public static int floatToBytes(float fnum, byte[] bytes, int startIndex) {
	    return intToBytes(Float.floatToIntBits(fnum), bytes, startIndex);
	}
	
	public static float bytesToFloat(byte[] bytes, int startIndex) {
		return Float.intBitsToFloat(bytesToInt(bytes, startIndex));
	}
	
	public static int shortToBytes(short num, byte[] bytes, int startIndex) {
	    bytes[startIndex    ] = (byte)((num    ) & 0xFF);
	    bytes[startIndex + 1] = (byte)((num>> 8) & 0xFF);
	    return startIndex + 2;
	}

	public static short bytesToShort(byte[] bytes, int startIndex) {
		return (short)((bytes[startIndex] & 0xFF) | (bytes[startIndex + 1] << 8));
	}
	
	/**
	 * Copies the string's default-charset bytes plus a 0 terminator and returns the index after
	 * the terminator. With fewer than two bytes left it writes nothing and returns startIndex.
	 * Text that does not fit is cut so the terminator lands in the last byte: 5 text bytes into 4
	 * free slots keep 3 and return bytes.length.
	 */
	public static int stringToBytes(String str, byte[] bytes, int startIndex) {
	    if (bytes.length - startIndex >= 2) {
	        byte[] temp = str.getBytes();
	        int i;
	        if (temp.length + 1 > bytes.length - startIndex) {
	            // truncate so the terminating zero fits into the last byte
	            System.arraycopy(temp, 0, bytes, startIndex, bytes.length - startIndex - 1);
	            i = bytes.length - 1;
	        } else {
	            System.arraycopy(temp, 0, bytes, startIndex, temp.length);
	            i = startIndex + temp.length;
	        }
	        bytes[i] = 0;
            return i + 1;
	    } else
	        return startIndex;
	}
	
	public static String bytesToString(byte[] bytes, int startIndex) {
	    // Decodes with the default charset up to the first 0 byte, or to the array end if there is
	    // none.
	    for (int idx = startIndex; idx < bytes.length; idx++)
	        if (bytes[idx] == 0)
	            return new String(bytes, startIndex, idx - startIndex);
	    return new String(bytes, startIndex, bytes.length - startIndex);
	}
		

	public static int longToBytes(long lnum, byte[] bytes, int startIndex) {
		for (int i = 0; i < 8; i++)
			bytes[startIndex + i] = (byte)((lnum >> (i*8)) & 0xFF);
		return startIndex + 8;
	}
	
	public static long bytesToLong(byte[] bytes, int startIndex) {
		// 0xFFL keeps each term a long, so shifts of 32 and above are not reduced modulo 32 as
		// they would be for an int.
		return ((bytes[startIndex    ] & 0xFFL)    ) |
			   ((bytes[startIndex + 1] & 0xFFL)<< 8) |
			   ((bytes[startIndex + 2] & 0xFFL)<<16) |
			   ((bytes[startIndex + 3] & 0xFFL)<<24) |
			   ((bytes[startIndex + 4] & 0xFFL)<<32) |
			   ((bytes[startIndex + 5] & 0xFFL)<<40) |
			   ((bytes[startIndex + 6] & 0xFFL)<<48) |
			   ((bytes[startIndex + 7] & 0xFFL)<<56);
	}

	public static int doubleToBytes(double dnum, byte[] bytes, int startIndex) {
	    return longToBytes(Double.doubleToLongBits(dnum), bytes, startIndex);
	}
	
	public static double bytesToDouble(byte[] bytes, int startIndex) {
	    return Double.longBitsToDouble(bytesToLong(bytes, startIndex));
	}

}
