/*
 * Builds and prints the app's documents: sales and other transaction documents, stock load and
 * unload documents, stock audits, a stock overview and a printer test page. Each public print
 * routine reads its rows from the app database through DBase and lays them out as fixed-width text
 * on one shared Printer held in a static field. It then calls finishDoc, printToDevice and close,
 * in that order. The page-header listeners read the static title and document time, so every
 * routine sets gStrTitle (and gDocDT for stock prints) before initPrinter starts the document.
 * Exceptions raised while printing are caught and shown with GM.ShowError instead of being passed
 * on.
 */
package cz.zenrario.sophia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

/**
 * Has only static members. The fields below carry values from a print routine into the header
 * listeners and into later print calls.
 */
public final class CoPrint
{
	/**
	 * Date and time shown in the stock page header. printStockView sets it to the current time;
	 * printStockDoc and printStockAudit set it to the document's creation time before starting the
	 * printer.
	 */
	private static GregorianCalendar	gDocDT           = new GregorianCalendar();
	/**
	 * Page title read by all three header listeners. Every print routine assigns it before
	 * initPrinter, and the two-column transaction forms append the document number to it.
	 */
	private static String				gStrTitle        = "";
	/**
	 * Created on first use by initPrinter and reused afterwards; initPrinter resets it before each
	 * new document.
	 */
	private static Printer				prn              = null;
	/**
	 * Remembers the last choice made in the cash-sale address checkbox for as long as the process
	 * lives. It starts as true, so the address is included until the user unticks it.
	 */
	private static boolean				cashSaleInclAddr = true;

	/**
	 * Maps a product sort setting to an ORDER BY fragment that is pasted straight into SQL
	 * strings. Every choice ends with Product._id, so rows with equal sort keys still come out in
	 * a stable order. Any value not listed falls back to sorting by id alone.
	 */
	private static String getSortColumn(int prnSort)
	{
		String ret = "Product._id";
		switch (prnSort)
		{
			case ProdSort.Short: //shortcut
				ret = "Product.short, Product._id";
				break;
			case ProdSort.Name: //name
				ret = "Product.name, Product._id";
				break;
			case ProdSort.Code: //code
				ret = "Product.refID, Product._id";
				break;
			case ProdSort.Catalog:
				ret = "Product.signysID, Product._id";
				break;
			default:
				break;
		}
		return ret;
	}

