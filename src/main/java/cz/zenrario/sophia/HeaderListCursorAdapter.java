/*
 * Binds database cursor rows to the multi-column row layout of a HeaderList. newView inflates a
 * row and tags it with its column TextViews. bindView then fills each column from the cursor
 * column named by the column mapping, formatted by type. When the cursor lacks that column, the
 * text comes from the HeaderList's value callback instead. Row color comes from the optional color
 * callback, as in the array adapter.
 */
package cz.zenrario.sophia;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class HeaderListCursorAdapter extends CursorAdapter
{
	private HeaderList mList = null;
	private View.OnClickListener mClickListener = null;
	private Context mContext;
	
	/**
	 * The two-argument CursorAdapter constructor is deprecated; the annotation only hides that
	 * warning.
	 */
	@SuppressWarnings("deprecation")
	public HeaderListCursorAdapter(Context context, Cursor c, HeaderList list, View.OnClickListener clickListener)
	{
		super(context, c);
		mContext = context;
		mList = list;
		mClickListener = clickListener;
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		try {
			// An exception while swapping the cursor is passed to GM.ShowError with this context
			// instead of propagating to the caller.
			super.changeCursor(cursor);
		} catch (Exception ex) {
			GM.ShowError(mContext, ex, "Changing cursor failed!");
		}
	}

	/** 
	 * Makes a new view to hold the data pointed to by cursor.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		// inflate view
		ArrayList<TextView> arrColView = new ArrayList<TextView>();
		View v = mList.shownColumns.inflate(context, false, mClickListener, arrColView);
		if (v != null)
			v.setTag(arrColView);
		
		return v;
	}
	
	/**
	 * Bind an existing view to the data pointed to by cursor
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		Object o = view.getTag();
		if (o instanceof ArrayList<?>) {
			// color
			int color = -1;
			if (mList.getColorListener != null)
				color = mList.getColorListener.onGetColor(cursor); 
			// hodnoty sloupcu
			ArrayList<TextView> arrColView = (ArrayList<TextView>)o;
			for (int i = 0; i < arrColView.size(); i++) {
				TextView tv = arrColView.get(i);
				if (tv.getTag() instanceof Column) {
					ColumnMapping colm = ((Column)tv.getTag()).mapping;
					String s;
					
					if (mList.getColorListener != null) {
						if (color != 0)
							tv.setTextColor(color);
						else
							tv.setTextColor(((Column)tv.getTag()).textColor);
					}
					
					// getColumnIndex returns -1 for a name the cursor lacks, which selects the
					// callback path; without a callback that column is left untouched.
					int colIdx = cursor.getColumnIndex(colm.dbName);
					if (colIdx < 0) {
						// compute value on the fly
						if (mList.getColValueListener == null)
							continue;
						s = mList.getColValueListener.onGetValue(tv, cursor, colm);
					} else {
						// get value from cursor
						switch (colm.type) {
						case ColumnMapping.TYPE_REAL:
							// A SQL NULL real shows as an empty string, not a formatted zero.
							s = cursor.isNull(colIdx) ? "" : GM.formatQty(cursor.getDouble(colIdx));
							break;
							
						case ColumnMapping.TYPE_DATETIME:
							s = DBase.timeToString(cursor, colIdx);
							break;
							
						default:
							s = cursor.getString(colIdx);
							break;
						}
					}
					tv.setText(s);
				}
			}
		}
	}
}
