/*
 * Edits the communication settings: server address, port, the read-only HHC ID and a device
 * serial. SetupComm is loaded in the constructor and its values are filled into the views. The OK
 * button is rewired in onCreate so updateData can validate first, and only valid input is saved
 * and closes the dialog. When no serial is stored, one is made from ANDROID_ID or a random UUID,
 * and it is stored only when OK succeeds.
 */
package cz.zenrario.sophia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.UUID;

public class DlgSetupComm extends AlertDialog {
	SetupComm data = new SetupComm(); 
	
	public DlgSetupComm(Context context) {
		super(context);
		
		// load setup
		data.load();

		// caption
		setTitle(R.string.cmdSetupComm);
		setCancelable(true);
		setIcon(R.drawable.ic_dialog_option);
		
		// content
    	View vContent = getLayoutInflater().inflate(R.layout.setupcomm, null);
    	setView(vContent);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// buttons
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.labelOk), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {} // onClick is overriden in onCreate() due to keeping showing on error
		});

		// init edit controls
		etIPaddr = (EditText)vContent.findViewById(R.id.etIPaddr);
		etIPport = (EditText)vContent.findViewById(R.id.etIPport);
		etHHC = (EditText)vContent.findViewById(R.id.etHHC);
		tvSerial = (TextView)vContent.findViewById(R.id.tvSerial);
		
		// An empty stored address is replaced by a default in the field only; it is saved only if
		// the user confirms with OK.
		etIPaddr.setText((data.addr != null && data.addr.length() > 0) ? data.addr : "192.168.10.1");
		etIPport.setText(Integer.toString(data.port));
		etHHC.setText(!TextUtils.isEmpty(data.hhcID) ? data.hhcID : "");
		// The HHC ID is shown but cannot be edited, and updateData never reads it back.
		etHHC.setEnabled(false);
		
		// create serial
		if (data.serial == null || data.serial.length() < 1 ) {
			Context c = getContext().getApplicationContext();
			// ANDROID_ID may be null; both that case and the listed value fall back to a random
			// ID.
			data.serial = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
			// missing or known shared ANDROID_ID value
			if (data.serial == null || data.serial.equals("9774d56d682e549c")) {
				// use some random seed
			    data.serial = UUID.randomUUID().toString().replace("-", "");
			    if ( data.serial.length() > 20 ) 
			    	data.serial = data.serial.substring(0, 19);
			}
		}
		
		tvSerial.setText(data.serial);
	}
	EditText etIPaddr, etIPport, etHHC;
	TextView tvSerial;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// overriden onClick() on OK button when created (not in constructor) to prevent auto dismissing on error
		getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(onBtnClick);
	}
	private View.OnClickListener onBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == getButton(DialogInterface.BUTTON_POSITIVE)) 
				if (updateData()) {
					data.save(); 
					dismiss();
				}
		} 
	}; 
	
	private boolean updateData() {
		boolean ok = false;
		data.addr = etIPaddr.getText().toString().trim();
		// Fields are written to data as they are validated, so a failure can leave data partly
		// changed but unsaved.
		if (data.addr.length() < 1) { GM.ShowError(getContext(), R.string.errEnterIPaddr); return ok; }
		
		// Empty or non-numeric port text throws NumberFormatException and keeps the dialog open;
		// the port's range is not checked.
		try { data.port = Integer.parseInt(etIPport.getText().toString()); } catch (NumberFormatException ex) { GM.ShowError(getContext(), ex, R.string.errEnterIPport); return ok; }
		data.serial = tvSerial.getText().toString();
		ok = true;
		
		return ok;
	}
}
