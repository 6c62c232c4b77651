/*
 * Lets the user give a title and description to a recorded video before uploading it, and writes
 * the title and description back into the route's KML file when the screen is destroyed. The video
 * path, the KML path and any stored title and description arrive as intent extras keyed by
 * ViewerActivity's constants. The upload button is enabled only while the title is non-empty.
 * Before an upload the button is disabled, rotation is locked and the screen is kept on.
 * mDismissListener undoes the lock and the screen-on flag when a result dialog closes, and the
 * button is re-enabled when the request completes.
 */
package com.lanlelio.lanlelio_openroads.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.io.KMLFile;
import com.lanlelio.lanlelio_openroads.io.Utils;
import com.lanlelio.lanlelio_openroads.tasks.RequestTaskCompleteListener;
import com.lanlelio.lanlelio_openroads.tasks.composite.RequestTaskUploadVideoAndAddToJournal;
import com.lanlelio.lanlelio_openroads.util.Alerts;
import com.lanlelio.lanlelio_openroads.util.Config;

import java.io.File;
import java.util.Hashtable;

public class ShareFileActivity extends Activity {
	private ImageButton mUploadButton;
	private EditText mTitle, mDescription, mTags;
	private String mVideoFilePath, mKMLFilePath;
	private RadioButton mUnlistedButton;
	
	/**
	 * Shared by every result dialog, so closing any of them restores free rotation and lets the
	 * screen sleep again, reversing what uploadVideo set up.
	 */
	private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener(){
		@Override
		public void onDismiss(DialogInterface dialog) {
			unlockScreenRotation();
		}        			        			
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_file);

		// Retrieve passed in filename
		mVideoFilePath = getIntent().getStringExtra(ViewerActivity.VIDEO_FILE_PATH);
		mKMLFilePath = getIntent().getStringExtra(ViewerActivity.KML_FILE_PATH);
			
