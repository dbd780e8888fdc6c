/*
 * Runs a dialog for editing a list header whose layout is a tree of nested LinearLayouts with
 * TextView cells, each tagged with a ColumnMapping. Tapping a cell makes it the current cell,
 * which is shown in green and has its width, size, style, color, gravity and mapping loaded into
 * the controls. Buttons, spinners and text watchers change the preview views directly and set
 * bModified. On OK, a modified tree is walked recursively into a Row of Columns stored in
 * hdrColumns. onCreate must run before any handler, since it looks up every widget the handlers
 * use.
 */
package cz.zenrario.sophia;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * All editing state lives in the preview views themselves; the Row model is built from them only
 * when OK is pressed.
 */
public class DlgSetupHeader extends HeaderDialog {
    // set by caller
    private HeaderList mList;
    // set on OK
    public Row		hdrColumns = null;

    /**
     * The list supplies the column choices for the spinner, the header shown at start and the
     * header restored by the default button.
     */
    public DlgSetupHeader(Context context, HeaderList list) {
        super(context, R.style.TitleBar);
        mList = list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.setupheader, R.string.titleSetupHdr, true);
        // controls
        findViewById(R.id.btnAddBelow).setOnClickListener(onBtnClick);
        // Every button shares onBtnClick, which tells the actions apart by the clicked view's id.
        findViewById(R.id.btnAddNext).setOnClickListener(onBtnClick);
        findViewById(R.id.btnDelCol).setOnClickListener(onBtnClick);
        findViewById(R.id.btnDefault).setOnClickListener(onBtnClick);
        findViewById(R.id.btnWidthDown).setOnClickListener(onBtnClick);
        findViewById(R.id.btnWidthUp).setOnClickListener(onBtnClick);
        findViewById(R.id.btnSizeDown).setOnClickListener(onBtnClick);
        findViewById(R.id.btnSizeUp).setOnClickListener(onBtnClick);
        // The width and size fields have TextWatchers, so typed values are applied to the current
        // cell as the user types.
        etWidth = (EditText) findViewById(R.id.etWidth);
        etWidth.addTextChangedListener(onEditWidth);
        btnWidthDown = (Button) findViewById(R.id.btnWidthDown);
        btnWidthUp = (Button) findViewById(R.id.btnWidthUp);
        etSize = (EditText) findViewById(R.id.etTextSize);
        etSize.addTextChangedListener(onEditSize);
        // The checkboxes also go through onBtnClick, which is why their ids appear among its
        // switch cases.
        chbBold = (CheckBox) findViewById(R.id.chbBold);
        chbBold.setOnClickListener(onBtnClick);
        chbItalic = (CheckBox) findViewById(R.id.chbItalic);
        chbItalic.setOnClickListener(onBtnClick);
        chbWidthFill = (CheckBox) findViewById(R.id.chbWidthFill);
        chbWidthFill.setOnClickListener(onBtnClick);
        // onCurViewChanged selects the entry whose value equals the cell's gravity exactly, so a
        // gravity that is not one of these nine combinations leaves the spinner where it was.
        ArrayList<SpinnerInt> arrGravity = new ArrayList<>();
        arrGravity.add(new SpinnerInt(getContext().getString(R.string.labelAlignLeftTop), Gravity.LEFT	| Gravity.TOP));
        arrGravity.add(new SpinnerInt(getContext().getString(R.string.labelAlignLeftCenter), Gravity.LEFT	| Gravity.CENTER_VERTICAL));
        arrGravity.add(new SpinnerInt(getContext().getString(R.string.labelAlignLeftBottom), Gravity.LEFT	| Gravity.BOTTOM));
        arrGravity.add(new SpinnerInt(getContext().getString(R.string.labelAlignCenterTop), Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        arrGravity.add(new SpinnerInt(getContext().getString(R.string.labelAlignCenter), Gravity.CENTER));
        arrGravity.add(new SpinnerInt(getContext().getString(R.string.labelAlignCenterBottom), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        arrGravity.add(new SpinnerInt(getContext().getString(R.string.labelAlignRightTop), Gravity.RIGHT  | Gravity.TOP));
        arrGravity.add(new SpinnerInt(getContext().getString(R.string.labelAlignRightCenter), Gravity.RIGHT  | Gravity.CENTER_VERTICAL));
        arrGravity.add(new SpinnerInt(getContext().getString(R.string.labelAlignRightBottom), Gravity.RIGHT  | Gravity.BOTTOM));
        ArrayAdapter<SpinnerInt> adapter = new ArrayAdapter<>(getContext(), R.layout.rowspinner, arrGravity);
        // The adapter's list is built once here and not changed later, so the adapter does not
        // need to notify on change.
        adapter.setNotifyOnChange(false);
        adapter.setDropDownViewResource(R.layout.rowspinner);
        spGravity = (Spinner) findViewById(R.id.spGravity);
        spGravity.setAdapter(adapter);
        spGravity.setOnItemSelectedListener(onSpinnerSel);
        // onCurViewChanged matches these items against a cell's mapping by reference, so the
        // spinner must show the same ColumnMapping objects that are used as view tags.
        ArrayAdapter<ColumnMapping> adapterColumn = new ArrayAdapter<>(getContext(), R.layout.rowspinner, mList.availColumns);
        adapterColumn.setNotifyOnChange(false);
        adapterColumn.setDropDownViewResource(R.layout.rowspinner);
        spColumn = (Spinner) findViewById(R.id.spColumn);
        spColumn.setAdapter(adapterColumn);
        spColumn.setOnItemSelectedListener(onSpinnerSel);
        spTextColor = (Spinner) findViewById(R.id.spTextColor);
        // onCurViewChanged and onSpinnerSel treat this adapter's items as Integer color values.
        spTextColor.setAdapter(new ColorSpinnerAdapter(getContext()));
        spTextColor.setOnItemSelectedListener(onSpinnerSel);
        // header columns
        layPreview = (LinearLayout) findViewById(R.id.layPreview);
        // Each inflated cell gets onHeaderClick, so tapping it selects it; setPreview installs the
        // tree and selects its first cell.
        if (mList != null) setPreview(mList.shownColumns.inflate(getContext(), true, onHeaderClick));
    }

    // ================================================================================

    private void setPreview(View v) {
        // A horizontal root takes layPreview's place in its parent, with the same index and layout
        // params, and the field then points to the new root. Any other root is wrapped as the
        // single full-width child of the existing layPreview. Either way layPreview stays the
        // top-level row that onBtnClick falls back to.
        if (v instanceof LinearLayout && ((LinearLayout) v).getOrientation() == LinearLayout.HORIZONTAL) {
            ViewGroup vg = (ViewGroup) layPreview.getParent();
            int prevIdx = vg.indexOfChild(layPreview);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layPreview.getLayoutParams();
            vg.removeView(layPreview);
            layPreview = (LinearLayout) v;
            vg.addView(layPreview, prevIdx, lp);
        } else {
            layPreview.removeAllViews();
            layPreview.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); // .MATCH_PARENT, .WRAP_CONTENT
        }
        // Descends through the first child at each level down to the first leaf. If that leaf is a
        // TextView it becomes the current cell; otherwise curView is left as it was.
        LinearLayout ll = layPreview;
        while (ll != null && ll.getChildCount() > 0) {
            View childAt = ll.getChildAt(0);
            if (childAt instanceof LinearLayout) {
                ll = (LinearLayout) childAt;
            } else {
                ll = null;
                if (childAt instanceof TextView) {
                    curView = (TextView) childAt;
                    onCurViewChanged(layPreview);
                }
            }
        }
    }

    /**
     * A cell directly in a horizontal row is sized itself. A cell inside a vertical group sizes
     * the group instead, because the group fills the slot in the row. With fill checked the view
     * gets weight 1 and WRAP_CONTENT. Otherwise it gets weight 0 and the typed width clamped to
     * 20..600, so "15" becomes 20 and "750" becomes 600. Empty text keeps the old width;
     * unparsable text shows an error and keeps it too.
     */
    private void onViewWidthChanged() {
        if (curView != null) {
            LinearLayout parent = curView == null ? layPreview : (LinearLayout) curView.getParent();
            View v = parent.getOrientation() == LinearLayout.HORIZONTAL ? curView : parent;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
            etWidth.setEnabled(!chbWidthFill.isChecked());
            btnWidthDown.setEnabled(!chbWidthFill.isChecked());
            btnWidthUp.setEnabled(!chbWidthFill.isChecked());
            if (chbWidthFill.isChecked()) {
                lp.weight = 1.0f;
                lp.width  = LinearLayout.LayoutParams.WRAP_CONTENT; // LinearLayout.LayoutParams.WRAP_CONTENT;
            } else {
                lp.weight = 0.0f;
                if (etWidth.getText().length() > 0) {
                    try {
                        int w = Integer.parseInt(etWidth.getText().toString());
                        if (w < 20) w = 20;
                        if (w > 600) w = 600;
                        lp.width = w;
                    } catch (Exception ex) {
                        GM.ShowError(getContext(), ex, R.string.errEnterNumber);
                    }
                }
            }
            v.setLayoutParams(lp);
        }
    }

    /**
     * Index -1 appends, as in ViewGroup.addView, and WRAP_CONTENT width means the view fills the
     * space left in a horizontal row.
     */
    private void addViewToParent(LinearLayout parent, View v)                 { addViewToParent(parent, v, -1, LinearLayout.LayoutParams.WRAP_CONTENT); } // ViewGroup.LayoutParams.WRAP_CONTENT
    private void addViewToParent(LinearLayout parent, View v, int index)      { addViewToParent(parent, v, index, LinearLayout.LayoutParams.WRAP_CONTENT); } // LinearLayout.LayoutParams.WRAP_CONTENT
    /**
     * Reuses the view's own layout params if it has them and overwrites the fields that depend on
     * orientation. The 1px margin works as a divider between cells. It is 0 only when the parent
     * has no children yet, because the count is read before the insert.
     */
    private void addViewToParent(LinearLayout parent, View v, int index, int width) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        if (lp == null) lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); // ViewGroup.LayoutParams.WRAP_CONTENT, .WRAP_CONTENT
        if (parent.getOrientation() == LinearLayout.HORIZONTAL) {
            lp.width  = width;
            lp.weight = lp.width == LinearLayout.LayoutParams.WRAP_CONTENT ? 1 : 0; // LinearLayout.LayoutParams.WRAP_CONTENT
            lp.height = LinearLayout.LayoutParams.MATCH_PARENT; // LinearLayout.LayoutParams.MATCH_PARENT;
            lp.leftMargin	= parent.getChildCount() <= 0 ? 0 : 1;
            lp.topMargin	= 0;
        } else {
            lp.width  = LinearLayout.LayoutParams.MATCH_PARENT; // LinearLayout.LayoutParams.MATCH_PARENT
            lp.weight = 0;
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT; // LinearLayout.LayoutParams.WRAP_CONTENT
            lp.topMargin 	= parent.getChildCount() <= 0 ? 0 : 1;
            lp.leftMargin 	= 0;
        }
        parent.addView(v, index, lp);
    }

