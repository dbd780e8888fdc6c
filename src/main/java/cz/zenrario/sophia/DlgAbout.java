/*
 * Shows an about dialog with the app name and version, and opens ActSqlManager when the title and
 * image are clicked in a fixed order.
 */
package cz.zenrario.sophia;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class DlgAbout extends Dialog {

	public DlgAbout(Context context) { super(context); }

	/**
	 * Ids of the last five clicks; each click shifts left and appends, so title, title, image,
	 * title, image must be the five most recent clicks.
	 */
	private int[] sqlClick = new int[5];
	private View.OnClickListener onSqlClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			for(int i = 0; i < sqlClick.length - 1; i++) sqlClick[i] = sqlClick[i + 1];

			sqlClick[sqlClick.length - 1] = v.getId();

			if (sqlClick[0] == R.id.tvTitle &&
			      sqlClick[1] == R.id.tvTitle &&
			      sqlClick[2] == R.id.tvImg &&
			      sqlClick[3] == R.id.tvTitle &&
			      sqlClick[4] == R.id.tvImg) {
			    getContext().startActivity(new Intent(getContext().getApplicationContext(), ActSqlManager.class));
			    dismiss();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		
		String s = getContext().getString(R.string.app_name);
		// If the package lookup fails, the title shows the app name without a version.
		try {
			PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			s = String.format("%s, v.%s", s, pi.versionName);
		} catch(Exception e) {}
		
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(s);
		tvTitle.setOnClickListener(onSqlClick);
		
		findViewById(R.id.tvImg).setOnClickListener(onSqlClick);
	}
}