		// Set the video title textbox listener
		mTitle = (EditText)findViewById(R.id.editTextTitle);
		// Re-checks the upload button after each edit, so deleting the last character of the title
		// disables it.
		mTitle.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable s) { updateControls(); }
		});

		// Init the description and tags textboxes
		mDescription = (EditText)findViewById(R.id.editTextDescription);
		mTags = (EditText)findViewById(R.id.editTextTags);

		// Set the upload button
		mUploadButton = (ImageButton)findViewById(R.id.imageButtonUpload);
		mUploadButton.setEnabled(true);

		TextView videoDetails = (TextView)findViewById(R.id.textViewVideoDetails);
		// Shows the name without its directory and the size to two decimals, e.g. 12.3456 MB is
		// shown as 12.35 MB.
		videoDetails.setText(String.format("Video file - %s (%.2f MB)", (new File(mVideoFilePath)).getName(), Utils.getFileLengthMB(mVideoFilePath)));
		
		mUnlistedButton = (RadioButton)findViewById(R.id.radioButtonUnlisted);

		// The stored title and description are copied only when a title exists, so a stored
		// description without a title is not shown.
		if (!getIntent().getStringExtra(ViewerActivity.KML_FILE_TITLE).isEmpty()) {
			mTitle.setText(getIntent().getStringExtra(ViewerActivity.KML_FILE_TITLE));
			mDescription.setText(getIntent().getStringExtra(ViewerActivity.KML_FILE_DESCRIPTION));
		}
		// Runs after any prefilled title is set, so the button matches it; with no stored title
		// the box is empty and the button starts disabled.
		updateControls();
	}
	
	/**
	 * Whatever is in the boxes when the screen closes is written back to the KML file, whether or
	 * not an upload happened.
	 */
	@Override
	protected void onDestroy() {
		// Save the video title and description in the KML file
		KMLFile.setTitleAndDesc(mKMLFilePath, mTitle.getText().toString(), mDescription.getText().toString());
		
		super.onDestroy();
	}

	/**
	 * The title is the only required field; description and tags may stay empty.
	 */
	private void updateControls() {
		mUploadButton.setEnabled(mTitle.getText().length() > 0);
	}

	/**
	 * With no network only an alert is shown, so the button, the rotation lock and the screen-on
	 * flag stay as they were.
	 */
	public void onClickUpload(View view) {
		// Check whether the internet is available
    	if (!Config.isNetworkAvailable(this)){
        	Alerts.showAlertDialog(this, R.string.network_unavailable, R.string.title_activity_share_video);
        	return;
    	}

		uploadVideo();
	}

	/**
	 * The button is disabled, rotation locked and the screen kept on before the request steps run.
	 * Each path re-enables the button; the dismiss listener or the non-commercial branch releases
	 * the lock.
	 */
	private void uploadVideo() {	
        Thread thread = new Thread(){ 
        	@Override
        	public void run() { 
				// Join the title and description into one string
				String summary = String.format("%s - %s", mTitle.getText().toString(), mDescription.getText().toString());

				// Hex-encoded username and password for the request
				String userNameRS = Config.getUsernameRSHex();
		        String passwordRS = Config.getPasswordRSHex();

		        // Only the bare name goes to the request, e.g. /sdcard/trip.mp4.kml gives
		        // trip.mp4.kml, alongside the file's content read by Utils.readFile.
		        String KMLfilenameOnly = new File(mKMLFilePath).getName();
		        
		        // Upload the video
				if (Config.isCommercial()) {
					// Credentials and portal ID go both into the form parameters and, below, as
					// separate execute arguments.
					RequestTaskUploadVideoAndAddToJournal uvRequest = new RequestTaskUploadVideoAndAddToJournal(ShareFileActivity.this);
		        	Hashtable<String, Object> requestParams = new Hashtable<String, Object>();
		        	requestParams.put("un", userNameRS);
	            	requestParams.put("pwd", passwordRS);
	            	requestParams.put("p", String.valueOf(Config.getPortalID()));
		        	uvRequest.execute(
		        			String.format("https://%s/lanlelio/rspro/uv", Config.getHost()), requestParams,
		        			new File(mVideoFilePath), Config.getPortalID(), userNameRS, passwordRS, Utils.readFile(mKMLFilePath), KMLfilenameOnly, summary,
					        new RequestTaskCompleteListener(){
					        	@Override
								public void OnComplete(Object sender, String result) {
					        		// Results from any other sender are ignored.
					        		if (sender instanceof RequestTaskUploadVideoAndAddToJournal){
					        			RequestTaskUploadVideoAndAddToJournal request = (RequestTaskUploadVideoAndAddToJournal)sender;
					        			// "OK" marks success. The cancel case is matched against
					        			// the string resource's text. Any other result is shown
					        			// after the failed-upload text and a colon, e.g. a result
					        			// of "timeout" is appended as ": timeout".
					        			if (result.equals("OK")){
					        				// Store the video ID in the KML file
					        				KMLFile.setID(mKMLFilePath, request.getVideoID());
					        				
					        				// Display a success message box
					        				Alerts.showAlertDialog(ShareFileActivity.this, R.string.result_upload_successful, mDismissListener);
					            		} else {
					            			if (result.equals(getResources().getString(R.string.result_upload_cancelled)))
					            				Alerts.showAlertDialog(ShareFileActivity.this, R.string.result_upload_cancelled, mDismissListener);
					            			else
					            				Alerts.showAlertDialog(ShareFileActivity.this, getResources().getString(R.string.result_upload_failed) + ": " + result, mDismissListener);
					            		}
				            			// Runs for every outcome of this request type, after its
				            			// dialog has been shown.
				            			mUploadButton.setEnabled(true);
					        		}
					        	}
		        			}
		        	);
				} else {
					// Nothing is uploaded for a user who is not commercial.
					mUploadButton.setEnabled(true);
					// No dialog is shown on this path, so the lock is released here directly
					// instead of through mDismissListener.
					unlockScreenRotation();
				}
            }
        }; 

        mUploadButton.setEnabled(false);
        lockScreenRotation();
		Config.keepScreenOn(this, true);
        thread.run();
	}
	
	/**
	 * Pins the current orientation; any value other than portrait or landscape leaves the
	 * requested orientation unchanged.
	 */
	private void lockScreenRotation(){
		switch (getResources().getConfiguration().orientation){
		case Configuration.ORIENTATION_PORTRAIT:
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}
	}

	/**
	 * Also clears the keep-screen-on flag, pairing with the Config.keepScreenOn(this, true) call
	 * in uploadVideo.
	 */
	private void unlockScreenRotation(){
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		Config.keepScreenOn(this, false);
	}
}
