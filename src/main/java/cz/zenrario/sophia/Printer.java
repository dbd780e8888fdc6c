/*
 * Builds a printer job in memory as one byte stream for several printer command languages, then
 * hands the bytes to TaskPrint to send. startDoc must run first: it takes the SetupPrint
 * configuration, creates or clears the spooler and writes the init sequence, code page, pitch and
 * line spacing. The font setters and add methods then append command bytes and encoded text while
 * tracking curColumn, curLine and curPage. Whenever a line would cross the page limit,
 * ensureSection pads to the footer, runs the footer and header listeners and emits a form feed.
 * finishDoc appends the closing sequence, and printToDevice sends what has been gathered.
 */
package cz.zenrario.sophia;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;

public class Printer {
  /**
   * Active configuration; startDoc replaces it, and most methods read prnType, DPI, LPI, page and
   * margins from it without a null check.
   */
  private SetupPrint setup;
  /**
   * Buffer for the whole job; while it is null, the setters only update their fields and write
   * nothing.
   */
  private ByteArrayOutputStream spooler;
  /**
   * Encoder for text and line breaks, rebuilt by setFontCodePage; addText, addCRLF, addFF and
   * ensureSection need it to be set.
   */
  private CharsetEncoder encoder;
  /**
   * Callbacks that print page headers and footers; ensureSection calls them at page breaks, and
   * startDoc also calls the header once.
   */
  public PrinterListener prnPageHeaderListener, prnPageFooterListener;

  /**
   * Printable columns at the current pitch and printable lines per page; pageTotLines is 0 for
   * continuous paper.
   */
  public int pageTotColumns, pageTotLines;
  /**
   * Lines kept free at the bottom of each page for the footer; ensureSection treats this as 0 when
   * there is no footer listener.
   */
  public int curPage, footerLines;
  public int curColumn, curLine;

  private int fontCodePage;
  private double cpi;
  private boolean fontBold, fontItalic, fontUnderlined;
  /**
   * Set while the footer listener runs, so that the footer's own line feeds cannot start another
   * page break.
   */
  private boolean printingFooter = false;


  /**
   * reset() nulls setup, so the empty SetupPrint has to be assigned after it and not before.
   */
  public Printer() {
    prnPageHeaderListener = null;
    prnPageFooterListener = null;
    spooler = null;
    reset();
    setup = new SetupPrint();
  }


  public void close() throws IOException {
    if (spooler != null)
      spooler.close();
    spooler = null;
  }


  /**
   * Clears the buffer contents but keeps the stream, and nulls setup, so startDoc must supply a
   * configuration before any method that reads setup.
   */
  public void reset() {
    if (spooler != null)
      spooler.reset();
    setup = null;
    prnPageHeaderListener = null;
    prnPageFooterListener = null;
    footerLines = 0;
    pageTotColumns = 0;
    pageTotLines = 0;
    curPage = 0;
    curColumn = 0;
    curLine = 0;
    encoder = null;
    // Pitch goes back to 10 characters per inch.
    cpi = 10; // init font
    fontBold = false;
    fontItalic = false;
    fontUnderlined = false;
  }


  // page size 6 = continuous paper
  public boolean isContinuous() {
    return setup.page.size == PaperSize.CONTINUOUS;
  }


  /**
   * Returns how many lines are left before pageTotLines; continuous paper has no page end, so it
   * reports 0.
   */
  public int getFreeLines() {
    return setup.page.size == PaperSize.CONTINUOUS? 0: pageTotLines - curLine;
  }


  /**
   * Writes the line-spacing command for setup.LPI. A missing or non-positive LPI is first set to 6
   * lines per inch.
   */
  public void setLPI() {
    if (setup.LPI <= 0) setup.LPI = 6;
    if (spooler == null) return;

    switch (setup.prnType) {
      case PrinterType.ESCP_9pin:
      case PrinterType.ESCP:
      case PrinterType.ESCP2:
        // ESC 2 gives 1/6 inch, ESC 0 gives 1/8 inch, and otherwise ESC 3 n gives n/216 inch on
        // 9-pin printers or n/180 inch on the others. For example, LPI 4 on a 9-pin printer writes
        // ESC 3 54.
        spooler.write(27);
        if (setup.LPI == 6)
          spooler.write(50);
        else if (setup.LPI == 8)
          spooler.write(48);
        else {
          spooler.write(51);
          if (setup.prnType == PrinterType.ESCP_9pin)
            spooler.write((byte)(216/setup.LPI));
          else
            spooler.write((byte)(180/setup.LPI));
        }//if
        break;

      case PrinterType.ESCPOS:
        // ESC 3 n sets the spacing in dots, so n = DPI / LPI; for example, 203 DPI at 8 LPI gives
        // 25.
        spooler.write(27);
        if (setup.LPI == 6)
          spooler.write(50);
        else {
          spooler.write(51);
          spooler.write((byte) (setup.DPI/setup.LPI));
        }
        break;

      case PrinterType.PCL5:
        // Rounds LPI to a supported step and stores it back in setup. For example, 7 to 10 become
        // 8, 11 to 14 become 12, 15 to 20 become 16, 21 to 36 become 24, values above 48 become
        // 48, and 5 becomes 6.
        if (setup.LPI <= 0)
          setup.LPI = 6;
        else if (setup.LPI < 7) {
          if (setup.LPI == 5)
            setup.LPI = 6;
        } else if (setup.LPI < 11)
          setup.LPI = 8;
        else if (setup.LPI < 15)
          setup.LPI = 12;
        else if (setup.LPI < 21)
          setup.LPI = 16;
        else if (setup.LPI < 37)
          setup.LPI = 24;
        else if (setup.LPI > 48)
          setup.LPI = 48;
        addASCII(""+ setup.LPI +"");
        break;

      case PrinterType.CPCL:
        // CPCL line feed height in dots; for example, 203 DPI at 6 LPI gives 33.
        addASCII(String.format("! U1 SETLF %d\r\n", setup.DPI/setup.LPI));
        break;
    }//switch

  }


