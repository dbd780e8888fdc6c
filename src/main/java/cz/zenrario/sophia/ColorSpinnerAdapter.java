/*
 * Offers a fixed palette of sixteen ARGB colours, the first taken from the title background colour
 * resource, and draws each as a full-width band 32 dp high. getItem returns the Integer colour and
 * getItemId the position. BaseAdapter's getDropDownView falls back to getView, so the drop-down
 * shows the same bands.
 */
package cz.zenrario.sophia;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

/*
 * Spinner of colours: the items are Integer ARGB values, each shown as a swatch
 */
class ColorSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
	private final Context context;
	private final Integer[] arrColor;

	public ColorSpinnerAdapter(Context context) {
		this.context = context;
		arrColor = new Integer[] { context.getResources().getColor(R.color.title_bkgnd), Color.WHITE, 0xFFFFFFC0,
				Color.BLACK, Color.GRAY, Color.LTGRAY, Color.RED, 0xFF800000, Color.GREEN, 0xFF008000,
				Color.BLUE, 0xFF000080, Color.YELLOW, Color.CYAN, Color.MAGENTA, 0xFFFF8000 };
	}

	public int getCount() { return arrColor.length; }
	public Object getItem(int position) { return arrColor[position]; }
	public long getItemId(int position) { return position; }

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView : new View(context);
		// Converts 32 dp to pixels for the screen, e.g. 64 px at a density of 2.
		int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, context.getResources().getDisplayMetrics());
		v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
		v.setBackgroundColor(arrColor[position]);
		return v;
	}
}
