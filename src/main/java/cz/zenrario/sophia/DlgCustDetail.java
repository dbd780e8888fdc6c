/*
 * Shows one customer in a three-tab dialog: the delivery customer's address and figures, the
 * invoicing customer's address and figures, and a list of that customer's debt documents. onCreate
 * loads the customer, and a second Customer when accntID points elsewhere. It then opens a
 * CustDebtDoc cursor that the list adapter reads and onStop closes, and fills both tables through
 * createTableRow. The chosen tab is kept in a static field, so the next dialog opens on the same
 * tab.
 */
package cz.zenrario.sophia;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

public class DlgCustDetail extends Dialog { 

	/**
	 * Static, so it outlives the dialog: each new instance starts on the tab last chosen in any
	 * earlier one; the tab listener writes it and onCreate clamps it to the tab range.
	 */
	private static int lastTab = 0;
	
	private LayoutInflater mInflater = null;
	private TabHost tabHost = null;
	private FrameLayout tabContent = null;
	private int custId = -1;
	/**
	 * Cursor handed to the debt list adapter; it must stay open while the list is shown and is
	 * closed in onStop.
	 */
	private Cursor setDebt = null;
	/**
	 * Largest tab content size seen so far, applied as a minimum so that switching tabs does not
	 * shrink the dialog.
	 */
	private int prevHeight = 0;
	private int prevWidth = 0;
	
	public DlgCustDetail(Context context, int custId) {
		super(context);
		mInflater = getLayoutInflater();
		this.custId = custId;
	}
	
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// The window has no system title bar, so the text also goes to the layout's tvTitle; the
		// null check covers calls made before that layout is set.
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		if (tvTitle != null) { tvTitle.setText(title); }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stays null when the customer was invalid or the query failed.
		if (setDebt != null) { setDebt.close();  }
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; the title is shown by tvTitle through the setTitle
		// override instead.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.custdetail);
		Customer addr = new Customer(), addrFakt = new Customer();
		try {
			// When accntID equals the customer's own id, addrFakt becomes the same object and both
			// address tabs show the same data; otherwise a second load fetches the accounting
			// customer.
			addr.load(custId);
			// odberatel ziskan a inicializovan
			if (!addr.isValid()) {
				// An invalid id ends the dialog at once, before any view is filled.
				GM.ShowError(getContext(), "Internal ERROR: detail required for unknown customer!");
				dismiss(); return;
			} else if (addr.id == addr.accntID) {
				// ucetni = prijemce
				addrFakt = addr;
			} else {
				// dohledame si ucetni
				addrFakt.load(addr.accntID);
			}
			// naplnit seznam dluhu
			String sql = String.format("SELECT 0 as _id, * FROM CustDebtDoc WHERE custID = %d ORDER BY dueDT, docNo", custId);
			// The constant 0 as _id supplies the _id column that SimpleCursorAdapter requires, so
			// every row gets the same id; rows are ordered by due date, then by document number.
			setDebt = DBase.db.rawQuery(sql, null);
		} catch (Exception ex) {
			// The error is shown, but the dialog is still built from whatever was loaded so far.
			GM.ShowError(getContext(), ex, R.string.errDbRead);
		}
		
