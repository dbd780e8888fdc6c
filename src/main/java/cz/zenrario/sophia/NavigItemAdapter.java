/*
 * Shows the children of one NavigItem as icon-and-text rows sized by NavigActivity.navigSize. The
 * children list is handed to the superclass as its data. getView reads each row from
 * curItem.arrSubItem by position and uses a ViewHolder to skip view lookups on recycled rows.
 */
package cz.zenrario.sophia;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class NavigItemAdapter extends ArrayAdapter<NavigItem>{
	private final Activity context;
	public NavigItem curItem;

	public NavigItemAdapter(Activity context, NavigItem curNavig) {
		super(context, R.layout.navig_listitem, curNavig.arrSubItem);
		this.context = context;
		curItem = curNavig;
	}
	
	public NavigItem GetCurItem() {
		return curItem;
	}
	
	static class ViewHolder {
		ImageView viewIcon;
		TextView viewText;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			view = inflater.inflate(R.layout.navig_listitem, null, true);
			holder = new ViewHolder();
			holder.viewIcon = (ImageView) view.findViewById(R.id.colIcon);
			holder.viewText = (TextView) view.findViewById(R.id.colText);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		NavigItem ni = curItem.arrSubItem.get(position);

		// Icon ids of 0 or below clear the image, so a recycled row does not keep an old icon.
		if (ni.iconId > 0)
			holder.viewIcon.setImageResource(ni.iconId);
		else
			holder.viewIcon.setImageDrawable(null);
		
		ViewGroup.LayoutParams lp = holder.viewIcon.getLayoutParams();
		// The icon side is navigSize × 3 / 2 + 2 sp in integer math: Medium 26 gives 41 sp and
		// Large 44 gives 68 sp.
		if (lp != null)
			lp.width = lp.height = 
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, NavigActivity.navigSize * 3 / 2 + 2, getContext().getResources().getDisplayMetrics());
		
		holder.viewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, NavigActivity.navigSize);
		// The item's id is used as a string resource id for the label.
		holder.viewText.setText(getContext().getString(ni.id));

		return view;
	}
}
