/*
 * Static helpers for a business app: number rounding in several modes, price net-of-VAT
 * calculation, locale-aware quantity formatting and parsing, date and time text, fixed-width
 * padding, list-string editing, word wrapping, diacritic stripping, and standard Android alert
 * dialogs. Formatting and padding go through two shared static objects, qtyFormat and sbHlp, which
 * each method reconfigures or clears before use. The dialog helpers chain through overloads that
 * turn resource IDs and exceptions into message text before one builder call shows the dialog.
 */
package cz.zenrario.sophia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Every member is static and there are no instances; the static fields below are shared by all
 * callers.
 */
public class GM {
    /**
     * Shared by formatQty, parseQty and setDecimalSeparator, so a separator change affects both
     * formatting and parsing from then on.
     */
    private static DecimalFormat qtyFormat = new DecimalFormat();
    /**
     * Filled once in the static block from the default-locale symbols of qtyFormat;
     * getDecimalSeparator returns this stored value.
     */
    private static char decimalSeparator = '.';

    /**
     * Reusable buffer for LStr, RStr and stringFromChar; each clears it with setLength(0) first
     * and returns a new String from it.
     */
    private static StringBuilder sbHlp;

    /**
     * Rounding modes for round(); any value other than UP, MATH, 50 or NONE falls into the floor
     * branch, just like ROUND_DOWN.
     */
    public static final int ROUND_NONE = 0;
    public static final int ROUND_DOWN = 1;
    public static final int ROUND_UP = 2;
    public static final int ROUND_MATH = 3;
    public static final int ROUND_50 = 4;

    static {
        // With grouping off, 1234.5 prints as "1234.5", and with the separator not always shown, a
        // whole value prints without a trailing separator, e.g. "2".
        qtyFormat.setGroupingUsed(false);
        qtyFormat.setDecimalSeparatorAlwaysShown(false);
        decimalSeparator = qtyFormat.getDecimalFormatSymbols().getDecimalSeparator();
        sbHlp = new StringBuilder();
    }

    /**
     * Two-argument form always uses ROUND_MATH, i.e. Math.round half-up behaviour.
     */
    public static double round(double unrounded, int decPlaces) {
        return round(unrounded, decPlaces, ROUND_MATH);
    }

    /**
     * Negative decPlaces round to tens, hundreds and so on; ROUND_NONE returns the input untouched
     * and ROUND_50 ignores decPlaces entirely.
     */
    public static double round(double unrounded, int decPlaces, int roundType) {
        if (roundType != ROUND_NONE) {
            // Cuts binary noise before the real rounding, so a value stored as 2.67499999… becomes
            // 2.675 and then rounds up to 2.68 at two places rather than down.
            unrounded = Math.round(unrounded * 100000) / 100000.0; // 5 des. mist
            double retVal = unrounded;
            if (roundType != ROUND_50) {
                // precision = 10^|decPlaces|, e.g. decPlaces 2 or -2 both give 100; large
                // magnitudes overflow the long.
                long precision = 1L;
                for (int i = 0; i < Math.abs(decPlaces); i++) {
                    precision *= 10L;
                }
                // Positive places scale up, round, scale down: 1.234 with ROUND_UP at 2 places
                // gives ceil(123.4)=124, so 1.24.
                if (decPlaces >= 0) {
                    switch (roundType) {
                        case ROUND_UP:
                            retVal = Math.ceil(unrounded * precision) / precision;
                            break;
                        case ROUND_MATH:
                            retVal = ((double)Math.round(unrounded * precision)) / precision;
                            break;
                        // Floor moves toward negative infinity, so -1.234 with ROUND_DOWN at 2
                        // places gives -1.24, not -1.23.
                        default:
                            retVal = Math.floor(unrounded * precision) / precision;
                            break;
                    }
                } else {
                    // Negative places scale down first: 1234 with ROUND_MATH at -2 gives
                    // round(12.34)=12, times 100 is 1200.
                    switch (roundType) {
                        case ROUND_UP:
                            retVal = Math.ceil(unrounded / precision) * precision;
                            break;
                        case ROUND_MATH:
                            retVal = Math.round(unrounded / precision) * precision;
                            break;
                        default:
                            retVal = Math.floor(unrounded / precision) * precision;
                            break;
                    }
                }
            } else {
                // Fractional part keeps the sign of the value, e.g. -3.3 gives -0.3, so the
                // negative branches mirror the positive ones.
                double decPart = unrounded - (long)unrounded;
                // Values already on a whole or a half (.0, .5, -.5) are returned unchanged.
                if (decPart != 0.0 && decPart != 0.5 && decPart != -0.5) {
                    retVal = (long)unrounded;
                    // Rounds to the nearest half: 3.1 gives 3, 3.3 gives 3.5, 3.8 gives 4; the
                    // 0.25 and 0.75 boundaries go upward, and -3.3 gives -3.5.
                    if (decPart >= 0.25 && decPart < 0.75) {
                        retVal += 0.5;
                    } else if (decPart >= 0.75){
                        retVal += 1;
                    } else if (decPart <= -0.25 && decPart > -0.75) {
                        retVal -= 0.5;
                    } else if (decPart <= -0.75){
                        retVal -= 1;
                    }
                }
            }
            unrounded = retVal;
        }

        return unrounded;
    }

