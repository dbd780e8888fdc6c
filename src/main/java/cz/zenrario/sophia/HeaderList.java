/*
 * Shows a list with a clickable column header: a 1 dp separator, a header row built from
 * shownColumns, and a ListView, stacked vertically. availColumns, defaultColumns and setupSuffix
 * must be filled before init(). init loads the sort column, sort direction and shown columns from
 * default SharedPreferences, then takes listener roles from the parent object and builds the
 * views. Header clicks change the sort and ask the parent to reload data. The header context menu
 * swaps the mapping a column shows, or opens the column setup dialog. Every rebuild takes the
 * current cursor or list from the old adapter and gives it to the new ListView.
 */
package cz.zenrario.sophia;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HeaderList extends LinearLayout implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {

	/**
	 * Holds a displayNameId; it is matched against availColumns and also looked up as a view id in
	 * the header.
	 */
	public int sortColId = 0;
	public boolean sortAsc = true;
	public ArrayList<ColumnMapping> availColumns = new ArrayList<ColumnMapping>();
	public Row defaultColumns = new Row();
	public Row shownColumns = new Row();
	/**
	 * Appended to the preference keys, so lists under the same parent class keep separate settings
	 * when their suffixes differ.
	 */
	public String setupSuffix = "";
	private String setupName = null;
	/**
	 * Kept so that the no-argument updateContent can rebuild with the same parent.
	 */
	private Object listParent = null;
	
	private View header = null;
	private ListView list = null;
	OnHeaderListUpdateDataListener updateDataListener = null;
	OnHeaderListGetValueListener getColValueListener = null;
	OnHeaderListGetColorListener getColorListener = null;

    public HeaderList(Context context) {
        super(context);
		setOrientation(LinearLayout.VERTICAL);
	}
	
    public HeaderList(Context context, AttributeSet attr) {
        super(context, attr);
		setOrientation(LinearLayout.VERTICAL);
	}
	
	public void init() {
		init(null);
	}
	
	public void init(Object parent) {
		if (parent==null) parent = getContext(); 

		SharedPreferences setup = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);
		// Keys take the form prefix + parent class simple name + suffix; for example, parent class
		// Foo with suffix "A" gives "SortColFooA", "SortAscFooA" and "ShownColFooA". The current
		// field values act as defaults.
		setupName = parent.getClass().getSimpleName();
		listParent = parent;
		String className = setupName + setupSuffix;

		sortColId = setup.getInt("SortCol" + className, sortColId);
		sortAsc = setup.getBoolean("SortAsc" + className, sortAsc);

		String s = setup.getString("ShownCol" + className, "");
		// Falls back when nothing is saved, when parsing fails, or when the parsed row is empty.
		// This assigns the defaultColumns object itself, so later edits to shownColumns' columns
		// reach defaultColumns too.
		if (s==null || s.length()==0 || !shownColumns.parse(s, availColumns) || shownColumns.size()==0) {
			shownColumns = defaultColumns;
		}

		// The parent may implement any subset of the three listener interfaces; unimplemented ones
		// stay null.
		if (parent instanceof OnHeaderListUpdateDataListener) {
			updateDataListener = (OnHeaderListUpdateDataListener)parent;
		}
		if (parent instanceof OnHeaderListGetValueListener) {
			getColValueListener = (OnHeaderListGetValueListener)parent;
		}
		if (parent instanceof OnHeaderListGetColorListener) {
			getColorListener = (OnHeaderListGetColorListener)parent;
		}

		updateContent(parent);
	}

	private void savePreferences(boolean inclColumns) {
		String className = setupName + setupSuffix;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CoApp.instance).edit();
		// Columns are written only after setup or a column swap; a header click saves only the
		// sort settings.
		if (inclColumns) editor.putString("ShownCol" + className, shownColumns.toString());
		editor
			.putInt("SortCol" + className, sortColId)
			.putBoolean("SortAsc" + className, sortAsc)
			.commit();
	}

	private void updateContent() {
		updateContent(listParent);
	}

	public void updateContent(Object parent) {
		if (parent==null) parent = getContext(); 
		// The data is taken before removeAllViews drops the old ListView, so it survives the
		// rebuild.
		Object prevData = getData();

		removeAllViews();

		//Separator
		View sep = new View(getContext());
		Resources res = getContext().getResources();
		sep.setBackgroundColor(res.getColor(R.color.separator));
		int pxHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics());
		addView(sep, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, pxHeight)); 
		
		//Header
		ArrayList<TextView> arrColView = new ArrayList<TextView>();
		// In the layout editor, no click handler is attached to the header.
		header = shownColumns.inflate(getContext(), true, isInEditMode() ? null : onHdrClick, arrColView);
		if (header!=null) {
			TextView tvSort = (TextView)header.findViewById(sortColId);
			// If the saved sort column is not in the header, findViewById returns null and the
			// sort moves to the first shown column, ascending.
			if (!(tvSort instanceof TextView) && shownColumns.size()>0) {
				sortColId = shownColumns.get(0).mapping.displayNameId;
				sortAsc = true;
				tvSort = (TextView)header.findViewById(sortColId);
			}
			updateHeaderView(tvSort);

			if (!isInEditMode()) {
				for(TextView tv : arrColView) {
					tv.setOnCreateContextMenuListener(this);
				}
			}
			addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		//List
		list = new ListView(getContext());
		list.setFastScrollEnabled(true);
		// The item-click, context-menu and long-click listeners are attached only if the parent
		// implements them.
		if (parent instanceof ListView.OnItemClickListener) list.setOnItemClickListener((ListView.OnItemClickListener)parent);
		if (parent instanceof View.OnCreateContextMenuListener) list.setOnCreateContextMenuListener((View.OnCreateContextMenuListener)parent);
		if (parent instanceof ListView.OnItemLongClickListener) list.setOnItemLongClickListener((ListView.OnItemLongClickListener)parent);
		addView(list, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		//Update data
		setData(prevData);
		// Reload is requested only on a rebuild that had data, not on the first build with an
		// empty list.
		if (prevData!=null && updateDataListener!=null) updateDataListener.onUpdateData();
	}

	private OnClickListener onHdrClick = new OnClickListener() {
		public void onClick(View v) {
			if (v.getTag() instanceof ColumnMapping) {
				ColumnMapping mapping = (ColumnMapping)v.getTag();
				// Columns with no dbName cannot be sorted, so clicks on them are ignored.
				if (!TextUtils.isEmpty(mapping.dbName)) {
					if (sortColId==mapping.displayNameId) {
						sortAsc = sortAsc ? false : true;
					} else {
						// The previous header is looked up before sortColId changes and refreshed
						// after, which removes its arrow.
						TextView prevSortTv = (TextView)header.findViewById(sortColId);
						sortColId = mapping.displayNameId;
						sortAsc = true;
						updateHeaderView(prevSortTv);
					}
					updateHeaderView((TextView)v);
					if (updateDataListener!=null) updateDataListener.onUpdateData();
					savePreferences(false);
				}
			}
		}
	};

	private void updateHeaderView(TextView tv) {
		if (tv instanceof TextView && tv.getTag() instanceof ColumnMapping) {
			ColumnMapping mapping = (ColumnMapping)tv.getTag();
			CharSequence s = getContext().getString(mapping.displayNameId);
			if (sortColId==mapping.displayNameId && !TextUtils.isEmpty(mapping.dbName)) {
				// Sorted column title gets a prefix, for example "▲ Name" for ascending and "▼
				// Name" for descending.
				s = (sortAsc ? "\u25B2" : "\u25BC") + " " + s;
			}
			tv.setText(s);
		}
	}

	public void showSort(boolean bShow) {
		// true restores the arrow on the sort column; false shows its plain title.
		TextView tvSort = (TextView)header.findViewById(sortColId);
		if (bShow) {
			updateHeaderView(tvSort);
		} else {
			if (tvSort instanceof TextView && tvSort.getTag() instanceof ColumnMapping) {
				ColumnMapping mapping = (ColumnMapping)tvSort.getTag();
				tvSort.setText(getContext().getString(mapping.displayNameId));
			}
		}
	}
	
	public void setupHeader() {
		// The listener runs only when the dialog marks itself modified (see HeaderDialog.onOK); it
		// then adopts the chosen columns, rebuilds and saves them.
		DlgSetupHeader dlg = new DlgSetupHeader(getContext(), this);
		dlg.okListener = new HeaderDialog.OKListener() {
			public boolean onOK() {
				shownColumns = dlg.hdrColumns;
				updateContent();
				savePreferences(true);
				return true;
			}
		};
		dlg.show();
	}
	
	/**
	 * Remembers which header opened the menu, since onMenuItemClick does not receive that view.
	 */
	private int contextMenuColId = 0;

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		new MenuInflater(getContext()).inflate(R.menu.listhdr, menu);
		contextMenuColId = 0;
		if (v.getTag() instanceof ColumnMapping) {
			contextMenuColId = ((ColumnMapping)v.getTag()).displayNameId;
		}
		
		for (int i = 0; i<menu.size(); i++) {
			menu.getItem(i).setOnMenuItemClickListener(this);
		}
		for(ColumnMapping col : availColumns) {
			// One checkable item for each available column, with the column's displayNameId as
			// both item id and title. The column that opened the menu is checked.
			MenuItem mi = menu.add(R.id.mgrpCurColumn, col.displayNameId, menu.size(), col.displayNameId);
			mi.setCheckable(true);
			if (contextMenuColId == col.displayNameId) mi.setChecked(true);
			mi.setOnMenuItemClickListener(this);
		}
	};

	/**
	 * mnuSetupHdr opens the setup dialog; any other item id is taken as a column choice.
	 */
	public boolean onMenuItemClick(MenuItem mi) {
        switch (mi.getItemId()) {
        case R.id.mnuSetupHdr:
			setupHeader();
			break;
		default:
			ColumnMapping newMapping = null;
			ColumnMapping prevMapping = null;
			int newColId = mi.getItemId();
			// If the chosen column is the one already shown there, only newMapping is set;
			// prevMapping stays null and nothing changes.
			for(ColumnMapping c : availColumns) {
				if (c.displayNameId==newColId) {
					newMapping = c;
				} else if (c.displayNameId==contextMenuColId) {
					prevMapping = c;
				}
				if (newMapping != null && prevMapping != null) break;
			}
			
			// Swaps mappings so no mapping is shown twice. For example, with columns [A, B],
			// choosing B on A's header gives [B, A]. The sort then moves to the newly shown
			// mapping.
			if (newMapping != prevMapping && newMapping != null && prevMapping != null) {
				Column curCol = shownColumns.findColumnWithMapping(prevMapping);
				if (curCol!=null) {
					Column prevCol = shownColumns.findColumnWithMapping(newMapping);
					if (prevCol!=null) prevCol.mapping = prevMapping;  
				}
				curCol.mapping = newMapping;
				sortColId = newMapping.displayNameId;
				updateContent();
				savePreferences(true);
			}
			break;
        }
		return true;
    }

	public ListView getListView() {
		return list;
	}
	
	/**
	 * Returns the sort column only when it is text or integer; otherwise, or with no match,
	 * returns null.
	 */
	public ColumnMapping getSearchColumn() {
		for(ColumnMapping c : availColumns) {
			if (c.displayNameId==sortColId) {
				if (c.type==ColumnMapping.TYPE_TEXT || c.type==ColumnMapping.TYPE_INT) {
					return c;
				} else {
					break;
				}
			}
		}
		return null;
	}
	
	/**
	 * For example, dbName "name" with sortAsc false gives "name DESC". An unknown column or an
	 * empty dbName gives "".
	 */
	public String getSqlSort() {
		String s = "";
		for(ColumnMapping c : availColumns) {
			if (c.displayNameId==sortColId) {
				if (c.dbName != null && c.dbName.length()>0) {
					s = c.dbName;
					s += sortAsc ? " ASC" : " DESC";
				}
				break;
			}
		}
		return s;
	}

	/**
	 * Only the two HeaderList adapter types are recognised; any other adapter, or no list, gives
	 * null.
	 */
	public Object getData() {
		Object data = null;
		if (list != null) {
			if (list.getAdapter() instanceof HeaderListCursorAdapter) {
				HeaderListCursorAdapter adapter = (HeaderListCursorAdapter)list.getAdapter();
				data = adapter.getCursor();
			} else if (list.getAdapter() instanceof HeaderListArrayAdapter) {
				HeaderListArrayAdapter adapter = (HeaderListArrayAdapter)list.getAdapter();
				data = adapter.getArrayData();
			}
		}
		return data;
	}
	
	public void setData(Object data) {
		// A null data argument leaves the current adapter as it is.
		if (list != null && data != null) {
			try {
				if (data instanceof Cursor) {
					HeaderListCursorAdapter adapter = null;
					// An existing cursor adapter is reused through changeCursor; a List always
					// gets a new adapter.
					if (list.getAdapter() instanceof HeaderListCursorAdapter) adapter = (HeaderListCursorAdapter)list.getAdapter();
					if (adapter==null) {
						adapter = new HeaderListCursorAdapter(getContext(), (Cursor)data, this, null);
						list.setAdapter(adapter);
					} else {
						adapter.changeCursor((Cursor)data);
					}
				} else if (data instanceof List) {
					HeaderListArrayAdapter adapter = new HeaderListArrayAdapter(getContext(), (List)data, this, null);
					list.setAdapter(adapter);
				}				
			} catch (Exception ex) {
				// Failures are shown to the user and not thrown to the caller.
				GM.ShowError(getContext(), ex, "Setting list data failed!");
			}
		}
	}
	
	public Cursor getCursor() {
		Cursor c = null;
		if (list != null) {
			if (list.getAdapter() instanceof HeaderListCursorAdapter) {
				HeaderListCursorAdapter adapter = (HeaderListCursorAdapter)list.getAdapter();
				c = adapter.getCursor();
			}
		}
		return c;
	}
	
	/**
	 * Cursor-only form of setData: it reuses a cursor adapter if one is present and otherwise
	 * installs a new one.
	 */
	public void setCursor(Cursor c) {
		if (list != null && c != null) {
			try {
				HeaderListCursorAdapter adapter = null;
				if (list.getAdapter() instanceof HeaderListCursorAdapter) adapter = (HeaderListCursorAdapter)list.getAdapter();
				if (adapter==null) {
					adapter = new HeaderListCursorAdapter(getContext(), c, this, null);
					list.setAdapter(adapter);
				} else {
					adapter.changeCursor(c);
				}
			} catch (Exception ex) {
				GM.ShowError(getContext(), ex, "Setting cursor failed!");
			}
		}
	}
}
