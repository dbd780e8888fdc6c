/*
 * Gives an activity a header bar that holds the title text and optional image buttons above its
 * content, and maps Back and OK to finishing with a result. Subclasses call one setContent
 * overload once while setting up. It asks for a custom window title and, if that feature is
 * refused, builds its own header row and puts it in front of the content. Each later title or
 * header-button call finds the header through the ids tvTitle and layTitleBar. onCancel, which
 * Back also reaches, returns RESULT_CANCELED; onOK returns RESULT_OK.
 */
package cz.zenrario.sophia;

import android.app.Activity;
import android.media.AudioManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class HeaderActivity extends Activity {
	protected boolean bReadOnly = false;
	protected boolean bModified = false;
	
	@Override
	public void setTitle(CharSequence title) {
		// The text goes to the window title and, when present, to the header view as well; the int
		// overload below writes to only one of them.
		super.setTitle(title);
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		if (tvTitle!=null)tvTitle.setText(title);
	}

	@Override
	public void setTitle(int titleId) {
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		if (tvTitle!=null)
			tvTitle.setText(titleId);
		else			
			super.setTitle(titleId);
	}

	@Override
	public void setTitleColor(int textColor) {
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		// Without a header view this does nothing; the window title color is not touched.
		if (tvTitle!=null)tvTitle.setTextColor(textColor);
	}

	@Override
	public void onBackPressed() {
		// Back is sent through onCancel, so a subclass that overrides onCancel also decides what
		// Back does.
		onCancel();
	}

	protected void onOK() {
		// The launching intent is handed back as result data, so any extras a subclass put into
		// getIntent() reach the caller.
		setResult(Activity.RESULT_OK, getIntent());
		finish();
	};
	
	protected void onCancel() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	};
	
	protected void setContent(int contentViewID, int titleTextID) {
		setContent(contentViewID, titleTextID, false);
	}
	
	protected void setContent(int contentViewID, int titleTextID, boolean showOK) {
		setContent(getLayoutInflater().inflate(contentViewID, null), titleTextID, showOK);
	}
	
	protected void setContent(View contentView, int titleTextID) {
		setContent(contentView, titleTextID, false);
	}
	
	protected void setContent(View contentView, int titleTextID, boolean showOK) {

		// requestWindowFeature must come before setContentView; its result tells which of the two
		// header paths is taken.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		if (!customTitleSupported) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout llHdr = new LinearLayout(this);
			// These ids let setTitle and addHeaderButton find a header built here through the same
			// lookups they use on the titlebar layout.
			llHdr.setId(R.id.layTitleBar);
			llHdr.setOrientation(LinearLayout.HORIZONTAL);
			llHdr.setGravity(Gravity.CENTER_VERTICAL);
			llHdr.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); 
			llHdr.setBackgroundResource(android.R.drawable.title_bar);
			
			TextView tvTitle = new TextView(this);
			tvTitle.setText(titleTextID);
			tvTitle.setId(R.id.tvTitle);
			// Weight 1 lets the title fill the free width, which pushes the added buttons to the
			// right end.
			tvTitle.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
			tvTitle.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			// 3 dp in pixels, for example 6 px at density 2.0.
			int dipVal = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
			tvTitle.setPadding(dipVal, dipVal, dipVal, dipVal);
			llHdr.addView(tvTitle);

			if (contentView instanceof LinearLayout) {
				((LinearLayout)contentView).addView(llHdr, 0);
			} else {
				// A view can have only one parent, so it is detached before being wrapped, or
				// addView would throw.
				ViewGroup cvParent = (ViewGroup)contentView.getParent();
				if (cvParent!=null) cvParent.removeView(contentView);
				LinearLayout ll = new LinearLayout(this);
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); 
				ll.addView(llHdr);
				ll.addView(contentView);
				contentView = ll;
			}
		}
		
		setContentView(contentView);
	    if (customTitleSupported)
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		// Runs after the header exists, so the title lands in tvTitle.
		setTitle(titleTextID);
		
		if (showOK) {
			addHeaderButton(R.drawable.ok, new View.OnClickListener() {
				public void onClick(View v) {
					onOK();
				}
			});
		}

		// While this activity is in front, the volume keys change the notification stream.
		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
	}

	/**
	 * Does nothing when there is no header or title view. The button and then its separator are
	 * both inserted right after the title, giving title, separator, button. A second call gives
	 * title, separator2, button2, separator, button.
	 */
	public void addHeaderButton(int iconId, View.OnClickListener onClickListener) {
		LinearLayout llHdr = (LinearLayout)findViewById(R.id.layTitleBar);
		if (llHdr!=null) {
			TextView tvTitle = (TextView)llHdr.findViewById(R.id.tvTitle);
			if (tvTitle!=null) {
				ImageButton btn = new ImageButton(this);
				btn.setBackgroundResource(iconId);
				btn.setOnClickListener(onClickListener);
				llHdr.addView(btn, llHdr.indexOfChild(tvTitle)+1, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				
				View v = new View(this);
				v.setBackgroundResource(R.drawable.separator_bw);
				// Width is 3 raw pixels, not dp.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(3, LayoutParams.MATCH_PARENT);
				llHdr.addView(v, llHdr.indexOfChild(tvTitle)+1, lp);
			}
		}
	}
}