    /**
     * Pro za danou koncovou cenu vrátit netto cenu.
     */
    public static double getNetPrice(double totalPrice, double vatRate) {
        // Coefficient vatRate/(100+vatRate), rounded to four decimals by scaling by 10000: for 21
        // it is 1735.537 → 1736 → 0.1736, so 121 yields 121 - 21.0056 = 99.9944, not exactly 100.
        double coef = round(vatRate * 10000 / (100 + vatRate), 0, GM.ROUND_MATH) / 10000;
        double price = totalPrice - totalPrice * coef;
        // Net price is rounded half-up to four decimals.
        price = GM.round(price, 4);
        return price;
    }

    public static char getDecimalSeparator() {
        return decimalSeparator;
    }

    public static void setDecimalSeparator(char newDecimalSep) {
        // The symbols object returned by DecimalFormat is a copy, so it must be written back with
        // setDecimalFormatSymbols for the change to take effect.
        DecimalFormatSymbols dfs = qtyFormat.getDecimalFormatSymbols();
        dfs.setDecimalSeparator(newDecimalSep);
        qtyFormat.setDecimalFormatSymbols(dfs);
        decimalSeparator = newDecimalSep;
    }

    /**
     * Always exactly two decimals, e.g. 1.5 gives "1.50".
     */
    public static String formatQty(double value) {
        return formatQty(value, 2, 2);
    }

    /**
     * Fixed number of decimals, since min and max are equal.
     */
    public static String formatQty(double value, int decPlaces) {
        return formatQty(value, decPlaces, decPlaces);
    }

    /**
     * Fraction limits are set on the shared format before every call, so a previous call's
     * settings never carry over; e.g. (1.5, 0, 3) gives "1.5" and (2.0, 0, 2) gives "2". Extra
     * digits are rounded with DecimalFormat's default half-even mode.
     */
    public static String formatQty(double value, int minDecPlaces, int maxDecPlaces) {
        qtyFormat.setMinimumFractionDigits(minDecPlaces);
        qtyFormat.setMaximumFractionDigits(maxDecPlaces);
        return qtyFormat.format(value);
    }

    public static double parseQty(String strValue) throws ParseException {
        // Uses the same symbols as formatQty, so text formatted here parses back; parsing reads
        // from the start and stops at the first character it cannot use, throwing ParseException
        // only when no number is found.
        return qtyFormat.parse(strValue).doubleValue();
    }

