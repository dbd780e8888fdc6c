/*
 * Builds a list that shows each document number series in the DocNumber table: a label for its
 * type and the next number the series will issue. The query is read once in onCreate, and each row
 * becomes a name/value map bound to the two columns of the row layout. Any database error is
 * reported, and the cursor is closed whether or not reading fails.
 */
package cz.zenrario.sophia;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * Zobrazení číselných řad dokumentů.
 */
public class DlgDocNumbers extends HeaderDialog implements DocNo {
	public DlgDocNumbers(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setCancelable(true);
		
		ListView	lv = new ListView(getContext());
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		ll.setMargins(GM.spToPx(3, dm), GM.spToPx(2, dm), GM.spToPx(3, dm), GM.spToPx(2, dm));
		lv.setLayoutParams(ll);
		lv.setBackgroundColor(Color.BLACK);
		setContent(lv, R.string.cmdDocNumbers);

		Cursor	cursor = null;
		try {
			String	sql = "SELECT type,prefix,nextNo FROM DocNumber";
			// When CoApp.type is 2, only the order and order-cancellation series are listed; any
			// other value lists every row of the table.
			if (CoApp.type==2)
				sql += String.format(" WHERE type=%d OR type=%d", DocNo.Order, DocNo.OrderStorno);
			cursor = DBase.db.rawQuery(sql, null);
			// With no rows no adapter is set, so the list stays empty.
			if (cursor.getCount() > 0) {
				// Neznámý typ ponechá předchozí text
				String			s = sql;
				ArrayList<HashMap<String,String>> arrData = new ArrayList<HashMap<String,String>>();
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					switch (cursor.getInt(0)) {
						case DocNo.CashSale: 
							s = getContext().getString(R.string.docCashSale); 
							break;
						case DocNo.CashSaleStorno: 
							s = getContext().getString(R.string.docCashSaleStorno); 
							break;
						case DocNo.Simple: 
							s = getContext().getString(R.string.docSimple); 
							break;
						case DocNo.SimpleStorno: 
							s = getContext().getString(R.string.docSimpleStorno);
							break;
						case DocNo.Invoice: 
							s = getContext().getString(R.string.docInvoice); 
							break;
						case DocNo.InvoiceStorno: 
							s = getContext().getString(R.string.docInvoiceStorno); 
							break;
						case DocNo.Deliv: 
							s = getContext().getString(R.string.docDeliv); 
							break;
						case DocNo.DelivStorno: 
							s = getContext().getString(R.string.docDelivStorno); 
							break;
						case DocNo.Order: 
							s = getContext().getString(R.string.docOrder); 
							break;
						case DocNo.OrderStorno: 
							s = getContext().getString(R.string.docOrderStorno); 
							break;
						case DocNo.StockLoad: 
							s = getContext().getString(R.string.docStockLoad); 
							break;
						case DocNo.StockUnload: 
							s = getContext().getString(R.string.docStockUnload); 
							break;
						case DocNo.StockAudit: 
							s = getContext().getString(R.string.docStockAudit);
							break;
						default:
							break;
					}
					
					HashMap<String,String> item = new HashMap<String,String>();
					item.put("name", s);
					// The prefix is cut to at most 4 characters and the number is zero-padded to 6
					// digits, so prefix "ABCDE" with nextNo 42 gives "ABCD000042". A number above
					// 999999 is not cut and just makes the value longer.
					item.put("val", String.format("%.4s%06d", cursor.getString(cursor.getColumnIndex("prefix")), cursor.getInt(cursor.getColumnIndex("nextNo"))));
					arrData.add(item);
				}
				// The keys "name" and "val" map, in that order, to col1 and col2 of
				// rowlistitem_2col.
				SimpleAdapter adapter = new SimpleAdapter(getContext(), arrData, R.layout.rowlistitem_2col, new String[] { "name", "val" }, new int[] { R.id.col1, R.id.col2 });
				lv.setAdapter(adapter);
			}
		} catch (Exception ex) {
			GM.ShowError(getContext(), ex, R.string.errDbRead);
		} finally {
			// The cursor stays null if rawQuery itself throws; otherwise it is closed here also
			// when reading a row fails.
			if (cursor!=null)
				cursor.close();
		}
	}
}