    /**
     * Recursively walks the whole tree, painting the current cell green and every other cell in
     * the header color. For the current cell it reads the cell back through saveViewToColumn and
     * pushes the values into the controls.
     */
    private void onCurViewChanged(LinearLayout layParent) {
        for (int i = 0; i < layParent.getChildCount(); i++) {
            View v = layParent.getChildAt(i);
            if (v instanceof LinearLayout) {
                onCurViewChanged((LinearLayout) v);
            } else if (v == curView) {
                v.setBackgroundColor(Color.GREEN);
                Column col = saveViewToColumn(curView);
                chbBold.setChecked		((col.textStyle & Typeface.BOLD) != 0);
                chbItalic.setChecked	((col.textStyle & Typeface.ITALIC) != 0);
                // WRAP_CONTENT and MATCH_PARENT are the negative layout constants, so any fixed
                // pixel width leaves fill unchecked.
                chbWidthFill.setChecked	(col.width == LinearLayout.LayoutParams.WRAP_CONTENT || col.width == LinearLayout.LayoutParams.MATCH_PARENT);
                etWidth.setEnabled(!chbWidthFill.isChecked());
                btnWidthDown.setEnabled(!chbWidthFill.isChecked());
                btnWidthUp.setEnabled(!chbWidthFill.isChecked());
                // Fill widths are negative, so the field then shows 80 as a starting fixed width.
                // Setting these texts and selections fires their listeners, which act only when
                // the value differs from the cell's current one.
                etWidth.setText(String.format("%d", col.width > 10 ? col.width : 80));
                etSize.setText(String.format("%d", col.textSize));
                int j;
                for (j = 0; j < spTextColor.getCount(); j++) {
                    // Unboxes the spinner item, so colors are compared by value.
                    if ((Integer) spTextColor.getItemAtPosition(j) == col.textColor) {
                        spTextColor.setSelection(j);
                        break;
                    }
                }
                for (j = 0; j < spGravity.getCount(); j++) {
                    if (((SpinnerInt) spGravity.getItemAtPosition(j)).value == col.gravity) {
                        spGravity.setSelection(j);
                        break;
                    }
                }
                for (j = 0; j < spColumn.getCount(); j++) {
                    // Compares by reference, matching the tag objects that come from
                    // mList.availColumns.
                    if (spColumn.getItemAtPosition(j) == col.mapping) {
                        spColumn.setSelection(j);
                        break;
                    }
                }
            } else {
                v.setBackgroundColor(getContext().getResources().getColor(R.color.listheader));
            }
        }
    }

