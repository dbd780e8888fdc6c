/*
 * Dialog form of the header layout. setContent always builds its own header row, with a larger
 * title, and puts it in front of the content, since it has no custom-title path. bModified decides
 * how closing works. OK closes at once when nothing changed; otherwise okListener may refuse.
 * Cancel with changes first asks for confirmation through GM.ShowQuestion. Both constructors keep
 * the soft keyboard hidden when the dialog opens.
 */
package cz.zenrario.sophia;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class HeaderDialog extends Dialog {
	protected boolean bReadOnly = false;
	protected boolean bModified = false;
	/**
	 * Set by the caller before showing the dialog; HeaderList.setupHeader uses it to apply the
	 * chosen columns.
	 */
	public OKListener okListener = null;

	public HeaderDialog(Context context) {
		// With no theme given, R.style.TitleBarDialog is used.
		super(context, R.style.TitleBarDialog);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	public HeaderDialog(Context context, int theme) {
		super(context, theme);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public void setTitle(CharSequence title) {
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		if (tvTitle!=null)
			tvTitle.setText(title);
		else			
			super.setTitle(title);
	}

	@Override
	public void setTitle(int titleId) {
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		if (tvTitle!=null)
			tvTitle.setText(titleId);
		else			
			super.setTitle(titleId);
	}

	public void setTitleColor(int textColor) {
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		if (tvTitle!=null)tvTitle.setTextColor(textColor);
	}

	@Override
	public void onBackPressed() {
		onCancel();
	}

	public void onOK() {
		// The condition short-circuits: when bModified is false, or no listener is set, the dialog
		// closes without calling the listener. The listener runs only for modified content, and
		// returning false keeps the dialog open.
		if (!bModified || okListener==null || okListener.onOK()) dismiss();
	};

	public void onCancel() {
		if (!bModified) {
			// cancel() rather than dismiss(), so an attached OnCancelListener also runs.
			cancel();
		} else {
			// With pending changes, cancel happens only from the confirmation's click handler.
			GM.ShowQuestion(getContext(), R.string.msgCancel, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cancel();
					}
				},
				null);
		}
	};
	
	public void setContent(int contentViewID, int titleTextID) {
		setContent(contentViewID, titleTextID, false);
	}
	
	public void setContent(int contentViewID, int titleTextID, boolean showOK) {
		setContent(getLayoutInflater().inflate(contentViewID, null), titleTextID, showOK);
	}
	
	public void setContent(View contentView, int titleTextID) {
		setContent(contentView, titleTextID, false);
	}
	
	public void setContent(View contentView, int titleTextID, boolean showOK) {

		// Must be requested before setContentView; it removes the platform title so only the built
		// header shows.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout llHdr = new LinearLayout(getContext());
		llHdr.setId(R.id.layTitleBar);
		llHdr.setOrientation(LinearLayout.HORIZONTAL);
		llHdr.setGravity(Gravity.CENTER_VERTICAL);
		llHdr.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); 
		llHdr.setBackgroundResource(android.R.drawable.title_bar);

		TextView tvTitle = new TextView(getContext());
		tvTitle.setText(titleTextID);
		tvTitle.setId(R.id.tvTitle);
		tvTitle.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		// Large text here, against Medium in HeaderActivity.
		tvTitle.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
		int dipVal = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getContext().getResources().getDisplayMetrics());
		tvTitle.setPadding(dipVal, dipVal, dipVal, dipVal);
		llHdr.addView(tvTitle);

		// LinearLayout content takes the header as its first child directly; other content is
		// detached from any old parent and wrapped in a new vertical layout.
		if (contentView instanceof LinearLayout) {
			((LinearLayout)contentView).addView(llHdr, 0);
		} else {
			ViewGroup cvParent = (ViewGroup)contentView.getParent();
			if (cvParent!=null) cvParent.removeView(contentView);
			LinearLayout ll = new LinearLayout(getContext());
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); 
			ll.addView(llHdr);
			ll.addView(contentView);
			contentView = ll;
		}

		setContentView(contentView);

		// Called after setContentView, so findViewById finds the header's tvTitle and the text
		// goes there.
		setTitle(titleTextID);
		
		if (showOK) {
			addHeaderButton(R.drawable.ok, new View.OnClickListener() {
				public void onClick(View v) {
					onOK();
				}
			});
		}
	}

	public void addHeaderButton(int iconId, View.OnClickListener onClickListener) {
		LinearLayout llHdr = (LinearLayout)findViewById(R.id.layTitleBar);
		if (llHdr!=null) {
			TextView tvTitle = (TextView)llHdr.findViewById(R.id.tvTitle);
			if (tvTitle!=null) {
				ImageButton btn = new ImageButton(getContext());
				btn.setBackgroundResource(iconId);
				btn.setOnClickListener(onClickListener);
				// Same insert order as the activity: each new button, then its separator, goes
				// right after the title, so newer buttons sit nearer the title.
				llHdr.addView(btn, llHdr.indexOfChild(tvTitle)+1, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				
				View v = new View(getContext());
				v.setBackgroundResource(R.drawable.separator_bw);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(3, LayoutParams.MATCH_PARENT);
				// The separator is 3 px wide with 3 px of margin on each side.
				lp.leftMargin = 3;
				lp.rightMargin = 3;
				llHdr.addView(v, llHdr.indexOfChild(tvTitle)+1, lp);
			}
		}
	}
	
	/**
	 * Return true to let the dialog close, false to keep it open.
	 */
	public interface OKListener {
		boolean onOK();
	}
}
