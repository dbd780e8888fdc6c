/*
 * Binds a list of in-memory items to multi-column rows for a HeaderList. Row views come from the
 * HeaderList's shownColumns.inflate, which also fills a list of column TextViews that is stored as
 * the row's tag; each TextView's own tag is its Column. On each bind, the HeaderList's value
 * callback supplies every column's text, and the optional color callback supplies the row color.
 */
package cz.zenrario.sophia;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class HeaderListArrayAdapter<T> extends ArrayAdapter<T>
{
	private HeaderList mList = null;
	private View.OnClickListener mClickListener = null;
	private List<T> mData;
	
	public HeaderListArrayAdapter(Context context, List<T> data, HeaderList list, View.OnClickListener clickListener)
	{
		super(context, 0, data);
		mList = list;
		mClickListener = clickListener;
		mData = data;
	}
	
	public List<T> getArrayData()
	{
		return mData;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			ArrayList<TextView> arrColView = new ArrayList<TextView>();
			// inflate fills arrColView, so the list is created first and then tagged onto the view
			// for reuse when the row is recycled.
			convertView = mList.shownColumns.inflate(getContext(), false, mClickListener, arrColView);
			if (convertView != null)
				convertView.setTag(arrColView);
		}
		
		Object o = convertView.getTag();
		// Nothing is bound without a value callback; the cast below relies on inflate putting only
		// TextViews in the list.
		if (o instanceof ArrayList<?> && mList.getColValueListener != null) {
			// selektuj aktualni radek
			T data = getItem(position);
			// color
			int color = -1;
			if (mList.getColorListener != null)
				color = mList.getColorListener.onGetColor(data); 
			// hodnoty sloupcu
			ArrayList<TextView> arrColView = (ArrayList<TextView>)o;
			for (int i = 0; i < arrColView.size(); i++) {
				TextView tv = arrColView.get(i);
				if (tv.getTag() instanceof Column) {
					if (mList.getColorListener != null) {
						// A color of 0 from the callback falls back to the column's own textColor;
						// any other value colors every column of the row.
						if (color != 0)
							tv.setTextColor(color);
						else
							tv.setTextColor(((Column)tv.getTag()).textColor);
					}
					// hodnota
					String s = mList.getColValueListener.onGetValue(tv, data, ((Column)tv.getTag()).mapping);
					tv.setText(s);
				}
			}
		}

        return convertView;
    }
}
