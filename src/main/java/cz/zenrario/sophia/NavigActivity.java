/*
 * Base list screen for navigation menus, with a row size held in one shared static value. onCreate
 * picks a default size from the estimated screen diagonal, then lets a stored preference override
 * it. The setup menu item opens a dialog that saves a new size and redraws the list. Clicking a
 * row hands its NavigItem to the subclass's doNavigCommand.
 */
package cz.zenrario.sophia;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

public abstract class NavigActivity extends ListActivity
{
	/**
	 * Static, so every NavigActivity and NavigItemAdapter reads the same size in sp.
	 */
	static int navigSize = NavigSize.Medium;
	NavigItem mainItem = null;
	
	public static int getHeaderSizeSP()
	{
		// Header text is about one seventh larger: Medium 26 gives 26 + 3 = 29, and Large 44 gives
		// 44 + 6 = 50.
		return navigSize + navigSize / 7;
	}
	
	public static int checkMinMaxSize(int size)
	{
		if (size < 14)
			size = 14;
		else if (size > 100)
			size = 100;
		return size;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Each axis is pixels divided by dpi. For example, 1200×1920 px at 213 dpi gives about 5.6
		// and 9.0 inches, a diagonal of 10.6 and so Large. A zero density skips the estimate.
		if (dm.xdpi != 0 && dm.ydpi != 0) {
			double x = Math.pow(dm.widthPixels/dm.xdpi,2);
			double y = Math.pow(dm.heightPixels/dm.ydpi,2);
			double screenInches = Math.sqrt(x+y);

			if (screenInches > 7)
				navigSize = NavigSize.Large;
			else
				navigSize = NavigSize.Medium;
		}
		
		SharedPreferences setup = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// A saved navig_size overrides the screen default; either way the value is clamped to
		// 14–100.
		navigSize = checkMinMaxSize(setup.getInt("navig_size", navigSize));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		try {
			// The cast and the command both run inside the try, so a failure in either goes to
			// GM.ShowError with the errRunCommand text.
			doNavigCommand((NavigItem)l.getItemAtPosition(position));
		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errRunCommand);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		switch (item.getItemId()) {
		case R.id.mnuSetupNavig:
			setupNavig();
			break;
			
		default:
			processed = false;
			break;
		}
		
		return processed;
	}
	
	private void setupNavig()
	{
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// save new size
				navigSize = checkMinMaxSize(((DlgSetupNavig)dialog).navigSize);
				
				// commit writes the preference synchronously before the list is redrawn at the new
				// size.
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
					.putInt("navig_size", navigSize).commit();
				
				onNavigSetupChanged();
			}
		};
		
		DlgSetupNavig dlg = new DlgSetupNavig(this, navigSize, click);
		dlg.show();
	}
	
	void onNavigSetupChanged()
	{
		getListView().invalidateViews();
	}
	
	abstract void doNavigCommand(NavigItem curItem);
}
