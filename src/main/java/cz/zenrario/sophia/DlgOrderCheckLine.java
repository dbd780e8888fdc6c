/*
 * Shows one order check line, loaded by orderCheckLineID, and lets the user build its actual
 * quantity from scanned EAN weights or numpad entries, compared with the expected quantity. The
 * caller sets orderCheckLineID and qty before showing the dialog. onStart reads the line, product,
 * customer and driver from the database and refills the views. Every change to the item list ends
 * in updateQty, which writes the sum into etActQty, and that field's text watcher is the only
 * place qty and bModified change. onOK then checks the weight limits before handing over to
 * HeaderDialog.
 */
package cz.zenrario.sophia;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class DlgOrderCheckLine extends HeaderDialog {
	private TextView tvProdName = null, tvProdMJ = null, tvCustomer = null, tvDriver = null, tvExpQty = null, tvDiffQty = null;
	private EditText etActQty = null;
	private ListView lvItem = null; private ArrayList<BarcodeData> arrItem = null;
	/**
	 * Actual quantity read back by the caller; onStart shows it as the starting value, and the
	 * text watcher overwrites it with the parsed field rounded to 3 decimals.
	 */
	public double qty = 0;
	/**
	 * Database _id of the OrderCheckLine row; it must be set before showing, since onStart queries
	 * with it.
	 */
	public int orderCheckLineID = -1;
	private Product prod = new Product(); private double expQty = 0;
	private DlgNumpad numPad = null;
	private boolean smallDisplay = false;
	private String prodEAN = ""; // EAN assigned to the currently selected product

	public DlgOrderCheckLine(Context context, HeaderDialog.OKListener okListener) {
		super(context);

		this.okListener = okListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContent(R.layout.ordercheckline, R.string.titleOrderCheckLine, true);

		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			DisplayMetrics dm = new DisplayMetrics();
			Display dis = wm.getDefaultDisplay();
			dis.getMetrics(dm);
			
			// Screens under 4 inches tall count as small; for example, 800 px at 240 dpi gives
			// 3.33 in. A ydpi of 0 also counts as small and avoids dividing by zero. The flag
			// shrinks fonts, hides the driver line and moves the driver ID into the title.
			smallDisplay = ( dm.ydpi == 0 || dm.heightPixels / dm.ydpi < 4 );
		}					
		
		// get handles
		tvProdName = (TextView)findViewById(R.id.tvProd);
		tvProdMJ = (TextView)findViewById(R.id.tvMJ);
		
		tvCustomer = (TextView)findViewById(R.id.tvCust);
		tvDriver = (TextView)findViewById(R.id.tvDriver);
		tvExpQty = (TextView)findViewById(R.id.tvExpQty);
		tvDiffQty = (TextView)findViewById(R.id.tvDiff);
		etActQty = (EditText)findViewById(R.id.etActQty);

		etActQty.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) { 
				double d = 0f;
				if (!TextUtils.isEmpty(s)) {
					String strQty = s.toString();
					// If both parse attempts fail, d stays 0, so unparsable text counts as zero
					// quantity; with a comma separator, "1,5" fails first and then parses as 1.5
					// after the swap to a dot.
					try { d = Double.parseDouble(strQty); } catch (Exception e) {
						// parse with diff. decimal separator
						try { d = Double.parseDouble(strQty.replace(GM.getDecimalSeparator(), '.')); } catch (Exception e1) {} // ignore
					}
				}
				
				d = GM.round(d, 3);
				// bModified is set only on a real change, so re-showing the same value does not
				// mark the dialog as edited.
				if (qty != d) { qty = d; bModified = true; }

				// A positive difference means less than expected and is shown red; for example,
				// expected 10 with actual 8.5 gives 1.5 in red, while actual 11 gives -1 in black.
				d = expQty - qty;
				tvDiffQty.setText(GM.formatQty(d, 3));
				tvDiffQty.setTextColor((d > 0) ? Color.RED : Color.BLACK);
			} 
		});

		// init list view and add context menu
		// column headers
		View hdr = findViewById(R.id.lvItemHeader); 
		hdr.setBackgroundResource(R.color.tablerow);
		TextView tvCol1 = (TextView)hdr.findViewById(R.id.col1); tvCol1.setTextColor(Color.BLACK); tvCol1.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallDisplay ? 20 : 22); tvCol1.setText("EAN");
		TextView tvCol2 = (TextView)hdr.findViewById(R.id.col2); tvCol2.setTextColor(Color.BLACK); tvCol2.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallDisplay ? 20 : 22); tvCol2.setText(getContext().getString(R.string.labelWeight));
		
		tvProdName.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallDisplay ? 18 : 20);
		tvCustomer.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallDisplay ? 18 : 20);
		tvDriver.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallDisplay ? 18 : 20); tvDriver.setVisibility(smallDisplay ? View.GONE : View.VISIBLE);
		etActQty.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallDisplay ? 20 : 22);
		tvExpQty.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallDisplay ? 20 : 22);
		tvDiffQty.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallDisplay ? 20 : 22);
		
		// items
		lvItem = (ListView)findViewById(R.id.lvItem); arrItem = new ArrayList<BarcodeData>();
		lvItem.setAdapter(new EanAdapter(getContext(), arrItem, smallDisplay)); 
		registerForContextMenu(lvItem);
		
		// item click opens the context menu
		lvItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A tap opens the same context menu as a long press, so deleting a row needs only
				// a tap.
				lvItem.showContextMenuForChild(v);
			}
		}); 
		
		findViewById(R.id.btnAdd).setOnClickListener(onBtnClick);
		findViewById(R.id.btnClear).setOnClickListener(onBtnClick);
	}

	private View.OnClickListener onBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnClear:
					((EanAdapter)lvItem.getAdapter()).clear();
					updateQty();
					break;
				case R.id.btnAdd:
					onEdit("");
					break;
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		
		// read OrderCheckLine from db
		prod.reset();
		// Values are reset first so that a failed or empty read leaves no data from a previous
		// line on screen.
		expQty = 0;
		String custDescr = "";
		String driverDescr = "";
		Cursor set = null;
		try {
			// Because of the INNER JOIN on Product, a line whose product row is missing returns
			// nothing and takes the error branch. The outer joins let header, customer and driver
			// be absent, which leaves their columns null.
			String s = String.format("SELECT C.*, HHC.driverName, OH.driver as driverID, OL.qtyExp, OL.prodID " +
										 "FROM OrderCheckLine AS OL " + 
							  			 "INNER JOIN Product AS P ON (P._id = OL.prodID) " +
							  		 	 "LEFT OUTER JOIN OrderCheckHdr AS OH ON (OH._id = OL.orderID) " +
							  		 	 "LEFT OUTER JOIN Customer AS C ON (c._id = OH.custID) " +
							  		 	 "LEFT OUTER JOIN HHC ON (HHC.driverID = OH.driver) " +
										 "WHERE OL._id = %d", orderCheckLineID );
			set = DBase.db.rawQuery(s, null);
			if (set.moveToFirst()) {
				// Driver
				driverDescr = String.format("%s: %s - %s", 
											getContext().getString(R.string.labelDriver),
											DBase.getString(set, "driverID"),
											DBase.getString(set, "driverName"));
				if (smallDisplay)
					setTitle(String.format("%s - %s", getContext().getString(R.string.titleOrderCheckLine), DBase.getString(set, "driverID")));

				// Expected qty
				expQty = DBase.getDouble(set, "qtyExp");
				
				// Product
				prod.load(DBase.getInt(set, "prodID"));
				// The product's own barcode becomes the reference for scans; when it is empty,
				// onEdit takes the first scanned EAN instead.
				prodEAN = prod.barCode;

				// Customer
				Customer cust = new Customer(set);
				if (smallDisplay) 
					custDescr = cust.name2;
				else
					custDescr = String.format("%s\n%s\n%s, %s", 
											   cust.name, cust.name2, 
					  		   				   cust.street, cust.city);
			} else {
				GM.ShowError(getContext(), "Internal ERROR: unknown item!");
				// Cancels the dialog and returns before the views are filled.
				cancel();
				return;
			}
		} catch (Exception ex) {
			// A read error is only reported; the code below still fills the views with whatever
			// was read before the failure.
			GM.ShowError(getContext(), ex, R.string.errDbRead);
		} finally {
			try { if (set != null && !set.isClosed()) set.close(); } catch (Exception e1) {}
		}

		// apply to UI
		tvProdName.setText(prod.name);
		tvProdMJ.setText(prod.MJ);
		tvCustomer.setText(custDescr);
		tvDriver.setText(driverDescr);
		tvExpQty.setText(GM.formatQty(expQty, 3));
		// qty is not reset here, so the field shows the value the caller left in it; selectAll
		// lets the first keystroke replace it.
		etActQty.setText(GM.formatQty(qty, 3)); etActQty.selectAll();

		// reset list view
		if (arrItem.size() > 0) ((EanAdapter)lvItem.getAdapter()).clear();
	}

	@Override
	public void onOK() {
		// The limits are checked only while bModified is set; an untouched value passes straight
		// to HeaderDialog.
		if (bModified) {
			// check max. weight
			if (qty >= 1000f) { // 999.999 is maximum
				GM.ShowError(getContext(), String.format("%s 999.999 %s", getContext().getString(R.string.msgMaxWeight), prod.MJ));
				return;
			}
			
			// check too big difference
			if (qty - expQty > 5f ) // more than 5 units over expected qty
				GM.ShowInfo(getContext(), String.format("%s %s", getContext().getString(R.string.msgOverWeight), prod.MJ));
		}
		
		super.onOK();
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = new MenuInflater(getContext());
		inflater.inflate(R.menu.ordercheckline, menu);
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		final EanAdapter ea = (EanAdapter)lvItem.getAdapter();

        switch (item.getItemId()) {
           	case R.id.mnuDelete: 
           		// The range check ignores a menu position outside the current list.
           		if (mi.position >= 0 && mi.position < ea.getCount()) {
           			ea.remove((BarcodeData)ea.getItem(mi.position));
           			updateQty();
           		}
           		break;
        }
    
        // Returns true for every menu item, so items other than delete are consumed here without
        // any action.
        return true;
	}
	private void updateQty() {
		double d = 0.0;
		// Sums the weights of all listed items; an empty list gives 0.
		for (int i = 0; i < arrItem.size(); i += 1) d += arrItem.get(i).qty;
		
		// Writing the field rather than qty lets the text watcher round, store and flag the new
		// total and refresh the difference.
		etActQty.setText(GM.formatQty(d, 3));
	}
	public void onEdit(String barCode) {
		// An empty or null barCode means manual entry through the numpad; anything else is treated
		// as scanner input.
		if (TextUtils.isEmpty(barCode)) {
			// initialize numpad before 1st ever show
			if (numPad == null) {
				// The numpad is built once and reused along with its OK listener; its qty is
				// zeroed before each show.
				numPad = new DlgNumpad(getContext(), null, 3);
				numPad.prod = prod;

				numPad.okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DlgNumpad dlg = (DlgNumpad)dialog;
						// Confirming a zero entry adds no row.
						if (dlg.qty != 0) {
							((EanAdapter)lvItem.getAdapter()).add(new BarcodeData("", dlg.qty));
							updateQty();
						}
					} };
			}
			// launch numpad
			numPad.qty = 0; numPad.show();
		} else {
			// scanner
			
			// decode and add
			EAN.update(barCode);
			
			// check EAN = selected product
			if (TextUtils.isEmpty(prodEAN)) 
				prodEAN = EAN.eanCode;
			else {
				// The comparison ignores case; a scan of a different product is rejected and not
				// added, which keeps the list to a single product.
				if (prodEAN.compareToIgnoreCase(EAN.eanCode) != 0) {
					GM.ShowError(getContext(), R.string.errScanDiffProd);
					return;
				}
			}
			
			((EanAdapter)lvItem.getAdapter()).add(new BarcodeData(EAN.eanCode, EAN.eanWeight));
			updateQty();
		}
	}
}