  /**
   * Lists the code pages a printer type can use. Entry 0 always comes first, and each candidate
   * follows only if Charset.forName accepts the name that getCodePageName gives it, so the list
   * depends on the charsets this runtime supports.
   */
  public static ArrayList<Integer> getAvailCodePage(int printerType)
  {
    ArrayList<Integer> arrAvailCP = new ArrayList<>();
    int[] arrHlp = null;

    // DEFAULT CODE
    arrAvailCP.add(0);

    switch (printerType)
    {
      case PrinterType.ESCP_9pin:
      case PrinterType.ESCP:
      case PrinterType.ESCP2:
        arrHlp = new int[] { 850,852,853,28591,28592 };
        break;

      case PrinterType.ESCPOS:
        arrHlp = new int[] { 850,852,858,1252,28592 };
        break;

      case PrinterType.PCL5:
        arrHlp = new int[] { 850,852,28591,28592 };
        break;

      case PrinterType.CPCL:
        arrHlp = new int[] { 850,28605 };
        break;

      case PrinterType.DPL:
        arrHlp = new int[] { 850,852,1250,1252,28591,28592 };
        break;

      case PrinterType.ZPL:
        arrHlp = new int[] { 850,1250,1252 };
        break;
    }

    if (arrHlp != null)
    {
      String s;

      for (int i = 0; i < arrHlp.length; i++)
      {
        try
        {
          s = getCodePageName(arrHlp[i]);
          // Only called for the exception it throws on an unknown or unsupported name; the
          // returned Charset is discarded.
          Charset.forName(s);
          arrAvailCP.add(arrHlp[i]);
        }
        catch (Exception ex) {
          // No encoder found
        }
      }//for
    }//if arrHlp != null

    return arrAvailCP;
  }


  /**
   * Maps a numeric code page to a Java charset name. 0 and 20127 give US-ASCII, 1250 to 1258 give
   * windows-N, and 28591 to 28605 give ISO-8859-(cp - 28590); for example, 28592 gives ISO-8859-2
   * and 28605 gives ISO-8859-15.
   */
  private static String getCodePageName(int cp) {
    return
            cp == 0     || cp == 20127? "US-ASCII":
            cp == 950?                  "":
      cp >= 1250 && cp <= 1258? String.format("windows-%d", cp):
      cp >= 28591 && cp <= 28605?  String.format("ISO-8859-%d", cp - 28590):
      String.format("", cp);
  }


  public CharsetEncoder getEncoder() {
    return encoder;
  }


  public int getFontCodePage() {
    return fontCodePage;
  }


