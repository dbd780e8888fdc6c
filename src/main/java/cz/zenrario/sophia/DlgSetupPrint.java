/*
 * Edits printer settings in a two-tab dialog: onCreate loads a SetupPrint object, fills the views
 * and spinners from it and attaches listeners. Spinner selections decide which fields are visible
 * and refresh dependent lists, such as code pages for the chosen printer and paired Bluetooth
 * devices for the Bluetooth port. The paper-size spinner and the width and height fields keep each
 * other and data.page in step. OK and Test both run updateData, which copies and checks the view
 * values into data in a fixed order and stops at the first bad one; OK then saves and closes,
 * while Test prints a test page with the unsaved settings.
 */
package cz.zenrario.sophia;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

public class DlgSetupPrint extends Dialog {

	TabHost tabHost = null;
	FrameLayout tabContent = null;
	
	/**
	 * Working copy of the settings. Paper size and dimensions are written into it while the user
	 * edits; everything else is written in updateData. Only the OK button persists it, through
	 * save().
	 */
	SetupPrint data = new SetupPrint();
	
	CheckBox chbAskPrintRepeat, chbBTsecure;
	Spinner spPrinter, spCodePage, spPort, spPaperSize, spBT;
	TableLayout tblIP;
	EditText etIPaddr, etIPport;
	TextView tvLPI, tvDPI, tvRes;
	EditText etLPI, etDPI;
	EditText etPaperWidth, etPaperHeight;
	EditText etMarginTop, etMarginBottom, etMarginLeft, etMarginRight;
	
	/**
	 * One listener serves the printer, port and paper-size spinners, told apart by the parent's
	 * view id. Their items are all SpinnerInt, so value holds the printer, port or paper-size
	 * constant.
	 */
	private AdapterView.OnItemSelectedListener onSpinnerSel = new AdapterView.OnItemSelectedListener() {
		
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        	SpinnerInt selItem = (SpinnerInt)parent.getItemAtPosition(pos);
        	if(selItem != null) {
        		switch(parent.getId()) {
        			case R.id.spPrinter: {
        				// Runs before the visibility changes. When a code page is already
        				// selected, updateCodePages keeps it for the new printer if that printer
        				// offers it.
        				DlgSetupPrint.this.updateCodePages();
        				// LPI is hidden for CPCL, DPL and ZPL, and DPI is shown only for CPCL and
        				// ESCPOS. For example, ESCPOS shows both, CPCL only DPI and PCL5 only LPI;
        				// the resolution caption is hidden only when both are hidden, as for DPL.
        				int visibilityLPI = (selItem.value != PrinterType.CPCL && selItem.value != PrinterType.DPL && selItem.value != PrinterType.ZPL) ? View.VISIBLE : View.GONE;
        				tvLPI.setVisibility(visibilityLPI);
        				etLPI.setVisibility(visibilityLPI);
        				int visibilityDPI = (selItem.value == PrinterType.CPCL || selItem.value == PrinterType.ESCPOS) ? View.VISIBLE : View.GONE;
        				tvDPI.setVisibility(visibilityDPI);
        				etDPI.setVisibility(visibilityDPI);
        				tvRes.setVisibility((visibilityLPI != View.VISIBLE && visibilityDPI != View.VISIBLE) ? View.GONE : View.VISIBLE);
        				break;
        			}
        			case R.id.spPort:
        				int visibility = (selItem.value == PortType.IP) ? View.VISIBLE : View.GONE;
        				tblIP.setVisibility(visibility);
        				etIPaddr.setVisibility(visibility);
        				etIPport.setVisibility(visibility);
        				
        				// The Bluetooth device list is rebuilt each time the Bluetooth port is
        				// selected, so newly paired devices appear.
        				visibility = (selItem.value == PortType.BT) ? View.VISIBLE : View.GONE;
        				spBT.setVisibility(visibility);
        				chbBTsecure.setVisibility(visibility);
        				if(selItem.value == PortType.BT)
        					DlgSetupPrint.this.updateBT();
        				break;
        			case R.id.spPaperSize:
        				String s;
        				// Loads the dimensions of the chosen size into data.page, then mirrors
        				// them into the text fields.
        				data.page.size = selItem.value;
        				data.setPageSize(selItem.value);
        				
        				s = Double.toString(data.page.width);
        				// The text is rewritten only when it differs. setText fires the field's
        				// TextWatcher, and onDimensionChanged then finds the parsed value equal to
        				// data.page and returns early, so the spinner and the fields do not update
        				// each other in a loop.
        				if(!s.equalsIgnoreCase(etPaperWidth.getText().toString()))
        					etPaperWidth.setText(s);
        				s = Double.toString(data.page.height);
        				if(!s.equalsIgnoreCase(etPaperHeight.getText().toString())) {
        					etPaperHeight.setText(s);
        					// Puts the cursor at the end of the new height text.
        					etPaperHeight.setSelection(s.length());
        				}
        				break;
        		}
        	}
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };	

