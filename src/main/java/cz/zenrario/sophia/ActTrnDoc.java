/*
 * Lets the user create, view or edit one sales transaction document (invoice, cash sale, delivery
 * sale, order, sampling, reclaim or simple sale) as a product list with per-product quantities and
 * prices. onCreate loads or builds the header and lines in one of four ways, sets up filters and
 * list columns, then runs onCreateAsynch to ask for a reclaim number and a vendor before the list
 * is first filled. getSql supplies the product rows, onGetValue renders each cell from the row and
 * the in-memory lines, and onEdit opens a numpad to change one line. onOK validates the document
 * and hands over to onFinishAsynch, which confirms, saves everything in one database transaction
 * and, for cash-type documents, records the payment.
 */
package cz.zenrario.sophia;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Works on shared state with its base class: bReadOnly and bModified decide whether edits are
 * allowed and whether onOK saves anything, while list, spFilter, mapFilters and iniFilter drive
 * the product list.
 */
public class ActTrnDoc extends ActProdSel implements OnHeaderListGetValueListener {
	/**
	 * Header of the document being edited; its totals are rebuilt from mapLines by recalculate
	 * after every line change and before saving.
	 */
	TrnDocHdr hdrData = new TrnDocHdr();
	/**
	 * Document lines keyed by product ID, one line per product; quantities are held in base units
	 * and divided by the product's qtyInWorkMJ only for display.
	 */
	HashMap<Integer, TrnDocLine> mapLines = new HashMap<Integer, TrnDocLine>();
	/**
	 * Stock quantity per product read when a delivery is turned into a document; onOK uses it to
	 * refuse lines that exceed stock, and an entry is removed once the user edits that line, so
	 * only untouched delivery lines are checked.
	 */
	HashMap<Integer, Double> mapDelivStore = new HashMap<Integer, Double>();
	TextView tvTotProfit = null;
	TextView tvNetPrice = null;
	TextView tvTotPrice = null;
	/**
	 * Numpad dialog reused by every onEdit call; it stays null until the first edit.
	 */
	DlgNumpad numPad = null;
	/**
	 * True only for a read-only order opened with an existing header; it adds the difference
	 * filter, the delivered-quantity column and a separate list setup suffix.
	 */
	boolean hasDiffFilter = false;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Without an open database the activity cannot load products or save, so it closes instead
		// of rebuilding the numpad.
		if (!DBase.isOpen()) {
			finish();
		} else {
			// A new numpad is built for the new configuration but keeps the product, line,
			// discount sources and price list of the previous one, so the next onEdit resets and
			// reuses those same objects.
			if (numPad != null) {
				DlgNumpad prevDlg = numPad;
				numPad = new DlgNumpad(this, null);

				numPad.prod = prevDlg.prod;
				numPad.trnDocLine = prevDlg.trnDocLine;
				numPad.mapDiscSrcID = prevDlg.mapDiscSrcID;
				numPad.arrAvailPrice = prevDlg.arrAvailPrice;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Chooses how the document is filled: "ID" opens a saved document, "delivID" converts a
		// pending delivery, "histID" copies a historical order into a new one, and no extra starts
		// an empty document of the type given by "Type". Each loader shows its own error and
		// finishes the activity when it fails, so onCreate just returns.
		if (getIntent().hasExtra("ID")) {
			if (!init(getIntent().getIntExtra("ID", hdrData.id))) {
				return;
			}
		} else if (getIntent().hasExtra("delivID")) {
			if (!initDeliv(getIntent().getIntExtra("delivID", -1))) {
				return;
			}
		} else if (getIntent().hasExtra("histID")) {
			if (!initHistOrder(getIntent().getIntExtra("histID", -1), true)) {
				return;
			}
		}
		else {
			// For the forSK build a new document needs an open visit.
			if (CoApp.forSK && !ActVisit.curVisit.isValid()) {
				finish();
				return;
			}

			hdrData.type = getIntent().getIntExtra("Type", hdrData.type);

			hdrData.visitID = ActVisit.curVisit.id;
			// Orders take the app's driver only when bInitOrderDriver is set; every other type
			// always takes it.
			hdrData.driverID = hdrData.type!=DocType.Order || CoApp.bInitOrderDriver ? CoApp.driverID : "";
			if (ActVisit.curVisit.isValid()) {
				try {
					hdrData.customer.load(ActVisit.curVisit.customer.id);
				}
				catch (Exception e) {
					GM.ShowErrorAndFinish(this, R.string.errCustLoad);
					return;
				}
			} else if (hdrData.type==DocType.SimpleDoc) {
				hdrData.customer.id = 1;
				hdrData.customer.accntID = 1;
				if (CoApp.forSK)
					hdrData.customer.dueDays=2;
			}
			try {
				// Discounts are loaded for the creation date and customer before any price is
				// computed for the lines.
				CoTrnDoc.updateDisc(hdrData.dtCreate, hdrData.customer);
			} catch (Exception ex) {
				GM.ShowErrorAndFinish(this, ex, R.string.errDbRead);
				return;
			}
		}

		boolean bInitReclaimNo =  false;
        boolean bInitVendor =  false;

		// Checks that apply only to new, editable documents: the customer must allow cash or
		// invoice payment, and orders also need at least one delivery weekday.
		if (!bReadOnly && !hdrData.isValid()) {
			if (hdrData.customer.id != 1 && (hdrData.customer.flag & (CustFlag.PaymCash | CustFlag.PaymInv)) == 0) {
				GM.ShowErrorAndFinish(this, R.string.msgCustSaleDenied);
				return;
			}

            if (hdrData.type==DocType.Order) {
                if ((hdrData.customer.flag & (CustFlag.ObjPo | CustFlag.ObjUt | CustFlag.ObjSt | CustFlag.ObjCt | CustFlag.ObjPa | CustFlag.ObjSo | CustFlag.ObjNe)) == 0) {
            		GM.ShowErrorAndFinish(this, R.string.msgCustOrderDenied);
            		return;
				}

                // First day within a week on which the customer accepts deliveries
                for (int i=1; i <= 7; i++) {
                    hdrData.dtDueDeliv.setTimeInMillis(hdrData.dtCreate.getTimeInMillis());
                    hdrData.dtDueDeliv.add(Calendar.DAY_OF_YEAR, i);

                    if (hdrData.dtDueDeliv.get(Calendar.DAY_OF_WEEK)==Calendar.MONDAY && (hdrData.customer.flag & CustFlag.ObjPo)!=0 ||
                            hdrData.dtDueDeliv.get(Calendar.DAY_OF_WEEK)==Calendar.TUESDAY && (hdrData.customer.flag & CustFlag.ObjUt)!=0 ||
                            hdrData.dtDueDeliv.get(Calendar.DAY_OF_WEEK)==Calendar.WEDNESDAY && (hdrData.customer.flag & CustFlag.ObjSt)!=0 ||
                            hdrData.dtDueDeliv.get(Calendar.DAY_OF_WEEK)==Calendar.THURSDAY && (hdrData.customer.flag & CustFlag.ObjCt)!=0 ||
                            hdrData.dtDueDeliv.get(Calendar.DAY_OF_WEEK)==Calendar.FRIDAY && (hdrData.customer.flag & CustFlag.ObjPa)!=0 ||
                            hdrData.dtDueDeliv.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY && (hdrData.customer.flag & CustFlag.ObjSo)!=0 ||
                            hdrData.dtDueDeliv.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY && (hdrData.customer.flag & CustFlag.ObjNe)!=0)
                        break;
                }
            } else {
    			hdrData.dtDueDeliv.setTimeInMillis(hdrData.dtCreate.getTimeInMillis());
    			// With && binding tighter than ||, due days are added for every type except cash
    			// sales and simple sales, and for the forSK build they are added for those too.
    			if (CoApp.forSK || hdrData.type!=DocType.CashSale && hdrData.type!=DocType.CashSale99 && hdrData.type!=DocType.SimpleDoc)
    				hdrData.dtDueDeliv.add(Calendar.DAY_OF_YEAR, hdrData.customer.dueDays);

    			// A new reclaim must get its reclaim document number from the user in
    			// onCreateAsynch step 1.
    			if (hdrData.type==DocType.Reclaim) {
    				bInitReclaimNo =  true;
    			}
            }
            
            // A header without a valid vendor gets one chosen in onCreateAsynch step 2.
            if (!hdrData.vendor.isValid())
            	bInitVendor = true;
		}

		int titleId;
		// Every known document type gets its own title; an unknown type ends the activity before
		// any layout is set.
		switch (hdrData.type) {
		case DocType.Invoice:
			titleId = R.string.cmdInvSale;
			break;
		case DocType.CashSale:
			titleId = R.string.cmdCashSale;
			break;
		case DocType.Deliv:
			titleId = R.string.cmdDelivSale;
			break;
		case DocType.Order:
			titleId = R.string.cmdOrder;
			break;
		case DocType.CashSale99:
			titleId = R.string.cmdCashSale99;
			break;
		case DocType.Deliv99:
			titleId = R.string.cmdDelivSale99;
			break;
		case DocType.Sampling:
			titleId = R.string.cmdSampling;
			break;
		case DocType.Reclaim:
			titleId = R.string.cmdReclaim;
			break;
		case DocType.SimpleDoc:
			titleId = R.string.cmdSimpleSale;
			break;
		default:
			GM.ShowErrorAndFinish(this, "Internal ERROR: unknown transaction document required!");
			return;
		}

        // The "all products" and "history" filters exist only for orders, and the difference
        // filter only for a saved order being viewed.
        if (hdrData.type == DocType.Order) {
            mapFilters.put(FILTER_ALL, R.string.filterProdAll);
            mapFilters.put(FILTER_HIST, R.string.filterProdDocHist);
		    if (bReadOnly && hdrData.isValid()) {
                mapFilters.put(FILTER_DIFF, R.string.filterDiff);
                hasDiffFilter = true;
		    }
        }
		
		mapFilters.put(FILTER_STORE, R.string.filterProdStore);
		mapFilters.put(FILTER_DOC, R.string.filterProdDoc);
		mapFilters.put(FILTER_FULLTEXT, R.string.labelFulltext);
		// Documents that already have lines open on the document filter; empty ones show all
		// products for orders or stocked products for the other types.
		if (mapLines.size() > 0)
			iniFilter = FILTER_DOC;
		else
			iniFilter = hdrData.type == DocType.Order ? FILTER_ALL : FILTER_STORE;

		setContent(R.layout.trndoc, titleId, !bReadOnly);
		addHeaderButton(R.drawable.doc, onHeaderClick);

		// A storned document and a storno document both get a red title with a suffix; the storned
		// state is checked first.
		if (hdrData.bStorned) {
			this.setTitle(String.format("%s-%s", getString(titleId), getString(R.string.titleStorned)));
			this.setTitleColor(Color.RED);
		} else if (hdrData.stornoID != -1) {
			this.setTitle(String.format("%s-%s", getString(titleId), getString(R.string.titleStorno)));
			this.setTitleColor(Color.RED);
		}

		// The profit status row is hidden when neither markup nor margin display is enabled;
		// otherwise its label names which one is shown.
		if (!CoApp.bShowMarkup && !CoApp.bShowMargin)
			findViewById(R.id.statusProfit).setVisibility(View.GONE);
		else {
			TextView tvLabel = (TextView) findViewById(R.id.labelTotProfit);
			tvLabel.setText(CoApp.bShowMarkup ? R.string.labelMarkup : R.string.labelMargin);
		}
		tvTotProfit = (TextView) findViewById(R.id.tvTotProfit);
		tvNetPrice = (TextView) findViewById(R.id.tvNetPrice);
		tvTotPrice = (TextView) findViewById(R.id.tvTotPrice);

		if (hasDiffFilter)
            list.setupSuffix = "Hist";

        // Mappings with an empty database name are computed cells that onGetValue fills from
        // mapLines or price lookups, using the display name ID to tell them apart.
        ColumnMapping cmName = new ColumnMapping("name", 0, R.string.labelName);
        ColumnMapping cmCatalog =  new ColumnMapping("signysID", 0, R.string.labelCatalog);
        ColumnMapping cmCode = new ColumnMapping("refID", 0, R.string.labelCode);
        ColumnMapping cmStockQty = new ColumnMapping("stockQty", 2, R.string.labelStockQty);
        ColumnMapping cmQty = new ColumnMapping("", 2, R.string.labelQty);
        ColumnMapping cmDelivQty = new ColumnMapping("", 2, R.string.labelDelivQty);
        ColumnMapping cmPrice = new ColumnMapping("", 2, R.string.labelUnitPrice);
        ColumnMapping cmListPrice = new ColumnMapping("", 2, R.string.labelListPrice);
        ColumnMapping cmPriceType = new ColumnMapping("", 0, R.string.labelPriceType);

        list.availColumns.add(cmName);
        list.availColumns.add(new ColumnMapping("short", 0, R.string.labelShort));
        list.availColumns.add(cmCatalog);
        list.availColumns.add(cmCode);
        list.availColumns.add(cmQty);
        if (hasDiffFilter)
            list.availColumns.add(cmDelivQty);
        list.availColumns.add(cmStockQty);
        list.availColumns.add(new ColumnMapping("workMJ", 0, R.string.labelMJ));
        list.availColumns.add(cmPrice);
        list.availColumns.add(cmListPrice);
        // At most one profit column is offered; markup wins when both markup and margin are
        // enabled.
        if (CoApp.bShowMarkup)
            list.availColumns.add(new ColumnMapping("", 0, R.string.labelMarkup));
        else if (CoApp.bShowMargin)
            list.availColumns.add(new ColumnMapping("", 0, R.string.labelMargin));
        list.availColumns.add(cmPriceType);
        list.availColumns.add(new ColumnMapping("weight", 2, R.string.labelWeight));

        // Default layout: a wide name cell with catalog number, unit price and price type below
        // it, and a quantity cell with stock quantity, or the delivered quantity in difference
        // mode, below it.
        list.defaultColumns.add(new Column(cmName, -2, Gravity.LEFT, 20, 0, Color.rgb(255,255,192), new Row[] { new Row(
                new Column(cmCatalog, -2, Gravity.LEFT, 12, 0),
                new Column(cmPrice, 160, Gravity.RIGHT, 12, 0),
                new Column(cmPriceType, 30, Gravity.CENTER_HORIZONTAL, 12, Typeface.BOLD)) }));
        list.defaultColumns.add(new Column(cmQty, 140, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 22, 0, new Row[] { new Row(
                new Column(hasDiffFilter ? cmDelivQty : cmStockQty, 140, Gravity.RIGHT, 12, 0)) }));

        list.init();

		// The remaining setup can wait on dialogs, so it continues in steps; the list is first
		// filled only in step 3.
		onCreateAsynch(1, bInitReclaimNo, bInitVendor);
	}

	/**
	 * Runs setup steps from step onwards, each case falling through to the next when it has
	 * nothing to ask. A step that shows a dialog breaks out and the dialog's confirm handler calls
	 * this method again with the next step, so the list is filled only after a reclaim number and
	 * vendor are settled. Cancelling either dialog finishes the activity.
	 */
	private void onCreateAsynch(int step, final boolean bEnterReclaimNo, final boolean bSelectVendor) {
		switch (step) {
		case 1: {
			if (bEnterReclaimNo) {
				final View vContent = getLayoutInflater().inflate(R.layout.reclaimno, null);
				final AlertDialog dlg = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_edit)
						.setTitle(R.string.titleReclaimNo).setCancelable(true).setView(vContent)
						.setPositiveButton(R.string.labelOk, null)
						.setNegativeButton(R.string.labelCancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								ActTrnDoc.this.finish();
							}
						}).create();
				// The positive button is rebound after show so that an empty entry leaves the
				// dialog open instead of closing it.
				dlg.show();

				dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String s = ((EditText) vContent.findViewById(R.id.etText)).getText().toString().trim();
						if (TextUtils.isEmpty(s)) {
							GM.ShowError(ActTrnDoc.this, R.string.errEnterText);
							return;
						}
						hdrData.reclaimDocNo = s;
						dlg.dismiss();

						onCreateAsynch(2, bEnterReclaimNo, bSelectVendor);
					}
				});

				break;
			}
		}
		// Reached directly, or by fall-through from step 1 when no reclaim number is needed.
		case 2:
			if (bSelectVendor) {
				int vendorID = hdrData.customer.vendorId;
				// Cash sales, reclaims, simple sales and invoices always use the default vendor;
				// other types use the customer's vendor ID.
				switch (hdrData.type) {
				case DocType.CashSale:
				case DocType.CashSale99:
				case DocType.Reclaim:
		        case DocType.SimpleDoc:
		        case DocType.Invoice:
						vendorID = CustFlag.DefVendorID;
				}
				if (vendorID == CustFlag.DefVendorID) {
					try {
						hdrData.vendor.load(vendorID);
					} catch (Exception e) {
						GM.ShowErrorAndFinish(this, R.string.errDbRead);
						break;
					}
					// A default vendor missing from the database still gets its ID, so the header
					// refers to it.
					if (!hdrData.vendor.isValid())
                        hdrData.vendor.id=vendorID;
				} else {
					// Any other vendor ID makes the user choose from all vendors; a single vendor
					// is taken without asking and none at all ends the activity.
					Cursor set = null;
					try {
						set = DBase.db.rawQuery("SELECT * FROM Vendor ORDER BY _id", null);
						final List<Vendor> arrVendor = new ArrayList<Vendor>();
						set.moveToFirst();
						while (!set.isAfterLast()) {
							arrVendor.add(new Vendor(set));
							set.moveToNext();
						}
						if (arrVendor.size() < 1) {
							GM.ShowErrorAndFinish(this, R.string.errNoVendor);
							break;
						}
						if (arrVendor.size() == 1) {
							hdrData.vendor = arrVendor.get(0);
						} else {
							CharSequence[] arrVendorDesc = new CharSequence[arrVendor.size()];
							for (int i = 0; i < arrVendor.size(); i++)
								arrVendorDesc[i] = String.format("%s, %s, %s", arrVendor.get(i).name,
									arrVendor.get(i).street, arrVendor.get(i).city);

							// Picking an item asks for confirmation with the vendor's name and
							// address; only a confirmed choice sets the vendor and continues to
							// step 3.
							new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_dialer)
									.setTitle(R.string.titleSelVendor)
									.setOnCancelListener(new DialogInterface.OnCancelListener() {
										public void onCancel(DialogInterface dialog) {
											ActTrnDoc.this.finish();
										}
									}).setSingleChoiceItems(arrVendorDesc, -1, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int item) {
											final DialogInterface selDlg = dialog;
											final Vendor selVendor = arrVendor.get(item);
											final String s = String.format("%s\n\n%s\n%s\n%s",
													getString(R.string.msgSelVendor), selVendor.name, selVendor.street,
													selVendor.city);
											GM.ShowQuestion(ActTrnDoc.this, s, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													selDlg.dismiss();
													hdrData.vendor = selVendor;
													onCreateAsynch(3, bEnterReclaimNo, bSelectVendor);
												}
											}, null);
										}
									}).create().show();
						}
					} catch (Exception e) {
						GM.ShowErrorAndFinish(this, R.string.errVendorLoad);
						break;
					} finally {
						try {
							if (set != null && !set.isClosed())
								set.close();
						} catch (Exception e2) {
						}
					}
				}

				// The vendor is valid here when it was loaded or taken as the only one, so step 3
				// runs at once; while the selection dialog is open it is not yet set, and step 3
				// waits for the confirmation.
				if (hdrData.vendor.isValid())
					onCreateAsynch(3, bEnterReclaimNo, bSelectVendor);
				break;
			}
		// Reached directly or by fall-through when no vendor choice is needed; fills the product
		// list and the status totals.
		case 3:
			onUpdateData();
			updateStatus();
			break;
		}
	}

	/**
	 * Loads a saved document and its lines; the document is read-only unless the rule below allows
	 * editing. With the "isHist" extra the given ID is a historical order ID and is first mapped
	 * to its saved document.
	 */
	private boolean init(int hdrID) {
		bReadOnly = true;
		hdrData.reset();
		mapLines.clear();

		Cursor set = null;
		try {
			if (getIntent().hasExtra("isHist")) {
				set = DBase.db.rawQuery(String.format("SELECT TrnHdr._id FROM TrnHdr INNER JOIN TrnHistHdr ON (TrnHistHdr._id=%d AND TrnHistHdr.orgTrnID=TrnHdr._id)",
						hdrID), null);
				// The historical header's orgTrnID names the saved document to open instead.
				if (set.moveToFirst())
					hdrID = DBase.getInt(set, 0);
				else {
                    DBase.db.execSQL(String.format("UPDATE TrnHistHdr SET orgTrnID=%d WHERE _id=%d", -1, hdrID));
                    return initHistOrder(hdrID, false);
				}
				set.close();
			}

			hdrData.load(hdrID);
			// Only a today's order that is neither storned nor a storno stays editable; for
			// example an order created yesterday opens read-only.
			bReadOnly = hdrData.type == DocType.Order && !hdrData.bStorned
					&& hdrData.stornoID == -1 &&
					GM.getSpanDays(hdrData.dtCreate, new GregorianCalendar()) == 0 ? false : true;
			// Discounts are needed only when the document can still be edited and repriced.
			if (!bReadOnly) {
				CoTrnDoc.updateDisc(hdrData.dtCreate, hdrData.customer);
			}

			String uri = String.format("SELECT TrnLine.*, Product.buyPriceRef, Product.grpID, Product.mainStockQty FROM TrnLine" +
							" LEFT OUTER JOIN Product ON (TrnLine.prodID = Product._id)" +
							" WHERE trnID = %d",
					hdrData.stornoID != -1 && !hdrData.bStorned ? hdrData.stornoID : hdrData.id);
			set = DBase.db.rawQuery(uri, null);
			set.moveToFirst();
			while (!set.isAfterLast()) {
				int prodID = DBase.getInt(set, "prodID");
				TrnDocLine trnLine = new TrnDocLine(set);
				trnLine.unitBuyRefPrice = DBase.getDouble(set, "buyPriceRef");
				// Lines in groups listed in mapNoCheckProfit are left out of the profit check, and
				// action-priced lines too unless bCheckProfitForAction is set.
				trnLine.bCheckProfit = !CoApp.mapNoCheckProfit.containsKey(DBase.getInt(set, "grpID")) &&
						(trnLine.priceType != PriceType.Action || CoApp.bCheckProfitForAction);
				mapLines.put(prodID, trnLine);

				// Only profit-checked lines feed the reference totals. A line with no buy
				// reference price adds its net price to both totals; for example net 100 with buy
				// reference 0 adds 100 to each, so the totals stay equal for that line.
				if (trnLine.bCheckProfit) {
					hdrData.totNetRefPrice += trnLine.netPrice;
					hdrData.totBuyRefPrice += trnLine.unitBuyRefPrice == 0.0 ? trnLine.netPrice : trnLine.qty
							* trnLine.unitBuyRefPrice;
				}
				set.moveToNext();
			}
		} catch (Exception ex) {
			GM.ShowErrorAndFinish(this, ex, R.string.errDocLoad);
			return false;
		} finally {
			try {
				if (set != null && !set.isClosed())
					set.close();
			} catch (Exception ex) {
			}
		}

		return true;
	}

	/**
	 * Builds a new document from a pending delivery, pricing each delivered product as a fresh
	 * sale would. bModified is set so onOK saves it even when nothing is edited, and a successful
	 * save deletes the delivery.
	 */
	private boolean initDeliv(int delivID) {
		bModified = true;
		hdrData.reset();
		mapLines.clear();
		mapDelivStore.clear();

		Cursor set = null;
		try {
			set = DBase.db.rawQuery("SELECT * FROM DelivHdr WHERE _id=" + delivID, null);
			if (!set.moveToFirst()) {
				GM.ShowErrorAndFinish(this, "Internal ERROR: invalid delivery required!");
				return false;
			}

			hdrData.delivID = delivID;
			// The customer's order number is preferred; the delivery's own document number is used
			// only when it is empty.
			hdrData.orderNo = DBase.getString(set, "custOrderNo");
			if (TextUtils.isEmpty(hdrData.orderNo))
				hdrData.orderNo = DBase.getString(set, "docNo");

			hdrData.type = DBase.getInt(set, "trnType");
			// The "delivTarget" extra overrides the delivery's transaction type, and the resulting
			// type must lie in 0 up to, but excluding, TRN_CNT.
			if (getIntent().hasExtra("delivTarget"))
				hdrData.type = getIntent().getIntExtra("delivTarget", hdrData.type);
			if (hdrData.type < 0 || hdrData.type >= DocType.TRN_CNT) {
				GM.ShowErrorAndFinish(this, R.string.errDelivTarget);
				return false;
			}

			int custID = DBase.getInt(set, "custID");
			hdrData.customer.load(custID);
			if ((hdrData.customer.flag & (CustFlag.PaymCash | CustFlag.PaymInv)) == 0) {
				GM.ShowErrorAndFinish(this, R.string.msgCustSaleDenied);
				return false;
			}

			int vendorID = DBase.getInt(set, "vendorID");
            hdrData.vendor.load(vendorID);

			CoTrnDoc.updateDisc(hdrData.dtCreate, hdrData.customer);

			// Joins each delivery line with its product prices, stock quantity and the customer's
			// listing row; listPrice is NULL when the product is not listed for the customer.
			String uri = String
					.format("SELECT DelivLine.*, Store.qty as stockQty, Product.vatRate, Product.grpID, Product.price as prodPrice,"
							+ " Product.discBlocked AS prodDiscBlocked, Product.qtyDiscBlocked AS prodQtyDiscBlocked,"
							+ " Product.price01,Product.price02,Product.price03,Product.price04,Product.price05,Product.buyPriceRef,Product.mainStockQty,"
							+ " ProdList.price as listPrice, ProdList.discBlocked AS listDiscBlocked, ProdList.qtyDiscBlocked AS listQtyDiscBlocked"
							+ " FROM DelivLine"
							+ " LEFT OUTER JOIN Product ON (DelivLine.prodID = Product._id)"
							+ " LEFT OUTER JOIN Store ON (DelivLine.prodID = Store.prodID)"
							+ " LEFT OUTER JOIN ProdList ON (ProdList.ID = %d AND DelivLine.prodID = ProdList.prodID)"
							+ " WHERE delivID = %d AND DelivLine.qty>=0", hdrData.customer.prodListId, delivID);
			set.close();
			set = DBase.db.rawQuery(uri, null);
			set.moveToFirst();
			while (!set.isAfterLast()) {
				double dHlp = DBase.getDouble(set, "qty");
				// Only lines with a positive quantity become document lines.
				if (dHlp <= 0) {
					set.moveToNext();
					continue;
				}
				int prodID = DBase.getInt(set, "prodID");
				TrnDocLine trnLine = new TrnDocLine();
				trnLine.qty = dHlp;
				trnLine.unitBuyRefPrice = DBase.getDouble(set, "buyPriceRef");
				trnLine.bCheckProfit = !CoApp.mapNoCheckProfit.containsKey(DBase.getInt(set, "grpID"));
				trnLine.prodSignysID = DBase.getString(set, "signysID");
				trnLine.vatRate = DBase.getDouble(set, "vatRate");

				// Price choice: a kept price is taken from the delivery line as it stands;
				// otherwise an action price wins when allowed, else the basic product price,
				// overridden by a price level and then by the listing.
				if (DBase.getBool(set, "keepPrice")) {
					trnLine.priceType = PriceType.Keep;
					trnLine.unitPrice = DBase.getDouble(set, "price");
					trnLine.priceSrcID = DBase.getString(set, "discSrcID");
				} else {
					DiscActionPrice discActionPrice = null;
					if (isActionAllowed(!set.isNull(set.getColumnIndex("listPrice")))
							&& (discActionPrice = CoTrnDoc.getActionPrice(prodID, trnLine.qty)) != null) {
						trnLine.priceType = PriceType.Action;
						if (!CoApp.bCheckProfitForAction)
							trnLine.bCheckProfit = false;

						trnLine.unitPrice = discActionPrice.price;
						trnLine.priceSrcID = discActionPrice.priceSrcID;
					} else {
						trnLine.priceType = PriceType.Basic;
						trnLine.unitPrice = DBase.getDouble(set, "prodPrice");
						trnLine.bDiscBlocked = DBase.getBool(set, "prodDiscBlocked");
						trnLine.bQtyDiscBlocked = DBase.getBool(set, "prodQtyDiscBlocked");

						DiscList priceLvl = CoTrnDoc.getPriceLevel(prodID);
						if (priceLvl != null) {
							// A price level of -1 with a source ID marks the line as price-level
							// priced while keeping the basic price; levels 0 to 4 replace it with
							// the product column price01 to price05, only when that price is
							// positive. Example: level 2 reads "price03".
							if (priceLvl.priceLevel == -1 && !TextUtils.isEmpty(priceLvl.plSrcID)) {
								trnLine.priceType = PriceType.PriceLevel;
								trnLine.priceSrcID = priceLvl.plSrcID;
							} else if (priceLvl.priceLevel >= 0 && priceLvl.priceLevel < 5) {
								dHlp = DBase.getDouble(set, "price0" + (priceLvl.priceLevel + 1));
								if (dHlp > 0) {
									trnLine.unitPrice = dHlp;
									trnLine.priceType = PriceType.PriceLevel;
									trnLine.priceSrcID = priceLvl.plSrcID;
								}
							}
						}

						// A listed product always takes the listing type and its discount-blocking
						// flags, but its unit price changes only when the listing price is
						// non-zero.
						if (!set.isNull(set.getColumnIndex("listPrice"))) {
							trnLine.priceType = PriceType.Listing;
							trnLine.bDiscBlocked = DBase.getBool(set, "listDiscBlocked");
							trnLine.bQtyDiscBlocked = DBase.getBool(set, "listQtyDiscBlocked");
							trnLine.priceSrcID = "";

							dHlp = DBase.getDouble(set, "listPrice");
							if (dHlp != 0)
								trnLine.unitPrice = dHlp;
						}
					}
				}

				trnLine.recalculate(prodID, hdrData.type);
				mapLines.put(prodID, trnLine);

				// Stock is kept per product for the quantity check in onOK.
				dHlp = DBase.getDouble(set, "stockQty");
				mapDelivStore.put(prodID, dHlp);

				set.moveToNext();
			}

			// Header totals are rebuilt only after all lines are in mapLines.
			hdrData.recalculate(mapLines);
		} catch (Exception ex) {
			GM.ShowErrorAndFinish(this, ex, R.string.errDocLoad);
			return false;
		} finally {
			try {
				if (set != null && !set.isClosed())
					set.close();
			} catch (Exception ex) {
			}
		}

		return true;
	}

	/**
	 * Loads a historical order. With bNew set it becomes a new, modified order for the current
	 * visit with current prices; without it, it is shown read-only with its stored ID, numbers,
	 * dates, prices and quantities.
	 */
	private boolean initHistOrder(int histID, boolean bNew) {
		if (bNew && !ActVisit.curVisit.isValid()) {
			GM.ShowErrorAndFinish(this, R.string.errHistOrder);
			return false;
		}

		// A copied order is editable and counts as modified so onOK saves it even without edits.
		bReadOnly = !bNew;
        bModified = bNew;

		hdrData.reset();
		mapLines.clear();

		Cursor set = null;
		try {
			hdrData.type = DocType.Order;
			set = DBase.db.rawQuery("SELECT * FROM TrnHistHdr WHERE _id=" + histID, null);
			if (!set.moveToFirst()) {
				GM.ShowErrorAndFinish(this, "Internal ERROR: invalid historical order required!");
				return false;
			}

			// Order type, vendor, note and driver are taken from history both when copying and
			// when viewing.
			hdrData.orderType = DBase.getInt(set, "type");
			hdrData.vendor.load(DBase.getInt(set, "vendorID"));
			hdrData.note = DBase.getString(set, "note");
			hdrData.driverID = DBase.getString(set, "driverID");

			if (bNew) {
				hdrData.visitID = ActVisit.curVisit.id;
				try {
					hdrData.customer.load(ActVisit.curVisit.customer.id);
				}
				catch (Exception e) {
					GM.ShowErrorAndFinish(this, R.string.errCustLoad);
					return false;
				}
				// A copied order needs a customer allowing cash or invoice payment, as a new
				// document does in onCreate.
				if ((hdrData.customer.flag & (CustFlag.PaymCash | CustFlag.PaymInv)) == 0) {
					GM.ShowErrorAndFinish(this, R.string.msgCustSaleDenied);
					return false;
				}
			} else {
				hdrData.id = DBase.getInt(set, "_id");
				hdrData.docNo = DBase.getString(set, "docNo");
				hdrData.orderNo = DBase.getString(set, "custOrderNo");
				hdrData.dtCreate.setTimeInMillis(DBase.getTimeInMillis(set,"createDT"));
				hdrData.dtDueDeliv.setTimeInMillis(DBase.getTimeInMillis(set,"delivDT"));
				hdrData.customer.load(DBase.getInt(set, "custID"));
			}

			CoTrnDoc.updateDisc(hdrData.dtCreate, hdrData.customer);

			String uri = String
					.format("SELECT TrnHistLine.*, Product.vatRate, Product.signysID, Product.grpID, Product.price as prodPrice,"
							+ " Product.discBlocked AS prodDiscBlocked, Product.qtyDiscBlocked AS prodQtyDiscBlocked,"
							+ " Product.price01,Product.price02,Product.price03,Product.price04,Product.price05,Product.buyPriceRef,"
							+ " Product.mainStockQty,"
							+ " ProdList.price as listPrice, ProdList.discBlocked AS listDiscBlocked, ProdList.qtyDiscBlocked AS listQtyDiscBlocked"
							+ " FROM TrnHistLine LEFT OUTER JOIN Product ON (TrnHistLine.prodID = Product._id)"
							+ " LEFT OUTER JOIN ProdList ON (ProdList.ID = %d AND TrnHistLine.prodID = ProdList.prodID)"
							+ " WHERE hdrID = %d", hdrData.customer.prodListId, histID);
			set = DBase.db.rawQuery(uri, null);
			set.moveToFirst();
			while (!set.isAfterLast()) {
				double dHlp = DBase.getDouble(set, "qty");
				if (dHlp <= 0) {
					set.moveToNext();
					continue;
				}
				int prodID = DBase.getInt(set, "prodID");
				TrnDocLine trnLine = new TrnDocLine();
				trnLine.qty = dHlp;
				// In view mode prevQty holds the delivered quantity, which onGetValue shows in
				// difference mode.
				if (!bNew)
					trnLine.prevQty = DBase.getDouble(set,"delivQty");
				trnLine.unitBuyRefPrice = DBase.getDouble(set, "buyPriceRef");
				trnLine.bCheckProfit = !CoApp.mapNoCheckProfit.containsKey(DBase.getInt(set, "grpID"));
				trnLine.prodSignysID = DBase.getString(set, "signysID");
				trnLine.vatRate = DBase.getDouble(set, "vatRate");
				// The stored price and discount source are the defaults; below they are replaced
				// only when bNew is set, while the price type and blocking flags are always
				// recomputed.
				trnLine.unitPrice = DBase.getDouble(set, "unitPrice");
				trnLine.priceSrcID = DBase.getString(set, "discSrcID");

				if (DBase.getBool(set, "keepPrice"))
					trnLine.priceType = PriceType.Keep;
				else {
					DiscActionPrice discActionPrice = null;
					// Same price order as in initDeliv: action, basic, price level, then listing.
					if (isActionAllowed(!set.isNull(set.getColumnIndex("listPrice")))
							&& (discActionPrice = CoTrnDoc.getActionPrice(prodID, trnLine.qty)) != null) {
						trnLine.priceType = PriceType.Action;
						if (!CoApp.bCheckProfitForAction)
							trnLine.bCheckProfit = false;
						if (bNew) {
							trnLine.unitPrice = discActionPrice.price;
							trnLine.priceSrcID = discActionPrice.priceSrcID;
						}
					} else {
						trnLine.priceType = PriceType.Basic;
						trnLine.bDiscBlocked = DBase.getBool(set, "prodDiscBlocked");
						trnLine.bQtyDiscBlocked = DBase.getBool(set, "prodQtyDiscBlocked");
						if (bNew)
							trnLine.unitPrice = DBase.getDouble(set, "prodPrice");

						DiscList priceLvl = CoTrnDoc.getPriceLevel(prodID);
						if (priceLvl != null) {
							if (priceLvl.priceLevel == -1 && !TextUtils.isEmpty(priceLvl.plSrcID)) {
								trnLine.priceType = PriceType.PriceLevel;
								if (bNew)
									trnLine.priceSrcID = priceLvl.plSrcID;
							} else if (priceLvl.priceLevel >= 0 && priceLvl.priceLevel < 5) {
								dHlp = DBase.getDouble(set, "price0" + (priceLvl.priceLevel + 1));
								if (dHlp > 0) {
									trnLine.priceType = PriceType.PriceLevel;
									if (bNew) {
										trnLine.unitPrice = dHlp;
										trnLine.priceSrcID = priceLvl.plSrcID;
									}
								}
							}
						}

						if (!set.isNull(set.getColumnIndex("listPrice"))) {
							trnLine.priceType = PriceType.Listing;
							trnLine.bDiscBlocked = DBase.getBool(set, "listDiscBlocked");
							trnLine.bQtyDiscBlocked = DBase.getBool(set, "listQtyDiscBlocked");
							if (bNew) {
								trnLine.priceSrcID = "";
								dHlp = DBase.getDouble(set, "listPrice");
								if (dHlp != 0)
									trnLine.unitPrice = dHlp;
							}
						}
					}
				}

				trnLine.recalculate(prodID, hdrData.type);
				mapLines.put(prodID, trnLine);

				set.moveToNext();
			}

			hdrData.recalculate(mapLines);
		} catch (Exception ex) {
			GM.ShowErrorAndFinish(this, ex, R.string.errDocLoad);
			return false;
		} finally {
			try {
				if (set != null && !set.isClosed())
					set.close();
			} catch (Exception ex) {
			}
		}

		return true;
	}

	/**
	 * Action prices are never offered on the 99 cash and delivery sale types, and for listed
	 * products they are refused when the vendor hides actions over listings.
	 */
	private boolean isActionAllowed(boolean bIsListing) {
		return hdrData.type != DocType.CashSale99 && hdrData.type != DocType.Deliv99
				&& (!bIsListing || !hdrData.vendor.bHideActionOverListing);
	}

	/**
	 * Writes the three status totals; profit shows "-" unless both the net total and the buy
	 * reference total are non-zero, and the document total is rounded by the document-total
	 * rounding group.
	 */
	private void updateStatus() {
		String strTotProfit = "-";
		if (hdrData.totNetPrice != 0 && hdrData.totBuyRefPrice != 0) {
			if (CoApp.bShowMarkup)
				strTotProfit = String.format("%s %%", GM.formatQty(hdrData.getMarkup(), 0, 2));
			else if (CoApp.bShowMargin)
				strTotProfit = String.format("%s %%", GM.formatQty(hdrData.getMargin(), 0, 2));
		}
		tvTotProfit.setText(strTotProfit);
		tvNetPrice.setText(GM.formatQty(hdrData.totNetPrice));
		tvTotPrice.setText(GM.formatQty(CoTrnDoc.roundTrn(hdrData.totPrice, hdrData.type, RoundGrp.DocTotal)));
	}

    @Override
    protected String getSql(String param) {
        // A non-empty param is a scanned barcode; it always searches all products, whatever filter
        // is selected.
        boolean forScanner = !TextUtils.isEmpty(param);
        int filter = forScanner ? FILTER_ALL : getSelFilterId();

        StringBuilder sb = new StringBuilder();
        switch (filter) {
            // These filters list a computed set of products: their IDs are written into the
            // ProdHlp table and joined to Product. The table is emptied first, so each call sees
            // only its own IDs.
            case FILTER_DIFF:
            case FILTER_HIST:
            case FILTER_DOC: { // Products restricted to the helper table ProdHlp
                Cursor setHlp = null;
                try {
                    ContentValues cv = new ContentValues();
                    DBase.db.execSQL("DELETE FROM ProdHlp"); // Clear buffer table
                    // Difference mode lists products whose historical line quantity differs from
                    // the delivered quantity for this header's ID.
                    if (filter==FILTER_DIFF) {
                        setHlp = DBase.db.rawQuery(String.format("SELECT prodId FROM TrnHistLine WHERE hdrID = %d AND qty<>delivQty", hdrData.id), null);
                        setHlp.moveToFirst();
                        while (!setHlp.isAfterLast()) {
                            cv.put("prodId", setHlp.getInt(0));
                            DBase.db.insertOrThrow("ProdHlp", null, cv);

                            setHlp.moveToNext();
                        }
                    } else {
                        // The document filter lists products with a non-zero quantity in mapLines;
                        // the history filter adds every product from the customer's historical
                        // orders that is not already listed, so no product is inserted twice.
                        for (Integer prodId : mapLines.keySet()) {
                            if (mapLines.get(prodId).qty != 0) {
                                cv.put("prodId", prodId); // Products with non-zero quantity in the document
                                DBase.db.insertOrThrow("ProdHlp", null, cv);
                            }
                        }
                        if (filter==FILTER_HIST) { // Historical order documents
                            setHlp = DBase.db.rawQuery(String.format("SELECT DISTINCT prodId FROM TrnHistLine INNER JOIN TrnHistHdr ON (TrnHistHdr._id = TrnHistLine.hdrID AND TrnHistHdr.custID = %d)", hdrData.customer.id), null);
                            setHlp.moveToFirst();
                            while (!setHlp.isAfterLast()) {
                                int _prodID = setHlp.getInt(0);
                                if (!mapLines.containsKey(_prodID) || mapLines.get(_prodID).qty==0) {
                                    cv.put("prodId", _prodID);
                                    DBase.db.insertOrThrow("ProdHlp", null, cv);
                                }
                                setHlp.moveToNext();
                            }
                        }
                    }
                } finally {
                    try {
                        if (setHlp != null && !setHlp.isClosed())
                            setHlp.close();
                    } catch (Exception e2) {
                    }
                }

                // Stock and weight are converted to work units by qtyInWorkMJ. Orders show the
                // product's main stock, other types the store quantity; the listing price is NULL
                // for simple sales and customers without a product list.
                sb.append(String.format("SELECT P._id AS _id, P.grpID, P.mainStockQty/P.qtyInWorkMJ as mainStockQty,"
                                + " P.name, P.short, P.signysID, P.refID, P.workMJ, P.qtyInWorkMJ, P.weight*P.qtyInWorkMJ as weight,"
                                + " P.price AS basePrice, %s AS listPrice, %s/P.qtyInWorkMJ AS stockQty FROM Product AS P",
                        hdrData.type == DocType.SimpleDoc || hdrData.customer.prodListId == -1 ? "NULL" : "PL.price",
                        hdrData.type == DocType.Order ? "P.mainStockQty" : "Store.qty"));
                sb.append(" INNER JOIN ProdHlp ON (P._id = ProdHlp.prodID)");
                if (hdrData.type != DocType.SimpleDoc && hdrData.customer.prodListId != -1)
                    sb.append(String.format(" LEFT OUTER JOIN ProdList AS PL ON (PL.ID = %d AND PL.prodID = P._id)",
                            hdrData.customer.prodListId));

                // Store is outer-joined here so products in the helper set still appear when they
                // have no store row.
                if (hdrData.type != DocType.Order)
                    sb.append(" LEFT OUTER JOIN Store ON (P._id = Store.ProdID)");
                sb.append(" WHERE P.blocked = 0");

                break;
            } default: {
                sb.append(String.format("SELECT P._id AS _id, P.grpID, P.mainStockQty/P.qtyInWorkMJ as mainStockQty,"
                                + " P.name, P.short, P.signysID, P.refID, P.workMJ, P.qtyInWorkMJ, P.weight*P.qtyInWorkMJ as weight,"
                                + " P.price AS basePrice, %s AS listPrice, %s/P.qtyInWorkMJ AS stockQty FROM Product AS P",
                        hdrData.type == DocType.SimpleDoc || hdrData.customer.prodListId == -1 ? "NULL" : "PL.price",
                        hdrData.type == DocType.Order ? "P.mainStockQty" : "Store.qty"));
                // Outside orders only products with a positive store quantity are listed.
                if (hdrData.type != DocType.Order)
                    sb.append(" INNER JOIN Store ON (P._id = Store.ProdID AND Store.Qty > 0)");
                // Customers with the FilterProdList flag see only listed products (inner join);
                // others see all products, with the listing price where one exists.
                if (hdrData.type != DocType.SimpleDoc && hdrData.customer.prodListId != -1)
                    sb.append(String.format(" %s JOIN ProdList AS PL ON (PL.ID = %d AND PL.prodID = P._id)",
                            (hdrData.customer.flag & CustFlag.FilterProdList) != 0 ? "INNER" : "LEFT OUTER",
                            hdrData.customer.prodListId));
                sb.append(" WHERE P.blocked = 0");
                // Name searches use the nameDiacr column with diacritics removed from the search
                // text; any other search column is matched as typed. Single quotes are doubled to
                // keep the literal intact.
                if (filter == FILTER_FULLTEXT && !TextUtils.isEmpty(filterFullText)) {
                    ColumnMapping cm = list.getSearchColumn();
                    if (cm != null && !TextUtils.isEmpty(cm.dbName)) {
                        sb.append(String.format(" AND %s LIKE '%%%s%%'",
                                cm.dbName.equalsIgnoreCase("name") ? "nameDiacr" : cm.dbName,
                                (cm.dbName.equalsIgnoreCase("name") ? GM.removeDiacritics(filterFullText) : filterFullText).replace("'", "''")));
                    }
                }
                // For orders the store filter means products with main stock above zero.
                if (hdrData.type == DocType.Order && filter == FILTER_STORE) {
                    sb.append(" AND P.mainStockQty > 0");
                }
                // Filter products by hdrData.vendor
                switch (hdrData.type) {
                    case DocType.CashSale99:
                    case DocType.Deliv99:
                    case DocType.Sampling:
                        if (hdrData.vendor.id == CustFlag.DefVendorID)
                            break;
                    default:
                        if (hdrData.type != DocType.SimpleDoc && hdrData.customer.vendorId != CustFlag.AllVendorID && hdrData.customer.vendorId != CustFlag.DefVendorID)
                            sb.append(" AND P.vendorID=" + hdrData.vendor.id);
                        break;
                }
                // Non-negative filter values are taken as product group IDs.
                if (filter >= 0)
                    sb.append(" AND P.grpID=" + filter);
                if (forScanner)
                    sb.append(String.format(" AND P.barCode LIKE '%s'", param.replace("'", "''")));
            }
        }

        String sort = list.getSqlSort();
        if (sort != null && sort.length() > 0)
            sb.append(String.format(" ORDER BY %s", sort));

        return sb.toString();
    }

	@Override
	public String onGetValue(TextView view, Object row, ColumnMapping mapping) {
		String s = "";

		try {
			Cursor curData = (Cursor) row;
			int prodID = DBase.getInt(curData, "_id");
			int mj = DBase.getInt(curData, "qtyInWorkMJ");
			if (mj == 0) mj = 1;
			double price;

			switch (mapping.displayNameId) {
				case R.string.labelQty:
					// Products without a line show "-", and so do zero-quantity lines except in
					// difference mode. In difference mode this column shows prevQty instead of
					// qty.
					if (!mapLines.containsKey(prodID) || (mapLines.get(prodID).qty == 0 && !hasDiffFilter))
						s = "-";
					else {
						s = GM.formatQty(hasDiffFilter ? mapLines.get(prodID).prevQty / mj : mapLines.get(prodID).qty / mj);
					}
					break;

				case R.string.labelUnitPrice:
					// A product already in the document shows its line price; otherwise the price
					// it would get: an allowed action price for quantity 0, else the listing
					// price, else the base price replaced by a positive price level price.
					if (mapLines.containsKey(prodID))
						price = mapLines.get(prodID).unitPrice;
					else {
						DiscActionPrice discActionPrice;
						if (isActionAllowed(!curData.isNull(curData.getColumnIndex("listPrice"))) &&
								(discActionPrice = CoTrnDoc.getActionPrice(prodID, 0)) != null)
							price = discActionPrice.price;
						else {
							price = DBase.getDouble(curData, "listPrice");
							if (price == 0) {
								price = DBase.getDouble(curData, "basePrice");
								DiscList dl = CoTrnDoc.getPriceLevel(prodID);
								if (dl != null && dl.priceLevel >= 0 && dl.priceLevel < 5) {
									Product prod = new Product(prodID);
									if (prod.pl[dl.priceLevel] > 0)
										price = prod.pl[dl.priceLevel];
								}
							}
						}
					}
					s = GM.formatQty(price * mj);
					break;

				case R.string.labelListPrice:
					price = DBase.getDouble(curData, "listPrice");
					s = GM.formatQty(price * mj);
					break;

				// Action prices are marked with a red "A", taken from the line when the product is
				// in the document, otherwise from whether an action price would apply.
				case R.string.labelPriceType:
					if (mapLines.containsKey(prodID)) {
						if (mapLines.get(prodID).priceType == PriceType.Action)
							s = "A";
                    } else if (!isActionAllowed(!curData.isNull(curData.getColumnIndex("listPrice"))) ||
							CoTrnDoc.getActionPrice(prodID, 0) == null) {
					} else {
						s = "A";
					}
					if (s.length() > 0)
						view.setTextColor(Color.RED);
					{
						// The background marks the listing state: transparent when not listed, one
						// colour for a zero listing price and another for a non-zero one.
						int idx = curData.getColumnIndex("listPrice");
						if (curData.isNull(idx))
							view.setBackgroundColor(Color.TRANSPARENT);
						else if (curData.getDouble(idx) == 0)
							view.setBackgroundColor(getResources().getColor(R.color.listprice0));
						else
							view.setBackgroundColor(getResources().getColor(R.color.listprice));
					}
					break;

				case R.string.labelMarkup:
				case R.string.labelMargin:
					// Profit is shown per line as markup or margin when both the discounted unit
					// price and the buy reference are non-zero. "=N=" marks lines excluded from
					// the profit check, and products outside the document whose group is excluded
					// or whose action price would be exempt.
					if (mapLines.containsKey(prodID) && mapLines.get(prodID).qty != 0) {
						TrnDocLine line = mapLines.get(prodID);
						if (!line.bCheckProfit)
							s = "=N=";
						else if (line.discUnitPrice != 0 && line.unitBuyRefPrice != 0) {
							if (mapping.displayNameId == R.string.labelMarkup)
								s = String.format("%s %%", GM.formatQty(line.getMarkup()));
							else if (CoApp.bShowMargin)
								s = String.format("%s %%", GM.formatQty(line.getMargin()));
						}
					} else if ((CoApp.mapNoCheckProfit.containsKey(DBase.getInt(curData, "grpID"))) ||
							isActionAllowed(!curData.isNull(curData.getColumnIndex("listPrice"))) &&
									CoTrnDoc.getActionPrice(prodID, 0) != null && !CoApp.bCheckProfitForAction) {
						s = "=N=";
					}
					break;
                // Shown only in difference mode, as the line's qty in work units.
                case R.string.labelDelivQty: {
                    if (!hasDiffFilter || !mapLines.containsKey(prodID))
                        break;
                    s = GM.formatQty(mapLines.get(prodID).qty / mj);
                    break;
                }
			}
		} catch (Exception ex) {
			GM.ShowError(ActTrnDoc.this, ex, R.string.errDataRead);
		}

		return s;
	}

	@Override
	protected void onEdit(final int prodID, final boolean fromScanner, double initQty) {
		if (numPad == null) {
			numPad = new DlgNumpad(this, null);

			numPad.prod = new Product();
			numPad.trnDocLine = new TrnDocLine();
			numPad.mapDiscSrcID = new HashMap<>();
			numPad.arrAvailPrice = new ArrayList<PriceData>();
		} else {
			// Reusing the numpad's objects means each must be reset here, or the previous
			// product's data would leak into this edit.
			numPad.prod.reset();
			numPad.trnDocLine.reset();
			numPad.mapDiscSrcID.clear();
			numPad.arrAvailPrice.clear();
		}
		numPad.bReadOnly = this.bReadOnly;
		numPad.okListener = null;
		numPad.trnHdrType = hdrData.type;

		// Read-only documents show only products already in the document, and without an OK
		// handler.
		if (bReadOnly) {
			if (mapLines.containsKey(prodID)) {
				try {
					numPad.prod.load(prodID);
					numPad.trnDocLine.copyFrom(mapLines.get(prodID));
					CoTrnDoc.getAvailDiscSrcID(prodID, hdrData.type, numPad.mapDiscSrcID);
					numPad.show();
				} catch (Exception ex) {
					GM.ShowError(ActTrnDoc.this, ex, R.string.errDbRead);
				}
			}

			return;
		}

		numPad.okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Runs when the numpad is confirmed; it merges the entered line into mapLines,
				// checks stock, recalculates totals and refreshes the list.
				DlgNumpad dlg = (DlgNumpad) dialog;
				if (dlg.trnDocLine == null)
					return;

				TrnDocLine trnLine = mapLines.get(prodID);
				boolean bNewLine = trnLine == null;
				// A new product with quantity 0 adds nothing; a scanned product already in the
				// document adds the entered quantity to the existing one.
				if (bNewLine) {
					if (dlg.trnDocLine.qty == 0)
						return;

					trnLine = new TrnDocLine();
					mapLines.put(dlg.prod.id, trnLine);
				} else if (fromScanner)
					dlg.trnDocLine.qty += trnLine.qty;

				trnLine.copyFrom(dlg.trnDocLine);
				if (trnLine.qty > 0) {
					Cursor set = null;
					try {
						double stockQty = 0.0;
						String uri = "SELECT Product.mainStockQty, Store.qty FROM Product"
								+ " LEFT OUTER JOIN Store ON (Product._id = Store.prodID)"
								+ " WHERE Product._id=" + dlg.prod.id;
						set = DBase.db.rawQuery(uri, null);
						if (set.moveToFirst())
							stockQty = DBase.getDouble(set, hdrData.type == DocType.Order ? 0 : 1);

						// Orders may exceed stock and only get a notice.
						if (hdrData.type == DocType.Order) {
							if (trnLine.qty > stockQty)
								GM.ShowInfo(ActTrnDoc.this, R.string.msgQtyNotOnStock);
						} else {
							int qtyInWorkMJ = dlg.prod.qtyInWorkMJ;
							if (qtyInWorkMJ == 0)
								qtyInWorkMJ = 1;
							// Other types are capped at prevQty plus stock. Example: prevQty 0,
							// stock 10, 12 entered with 1 per work unit gives 10 and a message
							// showing the maximum of 10.
							if (trnLine.qty > trnLine.prevQty + stockQty) {
								trnLine.qty = trnLine.prevQty + stockQty;
								String s = String.format("%s %s", getResources().getString(R.string.msgMaxQty), GM.formatQty(trnLine.qty / qtyInWorkMJ));
								GM.ShowInfo(ActTrnDoc.this, s);
							} else {
								// Stock already claimed by unfinished deliveries, other than the
								// one being converted, only triggers a warning. Example: stock 10,
								// reserved 4, prevQty 0 and 8 entered: 8 exceeds 6, so a warning
								// is shown but 8 is kept.
								double reservedQty = 0;
								uri = "SELECT SUM(DelivLine.qty) FROM DelivHdr INNER JOIN DelivLine ON DelivHdr._id = DelivLine.delivID" +
										" WHERE DelivHdr.done <> 1 AND prodID=" + prodID;
								if (hdrData.delivID != -1)
									uri += " AND DelivHdr._id <> " + hdrData.delivID;
								set.close();
								set = DBase.db.rawQuery(uri, null);
								if (set.moveToFirst())
									reservedQty = DBase.getDouble(set, 0);

								if (reservedQty > 0 && trnLine.qty > trnLine.prevQty + stockQty - reservedQty) {
									String s = String.format("%s\n\n%s: %s\n%s: %s",
                                            getResources().getString(R.string.msgQtyReserved),
                                            getResources().getString(R.string.labelStock),
                                            GM.formatQty(stockQty / qtyInWorkMJ),
                                            getResources().getString(R.string.labelOrders),
                                            GM.formatQty(reservedQty / qtyInWorkMJ));
									GM.ShowInfo(ActTrnDoc.this, s);
								}
							}
						}
					} catch (Exception ex) {
						GM.ShowError(ActTrnDoc.this, ex, R.string.errDbRead);
					} finally {
						try {
							if (set != null && !set.isClosed())
								set.close();
						} catch (Exception ex) {
						}
					}
				}

				bModified = true;

				// A failed line recalculation ends the activity with its message; the header
				// totals below are still rebuilt.
				try {
					trnLine.recalculate(dlg.prod.id, hdrData.type);
				} catch (InternalErrException ex) {
					GM.ShowErrorAndFinish(ActTrnDoc.this, ex.getMessage());
				}

				hdrData.recalculate(mapLines);
				// Once edited, the line leaves the delivery stock check in onOK, since this
				// handler has already checked it.
				mapDelivStore.remove(Integer.valueOf(dlg.prod.id));

				updateStatus();

				int i, filter = getSelFilterId();
				// After a scan the list switches to the document filter so the scanned product is
				// visible; otherwise it reloads only when the shown set may change (last filter,
				// or a product added to or dropped from the document filter) and just redraws rows
				// otherwise.
				if (fromScanner && filter != FILTER_DOC && filter != FILTER_LAST) {
					for (i = 0; i < spFilter.getCount(); i++) {
						if (((SpinnerInt) spFilter.getItemAtPosition(i)).value == FILTER_DOC) {
							spFilter.setSelection(i);
							break;
						}
					}
				} else {
					if (filter == FILTER_LAST || filter == FILTER_DOC && (bNewLine || trnLine.qty == 0))
						onUpdateData();
					else
						list.getListView().invalidateViews();
				}
			}
		};

		Cursor set = null;
		try {
			numPad.prod.load(prodID);
			// Prices can be picked by hand only on orders when the app allows it and the line does
			// not keep a fixed price.
			numPad.canEditPrice = CoApp.bCanEditPrice && this.hdrData.type == DocType.Order &&
				(!mapLines.containsKey(prodID) || mapLines.get(prodID).priceType != PriceType.Keep);

			// Load PriceData from Product
			PriceData priceLn = new PriceData();
			priceLn.unitPrice = numPad.prod.price;
			priceLn.priceType = PriceType.Basic;
			priceLn.bDiscBlocked = numPad.prod.bDiscBlocked;
			priceLn.bQtyDiscBlocked = numPad.prod.bQtyDiscBlocked;

			if (numPad.canEditPrice) {
				priceLn.bPriceHandSel = true;
				numPad.arrAvailPrice.add(0, (PriceData) priceLn.clone());
				priceLn.bPriceHandSel = false;
			}

			// Load PriceData from DiscList/DiscList.priceLevel
			DiscList priceLvl = CoTrnDoc.getPriceLevel(prodID);
			if (priceLvl != null) {
				// A price level of -1 with a source ID changes only the type and source; levels 0
				// to 4 also replace the price when the product's level price is positive.
				if (priceLvl.priceLevel == -1 && !TextUtils.isEmpty(priceLvl.plSrcID)) {
					priceLn.priceType = PriceType.PriceLevel;
					priceLn.priceSrcID = priceLvl.plSrcID;

					if (numPad.canEditPrice) {
						priceLn.bPriceHandSel = true;
						numPad.arrAvailPrice.add(0, (PriceData) priceLn.clone());
						priceLn.bPriceHandSel = false;
					}
				} else if (priceLvl.priceLevel >= 0 && priceLvl.priceLevel < 5 &&
						numPad.prod.pl[priceLvl.priceLevel] > 0) {
					priceLn.unitPrice = numPad.prod.pl[priceLvl.priceLevel];
					priceLn.priceType = PriceType.PriceLevel;
					priceLn.priceSrcID = priceLvl.plSrcID;

					if (numPad.canEditPrice) {
						priceLn.bPriceHandSel = true;
						numPad.arrAvailPrice.add(0, (PriceData) priceLn.clone());
						priceLn.bPriceHandSel = false;
					}
				}
			}

			// Load PriceData from ProdList
			double dHlp;
			boolean bIsListing = false, bIsListing0 = false, bIsActionAllowed = true;
			// Only customers with a product list can have a listing row for this product; a
			// listing, zero-priced or not, also decides whether actions are allowed.
			if (hdrData.customer.prodListId != -1) {
				set = DBase.db.rawQuery(String.format("SELECT * FROM ProdList WHERE ID = %d AND prodID = %d",
						hdrData.customer.prodListId, numPad.prod.id), null);
				if (set.moveToFirst()) {
					bIsListing = true;
					bIsActionAllowed = isActionAllowed(bIsListing);

					priceLn.priceType = PriceType.Listing;
					priceLn.bDiscBlocked = DBase.getBool(set, "discBlocked");
					priceLn.bQtyDiscBlocked = DBase.getBool(set, "qtyDiscBlocked");
					priceLn.priceSrcID = "";

					dHlp = DBase.getDouble(set, "price");
					if (dHlp == 0)
						bIsListing0 = true;
					if (dHlp != 0) {
						priceLn.unitPrice = dHlp;

						if (numPad.canEditPrice) {
							priceLn.bPriceHandSel = true;
							numPad.arrAvailPrice.add(0, (PriceData) priceLn.clone());
							priceLn.bPriceHandSel = false;
						}
					}
				}
			}

			// Load PriceData from TrnDocLine
			boolean bNewLine = !mapLines.containsKey(prodID);
			// An existing line is edited as it stands; a new line starts from the product's buy
			// reference, profit-check flag, catalog number, VAT rate and the resolved priceLn.
			if (!bNewLine)
				numPad.trnDocLine.copyFrom(mapLines.get(prodID));
			else {
				numPad.trnDocLine.reset();
				numPad.trnDocLine.unitBuyRefPrice = numPad.prod.buyPriceRef;
				numPad.trnDocLine.bCheckProfit = !CoApp.mapNoCheckProfit.containsKey(numPad.prod.grpId);
				numPad.trnDocLine.prodSignysID = numPad.prod.signysID;
				numPad.trnDocLine.vatRate = numPad.prod.vatRate;
				numPad.trnDocLine.setPriceData(priceLn);
			}
			if (bNewLine || fromScanner) {
				// Quantity is stored in base units. Example: initQty 0 with 6 per work unit gives
				// 6; a scan resets an existing line's entered quantity the same way, and the OK
				// handler adds it to the old one.
				numPad.trnDocLine.qty = (initQty==0 ? 1 : initQty) * numPad.prod.qtyInWorkMJ;
            }
			if (bNewLine)
				numPad.trnDocLine.recalculate(numPad.prod.id, hdrData.type);

			// Hand discounts are disabled for listed products unless the matching setting allows
			// them: enableDiscOverListing0 for a zero listing price, enableDiscOverListing1 for a
			// non-zero one. Other products get the group's maximum hand discount.
			numPad.maxOrderDisc = (bIsListing && bIsListing0 && !CoApp.enableDiscOverListing0) ||
					(bIsListing && !bIsListing0 && !CoApp.enableDiscOverListing1) ? 0 : CoApp.getMaxHandDisc(numPad.prod.grpId);

			// Each insert at index 0 pushes earlier entries back. With hand picking, a listing and
			// one discount source the list ends as: action, current price, discount source,
			// hand-selected listing, price level, basic.
			numPad.arrAvailPrice.add(0, (PriceData) priceLn.clone());

			// Load discount source ID
			CoTrnDoc.getAvailDiscSrcID(numPad.prod.id, hdrData.type, numPad.mapDiscSrcID);
			if (numPad.mapDiscSrcID.size() > 0) {
				// Each available discount source becomes a copy of the current price with that
				// source ID, placed directly after it.
				for (String srcID : numPad.mapDiscSrcID.keySet()) {
					priceLn.priceSrcID = srcID;
					numPad.arrAvailPrice.add(1, (PriceData) priceLn.clone());
				}
			}

			// Offer the action price if actions are allowed
			if (hdrData.type == DocType.CashSale99 || hdrData.type == DocType.Deliv99)
				bIsActionAllowed = false;
			// The action option is the current price type switched to Action with both discount
			// kinds blocked and no source ID.
			if (bIsActionAllowed) {
				priceLn.priceType = PriceType.Action;
				priceLn.bDiscBlocked = true;
				priceLn.bQtyDiscBlocked = true;
				priceLn.priceSrcID = "";
				numPad.arrAvailPrice.add(0, (PriceData) priceLn.clone());
			}

			numPad.show();
		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDbRead);
		} finally {
			try {
				if (set != null && !set.isClosed())
					set.close();
			} catch (Exception ex) {
			}
		}
	}

	@Override
	protected void onOK() {
		// Nothing is saved for read-only or unmodified documents, or for a new document without
		// lines; a new document also needs at least one line with a positive quantity.
		if (bReadOnly || !bModified || (!hdrData.isValid() && mapLines.size() < 1)) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		} else if (!hdrData.isValid()) {
			boolean bValid = false;
			for (TrnDocLine trnLine : mapLines.values()) {
				if (trnLine.qty > 0) {
					bValid = true;
					break;
				}
			}
			if (!bValid) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
		}

		// For a converted delivery, only lines left unedited are checked against the stock read at
		// load time, and saving stops at the first line that exceeds it.
		if (mapDelivStore.size() > 0 && hdrData.delivID != -1 && hdrData.type != DocType.Order) {
            Cursor set = null;
            try {
				for (Integer prodID : mapLines.keySet()) {
					if (mapDelivStore.containsKey(prodID)) {
						double dblStore = mapDelivStore.get(prodID);
						TrnDocLine trnLine = mapLines.get(prodID);
						if (trnLine.qty > dblStore) {
							GM.ShowError(this, String.format("%s\n(%s)", getString(R.string.msgQtyNotOnStock),
									new Product(prodID).name));
							return;
						}
					}
				}
			} catch (Exception ex) {
				GM.ShowError(this, ex, R.string.errDbRead);
				return;
			} finally {
				try {
					if (set != null && !set.isClosed())
						set.close();
				} catch (Exception e) {
				}
			}
		}

		hdrData.recalculate(mapLines);

		// When the customer uses the default vendor and the document's markup or margin is below a
		// non-zero minimum, saving is refused unless a positive line uses a listing price or no
		// positive line is profit-checked.
		if (hdrData.customer.vendorId == CustFlag.DefVendorID && (CoApp.minMarkup != 0 && CoApp.minMarkup > hdrData.getMarkup() || CoApp.minMargin != 0 && CoApp.minMargin > hdrData.getMargin())) {
			boolean bCanCheckProfit = false;
			boolean bUsed = false;
			for (TrnDocLine trnLine : mapLines.values()) {
				if (trnLine.qty > 0 && trnLine.bCheckProfit)
					bCanCheckProfit = true;
				if (trnLine.qty > 0 && trnLine.priceType == PriceType.Listing) {
					bUsed = true;
					break;
				}
			}
			if (!bUsed && bCanCheckProfit) {
				String s;
				if (CoApp.minMarkup != 0)
					s = String.format("%s %s%%", getString(R.string.msgMinMarkup), GM.formatQty(CoApp.minMarkup, 0, 2));
				else
					s = String.format("%s %s%%", getString(R.string.msgMinMargin), GM.formatQty(CoApp.minMargin, 0, 2));
				GM.ShowError(this, s);
				return;
			}
		}

		onFinishAsynch(1);
	}

	/**
	 * Finishes saving in steps, each continuing by calling this method with the next one: 1 asks
	 * for order header details on a new order, 2 checks the simple-sale limit and asks for
	 * confirmation, 3 saves in one transaction and takes payment for cash-type documents, 4 closes
	 * through the base class.
	 */
	private void onFinishAsynch(int step) {
		switch (step) {
		case 1:
			if (hdrData.type == DocType.Order && !hdrData.isValid()) {
				DlgTrnHdr dlg = new DlgTrnHdr(this, hdrData);
				dlg.bReadOnly = this.bReadOnly;
				dlg.okListener = new HeaderDialog.OKListener() {
					@Override
					public boolean onOK() {
						onFinishAsynch(2);
						return true;
					}
				};
				dlg.show();
				break;
			}
			// Continue with the confirmation
		case 2:
			// Simple sales, and orders whose order type is a simple sale, may not exceed
			// simpleDocLimit when it is positive; the error stops the save.
			if ((hdrData.type == DocType.SimpleDoc || hdrData.type == DocType.Order && hdrData.orderType == DocType.SimpleDoc) &&
					CoApp.simpleDocLimit > 0 && hdrData.totPrice > CoApp.simpleDocLimit) {
				String s = String.format("%s %s", getString(R.string.msgSimpleDocLimit), GM.formatQty(CoApp.simpleDocLimit, 0, 2));
				GM.ShowError(this, s);
				break;
			} else {
				int msgID;
				switch (hdrData.type) {
				case DocType.CashSale:
					msgID = R.string.msgConfirmCashSale;
					break;
				case DocType.CashSale99:
					msgID = R.string.msgConfirmCashSale99;
					break;
				case DocType.Deliv:
					msgID = R.string.msgConfirmDelivSale;
					break;
				case DocType.Deliv99:
					msgID = R.string.msgConfirmDelivSale99;
					break;
				case DocType.Order:
					msgID = R.string.msgConfirmOrder;
					break;
				case DocType.Reclaim:
					msgID = R.string.msgConfirmReclaim;
					break;
				case DocType.Sampling:
					msgID = R.string.msgConfirmSampling;
					break;
				case DocType.SimpleDoc:
					msgID = R.string.msgConfirmSimpleSale;
					break;
                case DocType.Invoice:
					msgID = R.string.msgConfirmInvSale;
					break;
				default:
					msgID = R.string.msgConfirm;
					break;
				}
				GM.ShowQuestion(this, msgID, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						onFinishAsynch(3);
					}
				}, null);
				break;
			}
		// Writes the header, lines and order history inside one database transaction. Orders can
		// be split into two documents, and a converted delivery is deleted in the same
		// transaction.
		case 3: {
			int i;
			int prevHdrID = hdrData.id;
			Cursor set = null;
			try {
				List<HashMap<Integer, TrnDocLine>> arrDoc = new ArrayList<HashMap<Integer, TrnDocLine>>();
				HashMap<Integer, TrnDocLine> mapNew = new HashMap<Integer, TrnDocLine>();
				HashMap<Integer, TrnDocLine> mapChg = new HashMap<Integer, TrnDocLine>();
				// Order lines are split by CoTrnDoc.isNewOrder: products for which it returns true
				// go into mapChg, the others into mapNew. Two documents are saved only when both
				// groups are non-empty, and an order with an empty mapNew gets the Promo order
				// type.
				if (hdrData.type == DocType.Order) {
					for (int prodID : mapLines.keySet()) {
						TrnDocLine trnLine = mapLines.get(prodID);
						if (CoTrnDoc.isNewOrder(prodID))
							mapChg.put(prodID, trnLine);
						else
							mapNew.put(prodID, trnLine);
					}
					if (mapNew.size() > 0 && mapChg.size() > 0) {
						arrDoc.add(mapNew);
						arrDoc.add(mapChg);
					}
					if (mapNew.size() == 0)
                        hdrData.orderType = DocType.Promo;
				}
				if (arrDoc.size() == 0)
					arrDoc.add(mapLines);

				DBase.db.beginTransaction();

				for (i = 0; i < arrDoc.size(); i++) {
					TrnDocHdr saveHdr = hdrData;
					HashMap<Integer, TrnDocLine> saveLines = arrDoc.get(i);
					// The second document is a copy of the header with a new ID and empty number;
					// for orders its order number is hdrData.docNo, read after the first document
					// was saved, and its order type is Promo.
					if (i > 0) {
						saveHdr = (TrnDocHdr) hdrData.clone();
						saveHdr.id = -1;
						saveHdr.docNo = "";
						if (saveHdr.type == DocType.Order) {
							saveHdr.orderNo = hdrData.docNo;
                            saveHdr.orderType = DocType.Promo;
						}
					}
					saveHdr.recalculate(saveLines);
					saveHdr.save(this);

                    // Existing lines of the saved document are deleted and written again from the
                    // map, with prevQty set to 0.
                    if (prevHdrID==-1 || arrDoc.size() > 0)
                        DBase.db.execSQL("DELETE From TrnLine WHERE trnID=" + saveHdr.id);

					for (int prodID : saveLines.keySet()) {
						TrnDocLine trnLine = saveLines.get(prodID);
						if (prevHdrID == -1 || arrDoc.size() > 0)
							trnLine.prevQty = 0;
						trnLine.save(saveHdr.id, prodID, saveHdr.type != DocType.Order);
					}

					// Each saved order is mirrored into TrnHistHdr and TrnHistLine, linked through
					// orgTrnID.
					if (saveHdr.type == DocType.Order) { // Save historical order
						ContentValues cv = new ContentValues();
						cv.put("orgTrnID", saveHdr.id);
						cv.put("docNo", saveHdr.docNo);
						cv.put("type", saveHdr.orderType);
						cv.put("driverID", saveHdr.driverID);
						cv.put("custID", saveHdr.customer.id);
						cv.put("vendorID", saveHdr.vendor.id);
						cv.put("delivDT", DBase.dbTime(saveHdr.dtDueDeliv));
						cv.put("createDT", DBase.dbTime(saveHdr.dtCreate));
						cv.put("totPrice", saveHdr.totPrice);
                        cv.put("note", saveHdr.note);

                        String uri = "SELECT _id FROM TrnHistHdr WHERE orgTrnID=" + saveHdr.id;
                        set = DBase.db.rawQuery(uri, null);
                        int histID = 1;

                        // An existing history record is updated in place; otherwise a new ID one
                        // above the current maximum is assigned and inserted.
                        if (set.moveToFirst()) { // Update
                            histID = DBase.getInt(set, 0);
                            if (DBase.db.update("TrnHistHdr", cv, "_id=?", new String[] {Long.toString(histID)}) < 1)
                                throw new Exception("Inserting new record do TrnHistHdr failed!");
                        } else { // Insert
                            set.close();
                            set = DBase.db.rawQuery("SELECT MAX(_id) FROM TrnHistHdr", null);
                            if (set.moveToFirst())
                                histID = DBase.getInt(set, 0)+1;
                            cv.put("_id", histID);
                            DBase.db.insertOrThrow("TrnHistHdr", null, cv);
                        }
                        set.close();

                        // History lines are rewritten with only non-zero quantities and a
                        // delivered quantity of 0.
                        DBase.db.execSQL("DELETE FROM TrnHistLine WHERE hdrID="+histID);
						cv.clear();
                        for (Integer prodID : saveLines.keySet()) {
                            TrnDocLine line = saveLines.get(prodID);
                            if (line.qty != 0) {
                                cv.put("hdrID", histID);
                                cv.put("prodID", prodID);
                                cv.put("qty", line.qty);
                                cv.put("delivQty", 0);
                                cv.put("keepPrice", line.priceType == PriceType.Keep ? 1 : 0);
                                cv.put("unitPrice", line.unitPrice);
                                cv.put("discSrcID", line.priceSrcID);
                                DBase.db.insertOrThrow("TrnHistLine", null, cv);
                            }
                        }
					}
				}

				if (hdrData.delivID != -1) {
					DBase.db.execSQL("DELETE FROM DelivLine WHERE delivID=" + hdrData.delivID);
					DBase.db.execSQL("DELETE FROM DelivHdr WHERE _id=" + hdrData.delivID);
				}

				// Only reached when every write succeeded; endTransaction in finally commits then,
				// and otherwise rolls back.
				DBase.db.setTransactionSuccessful();
			} catch (Exception ex) {
				// The header ID is restored so a failed save leaves the document as it was before.
				hdrData.id = prevHdrID;
				GM.ShowError(this, ex, R.string.errDocSave);
				break;
			} finally {
				try {
					DBase.db.endTransaction();
				} catch (Exception e1) {
				}
				if (set != null) {
					try {
						set.close();
					} catch (Exception ex) {
					}
				}
			}

			// The visit's sales total counts every saved type except orders.
			if (hdrData.type != DocType.Order)
				ActVisit.curVisit.totSale += hdrData.totPrice;
			// The saved document's ID is passed back through the intent under "PrnID".
			getIntent().putExtra("PrnID", hdrData.id);

			switch (hdrData.type) {
			case DocType.CashSale:
			case DocType.CashSale99:
			case DocType.SimpleDoc:
				// Cash-type documents also add to the visit's cash total and open the cashier
				// dialog; its confirm stores the money actually kept (received minus change,
				// rounded to 2 decimals) and the ticket amount before step 4.
				ActVisit.curVisit.totCashSale += hdrData.totPrice;

				DialogInterface.OnClickListener cashierFinish = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							ContentValues cv = new ContentValues();
							cv.put("paiedMoney", GM.round(((DlgCashier) dialog).rcvMoney - ((DlgCashier) dialog).toReturn, 2));
							cv.put("paiedTicket", ((DlgCashier) dialog).rcvTicket);
							if (DBase.db.update("TrnHdr", cv, "_id=?", new String[] { Long.toString(hdrData.id) }) == 0) {
                                GM.ShowError(ActTrnDoc.this, "Updating cash amount in TrnHdr failed!");
								return;
							}
						} catch (Exception ex) {
							GM.ShowError(ActTrnDoc.this, ex, R.string.errDocSave);
							return;
						}
						onFinishAsynch(4);
					}
				};

				new DlgCashier(this, hdrData.totPrice, hdrData.customer.ticketPerc, cashierFinish).show();
				break;
			default:
				// Other types close through the base class at once.
				super.onOK();
			}
			break;
		}
		case 4:
			super.onOK();
		}
	}

	/**
	 * Opens the header dialog on the current header; an editable document is marked modified as
	 * soon as the dialog is shown.
	 */
	private View.OnClickListener onHeaderClick = new View.OnClickListener() {
		public void onClick(View v) {
			DlgTrnHdr dlg = new DlgTrnHdr(ActTrnDoc.this, hdrData);
			dlg.bReadOnly = ActTrnDoc.this.bReadOnly;
			dlg.show();
			if (!ActTrnDoc.this.bReadOnly)
				bModified = true;
		}
	};
}