  /**
   * Builds the text encoder and sends the printer's table-select command. The encoder is rebuilt
   * only when none exists or the code page changes, but the printer command is written on every
   * call once the spooler exists.
   */
  public void setFontCodePage(int value) {
    Charset chs;

    if (encoder == null || fontCodePage != value) {
      fontCodePage = value;
      try {
        chs = Charset.forName(getCodePageName(fontCodePage));
      }
      catch (Exception ex) {
        // When the charset cannot be resolved, the code page is recorded as 0, so addText will
        // strip diacritics and US-ASCII, or failing that the platform default, is used for
        // encoding.
        fontCodePage = 0;
        try {
          chs = Charset.forName("US-ASCII");
        }
        catch (Exception ex2) {
          chs = Charset.defaultCharset();
        }
      }
      encoder = chs.newEncoder(); // ENCODE STRING TO BYTE ARRAY
      // Characters missing from the charset are replaced and do not cause an encoding error.
      encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
    }//if

    if (spooler == null) return;

    switch (setup.prnType) {
      // ESC codepage
      case PrinterType.ESCP_9pin:
      case PrinterType.ESCP:
      case PrinterType.ESCP2:
        spooler.write(27);// ESC ( t : assign character table
        spooler.write(40);
        spooler.write(116);
        // ESC ( t takes 3 parameter bytes: table slot 1, and then the two bytes that identify the
        // table, which the switch below writes.
        spooler.write(3);
        spooler.write(0);
        spooler.write(1);
        switch (fontCodePage)
        {
          case 850: // Multilingual (Latin-1)
            spooler.write(3);
            spooler.write(0);
            break;

          case 852: // Slavic (Latin-2)
            spooler.write(10);
            spooler.write(0);
            break;

          case 853: // (Latin-3, Maltese)
            spooler.write(5);
            spooler.write(0);
            break;

          case 855: // (Cyrillic, Russian)
            spooler.write(6);
            spooler.write(0);
            break;

          case 869: // (Greek)
            spooler.write(15);
            spooler.write(0);
            break;

          case 28591: // ....Latin-1
            spooler.write(29);
            spooler.write(16);
            break;

          case 28592: // ....Latin-2
            spooler.write(127);
            spooler.write(2);
            break;

          case 28597:
            spooler.write(29);
            spooler.write(7);
            break;

          // Any code page not listed here falls into this branch, including 0.
          default:
            spooler.write(1);
            spooler.write(0);
            break;
        }//switch
        spooler.write(27);// ESC t : select character table
        spooler.write(116);
        spooler.write(1);
        break;


      case PrinterType.ESCPOS:
        // ESC t n selects character table n; code pages not listed here select table 0.
        spooler.write(27);
        spooler.write(116);
        switch (fontCodePage)
        {
          case 850:
            spooler.write(2);
            break;

          case 852:
            spooler.write(18);
            break;

          case 858:
            spooler.write(19);
            break;

          case 866:
            spooler.write(17);
            break;

          case 1252:
            spooler.write(16);
            break;

          case 28592:
            spooler.write(16);
            break;

          default:
            spooler.write(0);
            break;
        }
        break;


      case PrinterType.PCL5: {
        spooler.write(27);// ESC

        spooler.write(40);
        String s;
        switch (fontCodePage)
        {
          case 850: //CP850
            s = "";
            break;

          case 852: //CP852
            s = "";
            break;

          case 28591: // ...latin-1
            s = "";
            break;

          case 28592: // ...latin-2
            s = "";
            break;

          default:
            s = "";
            break;
        }//switch
        addASCII(s);
        break;
      }


      case PrinterType.CPCL:
        StringBuilder sb = new StringBuilder(100);
        sb.append("! U1 COUNTRY ");
        switch (fontCodePage) {
          case 850:
            sb.append("");
            break;
          case 28605:
            sb.append("LATIN9");
            break;
          default:
            sb.append("");
            break;
        }
        sb.append("\r\n");
        addASCII(sb);
        break;


      case PrinterType.DPL:
        // Each code page writes two letter bytes after the 'S'; unlisted code pages use the
        // default pair.
        spooler.write(13);
        spooler.write(2);
        spooler.write(83); // S

        switch (fontCodePage) {
          case 437: // PC437
            spooler.write(80);
            spooler.write(67);
            break;

          case 852: // PC852
            spooler.write(80);
            spooler.write(69);
            break;

          case 1250: // Win1250
            spooler.write(87);
            spooler.write(49);
            break;

          case 1252: // Win1252
            spooler.write(87);
            spooler.write(69);
            break;

          case 28591: // ....Latin-1
            spooler.write(69);
            spooler.write(49);
            break;

          case 28592: // ....Latin-2
            spooler.write(69);
            spooler.write(50);
            break;

          default:
            spooler.write(80);
            spooler.write(77);
            break;
        }
        break;


      case PrinterType.ZPL:
        StringBuilder sb2 = new StringBuilder(100);
        sb2.append("");

        switch (fontCodePage) {
          case 1250: //Win1250
            sb2.append("31");
            break;
          case 1252: //Win1252
            sb2.append("27");
            break;
          default:
            sb2.append("13");
            break;
        }

        sb2.append("\r\n");
        addASCII(sb2);
        break;
    }//switch

  }


