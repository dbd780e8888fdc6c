/*
 * Lists each driver in OrderCheckHdr with the number of its lines not yet checked, under a leading
 * all-drivers row whose count is the sum. Tapping a row asks for confirmation, then starts
 * ActOrderCheck with that row's driverID, which is an empty string for the all-drivers row. A
 * RESULT_OK return reloads the counts.
 */
package cz.zenrario.sophia;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;

public class ActOrderCheckList extends HeaderActivity implements OnHeaderListGetValueListener, AdapterView.OnItemClickListener {

	private HeaderList list = null;
	/**
	 * Backs the list adapter directly; updateData refills it in place and notifies the adapter.
	 */
	private ArrayList<OrderCheckData> arrData = new ArrayList<OrderCheckData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		if (!DBase.isOpen())
			GM.ShowErrorAndFinish(this, R.string.appFinished);
		else {
			//Setup screen layout
			setContent(R.layout.orderchecklist, R.string.cmdOrderCheck);
			list = (HeaderList)findViewById(R.id.hdrList);
			
			// Neither column has a field name; onGetValue picks the text by displayNameId.
			ColumnMapping cmDriverID = new ColumnMapping("", 0, R.string.labelDriverId);
			ColumnMapping cmRestLines = new ColumnMapping("", 0, R.string.labelRestItem);
			list.availColumns.add(cmDriverID);
			list.availColumns.add(cmRestLines);

			list.defaultColumns.add(new Column(
					cmDriverID, -2, Gravity.LEFT, 26, 0)
			);
			list.defaultColumns.add(new Column(
					cmRestLines, 160, Gravity.RIGHT, 26, 0)
			);

			list.init();
			list.setData(arrData);

			updateData();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//Inflate appropriate menu
		getMenuInflater().inflate(R.menu.listoption, menu);
		// Walking from the last item down means removals don't shift items not yet visited. Only
		// the header setup item is kept.
		for (int i=menu.size()-1;i>=0;i--) {
			MenuItem mi = menu.getItem(i);
			if (mi.getItemId() == R.id.mnuSetupHdr) continue;
			menu.removeItem(mi.getItemId());
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean fRet = true;
		int id = item.getItemId();
		if (id == R.id.mnuSetupHdr) {
			//Choose info (columns) to show
			list.setupHeader();
		} else 
			fRet = super.onOptionsItemSelected(item);			
		return fRet;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (position < 0 || position >= arrData.size()) return;
		final OrderCheckData data = arrData.get(position);
		int res = R.string.orderCheckAll;
		if (!TextUtils.isEmpty(data.driverID))
			res = R.string.orderCheckDriver;
		// Builds the question from the start message and either the all label or the driver label
		// with the quoted driver id.
		String s = String.format("%s %s?", getString(R.string.msgStartOrderCheck), 
				TextUtils.isEmpty(data.driverID) ? 
						getString(R.string.orderCheckAll) : String.format("%s '%s'", getString(res), data.driverID));
		GM.ShowQuestion(this, s,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(getApplicationContext(), ActOrderCheck.class);
						i.putExtra("driverID", data.driverID);
						startActivityForResult(i, 0);
					}
				}
				,null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Counts reload only after a saved check; a cancelled one leaves the list as it was.
		if (resultCode != RESULT_OK) 
			return;
		updateData();
	}

	@Override
	public String onGetValue(TextView view, Object data, ColumnMapping col) {
		OrderCheckData o = (OrderCheckData)data;
		String s;
		switch (col.displayNameId) {
		// The driver column shows descr, which equals driverID for driver rows and holds the
		// localized label for the all row.
		case R.string.labelDriverId: s = o.descr; break;
		case R.string.labelRestItem: s = String.format("%d", o.restLines); break;
		default:
			s = o.driverID;
		}
		return s;
	}
	
	private void updateData() {
		int totalRestLines = 0;
		Cursor set = null;
		try {
				arrData.clear();
				
				// The join keeps only lines whose qtyAct is NULL or 0, so COUNT gives unchecked
				// lines per driver across all of that driver's headers. For example, 3 lines with
				// one at 0 give 1, and a driver with every line checked still appears with 0.
				String s = "SELECT OrderCheckHdr.driver, COUNT(OrderCheckLine._id) as emptyCnt"
						 + " FROM OrderCheckHdr"
						 + " LEFT OUTER JOIN OrderCheckLine ON (OrderCheckHdr._id = OrderCheckLine.orderID AND (OrderCheckLine.qtyAct IS NULL OR OrderCheckLine.qtyAct=0))"
						 + " GROUP BY OrderCheckHdr.driver"
						 + " ORDER BY OrderCheckHdr.driver";
				
				set = DBase.db.rawQuery(s, null);
				for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
					OrderCheckData item = new OrderCheckData();
					item.driverID = item.descr = DBase.getString(set, "driver");
					item.restLines = DBase.getInt(set, "emptyCnt");
					arrData.add(item);
					totalRestLines += item.restLines;
				}
		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDbRead);
		} finally {
			if (set != null) 
				try {set.close();} catch (Exception ex) {}
		}
		
		//Add All Drivers item
		OrderCheckData item = new OrderCheckData();
		item.driverID = "";
		item.descr = getString(R.string.filterAllDriver);
		item.restLines = totalRestLines;
		arrData.add(0, item);
		
		//Notify about changed data
		((HeaderListArrayAdapter)list.getListView().getAdapter()).notifyDataSetChanged();
	}
}