    public static String formatDate(GregorianCalendar dt) {
        // Day and month are not zero-padded, and 1 is added because Calendar months are
        // zero-based.
        return String.format("%d.%d.%d",dt.get(GregorianCalendar.DAY_OF_MONTH), dt.get(GregorianCalendar.MONTH) + 1, dt.get(GregorianCalendar.YEAR));
    }

    public static String formatTime(GregorianCalendar dt) {
        // Hour is not padded but minute is, e.g. 9:05.
        return String.format("%d:%02d",dt.get(GregorianCalendar.HOUR_OF_DAY), dt.get(GregorianCalendar.MINUTE));
    }

    /**
     * Both calendars are changed in place so the range covers whole days: start at midnight, end
     * at the last second of its day.
     */
    public static void ensureDtFromTo(GregorianCalendar dtFrom, GregorianCalendar dtTo) {
        setTimePart(dtFrom, true);
        setTimePart(dtTo, false);
    }

    /**
     * The start of the day sets 00:00:00.000; the end of the day sets 23:59:59.999.
     */
    public static void setTimePart(GregorianCalendar dt, boolean minTime) {
        if (minTime) {
            dt.set(GregorianCalendar.HOUR_OF_DAY, 0);
            dt.set(GregorianCalendar.MINUTE, 0);
            dt.set(GregorianCalendar.SECOND, 0);
            dt.set(GregorianCalendar.MILLISECOND, 0);
        } else {
            dt.set(GregorianCalendar.HOUR_OF_DAY, 23);
            dt.set(GregorianCalendar.MINUTE, 59);
            dt.set(GregorianCalendar.SECOND, 59);
            dt.set(GregorianCalendar.MILLISECOND, 999);
        }
    }

    public static int getSpanDays(GregorianCalendar dtFrom, GregorianCalendar dtTo) {
        // Whole days by millisecond difference over 86400000, truncated toward zero; a single day
        // after ensureDtFromTo gives 0, and dtTo before dtFrom gives a negative count.
        return (int)((dtTo.getTimeInMillis() - dtFrom.getTimeInMillis()) / (24 * 60 * 60 * 1000));
    }

    /**
     * Left-aligns into exactly length characters: LStr(5,"ab") gives "ab   ", LStr(2,"abcd") gives
     * "ab", a null src gives all spaces, and length <= 0 gives "".
     */
    public static String LStr(int length, String src) {
        if (length <= 0) {
            src = "";
        } else if (src == null || src.length() < length) {
            sbHlp.setLength(0);
            if (src != null && src.length() > 0) {
                sbHlp.append(src);
            }
            // Starting from the current buffer length means only the missing spaces are appended.
            for (int i = sbHlp.length(); i < length; i++) {
                sbHlp.append(' ');
            }
            src = sbHlp.toString();
        } else if (src.length() > length) {
            src = src.substring(0, length);
        }
        return src;
    }

    /**
     * Right-aligns into exactly length characters by padding on the left: RStr(5,"ab") gives "
     * ab"; overlong input is still cut to its leftmost characters, so RStr(2,"abcd") gives "ab".
     */
    public static String RStr(int length, String src) {
        if (length <= 0) {
            src = "";
        } else if (src == null || src.length() < length) {
            sbHlp.setLength(0);
            if (src != null) {
                // length is reused as the count of leading spaces; for a null src it stays the
                // full width.
                length -= src.length();
            }
            for (int i = 0; i < length; i++) {
                sbHlp.append(' ');
            }
            if (src != null && src.length() > 0) {
                sbHlp.append(src);
            }
            src = sbHlp.toString();
        } else if (src.length() > length) {
            src = src.substring(0, length);
        }
        return src;
    }

    /**
     * Repeats c length times, e.g. ('-', 3) gives "---"; zero or negative length gives "".
     */
    public static String stringFromChar(char c, int length) {
        if (length > 0) {
            sbHlp.setLength(0);
            for (int i = 0; i < length; i++) {
                sbHlp.append(c);
            }
            return sbHlp.toString();
        } else {
            return "";
        }
    }