  /**
   * Sets bold, italic, underline and pitch together. It rounds the pitch to what the printer
   * supports, writes one combined command, and recomputes pageTotColumns from the pitch it ends
   * with.
   */
  public void fontModify(boolean bold, boolean italic, boolean underlined, double cpiValue)
  {

    cpi= cpiValue;
    fontBold= bold;
    fontItalic= italic;
    fontUnderlined= underlined;
    // Column count is set here first, so it is current even when no spooler exists; width and
    // margins act in inches times characters per inch.
    pageTotColumns= (int) (cpi * (setup.page.width-setup.marginLeft-setup.marginRight));

    if (spooler == null) return;

    switch (setup.prnType)
    {
      case PrinterType.ESCP_9pin:
      case PrinterType.ESCP:
      case PrinterType.ESCP2:
        // ESC ! n packs the attributes into bits: 8 bold, 64 italic, 128 underline, 32 double
        // width, 1 for 12 cpi and 4 for condensed. For example, bold and underline at a requested
        // 8 cpi become 10 cpi with n = 136. When all three styles are set the sum overflows the
        // byte to -56, but write(int) sends the same low 8 bits.
        byte b= 0;

        if (fontBold == true) b= 8;
        if (fontItalic == true) b+= 64;
        if (fontUnderlined == true) b+= 128;

        if (cpi < 6)
        { // CPI 5
          cpi = 5;
          b+= 32;
        }
        else if (cpi < 7)
        { // CPI 6
          cpi = 6;
          b+= 1;
          b+= 32;
        }
        else if (cpi < 11) // default CPI 10
          cpi = 10;
        else if (cpi < 13)
        { // CPI 12
          cpi = 12;
          b+= 1;
        }
        else if (cpi < 18)
        { // CPI 17.14
          cpi = 17.14;
          b+= 4;
        }
        else
        { // CPI 20
          cpi = 20;
          b+= 5;
        }

        spooler.write(27);
        spooler.write(33);
        spooler.write(b);
        break;


      case PrinterType.ESCPOS:
        int dotsPerChar;

        // Character width in dots at the requested pitch picks the font. A cpiValue below 1
        // truncates to 0 and makes this division throw. For example, at 203 DPI a request of 16
        // gives 12 dots, which selects the normal font at cpi = 203/12 = 16.
        dotsPerChar= setup.DPI / (int)cpiValue;
        b= 0;
        if (dotsPerChar <= 10)
        {
          b= 1;
          // Integer division happens before widening to double, so cpi becomes a whole number.
          cpi = setup.DPI/9;
        }
        else if (dotsPerChar <= 21)
        {
          cpi = setup.DPI/12;
        }
        else
        {
          b= 32;
          cpi = setup.DPI/24;
        }

        if (fontBold == true) b+= 8;
        if (fontUnderlined == true) b+= 128;

        spooler.write(27);
        spooler.write(33);
        spooler.write(b);
        break;


      case PrinterType.PCL5:
        addASCII("" + (int)cpi
          +""+ (fontBold? "3": "0")
          +""+ (fontItalic? "1": "0")
          +""+ ""
          +""+ (fontUnderlined? "": "@"));
        break;


      case PrinterType.CPCL:
        // CPCL has no italic or underline here, so they are cleared and the work goes to
        // setFontBold and setCPI, which write their own commands.
        fontUnderlined= false;
        fontItalic= false;
        setFontBold(bold);
        setCPI(cpi);
        break;



    }//switch
    // Recomputed with the rounded pitch. At 15 cpi or more one column is taken off; for example, 7
    // inches at 17.14 cpi gives 119 and then 118.
    pageTotColumns= (int)(cpi * (setup.page.width-setup.marginLeft-setup.marginRight));
    if (cpi >= 15) pageTotColumns--;
  }


  public double getCPI() {
    return cpi;
  }


  /**
   * Clamps the pitch to 1..20 and applies it. For ESC/P and ESC/POS it delegates to fontModify so
   * that the pitch is rounded there, and the last line here then takes one column off the final
   * pitch for every type.
   */
  public void setCPI(double value) {
    cpi = value;

    if (cpi < 1) cpi= 1;
    if (cpi > 20) cpi= 20;
    pageTotColumns= (int) (cpi * (setup.page.width-setup.marginLeft-setup.marginRight)) - 1;
    if (spooler == null) return;

    switch (setup.prnType) {
      case PrinterType.ESCP_9pin:
      case PrinterType.ESCP:
      case PrinterType.ESCP2:
      case PrinterType.ESCPOS:
        fontModify(fontBold, fontItalic, fontUnderlined, cpi);
        break;

      case PrinterType.PCL5:
        addASCII("" + (int) cpi + "");
        break;

      case PrinterType.CPCL:
        // CPCL ignores the requested value: the pitch is fixed at DPI/12 to match the fixed font
        // that the command selects.
        cpi = setup.DPI/12;
        addASCII("! U1 SETLP 7 0 16\r\n");
        break;
    }

    pageTotColumns= (int) (cpi * (setup.page.width-setup.marginLeft-setup.marginRight)) - 1;
  }


  public boolean isFontBold() {
    return fontBold;
  }


  /**
   * Switches bold with ESC E / ESC F on ESC/P, ESC E n on ESC/POS, or a SETBOLD command on CPCL;
   * types without a bold command keep the flag false.
   */
  public void setFontBold(boolean value) {
    fontBold = value;
    if (spooler == null) return;

    switch (setup.prnType) {
      case PrinterType.ESCP_9pin:
      case PrinterType.ESCP:
      case PrinterType.ESCP2:
        spooler.write(27);
        spooler.write((byte) (fontBold? 69: 70));
        break;

      case PrinterType.ESCPOS:
        spooler.write(27);
        spooler.write(69);
        spooler.write(fontBold? 1: 0);
        break;

      case PrinterType.PCL5:
        addASCII("" + (fontBold? "3": "0") +"" );
        break;

      case PrinterType.CPCL:
        StringBuilder sb = new StringBuilder(30);
        sb.append("! U1 SETBOLD ");
        sb.append(fontBold==true?"2":"0");
        sb.append("\r\n");
        addASCII(sb);
        break;

      default:
        fontBold = false;
        break;
    }//switch
  }





  public boolean isFontItalic() {
    return fontItalic;
  }


  public void setFontItalic(boolean value) {
    fontItalic= value;
    if (spooler == null) return;

    switch (setup.prnType) {
      case PrinterType.ESCP_9pin:
      case PrinterType.ESCP:
      case PrinterType.ESCP2:
        spooler.write(27);
        // ESC 4 turns italic on and ESC 5 turns it off; types not handled here keep the flag
        // false.
        spooler.write((byte)(fontItalic? 52: 53));
        break;

      case PrinterType.PCL5:
        addASCII("" + (fontItalic? "1": "0") +"" );
        break;

      default:
        fontItalic = false;
        break;
    }//switch
  }


