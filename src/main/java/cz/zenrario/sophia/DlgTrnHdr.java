/*
 * Builds and validates the header dialog for one transaction document, editing the TrnDocHdr
 * object it is given in place. onCreate shows or hides rows by document type and fills the
 * order-target spinner from the customer's payment flags and the vendor. It also loads drivers
 * from the HHC table into a spinner whose positions line up with arrDriverID, and wires a date
 * picker for the due delivery date on editable orders. onOK copies the edited fields back into the
 * same object and runs checks that stop at the first failure with an error message. Some checks
 * instead ask a question, and confirming it accepts the dialog through onQuestionOK.
 */
package cz.zenrario.sophia;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class DlgTrnHdr extends HeaderDialog 
{
	/**
	 * Document header edited in place; onOK writes the dialog's values straight into this object.
	 */
	private TrnDocHdr data = null;
	private EditText etOrderNo = null;
	private EditText etReclaimNo = null;
	private Spinner spOrderTarget = null;
	private Spinner spDriver = null;
	private TextView tvDtCreate = null;
	private TextView tvDtDeliv = null;
	private EditText etVendor = null;
	private EditText etCustomer = null;
	private EditText etNote = null;
	/**
	 * Driver IDs in the same order as the driver spinner's labels, so a spinner position indexes
	 * this list directly.
	 */
	ArrayList<String> arrDriverID = new ArrayList<String>();

	public DlgTrnHdr( Context context, TrnDocHdr data ) 
	{
		super(context);
		this.data = data;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContent(R.layout.trndochdr, R.string.app_name, true);
		setTitle(CoApp.getDocName(data.type));
		if (data.bStorned || data.stornoID != -1) setTitleColor(Color.RED);
		// Only a read-only dialog is cancelable, and an editable one starts with bModified set.
		setCancelable(bReadOnly);
		bModified = !bReadOnly;
		
		// The order number row appears only for orders, deliveries and invoices, and the reclaim
		// number row only for reclaims.
		if (data.type == DocType.Order || data.type == DocType.Deliv || data.type == DocType.Invoice)
		{
			etOrderNo = (EditText)findViewById(R.id.etOrderNo);
			etOrderNo.setEnabled(!bReadOnly);
			etOrderNo.setText(data.orderNo);
		}
		else
			findViewById(R.id.rowOrderNo).setVisibility(View.GONE);

		if (data.type == DocType.Reclaim)
		{
			etReclaimNo = (EditText)findViewById(R.id.etReclaimNo);
			etReclaimNo.setEnabled(!bReadOnly);
			etReclaimNo.setText(data.reclaimDocNo);
		}
		else
			findViewById(R.id.rowReclaimNo).setVisibility(View.GONE);

		if (data.type == DocType.Order)
		{
			ArrayList<SpinnerInt> arrItem = new ArrayList<SpinnerInt>();
			
			// Offered order targets depend on the customer flags (0x2, 0x4, 0x2000) and the vendor
			if (data.orderType == DocType.Promo)
			{
				// A Promo order keeps Promo as its only target, before any payment flag is looked
				// at.
				arrItem.add(createDocItem(data.orderType));
			}
			else if ((data.customer.flag & CustFlag.PaymCash) !=0 && (data.customer.flag & CustFlag.PaymInv) != 0)
			{
				// A default or all-vendor document gets the full list; SumBill only decides
				// whether Deliv or CashSale comes first.
				if (data.vendor.id == CustFlag.DefVendorID || data.vendor.id == CustFlag.AllVendorID)
				{
					if ((data.customer.flag & CustFlag.SumBill) != 0) { arrItem.add(createDocItem(DocType.Deliv)); arrItem.add(createDocItem(DocType.CashSale)); }
					else { arrItem.add(createDocItem(DocType.CashSale)); arrItem.add(createDocItem(DocType.Deliv)); }
					arrItem.add(createDocItem(DocType.CashSale99));
					arrItem.add(createDocItem(DocType.Deliv99));
					arrItem.add(createDocItem(DocType.Sampling));
					arrItem.add(createDocItem(DocType.SimpleDoc));
					arrItem.add(createDocItem(DocType.Invoice));					
				}
				else
				{
					// Other vendors are limited to delivery and sampling targets.
					arrItem.add(createDocItem(DocType.Deliv));
					arrItem.add(createDocItem(DocType.Deliv99));
					arrItem.add(createDocItem(DocType.Sampling));					
				}
			}
			else if ((data.customer.flag & CustFlag.PaymInv) != 0)
			{
				// SumBill or a specific vendor puts Deliv first; otherwise Invoice leads and Deliv
				// moves to the end.
				if ((data.vendor.id != CustFlag.DefVendorID && data.vendor.id != CustFlag.AllVendorID) || (data.customer.flag & CustFlag.SumBill) != 0)
				{
					arrItem.add(createDocItem(DocType.Deliv));
					arrItem.add(createDocItem(DocType.Deliv99));
					arrItem.add(createDocItem(DocType.Sampling));
				}
				else
				{
					arrItem.add(createDocItem(DocType.Invoice));
					arrItem.add(createDocItem(DocType.Deliv99));
					arrItem.add(createDocItem(DocType.Sampling));
					arrItem.add(createDocItem(DocType.Deliv));
				}
			}
			else if ((data.customer.flag & CustFlag.PaymCash) != 0)
			{
				arrItem.add(createDocItem(DocType.CashSale));
				arrItem.add(createDocItem(DocType.CashSale99));
				arrItem.add(createDocItem(DocType.Sampling));
				arrItem.add(createDocItem(DocType.SimpleDoc));
			}

			// A customer with neither payment flag and no Promo order reaches here with an empty
			// target list.
			ArrayAdapter<SpinnerInt> adapterOrderTarget = new ArrayAdapter<SpinnerInt>(getContext(), R.layout.rowspinner, arrItem);
			adapterOrderTarget.setNotifyOnChange(false);
			adapterOrderTarget.setDropDownViewResource(R.layout.rowspinner);
			
			spOrderTarget = (Spinner)findViewById(R.id.spOrderTarget);
			spOrderTarget.setEnabled(!bReadOnly);
			spOrderTarget.setAdapter(adapterOrderTarget);
			int selItem = 0;
			for (int i = 0; i < arrItem.size(); i++)
			{
				if (data.orderType == arrItem.get(i).value) 
				{
					selItem = i;
					break;
				}
			}
			// selItem starts at 0, so an orderType not in the list selects the first entry; with
			// an empty list neither branch runs.
			if (selItem >= 0 && selItem < arrItem.size())
				spOrderTarget.setSelection(selItem);
			else if (arrItem.size() > 0)
				spOrderTarget.setSelection(0);
		}
		else
			findViewById(R.id.rowOrderTarget).setVisibility(View.GONE);

		int selectedPos = -1;
		ArrayList<String> arrItem = new ArrayList<String>();
		Cursor cursor = null;
		boolean loggedDriver = false;
		try 
		{
			// DISTINCT covers both columns, so an ID stored with two different names yields two
			// entries sharing one ID.
			cursor = DBase.db.rawQuery("SELECT DISTINCT driverID, driverName FROM HHC ORDER BY driverID", null);
			cursor.moveToFirst();
			while(!cursor.isAfterLast())
			{
				String driverID = DBase.getString(cursor, 0);
				// Rows with an empty driver ID are skipped; matches against the logged driver and
				// the document's driver ignore case.
				if (driverID.length() != 0)
				{
					arrDriverID.add(driverID);
					arrItem.add(String.format("%s (%s)", driverID, DBase.getString(cursor, 1)));
					if (driverID.equalsIgnoreCase(CoApp.driverID)) loggedDriver = true;
					if (driverID.equalsIgnoreCase(data.driverID)) selectedPos = arrItem.size()-1;
				}
				cursor.moveToNext();
			}
		} 
		finally
		{
			// Errors while closing are swallowed so they cannot hide an exception from the query
			// loop.
			if (cursor != null) try { cursor.close(); } catch (Exception e) {}
		}

		// The logged driver is always offered, appended last and shown by bare ID when the table
		// lacks it.
		if (!loggedDriver) 
		{
			arrDriverID.add(CoApp.driverID);
			arrItem.add(CoApp.driverID);
			if (CoApp.driverID.equalsIgnoreCase(data.driverID)) selectedPos = arrItem.size()-1;
		}
		
		ArrayAdapter<String> adapterDriver = new ArrayAdapter<String>(getContext(), R.layout.rowspinner, arrItem);
		adapterDriver.setNotifyOnChange(false);
		adapterDriver.setDropDownViewResource(R.layout.rowspinner);
		
		spDriver = (Spinner)findViewById(R.id.spDriver);
		// The driver can be changed only on an editable order.
		spDriver.setEnabled(!bReadOnly && data.type == DocType.Order);
		spDriver.setAdapter(adapterDriver);
		// With no match the spinner keeps its first entry, and onOK then stores that entry's ID
		// for an editable order.
		if (selectedPos >= 0 && selectedPos < arrItem.size())
			spDriver.setSelection(selectedPos);

		tvDtCreate = (TextView)findViewById(R.id.tvDtCreate);
		tvDtCreate.setText(GM.formatDate(data.dtCreate));
		tvDtDeliv = (TextView)findViewById(R.id.tvDtDeliv);
		tvDtDeliv.setText(GM.formatDate(data.dtDueDeliv));
		
		// Only an editable order gets a clickable, styled due-date field.
		if (!bReadOnly && data.type == DocType.Order)
		{
			tvDtDeliv.setBackgroundResource(R.drawable.roundedcorner);
			tvDtDeliv.setTextColor(Color.BLACK);
			tvDtDeliv.setOnClickListener(new View.OnClickListener() 
			{ 
				@Override
				public void onClick(View v) 
				{
					OnDateSetListener dateSetListener = new OnDateSetListener() 
					{			
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
						{
							// The time is set to 23:59:59 so the due date covers the whole chosen
							// day; monthOfYear is zero-based like Calendar.MONTH and passes
							// through unchanged.
							data.dtDueDeliv.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
							tvDtDeliv.setText(GM.formatDate(data.dtDueDeliv));
						}
					};
					DatePickerDialog dlg = new DatePickerDialog(getContext(), dateSetListener, data.dtDueDeliv.get(GregorianCalendar.YEAR), data.dtDueDeliv.get(GregorianCalendar.MONTH), data.dtDueDeliv.get(GregorianCalendar.DATE));
					dlg.show();
				}
			});
		}

		// Vendor and customer are display-only; the customer box joins name, second name, street
		// and city on four lines.
		etVendor = (EditText)findViewById(R.id.etVendor);
		etVendor.setEnabled(false);
		etVendor.setText(data.vendor.name);

		etCustomer = (EditText)findViewById(R.id.etCust);
		etCustomer.setEnabled(false);
		etCustomer.setText(String.format("%s\n%s\n%s\n%s", data.customer.name, data.customer.name2, data.customer.street, data.customer.city));

		etNote = (EditText)findViewById(R.id.etNote);
		etNote.setEnabled(!bReadOnly);
		etNote.setText(data.note);
	}

	/**
	 * Builds a spinner entry pairing the document name with its type code; the code is compared
	 * with data.orderType for selection and written back in onOK.
	 */
	private SpinnerInt createDocItem(int docType) 
	{
		return new SpinnerInt(CoApp.getDocName(docType), docType);
	}

	/**
	 * Confirming a warning question calls HeaderDialog.onOK directly, skipping this class's checks
	 * so the question is not asked again.
	 */
	DialogInterface.OnClickListener onQuestionOK = new DialogInterface.OnClickListener() 
	{
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			DlgTrnHdr.super.onOK();
		}
	};

	@Override
	public void onOK()
	{
		// A read-only dialog closes through cancel without copying anything into data.
		if (bReadOnly)
		{
			super.onCancel();
			return;
		}

		// Fields are copied one by one as checks pass, so when a later check returns, earlier
		// values such as the order number and note are already stored in data.
		if (etOrderNo != null && etOrderNo.isEnabled())
			data.orderNo = etOrderNo.getText().toString().trim();

		if (etReclaimNo != null && etReclaimNo.isEnabled())
		{
			data.reclaimDocNo = etReclaimNo.getText().toString().trim();
			// A reclaim must reference a document number; blank or whitespace-only input stops
			// here.
			if (TextUtils.isEmpty(data.reclaimDocNo))
			{
				GM.ShowError(getContext(), R.string.errEnterReclaimNo);
				etReclaimNo.requestFocus();
				return;
			}
		}

		data.note = etNote.getText().toString();
		
		if (spOrderTarget != null && spOrderTarget.isEnabled())
		{
			SpinnerInt si = (SpinnerInt)spOrderTarget.getSelectedItem();
			// A null selection is an error only when the list has entries; an empty list leaves
			// orderType unchanged.
			if (si == null && spOrderTarget.getCount() > 0)
			{
				GM.ShowError(getContext(), R.string.errSelOrderTarget);
				spOrderTarget.requestFocus();
				return;
			}
			if (si != null)
				data.orderType = si.value;
		}

		if (spDriver != null && spDriver.isEnabled())
		{
			// The position indexes arrDriverID, which was filled in step with the spinner items.
			int driverPos = spDriver.getSelectedItemPosition();
			if (driverPos >= 0 && driverPos < arrDriverID.size())
				data.driverID = arrDriverID.get(driverPos);
			else if (spDriver.getCount() > 0)
			{
				GM.ShowError(getContext(), R.string.errSelDriver);
				spDriver.requestFocus();
				return;
			}
		}
		
		if (data.type == DocType.Order)
		{
			GM.setTimePart(data.dtDueDeliv, false);
			
			// A due date earlier than the creation time is rejected.
			if (data.dtDueDeliv.before(data.dtCreate))
			{
				GM.ShowError(getContext(), R.string.errDtDeliv);
				return;
			}

			// Customer flags 0x40..0x1000 mark the allowed delivery days Monday..Sunday
			if (	data.dtDueDeliv.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.MONDAY && (data.customer.flag & CustFlag.ObjPo) == 0 
				||	data.dtDueDeliv.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.TUESDAY && (data.customer.flag & CustFlag.ObjUt) == 0 
				||	data.dtDueDeliv.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.WEDNESDAY && (data.customer.flag & CustFlag.ObjSt) == 0 
				||	data.dtDueDeliv.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.THURSDAY && (data.customer.flag & CustFlag.ObjCt) == 0 
				||	data.dtDueDeliv.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.FRIDAY && (data.customer.flag & CustFlag.ObjPa) == 0 
				||	data.dtDueDeliv.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SATURDAY && (data.customer.flag & CustFlag.ObjSo) == 0 
				||	data.dtDueDeliv.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SUNDAY && (data.customer.flag & CustFlag.ObjNe) == 0 
				)
			{
				// The error lists each allowed day by its abbreviation in Monday-to-Sunday order;
				// for example, a customer with ObjPo and ObjCt gets the message followed by " Po
				// Ct".
				String s = getContext().getResources().getString(R.string.errDelivDay);
				if ((data.customer.flag & CustFlag.ObjPo) != 0) s += " Po";
				if ((data.customer.flag & CustFlag.ObjUt) != 0) s += " Ut";
				if ((data.customer.flag & CustFlag.ObjSt) != 0) s += " St";
				if ((data.customer.flag & CustFlag.ObjCt) != 0) s += " Ct";
				if ((data.customer.flag & CustFlag.ObjPa) != 0) s += " Pa";
				if ((data.customer.flag & CustFlag.ObjSo) != 0) s += " So";
				if ((data.customer.flag & CustFlag.ObjNe) != 0) s += " Ne";
				GM.ShowError(getContext(), s);
				return;
			}
			
			// Each warning asks and returns, and confirming it goes straight to HeaderDialog.onOK,
			// so a weekend date that also exceeds the day limit only shows the weekend question.
			if (CoApp.bWarnDelivDate)
			{
				if (data.dtDueDeliv.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SATURDAY 
					|| data.dtDueDeliv.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SUNDAY
					)
				{
					GM.ShowQuestion(getContext(), R.string.msgWeekendDelivDay, onQuestionOK, null); 
					return;
				}
				
				// For example, with warnDelivDays 7, a span of 10 days from creation asks the
				// question with 7 filled into the message, while a span of exactly 7 passes.
				if (GM.getSpanDays(data.dtCreate, data.dtDueDeliv) > CoApp.warnDelivDays)
				{
					String s = String.format(getContext().getResources().getString(R.string.msgBigDelivDay), CoApp.warnDelivDays);
					GM.ShowQuestion(getContext(), s, onQuestionOK, null); 
					return;
				}
			}
		}
		
		// Reached only when every check passes, or for any document that is not an order.
		super.onOK();
	}
}
