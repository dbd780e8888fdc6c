package cz.zenrario.sophia;

/*
 * One weighed item of an order-check line: the scanned EAN and its weight ("" = entered on the keypad)
 */
class BarcodeData {
	public String ean;
	public double qty;

	public BarcodeData(String ean, double qty) {
		this.ean = ean;
		this.qty = qty;
	}
}
