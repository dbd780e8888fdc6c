/*
 * Quantity of an order-check line, read from a cursor's qtyAct column; prevQty keeps the loaded
 * value while qty may change.
 */
package cz.zenrario.sophia;

import android.database.Cursor;

public class OrderCheckLine {
	public double qty;
	public double prevQty;

	public OrderCheckLine()
	{
		reset();
	}
	
	public OrderCheckLine(Cursor set)
	{
		load(set);
	}
	
	public void reset()
	{
		qty = .0;
		prevQty = .0;
	}
	
	public void copyFrom(OrderCheckLine src)
	{
		qty = src.qty;
		prevQty = src.prevQty;
	}
	
	public void load(Cursor set)
	{
		reset();
		
		// ma navratovy set platna data?
		if (set.isClosed() || set.isBeforeFirst() || set.isAfterLast())
			return;
		
		qty = DBase.getDouble(set, "qtyAct");
		prevQty = qty;
	}
}
