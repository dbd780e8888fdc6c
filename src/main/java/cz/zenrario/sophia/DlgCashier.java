/*
 * Computes change for a payment made in cash and optionally in tickets, where a ticket amount
 * counts at (100 - ticketPerc) percent of its face value. Editing either received field recomputes
 * the other so both together cover toPay, then shows toReturn; results stay in the public fields.
 * The context must be an Activity because the layout is inflated through its LayoutInflater.
 */
package cz.zenrario.sophia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class DlgCashier extends AlertDialog {
	private EditText etToReturn = null;
	private EditText etRcvMoney = null;
	private EditText etRcvTicket = null;

	private double toPay = 0, ticketPerc = 0;
	public double rcvMoney = 0, rcvTicket = 0, toReturn = 0;

	public DlgCashier(Context context, double toPay, double ticketPerc,
			                           DialogInterface.OnClickListener onOK) {
		super(context);

		this.toPay = toPay; this.ticketPerc = ticketPerc;

        setTitle(R.string.titleCashier);
        setCancelable(false);

        View vContent = ((Activity)context).getLayoutInflater().inflate(R.layout.cashier, null);
        setView(vContent);

        setButton(BUTTON_POSITIVE, context.getString(R.string.labelOk), onOK);

        etToReturn = (EditText)vContent.findViewById(R.id.etToReturn);

        etRcvMoney = (EditText)vContent.findViewById(R.id.etRcvMoney);
        etRcvMoney.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) { onRcvChanged(etRcvMoney); }
		});

        // Without a ticket percentage the ticket row is hidden and etRcvTicket stays null.
        if (ticketPerc > 0) {
            etRcvTicket = (EditText)vContent.findViewById(R.id.etRcvTicket);
            etRcvTicket.addTextChangedListener(new TextWatcher() {
    			@Override
    			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    			@Override
    			public void onTextChanged(CharSequence s, int start, int before, int count) {}
    			@Override
    			public void afterTextChanged(Editable s) { onRcvChanged(etRcvTicket); }
    		});

            TextView tv = (TextView)vContent.findViewById(R.id.tvPriceTicket);
            tv.setText(String.format("%s\n[+%s%%]", context.getString(R.string.labelPriceTicket), GM.formatQty(ticketPerc, 0)));
        } else {
        	vContent.findViewById(R.id.rowPriceTicket).setVisibility(View.GONE);
        }

        EditText etToPay = ((EditText)vContent.findViewById(R.id.etToPay));
        etToPay.setText( GM.formatQty(toPay) );

        // Must run last, once every field is set. Writing "0" re-enters through the watcher, which
        // returns early since 0 equals rcvMoney; the null branch then fills rcvTicket to cover the
        // whole amount.
        onRcvChanged(null);
    }

    private void onRcvChanged(EditText v) {
    	if (v == null) {
    		rcvMoney = 0;
    		etRcvMoney.setText( "0" );
    	} else {
            double dHlp = 0;
            String s = v.getText().toString();
            if (!TextUtils.isEmpty(s)) {
            	try {
            		dHlp = Double.parseDouble(s);
            	} catch(Exception e) {
            		// Replacing the locale decimal separator also accepts the %.2f text this
            		// method writes back.
            		try {
            			dHlp = Double.parseDouble(s.replace(GM.getDecimalSeparator(), '.'));
            		} catch(Exception e1) {
            			GM.ShowError(getContext(), e1, R.string.errEnterNumber);
            			return;
            		}
            	}
            }

            // Strips leading zeros from whole numbers, e.g. "05" becomes "5"; that setText
            // re-enters and stores 5 first, so this call then stops at the equality check below.
            if (s.startsWith("0") && dHlp != 0 && (dHlp == Math.floor(dHlp))) {
            	s = String.format("%d", (int) dHlp);
            	v.setText(s); v.setSelection(s.length());
            }

            if (v == etRcvMoney) {
            	// Returning on an unchanged value also ends the loop started when this method
            	// writes the other field.
            	if (dHlp == rcvMoney) return;
                rcvMoney = dHlp;
            } else {
            	if (dHlp == rcvTicket) return;
                rcvTicket = dHlp;
            }
    	}

        // Example: toPay 100, ticketPerc 10 gives p 0.9; entering 50 in tickets counts 45, so
        // rcvMoney becomes 55 and toReturn 0.
        double p = (100.0 - ticketPerc) / 100;
        if (ticketPerc > 0) {
	    	if (v == null || v == etRcvMoney) {
	    		if (rcvMoney < toPay) {
	    			rcvTicket = GM.round((toPay - rcvMoney) / p, 0, 1);
	    		} else {
	    			rcvTicket = 0;
	    		}
	    	} else {
	    		double ocHlp = rcvTicket * p;
	    		if (ocHlp < toPay) {
	    			rcvMoney = GM.round(toPay - ocHlp, 2);
		    	} else {
		    		rcvMoney = 0;
		    	}
	    	}
        }

        toReturn = toPay - rcvMoney;
        if (ticketPerc > 0) toReturn -= (rcvTicket * p);
        // Negated so an overpayment shows as positive change, e.g. toPay 100 paid with 120 cash
        // and no tickets gives 20.
        toReturn = GM.round(toReturn * (-1), 2);

        etToReturn.setText( GM.formatQty(toReturn) );

    	if (v != null && v == etRcvTicket) {
    		etRcvMoney.setText( String.format("%.2f", rcvMoney) );
    	} else {
    		if (etRcvTicket != null) etRcvTicket.setText( String.format("%.2f", rcvTicket) );
    	}
    }
}
