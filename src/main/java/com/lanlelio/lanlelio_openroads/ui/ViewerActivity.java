/*
 * Shows a recorded picture or video next to a map of its route and hands the route's data to
 * ShareFileActivity. The route is read from a KML file whose path is the media path plus ".kml".
 * The map is set up on create and on every resume and is cleared on pause. The route line and the
 * start, end and current-point markers are drawn inside a camera-change listener that removes
 * itself after its first call. The extra-key constants here are the names ShareFileActivity reads.
 */
package com.lanlelio.lanlelio_openroads.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.io.KMLFile;
import com.lanlelio.lanlelio_openroads.ui.custom.SizedImageView;
import com.lanlelio.lanlelio_openroads.util.Alerts;
import com.lanlelio.lanlelio_openroads.util.Config;

public class ViewerActivity extends FragmentActivity {

	/**
	 * Keys for the extras passed to ShareFileActivity; both activities must use these same names.
	 */
	public static final String VIDEO_FILE_PATH = "VIDEO_FILE_PATH";
	public static final String KML_FILE_PATH = "KML_FILE_PATH";
	public static final String KML_FILE_TITLE = "KML_FILE_TITLE";
	public static final String KML_FILE_DESCRIPTION = "KML_FILE_DESCRIPTION";

	private GoogleMap mMap;
	/**
	 * Media URI from FileListActivity; its path plus ".kml" names the route file.
	 */
	private Uri mPictureUri;
	/**
	 * Set by the camera callback or by onClickShare, whichever runs first; freed and replaced each
	 * time the callback rebuilds the route.
	 */
	private KMLFile mKMLFile;
	private Marker mStartMarker, mEndMarker, mCurrentPointMarker;
	private SupportMapFragment mMapFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewer);		
		
		//get the video uri from the intent
		mPictureUri = (Uri)getIntent().getParcelableExtra(FileListActivity.VIDEO_URI);	
		
		//find the SizedImageView and set the uri
		 SizedImageView pictureViewer = (SizedImageView)findViewById(R.id.imageViewer);
		 pictureViewer.setImageURI(mPictureUri);
		 
		// Get a handle to the map
		if (mMap == null) {
			// onResume also calls initMapView, so map setup runs again right after creation.
			initMapView(mPictureUri);
		}
	}

	@Override
	protected void onDestroy() {
		if (mCurrentPointMarker != null) {
			mCurrentPointMarker = null;
		}
		if (mStartMarker != null) {
			mStartMarker = null;
		}
		if (mEndMarker != null) {
			mEndMarker = null;
		}
		
		super.onDestroy();
	}	
	
	/**
	 * Without Play Services an error dialog is shown and mMap keeps its current value; otherwise
	 * the map is taken from the layout's fragment.
	 */
	private void initMapView(final Uri pictureUri) {
		// Show the Google Map
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		if(status!=ConnectionResult.SUCCESS){ // Google Play Services are not available
			// The request code is only passed through to the error dialog.
			int requestCode = 10;
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
			dialog.show();
		} else { // Google Play Services are available
			// Get the map view
			mMapFragment 
				= (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapviewPlayback);

			// MAP may still be null if Google Play services APK is not available...
			mMap = mMapFragment.getMap();
		}
		// Covers both a missing Play Services setup and a null map from the fragment; nothing else
		// is configured then.
		if (mMap == null) {
			return;
		}
		mMap.setMapType(Config.getMapType());
		// Drawing waits for the first camera change; the listener clears itself at the end, so it
		// runs once per initMapView call.
		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				// Load the route from the KML file of the picture
		    	if(mKMLFile != null){
		    		// The callback runs again after each resume, so any earlier KMLFile is freed
		    		// before a new one is read.
		    		mKMLFile.freeResources();
		    		mKMLFile = null;
		    	}
		    	// Example: a picture at /sdcard/trip.jpg reads its route from
		    	// /sdcard/trip.jpg.kml.
		    	mKMLFile = new KMLFile(pictureUri.getPath()+".kml", false, true);
		    	
				PolylineOptions po = new PolylineOptions();
				// The empty LatLng[0] template lets toArray allocate an array sized to the route.
				po.add(mKMLFile.getRoute().toArray(new LatLng[0]));
				po.color(mKMLFile.getLineColour());
				po.width(mKMLFile.getLineWidth());

				// Add a polyline to the map
				mMap.addPolyline(po);

				MarkerOptions moStart = new MarkerOptions();
				moStart.position(mKMLFile.getStartPoint());
		 		moStart.icon(
		 				BitmapDescriptorFactory.fromBitmap( 
		 				BitmapFactory.decodeResource(getResources(), R.drawable.green_pin) ) );
				mStartMarker = mMap.addMarker(moStart);

				MarkerOptions moEnd = new MarkerOptions();
				moEnd.position(mKMLFile.getEndPoint());
		 		moEnd.icon(
		 				BitmapDescriptorFactory.fromBitmap( 
		 				BitmapFactory.decodeResource(getResources(), R.drawable.red_pin) ) );
		 		mEndMarker = mMap.addMarker(moEnd);

				MarkerOptions moCurrent = new MarkerOptions();
		 		moCurrent.icon(
		 				BitmapDescriptorFactory.fromBitmap( 
		 				BitmapFactory.decodeResource(getResources(), R.drawable.marker_current) ) );
		 		// A centred anchor puts the middle of the icon on its position; it is placed at
		 		// 0,0 here.
		 		moCurrent.anchor(0.5f, 0.5f);
		 		moCurrent.position(new LatLng(0,0));	
				mCurrentPointMarker = mMap.addMarker(moCurrent);
				
				// Animate camera to zoom
				mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mKMLFile.getBounds(), 20), new GoogleMap.CancelableCallback() {
					@Override
					public void onCancel() { }
					@Override
					public void onFinish() { }
				});
				// Clearing the listener now stops later camera moves, including this animation,
				// from adding another line and set of markers.
				mMap.setOnCameraChangeListener(null);
			}
		});
    }
    
	
	@Override
	protected void onPause(){
		super.onPause();
		if (mMap != null) {
		    mMap.clear();
		}
	}
	
	
	@Override
	protected void onResume(){
		super.onResume();

		initMapView(mPictureUri);		    	
	}
		
	public void onClickShare(View view){
        // Without stored credentials only an alert is shown and nothing is opened.
        if(!Config.checkCredentials())
        	Alerts.showAlertDialog(this, R.string.error_no_credentials);
        else{
			// Before the map's camera callback, or without a map, the route file is not read yet.
			if (mKMLFile == null)
				mKMLFile = new KMLFile(mPictureUri.getPath()+".kml", false, true);
			// create an intent to open the ShareFileActivity
	        Intent intent = new Intent (this, ShareFileActivity.class);
	        // The title and description read from the KML file become the share screen's prefilled
	        // text.
	        intent.putExtra(ViewerActivity.VIDEO_FILE_PATH, mPictureUri.getPath());
	        intent.putExtra(ViewerActivity.KML_FILE_PATH, mKMLFile.getFilePath());
	        intent.putExtra(ViewerActivity.KML_FILE_TITLE, mKMLFile.getTitle());
	        intent.putExtra(ViewerActivity.KML_FILE_DESCRIPTION, mKMLFile.getDescription());
	        startActivity (intent);
        }
	}
	
	@SuppressWarnings("unused")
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

	@SuppressWarnings("unused")
	private void unlockScreenRotation(){
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
}