  public boolean isFontUnderlined() {
    return fontUnderlined;
  }


  public void setFontUnderlined(boolean value) {
    fontUnderlined = value;
    if (spooler == null) return;

    switch (setup.prnType) {
      case PrinterType.ESCP_9pin:
      case PrinterType.ESCP:
      case PrinterType.ESCP2:
      case PrinterType.ESCPOS:
        // ESC - n with n = 1 or 0 turns underline on or off on both the ESC/P and ESC/POS
        // families.
        spooler.write(27);
        spooler.write(45);
        spooler.write(fontUnderlined? 1: 0);
        break;

      case PrinterType.PCL5:
        addASCII("" + (fontUnderlined? "" : "@") +"" );
        break;

      default:
        fontUnderlined = false;
        break;
    }//switch
  }


  public void startDoc(SetupPrint cfg) throws Exception {
    startDoc(cfg, null, null);
  }


  public void startDoc(SetupPrint cfg, PrinterListener pageHeaderListener) throws Exception {
    startDoc(cfg, pageHeaderListener, null);
  }


  /**
   * Starts a new job. It throws when no printer type is chosen, validates DPI and LPI in the
   * configuration object itself, computes the page size in lines, writes the type-specific init
   * sequence and finally prints the first header.
   */
  public void startDoc(SetupPrint cfg, PrinterListener pageHeaderListener, PrinterListener pageFooterListener) throws Exception {
    int n;

    if (cfg == null || cfg.prnType == PrinterType.NONE) throw new Exception("No printer selected!");

    if (spooler == null) spooler = new ByteArrayOutputStream();
    // Reusing the buffer keeps its capacity but drops any bytes left from an earlier job.
    spooler.reset();
    setup = cfg;

    prnPageHeaderListener = pageHeaderListener;
    prnPageFooterListener = pageFooterListener;

    // DEFAULT DPI
    if (setup.DPI <= 0 || setup.DPI >= 355) setup.DPI = 203;

    // USER defined LPI
    if (setup.LPI < 1) setup.LPI = 1;
    if (setup.LPI > 48) setup.LPI = 48;

    if (setup.page.size == PaperSize.CONTINUOUS)
      pageTotLines = 0;
    else
      pageTotLines = (int)(setup.LPI * (setup.page.height -setup.marginTop -setup.marginBottom));
    // The counters are reset before the init commands, because the setters and the header listener
    // below update them.
    curPage = 0;
    curColumn = 0;
    curLine = 0;

    switch (setup.prnType) {
      case PrinterType.ESCP_9pin:
      case PrinterType.ESCP:
      case PrinterType.ESCP2:
        // Init printer: ESC @
        spooler.write(27);
        // ESC @ resets the printer first, so the settings that follow are not undone by it.
        spooler.write(64);
        setFontCodePage(setup.codePage);
        setCPI(10);
        setLPI();
        // The height is capped only after pageTotLines is computed, so the cap affects the page
        // length bytes written below but not the line count.
        if (setup.page.height > 22) setup.page.height= 22;

        spooler.write(27);
        spooler.write(108);
        // ESC l and ESC Q set the left and right margins as columns at 10 cpi, so inches are
        // multiplied by 10.
        spooler.write(  (byte)(10*setup.marginLeft));//left margin
        spooler.write(27);
        spooler.write(81);
        spooler.write(  (byte)(10*(setup.page.width-setup.marginRight))); //right margin

        if (setup.prnType == PrinterType.ESCP2)
        {
          // ESC ( U sets the unit to 1/360 inch, which the page length and print area values below
          // are counted in.
          spooler.write(27);
          spooler.write(40);
          spooler.write(85);
          spooler.write(1);
          spooler.write(0); // variable measuring unit
          spooler.write(10); // 360 dpi

          // custom page length
          spooler.write(27);
          spooler.write(40);
          spooler.write(67);
          spooler.write(2);
          spooler.write(0);
          // Low byte then high byte; for example, an 11-inch page is 3960 units, written as 120
          // and 15.
          spooler.write((byte)((int)(360*setup.page.height)%256)); // Lf
          spooler.write((byte)((int)(360*setup.page.height/256))); // Hf

          // print area
          spooler.write(27);
          spooler.write(40);
          spooler.write(99);
          spooler.write(4);
          spooler.write(0);
          n= (int)(360*setup.marginTop);
          spooler.write((byte)(n%256)); // Lf
          spooler.write((byte)(n/256)); // Hf
          n= (int)(360*setup.page.height);
          spooler.write((byte)(n % 256)); // + page.height
          spooler.write((byte)(n / 256));

        } else
        {
          // ESC J n feeds n/216 inch on 9-pin printers or n/180 inch on the others, but n fits in
          // one byte. For example, a 2-inch margin on a 9-pin printer is 432 units, fed as 255 and
          // then 177.
          n=(int)(setup.marginTop *(setup.prnType == PrinterType.ESCP_9pin? 216: 180));
          if (n > 0)
          {
            // feed the top margin in steps of at most 255 units
            while (n > 255)
            {
              spooler.write(27);
              spooler.write(74);
              spooler.write(255);
              n-= 255;
            }
            if (n > 0)
            {
              spooler.write(27);
              spooler.write(74);
              spooler.write(n);
            }
          }
          spooler.write(27);
          spooler.write(67);
          // ESC C n sets the page length in lines.
          spooler.write((byte)(setup.page.height * setup.LPI));
        }


        if (setup.prnType == PrinterType.ESCP2 && setup.LPI != 6)
        {
          n = 144 / (setup.LPI + 1); // LPI
          spooler.write(27);
          spooler.write(88);
          spooler.write(0);
          spooler.write((byte)(n%256));
          spooler.write((byte)(n/256));
        }

        if (setup.prnType == PrinterType.ESCP_9pin)
        {
          // ESC & 0 43 44 defines downloaded characters for codes 43 and 44. Each definition is an
          // attribute byte followed by 11 column bytes, and addRegCashLogo later prints them.
          spooler.write(27);
          spooler.write(120);
          spooler.write(0);
          spooler.write(27);
          spooler.write(53);
          spooler.write(27);
          spooler.write(38); // downloaded characters
          spooler.write(0);
          spooler.write(43);
          spooler.write(44);

          int[] chGLhf = {
            0,255,255,0,  0,112,112,0,  0,255,255 };

          int[] chDLhf = {
            0,  0,144,144,144,128,128,0,  0,  0,  0};

          // downloaded character definitions
          spooler.write(154);
          for (int chDef : chGLhf) {
            spooler.write(chDef);
          }

          spooler.write(166);
          for (int chDef : chDLhf) {
            spooler.write(chDef);
          }
        }
        break;


      case PrinterType.ESCPOS:
        spooler.write(27);
        spooler.write(64); // init
        setFontCodePage(setup.codePage);
        // Pitch is DPI/12, so fontModify starts from the normal font for this resolution.
        setCPI(setup.DPI / 12);
        setLPI();
        spooler.write(29);
        spooler.write(80);
        spooler.write(setup.DPI); // DPI
        spooler.write(setup.DPI); // DPI

        // GS L sets the left margin in dots, low byte first; for example, 203 DPI and 0.25 inch
        // give 50, written as 50 and 0.
        n= (int)(setup.DPI * setup.marginLeft);
        spooler.write(29);
        spooler.write(76);
        spooler.write(n % 256);
        spooler.write(n / 256); // LL|LH

        // GS W sets the printable width in dots, with 10 dots added to the width between the
        // margins.
        n= (int)(setup.DPI * (
          setup.page.width-setup.marginLeft-setup.marginRight)) + 10;
        spooler.write(29);
        spooler.write(87);
        spooler.write(n % 256);
        spooler.write(n / 256); // WL|WH
        break;


      case PrinterType.PCL5:
        addASCII("");
        setFontCodePage(setup.codePage);
        setCPI(10);
        setLPI();

        StringBuilder sb = new StringBuilder(100);
        sb.append("");
        switch (setup.page.size) {
          case PaperSize.EXECUTIVE:
            sb.append("1");
            break;
          case PaperSize.LETTER:
            sb.append("2");
            break;
          case PaperSize.LEGAL:
            sb.append("3");
            break;
          case PaperSize.LEDGER:
            sb.append("6");
            break;
          case PaperSize.A5:
            sb.append("25");
            break;
          case PaperSize.CONTINUOUS:
          case PaperSize.CUSTOM:
            sb.append("101");
            break;
          default:
            // Any unlisted paper size is stored back into the configuration as A4.
            setup.page.size = PaperSize.A4;
            sb.append("26");
            break;
        }
        sb.append('a');
        sb.append((int)(setup.marginTop * setup.LPI));
        sb.append("");
        // Continuous paper gets a fixed length of 80; cut sheets get pageTotLines + 1.
        if (setup.page.size == PaperSize.CONTINUOUS) sb.append(80);
        else sb.append(pageTotLines + 1);
        sb.append('F');
        addASCII(sb);
        addASCII("");
        sb.setLength(0);
        sb.append("");
        // The left margin is counted in columns at the pitch that setCPI just set.
        sb.append((int)(setup.marginLeft * cpi));
        sb.append('L');
        addASCII(sb);
        break;


      case PrinterType.CPCL:
        StringBuilder sb2 = new StringBuilder(200);
        sb2.append("");
        sb2.append(String.format("",
          (int)(((setup.page.width-setup.marginLeft-setup.marginRight) * setup.DPI))));
        sb2.append("! U1 SETSP 0\r\n");
        if (setup.page.size != PaperSize.CONTINUOUS) {
          // Only cut sheets get the SETFF command, with page height and top margin converted to
          // dots.
          sb2.append(String.format("! U1 SETFF %d %d\r\n",
            (int) (setup.page.height * setup.DPI), (int) (setup.marginTop * setup.DPI)));
        }
        addASCII(sb2);
        setFontCodePage(setup.codePage);
        setCPI(setup.DPI/ 12);
        break;


      case PrinterType.DPL:
        setFontCodePage(setup.codePage);
        setCPI(10);

        StringBuilder sb3 = new StringBuilder(512);
        sb3.append("");
        if (setup.page.size == PaperSize.CONTINUOUS) {
          sb3.append("");
        }
        else {
          sb3.append(String.format("",
            (int) (setup.page.height * 250)));
        }

        addASCII(sb3);
        break;


      case PrinterType.ZPL: {
        StringBuilder sb4 = new StringBuilder(100);
        sb4.append("");

        if (setup.page.size == PaperSize.CONTINUOUS) {
          sb4.append("");
        } else {
          sb4.append("");
        }

        addASCII(sb4);

        setFontCodePage(setup.codePage);
        setCPI(10);
        break;
      }
    }//switch

    // The header is called last, so its output comes after all init commands.
    if (prnPageHeaderListener != null)
      prnPageHeaderListener.onPrint(this);
  }