    // ================================================================================

    private Column saveViewToColumn(View v) {
        Column col = null;
        if (v instanceof TextView && v.getTag() instanceof ColumnMapping) {
            TextView tv = (TextView) v;
            col = new Column();
            col.mapping = (ColumnMapping) v.getTag();
            LinearLayout parent = (LinearLayout) v.getParent();
            DisplayMetrics metrics = v.getResources().getDisplayMetrics();
            col.width       = parent.getOrientation() == LinearLayout.VERTICAL ? parent.getLayoutParams().width : v.getLayoutParams().width;
            // The view holds its text size in pixels; the column stores it converted through
            // GM.pxToSp with the display metrics.
            col.textSize    = GM.pxToSp((int) tv.getTextSize(), metrics);
            col.textStyle   = tv.getTypeface() == null ? Typeface.NORMAL : tv.getTypeface().getStyle();
            TextPaint tp = tv.getPaint();
            // TextView.setTypeface(tf, style) fakes italic with a text skew when the font has no
            // italic face, so the skew catches italic that the typeface style alone would miss.
            if (tp.getTextSkewX() != 0.0f) col.textStyle |= Typeface.ITALIC;
            col.gravity		= tv.getGravity();
            col.textColor	= tv.getTextColors().getDefaultColor();
        }
        return col;
    }

