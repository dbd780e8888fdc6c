/*
 * Shows each questionnaire question with a check box whose state is written straight into its
 * AnswerData, and flags the hosting HeaderActivity as modified on every change. getView reuses row
 * views and rebinds the check box on each call.
 */
package cz.zenrario.sophia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

/*
 * Rows of the questionnaire: the question and a check box for the answer yes
 */
class AnswerAdapter extends ArrayAdapter<AnswerData> {
	private final Context context;

	public AnswerAdapter(Context context, ArrayList<AnswerData> arrData) {
		super(context, R.layout.checklistitem, arrData);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.checklistitem, null);

		final AnswerData data = getItem(position);
		CheckBox check = (CheckBox)convertView.findViewById(R.id.check);
		// The old listener is removed first; otherwise setChecked on a reused row would fire the
		// previous row's listener and overwrite that row's answer.
		check.setOnCheckedChangeListener(null);
		check.setChecked(data.answerYes);
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				data.answerYes = isChecked;
				if (context instanceof HeaderActivity)
					((HeaderActivity)context).bModified = true;
			}
		});
		((TextView)convertView.findViewById(R.id.label)).setText(data.descr);

		return convertView;
	}
}
