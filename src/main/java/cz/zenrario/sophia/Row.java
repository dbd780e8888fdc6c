/*
 * Holds one row of a column layout as an ordered list of Column objects, built from a bracketed
 * text spec by parse and written back in the same bracket form by toString. inflate turns the row
 * into Android views, while findColumnWithMapping and getSqlColumns also walk the rows nested in
 * each column, so the structure is a tree visited depth-first.
 */
package cz.zenrario.sophia;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class Row extends ArrayList<Column> {
  private static final long serialVersionUID = -2479158184806742798L;

  public Row() {
  }

  public Row(Column... columns) {
    this();
    for (Column c : columns)
      add(c);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (this.size() > 0) {
      for (Column col : this) {
        sb.append('<');
        sb.append(col.toString());
        sb.append('>');
      }
    }
    return sb.toString();
  }

  /**
   * Clears the row, then splits s into top-level bracket groups by counting nesting, so inner
   * brackets stay inside their group; text outside brackets is ignored and empty groups "<>" are
   * skipped. Example: "<a><b<c>>" hands "a" and "b<c>" to Column.parse. Returns true only if at
   * least one column parsed.
   */
  public boolean parse(final String s, final List<ColumnMapping> availMapping) {
    this.clear();
    int openCnt = 0;
    int start = 0;
    if (s == null || s.length() < 1)
      return false;

    for (int end = 0; end < s.length(); end++) {
      char c = s.charAt(end);
      if (c == '<') {
        if (openCnt == 0)
          start = end;
        openCnt += 1;
      } else if (c == '>') {
        openCnt -= 1;
        if (openCnt == 0) {
          if ((start + 1) < end) {
            Column col = new Column();
            if (col.parse(s.substring(start + 1, end), availMapping))
              this.add(col);
          }
          start = end;
        }
      }
    }

    return this.size() > 0;
  }

  public View inflate(final Context context, boolean forHeader, final View.OnClickListener onViewClick) {
    return inflate(context, forHeader, onViewClick, null);
  }

  public View inflate(final Context context, boolean forHeader, final View.OnClickListener onViewClick, ArrayList<TextView> arrColView) {
    if (this.size() < 1)
      return null;

    // A single column's view is returned unwrapped; two or more sit side by side in a horizontal
    // layout.
    if (this.size() == 1)
      return this.get(0).inflate(context, forHeader, onViewClick, arrColView);
    else {
      LinearLayout ll = new LinearLayout(context);
      ll.setOrientation(LinearLayout.HORIZONTAL);

      for (Column col : this) {
        View v = col.inflate(context, forHeader, onViewClick, arrColView);
        if (v != null) {
          // Columns whose width is WRAP_CONTENT get weight 1 and share the leftover space; the
          // others keep their fixed width with weight 0.
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(col.width,
              ViewGroup.LayoutParams.MATCH_PARENT, col.width == ViewGroup.LayoutParams.WRAP_CONTENT ? 1.0f : 0.0f);
          // In a header every child after the first is offset by a 1-pixel left margin.
          if (ll.getChildCount() > 0 && forHeader)
            params.leftMargin = 1;
          ll.addView(v, params);
        }
      }
      return ll.getChildCount() > 0 ? ll : null;
    }
  }

  /**
   * Matches by reference; a column is checked before the rows nested in it, and the first hit
   * wins.
   */
  public Column findColumnWithMapping(ColumnMapping cm) {
    Column subCol;
    for (Column col : this) {
      if (col.mapping == cm)
        return col;
      else {
        for (Row row : col.rows) {
          subCol = row.findColumnWithMapping(cm);
          if (subCol != null)
            return subCol;
        }
      }
    }
    return null;
  }

  /**
   * Example: column a holding a nested row with b, then column c, gives "a,b,c"; duplicate names
   * are kept.
   */
  public String getSqlColumns() {
    StringBuilder sb = new StringBuilder();
    for (Column col : this) {
      if (col.mapping != null && col.mapping.dbName != null && col.mapping.dbName.length() > 0) {
        if (sb.length() > 0)
          sb.append(",");
        sb.append(col.mapping.dbName);
      }
      for (Row row : col.rows) {
        String strHlp = row.getSqlColumns();
        if (strHlp != null && strHlp.length() > 0) {
          if (sb.length() > 0)
            sb.append(",");
          sb.append(strHlp);
        }
      }
    }
    return sb.toString();
  }
}
