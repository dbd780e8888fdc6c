/*
 * Visit of a customer: a command menu like ActMain over curVisit, which ActCustList has saved
 * before it starts this screen. At the start it shows the debtor warning and the customer's news.
 * Commands: documents the customer flags allow (ActTrnDoc with Type), sales history (ActDocList
 * with custID), questionnaire (ActQuestion), note with a photo (CustNote) and end of the visit,
 * which needs a non-sale reason when the visit has no document. Back at the top ends the visit too.
 */
package cz.zenrario.sophia;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class ActVisit extends NavigActivity {
	/**
	 * Shared across the visit's screens; saveVisit resets it after a successful save, and onCreate
	 * refuses to run while it is not valid.
	 */
	public static Visit curVisit = new Visit();

	/**
	 * Request code of the camera; the other requests use the command's string id as their code,
	 * and onActivityResult tells them apart by that.
	 */
	static final int REQ_PHOTO = 1;
	// commands of the document types 0-8 (names as CoApp.getDocName)
	static final int[] DOC_CMD = { R.string.cmdCashSale, R.string.cmdDelivSale, R.string.cmdOrder, R.string.cmdCashSale99,
		R.string.cmdDelivSale99, R.string.cmdSampling, R.string.cmdReclaim, R.string.cmdSimpleSale, R.string.cmdInvSale };

	TextView tvHeader = null;
	TextView tvBottom = null;
	/**
	 * Set only while a note dialog is built, so a photo result can reach that dialog's image.
	 */
	ImageView ivPicture = null;
	/**
	 * Compressed JPEG of the last photo for the open note; showNote clears it so a new note never
	 * takes an earlier photo.
	 */
	byte[] photo = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an open database or a valid current visit the screen closes at once, without a
		// message.
		if (!DBase.isOpen() || !curVisit.isValid()) {
			finish();
			return;
		}
		// The window feature is requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.visit);

		tvHeader = (TextView)findViewById(R.id.tvHeader);
		tvBottom = (TextView)findViewById(R.id.tvBottom);
		tvHeader.setText(curVisit.customer.name);
		tvHeader.setBackgroundColor(CoApp.appColor);
		tvBottom.setBackgroundColor(CoApp.appColor);
		findViewById(R.id.btnInfo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DlgCustDetail(ActVisit.this, curVisit.customer.id).show();
			}
		});
		// Text sizes are applied before the menu and totals are filled.
		onNavigSetupChanged();
		prepareNavig();
		updateTotals();
		// News and the debtor warning show only on a fresh start, not when the activity is
		// recreated from saved state.
		if (savedInstanceState == null) showCustNews();
	}

	private void prepareNavig() {
		mainItem = new NavigItem(R.string.cmdVisit, -1);
		int flag = curVisit.customer.flag;
		NavigItem saleItem = mainItem.AddSubItem(new NavigItem(R.string.cmdSale, R.drawable.ac_folder));
		// The document types offered follow the customer flags: cash types need PaymCash, delivery
		// and invoice types need PaymInv, an order needs any Obj flag, and the default case takes
		// the remaining types when either payment flag is set; a customer with only PaymCash thus
		// gets no order and no delivery or invoice type.
		for (int type = 0; type < DOC_CMD.length; type++) {
			boolean allowed;
			switch (type) {
			case DocType.CashSale: case DocType.CashSale99: case DocType.SimpleDoc: allowed = (flag & CustFlag.PaymCash) != 0; break;
			case DocType.Deliv: case DocType.Deliv99: case DocType.Invoice: allowed = (flag & CustFlag.PaymInv) != 0; break;
			case DocType.Order: allowed = (flag & (CustFlag.ObjPo | CustFlag.ObjUt | CustFlag.ObjSt | CustFlag.ObjCt | CustFlag.ObjPa | CustFlag.ObjSo | CustFlag.ObjNe)) != 0; break;
			default: allowed = (flag & (CustFlag.PaymCash | CustFlag.PaymInv)) != 0;
			}
			if (allowed) saleItem.AddSubItem(new NavigItem(DOC_CMD[type], R.drawable.ac_doc));
		}
		// Placed last in the sale submenu; doNavigCommand answers it by going to its parent's
		// parent, the main menu.
		saleItem.AddSubItem(new NavigItem(R.string.cmdBack, R.drawable.ac_back));
		mainItem.AddSubItem(new NavigItem(R.string.cmdTrnHist, R.drawable.ac_list));
		mainItem.AddSubItem(new NavigItem(R.string.cmdQuestion, R.drawable.ac_checklist));
		mainItem.AddSubItem(new NavigItem(R.string.cmdNote, R.drawable.ac_about));
		mainItem.AddSubItem(new NavigItem(R.string.cmdEndVisit, R.drawable.ac_back));
		changeCurNavig(mainItem);
	}

	private void changeCurNavig(NavigItem selItem) {
		// A null item is ignored, so the current menu stays.
		if (selItem != null) setListAdapter(new NavigItemAdapter(this, selItem));
	}

	@Override
	void onNavigSetupChanged() {
		super.onNavigSetupChanged();
		tvHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, getHeaderSizeSP());
		tvBottom.setTextSize(TypedValue.COMPLEX_UNIT_SP, getHeaderSizeSP() / 2);
	}

	private void updateTotals() {
		tvBottom.setText(String.format("%s: %s   %s: %s", getString(R.string.labelTotal), GM.formatQty(curVisit.totSale),
				getString(R.string.labelPriceMoney), GM.formatQty(curVisit.totCashSale)));
	}

	@Override
	public void onBackPressed() {
		// Inside a submenu Back goes up one level; at the top menu it asks to end the visit.
		NavigItemAdapter ma = (NavigItemAdapter)getListAdapter();
		NavigItem mi = ma == null ? null : ma.GetCurItem();
		if (mi != null && mi.parentItem != null) changeCurNavig(mi.parentItem);
		else endVisit();
	}

	@Override
	void doNavigCommand(NavigItem selItem) {
		if (selItem == null) return;
		// An item with sub-items opens as a submenu instead of running a command.
		if (selItem.arrSubItem.size() > 0) {
			changeCurNavig(selItem);
			return;
		}
		switch (selItem.id) {
		case R.string.cmdBack: changeCurNavig(selItem.parentItem.parentItem); break;
		case R.string.cmdTrnHist:
			{
				Intent i = new Intent(getApplicationContext(), ActDocList.class);
				i.putExtra("custID", curVisit.customer.id);
				// The command id doubles as the request code, so returning from the history also
				// re-saves the visit in onActivityResult.
				startActivityForResult(i, selItem.id);
			} break;
		case R.string.cmdQuestion: startActivity(new Intent(getApplicationContext(), ActQuestion.class)); break;
		case R.string.cmdNote: showNote(); break;
		case R.string.cmdEndVisit: endVisit(); break;
		default:
			// A document command is found by its position in DOC_CMD, and that position is passed
			// as the document type.
			for (int type = 0; type < DOC_CMD.length; type++) {
				if (DOC_CMD[type] == selItem.id) {
					Intent i = new Intent(getApplicationContext(), ActTrnDoc.class);
					i.putExtra("Type", type);
					startActivityForResult(i, selItem.id);
					return;
				}
			}
			GM.ShowInfo(this, R.string.msgActionNotImplemented);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The camera answers ACTION_IMAGE_CAPTURE without an output file with a small bitmap in
		// the "data" extra; a cancelled shot or a closed note dialog leaves photo unchanged.
		if (requestCode == REQ_PHOTO) {
			Bitmap bmp = resultCode == RESULT_OK && data != null ? (Bitmap)data.getParcelableExtra("data") : null;
			if (bmp != null && ivPicture != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// JPEG at quality 90 keeps the stored blob small.
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
				photo = bos.toByteArray();
				ivPicture.setImageBitmap(bmp);
			}
			return;
		}

		// documents of the visit are summed again
		try {
			// Runs for every result but the photo, including a cancelled document, so the totals
			// below always reflect the stored documents; a failed save is only reported.
			curVisit.save();
		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errVisitSave);
		}
		updateTotals();

		// Printing is offered only when the document screen returned OK with both the type and the
		// print ID.
		if (resultCode == RESULT_OK && data != null && data.hasExtra("Type") && data.hasExtra("PrnID"))
			CoPrint.tryPrintDoc(this, data.getIntExtra("Type", -1), data.getIntExtra("PrnID", -1));
	}

	/** the debtor warning first, then the customer's news valid today */
	private void showCustNews() {
		List<String> arrMsg = new ArrayList<String>();
		if ((curVisit.customer.flag & CustFlag.Debtor) != 0) arrMsg.add(getString(R.string.msgCustDebtor));
		// Index of the first news item, so the dialog gets the news range apart from the warning:
		// a debtor with two news gives 3 messages, newsFrom 1 and last index 2.
		int newsFrom = arrMsg.size();

		Cursor set = null;
		try {
			GregorianCalendar from = new GregorianCalendar();
			// Both ends start at the current time before GM.ensureDtFromTo adjusts them; a news
			// item is shown when its interval covers the whole range.
			GregorianCalendar to = (GregorianCalendar)from.clone();
			GM.ensureDtFromTo(to, from);
			set = DBase.db.rawQuery("SELECT descr FROM CustNews WHERE custID=? AND fromDT<=? AND toDT>=?", new String[] {
					Integer.toString(curVisit.customer.id), Long.toString(DBase.dbTime(from)), Long.toString(DBase.dbTime(to)) });
			for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext())
				arrMsg.add(DBase.getString(set, 0));
		} catch (Exception ex) {
			// A read error is shown, yet the dialog below still shows whatever was collected, such
			// as the debtor warning.
			GM.ShowError(this, ex, R.string.errReadCustNews);
		} finally {
			if (set != null) set.close();
		}
		if (arrMsg.size() > 0) new DlgMessageList(this, arrMsg, newsFrom, arrMsg.size() - 1).show();
	}

	private void showNote() {
		View vContent = getLayoutInflater().inflate(R.layout.custnote, null);
		final EditText etNote = (EditText)vContent.findViewById(R.id.etNote);
		ivPicture = (ImageView)vContent.findViewById(R.id.ivPicture);
		photo = null;
		vContent.findViewById(R.id.btnPicture).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Starting the camera can throw when no app handles the intent; the error is
					// shown and the note stays open.
					startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQ_PHOTO);
				} catch (Exception ex) {
					GM.ShowError(ActVisit.this, ex, R.string.errRunCommand);
				}
			}
		});

		final AlertDialog dlg = new AlertDialog.Builder(this)
				.setTitle(R.string.cmdNote)
				.setIcon(R.drawable.ic_dialog_edit)
				.setView(vContent)
				.setPositiveButton(R.string.labelOk, null)
				.setNegativeButton(R.string.labelCancel, null)
				.create();
		dlg.show();
		// The OK listener is replaced after show(), because getButton returns the button only once
		// the dialog is shown and this listener leaves the dialog open when saving fails.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					ContentValues cv = new ContentValues();
					cv.put("custID", curVisit.customer.id);
					cv.put("createDT", DBase.dbTime(new GregorianCalendar()));
					cv.put("descr", etNote.getText().toString());
					// The photo column is filled only when a picture was taken.
					if (photo != null) cv.put("photo", photo);
					DBase.db.insertOrThrow("CustNote", null, cv);
				} catch (Exception ex) {
					GM.ShowError(ActVisit.this, ex, R.string.errDbSave);
					// Returning keeps the dialog and its text for another try.
					return;
				}
				dlg.dismiss();
			}
		});
	}

	private void endVisit() {
		GM.ShowQuestion(this, R.string.msgEndVisit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				long docCnt;
				try {
					// Counts the visit's documents with storned=0 and stornoID=-1; a read error
					// leaves the visit open.
					docCnt = DatabaseUtils.longForQuery(DBase.db, "SELECT count(*) FROM TrnHdr WHERE visitID=? AND storned=0 AND stornoID=-1",
							new String[] { Integer.toString(curVisit.id) });
				} catch (Exception ex) {
					GM.ShowError(ActVisit.this, ex, R.string.errDbRead);
					return;
				}
				// A visit with such a document is saved at once; otherwise a non-sale reason must
				// be chosen first.
				if (docCnt > 0) saveVisit();
				else selNsReason();
			}
		}, null);
	}

	/** a visit without a document needs the reason for no sale */
	private void selNsReason() {
		View vContent = getLayoutInflater().inflate(R.layout.nsreasonsel, null);
		final Spinner spNsReason = (Spinner)vContent.findViewById(R.id.spNsReason);
		ArrayList<SpinnerInt> arrReason = new ArrayList<SpinnerInt>();
		// The empty first entry with value -1 keeps any real reason from being preselected; OK
		// refuses it.
		arrReason.add(new SpinnerInt("", -1));
		Cursor set = null;
		try {
			set = DBase.db.rawQuery("SELECT ID, descr FROM NSReason ORDER BY ID", null);
			for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext())
				arrReason.add(new SpinnerInt(DBase.getString(set, 1), DBase.getInt(set, 0)));
		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDbRead);
			// Without the reason list no dialog opens and the visit stays running.
			return;
		} finally {
			if (set != null) set.close();
		}
		ArrayAdapter<SpinnerInt> adapter = new ArrayAdapter<SpinnerInt>(this, R.layout.rowspinner, arrReason);
		adapter.setDropDownViewResource(R.layout.rowspinner);
		spNsReason.setAdapter(adapter);

		final AlertDialog dlg = new AlertDialog.Builder(this)
				.setTitle(R.string.titleSelNsReason)
				.setIcon(R.drawable.ic_dialog_question)
				.setView(vContent)
				.setPositiveButton(R.string.labelOk, null)
				.setNegativeButton(R.string.labelCancel, null)
				.create();
		dlg.show();
		// Same pattern as the note: the dialog stays open until a real reason is chosen.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SpinnerInt si = (SpinnerInt)spNsReason.getSelectedItem();
				if (si == null || si.value < 0) {
					GM.ShowError(ActVisit.this, R.string.errSelNsReason);
					return;
				}
				dlg.dismiss();
				// The reason is set on the visit before it is saved.
				curVisit.nsReasonId = si.value;
				saveVisit();
			}
		});
	}

	private void saveVisit() {
		try {
			// A failed save keeps the visit and the screen, so the user can try again.
			curVisit.save();
		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errVisitSave);
			return;
		}
		// The shared visit is cleared only after a successful save, then the screen closes.
		curVisit.reset();
		finish();
	}
}
