/*
 * Numeric keypad for a quantity, or for a whole document line (price type, hand discount, price
 * detail and discounts). Quantity mode (trnDocLine == null): the caller sets prod and qty and
 * reads qty back in okListener. Line mode: the caller fills prod, trnDocLine, arrAvailPrice,
 * mapDiscSrcID, canEditPrice, maxOrderDisc, trnHdrType and bReadOnly; Enter leaves the edited line
 * in trnDocLine. Quantities stay in base units in qty and trnDocLine.qty; the keypad shows them in
 * work units (qtyInWorkMJ), except with the decimals constructor (weights in the base unit).
 * A tap on the quantity, price or hand discount picks the field the keys type into.
 */
package cz.zenrario.sophia;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class DlgNumpad extends Dialog {
	public Product prod;
	public TrnDocLine trnDocLine;
	public HashMap<String, String> mapDiscSrcID;
	public ArrayList<PriceData> arrAvailPrice;
	public boolean bReadOnly, canEditPrice;
	public int trnHdrType, maxOrderDisc;
	public double qty;
	public DialogInterface.OnClickListener okListener;

	/**
	 * Places allowed after the decimal separator in the quantity; price and hand discount always
	 * allow 2.
	 */
	private final int decimals;
	/**
	 * True for the two-argument constructor, which shows work units with 3 decimals; the decimals
	 * constructor works in base units.
	 */
	private final boolean bWorkMJ;
	private TextView tvQty, tvPrice, tvHandDisc, tvCur;
	private RadioGroup rgPriceType;
	/**
	 * bNewValue makes the next key replace the field's text instead of extending it; bHandDisc is
	 * computed by updateHandDisc and decides whether the hand discount can be typed.
	 */
	private boolean bNewValue, bHandDisc;
	/**
	 * Prices offered as radio buttons; index i matches child i of rgPriceType.
	 */
	private ArrayList<PriceData> arrPrice = new ArrayList<PriceData>();
	/**
	 * Rows follow discRows and columns are the six discount groups; getDiscounts fills it and
	 * showLine prints it.
	 */
	private final double[][] discRates = new double[6][6];
	private static final int[] pages = { R.id.pageKeyboard, R.id.pagePrice, R.id.pageDisc };
	private static final int[] discRows = { R.id.rowCust, R.id.rowProd, R.id.rowQty, R.id.rowRevenue, R.id.rowTrn, R.id.rowTotal };

	public DlgNumpad(Context context, DialogInterface.OnClickListener okListener) {
		this(context, okListener, 3, true);
	}

	public DlgNumpad(Context context, DialogInterface.OnClickListener okListener, int decimals) {
		this(context, okListener, decimals, false);
	}

	private DlgNumpad(Context context, DialogInterface.OnClickListener okListener, int decimals, boolean bWorkMJ) {
		super(context, R.style.NoTitleDialog);
		this.okListener = okListener;
		this.decimals = decimals;
		this.bWorkMJ = bWorkMJ;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.numpad);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		tvQty = (TextView)findViewById(R.id.tvQty);
		tvPrice = (TextView)findViewById(R.id.tvPrice);
		tvHandDisc = (TextView)findViewById(R.id.tvHandDisc);
		rgPriceType = (RadioGroup)findViewById(R.id.rowPriceType);
		((Button)findViewById(R.id.btnDot)).setText(String.valueOf(GM.getDecimalSeparator()));

		// Every key shares onKey, which tells them apart by view id.
		for (int id : new int[] { R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7,
				R.id.btn8, R.id.btn9, R.id.btnDot, R.id.btnBack, R.id.btnClear, R.id.btnEsc, R.id.btnEnter })
			findViewById(id).setOnClickListener(onKey);
		for (TextView tv : new TextView[] { tvQty, tvPrice, tvHandDisc })
			tv.setOnClickListener(onField);
		for (int id : new int[] { R.id.tabKeyboard, R.id.tabPrice, R.id.tabDisc })
			findViewById(id).setOnClickListener(onTab);

		// six discount groups per discount type row
		for (int id : discRows) {
			TableRow row = (TableRow)findViewById(id);
			for (int i = 0; i < 6; i++) {
				// showLine writes into children 1 to 6, so the row's first child from the layout
				// stays as it is.
				TextView tv = new TextView(getContext());
				tv.setGravity(Gravity.RIGHT);
				row.addView(tv);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Only line mode shows the price row and the tabs.
		boolean bLine = trnDocLine != null;
		((TextView)findViewById(R.id.tvName)).setText(prod.name);
		((TextView)findViewById(R.id.tvMJ)).setText(bWorkMJ ? prod.workMJ : prod.MJ);
		findViewById(R.id.rowPrice).setVisibility(bLine ? View.VISIBLE : View.GONE);
		findViewById(R.id.layTabs).setVisibility(bLine ? View.VISIBLE : View.GONE);
		showPage(R.id.pageKeyboard);
		// onStart runs on every show, so each opening starts on the keyboard page with the
		// quantity selected.
		selectField(tvQty);

		if (!bLine) {
			// Shown in work units: 24 pieces at 12 per work unit show as 2.
			tvQty.setText(GM.formatQty(qty / mj(), 0, decimals));
			showHandDisc(false);
			rgPriceType.setVisibility(View.GONE);
		} else {
			tvQty.setText(GM.formatQty(trnDocLine.qty / mj(), 0, decimals));
			tvHandDisc.setText(GM.formatQty(trnDocLine.handDiscPerc, 0, 2));
			((TextView)findViewById(R.id.labelMaxHandDisc)).setText(String.format("%% (≤ %d)", maxOrderDisc));

			// offered prices: the action price only where the product has one
			arrPrice.clear();
			rgPriceType.clearCheck();
			rgPriceType.removeAllViews();
			// No choice is offered when read-only or for a Keep price; the action price is offered
			// only when a query for the largest quantity returns one.
			if (!bReadOnly && trnDocLine.priceType != PriceType.Keep) {
				for (PriceData pd : arrAvailPrice) {
					if (pd.priceType != PriceType.Action || actionPrice(Double.MAX_VALUE) != null)
						arrPrice.add(pd);
				}
			}
			// Fewer than two prices leave nothing to choose, so the group is hidden.
			if (arrPrice.size() < 2)
				arrPrice.clear();
			for (PriceData pd : arrPrice) {
				RadioButton rb = new RadioButton(getContext());
				rb.setOnClickListener(onPriceType);
				rgPriceType.addView(rb);
				// An action price is matched without its source, which changes with the quantity;
				// the check on -1 marks only the first match.
				if (pd.priceType == trnDocLine.priceType && pd.bPriceHandSel == trnDocLine.bPriceHandSel
						&& (pd.priceType == PriceType.Action || pd.priceSrcID.equals(trnDocLine.priceSrcID))
						&& rgPriceType.getCheckedRadioButtonId() == -1)
					rgPriceType.check(rb.getId());
			}
			rgPriceType.setVisibility(arrPrice.size() > 0 ? View.VISIBLE : View.GONE);
			// Must run before showLine, which reads bHandDisc.
			updateHandDisc();
			showLine();
		}
	}

	private int mj() {
		// Falls back to 1 in base-unit mode and when qtyInWorkMJ is not positive, so divisions by
		// it stay defined.
		return bWorkMJ && prod.qtyInWorkMJ > 0 ? prod.qtyInWorkMJ : 1;
	}

	/**
	 * Null means no action price or a failed query; callers treat both alike.
	 */
	private DiscActionPrice actionPrice(double forQty) {
		try {
			return CoTrnDoc.getActionPrice(prod.id, forQty);
		} catch (InternalErrException ex) {
			return null;
		}
	}

	/**
	 * Empty or unparsable text counts as 0, so Clear followed by Enter gives a zero quantity.
	 */
	private static double value(TextView tv) {
		try {
			return GM.parseQty(tv.getText().toString());
		} catch (Exception ex) {
			return 0;
		}
	}

	private void selectField(TextView tv) {
		for (TextView t : new TextView[] { tvQty, tvPrice, tvHandDisc })
			t.setBackgroundColor(t == tv ? Color.YELLOW : Color.TRANSPARENT);
		tvCur = tv;
		// The selected field turns yellow and its next key starts a new value.
		bNewValue = true;
	}

	private void showPage(int pageId) {
		for (int id : pages)
			findViewById(id).setVisibility(id == pageId ? View.VISIBLE : View.GONE);
	}

	private void showHandDisc(boolean bShow) {
		tvHandDisc.setVisibility(bShow ? View.VISIBLE : View.GONE);
		findViewById(R.id.labelHandDisc).setVisibility(bShow ? View.VISIBLE : View.GONE);
		findViewById(R.id.labelMaxHandDisc).setVisibility(bShow && !bReadOnly ? View.VISIBLE : View.GONE);
	}

	/** The hand discount counts where TrnDocLine.recalculate applies it, up to maxOrderDisc */
	private void updateHandDisc() {
		TrnDocLine line = trnDocLine;
		bHandDisc = false;
		if (!bReadOnly && trnHdrType == DocType.Order && maxOrderDisc > 0 && line.priceType != PriceType.Action
				&& line.priceType != PriceType.Keep && !line.bPriceHandSel) {
			try {
				bHandDisc = !line.hasSignysDiscount(prod.id, trnHdrType) || CoApp.enableDiscOverSignys || CoApp.enableDiscOverNegativeSignys;
			} catch (InternalErrException ex) {
			}
		}
		// When the discount is not allowed, any earlier value is cleared from the line and the
		// field.
		if (!bHandDisc && !bReadOnly) {
			line.handDiscPerc = 0;
			tvHandDisc.setText("0");
		}
		// A read-only line shows the field only when it holds a discount.
		showHandDisc(bHandDisc || bReadOnly && line.handDiscPerc != 0);
	}

	/** Takes the typed values into trnDocLine and recalculates it */
	private void updateLine() {
		TrnDocLine line = trnDocLine;
		// Typed work units become base units: 2 at 12 per work unit stores 24.
		line.qty = value(tvQty) * mj();
		if (line.handEditPrice)
			line.unitPrice = line.discUnitPrice = value(tvPrice) / mj();
		if (bHandDisc)
			line.handDiscPerc = value(tvHandDisc);
		// The action price is looked up again for the new quantity and replaces the unit price and
		// its source when one is found.
		if (line.priceType == PriceType.Action) {
			DiscActionPrice ap = actionPrice(line.qty);
			if (ap != null) {
				line.unitPrice = ap.price;
				line.priceSrcID = ap.priceSrcID;
			}
		}
		try {
			line.recalculate(prod.id, trnHdrType);
		} catch (InternalErrException ex) {
			// A failed recalculation is reported, and the fields still show the line's current
			// values.
			GM.ShowError(getContext(), ex.getMessage());
		}
		showLine();
	}

	/** Shows the line's prices, detail and discounts */
	private void showLine() {
		TrnDocLine line = trnDocLine;
		int mj = mj();
		// While the user types into the price, the field keeps the typed text instead of the
		// recalculated value.
		if (tvCur != tvPrice || bNewValue)
			tvPrice.setText(GM.formatQty(line.discUnitPrice * mj));
		for (int i = 0; i < arrPrice.size(); i++) {
			PriceData pd = arrPrice.get(i);
			String s = CoApp.getPriceTypeName(pd.priceType);
			// The source is shown by its name from mapDiscSrcID, or by its raw ID when no name is
			// mapped.
			if (pd.priceType != PriceType.Action && !TextUtils.isEmpty(pd.priceSrcID))
				s += " " + (TextUtils.isEmpty(mapDiscSrcID.get(pd.priceSrcID)) ? pd.priceSrcID : mapDiscSrcID.get(pd.priceSrcID));
			if (pd.bPriceHandSel)
				s = String.format("%s (%s)", getContext().getString(R.string.labelPriceHandedit), s);
			double price = pd.unitPrice;
			if (pd.priceType == PriceType.Action) {
				DiscActionPrice ap = actionPrice(line.qty);
				// The action price depends on the current quantity; 0 leaves the label without a
				// price.
				price = ap == null ? 0 : ap.price;
			}
			((RadioButton)rgPriceType.getChildAt(i)).setText(price == 0 ? s : String.format("%s  %s", s, GM.formatQty(price * mj)));
		}
		// onField selects only clickable fields, so these flags decide which fields the keys can
		// reach.
		tvPrice.setClickable(canEditPrice && line.bPriceHandSel && !bReadOnly);
		tvHandDisc.setClickable(bHandDisc);

		// price page
		findViewById(R.id.tvDiscBlock).setVisibility(line.bDiscBlocked ? View.VISIBLE : View.GONE);
		findViewById(R.id.tvQtyDiscBlock).setVisibility(line.bQtyDiscBlocked ? View.VISIBLE : View.GONE);
		((TextView)findViewById(R.id.tvPackSize)).setText(String.format("%d", (prod.qtyInWorkMJ == 1 && prod.MJ.equalsIgnoreCase(prod.workMJ)) ? prod.qtyInPack : prod.qtyInWorkMJ));
		((TextView)findViewById(R.id.tvPiecePrice)).setText(GM.formatQty(line.discUnitPrice, 2, 4));
		boolean bProfit = line.bCheckProfit && (CoApp.bShowMarkup || CoApp.bShowMargin);
		findViewById(R.id.rowProfit).setVisibility(bProfit ? View.VISIBLE : View.GONE);
		((TextView)findViewById(R.id.labelProfit)).setText(CoApp.bShowMarkup ? R.string.labelMarkup : R.string.labelMargin);
		((TextView)findViewById(R.id.tvProfit)).setText(String.format("%s %%", GM.formatQty(CoApp.bShowMarkup ? line.getMarkup() : line.getMargin(), 0, 2)));
		double neg = 0;
		try {
			if (!line.handEditPrice && line.priceType != PriceType.Keep)
				neg = line.getNegativeDiscount(prod.id, trnHdrType);
		} catch (InternalErrException ex) {
		}
		((TextView)findViewById(R.id.tvCenaBezNavyseni)).setText(GM.formatQty(line.discUnitPrice * mj / (1 - neg / 100.0)));
		((TextView)findViewById(R.id.tvNetPrice)).setText(GM.formatQty(line.netPrice));
		((TextView)findViewById(R.id.labelVat)).setText(String.format("%s (%s %%)", getContext().getString(R.string.labelVATPrice), GM.formatQty(line.vatRate, 0, 2)));
		((TextView)findViewById(R.id.tvVatPrice)).setText(GM.formatQty(line.vatPrice));

		// discounts page: rows Cust, Prod, Qty, Revenue, Trn, total by discount group
		for (double[] d : discRates)
			Arrays.fill(d, 0);
		try {
			if (!line.handEditPrice && (line.priceType == PriceType.Basic || line.priceType == PriceType.Listing || line.priceType == PriceType.PriceLevel))
				CoTrnDoc.getDiscounts(prod.id, line.bQtyDiscBlocked, line.bDiscBlocked, line.qty, trnHdrType, line.priceSrcID, discRates);
		} catch (InternalErrException ex) {
		}
		for (int r = 0; r < discRows.length; r++) {
			TableRow row = (TableRow)findViewById(discRows[r]);
			for (int i = 0; i < 6; i++)
				((TextView)row.getChildAt(i + 1)).setText(discRates[r][i] == 0 ? "-" : GM.formatQty(discRates[r][i], 0, 2));
		}
	}

	private View.OnClickListener onField = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Non-clickable or read-only fields can't be selected.
			if (v.isClickable() && !bReadOnly)
				selectField((TextView)v);
		}
	};

	private View.OnClickListener onTab = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showPage(v.getId() == R.id.tabPrice ? R.id.pagePrice : v.getId() == R.id.tabDisc ? R.id.pageDisc : R.id.pageKeyboard);
		}
	};

	private View.OnClickListener onPriceType = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button's index in the group matches its price in arrPrice.
			PriceData pd = arrPrice.get(rgPriceType.indexOfChild(v));
			trnDocLine.setPriceData(pd);
			// Choosing a price type drops a typed price.
			trnDocLine.handEditPrice = false;
			// Profit is checked unless the product group is in mapNoCheckProfit; for an action
			// price only when bCheckProfitForAction is set.
			trnDocLine.bCheckProfit = !CoApp.mapNoCheckProfit.containsKey(prod.grpId)
					&& (pd.priceType != PriceType.Action || CoApp.bCheckProfitForAction);
			updateHandDisc();
			// The keys go back to the quantity after a price type is picked.
			if (tvCur != tvQty)
				selectField(tvQty);
			updateLine();
		}
	};

	private View.OnClickListener onKey = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btnEsc) {
				cancel();
				return;
			} else if (id == R.id.btnEnter) {
				onEnter();
				return;
			} else if (bReadOnly)
				return;

			// A freshly selected field starts from empty, so the first digit replaces the old
			// value.
			String s = bNewValue ? "" : tvCur.getText().toString();
			char sep = GM.getDecimalSeparator();
			int places = tvCur == tvQty ? decimals : 2;
			int dot = s.indexOf(sep);
			if (id == R.id.btnBack)
				s = s.length() > 0 ? s.substring(0, s.length() - 1) : s;
			else if (id == R.id.btnClear)
				s = "";
			else if (id == R.id.btnDot) {
				// A separator is added only when decimals are allowed and none exists yet; on an
				// empty field "0" is put in front.
				if (places > 0 && dot < 0)
					s = (s.length() == 0 ? "0" : s) + sep;
			} else if (dot < 0 || s.length() - dot <= places)
				s = (s.equals("0") ? "" : s) + ((Button)v).getText();
			bNewValue = false;
			tvCur.setText(s);
			if (trnDocLine != null) {
				if (tvCur == tvPrice)
					trnDocLine.handEditPrice = true;
				updateLine();
			}
		}
	};

	private void onEnter() {
		// Read-only or without a listener, Enter just closes and writes nothing back.
		if (bReadOnly || okListener == null) {
			dismiss();
			return;
		}
		if (trnDocLine == null)
			qty = value(tvQty) * mj();
		else {
			// Takes the last typed values into the line before the checks.
			updateLine();
			TrnDocLine line = trnDocLine;
			Context ctx = getContext();
			if (arrPrice.size() > 0 && rgPriceType.getCheckedRadioButtonId() == -1) {
				GM.ShowError(ctx, R.string.msgNoSelPriceType);
				return;
			}
			// The lowest baseQty of all actions is the minimum action quantity; with no actions it
			// stays MAX_VALUE and the check is skipped. With actions from 24 and 48, 12 pieces are
			// refused.
			double minQty = Double.MAX_VALUE;
			try {
				for (DiscActionPrice ap : CoTrnDoc.getPriceLevel(prod.id).arrAction)
					minQty = Math.min(minQty, ap.baseQty);
			} catch (InternalErrException ex) {
			}
			if (line.priceType == PriceType.Action && line.qty > 0 && line.qty < minQty && minQty != Double.MAX_VALUE) {
				GM.ShowError(ctx, String.format("%s %s %s", ctx.getString(R.string.msgMinQty), GM.formatQty(minQty / mj(), 0, decimals), prod.workMJ));
				return;
			}
			if (line.handDiscPerc > maxOrderDisc) {
				GM.ShowError(ctx, String.format("%s %d %%", ctx.getString(R.string.msgMaxHandDisc), maxOrderDisc));
				return;
			}
			// the product's minimum profit rate over its reference buy price
			double minPrice = GM.round(prod.buyPriceRef * (1 + prod.minProfitRate / 100.0), 2);
			// Checked only for a typed price or a hand discount: a reference buy price of 100 with
			// a 15 % rate gives 115, so 110 is refused.
			if ((line.handEditPrice || line.handDiscPerc != 0) && prod.minProfitRate != 0 && prod.buyPriceRef != 0
					&& line.discUnitPrice < minPrice) {
				GM.ShowError(ctx, String.format("%s (%s)", ctx.getString(R.string.msgMinPrice), GM.formatQty(minPrice * mj())));
				return;
			}
		}
		// The dialog closes before the listener runs, and the listener reads the result from qty
		// or trnDocLine.
		dismiss();
		okListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
	}
}