    /**
     * A horizontal layout adds each child into the same row, so nested horizontal rows are
     * flattened. In a vertical group the first child becomes the column, and each later child
     * becomes a sub-row in that column's rows list. For example, vertical(A, B, horizontal(C, D))
     * gives column A with rows [B] and [C, D].
     */
    private void saveViewToRow(View v, Row row) {
        Column col = null;
        if (v instanceof LinearLayout) {
            LinearLayout ll = (LinearLayout) v;
            for (int i = 0; i < ll.getChildCount(); i++) {
                View childAt = ll.getChildAt(i);
                if (ll.getOrientation() == LinearLayout.VERTICAL) {
                    if (i == 0) {
                        col = saveViewToColumn(childAt);
                        // If a vertical group does not start with a plain tagged cell, the rest of
                        // that group is skipped; the caller's loop still goes on with its other
                        // children.
                        if (col != null) row.add(col); else return;
                    } else {
                        Row r = new Row();
                        if (childAt instanceof LinearLayout) saveViewToRow((LinearLayout) childAt, r);
                        else {
                            Column c = saveViewToColumn(childAt);
                            if (c != null) r.add(c);
                        }
                        // Empty sub-rows are dropped, and col.rows stays null for a column that
                        // has none.
                        if (col != null && r.size() > 0) {
                            if (col.rows == null) col.rows = new ArrayList<>();
                            col.rows.add(r);
                        }
                    }
                } else saveViewToRow(childAt, row);
            }
        } else {
            col = saveViewToColumn(v);
            if (col != null) row.add(col);
        }
    }

