/*
 * Pages through a list of messages one at a time; positions newsFrom to newsTo are news items. The
 * negative button acts as Next and the positive as Prev. Both are rewired after creation so they
 * do not close the dialog. Every move goes through updateCurMessage, which sets text, title,
 * cancelability and button states, or dismisses the dialog once the position leaves the list.
 */
package cz.zenrario.sophia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.List;

/*
 * Procházení zpráv/novinek ze systému
 */
public class DlgMessageList extends AlertDialog implements View.OnClickListener {
	public DlgMessageList(Context context, List<String> arrMsg, int newsFrom, int newsTo) {
		super(context);
		this.newsFrom = newsFrom;
		this.newsTo = newsTo;
		this.arrMsg = arrMsg;
		curMsg = 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Inicializace tlačítek
        setButton(BUTTON_POSITIVE, getContext().getString(R.string.labelPrev), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
       });
        setButton(BUTTON_NEGATIVE, getContext().getString(R.string.labelNext), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});

        // Nastavení textů
		updateCurMessage();
		super.onCreate(savedInstanceState);
	
		// Předefinování akce tlačítek
	    getButton(BUTTON_POSITIVE).setOnClickListener(this);
	    getButton(BUTTON_NEGATIVE).setOnClickListener(this);
	    updateCurMessage();
	}

	@Override
	public void onClick(View v) {
		if (v==getButton(BUTTON_NEGATIVE)) {
			// Next from the last message makes curMsg equal to the size, and updateCurMessage then
			// dismisses the dialog; an empty list dismisses at once.
			curMsg++;
			updateCurMessage();
		} else if (v==getButton(BUTTON_POSITIVE)) {
			if (curMsg>0) {
				curMsg--;
				updateCurMessage();
			}
		}
	}
	
	private int newsFrom, newsTo;
	private int curMsg = 0;
	private List<String> arrMsg = null;
	
	/*
	 * Nastaví aktuální zprávu anebo vypne dialog 
	 */
	private void updateCurMessage() {
		if (curMsg>=0 && curMsg<arrMsg.size()) {
			setMessage(arrMsg.get(curMsg));
			
			// Pokud je novinka, doplním jméno po novinky
			if (curMsg>=newsFrom && curMsg<=newsTo) {
				// Example: newsFrom 2, newsTo 4 and curMsg 3 give the news label followed by "2 /
				// 3".
				setTitle(String.format("%s: %d / %d", getContext().getString(R.string.labelNews), curMsg-newsFrom+1, newsTo-newsFrom+1));
				setCancelable(true);
			} else {
				setTitle(R.string.app_name);
				// Messages outside the news range cannot be cancelled with Back, so they must be
				// paged through with Next.
				setCancelable(false);
			}
	
			// Zpět lze jen v rámci novinek
			Button	btn = getButton(BUTTON_POSITIVE);
			if (btn!=null)
				btn.setEnabled(curMsg>0 && curMsg>newsFrom && curMsg<=newsTo);
			btn = getButton(BUTTON_NEGATIVE);
			if (btn!=null)
				btn.setText((curMsg<arrMsg.size()-1) ? R.string.labelNext : R.string.labelClose);
		} else
			dismiss();
	}
}
