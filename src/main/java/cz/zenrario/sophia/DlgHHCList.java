/*
 * Dialog managing the list of available HHC entries loaded through Setup.loadAvailHHC, shown as a
 * two-column HeaderList of names and color swatches. Tapping a row opens a context menu to edit,
 * add or delete, and the neutral button also adds. Adding and editing go through DlgHHC, whose
 * callback updates arrHHC, sets bModified and refreshes the adapter. OK saves through
 * Setup.saveAvailHHC and calls okListener only when something changed; otherwise it just closes.
 */
package cz.zenrario.sophia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/*
 * Správa dostupných verzí HHC
 */
public class DlgHHCList extends AlertDialog implements OnHeaderListGetValueListener, AdapterView.OnItemClickListener {
	protected DlgHHCList(Context context, OnClickListener okListener) {
		super(context);
		this.okListener = okListener;
		setTitle(R.string.titleAvailHHC);
        setIcon(R.drawable.ic_dialog_option);

        // Inicializace seznamu
        final Context ctx = context;
        list = new HeaderList(getContext());
		list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		list.setPadding(0, 0, 0, GM.spToPx(10, dm));
        setView(list);
        ColumnMapping cm1 = new ColumnMapping("", 0, R.string.labelHHC);
        ColumnMapping cm2 = new ColumnMapping("", 0, R.string.labelTextColor);
        list.availColumns.add(cm1);
        list.availColumns.add(cm2);
        list.defaultColumns.add(new Column(cm1, -2, Gravity.LEFT | Gravity.CENTER_VERTICAL, 26, 0));
        list.defaultColumns.add(new Column(cm2, 200, Gravity.RIGHT, 26, 0));
		list.init(this);
		
        arrHHC = Setup.loadAvailHHC(getContext());       
        list.setData(arrHHC);
        
        // Inicializace tlačítek
        setButton(BUTTON_POSITIVE, ctx.getString(R.string.labelOk), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
        });

        setButton(BUTTON_NEUTRAL, ctx.getString(R.string.mnuAdd), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
        });
}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Musí být první !!!
		super.onCreate(savedInstanceState);
		
		// Předefinování akce tlačítek
	    getButton(BUTTON_POSITIVE).setOnClickListener(onBtnClick);
	    getButton(BUTTON_NEUTRAL).setTextColor(Color.BLUE); // Tlačítko přidání zvýrazníme
	    getButton(BUTTON_NEUTRAL).setOnClickListener(onBtnClick);
	}
	
    @Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Tapping a row opens the same context menu as a long press, for that row.
		list.getListView().showContextMenuForChild(v);
	}

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = new MenuInflater(getContext());
		inflater.inflate(R.menu.list, menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		AdapterView.AdapterContextMenuInfo	mi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId()) {
			case R.id.mnuEdit:
				// The position is checked against arrHHC so it cannot index past the list.
				if (mi.position>=0 && mi.position<arrHHC.size())
					editHHC(arrHHC.get(mi.position));
				break;
			case R.id.mnuAdd:
				editHHC(null);
				break;
			case R.id.mnuDelete:
				if (mi.position>=0 && mi.position<arrHHC.size()) {
					// Deleting changes only the in-memory list; nothing is saved until OK.
					arrHHC.remove(mi.position);
		    		bModified = true;
		    		((HeaderListArrayAdapter)list.getListView().getAdapter()).notifyDataSetChanged();
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public String onGetValue(TextView view, Object data, ColumnMapping col) {
		String		name = "";
		SpinnerInt	si = (SpinnerInt)data;
		
		switch (col.displayNameId) {
			case R.string.labelHHC:
				name = si.name;
				break;
			case R.string.labelTextColor:
				// The color column returns an empty string and paints the cell background with the
				// stored color, so the cell shows as a swatch.
				view.setBackgroundColor(si.value);
				break;
		}
		return name;
	}
	
	public ArrayList<SpinnerInt> arrHHC;

	private HeaderList list;
	/**
	 * Set by delete, add or edit and never reset; it decides both whether OK saves and whether
	 * okListener is called.
	 */
	private boolean	bModified = false;
	
	private DialogInterface.OnClickListener okListener = null;
	private View.OnClickListener onBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	    	if (v==getButton(BUTTON_NEUTRAL)) 
	    		editHHC(null);
	    	else if (v==getButton(BUTTON_POSITIVE)) {
    			if (bModified)
    				Setup.saveAvailHHC(arrHHC);
    			dismiss();
    			if (bModified && okListener != null)
    				okListener.onClick(DlgHHCList.this, DialogInterface.BUTTON_POSITIVE);
	    	}
		}
	};
	
	/*
	 * Editor hodnot dialogu
	 */
	private void editHHC(SpinnerInt hhcData) {
		DlgHHC dlg = new DlgHHC(getContext(), hhcData, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// U editace položku neřeším, stačí jen zapnout refresh data
				if (hhcData == null) {
					// Pro přidání položku musím dostat na správné místo v seznamu
					DlgHHC dlg = (DlgHHC)dialog;
					boolean	bFound = false;
					// The new entry is placed before the first name that is greater ignoring case,
					// so with "alpha","gamma" the entry "Beta" goes to index 1.
					for (int i=0; i<arrHHC.size(); i++) {
						SpinnerInt si = arrHHC.get(i);
						// A name equal ignoring case only takes the new color: adding "ALPHA"
						// recolors "alpha" and keeps its spelling.
						if (si.name.compareToIgnoreCase(dlg.data.name)==0) {
							// Jméno stejné, tak jen změním hodnotu
							si.value = dlg.data.value;
							bFound = true;
							break;
						} else if (si.name.compareToIgnoreCase(dlg.data.name)>0) {
							// Našel jsem vyšší jméno, tady vložím novou položku
							arrHHC.add(i, dlg.data);
							bFound = true;
							break;
						}
					}
					// Appended when every existing name is lower or the list is empty.
					if (!bFound) 
						arrHHC.add(dlg.data);
				}
	    		bModified = true;
	    		((HeaderListArrayAdapter)list.getListView().getAdapter()).notifyDataSetChanged();
			}
		});
		dlg.show();
	}
}
