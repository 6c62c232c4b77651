/*
 * Shows a quick-settings list for camera flash, focus, exposure and map overlays, and applies each
 * choice through MainActivity's static camera and map members. A single ListView is reused for
 * every menu: the click listener swaps its adapter between the top menu and submenus built by
 * createQuickSettingsList, and records where the user is in top, overlays and option.
 * onBackPressed unwinds those states one step at a time: from the exposure picker back to the
 * exposure submenu, then to the top menu, then it closes the activity. onClickManualExposure
 * replaces the layout with a vertical slider whose positions index MainActivity's supported
 * exposure values.
 */
package com.lanlelio.lanlelio_openroads.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.ui.custom.VerticalSeekBar;
import com.lanlelio.lanlelio_openroads.util.Alerts;
import com.lanlelio.lanlelio_openroads.util.JSONFile;

import java.util.ArrayList;
import java.util.List;

public class QuickSettings extends Activity {

	/**
	 * True only while the top-level menu is shown; back press closes the activity only in this
	 * state.
	 */
	private boolean top = true;
	/**
	 * Set while the exposure_picker layout replaces the list, so back press rebuilds the exposure
	 * submenu instead of the top menu.
	 */
	private boolean pickExposure = false;
	/**
	 * While true the list holds layer names, and every click toggles a layer instead of being
	 * matched against menu words.
	 */
	private boolean overlays = false;
	public String[] settingsList;
	private ListView qSettingsList;
	private ArrayAdapter<String> adapter;
	/**
	 * The chosen top-level menu. The switches under "Off", "Auto" and "Manual" read it
	 * as 0 Flash, 1 Focus, 2 Exposure.
	 */
	private int option;
	
