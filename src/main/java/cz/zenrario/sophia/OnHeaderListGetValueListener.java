package cz.zenrario.sophia;

import android.widget.TextView;

// callback pro ziskani hodnoty sloupce
interface OnHeaderListGetValueListener {
	String onGetValue(TextView view, Object data, ColumnMapping columnMapping);
}
