/*
 * Splits a scanned code into a code prefix and a weight, storing both in static fields that each
 * update call overwrites.
 */
package cz.zenrario.sophia;

public class EAN 
{
	private static final int bcLen = 6; 	// EAN length (6)
	private static final int wghFrom = 2; 	// EAN weight from (2)
	private static final int wghTo = 6; 	// EAN weight to (6)
	private static final int wghDecimal = 3; 	// Decimal point in EAN weight (3)

	public static String eanCode = "";
	public static double eanWeight = 0.0;
	
	public static boolean update(String ean) 
	{
		boolean bSuccess = false;
		eanCode = ean;
		eanWeight = 0.0;

		// Codes shorter than six characters return false, leaving eanCode as the raw input and
		// eanWeight at 0.
		if (ean != null && wghFrom <= ean.length() && wghTo <= ean.length())
		{
			// The slice is always five characters starting six from the end; for example,
			// "1234567890123" gives "89012", which becomes "89.012".
			String s = ean.substring(ean.length()-wghTo, ((ean.length()-wghTo)+wghTo-wghFrom+1)-1+1);
			StringBuilder sb = new StringBuilder(s);
			if (wghDecimal >= sb.length())
			{
				for (int i=0; i<wghDecimal-s.length(); i++) sb.insert(0, '0');
				sb.insert(0, "0.");
			}
			else
				sb.insert(sb.length()-wghDecimal, '.');
			String weightStr = sb.toString();
			// An unparsable slice leaves eanWeight at 0 yet still reports success.
			try { eanWeight = GM.round(Double.parseDouble(weightStr), 3); } catch (Exception e) {}
			if (bcLen <= ean.length()) eanCode = ean.substring(0, bcLen);
			bSuccess = true;
		}
		
		return bSuccess;
	}	
}
