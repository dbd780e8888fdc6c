package cz.zenrario.sophia;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Service SQL console (opened by the secret click sequence in DlgAbout and DlgDbInfo).
 * The element, table and field pickers fill the command line; a query shows its records one at a time.
 * Opening it switches the service mode on, so DlgDbInfo offers the database import.
 */
public class ActSqlManager extends HeaderActivity {
	private Spinner spElm, spTbl, spFld;
	private EditText etCmd;
	private SeekBar seekRecPos;
	private Cursor set = null;
	private int recPos = 0;
	private ArrayList<HashMap<String, String>> arrRec = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter adapterRec;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!DBase.isOpen()) {
			GM.ShowErrorAndFinish(this, R.string.appFinished);
			return;
		}
		CoApp.SERVICEMODE = true;
		setContent(R.layout.sqlmanager, R.string.cmdDbInfo);

		spElm = (Spinner)findViewById(R.id.spElm);
		spTbl = (Spinner)findViewById(R.id.spTbl);
		spFld = (Spinner)findViewById(R.id.spFld);
		etCmd = (EditText)findViewById(R.id.etCmd);
		seekRecPos = (SeekBar)findViewById(R.id.seekRecPos);
		adapterRec = new SimpleAdapter(this, arrRec, R.layout.rowlistitem_2col, new String[] {"col1", "col2"}, new int[] {R.id.col1, R.id.col2});
		((ListView)findViewById(R.id.listRec)).setAdapter(adapterRec);

		setItems(spElm, "SELECT DISTINCT type FROM sqlite_master ORDER BY type<>'table', type", 0);
		spElm.setOnItemSelectedListener(new OnPick() {
			void onPick(String elm, int pos) {
				setItems(spTbl, "SELECT name FROM sqlite_master WHERE type=? ORDER BY name", 0, elm);
			}
		});
		spTbl.setOnItemSelectedListener(new OnPick() {
			void onPick(String name, int pos) {
				String elm = spElm.getSelectedItem().toString();
				if (elm.equals("table") || elm.equals("view")) etCmd.setText("SELECT * FROM " + name);
				else etCmd.setText(getItems("SELECT sql FROM sqlite_master WHERE name=?", 0, name).get(0));
				etCmd.setSelection(etCmd.length());
				ArrayList<String> arrFld = getItems("pragma table_info(" + name + ")", 1);
				arrFld.add(0, "");
				setItems(spFld, arrFld);
			}
		});
		spFld.setOnItemSelectedListener(new OnPick() {
			void onPick(String fld, int pos) {
				if (pos == 0) return;
				etCmd.getText().insert(Math.max(etCmd.getSelectionStart(), 0), fld);
				spFld.setSelection(0);
			}
		});

		findViewById(R.id.btnExec).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { execCmd(); }
		});
		findViewById(R.id.btnPrevRec).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { if (recPos > 0) showRec(recPos - 1); }
		});
		findViewById(R.id.btnNextRec).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { if (set != null && recPos < set.getCount() - 1) showRec(recPos + 1); }
		});
		seekRecPos.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) { if (fromUser) showRec(progress); }
			public void onStartTrackingTouch(SeekBar sb) { }
			public void onStopTrackingTouch(SeekBar sb) { }
		});
		showRec(0);
	}

	@Override
	protected void onDestroy() {
		closeSet();
		super.onDestroy();
	}

	private void execCmd() {
		String cmd = etCmd.getText().toString().trim();
		closeSet();
		try {
			String u = cmd.toUpperCase();
			if (u.startsWith("SELECT") || u.startsWith("PRAGMA")) {
				set = DBase.db.rawQuery(cmd, null);
				seekRecPos.setMax(Math.max(set.getCount() - 1, 0));
			} else {
				DBase.db.execSQL(cmd);
				GM.ShowInfo(this, String.format("%s\n\n%s", cmd, getString(R.string.labelOk)));
			}
		} catch (Exception ex) {
			closeSet();
			GM.ShowError(this, ex, R.string.errRunCommand);
		}
		showRec(0);
	}

	private void showRec(int pos) {
		recPos = pos;
		arrRec.clear();
		int cnt = set != null ? set.getCount() : 0;
		if (cnt > 0 && set.moveToPosition(pos)) {
			for (int i = 0; i < set.getColumnCount(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("col1", set.getColumnName(i));
				map.put("col2", set.getType(i) == Cursor.FIELD_TYPE_BLOB ? "[BLOB]" : DBase.getString(set, i));
				arrRec.add(map);
			}
		}
		adapterRec.notifyDataSetChanged();
		seekRecPos.setProgress(pos);
		((TextView)findViewById(R.id.tvRecPos)).setText(String.format("%s: %d / %d", getString(R.string.labelRecCount), cnt > 0 ? pos + 1 : 0, cnt));
	}

	private void closeSet() {
		if (set != null && !set.isClosed()) set.close();
		set = null;
	}

	/** Values of the column col of a query */
	private ArrayList<String> getItems(String sql, int col, String... args) {
		ArrayList<String> arr = new ArrayList<String>();
		Cursor c = null;
		try {
			c = DBase.db.rawQuery(sql, args);
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) arr.add(c.getString(col));
		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDbRead);
		} finally {
			if (c != null && !c.isClosed()) c.close();
		}
		return arr;
	}

	private void setItems(Spinner sp, String sql, int col, String... args) {
		setItems(sp, getItems(sql, col, args));
	}

	private void setItems(Spinner sp, ArrayList<String> arr) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.rowspinner, arr);
		adapter.setDropDownViewResource(R.layout.rowspinner);
		sp.setAdapter(adapter);
	}

	private abstract class OnPick implements AdapterView.OnItemSelectedListener {
		abstract void onPick(String item, int pos);
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) { onPick(parent.getItemAtPosition(pos).toString(), pos); }
		public void onNothingSelected(AdapterView<?> parent) { }
	}
}
