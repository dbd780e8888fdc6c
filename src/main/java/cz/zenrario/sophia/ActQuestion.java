/*
 * Shows a yes/no questionnaire for the current visit's customer and saves the answers. onCreate
 * loads every question, left-joined with that customer's stored answers of type 0, into arrData,
 * which AnswerAdapter displays. After the user confirms OK, all stored answers are replaced in one
 * transaction. The screen needs an open database and ActVisit.curVisit.
 */
package cz.zenrario.sophia;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class ActQuestion extends HeaderActivity {
	private ListView list = null;
	private ArrayList<AnswerData> arrData = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without an open database the screen closes before any layout is set.
		if (!DBase.isOpen()) {
			finish();
			return;
		}

		setContent(R.layout.question, R.string.cmdQuestion, true);

		arrData = new ArrayList<AnswerData>();

		Cursor cur = null;
		try {
			final String sql = String.format(
					"SELECT Questionnaire.ID as _id, Questionnaire.descr, Answer.qty FROM Questionnaire " +
					"LEFT OUTER JOIN Answer ON (Questionnaire.ID = Answer.qstID AND Answer.custID = %d AND Answer.qstType = %d)", 
					ActVisit.curVisit.customer.id, QstType.Questionary);
			cur = DBase.db.rawQuery(sql, null);
			for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
				// Only the first row sets bModified: if it has no stored answer, the questionnaire
				// counts as new, and OK offers to save even without edits.
				if (arrData.size() == 0)
					bModified = cur.isNull(2);

				// Any stored qty other than 0 counts as yes.
				arrData.add(new AnswerData(DBase.getInt(cur, 0), DBase.getString(cur, 1), DBase.getDouble(cur, 2) != 0.0));
			}

			if (arrData.size() == 0) {
				// With no questions defined, the screen reports it and closes.
				GM.ShowErrorAndFinish(this, R.string.errNoQuestion);
				return;
			}

			list = (ListView) findViewById(R.id.list);
			list.setAdapter(new AnswerAdapter(this, arrData));

		} catch (Exception ex) {
			GM.ShowErrorAndFinish(this, ex, R.string.errDbRead);
		} finally {
			try {
				if (cur != null && !cur.isClosed())
					cur.close();
			} catch (Exception ex2) {
			}
		}
	}

	@Override
	protected void onCancel() {
		if (!bReadOnly && bModified)
			GM.ShowQuestion(this, R.string.msgCancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ActQuestion.super.onCancel();
				}
			}, null);
		else
			super.onCancel();
	}

	@Override
	protected void onOK() {
		if (!bReadOnly && bModified)
			GM.ShowQuestion(this, R.string.msgConfirm, onSaveAndFinish, null);
		else {
			// With nothing to save, the caller receives RESULT_CANCELED.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private DialogInterface.OnClickListener onSaveAndFinish = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			try {
				DBase.db.beginTransaction();

				// Delete and insert run in one transaction, so a failure keeps the previous
				// answers.
				DBase.db.execSQL(String.format("DELETE FROM Answer WHERE custID = %d and qstType = %d", ActVisit.curVisit.customer.id,
						QstType.Questionary));

				// One timestamp is taken for all rows of this save.
				final GregorianCalendar curDT = new GregorianCalendar();
				// cv is reused; each pass overwrites qstID, createDT and qty before inserting.
				final ContentValues cv = new ContentValues();
				cv.put("custID", ActVisit.curVisit.customer.id);
				cv.put("qstType", QstType.Questionary);
				for (AnswerData ad : arrData) {
					cv.put("qstID", ad.questionID);
					cv.put("createDT", DBase.dbTime(curDT));
					cv.put("qty", ad.answerYes ? 1 : 0); // 1 = yes, 0 = no, null
															// = default
					DBase.db.insertOrThrow("Answer", null, cv);
				}
				DBase.db.setTransactionSuccessful();
			} catch (Exception ex) {
				GM.ShowError(ActQuestion.this, ex, R.string.errDbSave);
				// The screen stays open; endTransaction without setTransactionSuccessful rolls the
				// delete back.
				return;
			} finally {
				try {
					DBase.db.endTransaction();
				} catch (Exception e2) {
				}
			}

			// The base OK runs only after the commit has succeeded.
			ActQuestion.super.onOK();
		}
	};

}
