/*
 * Integer codes for document kinds, most paired with a storno code one higher, plus three stock
 * codes. Values run 0 to 12, with Simple declared after SimpleStorno.
 */
package cz.zenrario.sophia;

interface DocNo
{
	public static final int CashSale = 0;
	public static final int CashSaleStorno = 1;
	public static final int SimpleStorno = 3;
	public static final int Simple= 2;
	public static final int Invoice = 4;
	public static final int InvoiceStorno = 5;
	public static final int Deliv = 6;
	public static final int DelivStorno = 7;
	public static final int Order = 8;
	public static final int OrderStorno = 9;
	public static final int StockLoad = 10;
	public static final int StockUnload = 11;
	public static final int StockAudit = 12;

}
