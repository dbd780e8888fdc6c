/*
 * Binds debt-list cursor columns to TextViews for a SimpleCursorAdapter, writing "-" for null or
 * zero values. It returns false for other views and unknown column IDs so the adapter's default
 * binding applies.
 */
package cz.zenrario.sophia;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

class DocDebtBinder implements SimpleCursorAdapter.ViewBinder 
{
	@Override
	public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) 
	{
		String value = null;
		if (aView instanceof TextView) 
		{
			value = "-";
			if (!aCursor.isNull(aColumnIndex))
			{
				switch (aView.getId())
				{
					case R.id.colDocNo: 
						value = aCursor.getString(aColumnIndex); 
						break;
					case R.id.colDtCreate:
					case R.id.colDtDue: 
						value = DBase.timeToString(aCursor, aColumnIndex); 
						break;
					case R.id.colTotPrice: 
					{
						double totPrice = DBase.getDouble(aCursor, aColumnIndex); 
						if (totPrice != 0.0) value = GM.formatQty(totPrice); 
						break;
					}
					case R.id.colToPay: 
					{
						// The to-pay value ignores the bound column's value and subtracts the
						// paied column from totprice, so 1200 minus 450 shows 750; the bound
						// column must still be non-null.
						double toPay = DBase.getDouble(aCursor, "totprice") - DBase.getDouble(aCursor, "paied");
						if (toPay != 0.0) value = GM.formatQty(toPay); 
						break;
					}
					case R.id.colDtPay: 
					{
						// The payment date appears only when some amount has been paid.
						double paid = DBase.getDouble(aCursor, "paied");
						if (paid != 0.0) value = DBase.timeToString(aCursor, aColumnIndex); else value = "-";
						break;
					}
					default: return false;
				}				
			}
			
			((TextView) aView).setText(value);
			return true;
		} 
		return false;
	}
}