	public DlgSetupPrint(Context context) {
		super(context, R.style.NoTitleDialog);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setupprint);
		
	    // Must run before the views are filled, because every initial field value and spinner
	    // position below is read from data.
	    data.load();
	    
		findViewById(R.id.btnOK).setOnClickListener(onBtnClick);
		findViewById(R.id.btnTest).setOnClickListener(onBtnClick);			
		
		Resources res = getContext().getResources();
	    tabHost = (TabHost)findViewById(android.R.id.tabhost);
	    tabContent = (FrameLayout)findViewById(android.R.id.tabcontent);
		tabHost.setup();
		
	    TabHost.TabSpec specPrn = tabHost.newTabSpec("").setContent(R.id.tabPrn).setIndicator(res.getString(R.string.labelPrinter), res.getDrawable(R.drawable.ic_tab_printer));
	    TabHost.TabSpec specPage = tabHost.newTabSpec("").setContent(R.id.tabPage).setIndicator(res.getString(R.string.labelPrnPage), res.getDrawable(R.drawable.ic_tab_page));
	    tabHost.addTab(specPrn);
	    tabHost.addTab(specPage);
	    tabHost.setCurrentTab(0);		
	    
	    spPrinter = (Spinner)findViewById(R.id.spPrinter);
	    spCodePage = (Spinner)findViewById(R.id.spCodePage);
	    spPort = (Spinner)findViewById(R.id.spPort);
	    spBT = (Spinner)findViewById(R.id.spBT);
	    spPaperSize = (Spinner)findViewById(R.id.spPaperSize);
	    
	    tblIP = (TableLayout)findViewById(R.id.tblIP);
	    etIPaddr = (EditText)findViewById(R.id.etIPaddr);
	    etIPport = (EditText)findViewById(R.id.etIPport);
	    chbBTsecure = (CheckBox)findViewById(R.id.chbBTsecure);
	    chbAskPrintRepeat =(CheckBox)findViewById(R.id.chbAskPrintRepeat);
	    