		this.setTitle(String.format("%s\n%s", addr.name, addr.name2));
		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		//to find the actual width and height of the tab content we will add a listener to the tabhost
		tabContent = (FrameLayout)findViewById(android.R.id.tabcontent);
		// setup() is required before addTab when the TabHost is looked up by id rather than hosted
		// by a TabActivity.
		tabHost.setup();
		// Every tab gets an empty tag, so tabs are told apart only by index, which is why the
		// listener reads getCurrentTab instead of tabId.
		tabHost.addTab(tabHost.newTabSpec("").setContent(R.id.tab1).setIndicator(getContext().getString(R.string.labelAddrDeliv)));
		tabHost.addTab(tabHost.newTabSpec("").setContent(R.id.tab2).setIndicator(getContext().getString(R.string.labelAddrInv)));
		tabHost.addTab(tabHost.newTabSpec("").setContent(R.id.tab3).setIndicator(getContext().getString(R.string.labelDebtDoc)));
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			public void onTabChanged (String tabId) {
				//make the tab content to the width of the previous tab. 
				int i = tabContent.getHeight();
				// Example: the first tab is 400 px tall and the next needs 250; 250 < 400, so the
				// minimum is set to 400 and the frame keeps its height.
				if (i < prevHeight) { tabContent.setMinimumHeight(prevHeight); } else { prevHeight = i; }
				i = tabContent.getWidth();
				if (i < prevWidth) { tabContent.setMinimumWidth(prevWidth); } else { prevWidth = i; }
				lastTab = tabHost.getCurrentTab();
			}
		});
		// The listener is attached first, so restoring a non-zero tab already runs through it.
		if (lastTab < 0 || lastTab >= tabHost.getTabWidget().getTabCount()) { lastTab = 0; }
		tabHost.setCurrentTab(lastTab);
	
		final TableLayout table = (TableLayout)findViewById(R.id.tab1table);
		table.addView(createTableRow(R.string.labelCustNo, String.format("%d", addr.id)));
		table.addView(createTableRow(R.string.labelStreet, addr.street));
		table.addView(createTableRow(R.string.labelCity, addr.city));
		table.addView(createTableRow(R.string.labelZip, addr.ZIP));
		table.addView(createTableRow(R.string.labelICO, addr.ICO));
		table.addView(createTableRow(R.string.labelDIC, addr.DIC));
		table.addView(createTableRow(R.string.labelDueDays, String.format("%d", addr.dueDays)));
		// Blank row separates the address data from the money figures.
		table.addView(createTableRow("", ""));
		table.addView(createTableRow(R.string.labelDebet, GM.formatQty(addr.debet)));
		table.addView(createTableRow(R.string.labelRevLastYear, GM.formatQty(addr.revenueLastY)));
		table.addView(createTableRow(R.string.labelRevThisYear, GM.formatQty(addr.revenueThisY)));
		table.addView(createTableRow(R.string.labelRevLastMonth, GM.formatQty(addr.revenueLastM)));
		// Only levels 0 to PRICELEVEL_CNT-1 are printed as numbers; for example, -1 shows as " - -
		// ".
		table.addView(createTableRow(R.string.labelPriceLevel, (addr.priceLevel >= 0 && addr.priceLevel < DBase.PRICELEVEL_CNT) ? String.format("%d", addr.priceLevel) : " - - "));

		// addr is reused for the invoicing customer; this table has no price level row.
		addr = addrFakt;
		final TableLayout tableInv = (TableLayout)findViewById(R.id.tab2table);
		tableInv.addView(createTableRow(R.string.labelCustNo, String.format("%d", addr.id)));
		tableInv.addView(createTableRow(R.string.labelStreet, addr.street));
		tableInv.addView(createTableRow(R.string.labelCity, addr.city));
		tableInv.addView(createTableRow(R.string.labelZip, addr.ZIP));
		tableInv.addView(createTableRow(R.string.labelICO, addr.ICO));
		tableInv.addView(createTableRow(R.string.labelDIC, addr.DIC));
		tableInv.addView(createTableRow(R.string.labelDueDays, String.format("%d", addr.dueDays)));
		tableInv.addView(createTableRow("", ""));
		tableInv.addView(createTableRow(R.string.labelDebet, GM.formatQty(addr.debet)));
		tableInv.addView(createTableRow(R.string.labelRevLastYear, GM.formatQty(addr.revenueLastY)));
		tableInv.addView(createTableRow(R.string.labelRevThisYear, GM.formatQty(addr.revenueThisY)));
		tableInv.addView(createTableRow(R.string.labelRevLastMonth, GM.formatQty(addr.revenueLastM)));
		
		// podbarvit hlavicku
		findViewById(R.id.listHeader).setBackgroundResource(R.color.tablerow);
		((TextView)findViewById(R.id.colDocNo)).setTextColor(Color.BLACK);
		((TextView)findViewById(R.id.colDtCreate)).setTextColor(Color.BLACK);
		((TextView)findViewById(R.id.colTotPrice)).setTextColor(Color.BLACK);
		((TextView)findViewById(R.id.colDtDue)).setTextColor(Color.BLACK);
		((TextView)findViewById(R.id.colToPay)).setTextColor(Color.BLACK);
		((TextView)findViewById(R.id.colDtPay)).setTextColor(Color.BLACK);
		final ListView lvDebts = (ListView)findViewById(R.id.tab3list); 
		String[] colData = new String[] { "docNo", "createDT", "totprice", "dueDT", "paied", "payDT" };
		int[] colItems = new int[] { R.id.colDocNo, R.id.colDtCreate, R.id.colTotPrice, R.id.colDtDue, R.id.colToPay, R.id.colDtPay };
		// colData and colItems pair up by position, and DocDebtBinder formats each cell.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getContext(), R.layout.rowdebtdoc, setDebt, colData, colItems);
		adapter.setViewBinder(new DocDebtBinder());
		lvDebts.setAdapter(adapter);
	}

	protected View createTableRow(int labelId, String value) {
		// Resolves the label resource, then builds the row through the String overload.
		return createTableRow(getContext().getString(labelId), value); 
	}
	
	protected View createTableRow(String label, String value) {
		// Inflated without a parent, so the row's root layout params are dropped and the table
		// supplies its own when the row is added.
		View v = mInflater.inflate(R.layout.rowtable, null);
		((TextView)(v.findViewById(R.id.tvLabel))).setText(label);
		((TextView)(v.findViewById(R.id.tvValue))).setText(value);
		return v;
	}
	
}
