/*
 * Lets the user pick a navigation size from three presets (18, 26, 44) or a custom value, held in
 * navigSize for the onOK listener to read. Radio clicks and the step buttons change navigSize and
 * call updateSizeCtrl, which writes the number into etSize. That triggers the text watcher, which
 * clamps the value through NavigActivity.checkMinMaxSize. Typing directly into etSize updates
 * navigSize the same way, and the field and step buttons are enabled only while the Other option
 * is checked.
 */
package cz.zenrario.sophia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

public class DlgSetupNavig extends AlertDialog {

	public int navigSize = NavigSize.Medium; // 18-small, 26-medium, 44-large

	protected DlgSetupNavig(Context context, int navigSize, DialogInterface.OnClickListener onOK) {
		super(context);
		
		this.navigSize = navigSize;
		
		// caption
		setTitle(R.string.titleSetupNavig);
		setIcon(R.drawable.ic_dialog_dialer);
		
		// content
    	View vContent = getLayoutInflater().inflate(R.layout.setupnavig, null);
    	setView(vContent);

		// buttons
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.labelOk), onOK);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.labelCancel), (DialogInterface.OnClickListener)null);
		
		// init edit controls
		rbSmall = (RadioButton)vContent.findViewById(R.id.rbSmall); rbSmall.setOnClickListener(onBtnClick);
		rbMedium = (RadioButton)vContent.findViewById(R.id.rbMedium); rbMedium.setOnClickListener(onBtnClick);
		rbLarge = (RadioButton)vContent.findViewById(R.id.rbLarge); rbLarge.setOnClickListener(onBtnClick);
		rbOther = (RadioButton)vContent.findViewById(R.id.rbOther); rbOther.setOnClickListener(onBtnClick);
		etSize = (EditText)vContent.findViewById(R.id.etSize); etSize.addTextChangedListener(onEditSize);
		btnSizeDown = (Button)vContent.findViewById(R.id.btnSizeDown); btnSizeDown.setOnClickListener(onBtnClick);
		btnSizeUp = (Button)vContent.findViewById(R.id.btnSizeUp); btnSizeUp.setOnClickListener(onBtnClick);
		
		// Any value other than the three presets selects Other, which enables manual editing.
		switch (navigSize) {
			case NavigSize.Small: rbSmall.setChecked(true); break;
			case NavigSize.Medium: rbMedium.setChecked(true); break;
			case NavigSize.Large: rbLarge.setChecked(true); break;
			default: rbOther.setChecked(true); break;
		}
		
		updateSizeCtrl();
	}
	private RadioButton rbSmall, rbMedium, rbLarge, rbOther;
	private EditText etSize;
	private Button btnSizeUp, btnSizeDown;

	public View.OnClickListener onBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// The step buttons are told apart by view id, and each step is clamped. The Other
				// radio button has no case here and only re-enables the controls through
				// updateSizeCtrl.
				switch (v.getId()) {
					case R.id.rbSmall: navigSize = NavigSize.Small; break;
					case R.id.rbMedium: navigSize = NavigSize.Medium; break;
					case R.id.rbLarge: navigSize = NavigSize.Large; break;
					case R.id.btnSizeUp: navigSize = NavigActivity.checkMinMaxSize(navigSize + 1); break;
					case R.id.btnSizeDown: navigSize = NavigActivity.checkMinMaxSize(navigSize - 1); break;
				}
				updateSizeCtrl();
			} catch (Exception ex) {
				GM.ShowError(getContext(), ex, "onBtnClick error");
			}
		} 
	}; 
	
	private TextWatcher onEditSize = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() > 0) {
				try {
					// check min-max
					int entered = Integer.parseInt(s.toString());
					navigSize = NavigActivity.checkMinMaxSize(entered);
					// Rewriting the text re-enters this watcher with the clamped value, which then
					// matches and ends the loop.
					if (entered != navigSize) {
						s.clear(); 
						s.append(String.format("%d", navigSize));
					}
				}
				catch (Exception ex) {
					// Non-numeric text shows an error and leaves navigSize unchanged; an empty
					// field is skipped.
					GM.ShowError(getContext(), ex, R.string.errEnterNumber);
				}
			}
		}
	};
	
	private void updateSizeCtrl() {
		// update size edit control
		etSize.setText(String.format("%d", navigSize));
		etSize.setEnabled(rbOther.isChecked());
		btnSizeDown.setEnabled(rbOther.isChecked());
		btnSizeUp.setEnabled(rbOther.isChecked());
	}
}
