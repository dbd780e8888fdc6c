/*
 * Main launcher activity: on start it moves an older single-database setup to per-HHC naming, then
 * shows a login dialog where the user picks an HHC and enters a driver id. On OK the choices go
 * into the default SharedPreferences, the database for that HHC is opened, CoApp and CoTrnDoc are
 * initialised, and a NavigItem tree is built whose contents depend on CoApp.type. Items that have
 * children replace the shown list; leaf items run commands in doNavigCommand, and most of those
 * are refused while CoApp.isDownloadRequired() is true. Back climbs to the parent item and, at the
 * top level, needs two presses within two seconds to exit.
 */
package cz.zenrario.sophia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class ActMain extends NavigActivity {

	/**
	 * elapsedRealtime of the last top-level back press; 0 means none is pending, so the next
	 * top-level back press only shows the exit hint.
	 */
	long lastBackPress = 0;
	/**
	 * Shows the title of the current navigation level in upper case; its background takes the HHC
	 * color after login.
	 */
	TextView tvHeader = null;
	/**
	 * Shows "hhcID, driverName" after login and is cleared when no HHC is logged in.
	 */
	TextView tvBottom = null;

	/**
	 * Cleared only for a duplicate instance that finishes at once, so destroying it does not close
	 * the shared DBase still used by the task root instance.
	 */
	private boolean closeDBonExit = true;
	
	/*
     * called when activity starts to initialize the interface
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	// When the activity is launched again into a running task, the extra instance closes
    	// before inflating any layout, so its view fields stay null.
    	if(!isTaskRoot()) {
    		closeDBonExit = false;
    		finish();
    		return;
    	}
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.main);
    	
    	tvHeader = (TextView)findViewById(R.id.tvHeader);
    	tvBottom = (TextView)findViewById(R.id.tvBottom);
    	
    	// Must follow the findViewById calls because the override sets text sizes on both views.
    	onNavigSetupChanged();
        
    	SharedPreferences setup = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	
    	//upgrade
    	String hhcID = setup.getString("LastHHC", "");
    	// Runs only when a last HHC was saved but no AvailHHC list exists yet; the database file
    	// with the empty-suffix name is renamed to that HHC's name, if it exists.
    	if(!TextUtils.isEmpty(hhcID) && TextUtils.isEmpty(setup.getString("AvailHHC", ""))) {
    		File f = CoApp.instance.getDatabasePath(DBase.getDbName(""));
    		if(f.exists()) f.renameTo(CoApp.instance.getDatabasePath(DBase.getDbName(hhcID)));
    		
    		Setup.setHHC("");
    		// SetupComm is loaded while the HHC is empty and saved after switching to hhcID, so
    		// its settings carry over; the last driver id is read in between and written back
    		// after the switch.
    		SetupComm setupComm = new SetupComm();
    		setupComm.load();
    		String driverID = setup.getString(Setup.APP_LASTDRIVER, "");
    		
    		Setup.setHHC(hhcID);
    		setupComm.save();
    		
    		setup.edit().putString(Setup.APP_LASTDRIVER, driverID).commit();
    	}
    	
    	// The login dialog is shown on every start; menu commands stay unusable until navigation
    	// is built by a successful OK.
    	login();
     }

    @Override
	protected void onDestroy() {
    	super.onDestroy();
    	
    	if(closeDBonExit) DBase.close();    	
	}

	public void login() {
    	if(TextUtils.isEmpty(CoApp.hhcID)) tvBottom.setText("");
    	
    	try {
    		final SharedPreferences setup = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    		final String lastHHC = setup.getString("LastHHC", "");
    		// The last HHC is made current before the list is loaded and before any spinner
    		// selection changes it.
    		Setup.setHHC(lastHHC);
    		final ArrayList<SpinnerInt> arrHHC = Setup.loadAvailHHC(this);
    	
	    	// Case-insensitive linear search; with no match selPos ends equal to the list size,
	    	// which the later check turns into selecting item 0. Example: list [A, B] and lastHHC
	    	// "b" give selPos 1.
	    	int selPos = 0;
	    	while(selPos < arrHHC.size()) {
	    		if(arrHHC.get(selPos).name.equalsIgnoreCase(lastHHC)) break;
	    		selPos++;
	    	}
	    	
	    	//presentation
	    	View vContent = getLayoutInflater().inflate(R.layout.login, null);
	    	final Spinner spHHC = (Spinner)vContent.findViewById(R.id.spHHC);
	    	final EditText etDriverId = (EditText)vContent.findViewById(R.id.etDriverId);
	    	final TextView tvDriverName = (TextView)vContent.findViewById(R.id.tvDriverName); 
	    	
	    	final ArrayAdapter<SpinnerInt> adapter = new ArrayAdapter<SpinnerInt>(this, R.layout.rowspinner, arrHHC);
	    	// arrHHC is changed directly by the edit callback below, so the adapter is refreshed
	    	// by an explicit notifyDataSetChanged after each rebuild.
	    	adapter.setNotifyOnChange(false);
	    	adapter.setDropDownViewResource(R.layout.rowspinner);
	    	spHHC.setAdapter(adapter);
	    	// Choosing an HHC makes it current in Setup and refills the driver id from
	    	// preferences; the setText also triggers the driver name lookup.
	    	spHHC.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					SpinnerInt selItem = (SpinnerInt)parent.getItemAtPosition(pos);
					if(selItem != null) {
						Setup.setHHC(selItem.name);
						etDriverId.setText(setup.getString(Setup.APP_LASTDRIVER, ""));
					}
				}
				public void onNothingSelected(AdapterView<?> arg0) { }
	    	});
	    	
	    	// An empty list leaves the spinner without a selection, which OK later reports as
	    	// errEnterHHC.
	    	if(selPos < 0 || selPos >= arrHHC.size()) {
	    		if(arrHHC.size() > 0) spHHC.setSelection(0);
	    	} else spHHC.setSelection(selPos);
	    	
	    	// The edit dialog's confirmed list is copied in place into arrHHC, the list the
	    	// adapter holds, and the previous selection is restored by name, or item 0 if it is
	    	// gone.
	    	vContent.findViewById(R.id.btnEditHHC).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { 
					DlgHHCList dlg = new DlgHHCList(ActMain.this, 
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) { 
															String prevHHC = spHHC.getSelectedItem() == null ? "" : ((SpinnerInt)spHHC.getSelectedItem()).name;
															int selPos = -1;
															DlgHHCList dlg = (DlgHHCList)dialog;
															arrHHC.clear();
															for(int i = 0; i < dlg.arrHHC.size(); i++) {
																SpinnerInt si = dlg.arrHHC.get(i);
																arrHHC.add(dlg.arrHHC.get(i));
																// Only the first case-insensitive match is kept
																// because selPos is set only while still negative.
																if(selPos < 0 && si.name.equalsIgnoreCase(prevHHC)) selPos = i;
															}
											    			adapter.notifyDataSetChanged();
											    			if(selPos < 0 || selPos >= arrHHC.size()) {
														    	if(arrHHC.size() > 0) spHHC.setSelection(0);
														    } else spHHC.setSelection(selPos);
														} 
													}); 
					dlg.show(); 
				}
			});
	    	
	    	etDriverId.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) { }
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				// Looks up the name for the entered driver id in the open database; the label
				// stays empty when no database is open, the text is empty, no row matches, or the
				// query fails.
				public void afterTextChanged(Editable s) {	
					String name = "";
					if(DBase.isOpen() && !TextUtils.isEmpty(s)) {
						Cursor set = null;
						try {
							String sql = "SELECT driverName FROM HHC WHERE driverID = ?";
							set = DBase.db.rawQuery(sql, new String[] { s.toString() });
			    			if(set.moveToFirst()) name = DBase.getString(set, 0);
						} catch(Exception ex) {
			    			GM.ShowError(ActMain.this, R.string.errDbRead);
						} finally {
			    			if(set != null) set.close();
			    		}
					}
					tvDriverName.setText(name);
				}
			});
	    	
	    	//dialogue
	    	final AlertDialog dlg = new AlertDialog.Builder(this)
	    										.setIcon(R.drawable.ic_dialog_login)
	    										.setTitle(R.string.titleLogin)
	    										.setCancelable(false)
	    										.setView(vContent)
	    										.setPositiveButton(R.string.labelOk, null)
	    								        .setNegativeButton(R.string.labelCancel, null)
	    								        .create();
	    	// The keyboard starts hidden and the dialog resizes when it appears.
	    	dlg.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN | LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	    	dlg.show();
	    	
	    	// Button handlers are set on the shown dialog's buttons instead of through the
	    	// builder, so the dialog stays open after a failed check; it closes only through the
	    	// explicit dismiss calls.
	    	dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// After confirmation the dialog closes; the activity finishes only if no HHC
					// is logged in yet, otherwise the current session stays.
					GM.ShowQuestion(ActMain.this, R.string.msgCancelLogin, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							dlg.dismiss();
							
							if(TextUtils.isEmpty(CoApp.hhcID)) ActMain.this.finish();
						} 
					}, null); 
				}
			});
	    	dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Both an HHC and a non-blank driver id are required; each failure shows an
					// error and focuses the field at fault.
					SpinnerInt selHHC = (SpinnerInt)spHHC.getSelectedItem();
					if(selHHC == null) {
						GM.ShowError(ActMain.this,R.string.errEnterHHC);
						spHHC.requestFocus();
						return;						
					}
					
					String driverID = etDriverId.getText().toString().trim(); 
					if(TextUtils.isEmpty(driverID)) {
						GM.ShowError(ActMain.this,R.string.errEnterDriverId);
						etDriverId.requestFocus();
						return;						
					}
					
					// The choices are stored before the database is opened, so they persist even
					// if opening fails.
					Setup.setHHC(selHHC.name);
					setup.edit().putString("LastHHC", selHHC.name)
									.putString(Setup.APP_LASTDRIVER, driverID)
									.commit();
					try {
						//open DB
						if(!DBase.isOpen() || !selHHC.name.equalsIgnoreCase(lastHHC)) {
							DBase.close();
							try {
								DBase.open(selHHC.name);
							} catch(Exception ex) {
								// Failure to open shows an error and finishes the activity without
								// dismissing the dialog.
								GM.ShowErrorAndFinish(ActMain.this, ex, R.string.errOpenDb);
								return;
							}
						} 
						
						// CoApp.init runs after the database is open; the hhcID and driverName it
						// provides fill the bottom line.
						CoApp.init();
						CoApp.appColor = selHHC.value;
						
						tvBottom.setText(String.format("%s, %s", CoApp.hhcID, CoApp.driverName));
				    	tvBottom.setBackgroundColor(CoApp.appColor);
		    	  		tvHeader.setBackgroundColor(CoApp.appColor);
		    	  		CoTrnDoc.init();
		    	  		
		    	  		//prepare navigation
			    	  	prepareNavig();
					} catch (Exception ex) {
						// On an init failure CoApp is reset and navigation is still built; errors
						// during this recovery are ignored, and the dialog is dismissed in both
						// cases.
						GM.ShowError(ActMain.this, ex, R.string.errInitApp);
						try {
							CoApp.reset();
							tvBottom.setText(String.format("%s, %s", CoApp.hhcID, CoApp.driverName));
							prepareNavig();
						} catch(Exception ex2) { }
					}
					dlg.dismiss();
				}
			});
    	} catch(Exception ex) {
    		// Any failure while building the dialog ends the activity.
    		GM.ShowErrorAndFinish(this, ex, R.string.errInitApp);    		
    	}
	}

	@Override
	public void onBackPressed() {
		// With no adapter or current item the default back handling applies; a sub-level goes to
		// its parent item.
		NavigItemAdapter ma = ((NavigItemAdapter)getListAdapter());
		NavigItem mi = ma == null ? null: ma.GetCurItem();
		if(mi == null) super.onBackPressed();
		else if(mi.parentItem != null) changeCurNavig(mi.parentItem);
		else {
			// Two top-level presses must fall within 2000 ms: a press at 10000 then 11500 differs
			// by 1500 and exits, while a press at 12500 only shows the hint again and restarts the
			// timer.
			if(SystemClock.elapsedRealtime() - lastBackPress < 2000) {
				finish();
			} else {
				lastBackPress = SystemClock.elapsedRealtime();
				Toast.makeText(getApplicationContext(),R.string.msgExitInfo,Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu) { getMenuInflater().inflate(R.menu.main, menu); return true; }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) { 
            // Login can be repeated from the menu to switch HHC or driver; a cancel then keeps the
            // current session.
            case R.id.mnuLogin: login(); break; 
            case R.id.mnuAbout: showDialog(DLG_ABOUT); break; 
            case R.id.mnuExit:  finish();  break; 
           
            default: retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }
    
    /**
     * Id for the managed About dialog created in onCreateDialog.
     */
    static final int DLG_ABOUT=1;
    @Override
	protected Dialog onCreateDialog(int id) { 
		Dialog retVal = null;
		switch(id) { 
		case DLG_ABOUT: retVal = new DlgAbout(this); break;
		
		}
		// Ids not handled here are passed to the superclass.
		if(retVal == null) retVal =  super.onCreateDialog(id);
		return retVal;
	}
	
	/*
     * build the main menu based upon the app type
     * called after login
     */
    private void prepareNavig()
    {
    	// item preparation
    	if(mainItem == null) mainItem = new NavigItem(R.string.cmdMain, -1);
    	else mainItem.arrSubItem.clear();

    	// mainItem is reused across logins with its sub items cleared. Types 1 to 3 get a daily
    	// folder: type 1 the full set with stock and end-of-day subfolders, where forSK hides
    	// simple sale; type 2 news, visits and documents; type 3 news and order check.
    	if(CoApp.type >= 1 && CoApp.type <=3) {
        	NavigItem dailyItem = mainItem.AddSubItem(new NavigItem(R.string.cmdDailyMenu, R.drawable.ac_folder));
        	switch(CoApp.type) {
        	case 1:
        		dailyItem.AddSubItem(new NavigItem(R.string.cmdDailyNews, R.drawable.ac_about));
        		dailyItem.AddSubItem(new NavigItem(R.string.cmdDelivList, R.drawable.ac_checklist));
        		dailyItem.AddSubItem(new NavigItem(R.string.cmdVisit, R.drawable.ac_person));
        		if(!CoApp.forSK) dailyItem.AddSubItem(new NavigItem(R.string.cmdSimpleSale, R.drawable.ac_doc));
        		dailyItem.AddSubItem(new NavigItem(R.string.cmdDocList, R.drawable.ac_list));
        		dailyItem.AddSubItem(new NavigItem(R.string.cmdCashStatus, R.drawable.ac_cashier));
        		NavigItem hlpItem = dailyItem.AddSubItem(new NavigItem(R.string.cmdStock, R.drawable.ac_stock));
        		hlpItem.AddSubItem(new NavigItem(R.string.cmdLoad, R.drawable.ac_doc));
        		hlpItem.AddSubItem(new NavigItem(R.string.cmdUnload, R.drawable.ac_doc));
        		hlpItem.AddSubItem(new NavigItem(R.string.cmdStockAudit, R.drawable.ac_doc));
        		hlpItem.AddSubItem(new NavigItem(R.string.cmdStockView, R.drawable.ac_list));
        		hlpItem.AddSubItem(new NavigItem(R.string.cmdBack, R.drawable.ac_back));
        		
        		hlpItem = dailyItem.AddSubItem(new NavigItem(R.string.cmdEod, R.drawable.ac_folder));
        		hlpItem.AddSubItem(new NavigItem(R.string.cmdEodUnload, R.drawable.ac_doc));
        		hlpItem.AddSubItem(new NavigItem(R.string.cmdBack, R.drawable.ac_back));
        		break;
        	case 2:
        		dailyItem.AddSubItem(new NavigItem(R.string.cmdDailyNews, R.drawable.ac_about));
        		dailyItem.AddSubItem(new NavigItem(R.string.cmdVisit, R.drawable.ac_person));
        		dailyItem.AddSubItem(new NavigItem(R.string.cmdDocList, R.drawable.ac_list));
        		break;
        	case 3:
        		dailyItem.AddSubItem(new NavigItem(R.string.cmdDailyNews, R.drawable.ac_list));
        		dailyItem.AddSubItem(new NavigItem(R.string.cmdOrderCheck, R.drawable.ac_checklist));
        		break;
        	} 
        	// Every folder ends with a Back item whose handler goes to the folder's parent.
        	dailyItem.AddSubItem(new NavigItem(R.string.cmdBack, R.drawable.ac_back));
    	}
    	
    	// The communication and system folders are added for every CoApp.type, including types
    	// outside 1 to 3.
    	NavigItem hlpItem = mainItem.AddSubItem(new NavigItem(R.string.cmdComm, R.drawable.ac_network));
    	hlpItem.AddSubItem(new NavigItem(R.string.cmdCommDnl, R.drawable.ac_download));
    	hlpItem.AddSubItem(new NavigItem(R.string.cmdCommUpl, R.drawable.ac_upload));
    	hlpItem.AddSubItem(new NavigItem(R.string.cmdCommUpl_Dnl, R.drawable.ac_dnlupl));
    	hlpItem.AddSubItem(new NavigItem(R.string.cmdBack, R.drawable.ac_back));
    	
    	hlpItem = mainItem.AddSubItem(new NavigItem(R.string.cmdSystem, R.drawable.ac_preferences));
        hlpItem.AddSubItem(new NavigItem(R.string.cmdAbout, R.drawable.ac_about));
        hlpItem.AddSubItem(new NavigItem(R.string.cmdDbInfo, R.drawable.ac_db));
        hlpItem.AddSubItem(new NavigItem(R.string.cmdSetupComm, R.drawable.ac_preferences_network));
        hlpItem.AddSubItem(new NavigItem(R.string.cmdSetupPrint, R.drawable.ac_preferences_printer));
        hlpItem.AddSubItem(new NavigItem(R.string.cmdBack, R.drawable.ac_back));
        
        // special bottom items
    	if(CoApp.type == 1 || CoApp.type == 2) {
    		//doc lists
    		mainItem.AddSubItem(new NavigItem(R.string.cmdDocNumbers, R.drawable.ac_list));
    		//route plan
    		mainItem.AddSubItem(new NavigItem(R.string.cmdRoutePlan, R.drawable.ac_list));
    	}
        //prepare the view
        changeCurNavig(mainItem);
    }

    /**
     * navigate to the selected item
     * @param selItem
     */
    private void changeCurNavig(NavigItem selItem)
    {
    	// A null item leaves the current list unchanged.
    	if(selItem != null) {
    		//add items to the menu
    		setListAdapter(new NavigItemAdapter(ActMain.this, selItem));
    		// An item's id is a string resource used both as its title and as its command id.
    		tvHeader.setText(getString(selItem.id).toUpperCase()); //zmena nadpisu
    	}
    }
    
    @Override
    void onNavigSetupChanged() {
    	super.onNavigSetupChanged();
    	
    	tvHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, getHeaderSizeSP());
    	// The bottom line uses half the header size; a 20 sp header gives 10 sp.
    	tvBottom.setTextSize(TypedValue.COMPLEX_UNIT_SP, getHeaderSizeSP()/ 2);
    }
    
    /**
     * action on menu item selection
     * @param selItem
     */
    @Override
    void doNavigCommand(NavigItem selItem)
    {
    	if(selItem != null) {
    		// Any command restarts the exit timer, so two new back presses are needed at the top
    		// level.
    		lastBackPress = 0;//reset the exit timer from the MAIN menu
    		
    		// Items that have children only change the shown level; leaves run commands.
    		if(selItem.arrSubItem.size() > 0) changeCurNavig(selItem);
    		else {
    			// commands allowed even when a download is required
    			switch(selItem.id) {
        			// These commands run even while a download is required; any other leaf shows
        			// msgDnlRequired and does nothing.
        			case R.string.cmdAbout: case R.string.cmdBack: case R.string.cmdEndVisit: 
        			case R.string.cmdCommDnl: case R.string.cmdCommUpl: 
        			case R.string.cmdSetupComm: case R.string.cmdSetupPrint: case R.string.cmdCommUpl_Dnl:
        			case R.string.cmdDbInfo: 
        				break;
        			default:
    	    			if(CoApp.isDownloadRequired()) { GM.ShowInfo(ActMain.this,R.string.msgDnlRequired); return; }
        		}
    			
        		switch(selItem.id)
        		{
        		case R.string.cmdAbout: showDialog(DLG_ABOUT); break;
        		// Back's parent is its folder and that folder's parent is the level shown next.
        		// Example: Back in the stock folder returns to the daily folder.
        		case R.string.cmdBack: if(selItem.parentItem != null) changeCurNavig(selItem.parentItem.parentItem); break;
        		//daily operations
        		case R.string.cmdDailyNews: showDailyNews(); break;
        		// The command id serves as the request code; onActivityResult only checks the
        		// returned extras.
        		case R.string.cmdDelivList: startActivityForResult(new Intent(getApplicationContext(), ActDelivList.class), selItem.id); break;
        		case R.string.cmdVisit: 
        				{ 
        					Intent i = new Intent(getApplicationContext(), ActCustList.class);
        					i.putExtra("EnableVisit", true);
        					startActivity(i); 
        				} break;
        		case R.string.cmdSimpleSale:
        				{ 
        					Intent i = new Intent(getApplicationContext(), ActTrnDoc.class);
        					i.putExtra("Type", DocType.SimpleDoc);
        					startActivityForResult(i,selItem.id); 
        				} break;
        		case R.string.cmdDocList: startActivity(new Intent(getApplicationContext(), ActDocList.class)); break;
        		case R.string.cmdCashStatus: showCashStatus(); break;
        		// The four stock commands open one activity, and the Type extra selects the
        		// document type.
        		case R.string.cmdLoad: case R.string.cmdUnload: case R.string.cmdStockAudit: case R.string.cmdEodUnload: 
		        										{
		        											Intent i = new Intent(getApplicationContext(), ActStockDoc.class);
		        											switch(selItem.id) {
		        												case R.string.cmdLoad:		i.putExtra("Type", DocType.StockLoad); break;
		        												case R.string.cmdUnload:	i.putExtra("Type", DocType.StockUnload); break;
		        												case R.string.cmdStockAudit:i.putExtra("Type", DocType.AuditNormal); break;
		        												case R.string.cmdEodUnload:i.putExtra("Type", DocType.AuditUnload); break;
		        											}
		        											startActivityForResult(i,selItem.id);
		        										} break;
        		case R.string.cmdStockView: startActivity(new Intent(getApplicationContext(), ActStockView.class)); break;
        		case R.string.cmdOrderCheck: 
					    				{ 
					    					Intent i = new Intent(getApplicationContext(), ActOrderCheckList.class);
					    					startActivity(i); 
					    				} break;
    			//communication
        		case R.string.cmdCommDnl: CoCommunication.doDownload(this); break;
    			case R.string.cmdCommUpl: CoCommunication.doUpload(this); break;
    			//set up items
        		case R.string.cmdSetupComm: new DlgSetupComm(this).show(); break;
    			case R.string.cmdDocNumbers: new DlgDocNumbers(this).show(); break;
    			case R.string.cmdRoutePlan: startActivity(new Intent(getApplicationContext(), ActRouteList.class)); break;
    			case R.string.cmdSetupPrint: new DlgSetupPrint(this).show(); break;
    			case R.string.cmdCommUpl_Dnl: CoCommunication.doUpload(this, true); break;
    			case R.string.cmdDbInfo: new DlgDbInfo(this).show(); break;
    			// Any leaf id without a case here shows a not-implemented message.
    			default: GM.ShowInfo(this,R.string.msgActionNotImplemented); break;
    			} 
    		 }
    	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// A document activity that returns OK with both Type and PrnID extras has that document
    	// printed.
    	if(resultCode == RESULT_OK && data != null && data.hasExtra("Type") && data.hasExtra("PrnID")) { 
    		CoPrint.tryPrintDoc(this, data.getIntExtra("Type", -1), data.getIntExtra("PrnID", -1));
    	}
    }
    
    private void showCashStatus() {
		double cashMoney = 0, cashTicket = 0;
		
		Cursor set = null;
		String s = null;
		boolean needRefresh = true;
		try  {
			// Totals paid money and tickets over headers with stornoID -1 whose type is cash sale,
			// cash sale 99 or simple document.
			s = String.format("SELECT SUM(paiedMoney) AS cashMoney, SUM(paiedTicket) AS cashTicket FROM TrnHdr WHERE stornoID = %d AND (type = %d OR type = %d OR type = %d)", -1, DocType.CashSale, DocType.CashSale99, DocType.SimpleDoc);
    		set = DBase.db.rawQuery(s, null);
    		if(set.moveToFirst()) {
    			cashMoney = DBase.getDouble(set, "cashMoney");
    			cashTicket = DBase.getDouble(set, "cashTicket");
    		}		
		} catch(Exception ex) {
			GM.ShowError(ActMain.this, ex, R.string.errDbRead);
			// After a read error the error is shown and no status message follows.
			needRefresh = false;
		} finally {
			if(set != null) try { set.close(); } catch(Exception ex) { }
		}
		
		if(!needRefresh) return;
		
		// With no ticket total a single line is shown; otherwise two lines whose labels are padded
		// to 11 characters so the amounts line up.
		if(cashTicket == 0) s = String.format("%s: %s", getString(R.string.cmdCashStatus), GM.formatQty(cashMoney));
		else s =String.format("%-11s %s\n%-11s %s", getString(R.string.labelPriceMoney) + ":", GM.formatQty(cashMoney), 
													getString(R.string.labelPriceTicket) + ":", GM.formatQty(cashTicket));
		GM.ShowInfo(ActMain.this, s);
    }
    
    private void showDailyNews() {
		Cursor set = null;
		List<String> arrMsg = new ArrayList<String>();
		try {
			// Both bounds start from the current time; after GM.ensureDtFromTo they are converted
			// with DBase.dbTime, and a news row matches when fromDT is at or before from and toDT
			// is at or after to.
			GregorianCalendar from = new GregorianCalendar();
			GregorianCalendar to = (GregorianCalendar)from.clone();
			GM.ensureDtFromTo(to, from);//potrebuju z to udelat ten stejny den
			
			String s = String.format("SELECT sender, descr FROM DailyNews WHERE fromDT<=%d AND toDT>=%d", DBase.dbTime(from), DBase.dbTime(to));
    		set = DBase.db.rawQuery(s, null);
    		// On an empty result isAfterLast is already true after moveToFirst, so the loop is
    		// skipped.
    		set.moveToFirst();
    		while(!set.isAfterLast()) {
    			arrMsg.add(String.format("%s: %s\n\n%s", getString(R.string.labelSender), DBase.getString(set,0), DBase.getString(set,1)));
    			set.moveToNext();
    		}
		} catch(Exception ex) {
			// A read error shows its own message and returns, so the no-news message is not shown
			// as well.
			GM.ShowError(ActMain.this, ex, R.string.errReadDailyNews);
			return;
		} finally {
			if(set != null) set.close();
		}
		// The message list dialog is given the full index range, 0 to size-1.
		if(arrMsg.size() == 0) GM.ShowInfo(ActMain.this, R.string.errNoDailyNews);
		else new DlgMessageList(this, arrMsg, 0, arrMsg.size()-1).show();
    }
 

}