    /**
     * eolOff true encodes line breaks as "||" for single-line text, and false turns every "||"
     * back into CRLF; "a\nb" becomes "a||b" and then "a\r\nb".
     */
    public static String stringReplaceEOL(String s, boolean eolOff) {
        if (eolOff) {
            // CRLF is replaced first so it becomes one marker instead of two; a lone CR left over
            // becomes a space.
            s = s.replace("\r\n", "||").replace("\n", "||").replace("\r", " ");
        } else {
            s = s.replace("||", "\r\n");
        }
        return s;
    }

    /**
     * Appends to the caller's list without clearing it; each character of separator is a
     * delimiter, tokens are trimmed, empty ones are dropped, and duplicates are kept.
     */
    public static void splitToList(String separator, String s, List<String> arrElements) {
        if (!TextUtils.isEmpty(s)) {
            StringTokenizer st = new StringTokenizer(s, separator);
            while (st.hasMoreElements()) {
                String s1 = st.nextToken().trim();
                if (!TextUtils.isEmpty(s1)) {
                    arrElements.add(s1);
                }
            }
        }
    }

    /**
     * Merges strAdd into strBase, then removes strDel items, matched case-insensitively: base
     * "A,B", add "C", del "b" with "," gives "A,C". When add and del are equal (including both
     * null) base is returned untouched, without re-joining.
     */
    public static String combineStringList(String separator, String strBase, String strAdd, String strDel) {
        if (!TextUtils.equals(strAdd, strDel)) {
            ArrayList<String> arr = new ArrayList<String>();
            splitToList(separator, strBase, arr);
            splitToList(separator, strAdd, arr);
            if (!TextUtils.isEmpty(strDel)) {
                StringTokenizer st = new StringTokenizer(strDel, separator);
                while (st.hasMoreElements()) {
                    String s = st.nextToken().trim();
                    if (!TextUtils.isEmpty(s)) {
                        // Each delete token removes only its first match, so a duplicated item
                        // keeps its other copies.
                        for (int i = 0; i < arr.size(); i++) {
                            if (s.equalsIgnoreCase(arr.get(i))) {
                                arr.remove(i);
                                break;
                            }
                        }
                    }
                }
            }

            // Re-joins with the whole separator string, so a multi-character separator is inserted
            // as-is between items.
            StringBuilder sb = new StringBuilder();
            for (String item : arr) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(item);
            }

            strBase = sb.toString();
        }