  /**
   * Closes the job by writing the per-type ending commands. It does not print a footer for the
   * last page.
   */
  public void finishDoc() throws IOException {
    if (spooler == null) return;

    switch (setup.prnType) {
      // ESC code
      case PrinterType.ESCP_9pin:
      case PrinterType.ESCP:
      case PrinterType.ESCP2:
        if (setup.prnType != PrinterType.ESCP2) {
          if (setup.marginTop > 0) {
            spooler.write(27);
            spooler.write(67);
            // ESC C is rewritten to the lines left on the page; for example, an 11-inch page with
            // a 1-inch top margin at 6 LPI and curLine 20 gives 40.
            spooler.write((byte) ((setup.page.height - setup.marginTop)*setup.LPI - curLine));
          }
        }
        spooler.write(12); // FF
        spooler.write(27);
        spooler.write(64); // PRINTER reset
        break;

      case PrinterType.ESCPOS:
        // Six blank lines are fed before the full cut (GS V 0) and the ESC @ reset.
        addCRLF(6); // move range behind teared edge
        spooler.write(29); // GS
        spooler.write('V');
        spooler.write(0); // A=full cut
        spooler.write(27); // ESC
        spooler.write(64); // PRINTER reset
        break;

      case PrinterType.PCL5:
        addASCII("");
        break;

      case PrinterType.CPCL:
        addCRLF(2); // move range behind teared edge
        break;
    }//switch

  }