	/**
	 * Re-found each time the picker layout is inflated, since setContentView creates new views.
	 */
	public VerticalSeekBar vSBarExposure;
    public Context context;
    
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_settings);
		// setFinishOnTouchOutside needs API 11, hence the guard and the NewApi suppression; on
		// older devices only back or a final choice closes the dialog.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			this.setFinishOnTouchOutside(true);
		}
		settingsList = getResources().getStringArray(R.array.list_quick_settings);
		qSettingsList = (ListView) this.findViewById(R.id.lstQuickSettings);
		// The top menu uses the plain item layout, so it shows no check marks.
		adapter = new ArrayAdapter<String>(MainActivity.Context, android.R.layout.simple_list_item_1, createQuickSettingsList(0));
		qSettingsList.setAdapter(adapter);
		context = this;
		// Kept in a field so onBackPressed can attach it again after setContentView replaces the
		// list view.
		listListener = new AdapterView.OnItemClickListener() {
			
			@SuppressLint("NewApi") @Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dispatch is by item text, not position; words such as Off, Auto and Manual
				// appear in several submenus, so option tells them apart.
				String selected = adapter.getItem(position); 
				Button manualExposureBtn = (Button) findViewById(R.id.manualExposureBtn);
				// Layer names are checked here first, so a layer titled like a menu word is still
				// toggled, not treated as a command.
				if (!overlays) {
					
					if (selected.equals("Flash")) {
						if (context.getPackageManager().hasSystemFeature(
								PackageManager.FEATURE_CAMERA_FLASH)) {
							// Flash is added first to the top menu whenever the device has a
							// flash, and this branch runs only then, so position is 0, the value
							// the Off switch expects for Flash.
							option = position;
							top = false;
							adapter = new ArrayAdapter<String>(MainActivity.Context, android.R.layout.simple_list_item_single_choice,
									getResources().getStringArray(R.array.list_flash));
							qSettingsList.setAdapter(adapter);
							String status = MainActivity.getFlashMode();
							int pos = 0;
							// The torch mode is shown as On; other modes match item text
							// case-insensitively, and if nothing matches the first item is
							// checked.
							if(status.equals("torch")) status = "On";
							for (int i = 0; i < adapter.getCount(); i++) {
								if(adapter.getItem(i).equalsIgnoreCase(status))
									pos = i;
							}
							qSettingsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
							qSettingsList.setItemChecked(pos, true);
							qSettingsList.setSelection(pos);
						}
						else {
							Alerts.showAlertDialog(context,R.string.error_no_flash);
						}
					} else if (selected.equals("Focus")) {
						option = 1;
						top = false;
						adapter = new ArrayAdapter<String>(
								MainActivity.Context,
								android.R.layout.simple_list_item_single_choice,
								createQuickSettingsList(1));
						qSettingsList.setAdapter(adapter);
						String status = MainActivity.getFocusMode();
						int pos = 0;
						// The camera's mode names are mapped to menu words before matching; for
						// example "auto" is shown as Manual, while "infinity" matches Infinity
						// directly.
						if(status.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) status = "On";
						else if(status.equals(Camera.Parameters.FOCUS_MODE_EDOF)) status = "On";
						else if(status.equals(Camera.Parameters.FOCUS_MODE_AUTO)) status = "Manual";
						for (int i = 0; i < adapter.getCount(); i++) {
							if(adapter.getItem(i).equalsIgnoreCase(status))
								pos = i;
						}
						qSettingsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
						qSettingsList.setItemChecked(pos, true);
						qSettingsList.setSelection(pos);
					} 
					else if (selected.equals("Exposure")) {
						option = 2;
						top = false;
						adapter = new ArrayAdapter<String>(MainActivity.Context, android.R.layout.simple_list_item_single_choice,
								getResources().getStringArray(R.array.list_exposure));
						adapter = new ArrayAdapter<String>(
								MainActivity.Context,
								android.R.layout.simple_list_item_single_choice,
								createQuickSettingsList(2));
						qSettingsList.setAdapter(adapter);
						String status = MainActivity.getExposureMode();
						int pos = 0;
						// Unlike the flash and focus lookups, this match is case-sensitive.
						for (int i = 0; i < adapter.getCount(); i++) {
							if(adapter.getItem(i).equals(status))
								pos = i;
						}
						qSettingsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
						qSettingsList.setItemChecked(pos, true);
						qSettingsList.setSelection(pos);
						// The manual-exposure button and level text appear only in this submenu
						// and are hidden again when back returns to the top menu.
						manualExposureBtn.setVisibility(View.VISIBLE);
						TextView txtExposure = (TextView) findViewById(R.id.txtExposure);
						txtExposure.setVisibility(View.VISIBLE);
						txtExposure.setText(Integer.toString(MainActivity.getExposureLevel()));
					} else if (selected.equals("On")) {
						MainActivity.setFlashMode("on");
						finish();
					} else if (selected.equals("Off")) {
						// option decides the meaning of Off: flash off, focus "auto", or exposure
						// lock on.
						switch (option) {
						case 0:
							MainActivity.setFlashMode("off");
							finish();
							break;
						case 1:
							MainActivity.setFocusMode("auto");
							MainActivity.getSupportedFocus();
							finish();
							break;
						case 2:
							MainActivity.setExposureLock(true);
							finish();
							break;
						}
					} else if (selected.equals("Auto")) {
						switch (option) {
						case 1:
							List<String> supportedFocus = MainActivity.getSupportedFocus();
							// Continuous-video is preferred over edof, matching
							// createQuickSettingsList(1), which offers Auto only when one of them
							// is supported; the dialog still closes after the alert.
							if(supportedFocus.contains("continuous-video"))
								MainActivity.setFocusMode("continuous-video");
							else if(supportedFocus.contains("edof"))
								MainActivity.setFocusMode("edof");
							else
								Alerts.showAlertDialog(MainActivity.Context,R.string.error_no_focus);
							finish();
							break;
						case 2:
							MainActivity.setExposureLock(false);
							finish();
							break;
						}
					} else if (selected.equals("Infinity")) {
						MainActivity.setFocusMode("infinity");
						finish();
					} else if (selected.equals("Manual")) {
						switch (option) {
						case 1:
							// Manual focus maps to "auto", the mode the focus submenu later reads
							// back as Manual.
							MainActivity.setFocusMode("auto");
							finish();
							break;
						case 2:
							MainActivity.setExposureLock(true);
							finish();
							break;
						}
					} else if (selected.equals("Overlays")) {
						overlays = true;
						top = false;
						adapter = new ArrayAdapter<String>(
								MainActivity.Context,
								android.R.layout.simple_list_item_single_choice,
								createQuickSettingsList(3));
						qSettingsList.setAdapter(adapter);
						// Multiple choice lets every layer that mapConfig reports visible be
						// checked at once.
						qSettingsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
						for (int i = 0; i < adapter.getCount(); i++) {
							if(MainActivity.mapConfig.getVisible(adapter.getItem(i)))
								qSettingsList.setItemChecked(i, true);
						}
					} else if (selected.equals("More...")) {
						// The quick settings close before the full settings screen opens, so back
						// from there does not return here.
						finish();
						Intent intent = new Intent(MainActivity.Context,SettingsActivity.class);
						startActivity(intent);
					}
				} 
				else {
					// Visibility is flipped in mapConfig first, then copied to every project layer
					// with the same title, with a redraw for each match.
					MainActivity.mapConfig.toggleVisibility(selected);
					for(JSONFile jfile : MainActivity.projLayers)
						if(jfile.getTitle().equals(selected)){
							jfile.setVisible(MainActivity.mapConfig.getVisible(selected));
							MainActivity.oMap.getLayerManager().redrawLayers();
						}
				}

			}
		};
		qSettingsList.setOnItemClickListener(listListener);

	}
	
	public AdapterView.OnItemClickListener listListener;

	@Override
	public void onBackPressed() {
		Button manualExposureBtn;
		// Back has three states: top menu closes, picker returns to the exposure submenu, and any
		// other submenu returns to the top menu.
		if (top == true) {
			finish();
			
		} else if(pickExposure == true){
			
			pickExposure = false;
			// Reinflating the list layout creates a fresh ListView, so it is re-found and the
			// saved listener attached again; top stays false and option keeps its exposure value.
			setContentView(R.layout.quick_settings);
			qSettingsList = (ListView)this.findViewById(R.id.lstQuickSettings);
			manualExposureBtn = (Button)this.findViewById(R.id.manualExposureBtn);
			qSettingsList.setOnItemClickListener(listListener);
			adapter = new ArrayAdapter<String>(MainActivity.Context, android.R.layout.simple_list_item_single_choice,
					createQuickSettingsList(2));
			qSettingsList.setAdapter(adapter);
			String status = MainActivity.getExposureMode();
			int pos = 0;
			for(int i = 0; i<adapter.getCount();i++){
				if(adapter.getItem(i).equals(status))
					pos = i;
			}
			qSettingsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			qSettingsList.setItemChecked(pos, true);
			qSettingsList.setSelection(pos);
			manualExposureBtn.setVisibility(View.VISIBLE);
			TextView txtExposure = (TextView) findViewById(R.id.txtExposure);
			txtExposure.setVisibility(View.VISIBLE);
			txtExposure.setText(Integer.toString(MainActivity.getExposureLevel()));
		}
		
		else {
			adapter = new ArrayAdapter<String>(
					MainActivity.Context,
					android.R.layout.simple_list_item_1,
					createQuickSettingsList(0));
			qSettingsList.setAdapter(adapter);
			// Clearing the choice mode removes the submenu's check marks, and resetting overlays
			// sends later clicks back through menu matching.
			qSettingsList.setChoiceMode(ListView.CHOICE_MODE_NONE);
			top = true;
			manualExposureBtn = (Button) findViewById(R.id.manualExposureBtn);
			manualExposureBtn.setVisibility(View.GONE);
			TextView txtExposure = (TextView) findViewById(R.id.txtExposure);
			txtExposure.setVisibility(View.GONE);
			overlays = false;
		}
	}
	
	/**
	 * Replaces the whole layout with the exposure picker; for example, values "-2" to "2" with a
	 * current level of 0 give a maximum of 4 and a start position of 2, labelled "0".
	 */
	public void onClickManualExposure(View view){
		setContentView(R.layout.exposure_picker);
		vSBarExposure = (VerticalSeekBar)findViewById(R.id.exposure_bar);
		pickExposure = true;
		
		final TextView sliderText = (TextView)findViewById(R.id.txt_exposure);
		
		int status = MainActivity.getExposureLevel();
		final String[] values = MainActivity.getSupportedExposureValues();
		
		vSBarExposure.setMax(values.length-1);
		// If no supported value equals the current level, this loop leaves the progress unchanged.
		for(int i = 0; i < values.length;i++){
			if(status == Integer.parseInt(values[i]))
				vSBarExposure.setProgress(i);
		}
		sliderText.setText(values[vSBarExposure.getProgress()]);
	    
	    vSBarExposure.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.i("exposure", "finish");
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				Log.i("exposure 1", "start");
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Every slider move applies the new level immediately, not only when the touch
				// ends.
				sliderText.setText(values[progress]);
				
				// Release the exposure lock briefly so the new level is applied, then lock again
				if((Build.MODEL.equals("Nexus 5") || MainActivity.getFocusMode().equals("auto")) && MainActivity.getExposureLock()){
					MainActivity.setExposureLock(false);
					MainActivity.setExposureLevel(Integer.parseInt(values[progress]));
					MainActivity.setExposureLock(true);
				}
					
				else
					MainActivity.setExposureLevel(Integer.parseInt(values[progress]));
			}
		});
	}

	/**
	 * Builds the items for a menu: 0 top, 1 focus, 2 exposure, 3 layer names; any other value
	 * yields an empty array.
	 */
	public String[] createQuickSettingsList(int menu) {
		List<String> tempList = new ArrayList<String>();
		switch (menu) {
		case 0:
			if (getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_FLASH)) {
				tempList.add("Flash");
			}
			// Focus is offered only with autofocus hardware and more than one supported focus
			// mode, so there is a real choice.
			if (getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_AUTOFOCUS) && MainActivity.getSupportedFocus().size() > 1) {
				tempList.add("Focus");
			}
			tempList.add("Exposure");
			tempList.add("Overlays");
			tempList.add("More...");
			break;
		case 1:
			List<String> focus = MainActivity.getSupportedFocus();
			// Auto is added at most once, even when both continuous-video and edof are supported.
			if(focus.contains("continuous-video"))
				tempList.add("Auto");
			else if(focus.contains("edof"))
				tempList.add("Auto");
			if(focus.contains("infinity"))
				tempList.add("Infinity");
				// This check runs whether or not infinity is supported; Manual needs API 14 and
				// touch-to-focus support.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && MainActivity.isTouchToFocusSupported())
					tempList.add("Manual");
			break;
		case 2:
			tempList.add("Auto");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && MainActivity.isExposureLockSupported())
				tempList.add("Manual");
			break;
		case 3:
			// Layer names come straight from mapConfig, so the overlay list follows its order.
			return MainActivity.mapConfig.getLayerNames();
		}
		return tempList.toArray(new String[tempList.size()]);
	}
	
}