	/**
	 * Does nothing when the saved print setup has no printer type. Cash sales go straight to
	 * printTrnDoc, which shows its own options dialog. Every other type first asks for
	 * confirmation, with a message picked by document group. Example: StockUnload shows the
	 * stock-document message, and confirming calls printStockDoc.
	 */
	public static void tryPrintDoc(final Context context, final int docType, final int id)
	{
		// The setup is loaded here only to check the printer type; initPrinter loads it again when
		// it is given null.
		SetupPrint sp = new SetupPrint();
		sp.load();
		if (sp.prnType != PrinterType.NONE)
		{
			if (docType == DocType.CashSale)
			{
				printTrnDoc(context, docType, id);
			}
			else
			{
				String s = context.getString(R.string.prnConfirm);
				switch (docType)
				{
					case DocType.StockLoad: //stock documents
					case DocType.StockUnload:
					case DocType.StockSugload:
						s = context.getString(R.string.prnConfirmStockDoc);
						break;
					case DocType.AuditNormal: //stock audits
					case DocType.AuditUnload:
						s = context.getString(R.string.prnConfirmStockAudit);
						break;
					default:
						// A type that is neither a stock nor an audit type and lies outside
						// 0..TRN_CNT-1 is dropped silently, before any dialog is shown.
						if (docType < 0 || docType >= DocType.TRN_CNT)
						{
							return;
						}
						break;
				}
				// No listener is passed for the other answer, so only confirming leads to a print
				// routine.
				GM.ShowQuestion(context, s, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Uses the same type groups as the message switch above, so the question
						// shown and the routine run stay paired.
						switch (docType)
						{
							case DocType.StockLoad:
							case DocType.StockUnload:
							case DocType.StockSugload:
								printStockDoc(context, id);
								break;
							case DocType.AuditNormal:
							case DocType.AuditUnload:
								printStockAudit(context, id);
								break;
							default:
								printTrnDoc(context, docType, id);
								break;
						}
					}

				}, null);
			}
		}
	}

	/**
	 * Creates the Printer once and then resets it for each later document, so state from the
	 * previous job is not carried over. A null setup is replaced by the saved one. On success it
	 * starts the document with the given header and footer listeners and returns true. When no
	 * printer type is set it shows errSetupPrint and returns false, and callers must stop at that
	 * point. Exceptions from startDoc propagate to the caller's catch block.
	 */
	private static boolean initPrinter(Context context, SetupPrint sp, Printer.PrinterListener onPrnPageHeader, Printer.PrinterListener onPrnPageFooter) throws Exception
	{
		if (prn == null)
			prn = new Printer();
		else
			prn.reset();
		if (sp == null)
		{
			sp = new SetupPrint();
			sp.load();
		}
		if (sp != null && sp.prnType != PrinterType.NONE)
		{
			prn.startDoc(sp, onPrnPageHeader, onPrnPageFooter);
			return true;
		}
		else
		{
			GM.ShowError(context, R.string.errSetupPrint);
			return false;
		}
	}

	/**
	 * Prints a sample of two pages, with no page header or footer, using the given setup or the
	 * saved one when null. For each CPI value it prints the resulting column count and a run of
	 * digit groups, then bold, italic and underlined samples, accented letters and alignment
	 * samples. It then fills the page with numbered lines.
	 */
	public static void printTestPage(Context context, SetupPrint sp)
	{
		try
		{
			if (initPrinter(context, sp, null, null))
			{
				prn.setFontBold(true);
				prn.addLineCenter("TESTOVACÍ STRÁNKA (strana č. 1)");
				prn.setFontBold(false);
				prn.addSeparatorLine('*');
				prn.addCRLF(1);
				//CPI 5
				prn.setCPI(5);
				prn.addLine("CPI5. Znaků na řádce: " + prn.pageTotColumns);
				// The loop runs pageTotColumns/10+1 times, so the digit run is always longer than
				// one line. Example: 80 columns gives 9 groups, which is 90 characters, so the
				// line-end behaviour and column count can be checked on paper.
				for (int j = 0; j < prn.pageTotColumns / 10 + 1; j++)
				{
					prn.addText("1234567890");
				}
				prn.addCRLF(2);
				//CPI 6
				prn.setCPI(6);
				prn.addLine("CPI6. Znaků na řádce: " + prn.pageTotColumns);
				for (int j = 0; j < prn.pageTotColumns / 10 + 1; j++)
				{
					prn.addText("1234567890");
				}
				prn.addCRLF(2);
				//CPI 10
				prn.setCPI(10);
				prn.addLine("CPI10. Znaků na řádce: " + prn.pageTotColumns);
				for (int j = 0; j < prn.pageTotColumns / 10 + 1; j++)
				{
					prn.addText("1234567890");
				}
				prn.addCRLF(1);
				prn.addLine("Text normálním písmem");
				prn.setFontBold(true);
				prn.addLine("Text tučným písmem");
				prn.setFontBold(false);
				prn.setFontItalic(true);
				prn.addLine("Text kurzívou");
				prn.setFontItalic(false);
				prn.setFontUnderlined(true);
				prn.addLine("Podtržený text");
				prn.setFontUnderlined(false);
				prn.addCRLF(1);
				//CPI 12
				prn.setCPI(12);
				prn.addLine("CPI12. Znaků na řádce: " + prn.pageTotColumns);
				for (int j = 0; j < prn.pageTotColumns / 10 + 1; j++)
				{
					prn.addText("1234567890");
				}
				prn.addCRLF(1);
				prn.addLine("Text normálním písmem");
				prn.setFontBold(true);
				prn.addLine("Text tučným písmem");
				prn.setFontBold(false);
				prn.setFontItalic(true);
				prn.addLine("Text kurzívou");
				prn.setFontItalic(false);
				prn.setFontUnderlined(true);
				prn.addLine("Podtržený text");
				prn.setFontUnderlined(false);
				prn.addCRLF(1);
				//CPI 15
				prn.setCPI(15);
				prn.addLine("CPI15. Znaků na řádce: " + prn.pageTotColumns);
				for (int j = 0; j < prn.pageTotColumns / 10 + 1; j++)
				{
					prn.addText("1234567890");
				}
				prn.addCRLF(1);
				prn.addLine("Text normálním písmem");
				prn.setFontBold(true);
				prn.addLine("Text tučným písmem");
				prn.setFontBold(false);
				prn.setFontItalic(true);
				prn.addLine("Text kurzívou");
				prn.setFontItalic(false);
				prn.setFontUnderlined(true);
				prn.addLine("Podtržený text");
				prn.setFontUnderlined(false);
				prn.addCRLF(1);
				//CPI 17
				prn.setCPI(17);
				prn.addLine("CPI17. Znaků na řádce: " + prn.pageTotColumns);
				for (int j = 0; j < prn.pageTotColumns / 10 + 1; j++)
				{
					prn.addText("1234567890");
				}
				prn.addCRLF(1);
				prn.addLine("Text normálním písmem");
				prn.setFontBold(true);
				prn.addLine("Text tučným písmem");
				prn.setFontBold(false);
				prn.setFontItalic(true);
				prn.addLine("Text kurzívou");
				prn.setFontItalic(false);
				prn.setFontUnderlined(true);
				prn.addLine("Podtržený text");
				prn.setFontUnderlined(false);
				prn.addCRLF(1);
				//CPI 20
				prn.setCPI(20);
				prn.addLine("CPI20. Znaků na řádce: " + prn.pageTotColumns);
				for (int j = 0; j < prn.pageTotColumns / 10 + 1; j++)
				{
					prn.addText("1234567890");
				}
				prn.addCRLF(1);
				prn.addLine("Text normálním písmem");
				prn.setFontBold(true);
				prn.addLine("Text tučným písmem");
				prn.setFontBold(false);
				prn.setFontItalic(true);
				prn.addLine("Text kurzívou");
				prn.setFontItalic(false);
				prn.setFontUnderlined(true);
				prn.addLine("Podtržený text");
				prn.setFontUnderlined(false);
				prn.addCRLF(1);
				//Národní znaky
				prn.fontModify(false, false, false, 10);
				prn.addLine("Národní znaky:");
				prn.addLine("á â ã ą ä é ì ê ë í î ó ô õ ö ù ú û ü ý č ć ç ď ł ľ ň ń ř ŕ š ś ş ť ţ ž ź ż");
				prn.addLine("Á Â Ã Ą Ä É Ì Ê Ë Í Î Ó Ô Õ Ö Ù Ú Û Ü Ý Č Ć Ç Ď Ł Ľ Ň Ń Ř Ŕ Š Ś Ş Ť Ţ Ž Ź Ż");
				prn.addLine("ß ´ \u00ad  ˝ ÷ ¸ ° ¨ ˙");
				prn.addCRLF(1);
				//Text vlevo
				prn.addLine("Text zarovnaný vlevo");
				//Text na střed
				prn.addLineCenter("Text zarovnaný na střed");
				//TExt vpravo
				prn.addLineRight("Text zarovnaný doprava");
				//přejdem na další stránku
				for (int j = prn.curLine + 1; j <= prn.pageTotLines; j++)
				{
					// Numbers each line from the one after the current line down to pageTotLines.
					// This fills page one, so the title that follows is printed on the next page.
					prn.addLine("Ř. " + j);
				}
				prn.addLineCenter("TESTOVACÍ STRÁNKA (strana č. 2)");
				prn.addSeparatorLine('*');
				// Finishing the document, sending it to the device and closing the printer happen
				// in this order in every print routine in this class.
				prn.finishDoc();
				prn.printToDevice(context);
				prn.close();
			}
		}
		catch (Exception e)
		{
			// Any failure from setup, layout or the device ends up here as one print error
			// message.
			GM.ShowError(context, e, R.string.errPrint);
		}
	}

	/**
	 * Header for the default document layout: a centred bold line "title (page label N)" at 10
	 * CPI. curPage is printed +1, so the first page shows 1. The previous CPI and font styles are
	 * restored afterwards, so body text continues in the style it had before the header.
	 */
	private static Printer.PrinterListener onPrintDocHeader = new Printer.PrinterListener()
	{
		public void onPrint(Printer prn) throws IOException
		{
			//page header
			double oldCPI = prn.getCPI();
			boolean oldBold = prn.isFontBold();
			boolean oldItalic = prn.isFontItalic();
			boolean oldUnderlined = prn.isFontUnderlined();
			// Reads the static title at the moment each page starts, so gStrTitle must already be
			// set when initPrinter is called.
			String s = String.format("%s (%s%d)", gStrTitle, CoApp.instance.getString(R.string.prnPageno), prn.curPage + 1);
			prn.fontModify(true, false, false, 10); //bold font
			prn.addLineCenter(s);
			prn.fontModify(oldBold, oldItalic, oldUnderlined, oldCPI);
		}
	};

	/**
	 * Header for the two-column transaction forms. It prints the bold title at the left and the
	 * page label and number right-aligned on the same line, then a separator. Fonts are saved and
	 * restored in the same way as in the other headers.
	 */
	private static Printer.PrinterListener onPrintTrnHeader = new Printer.PrinterListener()
	{
		public void onPrint(Printer prn) throws IOException
		{
			//page header
			double oldCPI = prn.getCPI();
			boolean oldBold = prn.isFontBold();
			boolean oldItalic = prn.isFontItalic();
			boolean oldUnderlined = prn.isFontUnderlined();
			String s = String.format("%s %d", CoApp.instance.getString(R.string.prnPageno), prn.curPage + 1);
			prn.fontModify(true, false, false, 10); //bold font
			// addText followed by addLineRight places the title and the page number on one
			// physical line.
			prn.addText(gStrTitle);
			prn.setFontBold(false); //normal font
			prn.addLineRight(s);
			prn.addSeparatorLine();
			prn.fontModify(oldBold, oldItalic, oldUnderlined, oldCPI);
		}
	};

	/**
	 * Header for stock prints. It prints a centred bold title at 8 CPI, then two lines that each
	 * pair a left and a right field: salesman with date, and device id with time, both taken from
	 * gDocDT. An '=' separator and a blank line follow. Font state is restored at the end.
	 */
	private static Printer.PrinterListener onPrintStockHeader = new Printer.PrinterListener()
	{
		public void onPrint(Printer prn) throws IOException
		{
			//page header
			double oldCPI = prn.getCPI();
			boolean oldBold = prn.isFontBold();
			boolean oldItalic = prn.isFontItalic();
			boolean oldUnderlined = prn.isFontUnderlined();
			String s = String.format("%s (%s%d)", gStrTitle, CoApp.instance.getString(R.string.prnPageno), prn.curPage + 1);
			prn.fontModify(true, false, false, 8); //bold font
			prn.addLineCenter(s);
			prn.addCRLF(1);
			prn.fontModify(false, false, false, 10); //normal font
			prn.addText(String.format("%s %s", CoApp.instance.getString(R.string.prnSaleman), CoApp.driverName));
			prn.addLineRight(String.format("%s %s", CoApp.instance.getString(R.string.prnDate), GM.formatDate(gDocDT)));
			prn.addText(String.format("%s %s", CoApp.instance.getString(R.string.prnHhcNo), CoApp.hhcID));
			prn.addLineRight(String.format("%s %s", CoApp.instance.getString(R.string.prnTime), GM.formatTime(gDocDT)));
			prn.addSeparatorLine('=');
			prn.addCRLF(1);
			prn.fontModify(oldBold, oldItalic, oldUnderlined, oldCPI);
		}
	};

	/**
	 * Public entry that picks address and price options by document type before the real print. A
	 * cash sale opens a dialog with an address checkbox and always prints prices. A delivery asks
	 * whether to print prices, and either answer prints. Every other type prints with addresses,
	 * and with prices unless it is a sampling document.
	 */
	public static void printTrnDoc(final Context context, final int docType, final int trnID)
	{
		switch (docType)
		{
			case DocType.CashSale: //cash sale
			{
				// The context is cast to Activity to inflate the dialog layout, so cash sales can
				// only be printed from an Activity context.
				final View vContent = ((Activity) context).getLayoutInflater().inflate(R.layout.printcashsale, null);
				final CheckBox chbInclAddr = (CheckBox) vContent.findViewById(R.id.chbInclAddr);
				chbInclAddr.setChecked(cashSaleInclAddr);
				AlertDialog dlg = new AlertDialog.Builder(context).setIcon(R.drawable.ic_dialog_question).setTitle(R.string.app_name).setCancelable(true).setView(vContent)
				.setNegativeButton(R.string.labelCancel, null).setPositiveButton(R.string.labelOk, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// The choice is stored in the static field before printing, so the next
						// cash-sale dialog opens with the same state.
						cashSaleInclAddr = chbInclAddr.isChecked();
						printTrnDoc(context, trnID, cashSaleInclAddr, true);
					}
				})
				.create();
				dlg.show();
			}
				break;
			case DocType.Deliv: //delivery
			{
				// The first listener prints the delivery with prices and the second prints it
				// without them.
				GM.ShowQuestion(context, R.string.prnConfirmDelivPrices, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						printTrnDoc(context, trnID, true, true);
					}
				}, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						printTrnDoc(context, trnID, true, false);
					}
				});
			}
				break;
			default:
				//sampling is printed without prices
				printTrnDoc(context, trnID, true, docType != DocType.Sampling);
				break;
		}
	}

	/**
	 * Does the actual transaction print. It loads the header, works out the cash, credit and
	 * storno flags and the title, and queries the lines. For deliveries with barcodes it measures
	 * the code widths first. Then it renders either a two-column transaction form as one
	 * continuous flow, or the default form that repeats its header block on every page. It may add
	 * a cash-register section, and finally prints. The cursor is closed in finally on every path.
	 */
	private static void printTrnDoc(Context context, int trnID, boolean bCashSaleInclAddr, boolean bDelivDocInclPrice)
	{
		Cursor c = null;
		try
		{
			String strStornedDocNo = "", s;
			StringBuilder sb = new StringBuilder();
			int i, j;

			TrnDocHdr hdr;
			boolean bCash = false;
			boolean bCredit = false;
			// The billing account customer. It is loaded only when addresses are printed;
			// otherwise its fields stay as the constructor leaves them.
			Customer accntCust = new Customer();

			hdr = new TrnDocHdr(trnID);

			// Addresses are left out for every simple document, and for a cash sale when the
			// checkbox was unticked. In those cases the customer column and the account load are
			// skipped.
			boolean bWithoutAddr = (hdr.type == DocType.SimpleDoc || (hdr.type == DocType.CashSale && !bCashSaleInclAddr));

			if (!bWithoutAddr)
				accntCust.load(hdr.customer.accntID);

			// The cash-sale family is always treated as cash. Deliveries and invoices count as
			// cash only when the vendor id is 0, and a reclaim is a credit. Every other type is
			// neither, which changes the payment block and the totals wording later on.
			switch (hdr.type)
			{
				case DocType.CashSale:
				case DocType.CashSale99:
				case DocType.SimpleDoc:
					bCash = true;
					break;
				case DocType.Deliv:
				case DocType.Deliv99:
				case DocType.Invoice:
					if (hdr.vendor.id == 0)
						bCash = true;
					break;
				case DocType.Reclaim:
					bCredit = true;
					break;
			}

			// A document counts as a storno when it has a stornoID other than -1 and is not itself
			// marked as storned. Its lines are then read from the original document, and the
			// original's number is fetched for the reference line. Example: stornoID 42 with
			// bStorned false prints the lines of transaction 42 under a storno title.
			boolean bStorno = (!hdr.bStorned && hdr.stornoID != -1);
			if (bStorno)
			{
				// If the original row is not found, strStornedDocNo keeps its initial empty value.
				s = String.format("SELECT docNo FROM TrnHdr WHERE _id = %d", hdr.stornoID);
				c = DBase.db.rawQuery(s, null);
				if (c.moveToFirst())
					strStornedDocNo = DBase.getString(c, "docNo");
				c.close();
			}
			// Picks the title for the type and storno state. In Slovak mode, a cash sale with
			// address uses the invoice titles and CashSale99 uses the Deliv99 titles. Types not
			// listed get the invoice title.
			switch (hdr.type)
			{
				case DocType.Invoice:
					gStrTitle = bStorno ? context.getString(R.string.prnTitleInvStorno) : context.getString(R.string.prnTitleInv);
					break;
				case DocType.CashSale:
					if (bWithoutAddr)
						gStrTitle = bStorno ? context.getString(R.string.prnTitleSimpldocStorno) : context.getString(R.string.prnTitleSimpldoc);
					else
						gStrTitle = bStorno ? (CoApp.forSK ? context.getString(R.string.prnTitleInvStorno) : context.getString(R.string.prnTitleCashSaleStorno)) : (CoApp.forSK ? context.getString(R.string.prnTitleInv) : context.getString(R.string.prnTitleCashSale));
					break;
				case DocType.SimpleDoc:
					gStrTitle = bStorno ? context.getString(R.string.prnTitleSimpldocStorno) : context.getString(R.string.prnTitleSimpldoc);
					break;
				case DocType.Deliv:
					gStrTitle = bStorno ? context.getString(R.string.prnTitleDelivStorno) : context.getString(R.string.prnTitleDeliv);
					break;
				case DocType.Sampling:
					gStrTitle = bStorno ? context.getString(R.string.prnTitleSamplingStorno) : context.getString(R.string.prnTitleSampling);
					break;
				case DocType.Reclaim:
					gStrTitle = bStorno ? context.getString(R.string.prnTitleReclStorno) : context.getString(R.string.prnTitleRecl);
					break;
				case DocType.Order:
					gStrTitle = bStorno ? context.getString(R.string.prnTitleOrderStorno) : context.getString(R.string.prnTitleOrder);
					break;
				case DocType.CashSale99:
					gStrTitle = bStorno ? (CoApp.forSK ? context.getString(R.string.prnTitleDeliv99Storno) : context.getString(R.string.prnTitleCashSale99Storno)) : (CoApp.forSK ? context.getString(R.string.prnTitleDeliv99) : context.getString(R.string.prnTitleCashSale99));
					break;
				case DocType.Deliv99:
					gStrTitle = bStorno ? context.getString(R.string.prnTitleDeliv99Storno) : context.getString(R.string.prnTitleDeliv99);
					break;
				default:
					gStrTitle = bStorno ? context.getString(R.string.prnTitleInvStorno) : context.getString(R.string.prnTitleInv);
					break;
			}
			s = String.format("SELECT TrnLine.*, Product.refID, Product.barCode, Product.name, "
					+ "Product.qtyInPack, Product.workMJ AS MJ, Product.MJ AS baseMJ, Product.qtyInWorkMJ "
					+ "FROM TrnLine LEFT OUTER JOIN Product ON (TrnLine.prodID = Product._id) "
					+ "WHERE trnID = %d ORDER BY %s", bStorno ? hdr.stornoID : hdr.id, getSortColumn(CoApp.prnSortTrn));
			// The LEFT OUTER JOIN keeps a line even when its product row is missing. The aliases
			// MJ and baseMJ feed the units-per-pack rule used further down.
			c = DBase.db.rawQuery(s, null);

			// The defaults 15 and 13 match the fixed-width code and EAN fields used when barcodes
			// are not printed.
			int codeColumnLen = 15, eanColumnLen = 13;
			// Barcode columns are sized only for a delivery printed with prices whose vendor has
			// bPrintBC set. The starting widths are the header label lengths, clamped to 8..15 for
			// the code and 6..13 for the EAN. They then grow to the longest refID or barCode in
			// the data, which has no cap. Example: a 4-character label gives 8, and an
			// 18-character refID then raises the width to 18.
			if (bDelivDocInclPrice && hdr.type == DocType.Deliv && hdr.vendor.bPrintBC)
			{
				// This pass leaves the cursor after the last row; both layouts call moveToFirst
				// again before printing lines.
				if (c.moveToFirst())
				{
					i = context.getString(R.string.prnTblCode).length();
					codeColumnLen = i < 8 ? 8 : i;
					if (codeColumnLen > 15)
						codeColumnLen = 15;
					i = context.getString(R.string.prnTblEan).length();
					eanColumnLen = i < 6 ? 6 : i;
					if (eanColumnLen > 13)
						eanColumnLen = 13;
					while (!c.isAfterLast())
					{
						i = DBase.getString(c, "refID").length();
						if (i > codeColumnLen)
							codeColumnLen = i;
						i = DBase.getString(c, "barCode").length();
						if (i > eanColumnLen)
							eanColumnLen = i;
						c.moveToNext();
					}
				}
			}

			// Both two-column forms show only the title in their page header, so the document
			// number is appended to the title here.
			if (hdr.vendor.trnForm == PrnForm.Condensed || hdr.vendor.trnForm == PrnForm.Unilever)
			{
				gStrTitle += ": " + hdr.docNo;
			}
			// The header listener depends on the form. Returning on failure still closes the
			// cursor through finally.
			if (!initPrinter(context, null, (hdr.vendor.trnForm == PrnForm.Condensed || hdr.vendor.trnForm == PrnForm.Unilever) ? onPrintTrnHeader : onPrintDocHeader, null))
			{
				return;
			}

			// Sum of printed pack quantities; it is shown as the carton count at the end.
			double totQty = 0;

			switch (hdr.vendor.trnForm)
			{
				case PrnForm.Condensed: //trn document
				case PrnForm.Unilever: //trn document
				{
					String sCols;
					// Width of the left (vendor) column, half the page minus one with a minimum of
					// 1. Example: 80 columns gives 39. The right (customer) text follows it
					// directly on the same line.
					int colWidth = Math.max(1, prn.pageTotColumns / 2 - 1);
					prn.setFontBold(true);
					// The pattern used for the rest of this block: the vendor text is padded to
					// colWidth, and when addresses are printed it goes out with addText and the
					// customer text completes the line. Without addresses only the left column is
					// printed.
					s = GM.LStr(colWidth, context.getString(R.string.prnVendor));
					if (!bWithoutAddr)
					{
						prn.addText(s);
						s = context.getString(R.string.prnOdberatel);
					}
					prn.addLine(s);
					prn.setFontBold(false);

					// Only the condensed form prints the vendor stock line (paired with the
					// account name) and then puts name2 on the next row; the other two-column form
					// pairs the vendor name with the account name.
					if (hdr.vendor.trnForm == PrnForm.Condensed)
					{
						s = String.format("%s %s", context.getString(R.string.prnStock), hdr.vendor.stock);
						s = GM.LStr(colWidth, s);
						if (!bWithoutAddr)
						{
							prn.addText(s);
							s = accntCust.name;
						}
						prn.addLine(s);
					}

					s = GM.LStr(colWidth, hdr.vendor.name);
					if (!bWithoutAddr)
					{
						prn.addText(s);
						if (hdr.vendor.trnForm == PrnForm.Condensed)
							s = accntCust.name2;
						else
							s = accntCust.name;
					}
					prn.addLine(s);

					s = GM.LStr(colWidth, hdr.vendor.street);
					if (!bWithoutAddr)
					{
						prn.addText(s);
						s = accntCust.street;
					}
					prn.addLine(s);

					s = String.format("%s %s", hdr.vendor.ZIP, hdr.vendor.city);
					s = GM.LStr(colWidth, s);
					if (!bWithoutAddr)
					{
						prn.addText(s);
						s = String.format("%s %s", accntCust.ZIP, accntCust.city);
					}
					prn.addLine(s);

					prn.addCRLF(1);
					// In Slovak mode the DIC field is shown upper-cased without a leading "SK",
					// and the raw value is repeated on its own IC DPH row. Example: DIC "SK123"
					// prints "123" in the DIC field and "SK123" on the IC DPH row.
					if (CoApp.forSK)
					{
						String dic = hdr.vendor.DIC.toUpperCase();
						if (dic.startsWith("SK"))
							dic = dic.substring(2);
						// The format cuts the ICO label to 4 characters, the ICO to 8, the DIC
						// label to 4 and the DIC to 15, so both parties' lines have the same
						// layout.
						s = String.format("%-4.4s%-8.8s %4.4s%-15.15s", context.getString(R.string.prnICO), hdr.vendor.ICO, context.getString(R.string.prnDIC), dic);
						s = GM.LStr(colWidth, s);
						if (!bWithoutAddr)
						{
							dic = accntCust.DIC.toUpperCase();
							if (dic.startsWith("SK"))
								dic = dic.substring(2);
							prn.addText(s);
							s = String.format("%-4.4s%-8.8s %4.4s%-15.15s", context.getString(R.string.prnICO), accntCust.ICO, context.getString(R.string.prnDIC), dic);
						}
						prn.addLine(s);

						s = String.format("%17.17s%-15.15s", context.getString(R.string.prnICDPH), hdr.vendor.DIC);
						s = GM.LStr(colWidth, s);
						if (!bWithoutAddr)
						{
							prn.addText(s);
							s = String.format("%17.17s%-15.15s", context.getString(R.string.prnICDPH), accntCust.DIC);
						}
						prn.addLine(s);
					}
					else
					{
						s = String.format("%-4.4s%-8.8s %4.4s%-15.15s", context.getString(R.string.prnICO), hdr.vendor.ICO, context.getString(R.string.prnDIC), hdr.vendor.DIC);
						s = GM.LStr(colWidth, s);
						if (!bWithoutAddr)
						{
							prn.addText(s);
							s = String.format("%-4.4s%-8.8s %4.4s%-15.15s", context.getString(R.string.prnICO), accntCust.ICO, context.getString(R.string.prnDIC), accntCust.DIC);
						}
						prn.addLine(s);
						prn.addCRLF(1);
					}

					// With addresses, the right side of the phone line carries the bold
					// delivery-address heading. The lines below it take the delivery address from
					// hdr.customer, while the billing block above used accntCust.
					s = String.format("%s %s", context.getString(R.string.prnTel), hdr.vendor.phone);
					s = GM.LStr(colWidth, s);
					if (bWithoutAddr)
					{
						prn.addLine(s);
					}
					else
					{
						prn.addText(s);
						prn.setFontBold(true);
						prn.addLine(context.getString(R.string.prnAddrdeliv));
						prn.setFontBold(false);
					}

					s = String.format("%s %s", context.getString(R.string.prnFax), hdr.vendor.fax);
					s = GM.LStr(colWidth, s);
					if (!bWithoutAddr)
					{
						prn.addText(s);
						s = hdr.customer.name;
					}
					prn.addLine(s);

					// Only the condensed form adds the delivery customer's name2, indented by an
					// empty left column.
					if (hdr.vendor.trnForm == PrnForm.Condensed && !bWithoutAddr)
					{
						s = String.format("%s%s", GM.LStr(colWidth, ""), hdr.customer.name2);
						prn.addLine(s);
					}

					// The bank rows print when the vendor has bank data or when customer address
					// lines still need a row. An empty left column keeps the customer street and
					// ZIP aligned.
					if (!TextUtils.isEmpty(hdr.vendor.bankName) || !bWithoutAddr)
					{
						s = TextUtils.isEmpty(hdr.vendor.bankName) ? "" : String.format("%s %s", context.getString(R.string.prnBankname), hdr.vendor.bankName);
						s = GM.LStr(colWidth, s);
						if (!bWithoutAddr)
						{
							prn.addText(s);
							s = hdr.customer.street;
						}
						prn.addLine(s);
					}

					if (!TextUtils.isEmpty(hdr.vendor.bankAccnt) || !bWithoutAddr)
					{
						s = TextUtils.isEmpty(hdr.vendor.bankAccnt) ? "" : String.format("%s %s", context.getString(R.string.prnBankaccnt), hdr.vendor.bankAccnt);
						s = GM.LStr(colWidth, s);
						if (!bWithoutAddr)
						{
							prn.addText(s);
							s = String.format("%s %s", hdr.customer.ZIP, hdr.customer.city);
						}
						prn.addLine(s);
					}
					prn.addCRLF(1);
					// Wraps the vendor note at 12 CPI: CR is skipped, LF ends a line, and any run
					// reaching pageTotColumns characters is cut there with no word breaking.
					// Example: "AB\r\nCD" prints "AB" and "CD". CPI goes back to 10 afterwards.
					if (!TextUtils.isEmpty(hdr.vendor.note))
					{
						prn.setCPI(12);
						sb.setLength(0);
						for (i = 0; i < hdr.vendor.note.length(); i++)
						{
							if (hdr.vendor.note.charAt(i) != 0xD)
							{
								if (hdr.vendor.note.charAt(i) != 0xA)
									sb.append(hdr.vendor.note.charAt(i));
								if (hdr.vendor.note.charAt(i) == 0xA || sb.length() >= prn.pageTotColumns)
								{
									prn.addLine(sb.toString());
									sb.setLength(0);
								}
							}
						}
						if (sb.length() > 0)
							prn.addLine(sb.toString());
						prn.setCPI(10);

					}
					prn.addCRLF(1);

					// The right column of the creation-date line depends on the form: the
					// non-condensed two-column form shows the stock, a cash document shows the
					// variable symbol (the document number), and otherwise the line has only the
					// left part.
					s = String.format("%-17.17s %s %s", context.getString(R.string.prnDtCreate), GM.formatDate(hdr.dtCreate), GM.formatTime(hdr.dtCreate));
					s = GM.LStr(colWidth, s);
					if (hdr.vendor.trnForm == PrnForm.Unilever) //trn document
					{
						prn.addText(s);
						s = String.format("%s %s", context.getString(R.string.prnStock), hdr.vendor.stock);
					}
					else if (bCash)
					{
						prn.addText(s);
						s = String.format("%s %s", context.getString(R.string.prnVarsym), hdr.docNo);
					}
					prn.addLine(s);

					// Orders show the due delivery date; every other type shows the tax date,
					// which is the creation date.
					if (hdr.type == DocType.Order)
						s = String.format("%-17.17s %s", context.getString(R.string.prnDtDeliv), GM.formatDate(hdr.dtDueDeliv));
					else
						s = String.format("%-17.17s %s", context.getString(R.string.prnDtTax), GM.formatDate(hdr.dtCreate));
					s = GM.LStr(colWidth, s);
					if (hdr.vendor.trnForm == PrnForm.Unilever) //trn document
					{
						prn.addText(s);
						s = String.format("%s %s", context.getString(R.string.prnOrderNo), hdr.orderNo);
					}
					else if (bCash)
					{
						prn.addText(s);
						s = context.getString(R.string.prnKs);
					}
					prn.addLine(s);

					// Only cash documents get the due date and a bold payment-method line.
					// Deliveries say external invoice, invoices say invoice, and all other types
					// say cash.
					if (bCash)
					{
						s = String.format("%-17.17s %s", context.getString(R.string.prnDtDue), GM.formatDate(hdr.dtDueDeliv));
						s = GM.LStr(colWidth, s);
						prn.addLine(s);
						prn.addCRLF(1);

						switch (hdr.type)
						{
							case DocType.Deliv:
							case DocType.Deliv99:
								s = context.getString(R.string.prnPaymExtInv);
								break;
							case DocType.Invoice:
								s = context.getString(R.string.prnPaymInv);
								break;
							default:
								s = context.getString(R.string.prnPaymCash);
								break;
						}
						prn.setFontBold(true);
						prn.addLine(s);
						prn.setFontBold(false);
					}
					// The storno reference to the original number takes precedence over the
					// reclaim number. A blank line and the reference print only when one of them
					// applies.
					s = "";
					if (bStorno)
						s = String.format("%s %s", context.getString(R.string.prnStornodoc), strStornedDocNo);
					else if (hdr.type == DocType.Reclaim)
						s = String.format("%s %s", context.getString(R.string.prnReclaimNo), hdr.reclaimDocNo);
					if (s.length() > 0)
					{
						prn.addCRLF(1);
						prn.addLine(s);
					}
					// Builds the table header. sCols is the right-hand numeric block, and s is the
					// left code/name block whose name width j takes up the remaining columns.
					// Printing prices switches to 17 CPI to fit more columns. j is kept and reused
					// for every data row below.
					if (hdr.vendor.trnForm == PrnForm.Unilever) //trn document
					{
						if (bDelivDocInclPrice)
						{
							prn.setCPI(17);
							sCols = String.format("%6.6s %7.7s %-3.3s %11.11s %11.11s %11.11s %5.5s", //unit per pack, qty, pack, unit base price, unit price, tot, vat rate
									context.getString(R.string.prnTblUnitPerPack),
									context.getString(R.string.prnTblQty),
									context.getString(R.string.prnTblPack),
									context.getString(R.string.prnTblUnitBasicPrice),
									context.getString(R.string.prnTblUnitPrice),
									context.getString(R.string.prnTblTotWoVAT),
									context.getString(R.string.prnTblVatrate));
						}
						else
						{
							sCols = String.format("%8.8s %10.10s %8.8s", //unit per pack, qty, pack
									context.getString(R.string.prnTblUnitPerPack),
									context.getString(R.string.prnTblQty),
									context.getString(R.string.prnTblPack));
						}

						if (bDelivDocInclPrice && hdr.type == DocType.Deliv && hdr.vendor.bPrintBC)
						{
							// Barcode layout: the name width is the page width minus the numeric
							// block, the code and EAN widths and two spaces, with a minimum of 1.
							// Example: 120 columns, an sCols of 70, code 15 and EAN 13 give
							// 120-70-15-13-2 = 20.
							j = Math.max(1, prn.pageTotColumns - sCols.length() - codeColumnLen - eanColumnLen - 2);
							s = String.format("%s %s %s",
									GM.LStr(codeColumnLen, context.getString(R.string.prnTblCodeUNI)),
									GM.LStr(j, context.getString(R.string.prnTblName)),
									GM.LStr(eanColumnLen, context.getString(R.string.prnTblEanUNI)));
						}
						else
						{
							// Without barcodes the code field is a fixed 15 characters plus one
							// space. Example: 80 columns with the 28-character quantity-only block
							// gives 80-28-15-1 = 36 for the name.
							j = prn.pageTotColumns - sCols.length() - 15 - 1;
							if (j < 1)
								j = 1;
							s = String.format("%-15.15s %s",
									context.getString(R.string.prnTblCodeUNI),
									GM.LStr(j, context.getString(R.string.prnTblName)));
						}

					}
					else
					{
						if (bDelivDocInclPrice)
						{
							prn.setCPI(17);
							// With all fields at full width this block is 80 characters: quantity,
							// pack and units per pack followed by five price columns and the VAT
							// rate.
							sCols = String.format("%7.7s %-3.3s %6.6s %11.11s %10.10s %11.11s %11.11s %3.3s%11.11s", //qty, pack, unit per pack, and prices
									context.getString(R.string.prnTblQty),
									context.getString(R.string.prnTblPack),
									context.getString(R.string.prnTblUnitPerPack),
									hdr.type == DocType.Deliv ? context.getString(R.string.prnTblUnitBasicPrice) : context.getString(R.string.prnTblPackBasicPrice),
									context.getString(R.string.prnTblUnitPrice),
									context.getString(R.string.prnTblPackPrice),
									context.getString(R.string.prnTblNetPrice),
									context.getString(R.string.prnTblVatrate),
									context.getString(R.string.prnTblTotPrice));
						}
						else
						{
							sCols = String.format("%8.8s %8.8s %10.10s", //pack, unit per pack, qty
									context.getString(R.string.prnTblPack),
									context.getString(R.string.prnTblUnitPerPack),
									context.getString(R.string.prnTblQty));
						}

						if (bDelivDocInclPrice && hdr.type == DocType.Deliv && hdr.vendor.bPrintBC)
						{
							j = Math.max(1, prn.pageTotColumns - sCols.length() - codeColumnLen - eanColumnLen - 2);
							s = String.format("%s %s %s",
									GM.LStr(codeColumnLen, context.getString(R.string.prnTblCode)),
									GM.LStr(eanColumnLen, context.getString(R.string.prnTblEan)),
									GM.LStr(j, context.getString(R.string.prnTblName)));
						}
						else
						{
							j = prn.pageTotColumns - sCols.length() - 15 - 1;
							if (j < 1)
								j = 1;
							s = String.format("%-15.15s %s",
									context.getString(R.string.prnTblCode),
									GM.LStr(j, context.getString(R.string.prnTblName)));
						}

					}

					// Header rows are enclosed by separators, with the code/name part and the
					// numeric part joined on one line.
					prn.addSeparatorLine();
					prn.addText(s);
					prn.addLine(sCols);
					prn.addSeparatorLine();

					// The unit basic price is rounded to 2 decimals on the non-condensed
					// two-column form when the delivery customer's name starts with a fixed
					// prefix, ignoring case; in all other cases to 4.
					int unitBasisPricePrnRound = ((hdr.vendor.trnForm == PrnForm.Unilever && hdr.customer.name.toUpperCase().startsWith("COOP")) ? 2 : 4);

					// Each pass prints one line and then continues. Once the cursor is past the
					// last row, the closing block runs once and breaks out, so a document without
					// lines still gets its footer.
					c.moveToFirst();
					while (true)
					{
						if (c.isAfterLast())
						{
							prn.addSeparatorLine();

							prn.ensureSection(2);

							s = String.format("%s %s", context.getString(R.string.prnListProdAgreement1), context.getString(R.string.prnListProdAgreement2));
							prn.setCPI(17);
							// The agreement text is word-wrapped by GM.wrapText to the column
							// count at 17 CPI.
							for (String strLine : GM.wrapText(s, prn.pageTotColumns))
							{
								prn.addLine(strLine);
							}
							if (hdr.type == DocType.Invoice)
							{
								prn.addLine(context.getString(R.string.prnInvIsDeliv));
							}
							prn.addCRLF(1);

							prn.setCPI(10);

							// With prices, the carton count is written with addText so that the
							// right-aligned VAT table header completes the same line.
							s = String.format("%s %s", context.getString(R.string.prnCartonCnt), GM.formatQty(totQty));
							if (bDelivDocInclPrice)
								prn.addText(s);
							else
								prn.addLine(s);

							if (bDelivDocInclPrice)
							{
								prn.ensureSection(10);

								// VAT summary, 44 characters wide and right-aligned: rate 8, base
								// 12, VAT 12, total including VAT 12. The zero-rate row prints
								// only when net0 is non-zero, and each rate row only when its net
								// or VAT is non-zero. The total row adds all three bands.
								s = String.format("%-8s%12s%12s%12s", context.getString(R.string.prnTblVatrate)
										, context.getString(R.string.prnTblVatBase)
										, context.getString(R.string.prnTblVatamnt)
										, context.getString(R.string.prnTblInclVat));
								prn.addLineRight(s);
								prn.addLineRight(GM.stringFromChar('-', 8 + 12 + 12 + 12));
								if (hdr.net0 != 0)
								{
									s = String.format("%-8s%12s%12s%12s", "0"
											, GM.formatQty(hdr.net0)
											, GM.formatQty(0)
											, GM.formatQty(hdr.net0 + 0));
									prn.addLineRight(s);
								}

								if ((hdr.net1 != 0) || (hdr.vat1 != 0))
								{
									s = String.format("%-8s%12s%12s%12s", GM.formatQty(hdr.vatRate1, 0)
											, GM.formatQty(hdr.net1)
											, GM.formatQty(hdr.vat1)
											, GM.formatQty(hdr.net1 + hdr.vat1));
									prn.addLineRight(s);
								}

								if ((hdr.net2 != 0) || (hdr.vat2 != 0))
								{
									s = String.format("%-8s%12s%12s%12s", GM.formatQty(hdr.vatRate2, 0)
											, GM.formatQty(hdr.net2)
											, GM.formatQty(hdr.vat2)
											, GM.formatQty(hdr.net2 + hdr.vat2));
									prn.addLineRight(s);
								}
								prn.addLineRight(GM.stringFromChar('-', 8 + 12 + 12 + 12));

								s = String.format("%-8s%12s%12s%12s"
										, context.getString(R.string.prnTblTotal)
										, GM.formatQty(hdr.net0 + hdr.net1 + hdr.net2)
										, GM.formatQty(hdr.vat1 + hdr.vat2)
										, GM.formatQty(hdr.net0 + hdr.net1 + hdr.net2 + hdr.vat1 + hdr.vat2));
								prn.addLineRight(s);
								prn.addCRLF(1);

								// The document total is printed in bold and underlined with '=' to
								// the length of the formatted number.
								String sTotal = GM.formatQty(hdr.totPrice);
								s = String.format("%-32.32s%12.12s", context.getString(R.string.prnDocTotal), sTotal);
								prn.setFontBold(true);
								prn.addLineRight(s);
								prn.addLineRight(GM.stringFromChar('=', sTotal.length()));
								prn.setFontBold(false);

								// The discount line prints only for cash sales, deliveries, orders
								// and invoices with a non-zero discount. For dual currency it is
								// followed by a blank line.
								if (hdr.totDisc != 0)
								{
									switch (hdr.type)
									{
										case DocType.CashSale:
										case DocType.Deliv:
										case DocType.Order:
										case DocType.Invoice:
											s = String.format("%-32.32s%12.12s"
													, context.getString(R.string.prnDocDiscount)
													, GM.formatQty(hdr.totDisc)
											);
											prn.addLineRight(s);
											if (CoApp.bDualCurrency)
												prn.addCRLF(1);
											break;
									}
								}

								// The second currency shows the total converted by
								// CoApp.getCurr2Price, with the rate printed to 4 decimals.
								if (CoApp.bDualCurrency)
								{
									String stmp = String.format("%s %s %s %s:", context.getString(R.string.prnTblTotal), CoApp.strCurSym2, context.getString(R.string.prnWithCurr2Rate), GM.formatQty(CoApp.currRate, 4));
									s = String.format("%-34.34s%10.10s", stmp, GM.formatQty(CoApp.getCurr2Price(hdr.totPrice)));
									prn.addLineRight(s);
								}
							}

							prn.addCRLF(1);

							//document note
							if (!TextUtils.isEmpty(CoApp.trnNote))
							{
								prn.ensureSection(3);

								prn.setFontBold(true);
								prn.setCPI(12);
								sb.setLength(0);
								for (i = 0; i < CoApp.trnNote.length(); i++)
								{
									if (CoApp.trnNote.charAt(i) != 0xD)
									{
										if (CoApp.trnNote.charAt(i) != 0xA)
											sb.append(CoApp.trnNote.charAt(i));
										if (CoApp.trnNote.charAt(i) == 0xA || sb.length() >= prn.pageTotColumns)
										{
											prn.addLine(sb.toString());
											sb.setLength(0);
										}
									}
								}
								if (sb.length() > 0)
									prn.addLine(sb.toString());
								prn.setFontBold(false);
								prn.setCPI(10);
							}

							// Non-condensed two-column form: blank lines push the signatures down,
							// leaving three lines free. If a label plus ten dots does not fit in
							// half the width, two stacked dotted lines are used, filled to at
							// least 30. Otherwise both sit side by side, the driver is placed at
							// 17 CPI and the date row follows. Example: j=36, label length 9 gives
							// int(15.3)=15, and an 11-character driver text gives indent
							// (36-15-11)/2=5, so 20 spaces.
							if (hdr.vendor.trnForm == PrnForm.Unilever) //trn document
							{
								prn.ensureSection(7);

								prn.addCRLF(prn.getFreeLines() - 3);
								j = Math.max(1, prn.pageTotColumns / 2 - 4);
								String stmpVystavil = context.getString(R.string.prnVystavil);
								String stmpPrevzal = context.getString(R.string.prnPrevzal);
								if (stmpVystavil.length() + 10 > j || stmpPrevzal.length() + 10 > j)
								{
									prn.addLine(String.format("%s%s", stmpVystavil, GM.stringFromChar('.', Math.max(prn.pageTotColumns, 30) - stmpVystavil.length())));
									prn.addCRLF(1);
									prn.addLine(String.format("%s%s", stmpPrevzal, GM.stringFromChar('.', Math.max(prn.pageTotColumns, 30) - stmpPrevzal.length())));
								}
								else
								{
									prn.addLineCenter(String.format("%s%s      %s%s", stmpVystavil, GM.stringFromChar('.', j - stmpVystavil.length()), stmpPrevzal, GM.stringFromChar('.', j - stmpPrevzal.length())));
									String stmp = String.format("%s (%s)", CoApp.driverName, hdr.driverID);
									int indent = Math.max(0, (j - (int) (stmpVystavil.length() * 1.7) - stmp.length()) / 2);
									prn.addText(GM.stringFromChar(' ', indent + (int) (stmpVystavil.length() * 1.7)));
									prn.setCPI(17);
									prn.addLine(stmp);
									prn.setCPI(10);
									stmpVystavil = context.getString(R.string.prnDate);
									prn.addLineCenter(String.format("%s   %s      %s   %s", stmpVystavil, GM.LStr(j - stmpVystavil.length() - 3, GM.formatDate(hdr.dtCreate)), stmpVystavil, GM.LStr(j - stmpVystavil.length() - 3, GM.formatDate(hdr.dtCreate))));
								}
							}
							else
							{
								// Other forms: the page is filled down to five free lines, then
								// two dotted signature lines are centred in the page halves.
								// Example: 80 columns and a 10-character takeover label give 12
								// dots, i=(40-12)/2+12=26 and j=40+14+12-26=40, so the dots end at
								// columns 26 and 66.
								prn.ensureSection(9);

								prn.addCRLF(prn.getFreeLines() - 5);
								String stmpFootStamp = context.getString(R.string.prnFootstamp), stmpFootTakeover = context.getString(R.string.prnFoottakeover);
								s = GM.stringFromChar('.', stmpFootTakeover.length() + 2);//"..............."
								if (s.length() * 2 < prn.pageTotColumns)
								{
									i = (prn.pageTotColumns / 2 - s.length()) / 2 + s.length();
									j = prn.pageTotColumns / 2 + (prn.pageTotColumns / 2 - s.length()) / 2 + s.length() - i;
									s = String.format("%s%s", GM.RStr(i, s), GM.RStr(j, s));
									prn.addLine(s);
									stmpFootTakeover = context.getString(R.string.prnFoottakeover);
									i = (prn.pageTotColumns / 2 - stmpFootTakeover.length()) / 2 + stmpFootTakeover.length();
									stmpFootStamp = context.getString(R.string.prnFootstamp);
									j = (prn.pageTotColumns / 2) + (prn.pageTotColumns / 2 - stmpFootStamp.length()) / 2 + stmpFootStamp.length() - i;
									s = String.format("%s%s", GM.RStr(i, context.getString(R.string.prnFoottakeover)), GM.RStr(j, stmpFootStamp));
									prn.addLine(s);
								}
								else
								{
									prn.addLineCenter(s);
									prn.addLineCenter(stmpFootStamp);
								}
								prn.addCRLF(1);

								prn.ensureSection(2);

								// The cash family uses the cash-preparer label. %2.2s keeps at
								// most two characters of the driver id.
								switch (hdr.type)
								{
									case DocType.SimpleDoc:
									case DocType.CashSale:
									case DocType.CashSale99:
										s = String.format("%s (%2.2s) %s, %s", context.getString(R.string.prnCashpreparedBy), hdr.driverID, CoApp.driverName, CoApp.driverPhone);
										break;
									default:
										s = String.format("%s (%2.2s) %s, %s", context.getString(R.string.prnPreparedBy), hdr.driverID, CoApp.driverName, CoApp.driverPhone);
										break;
								}
								prn.addLine(s);
								prn.setCPI(12);
								// The print date is the current time, not the document date.
								s = String.format("%s %s %s     %s %d", context.getString(R.string.prnDtPrint), GM.formatDate(new GregorianCalendar()), GM.formatTime(new GregorianCalendar()), context.getString(R.string.prnPageCnt), prn.curPage + 1);
								prn.addLine(s);
							}
							break; //end of lines
						}
						else
						{
							//line
							int prodPerQtyWorkMJ = DBase.getInt(c, "qtyInWorkMJ");
							if (prodPerQtyWorkMJ == 0)
								prodPerQtyWorkMJ = 1;
							double prodQty = DBase.getDouble(c, "qty");
							double prodQtyPack = GM.round(prodQty / prodPerQtyWorkMJ, 4);
							totQty += prodQtyPack;

							// Units per pack is the work-unit factor when it is not 1 or when the
							// work unit differs from the base unit. Otherwise it is the product's
							// qtyInPack. Example: factor 1 with matching units takes qtyInPack.
							double prodUnitsPerPack = (prodPerQtyWorkMJ != 1 || !DBase.getString(c, "MJ").equalsIgnoreCase(DBase.getString(c, "baseMJ"))) ? prodPerQtyWorkMJ : DBase.getInt(c, "qtyInPack");
							if (bDelivDocInclPrice)
							{
								double prodNetPrice = DBase.getDouble(c, "netPrice");
								double prodTotPrice = DBase.getDouble(c, "totPrice");

								// Base price = unit price × factor, divided by the units per pack
								// for deliveries. Pack price = net ÷ packs (the net itself when
								// there are 0 packs), and unit price = pack price ÷ units per
								// pack. Example: net 120, 2 packs, 12 units gives pack 60 and unit
								// 5.
								double pom = DBase.getDouble(c, "unitPrice") * prodPerQtyWorkMJ;
								double prodUnitBasisPrice = (hdr.type == DocType.Deliv && prodUnitsPerPack > 0) ? pom / prodUnitsPerPack : pom;
								prodUnitBasisPrice = GM.round(prodUnitBasisPrice, unitBasisPricePrnRound);

								double prodPackPrice = (prodQtyPack == 0.0) ? prodNetPrice : (prodNetPrice / prodQtyPack);
								prodPackPrice = GM.round(prodPackPrice, 4);

								double prodUnitPrice = (prodUnitsPerPack > 0) ? prodPackPrice / prodUnitsPerPack : prodPackPrice;
								prodUnitPrice = GM.round(prodUnitPrice, unitBasisPricePrnRound);
								if (hdr.vendor.trnForm == PrnForm.Unilever) //trn document
								{
									// The field order here matches the header of the non-condensed
									// two-column form, including the extra space widths, so the
									// numbers line up under their labels.
									sCols = String.format("%6d %7.7s %-3.3s%12.12s%12.12s%12.12s %4.4s%%", //units per pack, qty, pack, unit basic price, unit price, net price, vat rate
											(int) (prodUnitsPerPack),
											GM.formatQty(prodQtyPack),
											DBase.getString(c, "MJ"),
											GM.formatQty(prodUnitBasisPrice, 4),
											GM.formatQty(prodUnitPrice, 4), GM.formatQty(prodNetPrice),
											GM.formatQty(DBase.getDouble(c, "vatRate"), 0));
								}
								else
								{
									sCols = String.format("%7.7s %-3.3s %6d %11.11s %10.10s %11.11s %11.11s %2.2s%%%11.11s", //qty, pack, units per pack, and prices
											GM.formatQty(prodQtyPack),
											DBase.getString(c, "MJ"),
											(int) (prodUnitsPerPack),
											GM.formatQty(prodUnitBasisPrice),
											GM.formatQty(prodUnitPrice),
											GM.formatQty(prodPackPrice),
											GM.formatQty(prodNetPrice),
											GM.formatQty(DBase.getDouble(c, "vatRate"), 0),
											CoTrnDoc.formatTrn(prodTotPrice, hdr.type, RoundGrp.LineTotal));
								}
							}
							else
							{
								if (hdr.vendor.trnForm == PrnForm.Unilever) //trn document
								{
									sCols = String.format("%8d %10.10s %8.8s", //units per pack, qty, pack
											(int) (prodUnitsPerPack),
											GM.formatQty(prodQtyPack),
											DBase.getString(c, "MJ"));
								}
								else
								{
									sCols = String.format("%8.8s %8d %10.10s", //pack, units per pack, qty
											DBase.getString(c, "MJ"),
											(int) prodUnitsPerPack,
											GM.formatQty(prodQtyPack));
								}
							}

							prn.ensureSection(3);

							// The row layout mirrors the header: the non-condensed two-column form
							// puts the name before the EAN, the condensed form puts the EAN before
							// the name. Both use the j computed for the header.
							if (bDelivDocInclPrice && hdr.type == DocType.Deliv && hdr.vendor.bPrintBC)
							{
								if (hdr.vendor.trnForm == PrnForm.Unilever) //trn document
								{
									s = String.format("%s %s %s",
											GM.LStr(codeColumnLen, DBase.getString(c, "refID")),
											GM.LStr(j, DBase.getString(c, "name")),
											GM.LStr(eanColumnLen, DBase.getString(c, "barCode")));
								}
								else
								{
									s = String.format("%s %s %s",
											GM.LStr(codeColumnLen, DBase.getString(c, "refID")),
											GM.LStr(eanColumnLen, DBase.getString(c, "barCode")),
											GM.LStr(j, DBase.getString(c, "name")));
								}
							}
							else
							{
								s = String.format("%-15.15s %s",
										DBase.getString(c, "refID"),
										GM.LStr(j, DBase.getString(c, "name")));
							}

							prn.addText(s);
							prn.addLine(sCols);

							c.moveToNext();
							continue;
						}
					}

				}
					break; //TRN document
				default: //normal document
				{
					// Default form: per-rate VAT totals start from the header rates whose net or
					// VAT is non-zero, so there are 0, 1 or 2 entries. Bases and amounts start at
					// 0 and grow with every line printed, which makes the page subtotals running
					// sums.
					double[] arrVATrate;
					double[] arrVATbase;
					double[] arrVATamnt;
					double totalNet = 0, totalGross = 0;

					ArrayList<Double> arrVATratePrp = new ArrayList<Double>();
					ArrayList<Double> arrVATbasePrp = new ArrayList<Double>();
					ArrayList<Double> arrVATamntPrp = new ArrayList<Double>();
					if (hdr.net1 != 0 || hdr.vat1 != 0)
					{
						arrVATratePrp.add(hdr.vatRate1);
						arrVATbasePrp.add(0.0);
						arrVATamntPrp.add(0.0);
					}
					if (hdr.net2 != 0 || hdr.vat2 != 0)
					{
						arrVATratePrp.add(hdr.vatRate2);
						arrVATbasePrp.add(0.0);
						arrVATamntPrp.add(0.0);
					}
					arrVATrate = new double[arrVATratePrp.size()];
					arrVATbase = new double[arrVATratePrp.size()];
					arrVATamnt = new double[arrVATratePrp.size()];
					for (int q = 0; q < arrVATrate.length; q++)
					{
						arrVATrate[q] = arrVATratePrp.get(q);
						arrVATbase[q] = arrVATbasePrp.get(q);
						arrVATamnt[q] = arrVATamntPrp.get(q);
					}

					c.moveToFirst();
					// Each pass prints one page's worth: the party header block, the table header,
					// up to prnRowsMax lines and then either the final totals (then break) or the
					// running VAT subtotals.
					while (true)
					{
						prn.addCRLF(1);
						// Half the page width, used for the two-column header block; it is
						// reassigned to the name width once the table header is built.
						j = Math.max(1, prn.pageTotColumns / 2);
						if (CoApp.forSK)
						{
							String dic = hdr.vendor.DIC.toUpperCase();
							if (dic.startsWith("SK"))
								dic = dic.substring(2);
							// Vendor line: labels padded to fixed widths, then the ICO and DIC,
							// with the document number right-aligned on the same line. Slovak mode
							// again strips "SK" and adds an IC DPH line.
							s = String.format("%10.10s %10.10s%-10.10s %7.7s%s", context.getString(R.string.prnVendor), context.getString(R.string.prnICO), hdr.vendor.ICO, context.getString(R.string.prnDIC), dic);
							prn.addText(s);
							prn.addLineRight(context.getString(R.string.prnDocNo) + hdr.docNo);
							s = String.format("%s%s", GM.RStr(j, context.getString(R.string.prnICDPH)), hdr.vendor.DIC);
							prn.addLine(s);
						}
						else
						{
							s = String.format("%10.10s %10.10s%-10.10s %7.7s%s", context.getString(R.string.prnVendor), context.getString(R.string.prnICO), hdr.vendor.ICO, context.getString(R.string.prnDIC), hdr.vendor.DIC);
							prn.addText(s);
							prn.addLineRight(context.getString(R.string.prnDocNo) + hdr.docNo);
						}
						s = String.format("%s %s", context.getString(R.string.prnStock), hdr.vendor.stock);
						prn.addLine(s);

						prn.setFontBold(true);
						prn.addText(GM.LStr(j, hdr.vendor.name));
						prn.setFontBold(false);

						// The order number goes to the right of the bold vendor name, or the right
						// side stays empty when there is none.
						s = !TextUtils.isEmpty(hdr.orderNo) ? String.format("%s%s", context.getString(R.string.prnOrderNo), hdr.orderNo) : "";
						prn.addLine(s);

						prn.setFontBold(true);
						prn.addText(GM.LStr(j, hdr.vendor.street));
						prn.setFontBold(false); prn.addLine(context.getString(R.string.prnDelivCode));
						prn.setFontBold(true);
						prn.addText(GM.LStr(j, hdr.vendor.city));
						prn.setFontBold(false);
						prn.addLine(context.getString(R.string.prnKs));

						if (!TextUtils.isEmpty(hdr.vendor.note))
						{
							sb.setLength(0);
							for (i = 0; i < hdr.vendor.note.length(); i++)
							{
								if (hdr.vendor.note.charAt(i) != 0xD)
								{
									if (hdr.vendor.note.charAt(i) != 0xA)
										sb.append(hdr.vendor.note.charAt(i));
									if (hdr.vendor.note.charAt(i) == 0xA || sb.length() >= prn.pageTotColumns)
									{
										prn.addLine(sb.toString());
										sb.setLength(0);
									}
								}
							}
							if (sb.length() > 0)
								prn.addLine(sb.toString());
						}

						prn.addCRLF(1);

						s = context.getString(R.string.prnBank);
						// A simple document shows the direct-sale text beside the bank heading;
						// other types print the heading alone.
						if (hdr.type == DocType.SimpleDoc)
						{
							prn.addText(GM.LStr(j, s));
							s = context.getString(R.string.prnDirectSale);
							prn.addLine(s);
						}
						else
							prn.addLine(s);
						prn.addLine(hdr.vendor.bankName);
						prn.addLine(hdr.vendor.bankAccnt);

						// Cash documents show the delivery customer on the left and the account
						// customer on the right, followed by storno, dates and payment type.
						// Non-cash documents show only the delivery customer's block.
						if (bCash)
						{
							if (!bWithoutAddr)
							{
								s = String.format("%s %9s %s", GM.RStr(j, context.getString(R.string.prnCustomer)), context.getString(R.string.prnICO), hdr.customer.ICO);
								prn.addLine(s);
								if (CoApp.forSK)
								{
									String dic = hdr.customer.DIC.toUpperCase();
									if (dic.startsWith("SK"))
										dic = dic.substring(2);
									// The DIC label is right-aligned in j+10 characters, so its
									// value starts where the ICO value does on the line above ("%s
									// %9s %s" puts j+10 characters plus a space before it).
									s = String.format("%s %s", GM.RStr(j + 10, context.getString(R.string.prnDIC)), dic);
									prn.addLine(s);
									s = String.format("%s %9s %s", GM.RStr(j, context.getString(R.string.prnCustaccnt)), context.getString(R.string.prnICDPH), hdr.customer.DIC);
								}
								else
								{
									s = String.format("%s %9s %s", GM.RStr(j, context.getString(R.string.prnCustaccnt)), context.getString(R.string.prnDIC), hdr.customer.DIC);
								}
								prn.addLine(s);
								s = String.format("%s %s", GM.LStr(j, hdr.customer.name), accntCust.name);
								prn.addLine(s);
								s = String.format("%s %s", GM.LStr(j, hdr.customer.name2), accntCust.name2);
								prn.addLine(s);
								s = String.format("%s %s", GM.LStr(j, hdr.customer.street), accntCust.street);
								prn.addLine(s);
								String stmp = String.format("%s %s", hdr.customer.ZIP, hdr.customer.city);
								s = String.format("%s %s %s", GM.LStr(j, stmp), accntCust.ZIP, accntCust.city);
								prn.addLine(s);
							}
							prn.addCRLF(1);
							if (bStorno)
							{
								s = String.format("%s %s", context.getString(R.string.prnStornoInv), strStornedDocNo);
								prn.addLine(s);
								prn.addCRLF(1);
							}
							s = String.format("%-17.17s %s %s", context.getString(R.string.prnDtCreate), GM.formatDate(hdr.dtCreate), GM.formatTime(hdr.dtCreate));
							prn.addLine(s);
							s = String.format("%-17.17s %s", context.getString(R.string.prnDtDue), GM.formatDate(hdr.dtDueDeliv));
							prn.addLine(s);
							if (hdr.type == DocType.Order)
								s = String.format("%-17.17s %s", context.getString(R.string.prnDtDeliv), GM.formatDate(hdr.dtDueDeliv));
							else
								s = String.format("%-17.17s %s", context.getString(R.string.prnDtTax), GM.formatDate(hdr.dtCreate));
							prn.addLine(s);
							prn.addCRLF(1);

							switch (hdr.type)
							{
								case DocType.Deliv:
								case DocType.Deliv99:
									s = context.getString(R.string.prnPaymExtInv);
									break;
								case DocType.Invoice:
									s = context.getString(R.string.prnPaymInv);
									break;
								default:
									s = context.getString(R.string.prnPaymCash);
									break;
							}
							prn.setFontBold(true);
							prn.addLine(s);
							prn.setFontBold(false);

							// A non-zero vendor id adds a transport line naming the vendor.
							if (hdr.vendor.id != 0)
							{
								//transport
								s = String.format("%s %s", context.getString(R.string.prnTransport), hdr.vendor.name);
								prn.addLine(s);
							}
						}
						else
						{
							prn.addCRLF(1);
							prn.addLine(context.getString(R.string.prnCustaccnt));
							s = String.format("%s %9s %s", GM.LStr(j, hdr.customer.name), context.getString(R.string.prnICO), hdr.customer.ICO);
							prn.addLine(s);
							String stmp;
							if (CoApp.forSK)
							{
								stmp = hdr.customer.DIC.toUpperCase();
								if (stmp.startsWith("SK"))
									stmp = stmp.substring(2);
							}
							else
								stmp = hdr.customer.DIC;
							s = String.format("%s %9s %s", GM.LStr(j, hdr.customer.name2), context.getString(R.string.prnDIC), stmp);
							prn.addLine(s);
							if (CoApp.forSK)
							{
								s = String.format("%s %9s %s", GM.LStr(j, hdr.customer.street), context.getString(R.string.prnICDPH), hdr.customer.DIC);
								prn.addLine(s);
							}
							else
								prn.addLine(hdr.customer.street);
							s = String.format("%s %s", hdr.customer.ZIP, hdr.customer.city);
							prn.addLine(s);
							prn.addCRLF(1);
							if (bStorno)
							{
								s = String.format("%s %s", context.getString(R.string.prnStornoDeliv), strStornedDocNo);
								prn.addLine(s);
								prn.addCRLF(1);
							}
							switch (hdr.type)
							{
								case DocType.Sampling:
									prn.addLine(context.getString(R.string.prnSamples));
									prn.addCRLF(1);
									break;
								case DocType.Reclaim:
									s = String.format("%s %s", context.getString(R.string.prnReclaimNo), hdr.reclaimDocNo);
									prn.addLine(s);
									prn.addCRLF(1);
									break;
							}

							s = String.format("%-17.17s %s %s", context.getString(R.string.prnDtCreate), GM.formatDate(hdr.dtCreate), GM.formatTime(hdr.dtCreate));
							prn.addLine(s);

							if (hdr.type == DocType.Order)
								s = String.format("%-17.17s %s", context.getString(R.string.prnDtDeliv), GM.formatDate(hdr.dtDueDeliv));
							else
								s = String.format("%-17.17s %s", context.getString(R.string.prnDtTax), GM.formatDate(hdr.dtCreate));
							prn.addLine(s);

							if (hdr.vendor.id != 0)
							{
								//transport
								s = String.format("%s %s", context.getString(R.string.prnTransport), hdr.vendor.name);
								prn.addLine(s);
							}
						}

						// Deliveries with prices and barcodes go down to 12 CPI to make room for
						// the EAN column.
						if (bDelivDocInclPrice && hdr.type == DocType.Deliv && hdr.vendor.bPrintBC)
							prn.setCPI(12);
						prn.addSeparatorLine();
						// The price header uses two rows: name plus five numeric columns, then the
						// code (and EAN) plus price columns. The code column is at least 10 wide
						// and the EAN takes what is left. Without barcodes the code column takes
						// all the space to the left of the numbers. Row one's numeric part is 51
						// characters, so 96 columns leaves 45 for the name.
						if (bDelivDocInclPrice)
						{
							s = String.format("%6.6s %6.6s %13.13s %12.12s %10.10s", //units per pack, pack, pack basic price, total basic price, total
									context.getString(R.string.prnTblUnitPerPack),
									context.getString(R.string.prnTblPack),
									context.getString(R.string.prnTblPackBasicPrice),
									context.getString(R.string.prnTblTotBasicPrice),
									context.getString(R.string.prnTblTotal));
							j = Math.max(1, prn.pageTotColumns - s.length());
							prn.addText(GM.LStr(j, context.getString(R.string.prnTblProdName)));
							prn.addLine(s);
							s = String.format("%10.10s    %3.3s %13.13s %12.12s %10.10s", //unit price, vat rate, pack price, net price, with VAT
									context.getString(R.string.prnTblUnitPrice),
									context.getString(R.string.prnTblVatrate),
									context.getString(R.string.prnTblPackPrice),
									context.getString(R.string.prnTblNetPrice),
									context.getString(R.string.prnTblWithVat));
							if (codeColumnLen < 10)
								codeColumnLen = 10;
							eanColumnLen = Math.max(1, prn.pageTotColumns - codeColumnLen - s.length() - 1);
							if (hdr.type == DocType.Deliv && hdr.vendor.bPrintBC)
							{
								prn.addText(String.format("%s %s", GM.LStr(codeColumnLen, context.getString(R.string.prnTblProdNo)), GM.LStr(eanColumnLen, context.getString(R.string.prnTblEan))));
							}
							else
							{
								codeColumnLen = Math.max(1, prn.pageTotColumns - s.length());
								prn.addText(GM.LStr(codeColumnLen, context.getString(R.string.prnTblProdNo)));
							}
							prn.addLine(s);
						}
						else
						{
							s = String.format("%10.10s %-15.15s %15.15s", context.getString(R.string.prnTblQtyPerPack), context.getString(R.string.prnTblProdNo), context.getString(R.string.prnTblPackage));
							j = Math.max(1, prn.pageTotColumns - s.length());
							prn.addText(GM.LStr(j, context.getString(R.string.prnTblProdName)));
							prn.addLine(s);
						}
						prn.addSeparatorLine();

						// Rows per page = free lines minus 4. With prices each product takes three
						// lines, and the subtotal block needs 2 lines per rate plus 3. Example: 50
						// free lines and 2 rates give 46, then (46-7)/3 = 13 products.
						int prnRowsMax = prn.getFreeLines() - 4;

						if (bDelivDocInclPrice)
							prnRowsMax = (prnRowsMax - (arrVATrate.length * 2 + 3)) / 3;

						// If not even one row fits, an error is shown and the routine returns
						// before printing.
						if (prnRowsMax < 1)
						{
							GM.ShowError(context, "Paper length too small to print lines!");
							return;
						}

						for (int prnRows = 0; !c.isAfterLast() && prnRows < prnRowsMax; prnRows++)
						{
							int prodPerQtyWorkMJ = DBase.getInt(c, "qtyInWorkMJ");
							if (prodPerQtyWorkMJ == 0)
								prodPerQtyWorkMJ = 1;
							double prodQty = DBase.getDouble(c, "qty");
							// Unlike the two-column forms, the pack quantity is not rounded here,
							// and units per pack does not compare the units.
							double prodQtyPack = prodQty / prodPerQtyWorkMJ;
							totQty += prodQtyPack;
							double prodUnitsPerPack = (prodPerQtyWorkMJ != 1) ? prodPerQtyWorkMJ : DBase.getInt(c, "qtyInPack");

							if (bDelivDocInclPrice)
							{
								double prodNetPrice = DBase.getDouble(c, "netPrice");
								double prodTotPrice = DBase.getDouble(c, "totPrice");
								totalNet += prodNetPrice;
								totalGross += prodTotPrice;

								double prodVATRate = DBase.getDouble(c, "vatRate"), vatBase = DBase.getDouble(c, "netPrice");

								// A line is added to a VAT band only when its rate equals the
								// band's rate exactly; a line with any other rate still counts in
								// totalNet and totalGross.
								for (i = 0; i < arrVATrate.length; i++)
								{
									if (prodVATRate == arrVATrate[i])
									{
										arrVATbase[i] += vatBase;
										arrVATamnt[i] += DBase.getDouble(c, "vatPrice");
										break;
									}
								}

								double pom = DBase.getDouble(c, "unitPrice") * prodPerQtyWorkMJ;
								// First row: name, units per pack, quantity, unit, base pack price
								// and the total base price (quantity × base price).
								s = String.format("%s%6d%7.7s %-3.3s%10.10s %12.12s", //name, units per pack, qty, pack, basic pack price, total basic price
										GM.LStr(j, DBase.getString(c, "name")), (int) prodUnitsPerPack,
										GM.formatQty(prodQtyPack),
										DBase.getString(c, "MJ"),
										GM.formatQty(pom),
										GM.formatQty(prodQtyPack * pom));
								prn.addLine(s);

								double prodPackPrice = (prodQtyPack == 0.0) ? prodNetPrice : (prodNetPrice / prodQtyPack);
								double prodUnitPrice = (prodUnitsPerPack > 0) ? prodPackPrice / prodUnitsPerPack : prodPackPrice;

								if (hdr.type == DocType.Deliv && hdr.vendor.bPrintBC)
								{
									s = String.format("%s %s%10.10s%6.6s%% %13.13s %12.12s %10.10s",
											GM.LStr(codeColumnLen, DBase.getString(c, "refID")),
											GM.LStr(eanColumnLen, DBase.getString(c, "barCode")),
											GM.formatQty(prodUnitPrice),
											GM.formatQty(DBase.getDouble(c, "vatRate"), 0),
											GM.formatQty(prodPackPrice),
											GM.formatQty(prodNetPrice),
											CoTrnDoc.formatTrn(prodTotPrice, hdr.type, RoundGrp.LineTotal));
								}
								else
								{
									s = String.format("%s%10.10s%6.6s%% %13.13s %12.12s %10.10s",
											GM.LStr(codeColumnLen, DBase.getString(c, "refID")),
											GM.formatQty(prodUnitPrice),
											GM.formatQty(DBase.getDouble(c, "vatRate"), 0),
											GM.formatQty(prodPackPrice),
											GM.formatQty(prodNetPrice),
											CoTrnDoc.formatTrn(prodTotPrice, hdr.type, RoundGrp.LineTotal));
								}
								prn.addLine(s);
								// A blank line follows each row except the last one on the page.
								if (prnRows < (prnRowsMax - 1))
									prn.addCRLF(1);
								c.moveToNext();
								continue;
							}
							// Without prices each product prints as one row: name, units per pack,
							// code, quantity and unit.
							s = String.format("%s%10d %-13.13s %11.11s %3.3s", //name, units per pack, refID, qty, MJ
									GM.LStr(j, DBase.getString(c, "name")), (int) (prodUnitsPerPack),
									DBase.getString(c, "refID"),
									GM.formatQty(prodQtyPack),
									DBase.getString(c, "MJ"));
							prn.addLine(s);
							c.moveToNext();
						}

						prn.addSeparatorLine();
						prn.setCPI(10);
						prn.addLine(context.getString(R.string.prnListProdAgreement1));
						prn.addLine(context.getString(R.string.prnListProdAgreement2));
						if (hdr.type == DocType.Invoice)
						{
							prn.addLine(context.getString(R.string.prnInvIsDeliv));
						}

						// When all lines are printed, the final totals follow; otherwise the
						// running subtotals are printed and the loop starts another page.
						if (c.isAfterLast())
						{
							//last doc line
							prn.ensureSection(14 - arrVATrate.length * 2);

							if (bDelivDocInclPrice)
							{
								prn.addCRLF(1);

								if (hdr.totDisc != 0)
								{
									switch (hdr.type)
									{
										case DocType.CashSale:
										case DocType.Deliv:
										case DocType.Order:
										case DocType.Invoice:
											s = String.format("%-22.22s%15.15s"
													, context.getString(R.string.prnDiscount)
													, GM.formatQty(hdr.totDisc)
											);
											prn.addLineRight(s);

											break;
									}
								}

								// Bases are printed for each non-zero rate, then the header's
								// totNetPrice, then VAT amounts rounded by CoTrnDoc.roundTrn with
								// the document VAT rule.
								for (i = 0; i < arrVATrate.length; i++)
								{
									if (arrVATrate[i] == 0)
										continue;
									s = String.format("%s (%s%%)", context.getString(R.string.prnVatBaseTot), GM.formatQty(arrVATrate[i], 0));
									s = String.format("%-22.22s%15.15s", s, GM.formatQty(arrVATbase[i]));
									prn.addLineRight(s);
								}
								s = String.format("%-22.22s%15.15s", context.getString(R.string.prnNetTotal), GM.formatQty(hdr.totNetPrice));
								prn.addLineRight(s);
								for (i = 0; i < arrVATrate.length; i++)
								{
									if (arrVATrate[i] == 0)
										continue;
									s = String.format("%s (%s%%)", context.getString(R.string.prnVatAmntTot), GM.formatQty(arrVATrate[i], 0));

									double pom = CoTrnDoc.roundTrn(arrVATamnt[i], hdr.type, RoundGrp.DocVat);
									s = String.format("%-22.22s%15.15s", s, GM.formatQty(pom));
									prn.addLineRight(s);
								}

								// Reclaims print the total and a 0 amount to pay, cash documents
								// print the total and the same amount to pay, orders only the
								// total, and everything else only the amount to pay. The '='
								// underline matches the total's length.
								String sTotal = GM.formatQty(hdr.totPrice);
								if (bCredit)
								{
									s = String.format("%-22.22s%15.15s", context.getString(R.string.prnDocTotal), sTotal);
									prn.addLineRight(s);
									sTotal = GM.formatQty(0);
									s = String.format("%-22.22s%15.15s", context.getString(R.string.prnToPay), sTotal);
								}
								else if (bCash)
								{
									s = String.format("%-22.22s%15.15s", context.getString(R.string.prnDocTotal), sTotal);
									prn.addLineRight(s);
									s = String.format("%-22.22s%15.15s", context.getString(R.string.prnToPay), sTotal);

								}
								else if (hdr.type == DocType.Order)
								{
									s = String.format("%-22.22s%15.15s", context.getString(R.string.prnDocTotal), sTotal);
								}
								else
								{
									s = String.format("%-22.22s%15.15s", context.getString(R.string.prnToPay), sTotal);
								}
								prn.addLineRight(s);
								sb.setLength(0);
								for (i = 0; i < sTotal.length(); i++)
									sb.append('=');
								prn.addLineRight(sb.toString());

								if (CoApp.bDualCurrency)
								{
									s = String.format("%s %s %s %s:%10.10s", context.getString(R.string.prnTblTotal), CoApp.strCurSym2, context.getString(R.string.prnWithCurr2Rate), GM.formatQty(CoApp.currRate, 4), GM.formatQty(CoApp.getCurr2Price(hdr.totPrice)));
									prn.addLineRight(s);
								}
							}

							prn.addCRLF(1);
							s = String.format("%s %s", context.getString(R.string.prnCartonCnt), GM.formatQty(totQty));
							prn.addLine(s);
							// The cash family leaves five lines for the footer because its
							// preparer label and details take two lines; the other types leave
							// four.
							switch (hdr.type)
							{
								case DocType.SimpleDoc:
								case DocType.CashSale:
								case DocType.CashSale99:
									prn.addCRLF(prn.getFreeLines() - 5);
									break;
								default:
									prn.addCRLF(prn.getFreeLines() - 4);
									break;
							}
							s = String.format("%s %d", context.getString(R.string.prnPageCnt), prn.curPage + 1);
							prn.addLine(s);
							prn.addCRLF(1);
							switch (hdr.type)
							{
								case DocType.SimpleDoc:
								case DocType.CashSale:
								case DocType.CashSale99:
									prn.addLine(context.getString(R.string.prnCashpreparedBy));
									s = String.format("(%2.2s) %s, %s", hdr.driverID, CoApp.driverName, CoApp.driverPhone);
									prn.addLine(s);
									break;
								default:
									s = String.format("%s (%2.2s) %s, %s", context.getString(R.string.prnPreparedBy), hdr.driverID, CoApp.driverName, CoApp.driverPhone);
									prn.addLine(s);
									break;
							}
							s = String.format("%s %s  %s %s", context.getString(R.string.prnTel), hdr.vendor.phone, context.getString(R.string.prnFax), hdr.vendor.fax);
							prn.addText(s);
							prn.addLineRight(context.getString(R.string.prnFootInv));
							break;
						}

						// Page subtotals list every rate, including 0, with running sums of the
						// lines printed so far.
						if (bDelivDocInclPrice)
						{
							//VAT analysis
							prn.addCRLF(1);
							for (i = 0; i < arrVATrate.length; i++)
							{
								s = String.format("%s (%s%%)", context.getString(R.string.prnVatBaseSub), GM.formatQty(arrVATrate[i], 0));
								s = String.format("%-28.28s%11.11s", s, GM.formatQty(arrVATbase[i]));
								prn.addLineRight(s);
							}
							s = String.format("%-28.28s%11.11s", context.getString(R.string.prnNetSub), GM.formatQty(totalNet));
							prn.addLineRight(s);
							for (i = 0; i < arrVATrate.length; i++)
							{
								s = String.format("%s (%s%%)", context.getString(R.string.prnVatAmntSub), GM.formatQty(arrVATrate[i], 0));
								s = String.format("%-28.28s%11.11s", s, GM.formatQty(arrVATamnt[i]));
								prn.addLineRight(s);
							}
							s = String.format("%-28.28s%11.11s", context.getString(R.string.prnDocToSub), GM.formatQty(totalGross));
							prn.addLineRight(s);

						}

						prn.ensureSection(30);
					}
					break;
				}
			}

			// The cash-register section is added only for the cash family, when it is not a storno
			// and CoApp.bPrnCashDoc is set.
			boolean bPrnRegCashLogo = false;
			switch (hdr.type)
			{
				case DocType.CashSale:
				case DocType.CashSale99:
				case DocType.SimpleDoc:
					if (!bStorno && CoApp.bPrnCashDoc)
						bPrnRegCashLogo = true;
					break;
			}

			if (bPrnRegCashLogo)
			{
				// Removing the header listener stops the title header from printing on this
				// section. The ensureSection call asks for one line more than the page has free.
				prn.prnPageHeaderListener = null;
				prn.ensureSection(prn.getFreeLines() + 1);
				s = String.format("%s %s", context.getString(R.string.prnTitleCashDoc), hdr.docNo);
				prn.setCPI(8);
				prn.setFontBold(true);
				prn.addLine(s);
				prn.setCPI(10);
				prn.setFontBold(false);
				prn.addSeparatorLine();

				// Pages narrower than 50 columns stack the vendor block above the customer block
				// instead of using two columns.
				boolean bNarrowPrint = (prn.pageTotColumns < 50);

				if (!bNarrowPrint)
				{
					// Left column width is half the page minus one, with a minimum of 1. Example:
					// 80 columns gives 39.
					j = Math.max(1, (prn.pageTotColumns - 1) / 2);
					prn.setFontBold(true);
					s = context.getString(R.string.prnVendor);
					if (!bWithoutAddr)
					{
						prn.addText(GM.LStr(j, s));
						s = context.getString(R.string.prnOdberatel);
					}
					prn.addLine(s);
					prn.setFontBold(false);

					s = String.format("%s %s", context.getString(R.string.prnStock), hdr.vendor.stock);
					if (!bWithoutAddr)
					{
						prn.addText(GM.LStr(j, s));
						s = accntCust.name;
					}
					prn.addLine(s);

					s = hdr.vendor.name;
					if (!bWithoutAddr)
					{
						prn.addText(GM.LStr(j, s));
						s = accntCust.name2;
					}
					prn.addLine(s);

					s = hdr.vendor.street;
					if (!bWithoutAddr)
					{
						prn.addText(GM.LStr(j, s));
						s = accntCust.street;
					}
					prn.addLine(s);

					s = String.format("%s %s", hdr.vendor.ZIP, hdr.vendor.city);
					if (!bWithoutAddr)
					{
						prn.addText(GM.LStr(j, s));
						s = String.format("%s %s", accntCust.ZIP, accntCust.city);
					}
					prn.addLine(s);

					prn.addCRLF(1);
					if (CoApp.forSK)
					{
						String dic = hdr.vendor.DIC.toUpperCase();
						if (dic.startsWith("SK"))
							dic = dic.substring(2);
						s = String.format("%-4.4s%-8.8s %4.4s%-15.15s", context.getString(R.string.prnICO), hdr.vendor.ICO, context.getString(R.string.prnDIC), dic);
						if (!bWithoutAddr)
						{
							prn.addText(GM.LStr(j, s));
							dic = accntCust.DIC.toUpperCase();
							if (dic.startsWith("SK"))
								dic = dic.substring(2);
							s = String.format("%-4.4s%-8.8s %4.4s%-15.15s", context.getString(R.string.prnICO), accntCust.ICO, context.getString(R.string.prnDIC), dic);
						}
						prn.addLine(s);

						s = String.format("%17.17s%-15.15s", context.getString(R.string.prnICDPH), hdr.vendor.DIC);
						if (!bWithoutAddr)
						{
							prn.addText(GM.LStr(j, s));
							s = String.format("%17.17s%-15.15s", context.getString(R.string.prnICDPH), accntCust.DIC);
						}
						prn.addLine(s);
					}
					else
					{
						s = String.format("%-4.4s%-8.8s %4.4s%-15.15s", context.getString(R.string.prnICO), hdr.vendor.ICO, context.getString(R.string.prnDIC), hdr.vendor.DIC);
						if (!bWithoutAddr)
						{
							prn.addText(GM.LStr(j, s));
							s = String.format("%-4.4s%-8.8s %4.4s%-15.15s", context.getString(R.string.prnICO), accntCust.ICO, context.getString(R.string.prnDIC), accntCust.DIC);
						}
						prn.addLine(s);
						prn.addCRLF(1);
					}

					s = String.format("%s %s", context.getString(R.string.prnTel), hdr.vendor.phone);
					if (bWithoutAddr)
					{
						prn.addLine(s);
					}
					else
					{
						prn.addText(GM.LStr(j, s));
						prn.setFontBold(true);
						prn.addLine(context.getString(R.string.prnAddrdeliv));
						prn.setFontBold(false);
					}

					s = String.format("%s %s", context.getString(R.string.prnFax), hdr.vendor.fax);
					if (!bWithoutAddr)
					{
						prn.addText(GM.LStr(j, s));
						s = hdr.customer.name;
					}
					prn.addLine(s);

					if (!bWithoutAddr)
					{
						s = String.format("%s%s", GM.LStr(j, ""), hdr.customer.name2);
						prn.addLine(s);

						s = String.format("%s%s", GM.LStr(j, ""), hdr.customer.street);
						prn.addLine(s);

						s = String.format("%s%s %s", GM.LStr(j, ""), hdr.customer.ZIP, hdr.customer.city);
						prn.addLine(s);
					}
				}
				else
				{
					prn.setFontBold(true);
					prn.addLine(context.getString(R.string.prnVendor));
					prn.setFontBold(false);
					prn.addLine(hdr.vendor.name);
					prn.addLine(hdr.vendor.street);
					s = String.format("%s %s", hdr.vendor.ZIP, hdr.vendor.city);
					prn.addLine(s);
					s = String.format("%s %s", context.getString(R.string.prnICO), hdr.vendor.ICO);
					prn.addLine(s);
					if (CoApp.forSK)
					{
						String dic = hdr.vendor.DIC.toUpperCase();
						if (dic.startsWith("SK"))
							dic = dic.substring(2);
						s = String.format("%s %s", context.getString(R.string.prnDIC), dic);
						prn.addLine(s);
						s = String.format("%s %s", context.getString(R.string.prnICDPH), hdr.vendor.DIC);
					}
					else
					{
						s = String.format("%s %s", context.getString(R.string.prnDIC), hdr.vendor.DIC);
					}
					prn.addLine(s);

					prn.addCRLF(1);
					prn.setFontBold(true);
					prn.addLine(context.getString(R.string.prnOdberatel));
					prn.setFontBold(false);
					prn.addLine(accntCust.name);
					prn.addLine(accntCust.street);
					s = String.format("%s %s", accntCust.ZIP, accntCust.city);
					prn.addLine(s);
					s = String.format("%s %s", context.getString(R.string.prnICO), accntCust.ICO);
					prn.addLine(s);
					s = String.format("%s %s", context.getString(R.string.prnDIC), accntCust.DIC);
					prn.addLine(s);
				}

				prn.addCRLF(1);
				s = String.format("%s %s", context.getString(R.string.prnDtCreate), GM.formatDate(hdr.dtCreate));
				prn.addLine(s);

				prn.addSeparatorLine();

				// The cash-register note is printed with the register logo after it on the same
				// line when CoApp.bPrnCashRegLogo is set.
				if (!TextUtils.isEmpty(CoApp.cashRegNote))
				{
					prn.addText(CoApp.cashRegNote);
					if (CoApp.bPrnCashRegLogo)
					{
						prn.addText(" ");
						prn.addRegCashLogo();
					}
					prn.addCRLF(1);
				}

				prn.addCRLF(2);
				// The amount-to-pay label is on the left, and the bold amount is right-aligned on
				// the same line, with an '=' underline of the same length below it.
				prn.addText(context.getString(R.string.prnToPay));
				s = GM.formatQty(hdr.totPrice);

				sb.setLength(0);
				for (i = 0; i < s.length(); i++)
					sb.append('=');

				prn.setFontBold(true);
				prn.addLineRight(s);
				prn.addLineRight(sb.toString());
				prn.setFontBold(false);

				if (CoApp.bDualCurrency)
				{
					s = String.format("%s %s %s %s:", context.getString(R.string.prnTblTotal), CoApp.strCurSym2, context.getString(R.string.prnWithCurr2Rate), GM.formatQty(CoApp.currRate, 4));
					prn.addText(s);
					prn.addLineRight(GM.formatQty(CoApp.getCurr2Price(hdr.totPrice)));
				}

				prn.addCRLF(5);
				s = String.format("%s .........................", context.getString(R.string.prnCashpreparedBy));
				prn.addLine(s);
			}

			prn.finishDoc();
			prn.printToDevice(context);
			prn.close();
		}
		catch (Exception e)
		{
			GM.ShowError(context, e, R.string.errPrint);
		}
		finally
		{
			if (c != null)
				c.close();
		}
	}

	/**
	 * Lists today's sold and available quantity per product. It counts the products, fills a
	 * buffer indexed by product id with sold sums from matching transactions, then walks the
	 * products with their store quantity in sort order. Products with both values 0 are skipped,
	 * and a total of the available quantity ends the list.
	 */
	public static void printStockView(Context context)
	{
		String s;
		double sklademQty, prodanoQty;
		int j, idProd, numProds = 0;
		int qtyInWorkMJ = 0;
		double totStoreQty;
		int curRec, recCnt;
		Cursor c = null;
		double[] arrProdBuf = null;
		boolean bNarrowPrint;

		try
		{
			gDocDT.setTimeInMillis(System.currentTimeMillis());
			gStrTitle = context.getString(R.string.prnTitleStockview);
			if (!initPrinter(context, null, onPrintStockHeader, null))
				return;

			s = String.format("%10.10s %10.10s", context.getString(R.string.prnTblSold), context.getString(R.string.prnTblAvail));
			// The name width is the page width minus the 21-character numeric pair and 17 for code
			// and spaces. Below 20 the narrow layout prints the name on its own line. Example: 80
			// columns gives 42; 48 columns gives 10, which is narrow.
			j = Math.max(1, prn.pageTotColumns - s.length() - 17);
			bNarrowPrint = (j < 20);
			if (bNarrowPrint)
			{

				prn.addLine(context.getString(R.string.prnTblProdName));
				j = Math.max(1, prn.pageTotColumns - s.length());
				prn.addText(GM.LStr(j, context.getString(R.string.prnTblProdNo)));
				prn.addLine(s);
			}
			else
			{
				s = String.format("%-15.15s %s %s", context.getString(R.string.prnTblProdNo), GM.LStr(j, context.getString(R.string.prnTblProdName)), s);
				prn.addLine(s);
			}
			prn.addSeparatorLine();

			c = DBase.db.rawQuery("SELECT COUNT(_id) FROM Product", null);
			if (c.moveToFirst())
				numProds = DBase.getInt(c, 0);
			c.close();

			if (numProds > 0)
			{
				// The buffer is indexed directly by product _id; ids outside 0..numProds-1 are
				// skipped when filling and read as 0 sold.
				arrProdBuf = new double[numProds];
				Arrays.fill(arrProdBuf, 0);
			}

			// Both bounds start as copies of the document time and go through GM.ensureDtFromTo
			// before being used as createDT limits.
			GregorianCalendar gcFrom = (GregorianCalendar) gDocDT.clone();
			GregorianCalendar gcTo = (GregorianCalendar) gcFrom.clone();
			GM.ensureDtFromTo(gcFrom, gcTo);

			//read sold
			s = String.format("SELECT prodID, SUM(qty) FROM TrnLine INNER JOIN TrnHdr "
					+ "ON (TrnLine.trnID = TrnHdr._id AND type <> %d AND stornoID = %d AND createDT>=%d AND createDT<=%d) "
					+ "GROUP BY (prodID)", DocType.Order, -1, DBase.dbTime(gcFrom), DBase.dbTime(gcTo));
			// The sold quantity is the sum of line qty per product over headers that are not
			// orders, have stornoID -1 and were created within the bounds.
			c = DBase.db.rawQuery(s, null);
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			{
				idProd = DBase.getInt(c, 0);
				if (idProd >= 0 && idProd < numProds)
					arrProdBuf[idProd] = DBase.getDouble(c, 1);
			}
			c.close();

			s = String.format("SELECT _id, signysID, name, Store.qty, qtyInWorkMJ FROM Product "
					+ "LEFT OUTER JOIN Store ON (Product._id = Store.prodID) ORDER BY %s", getSortColumn(CoApp.prnSortStock));
			c = DBase.db.rawQuery(s, null);

			totStoreQty = 0;
			recCnt = c.getCount();
			curRec = 0;
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext(), curRec++)
			{
				qtyInWorkMJ = DBase.getInt(c, "qtyInWorkMJ");
				if (qtyInWorkMJ == 0)
					qtyInWorkMJ = 1;

				idProd = DBase.getInt(c, "_id");
				if (idProd >= 0 && idProd < numProds)
					prodanoQty = GM.round(arrProdBuf[idProd] / qtyInWorkMJ, 4);
				else
					prodanoQty = 0;
				// The store quantity is divided by the work-unit factor (0 treated as 1) and
				// rounded to 4 decimals; the left join also returns products that have no store
				// row.
				sklademQty = GM.round(DBase.getDouble(c, "qty") / qtyInWorkMJ, 4);
				if (sklademQty != 0.0 || prodanoQty != 0.0)
				{
					totStoreQty += sklademQty;
					if (bNarrowPrint)
					{
						prn.addLine(DBase.getString(c, "name"));
						s = String.format("%s%10.10s %10.10s", GM.LStr(j, DBase.getString(c, "signysID")), GM.formatQty(prodanoQty), GM.formatQty(sklademQty));
						prn.addLine(s);
					}
					else
					{
						s = String.format("%-15.15s %s %10.10s %10.10s", DBase.getString(c, "signysID"), GM.LStr(j, DBase.getString(c, "name")), GM.formatQty(prodanoQty), GM.formatQty(sklademQty));
						// In the wide layout the last listed product asks ensureSection for 6
						// lines, the same count as the total, separator and page-count lines that
						// follow.
						if (curRec == recCnt - 1)
							prn.ensureSection(6);
						prn.addLine(s);
					}

				}
			}
			c.close();

			prn.addSeparatorLine();
			s = context.getString(R.string.prnTotal);
			prn.addText(s);
			s = GM.formatQty(totStoreQty);
			prn.addLineRight(s);
			prn.addCRLF(1);

			s = String.format("%s %d", context.getString(R.string.prnPageCnt), prn.curPage + 1);
			prn.addLine(s);

			prn.finishDoc();
			prn.printToDevice(context);
			prn.close();
		}
		catch (Exception e)
		{
			GM.ShowError(context, e, R.string.errPrint);
		}
		finally
		{
			if (c != null)
				c.close();
		}
	}

	/**
	 * Prints a stock load or unload document. The document's creation time and a load or unload
	 * title with its number feed the stock header. Lines follow in the stock sort order, each
	 * followed by a blank line. A pack total and a signature footer are pushed to the bottom of
	 * the last page.
	 */
	public static void printStockDoc(Context context, int docID)
	{
		String s;
		Cursor c = null;
		double prodPerQtyWorkMJ, prodQtyPack, totQty;
		int curRec, recCnt;
		StockDocHdr doc;

		try
		{
			doc = new StockDocHdr(docID);
			gDocDT.setTimeInMillis(doc.dtCreate.getTimeInMillis());

			gStrTitle = String.format("%s%s", context.getString(doc.type == DocType.StockUnload ? R.string.prnTitleUnload : R.string.prnTitleLoad), doc.docNo);
			if (!initPrinter(context, null, onPrintStockHeader, null))
				return;

			s = String.format("%-15.15s %11.11s  %s", context.getString(R.string.prnTblProdNo), context.getString(doc.type == DocType.StockUnload ? R.string.prnTblUnloaded : R.string.prnTblLoaded), context.getString(R.string.prnTblProdName));
			prn.addLine(s);
			prn.addSeparatorLine();

			//body
			totQty = 0;
			s = String.format("SELECT qty, Product.signysID, Product.name, Product.qtyInWorkMJ "
					+ "FROM StockMoveLine LEFT OUTER JOIN Product ON (Product._id = StockMoveLine.prodID) "
					+ "WHERE StockMoveLine.smoveID=%d ORDER BY %s", docID, getSortColumn(CoApp.prnSortStock));
			c = DBase.db.rawQuery(s, null);
			recCnt = c.getCount();
			curRec = 0;
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext(), curRec++)
			{
				//line
				prodPerQtyWorkMJ = DBase.getInt(c, "qtyInWorkMJ");
				if (prodPerQtyWorkMJ == 0)
					prodPerQtyWorkMJ = 1;
				// The quantity in packs is qty ÷ work-unit factor (0 counts as 1), rounded to 4
				// decimals. Example: qty 30 with factor 6 gives 5.
				prodQtyPack = GM.round(DBase.getDouble(c, "qty") / prodPerQtyWorkMJ, 4);
				totQty += prodQtyPack;
				s = String.format("%-15.15s %11.11s  %s", DBase.getString(c, "signysID"), GM.formatQty(prodQtyPack), DBase.getString(c, "name"));
				// The last line asks for 14 lines, other lines for 3; the closing block asks for
				// 12 after the loop.
				if (curRec == recCnt - 1)
					prn.ensureSection(14);
				else
					prn.ensureSection(3);
				prn.addLine(s);
				prn.addCRLF(1);
			}

			c.close();

			prn.ensureSection(12);
			prn.addSeparatorLine();
			s = String.format("%-15s %11.11s", context.getString(R.string.prnTotal), GM.formatQty(totQty));
			prn.addLine(s);

			prn.addCRLF(1);
			prn.addSeparatorLine('=');

			prn.addCRLF(2);
			// Fills the page so that six lines remain, exactly the page count, blank, date,
			// signature, blank and footer lines printed below.
			prn.addCRLF(prn.getFreeLines() - 6);

			s = String.format("%s %d", context.getString(R.string.prnPageCnt), prn.curPage + 1);
			prn.addLine(s);
			prn.addCRLF(1);
			s = String.format("%s %s", context.getString(R.string.prnDate), GM.formatDate(gDocDT));
			prn.addLine(s);
			prn.addLine(context.getString(R.string.prnSignatureSm));

			prn.addCRLF(1);
			s = String.format("%s%s", context.getString(doc.type == DocType.StockUnload ? R.string.prnFooterUnload : R.string.prnFooterLoad), doc.docNo);
			prn.addLineCenter(s);

			prn.finishDoc();
			prn.printToDevice(context);
			prn.close();

		}
		catch (Exception e)
		{
			GM.ShowError(context, e, R.string.errPrint);
		}
		finally
		{
			if (c != null)
				c.close();
		}
	}

	/**
	 * Prints a stock audit: expected against actual quantity per product, with the price and the
	 * value difference, then separate totals for excess and missing value and a signature footer.
	 */
	public static void printStockAudit(Context context, int auditID)
	{
		String s;
		Cursor c = null;
		int j;
		int qtyInWorkMJ;
		double prodAuditPrice;
		double totAuditExcPrice, totAuditMissPrice;
		double posExpQty, posActQty;
		double posPrice;
		int curRec, recCnt;
		StockAuditHdr audit;
		boolean bNarrowPrint = false;

		try
		{
			audit = new StockAuditHdr(auditID);
			// The header is constructed with the id and then load is called with the same id.
			audit.load(auditID);

			gDocDT.setTimeInMillis(audit.dtCreate.getTimeInMillis());
			switch (audit.type)
			{
				case DocType.AuditNormal:
					s = context.getString(R.string.prnTitleAuditNormal);
					break;
				case DocType.AuditUnload:
					s = context.getString(R.string.prnTitleAuditUnload);
					break;
				default:
					s = "";
					break;
			}
			gStrTitle = s + audit.docNo;
			if (!initPrinter(context, null, onPrintStockHeader, null))
				return;

			// The numeric header is 48 characters wide, so the product column is the page width
			// minus 49. Below 15 the narrow layout is used. Example: 80 columns gives 31.
			s = String.format("%8.8s %8.8s %8.8s %10.10s %10.10s", context.getString(R.string.prnTblExp), context.getString(R.string.prnTblActual), context.getString(R.string.prnTblPrice), context.getString(R.string.prnTblUnitDif), context.getString(R.string.prnTblPriceDif));
			j = prn.pageTotColumns - s.length() - 1;
			bNarrowPrint = (j < 15);
			if (bNarrowPrint)
			{
				s = String.format("%-15.15s %s", context.getString(R.string.prnTblProdNo), context.getString(R.string.prnTblProdName));
				prn.addLine(s);
				// Narrow layout: five right-aligned columns of width cols/5. The price and
				// price-difference columns share the remainder. Example: 42 columns gives 8, 8, 9,
				// 8, 9, which adds up to 42.
				j = Math.max(1, prn.pageTotColumns / 5);
				s = String.format("%s%s%s%s%s", GM.RStr(j, context.getString(R.string.prnTblExp)),
						GM.RStr(j, context.getString(R.string.prnTblActual)),
						GM.RStr((prn.pageTotColumns - j * 5) / 2 + j, context.getString(R.string.prnTblPrice)),
						GM.RStr(j, context.getString(R.string.prnTblUnitDif)),
						GM.RStr(prn.pageTotColumns - j * 5 + j - (prn.pageTotColumns - j * 5) / 2, context.getString(R.string.prnTblPriceDif)));
				prn.addLine(s);
			}
			else
			{
				prn.addCRLF(1);
				s = String.format("%s %s", GM.LStr(j, context.getString(R.string.prnTblProduct)), s);
				prn.addLine(s);
			}
			prn.addSeparatorLine();

			s = String.format("SELECT signysID, name, price, AuditLine.qtyExp, AuditLine.qtyAct, qtyInWorkMJ "
					+ "FROM Product INNER JOIN AuditLine ON (Product._id = AuditLine.prodID AND AuditLine.auditID=%d) "
					+ "ORDER BY %s", auditID, getSortColumn(CoApp.prnSortStock));
			c = DBase.db.rawQuery(s, null);

			totAuditExcPrice = 0;
			totAuditMissPrice = 0;
			recCnt = c.getCount();
			curRec = 0;
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext(), curRec++)
			{
				qtyInWorkMJ = DBase.getInt(c, "qtyInWorkMJ");
				if (qtyInWorkMJ == 0)
					qtyInWorkMJ = 1;

				//spocitam cenu zaznamu
				prodAuditPrice = DBase.getDouble(c, 2) * qtyInWorkMJ;

				posExpQty = GM.round(DBase.getDouble(c, 3) / qtyInWorkMJ, 4);
				posActQty = GM.round(DBase.getDouble(c, 4) / qtyInWorkMJ, 4);
				posPrice = prodAuditPrice * (posExpQty - posActQty);
				if (posPrice > 0)
					totAuditMissPrice += posPrice;
				else
					totAuditExcPrice -= posPrice;

				if (bNarrowPrint)
				{
					s = String.format("%-15.15s %s", DBase.getString(c, "signysID"), DBase.getString(c, "name"));
					prn.addLine(s);
					s = String.format("%s%s%s%s%s", GM.RStr(j, GM.formatQty(posExpQty)),
							GM.RStr(j, GM.formatQty(posActQty)),
							GM.RStr((prn.pageTotColumns - j * 5) / 2 + j, GM.formatQty(prodAuditPrice)),
							GM.RStr(j, GM.formatQty(posExpQty - posActQty)),
							GM.RStr(prn.pageTotColumns - j * 5 + j - (prn.pageTotColumns - j * 5) / 2, GM.formatQty(posPrice)));
					prn.addLine(s);
				}
				else
				{
					// The wide layout prints the name on its own line, then the code followed by
					// the five numeric columns.
					prn.addLine(DBase.getString(c, "name"));
					s = String.format("%s %8.8s %8.8s %8.8s %10.10s %10.10s",
							GM.LStr(j, DBase.getString(c, "signysID")),
							GM.formatQty(posExpQty),
							GM.formatQty(posActQty),
							GM.formatQty(prodAuditPrice),
							GM.formatQty(posExpQty - posActQty),
							GM.formatQty(posPrice));
					prn.addLine(s);
				}

				// Here ensureSection runs after each line: 11 lines after the last one and 3 after
				// the others.
				if (curRec == recCnt - 1)
					prn.ensureSection(11);
				else
					prn.ensureSection(3);
			}
			c.close();

			prn.addSeparatorLine();
			s = context.getString(R.string.prnTotExc);
			prn.addText(s);
			s = GM.formatQty(totAuditExcPrice);
			prn.addLineRight(s);
			s = context.getString(R.string.prnTotMiss);
			prn.addText(s);
			s = GM.formatQty(totAuditMissPrice);
			prn.addLineRight(s);

			prn.addSeparatorLine('=');
			prn.addCRLF(1);
			// As in the stock document, the page is filled so that the six footer lines below end
			// at the bottom.
			prn.addCRLF(prn.getFreeLines() - 6);
			s = String.format("%s %d", context.getString(R.string.prnPageCnt), prn.curPage + 1);
			prn.addLine(s);
			prn.addCRLF(1);
			s = String.format("%s %s", context.getString(R.string.prnDate), GM.formatDate(gDocDT));
			prn.addLine(s);
			prn.addLine(context.getString(R.string.prnSignature));

			prn.addCRLF(1);
			switch (audit.type)
			{
				case DocType.AuditNormal:
					s = context.getString(R.string.prnFooterAuditNormal);
					break;
				case DocType.AuditUnload:
					s = context.getString(R.string.prnFooterAuditUnload);
					break;
				default:
					s = "";
					break;
			}
			s = String.format("%s%s", s, audit.docNo);
			prn.addLineCenter(s);

			prn.finishDoc();
			prn.printToDevice(context);
			prn.close();

		}
		catch (Exception e)
		{
			GM.ShowError(context, e, R.string.errPrint);
		}
		finally
		{
			if (c != null)
				c.close();
		}
	}

}
