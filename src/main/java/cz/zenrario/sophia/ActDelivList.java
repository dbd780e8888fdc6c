/*
 * Lists delivery orders not yet done whose delivery time is at or before a cut-off taken from the
 * current date, and lets the user turn one into a sales document. onCreate checks the database,
 * defines the header list's columns, initialises the list and loads the first cursor through
 * onUpdateData, which rebuilds the query with the list's current sort. Tapping a row re-reads that
 * order with its customer and shows a dialog offering document types allowed by the customer's
 * payment flags. Confirming starts ActTrnDoc with the order id and chosen type, then finishes this
 * screen. onGetValue supplies text for the column that has no cursor field.
 */
package cz.zenrario.sophia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * List of active delivery orders.
 */
public class ActDelivList extends HeaderActivity implements OnHeaderListUpdateDataListener,
        OnHeaderListGetValueListener, AdapterView.OnItemClickListener {
    /**
     * Set in onCreate only after the database check passes; onUpdateData and the menu handler
     * dereference it, so they rely on onCreate having completed.
     */
    private HeaderList list = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the database is closed the activity ends with an error before any list setup,
        // leaving list null.
        if (!DBase.isOpen()) {
            GM.ShowErrorAndFinish(this, R.string.appFinished);
            return;
        }
        // init controls
        setContent(R.layout.delivlist, R.string.cmdDelivList);
        list = (HeaderList) findViewById(R.id.hdrList);
        ColumnMapping cmDocNo = new ColumnMapping("docNo", 0, R.string.labelDocNo);
        // The empty field name marks a column with no cursor field; its text is produced by
        // onGetValue, which recognises it by the labelTargetDoc display name.
        ColumnMapping cmTargetDoc = new ColumnMapping("", 1, R.string.labelTargetDoc);
        ColumnMapping cmDtDeliv = new ColumnMapping("delivDT", 3, R.string.labelDtDeliv);
        ColumnMapping cmCustName = new ColumnMapping("custName", 0, R.string.labelCustomer);
        ColumnMapping cmCustStreet = new ColumnMapping("custStreet", 0, R.string.labelStreet);
        ColumnMapping cmCustCity = new ColumnMapping("custCity", 0, R.string.labelCity);
        list.availColumns.add(cmDocNo);
        list.availColumns.add(cmTargetDoc);
        list.availColumns.add(cmDtDeliv);
        list.availColumns.add(cmCustName);
        list.availColumns.add(new ColumnMapping("custName2", 0, R.string.labelName2));
        list.availColumns.add(cmCustStreet);
        list.availColumns.add(cmCustCity);
        list.availColumns.add(new ColumnMapping("note", 0, R.string.labelNote));
        // Nested Row arrays stack extra columns under a main column, so the target document type
        // appears beneath the document number and street and city beneath the customer name.
        list.defaultColumns.add(new Column(cmDocNo, -2, Gravity.LEFT, 20, 0,
                new Row[]{
                        new Row(new Column(cmTargetDoc, -2, Gravity.TOP | Gravity.LEFT, 12, 0))
                }));
        list.defaultColumns.add(new Column(cmDtDeliv, 140, Gravity.RIGHT, 20, 0));
        list.defaultColumns.add(new Column(cmCustName, 150, Gravity.RIGHT, 16, 0, new Row[]{
                new Row(new Column(cmCustStreet, 150, Gravity.RIGHT, 12, 0)),
                new Row(new Column(cmCustCity, 150, Gravity.RIGHT, 12, 0))
        }));
        // init runs after both column lists are filled, and onUpdateData then gives the list its
        // first cursor.
        list.init();
        onUpdateData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.listoption, menu);

        // remove all items except of menu "mnuSetupHdr"
        for (int i = menu.size() - 1; i >= 0; i--) {
            MenuItem mi = menu.getItem(i);
            if (mi.getItemId() != R.id.mnuSetupHdr)
                menu.removeItem(mi.getItemId());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.mnuSetupHdr)
            list.setupHeader();
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override // executes delivery from selected item
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Cursor set = null;
        // The list query selects D._id AS _id, so the adapter id is the DelivHdr row id, narrowed
        // to int for the query and the intent extra.
        final int delivId = (int) id;
        try {
            View vContent = this.getLayoutInflater().inflate(R.layout.delivexec, null);
            final Spinner spType = (Spinner) vContent.findViewById(R.id.spType);

            // get customer information
            String qry = String.format("SELECT D.docNo as docNo, D.trnType as trnType,"
                    + " C.name as custName, C.name2 as custName2, C.street as custStreet, C.city as custCity, C.flag as custFlag" +
                    " FROM DelivHdr AS D LEFT OUTER JOIN Customer AS C ON (D.custID = C._id)" +
                    " WHERE D._id=%d", delivId);
            // The outer join still finds an order whose customer row is missing; the customer
            // fields are then null.
            set = DBase.db.rawQuery(qry, null);
            // No matching order means no dialog; finally still closes the cursor.
            if (!set.moveToFirst())
                return;
            String strTitle = String.format("%s %s?", getString(R.string.msgExecDeliv), DBase.getString(set, "docNo"));

            TextView tvCustomer = (TextView) vContent.findViewById(R.id.tvCustomer);
            tvCustomer.setText(String.format("%s\n%s\n%s\n%s",
                    DBase.getString(set, "custName"),
                    DBase.getString(set, "custName2"),
                    DBase.getString(set, "custStreet"),
                    DBase.getString(set, "custCity")
            ));

            // combo for order type selection
            int custFlag = DBase.getInt(set, "custFlag");
            int targetType = DBase.getInt(set, "trnType");
            // Closed and nulled as soon as its values are read, so finally does not close it
            // twice.
            set.close();
            set = null;
            ArrayList<SpinnerInt> arrItem = new ArrayList<>();

            // add current type
            if (targetType >= 0 && targetType < DocType.TRN_CNT)
                arrItem.add(new SpinnerInt(CoApp.getDocName(targetType), targetType));

            // append suitable delivery types by customer flags
            if ((custFlag & CustFlag.PaymCash) != 0) {
                if (targetType != DocType.CashSale)
                    arrItem.add(new SpinnerInt(CoApp.getDocName(DocType.CashSale), DocType.CashSale));
                if (targetType != DocType.CashSale99)
                    arrItem.add(new SpinnerInt(CoApp.getDocName(DocType.CashSale99), DocType.CashSale99));
                if (targetType != DocType.SimpleDoc)
                    arrItem.add(new SpinnerInt(CoApp.getDocName(DocType.SimpleDoc), DocType.SimpleDoc));
            }
            if ((custFlag & CustFlag.PaymInv) != 0) {
                if (targetType != DocType.Deliv)
                    arrItem.add(new SpinnerInt(CoApp.getDocName(DocType.Deliv), DocType.Deliv));
                if (targetType != DocType.Deliv99)
                    arrItem.add(new SpinnerInt(CoApp.getDocName(DocType.Deliv99), DocType.Deliv99));
                if (targetType != DocType.Invoice)
                    arrItem.add(new SpinnerInt(CoApp.getDocName(DocType.Invoice), DocType.Invoice));
            }
            ArrayAdapter<SpinnerInt> adapter = new ArrayAdapter<>(this, R.layout.rowspinner, arrItem);
            adapter.setNotifyOnChange(false);
            adapter.setDropDownViewResource(R.layout.rowspinner);
            spType.setAdapter(adapter);
            spType.setSelection(0);

            final AlertDialog dlg = new AlertDialog.Builder(this)
                    .setTitle(strTitle)
                    .setIcon(R.drawable.ic_dialog_question)
                    .setCancelable(true)
                    .setView(vContent)
                    .setPositiveButton(R.string.labelYes, null)
                    .setNegativeButton(R.string.labelNo, null)
                    .create();
            dlg.show();
            // The listener replaces the button's default dismiss behaviour, so the dialog stays
            // open when nothing is selected; it is attached after show because the button is
            // looked up on the shown dialog.
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SpinnerInt si = (SpinnerInt) spType.getSelectedItem();
                    if (si == null)
                        GM.ShowError(ActDelivList.this, R.string.errSelOrderTarget);
                    else {
                        dlg.dismiss();
                        Intent i = new Intent(getApplicationContext(), ActTrnDoc.class);
                        // The chosen type is sent both as delivTarget and as Type.
                        i.putExtra("delivID", delivId);
                        i.putExtra("delivTarget", si.value);
                        i.putExtra("Type", si.value);
                        // FORWARD_RESULT hands this activity's result target to ActTrnDoc, and
                        // finish then removes the list from the back stack.
                        i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        startActivity(i);
                        finish();
                    }
                }
            });
        } catch (Exception ex) {
            // Any failure while querying or building the dialog is reported as a database read
            // error.
            GM.ShowError(this, ex, R.string.errDbRead);
        } finally {
            try {
                if (set != null) set.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onUpdateData() {
        try {
            // close the old cursor
            Cursor set = list.getCursor();
            // The previous cursor is unmanaged and closed before a new one opens, so repeated
            // refreshes such as after a sort change do not leave cursors open.
            if (set != null) {
                stopManagingCursor(set);
                if (!set.isClosed()) set.close();
            }

            // get only recent active orders
            GregorianCalendar curDT = new GregorianCalendar();
            // The cut-off is the current time with its time part adjusted by GM.setTimePart, then
            // converted by DBase.dbTime for comparison with delivDT.
            GM.setTimePart(curDT, false);
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("SELECT D._id AS _id, D.docNo, D.delivDT, D.trnType, D.note,"
                            + " C.name as custName, C.name2 as custName2, C.street as custStreet, C.city as custCity"
                            + " FROM DelivHdr AS D LEFT OUTER JOIN Customer AS C ON (D.custID = C._id)"
                            + " WHERE D.done = 0 AND D.delivDT<=%d",
                    DBase.dbTime(curDT)));
            String strSort = list.getSqlSort();
            // ORDER BY is added only when the list has a sort; customer name breaks ties.
            if (strSort != null && strSort.length() > 0)
                sb.append(String.format(" ORDER BY %s, C.name", strSort));

            // open the new cursor
            set = DBase.db.rawQuery(sb.toString(), null);
            // Managing the cursor ties it to the activity lifecycle; it is released explicitly on
            // the next refresh.
            startManagingCursor(set);
            list.setCursor(set);
        } catch (Exception ex) {
            GM.ShowError(this, ex, R.string.errDbRead);
        }
    }

    /**
     * Shows a text representation for data.<br/>
     * Parameter <code>data</code> is casted to <code>android.database.Cursor</code>.<br>
     * Columns from the cursor are:
     * <ul>
     * <li>_id</li>
     * <li>docNo</li>
     * <li>delivDT</li>
     * <li>trnType</li>
     * <li>note</li>
     * <li>custName</li>
     * <li>custName2</li>
     * <li>custStreet</li>
     * <li>custCity</li>
     * </ul>
     */
    @Override // returns a text representation of object in the list
    public String onGetValue(TextView view, Object data, ColumnMapping col) {
        String s = "";
        try {
            Cursor c = (Cursor) data;
            // Only the target document column is resolved here, mapping trnType to a document
            // name; every other column gets an empty string from this method.
            switch (col.displayNameId) {
                case R.string.labelTargetDoc:
                    s = CoApp.getDocName(c.getInt(c.getColumnIndexOrThrow("trnType")));
                    break;
            }
        } catch (Exception ex) {
            // A cursor error is reported and the column shows an empty string.
            GM.ShowError(this, ex, R.string.errDbRead);
        }
        return s;
    }
}