        return strBase;
    }

    /**
     * Splits text into lines of at most maxLineLength characters, breaking at whitespace; empty
     * text or a length below 1 gives an empty list.
     */
    public static List<String> wrapText(String text, int maxLineLength) {
        ArrayList<String> arrLines = new ArrayList<String>();
        if (!TextUtils.isEmpty(text) && maxLineLength >= 1) {
            int start;
            int end;
            StringBuilder sb = new StringBuilder(text.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').replace("  ", " "));

            end = 0;
            while (end < sb.length()) {
                start = end;
                while (start < sb.length() && Character.isWhitespace(sb.charAt(start))) start++;
                // E.g. "hello world" with max 7: end starts at index 7 ('o') and scans back to the
                // space at 5, giving "hello"; the next pass skips the space and takes "world" to
                // the end.
                end = start + maxLineLength;
                if (end >= sb.length()) {
                    end = sb.length();
                } else {
                    while (end > start && !Character.isWhitespace(sb.charAt(end))) end--;
                    // A word longer than the limit is cut hard at maxLineLength.
                    if (end == start) end = start + maxLineLength;
                }

                // Stops trailing whitespace from producing an empty line.
                if (end > start) {
                    arrLines.add(sb.substring(start, end));
                }
            }
        }

        return arrLines;
    }

    public static String removeDiacritics(String s) {
        // Ligatures expand to two letters, so the result can be longer than the input; unlisted
        // characters are copied unchanged.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // accented Latin letters are replaced by their base letters, other characters are kept
            switch (s.charAt(i)) {
                case 0x008a:
                case 0x015a:
                case 0x015c:
                case 0x015e:
                case 0x0160:
                    sb.append('S');
                    break;

                case 0x008c:
                    sb.append("OE");
                    break;

                case 0x008e:
                case 0x0179:
                case 0x017b:
                case 0x017d:
                    sb.append('Z');
                    break;

                case 0x009a:
                case 0x015b:
                case 0x015d:
                case 0x015f:
                case 0x0161:
                    sb.append('s');
                    break;

                case 0x009c:
                case 0x0153:
                    sb.append("oe");
                    break;

                case 0x009e:
                case 0x017a:
                case 0x017c:
                case 0x017e:
                    sb.append('z');
                    break;

                case 0x009f:
                case 0x00a5:
                case 0x00dd:
                case 0x0176:
                case 0x0178:
                    sb.append('Y');
                    break;

                case 0x00a1:
                case 0x00ec:
                case 0x00ed:
                case 0x00ee:
                case 0x00ef:
                case 0x0129:
                case 0x012b:
                case 0x012d:
                case 0x012f:
                case 0x0131:
                    sb.append('i');
                    break;

                case 0x00c0:
                case 0x00c1:
                case 0x00c2:
                case 0x00c3:
                case 0x00c4:
                case 0x00c5:
                case 0x0100:
                case 0x0102:
                case 0x0104:
                    sb.append('A');
                    break;

                case 0x00c6:
                    sb.append("AE");
                    break;

                case 0x00c7:
                case 0x0106:
                case 0x0108:
                case 0x010a:
                case 0x010c:
                    sb.append('C');
                    break;

                case 0x00c8:
                case 0x00c9:
                case 0x00ca:
                case 0x00cb:
                case 0x0112:
                case 0x0114:
                case 0x0116:
                case 0x0118:
                case 0x011a:
                    sb.append('E');
                    break;

                case 0x00cc:
                case 0x00cd:
                case 0x00ce:
                case 0x00cf:
                case 0x0128:
                case 0x012a:
                case 0x012c:
                case 0x012e:
                case 0x0130:
                    sb.append('I');
                    break;

                case 0x00d0:
                case 0x010e:
                case 0x0110:
                    sb.append('D');
                    break;

                case 0x00d1:
                case 0x0143:
                case 0x0145:
                case 0x0147:
                case 0x014a:
                    sb.append('N');
                    break;

                case 0x00d2:
                case 0x00d3:
                case 0x00d4:
                case 0x00d5:
                case 0x00d6:
                case 0x00d8:
                case 0x014c:
                case 0x014e:
                case 0x0150:
                    sb.append('O');
                    break;

                case 0x00d9:
                case 0x00da:
                case 0x00db:
                case 0x00dc:
                case 0x0168:
                case 0x016a:
                case 0x016c:
                case 0x016e:
                case 0x0170:
                case 0x0172:
                    sb.append('U');
                    break;

                case 0x00df:
                    sb.append("ss");
                    break;

                case 0x00e0:
                case 0x00e1:
                case 0x00e2:
                case 0x00e3:
                case 0x00e4:
                case 0x00e5:
                case 0x0101:
                case 0x0103:
                case 0x0105:
                    sb.append('a');
                    break;

                case 0x00e6:
                    sb.append("ae");
                    break;

                case 0x00e7:
                case 0x0107:
                case 0x0109:
                case 0x010b:
                case 0x010d:
                    sb.append('c');
                    break;

                case 0x00e8:
                case 0x00e9:
                case 0x00ea:
                case 0x00eb:
                case 0x0113:
                case 0x0115:
                case 0x0117:
                case 0x0119:
                case 0x011b:
                    sb.append('e');
                    break;

                case 0x00f2:
                case 0x00f3:
                case 0x00f4:
                case 0x00f5:
                case 0x00f6:
                case 0x00f8:
                case 0x014d:
                case 0x014f:
                case 0x0151:
                    sb.append('o');
                    break;

                case 0x00f9:
                case 0x00fa:
                case 0x00fb:
                case 0x00fc:
                case 0x0169:
                case 0x016b:
                case 0x016d:
                case 0x016f:
                case 0x0171:
                case 0x0173:
                    sb.append('u');
                    break;

                case 0x00fd:
                case 0x00ff:
                case 0x0177:
                    sb.append('y');
                    break;

                case 0x010f:
                case 0x0111:
                    sb.append('d');
                    break;

                case 0x011c:
                case 0x011e:
                case 0x0120:
                case 0x0122:
                    sb.append('G');
                    break;

                case 0x011d:
                case 0x011f:
                case 0x0121:
                case 0x0123:
                    sb.append('g');
                    break;

                case 0x0124:
                case 0x0126:
                    sb.append('H');
                    break;

                case 0x0125:
                case 0x0127:
                    sb.append('h');
                    break;

                case 0x0134:
                    sb.append('J');
                    break;

                case 0x0135:
                    sb.append('j');
                    break;

                case 0x0136:
                    sb.append('K');
                    break;

                case 0x0137:
                    sb.append('k');
                    break;

                case 0x0139:
                case 0x013b:
                case 0x013d:
                case 0x013f:
                case 0x0141:
                    sb.append('L');
                    break;

                case 0x013a:
                case 0x013c:
                case 0x013e:
                case 0x0140:
                case 0x0142:
                    sb.append('l');
                    break;

                case 0x00f1:
                case 0x0144:
                case 0x0146:
                case 0x0148:
                case 0x0149:
                case 0x014b:
                    sb.append('n');
                    break;

                case 0x0152:
                    sb.append("OE");
                    break;

                case 0x0154:
                case 0x0156:
                case 0x0158:
                    sb.append('R');
                    break;

                case 0x0155:
                case 0x0157:
                case 0x0159:
                    sb.append('r');
                    break;

                case 0x0162:
                case 0x0164:
                case 0x0166:
                    sb.append('T');
                    break;

                case 0x0163:
                case 0x0165:
                case 0x0167:
                    sb.append('t');
                    break;

                default:
                    sb.append(s.charAt(i));
                    break;
            }
        }
        return sb.toString();
    }

    public static void ShowMessageBox(final Context context, final String strMsg) {
        // Uses the alert icon by default.
        ShowMessageBox(context, strMsg, R.drawable.ic_dialog_alert);
    }

    /**
     * Titled with the app name; the OK button has no listener, so it only dismiss the dialog, and
     * show() returns without waiting for the user.
     */
    public static void ShowMessageBox(final Context context, final String strMsg, final int iconID) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setIcon(iconID)
                .setMessage(strMsg)
                .setNeutralButton(R.string.labelOk, null)
                .create().show();
    }

    /**
     * Message is the resource text, a blank line, then the exception message; a null exception
     * message appears as "null" through %s.
     */
    public static void ShowError(final Context context, final Exception ex, final int stringID) {
        ShowError(context, String.format("%s\n\n%s", context.getString(stringID), ex.getMessage()), null);
    }

    /**
     * Same message layout as ShowError, but the Activity is finished once the dialog is dismissed.
     */
    public static void ShowErrorAndFinish(final Context context, final Exception ex, final int stringID) {
        ShowErrorAndFinish(context, String.format("%s\n\n%s", context.getString(stringID), ex.getMessage()));
    }

    /**
     * Caller-supplied text followed by a blank line and the exception message.
     */
    public static void ShowError(final Context context, final Exception ex, final String msg) {
        ShowError(context, String.format("%s\n\n%s", msg, ex.getMessage()), null);
    }

    public static void ShowErrorAndFinish(final Context context, final Exception ex, final String msg) {
        ShowErrorAndFinish(context, String.format("%s\n\n%s", msg, ex.getMessage()));
    }

    /**
     * No dismiss action; the dialog just closes.
     */
    public static void ShowError(final Context context, final int stringID) {
        ShowError(context, context.getString(stringID), null);
    }

    public static void ShowErrorAndFinish(final Context context, final int stringID) {
        ShowErrorAndFinish(context, context.getString(stringID));
    }

    public static void ShowError(final Context context, final String msg) {
        ShowError(context, msg, null);
    }

    public static void ShowErrorAndFinish(final Context context, final String msg) {
        // Throws ClassCastException unless context is an Activity.
        final Activity act = (Activity)context;
        // Finishing on dismiss rather than on the button covers OK, the back key and any other way
        // the dialog closes.
        DialogInterface.OnDismissListener onFinish = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                act.finish();
            }
        };
        ShowError(context, msg, onFinish);
    }

    /**
     * onDismiss may be null, in which case nothing runs after the dialog closes.
     */
    public static void ShowError(final Context context, final String msg, final DialogInterface.OnDismissListener onDismiss) {
        AlertDialog dlg = new AlertDialog.Builder(context)
                    .setTitle(R.string.app_name)
                    .setMessage(msg)
                    .setIcon(R.drawable.ic_dialog_alert)
                    .setNeutralButton(R.string.labelOk, null)
                    .create();
            // The listener is attached to the created dialog because the builder chain above sets
            // only the title, message, icon and button.
            dlg.setOnDismissListener(onDismiss);
            dlg.show();
    }

    /**
     * Resolves the string resource and shows a yes/no dialog with no dismiss listener.
     */
    public static void ShowQuestion(final Context context, final int stringID, final DialogInterface.OnClickListener onYesClick, final DialogInterface.OnClickListener onNoClick) {
        ShowQuestion(context, context.getString(stringID), onYesClick, onNoClick);
    }

        public static void ShowQuestion(final Context context, final String msg, final DialogInterface.OnClickListener onYesClick, final DialogInterface.OnClickListener onNoClick) {
        ShowQuestion(context, msg, onYesClick, onNoClick, null);
    }

        /**
         * Either button closes the dialog after its own listener runs, so onDismiss fires after
         * onYesClick or onNoClick as well; null listeners just close it.
         */
        public static void ShowQuestion(final Context context, final String msg, final DialogInterface.OnClickListener onYesClick, final DialogInterface.OnClickListener onNoClick, final DialogInterface.OnDismissListener onDismiss) {
        AlertDialog dlg = new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(msg)
                .setIcon(R.drawable.ic_dialog_question)
                .setPositiveButton(R.string.labelYes, onYesClick)
                .setNegativeButton(R.string.labelNo, onNoClick)
                .create();
        dlg.setOnDismissListener(onDismiss);
        dlg.show();
    }

    public static void ShowInfo(final Context context, final int stringID) {
        ShowInfo(context, context.getString(stringID));
    }

    /**
     * Same layout as ShowMessageBox but with the info icon.
     */
    public static void ShowInfo(final Context context, final String msg) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(msg)
                .setIcon(R.drawable.ic_dialog_info)
                .setNeutralButton(R.string.labelOk, null)
                .create().show();
    }

    /**
     * Scales by scaledDensity (density times the user's font scale) and truncates, e.g. 14 sp at
     * 2.0 gives 28 px; zero and negative values pass through unchanged.
     */
    public static int spToPx(int spValue, DisplayMetrics metrics) {
        return spValue > 0 ? (int)(spValue * metrics.scaledDensity) : spValue;
    }

    /**
     * Inverse of spToPx, also truncating, so a round trip can lose a pixel: 15 px at 2.0 gives 7,
     * which converts back to 14.
     */
    public static int pxToSp(int pxValue, DisplayMetrics metrics) {
        return pxValue > 0 ? (int)(pxValue / metrics.scaledDensity) : pxValue;
    }
}
