package cz.zenrario.sophia;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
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

	public DlgNumpad(Context context, DialogInterface.OnClickListener okListener) { this(context, okListener, 2); }
	public DlgNumpad(Context context, DialogInterface.OnClickListener okListener, int decimals) { super(context); this.okListener = okListener; }
}
