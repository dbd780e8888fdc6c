/*
 * Shows BarcodeData entries as two-column rows of code and quantity, reusing recycled rows through
 * a ViewHolder kept in the row tag.
 */
package cz.zenrario.sophia;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class EanAdapter extends ArrayAdapter<BarcodeData>
{
	private final Context context;
	private final ArrayList<BarcodeData> arrData;
	private final boolean smallDisplay;

	/**
	 * The list is the same one passed to ArrayAdapter, so getView reads the entries the adapter
	 * counts.
	 */
	public EanAdapter(Context context, ArrayList<BarcodeData> arrData, boolean smallDisplay)
	{    
		super(context, R.layout.rowlistitem_2col, arrData);
		this.context = context;
		this.arrData = arrData;
		this.smallDisplay = smallDisplay;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		
		if (convertView == null) 
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.rowlistitem_2col, null);
			holder = new ViewHolder();
			holder.tvEan = (TextView)convertView.findViewById(R.id.col1);
			holder.tvQty = (TextView)convertView.findViewById(R.id.col2);
			// Text size is set only when a row is first inflated: 20sp on small displays and 22sp
			// otherwise.
			holder.tvEan.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallDisplay ? 20 : 22);
			holder.tvQty.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallDisplay ? 20 : 22);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder)convertView.getTag();
		
		BarcodeData data = arrData.get(position); 
		holder.tvEan.setText(data.ean);
		// The quantity is formatted by GM.formatQty with 3 as the second argument.
		holder.tvQty.setText(GM.formatQty(data.qty,3));

		return convertView;
	}

	static class ViewHolder 
	{
		public TextView tvEan;
		public TextView tvQty;
	}
}
