/*
 * Maps a SQL type name to one of four integer codes, with TEXT as the fallback.
 */
package cz.zenrario.sophia;

final class DBType {
	public static final int TEXT = 0;
	public static final int INT = 1;
	public static final int REAL = 2;
	public static final int DATETIME = 3;

	/**
	 * Compares the whole name, ignoring case. For example, "BIT" gives INT (1), while "ntext" or
	 * "blob" fall through to TEXT (0). A null val throws NullPointerException.
	 */
	public static int Parse(String val) {
		if (val.equalsIgnoreCase("datetime"))
			return DATETIME;
		else if (val.equalsIgnoreCase("int") || val.equalsIgnoreCase("integer") || val.equalsIgnoreCase("bigint") || val.equalsIgnoreCase("smallint") || val.equalsIgnoreCase("bit"))
			return INT;
		else if (val.equalsIgnoreCase("real") || val.equalsIgnoreCase("float") || val.equalsIgnoreCase("decimal") || val.equalsIgnoreCase("numeric") || val.equalsIgnoreCase("currency") || val.equalsIgnoreCase("money") || val.equalsIgnoreCase("smallmoney"))
			return REAL;
		else
			return TEXT;
	}

}