	    tvRes = (TextView)findViewById(R.id.tvResolution);
	    tvLPI = (TextView)findViewById(R.id.tvLPI);
	    etLPI = (EditText)findViewById(R.id.etLPI);
	    // LPI and DPI are filled whatever the printer type. Their visibility is set later by the
	    // printer spinner's listener, and updateData reads only the visible ones.
	    etLPI.setText(Integer.toString(data.LPI));
	    tvDPI = (TextView)findViewById(R.id.tvDPI);
	    etDPI = (EditText)findViewById(R.id.etDPI);
	    etDPI.setText(Integer.toString(data.DPI));	    
	    
	    
	    etPaperWidth = (EditText)findViewById(R.id.etPaperWidth);
	    // Every edit of width or height goes straight into data.page and may switch the paper-size
	    // spinner. The paper fields get no text here; it arrives when the paper-size spinner
	    // reports its first selection.
	    etPaperWidth.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				DlgSetupPrint.this.onDimensionChanged(etPaperWidth);
			}
		});
	    
	    etPaperHeight = (EditText)findViewById(R.id.etPaperHeight);
	    etPaperHeight.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				DlgSetupPrint.this.onDimensionChanged(etPaperHeight);
			}
		});	    
	    
	    etMarginTop = (EditText)findViewById(R.id.etMarginTop);
	    etMarginBottom = (EditText)findViewById(R.id.etMarginBottom);
	    etMarginLeft = (EditText)findViewById(R.id.etMarginLeft);
	    etMarginRight = (EditText)findViewById(R.id.etMarginRight);

	    etMarginTop.setText(Double.toString(data.marginTop));
	    etMarginBottom.setText(Double.toString(data.marginBottom));
	    etMarginLeft.setText(Double.toString(data.marginLeft));
	    etMarginRight.setText(Double.toString(data.marginRight));
	    
	    // Shows this fixed address only when no IP address has been saved.
	    etIPaddr.setText(TextUtils.isEmpty(data.IPaddr) ? "192.168.10.1" : data.IPaddr);
	    etIPport.setText(Integer.toString(data.IPport));
	    chbBTsecure.setChecked(data.BTsecure);
	    chbAskPrintRepeat.setChecked(data.askPrintRepeat);
	    
	    ArrayList<SpinnerInt> arrPrinter = new ArrayList<SpinnerInt>();
	    arrPrinter.add(new SpinnerInt(getContext().getString(R.string.labelNoPrint), PrinterType.NONE));
	    arrPrinter.add(new SpinnerInt("ESC/P 9-pin", PrinterType.ESCP_9pin));
	    arrPrinter.add(new SpinnerInt("ESC/P 24/48-pin", PrinterType.ESCP));
	    arrPrinter.add(new SpinnerInt("ESC/P 2", PrinterType.ESCP2));
	    arrPrinter.add(new SpinnerInt("ESC POS", PrinterType.ESCPOS));
	    arrPrinter.add(new SpinnerInt("CPCL (Zebra)", PrinterType.CPCL));
	    arrPrinter.add(new SpinnerInt("PCL5 (HP Laser Jet)", PrinterType.PCL5));
	    
	    int selPos;
	    // Linear search for the saved printer type. If it is not in the list, the position falls
	    // back to the first entry, "no print".
	    for(selPos = 0; selPos < arrPrinter.size(); selPos++) {
	    	if(arrPrinter.get(selPos).value == data.prnType)
	    		break;
	    }
	    if(selPos < 0 || selPos >= arrPrinter.size())
	    	selPos = 0;
	    
	    ArrayAdapter<SpinnerInt> adapter = new ArrayAdapter<SpinnerInt>(this.getContext(), android.R.layout.simple_spinner_item, arrPrinter);
	    // With notification off, later add or clear calls on this adapter do not refresh the
	    // spinner by themselves. These lists are built once here.
	    adapter.setNotifyOnChange(false); 
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spPrinter.setAdapter(adapter);		
	    spPrinter.setSelection(selPos);
	    // The listener is attached after setSelection. The spinner still reports its selection
	    // when it is first laid out, and that runs the visibility and code-page setup for the
	    // loaded values.
	    spPrinter.setOnItemSelectedListener(onSpinnerSel);
	    
	    
	    ArrayList<SpinnerInt> arrPort = new ArrayList<SpinnerInt>();
	    arrPort.add(new SpinnerInt(getContext().getString(R.string.labelPrintToFile), PortType.FILE));
	    arrPort.add(new SpinnerInt(getContext().getString(R.string.labelPrintToIP), PortType.IP));
	    // Bluetooth is offered only when the device has an adapter. A saved Bluetooth port on a
	    // device without one falls back to the first entry, print to file.
	    if(BluetoothAdapter.getDefaultAdapter() != null)
	    	arrPort.add(new SpinnerInt("Bluetooth", PortType.BT));
	    
	    for(selPos = 0; selPos < arrPort.size(); selPos++) {
	    	if(arrPort.get(selPos).value == data.portType)
	    		break;
	    }	    
	    if(selPos < 0 || selPos >= arrPort.size())
	    	selPos = 0;
	    
	    ArrayAdapter<SpinnerInt> adapterPort = new ArrayAdapter<SpinnerInt>(this.getContext(), android.R.layout.simple_spinner_item, arrPort);
	    adapterPort.setNotifyOnChange(false); 
	    adapterPort.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spPort.setAdapter(adapterPort);		
	    spPort.setSelection(selPos);
	    spPort.setOnItemSelectedListener(onSpinnerSel);	    
	    
	    selPos = 0;
	    ArrayList<SpinnerInt> arrPaper = new ArrayList<SpinnerInt>();
	    // Walks every paper-size id below PaperSize.Count; ids without a label here are skipped by
	    // continue.
	    for(int ps = 0; ps < PaperSize.Count; ps++) {
	    	String s;
	    	switch(ps) {
	    		case PaperSize.A4: s="A4"; break;
	    		case PaperSize.LETTER: s = "Letter"; break;
	    		case PaperSize.A5: s = "A5"; break;
	    		case PaperSize.CONTINUOUS: s = getContext().getString(R.string.labelPaperContinuous); break;
	    		case PaperSize.CUSTOM: s = getContext().getString(R.string.labelPaperCustom); break;
	    		case PaperSize.EXECUTIVE: s = "Executive"; break;
	    		case PaperSize.LEGAL: s = "Legal"; break;
	    		default: continue;
	    	}
	    	arrPaper.add(new SpinnerInt(s, ps));
	    	// selPos is a position in arrPaper, not the id itself, because skipped ids would shift
	    	// later positions.
	    	if(data.page.size == ps)
	    		selPos = arrPaper.size()-1;
	    }
	    	    
	    if(selPos < 0 || selPos >= arrPaper.size())
	    	selPos = 0;
	    
	    ArrayAdapter<SpinnerInt> adapterPaper = new ArrayAdapter<SpinnerInt>(this.getContext(), android.R.layout.simple_spinner_item, arrPaper);
	    adapterPaper.setNotifyOnChange(false); 
	    adapterPaper.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spPaperSize.setAdapter(adapterPaper);		
	    spPaperSize.setSelection(selPos);
	    spPaperSize.setOnItemSelectedListener(onSpinnerSel);
	}
	
	/**
	 * Parses the edited width or height into data.page and, unless the paper is continuous,
	 * reselects the paper size that matches both dimensions. An empty field counts as 0.
	 */
	private void onDimensionChanged(EditText v) {
		if(v == null)
			return;
				
		double dHlp = 0;
		String s = v.getText().toString();
		if(!TextUtils.isEmpty(s)) {
			try {
				// A locale-formatted entry such as "21,0" fails here. It is retried with the
				// locale's decimal separator replaced by '.', giving 21.0.
				dHlp = Double.parseDouble(s);
			} catch(Exception e) {
				try {
					char dec = GM.getDecimalSeparator();
					dHlp = Double.parseDouble(s.replace(dec, '.'));
				} catch(Exception ex) {
					// Text that parses neither way shows an error and leaves data.page unchanged.
					GM.ShowError(getContext(), ex, R.string.errEnterNumber);
					return;
				}
			}
		}
		
		if(v.getId() == R.id.etPaperWidth) {
    		// The early return when the value is unchanged stops the round trip from the
    		// paper-size spinner, whose listener writes these same values into the field.
    		if(dHlp == data.page.width)
    			return;
    		data.page.width = dHlp;
		}
    	else {
    		if(dHlp == data.page.height)
    			return;    		
    		data.page.height = dHlp;
    	}
		
		// Continuous paper keeps its size; otherwise match the dimensions against the predefined papers
		if(data.page.size != PaperSize.CONTINUOUS) {
    		// Starts as CUSTOM and is replaced only by a predefined paper whose width and height
    		// are both exactly equal as doubles. For example, the right width with a different
    		// height stays CUSTOM.
    		data.page.size = PaperSize.CUSTOM;
    		
		    for(PageData pd : SetupPrint.defPapers) { 
		    	if(pd.width == data.page.width && pd.height == data.page.height) {
		    		data.page.size = pd.size;
		    		break;
		    	}
		    }
		    
		    // If this changes the spinner selection, the spinner's listener runs the paper-size
		    // case, which calls setPageSize for the chosen size.
		    for(int i = 0; i < spPaperSize.getCount(); i++) {
		    	if(((SpinnerInt)spPaperSize.getItemAtPosition(i)).value == data.page.size) {
		    		spPaperSize.setSelection(i);
		    		break;
		    	}
		    }
    	}
    }	
	
	@SuppressWarnings("unchecked")
	private void updateBT() {
		// Rebuilds the list of paired Bluetooth devices and selects the one whose address matches
		// data.BTaddr, ignoring case.
		ArrayAdapter<SpinnerString> adapter = (ArrayAdapter<SpinnerString>)spBT.getAdapter();
		
		if(adapter == null) {
			adapter = new ArrayAdapter<SpinnerString>(this.getContext(), android.R.layout.simple_spinner_item, new ArrayList<SpinnerString>());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spBT.setAdapter(adapter);			
		} else {
			// On a refresh, the device picked so far is copied into data.BTaddr before the list is
			// cleared, so the refresh keeps that choice.
			SpinnerString item = (SpinnerString)spBT.getSelectedItem();
			if(item != null)
				data.BTaddr = item.value;
		}

		adapter.clear();
		
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter ();
		if(ba == null) 
			return;
		
		Set<BluetoothDevice> pairedDevices = ba.getBondedDevices();
		// With Bluetooth missing or no paired devices, the list stays empty and updateData reports
		// that no device is selected.
		if(pairedDevices.size() <= 0)
			return;
		 	
		for(BluetoothDevice device : pairedDevices) {
			SpinnerString item = new SpinnerString(device.getName(), device.getAddress());
			adapter.add(item);
			// Each match moves the selection, so the last device with that address wins.
			if(data.BTaddr.equalsIgnoreCase(item.value))
				spBT.setSelection(adapter.getCount()-1);
		}
    }	
	
	@SuppressWarnings("unchecked")
	private void updateCodePages() {
		// Refills the code-page spinner with the code pages Printer.getAvailCodePage returns for
		// the selected printer.
		SpinnerInt selPrinter = (SpinnerInt)spPrinter.getSelectedItem();
		
		if(selPrinter != null) {
			// On the first call the spinner has no adapter yet, so the saved code page is the one
			// to select. On later calls the current spinner choice takes its place.
			int selCP = data.codePage;
			
			ArrayAdapter<SpinnerInt> adapter = (ArrayAdapter<SpinnerInt>)spCodePage.getAdapter();
			if(adapter == null) {
				adapter = new ArrayAdapter<SpinnerInt>(this.getContext(), android.R.layout.simple_spinner_item, new ArrayList<SpinnerInt>());
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spCodePage.setAdapter(adapter);
			} else {
				SpinnerInt cp = (SpinnerInt)spCodePage.getSelectedItem(); 
				if(cp != null)
					selCP = cp.value;
			}
			
			adapter.clear();
			
			// Positions in this list match spinner positions, which is why setSelection below uses
			// i.
			ArrayList<Integer> arrCP = Printer.getAvailCodePage(selPrinter.value);
			
			for(int i = 0; i < arrCP.size(); i++) {
				int cp = arrCP.get(i);
				String s;
				switch(cp) {
				case 850: s = "IBM850, West European,MS-DOS Latin 1"; break;
				case 852: s = "IBM852, East European,MS-DOS Latin 2"; break;
				case 855: s = "IBM855, Cyrillic"; break;
				case 869: s = "IBM869, Greek"; break;
				case 1250: s = "Windows-1250, East European"; break;
				case 1251: s = "Windows-1251, Cyrillic"; break;
				case 1252: s = "Windows-1252, West European"; break;
				case 1253: s = "Windows-1253, Greek"; break;
				case 28591: s = "ISO-8859-1, West European,ISO Latin1"; break;
				case 28592: s = "ISO-8859-2, East European,ISO Latin2"; break;
				case 28595: s = "ISO-8859-5, Cyrillic"; break;
				case 28597: s = "ISO-8859-7, Greek"; break;
				case 28605: s = "ISO-8859-15, ISO Latin9"; break;
				case 20127: s = "US-ASCII"; break;
				case 0: s = getContext().getString(R.string.labelNoDiacritics); break;
				case 950: s = "BIG5"; break;
				default:
					// Unlisted numbers get generated labels. For example, 1254 becomes
					// "Windows-1254", 28594 becomes "ISO-8859-4" (28594 - 28590) and 437 becomes
					// "CP437".
					if(cp >= 1250 && cp <= 1258)
						s = String.format("Windows-%d", cp);
					else if(cp > 28591 && cp <= 28605)
						s = String.format("ISO-8859-%d", cp - 28590);
					else
						s = String.format("CP%d", cp);
					break;
				}
				
				adapter.add(new SpinnerInt(s, cp));
				// If the remembered code page is not offered for this printer, no selection is set
				// here.
				if(cp == selCP)
					spCodePage.setSelection(i);			
			}	    
		}
	}
	
	/**
	 * Copies the view values into data and returns true only when every required value is present
	 * and parses. On the first failure it shows an error, switches to the field's tab, focuses the
	 * field and returns false. Values copied before a failure stay in data but are not saved.
	 */
	private boolean updateData() {
		SpinnerInt selItem = (SpinnerInt)spPrinter.getSelectedItem();
		if(selItem == null) {
			GM.ShowError(getContext(), R.string.errSelPrinter);
			return false;
		}
		data.prnType = selItem.value;
		
		selItem = (SpinnerInt)spCodePage.getSelectedItem();
		if(selItem == null) {
			GM.ShowError(getContext(), R.string.errSelEncoding);
			return false;
		}
		data.codePage = selItem.value;
		
		selItem = (SpinnerInt)spPort.getSelectedItem();
		if(selItem == null) {
			GM.ShowError(getContext(), R.string.errSelPrnPort);
			return false;
		}
		data.portType = selItem.value;
		// The file port needs no extra fields, so it has no case here.
		switch(data.portType) {
		case PortType.IP:
			data.IPaddr = etIPaddr.getText().toString().trim();
			// An address that is empty after trimming is refused; its content is not checked
			// further.
			if(data.IPaddr.length() < 1) {
				GM.ShowError(getContext(), R.string.errEnterIPaddr);
				tabHost.setCurrentTab(0);
				etIPaddr.requestFocus();
				return false;
			} else {
				try {
					data.IPport = Integer.parseInt(etIPport.getText().toString());
				} catch(NumberFormatException ex) {
					GM.ShowError(getContext(), ex, R.string.errEnterIPport);
					tabHost.setCurrentTab(0);
					etIPport.requestFocus();
					return false;
				}
			}
			break;
			
		case PortType.BT:
			SpinnerString selItemBT = (SpinnerString)spBT.getSelectedItem();
			if(selItemBT == null) {
				GM.ShowError(getContext(), R.string.errSelBluetooth);
				// Unlike the other failures, this one does not switch tabs before focusing.
				spBT.requestFocus();
				return false;
			}
			data.BTaddr = selItemBT.value;
			data.BTsecure = chbBTsecure.isChecked();
			break;
		}
		
		data.askPrintRepeat =  chbAskPrintRepeat.isChecked();
		
		// LPI and DPI are read only while visible, so their saved values are kept for printer
		// types that hide them.
		if(etLPI != null && etLPI.getVisibility() == View.VISIBLE) {
			try {
				data.LPI = Integer.parseInt(etLPI.getText().toString()); 
			} catch(NumberFormatException ex) {
				GM.ShowError(getContext(), ex, R.string.errEnterNumber);
				tabHost.setCurrentTab(1);
				etLPI.requestFocus();
				return false;
			} 
		}
		
		if(etDPI != null && etDPI.getVisibility() == View.VISIBLE) {
			try {
				data.DPI = Integer.parseInt(etDPI.getText().toString()); 
			} catch(NumberFormatException ex) {
				GM.ShowError(getContext(), ex, R.string.errEnterNumber);
				tabHost.setCurrentTab(1);
				etDPI.requestFocus();
				return false;
			} 
		}		
		
		// All four margins are always parsed, in the order top, bottom, left, right. Paper width
		// and height are not read here because onDimensionChanged already keeps them in data.page.
		try {
			data.marginTop = Double.parseDouble(etMarginTop.getText().toString()); 
		} catch(NumberFormatException ex) {
			GM.ShowError(getContext(), ex, R.string.errEnterNumber);
			tabHost.setCurrentTab(1);
			etMarginTop.requestFocus();
			return false;
		} 
		
		try {
			data.marginBottom = Double.parseDouble(etMarginBottom.getText().toString()); 
		} catch(NumberFormatException ex) {
			GM.ShowError(getContext(), ex, R.string.errEnterNumber);
			tabHost.setCurrentTab(1);
			etMarginBottom.requestFocus();
			return false;
		} 
		
		try {
			data.marginLeft = Double.parseDouble(etMarginLeft.getText().toString()); 
		} catch(NumberFormatException ex) {
			GM.ShowError(getContext(), ex, R.string.errEnterNumber);
			tabHost.setCurrentTab(1);
			etMarginLeft.requestFocus();
			return false;
		} 
		
		try {
			data.marginRight = Double.parseDouble(etMarginRight.getText().toString()); 
			// The only success path. It is reached after the last margin parses.
			return true;
		} catch(NumberFormatException ex) {
			GM.ShowError(getContext(), ex, R.string.errEnterNumber);
			tabHost.setCurrentTab(1);
			etMarginRight.requestFocus();
			return false;
		} 			
	}
	
	private View.OnClickListener onBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	switch(v.getId()) {
        		case R.id.btnOK:
        			if(updateData()) {
        				// Settings are persisted and the dialog closed only when validation
        				// passes; a failed OK leaves the dialog open on the faulty field.
        				data.save();
        				DlgSetupPrint.this.dismiss();
        			}
        			break;
        			
        		case R.id.btnTest:
        			if(updateData()) {
        				// A test print needs an actual printer type, so "no print" is refused even
        				// though updateData accepts it.
        				if(data.prnType == PrinterType.NONE) {
        					GM.ShowError(DlgSetupPrint.this.getContext(), R.string.errSelPrinter);
        					tabHost.setCurrentTab(0);
        					spPrinter.requestFocus();
        				} else {
        					// Prints with the in-memory settings; nothing is saved, so the user
        					// can test before pressing OK.
        					CoPrint.printTestPage(DlgSetupPrint.this.getContext(), data);
        				}
        			} 
        			break;
        	}
        }
    };	
}
