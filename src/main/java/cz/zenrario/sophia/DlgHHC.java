/*
 * Dialog for adding or editing one available HHC entry, a name paired with a color held in a
 * SpinnerInt. Passing null opens it in add mode, with an editable name and the default
 * title-background color; passing an entry opens it for editing with the name locked. OK runs
 * updateData first, and the dialog closes and notifies okListener only when the name is not empty;
 * the caller then reads the result from data.
 */
package cz.zenrario.sophia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

/*
 * Dialog pro úpravu dostupné verze HHC
 */
public class DlgHHC extends AlertDialog {
	protected DlgHHC(Context context, SpinnerInt data, OnClickListener okListener) {
		super(context);
		this.data = data;
		this.okListener = okListener;
		setTitle(R.string.labelHHC);
        setIcon(R.drawable.ic_dialog_option);

        // Inicializace tlačítek
        final Context ctx = context;
        LayoutInflater inf = getLayoutInflater();
        View vContent = inf.inflate(R.layout.hhc, null);
        setView(vContent);
        // The empty listener only makes AlertDialog create the button. The real handler is set in
        // onCreate, because the default one would dismiss the dialog even on invalid input.
        setButton(BUTTON_POSITIVE, ctx.getString(R.string.labelOk), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
        });

        // Inicializace controlů
        etHHC = (EditText)vContent.findViewById(R.id.etHHC);
        etHHC.setEnabled(data==null); // Jméno dostupné verze HHC nelze při editaci měnit
        if (data!=null)
        	etHHC.setText(data.name);
        spColor = (Spinner)vContent.findViewById(R.id.spColor);
        spColor.setAdapter(new ColorSpinnerAdapter(getContext()));
        // The spinner is preselected at the first position whose color equals this one; if none
        // matches, it keeps its default position.
        int color = (data!=null) ? data.value : getContext().getResources().getColor(R.color.title_bkgnd);
        for (int j=0; j<spColor.getCount(); j++) 
        	if (((Integer)spColor.getItemAtPosition(j)).intValue()==color) {
        		spColor.setSelection(j);
        		break;
        	}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Musí být první !!!
		super.onCreate(savedInstanceState);
		
		// Předefinování akce tlačítek
	    getButton(BUTTON_POSITIVE).setOnClickListener(onBtnClick);
	}
	
	/**
	 * In edit mode this is the caller's own entry, changed in place when OK passes validation.
	 */
	public SpinnerInt data;

	// Controly
	private EditText etHHC;
	private Spinner spColor;

	// Handlers
	private OnClickListener okListener = null;
	private View.OnClickListener onBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	    	if (v==getButton(BUTTON_POSITIVE)) {
	    		if (updateData()) {
	    			// If we're all set up, dismiss dialog and invoke the callback
	    			dismiss();
	    			if (okListener != null)
	    				okListener.onClick(DlgHHC.this, DialogInterface.BUTTON_POSITIVE);
	    		}
	    	}
		}
	};

	/*
	 * Kontrola platnosti vstupu a nastavení hodnot do data
	 */
	private boolean updateData() {
		boolean	bResult = false;
		
		// The new object is created before validation, so after a failed attempt data is no longer
		// null and the next try writes into the same object. The name field stays enabled because
		// that was decided in the constructor.
		if (data==null)
			data = new SpinnerInt("",0); // Jako data pro přidání
		// Trimming makes a name of only spaces count as empty.
		data.name = etHHC.getText().toString().trim();
		if (TextUtils.isEmpty(data.name))
			GM.ShowError(getContext(), R.string.errEnterHHC);
		else {
			// Získáme barvu
			Object o = spColor.getSelectedItem();
			// With no selection the color keeps its previous value, 0 for a new entry.
			if (o!=null && o instanceof Integer)
				data.value = (Integer)o;

			bResult = true;
		}

		return bResult;
	}	
}