  public void ensureSection(int sectionLen) throws IOException {
    if (setup.page.size == PaperSize.CONTINUOUS || setup.prnType == PrinterType.DPL
      || setup.prnType == PrinterType.ZPL || printingFooter)
      return;

    if (prnPageFooterListener == null) footerLines= 0;
    if (curLine + sectionLen + footerLines > pageTotLines) {
      if (prnPageFooterListener != null) {
        // The padding lines are written straight to the spooler and do not go through addCRLF, so
        // they cannot call this method again.
        byte[] buf = encoder.encode(CharBuffer.wrap("\r\n")).array();
        for (int i = pageTotLines - curLine - footerLines; i > 0; i--) {
          spooler.write(buf);
          curLine++;
        }
        // The flag stays set while the footer listener's own addCRLF calls run, so their
        // ensureSection calls return at once and cannot break the page again.
        printingFooter = true; // the footer's own lines break no page
        prnPageFooterListener.onPrint(this);
        printingFooter = false;
      }
      // addFF sets curLine back to 0 before the header runs, so the header's lines fit on the new
      // page.
      addFF();
      if (prnPageHeaderListener != null)
        prnPageHeaderListener.onPrint(this);
    }
  }


  /**
   * Prints, in bold, the two characters defined in startDoc, switching with ESC % to the
   * downloaded set and back to the internal set. It writes only on 9-pin ESC/P.
   */
  public void addRegCashLogo() {
    if (spooler == null) return;

    switch (setup.prnType) {
      case PrinterType.ESCP_9pin:
        setFontBold(true);

        spooler.write(27);
        spooler.write(37);  // ECS %
        spooler.write(1);   // downloaded font
        spooler.write(43);  // '+'
        spooler.write(44);  // ','

        spooler.write(27);
        spooler.write(37);
        spooler.write(0);   // internal font
        setFontBold(false);
        break;
    }//switch
  }


  /**
   * Writes count line breaks. ensureSection(1) runs before each line is counted, so a page break
   * comes before the line that would overflow. Nothing is written for DPL, ZPL or a count below 1.
   */
  public void addCRLF(int count) throws IOException
  {
    if (spooler == null || setup.prnType == PrinterType.DPL || setup.prnType == PrinterType.ZPL ||
      count < 1) return;

    byte[] buf = encoder.encode(CharBuffer.wrap("\r\n")).array();
    while (count > 0) {
      ensureSection(1);
      curLine++;
      spooler.write(buf);
      count--;
    }
    // The column goes back to the start only once, after all the line breaks.
    curColumn = 0;
  }


