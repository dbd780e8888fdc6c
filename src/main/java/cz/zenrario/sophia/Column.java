/*
 * Describes one display column of a list, bound to a ColumnMapping, with layout and text settings
 * and an optional list of nested Row objects. toString and parse form a round trip through a
 * comma-separated string whose last field holds the rows, each wrapped in braces and serialized by
 * Row itself. inflate turns the column into views, either a single TextView or a vertical stack of
 * that view and the inflated rows, and adds each created text view to the caller's list.
 */
package cz.zenrario.sophia;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class Column {
	/**
	 * Separator between the serialized fields; commas inside the row part survive because parse
	 * limits the split.
	 */
	private static final String COL_SEP = ",";  

	// DB column to display
	ColumnMapping mapping;

	public int width;
	public int gravity;
	public int textSize;
	public int textStyle;
	public int textColor;

	public ArrayList<Row> rows = new ArrayList<Row>();

	public Column() {
		reset();
	}	

	/**
	 * reset runs first so the rows list, already created by its initializer, starts empty.
	 */
	public Column(ColumnMapping _mapping, int _width, int _gravity, int _textSize, int _textStyle, int _textColor) {
		reset();

		mapping = _mapping;
		width = _width; 
		gravity = _gravity;
		textSize = _textSize;
		textStyle = _textStyle;
		textColor = _textColor;
	}

	public Column(ColumnMapping _mapping, int _width, int _gravity, int _textSize, int _textStyle) {
		this(_mapping, _width, _gravity, _textSize, _textStyle, Color.WHITE);
	}

	public Column(ColumnMapping _mapping, int _width, int _gravity, int _textSize, int _textStyle, Row... rowsForCol) {
		this(_mapping, _width, _gravity, _textSize, _textStyle, Color.WHITE, rowsForCol);
	}

	public Column(ColumnMapping _mapping, int _width, int _gravity, int _textSize, int _textStyle, int _textColor, Row... rowsForCol) {
		reset();

		mapping = _mapping;
		width = _width; 
		gravity = _gravity;
		textSize = _textSize;
		textStyle = _textStyle;
		textColor = _textColor;

		for (Row row : rowsForCol)
			rows.add(row);
	}

	public void reset() {
		mapping = null;
		width = 70;
		gravity = Gravity.LEFT;
		textSize = 20;
		textStyle = Typeface.NORMAL;
		textColor = Color.WHITE;
		rows.clear();
	}

	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();

		// A missing mapping is written as 0, so parse can restore it only if some available
		// mapping has display id 0.
		res.append(mapping == null ? 0 : mapping.displayNameId);               // 0
		res.append(COL_SEP);
		res.append(width);                                                     // 1
		res.append(COL_SEP);
		res.append(gravity);                                                   // 2
		res.append(COL_SEP);
		res.append(textSize);                                                  // 3
		res.append(COL_SEP);
		res.append(textStyle);                                                 // 4
		res.append(COL_SEP);
		res.append(textColor);                                                 // 5
		res.append(COL_SEP);
		if (rows != null && rows.size() > 0) {
			for (Row row : rows) {
				res.append('{');
				res.append(row.toString());
				res.append('}');
			}
		}
		
		return res.toString();
	}

	public boolean parse(String strSave, List<ColumnMapping> availMapping) {
		reset();
		if (strSave == null || availMapping == null)
			return false;

		// Limit 7 keeps every comma after the sixth inside the last field. A string such as
		// 5,70,3,20,0,-1,{x} splits into seven fields with the rows in field 6, while a six-field
		// string has no color and its rows sit in field 5. toString always emits six separators,
		// so an empty row part still gives seven fields.
		String[] arrFld = strSave.split(COL_SEP, 7);
		if (arrFld.length < 6)
			return false;
		
		int id;

		// An unparsable id falls back to 0, and the column is rejected when no available mapping
		// matches it.
		id = 0;
		try {
			id = Integer.parseInt(arrFld[0]);
		} catch (Exception ex) {
			;
		}
		
		for (int i = 0; i < availMapping.size(); i++) {
			if (availMapping.get(i).displayNameId == id) {
				mapping = availMapping.get(i);
				break;
			}
		}
		
		if (mapping == null)
			return false;

		// Each numeric field that fails to parse keeps its reset default instead of rejecting the
		// whole column.
		try {
			width = Integer.parseInt(arrFld[1]);
		} catch (Exception ex) {
			;
		}

		try {
			gravity = Integer.parseInt(arrFld[2]);
		} catch (Exception ex) {
			;
		}

		try {
			textSize = Integer.parseInt(arrFld[3]);
		} catch (Exception ex) {
			;
		}

		try {
			textStyle = Integer.parseInt(arrFld[4]);
		} catch (Exception ex) {
			;
		}

		if (arrFld.length > 6) {
			try {
				textColor = Integer.parseInt(arrFld[5]);
			} catch (Exception ex) {
				;
			}
		}

		String strRowsSave = arrFld[arrFld.length > 6 ? 6 : 5];
		if (strRowsSave != null && strRowsSave.length() > 0) {
			int idx;
			int start = 0;
			int end = 0;
			int stackLvl = 0;
			// Only top-level braces delimit rows: stackLvl counts nesting, so {a}{b{c}} yields the
			// row strings a and b{c}. Empty braces are skipped, and rows whose own parse fails are
			// dropped.
			for (idx = 0; idx < strRowsSave.length(); idx++) {
				char c = strRowsSave.charAt(idx);
				if (c == '{') {
					if (stackLvl == 0) 
						start = idx;
					stackLvl++;
				} else if (c == '}') {
					stackLvl--;
					if (stackLvl == 0) {
						end = idx;
						if (start + 1 < end) {
							Row row = new Row();
							if (row.parse(strRowsSave.substring(start + 1, end), availMapping)) {
								if (rows == null)
									rows = new ArrayList<Row>();
								rows.add(row);
							}
						}
						start = end;
					}
				}
			}
		}
		
		return true;
	}
	
	public View inflate(Context context, boolean isHeader, OnClickListener clickListener, ArrayList<TextView> arrColView) {
		TextView tv = inflateSingleCol(context, isHeader, clickListener);
		if (tv != null && arrColView != null)
			arrColView.add(tv);

		View v = tv;
		if (rows != null && rows.size() > 0) {
        	LinearLayout lyMultiRow = new LinearLayout(context);
        	lyMultiRow.setOrientation(LinearLayout.VERTICAL);
			lyMultiRow.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			for (int i = 0; i < rows.size(); i++) {
				Row row = rows.get(i);
				v = row.inflate(context, isHeader, clickListener, arrColView);
				if (v != null) {
					// The last row stretches to fill the remaining height, and header rows after
					// the first child get a one-pixel top gap.
					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, i == rows.size() - 1 ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT);
					if (lyMultiRow.getChildCount() > 0 && isHeader)
						llp.topMargin = 1;
					lyMultiRow.addView(v, llp);
				}
			}
			
			v = lyMultiRow;
		}
		
		return v;
	}

	public TextView inflateSingleCol(Context context, boolean isHeader, OnClickListener clickListener) {
		if (mapping != null) {
			TextView tv = new TextView(context);
			// Header views carry the mapping as tag and body views carry this column, so a click
			// handler can tell them apart.
			tv.setTag(isHeader ? mapping : this);
			tv.setId(mapping.displayNameId);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			tv.setTypeface(null, textStyle);
			tv.setGravity(gravity);
			tv.setHorizontallyScrolling(true);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setLines(1);
			tv.setTextColor(textColor);
			
			if (clickListener != null) {
				tv.setClickable(true);
				tv.setOnClickListener(clickListener);
			}

			if (isHeader) {
				tv.setText(mapping.displayNameId);
				tv.setBackgroundColor(context.getResources().getColor(R.color.listheader));
			}

			return tv;
		}

		return null;
	}
}