    @Override
    public void onOK() {
        // When nothing was modified, hdrColumns keeps its null value.
        if (bModified) {
            hdrColumns = new Row();
            saveViewToRow(layPreview, hdrColumns);
        }
        super.onOK();
    }

    // VIEW ==========================================================================

    private View.OnClickListener onHeaderClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only changes the selection and does not set bModified.
            if (v instanceof TextView) {
                curView = (TextView) v;
                onCurViewChanged(layPreview);
            }
        }
    };

    public View.OnClickListener onBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Actions work in the current cell's parent layout, or in layPreview when there is no
            // current cell. The index defaults to the end of that layout.
            try {
                LinearLayout layParent;
                if	(curView == null || !(curView.getParent() instanceof LinearLayout)) layParent = layPreview;
                else layParent = (LinearLayout) curView.getParent();
                int prevWidth;
                int index = layParent.getChildCount();
                switch (v.getId()) {
                    case R.id.btnAddNext:
                    case R.id.btnAddBelow:
                        // Picks the first available mapping that no preview view carries as its
                        // tag yet, so each mapping appears at most once.
                        ColumnMapping newCol = null;
                        for (ColumnMapping c : mList.availColumns)
                            if (layPreview.findViewWithTag(c) == null) {
                                newCol = c;
                                break;
                            }
                        if (newCol == null) {
                            GM.ShowInfo(getContext(), R.string.msgAllColUsed);
                            return;
                        }
                        if (curView != null) {
                            // Adding across the parent's orientation needs a nesting level, such
                            // as adding below a cell in a horizontal row or next to a cell in a
                            // vertical group.
                            if ((v.getId() == R.id.btnAddNext && layParent.getOrientation() == LinearLayout.VERTICAL)
                                    || (v.getId() == R.id.btnAddBelow && layParent.getOrientation() == LinearLayout.HORIZONTAL)) {
                                LinearLayout layHlp = layParent;
                                index = layParent.indexOfChild(curView);
                                // Adding next to the top cell of a vertical group places the new
                                // cell after the whole group, in the group's own parent row.
                                if (v.getId() == R.id.btnAddNext && index == 0) {
                                    layParent = (LinearLayout) layParent.getParent();
                                    index = layParent.indexOfChild(layHlp) + 1;
                                } else {
                                    // Wraps the current cell in a new layout of the requested
                                    // orientation, placed in the cell's old slot with its old
                                    // width. The new cell is then appended after it. Row [A, B]
                                    // with B selected and "below" becomes [A, vertical(B, new)],
                                    // and the group keeps B's width.
                                    prevWidth = curView.getLayoutParams().width;
                                    layParent.removeView(curView);
                                    layParent = new LinearLayout(getContext());
                                    layParent.setOrientation(v.getId() == R.id.btnAddNext ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                                    addViewToParent(layHlp, layParent, index, prevWidth);
                                    addViewToParent(layParent, curView);
                                    index = layParent.getChildCount();
                                }
                            } else {
                                // Same orientation: the new cell goes directly after the current
                                // one.
                                index = layParent.indexOfChild(curView) + 1;
                            }
                        }
                        Column c = new Column();
                        c.mapping = newCol;
                        // The new cell becomes the current cell and takes the default width of a
                        // fresh Column.
                        curView = c.inflateSingleCol(getContext(), true, onHeaderClick);
                        addViewToParent(layParent, curView, index, c.width);
                        onCurViewChanged(layPreview);
                        break;
                    case R.id.btnDelCol:
                        // Refuses only to delete the last cell sitting directly in layPreview. Any
                        // nested cell may go.
                        if (curView != null && (layParent.getChildCount() >= 2 || layParent != layPreview)) {
                            View vHlp;
                            index = layParent.indexOfChild(curView);
                            layParent.removeView(curView);
                            // Clamps the index so it points at the last remaining child when the
                            // deleted cell was last. Row [A, B, C] with C deleted gives index 1
                            // and selects B.
                            if (index >= layParent.getChildCount()) index--;
                            // A nested group left with one child is dissolved into its parent at
                            // the group's slot. A single cell inherits the group's width. A single
                            // layout has its children moved from last to first into that same
                            // index, so they keep their original order.
                            if (layParent.getChildCount() == 1 && layParent != layPreview) {
                                LinearLayout layHlp = layParent;
                                vHlp = layParent.getChildAt(0);
                                layParent.removeView(vHlp);
                                prevWidth = layParent.getLayoutParams().width;
                                layParent = (LinearLayout) layParent.getParent();
                                index = layParent.indexOfChild(layHlp);
                                layParent.removeView(layHlp);
                                if (vHlp instanceof TextView) {
                                    addViewToParent(layParent, vHlp, index, prevWidth);
                                } else if (vHlp instanceof LinearLayout) {
                                    LinearLayout ll = (LinearLayout) vHlp;
                                    for (int i = ll.getChildCount() - 1; i >= 0; i--) {
                                        vHlp = ll.getChildAt(i);
                                        ll.removeView(vHlp);
                                        addViewToParent(layParent, vHlp, index);
                                    }
                                }
                            }
                            curView = null;
                            // Picks the new current cell at the index, descending into first
                            // children until a TextView is found. If none is found, curView stays
                            // null.
                            while (curView == null && layParent != null && index >= 0 && index < layParent.getChildCount()) {
                                vHlp = layParent.getChildAt(index);
                                if (vHlp instanceof TextView) {
                                    curView = (TextView) vHlp;
                                } else if (vHlp instanceof LinearLayout) {
                                    layParent = (LinearLayout) vHlp;
                                    index = 0;
                                } else {
                                    layParent = null;
                                }
                            }
                            onCurViewChanged(layPreview);
                            break;
                        }
                        return;
                    case R.id.btnDefault:
                        // The preview is replaced with the defaults only if the user confirms the
                        // question.
                        GM.ShowQuestion(getContext(), R.string.msgConfimDefHdr, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                if (mList != null) setPreview(mList.defaultColumns.inflate(getContext(), true, onHeaderClick));
                            } }, null);
                        break;
                    case R.id.btnSizeDown:
                    case R.id.btnSizeUp:
                        // An empty or unparsable field counts as 20. The step is 1 with a floor of
                        // 6, so "6" down stays 6. Writing the text goes through onEditSize, which
                        // applies it to the cell.
                        int size = 20;
                        if (etSize.getText().length() > 0) {
                            try {
                                size = Integer.parseInt(etSize.getText().toString());
                            } catch (Exception ex) {
                            }
                        }
                        size += v.getId() == R.id.btnSizeDown ? -1 : 1;
                        etSize.setText(String.format("%d", Math.max(6, size)));
                        break;
                    case R.id.btnWidthDown:
                    case R.id.btnWidthUp:
                        // An empty or unparsable field counts as 80. The step is 10 with a floor
                        // of 20, so "25" down gives 20. Writing the text goes through onEditWidth.
                        int width = 80;
                        if (etWidth.getText().length() > 0) {
                            try {
                                width = Integer.parseInt(etWidth.getText().toString());
                            } catch (Exception ex) {
                            }
                        }
                        width += v.getId() == R.id.btnWidthDown ? -10 : 10;
                        etWidth.setText(String.format("%d", Math.max(20, width)));
                        break;
                    case R.id.chbBold:
                    case R.id.chbItalic:
                        if (curView != null) {
                            // Rebuilds the style from both checkboxes, so toggling one keeps the
                            // other. A null typeface selects the default family with that style.
                            int style = 0;
                            if (chbBold.isChecked()) 	style |= Typeface.BOLD;
                            if (chbItalic.isChecked())	style |= Typeface.ITALIC;
                            curView.setTypeface(null, style);
                        }
                        break;
                    case R.id.chbWidthFill:
                        onViewWidthChanged();
                        break;
                }
                // Reached after every case that breaks. The early returns for a full column list
                // or a refused delete skip it, and so does any exception.
                bModified = true;
            } catch (Exception ex) {
                GM.ShowError(getContext(), ex, "onBtnClick error");
            }
        }
    };

    private AdapterView.OnItemSelectedListener onSpinnerSel = new AdapterView.OnItemSelectedListener() {
        // Acts only when a cell is selected. Each branch compares with the cell's current value
        // first, so selections echoed by onCurViewChanged change nothing.
        @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            Object selItem = parent.getItemAtPosition(pos);
            if (selItem != null && curView != null)
                switch (parent.getId()) {
                    case R.id.spColumn:
                        if (selItem instanceof ColumnMapping) {
                            ColumnMapping newMapping	= (ColumnMapping) selItem;
                            ColumnMapping prevMapping	= (ColumnMapping) curView.getTag();
                            if (prevMapping != newMapping) {
                                View prevView = layPreview.findViewWithTag(newMapping);
                                // If another cell already shows the chosen mapping, that cell
                                // takes over the current cell's old mapping, so the two cells swap
                                // and no mapping is shown twice.
                                if (prevView != null && prevMapping != null) {
                                    prevView.setTag(prevMapping);
                                    ((TextView) prevView).setText(prevMapping.displayNameId);
                                }
                                curView.setTag(newMapping);
                                curView.setText(newMapping.displayNameId);
                                bModified = true;
                            }
                        }
                        break;
                    case R.id.spGravity:
                        if (selItem instanceof SpinnerInt) {
                            SpinnerInt si = (SpinnerInt) selItem;
                            if (si.value != curView.getGravity()) {
                                curView.setGravity(si.value);
                                bModified = true;
                            }
                        }
                        break;
                    case R.id.spTextColor:
                        if (selItem instanceof Integer && (Integer) selItem != curView.getTextColors().getDefaultColor()) {
                            curView.setTextColor((Integer) selItem);
                            bModified = true;
                        }
                        break;
                }
        }
        @Override public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    private TextWatcher onEditSize = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override public void afterTextChanged(Editable s) {
            // Rewriting the Editable re-enters this watcher, first with empty text, which is
            // skipped, and then with "40", which applies the clamped value.
            if (s.length() > 0) {
                try {
                    int size = Integer.parseInt(s.toString());
                    // a size under 6 may still be typed on to, so only the view keeps the minimum
                    if (size > 40) {
                        size = 40;
                        s.clear();
                        s.append(String.format("%d", size));
                    }
                    // Comparing with the cell's current size in sp keeps echoed values from
                    // onCurViewChanged from marking the dialog as modified.
                    if (size >= 6 && curView != null && size != GM.pxToSp((int) curView.getTextSize(), curView.getResources().getDisplayMetrics())) {
                        curView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                        bModified = true;
                    }
                } catch (Exception ex) {
                    GM.ShowError(getContext(), ex, R.string.errEnterNumber);
                }
            }
        }
    };

    private TextWatcher onEditWidth = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                // Unparsable text shows an error and goes on with 80 as the typed width.
                int w = 80;
                try {
                    w = Integer.parseInt(s.toString());
                } catch (Exception ex) {
                    GM.ShowError(getContext(), ex, R.string.errEnterNumber);
                }
                // a width under 20 may still be typed on to; onViewWidthChanged keeps the minimum
                if (w > 600) {
                    w = 600;
                    s.clear();
                    s.append(String.format("%d", w));
                }
                if (curView != null) {
                    LinearLayout parent = (LinearLayout) curView.getParent();
                    // Only a cell with a fixed positive width reacts. Fill cells have a negative
                    // width, and their width field is disabled anyway. onViewWidthChanged then
                    // re-reads the field and applies the 20..600 clamp.
                    int width = parent.getOrientation() == LinearLayout.VERTICAL ? parent.getLayoutParams().width : curView.getLayoutParams().width;
                    if (width > 0 && w != width) {
                        onViewWidthChanged();
                        bModified = true;
                    }
                }
            }
        }
    };

    // CONTROLS ======================================================================

    private LinearLayout	layPreview;
    /**
     * The selected cell. It is null until setPreview finds a first TextView, and again after a
     * delete that finds no cell to select.
     */
    private TextView		curView = null;

    /**
     * These widgets are looked up in onCreate and are only read or written by the handlers after
     * that.
     */
    private Spinner			spColumn;
    private Spinner			spTextColor;
    private Spinner			spGravity;
    private CheckBox		chbWidthFill;
    private EditText		etWidth;
    private Button			btnWidthDown;
    private Button			btnWidthUp;
    private EditText		etSize;
    private CheckBox		chbBold;
    private CheckBox		chbItalic;

}