  public void addFF() throws IOException
  {
    // Continuous paper and ZPL get no form feed, so curPage does not advance for them.
    if (spooler == null || setup.page.size == PaperSize.CONTINUOUS || setup.prnType == PrinterType.ZPL)
      return;

    String s;

    if (setup.prnType == PrinterType.DPL)
      s = "/";
    else
      s = "\r\f";

    byte[] buf = encoder.encode(CharBuffer.wrap(s)).array();
    spooler.write(buf);
    curColumn = 0;
    curLine = 0;
    curPage++;
  }


  /**
   * Appends raw bytes without changing curColumn or curLine. Nothing is written when dataLen is
   * larger than the array.
   */
  public void addBytes(byte[] data, int dataLen)
  {
    if (spooler == null || data == null || data.length < dataLen) return;
    spooler.write(data, 0, dataLen);
  }


  /**
   * Writes the low 8 bits of each char without the encoder; used for command strings, where the
   * characters fit in one byte.
   */
  private void addASCII(String s) {
    final int n= s.length();
    for (int i=0; i < n; i++)
      spooler.write((byte)(s.charAt(i) & 0xff));
  }


  private void addASCII(StringBuilder sb) {
    final int n= sb.length();
    for (int i=0; i < n; i++)
      spooler.write((byte)(sb.charAt(i) & 0xff));
  }


  /**
   * Writes as much of txt as fits in the rest of the line; text past the last column is dropped.
   * For example, with 40 columns and curColumn 35, "Hello world" becomes "Hello".
   */
  public void addText(String txt) throws IOException
  {
    int cnt;

    if (spooler == null || txt == null || setup.prnType == PrinterType.DPL ||
      setup.prnType == PrinterType.ZPL) return;

    cnt= Math.min(txt.length(), pageTotColumns - curColumn);
    if (cnt < 1) return;
    ensureSection(1);
    // With code page 0, the text goes through GM.removeDiacritics before it is encoded.
    if (fontCodePage == 0) txt = GM.removeDiacritics(txt);
    byte[] buf = encoder.encode(CharBuffer.wrap(txt.subSequence(0, cnt))).array();
    if (buf != null && buf.length > 0)
    {
      spooler.write(buf);
      // The column advances by characters, not by encoded bytes.
      curColumn += cnt;
    }//if

    if (curColumn >= pageTotColumns) curColumn= pageTotColumns;
  }


  public void addLine(String txt) throws IOException
  {
    addText(txt);
    addCRLF(1);
  }


  /**
   * Starts a new line when needed, then writes spaces so the text is centred. For example, "Total"
   * on 40 columns gets (40 - 5) / 2 = 17 spaces.
   */
  public void addLineCenter(String txt) throws IOException
  {
    if (spooler == null || txt == null || setup.prnType == PrinterType.DPL || setup.prnType == PrinterType.ZPL)
      return;

    if (curColumn != 0) addCRLF(1);
    ensureSection(1);

    int cnt= Math.min(txt.length(), pageTotColumns);
    cnt= (pageTotColumns - cnt) / 2;

    // The padding goes straight to the spooler and is not added to curColumn, so addText still
    // allows the full line width after it.
    for (int i=0; i < cnt; i++) spooler.write(' ');
    addLine(txt);
  }


  /**
   * Right-aligns txt so that it ends at the last column. txt must not be null, because its length
   * is read without a check. For example, at curColumn 10 of 40, "123.45" gets 24 leading spaces.
   */
  public void addLineRight(String txt) throws IOException
  {
    int cnt;

    if (spooler == null || setup.prnType == PrinterType.DPL || setup.prnType == PrinterType.ZPL) return;
    ensureSection(1);

    if (curColumn >= pageTotColumns) txt = "";
    else if (txt.length() > (pageTotColumns - curColumn)) {
      txt = txt.substring(0, pageTotColumns - curColumn);
    }

    cnt= Math.min(txt.length(), pageTotColumns - curColumn);
    cnt= pageTotColumns - curColumn - cnt;

    for (int i=0; i < cnt; i++) spooler.write(' ');
    addLine(txt);
  }


  public void addSeparatorLine() throws IOException
  {
    addSeparatorLine('-');
  }


  public void addSeparatorLine(char c) throws IOException
  {
    if (spooler == null || setup.prnType == PrinterType.DPL || setup.prnType == PrinterType.ZPL)
      return;

    if (curColumn != 0) addCRLF(1);
    ensureSection(1);
    // Writes pageTotColumns copies of c as single bytes, without the encoder.
    for (int i=0; i < pageTotColumns; i++) spooler.write(c);
    addCRLF(1);
  }


  public void printToDevice(Context context) {
    if (spooler == null || spooler.size() < 1) {
      GM.ShowError(context, "Internal ERROR: nothing to print!");
      return;
    }

    // toByteArray passes TaskPrint a copy of the buffer, so later writes to the spooler do not
    // change what is sent.
    TaskPrint comm = new TaskPrint(context, setup, spooler.toByteArray());
    comm.execute();
  }


  /**
   * Callback that ensureSection and startDoc run at page edges; it gets this printer to write
   * header or footer lines, and it may throw IOException.
   */
  public interface PrinterListener {
    void onPrint(Printer printDoc) throws IOException;
  }
}
