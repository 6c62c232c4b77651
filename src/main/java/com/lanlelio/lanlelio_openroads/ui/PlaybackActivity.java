/*
 * Plays a recorded video next to the GPS route stored in a KML file at the video's path plus
 * ".kml", with a marker that follows the playback position. The Google map draws the route, pins
 * and bookmark slots 1 to 3 on its first camera change after initMapView. It then animates to the
 * route's bounds and, once that ends, starts the once-a-second mUpdateMarker loop and the video.
 * The loop turns the playback second into a placemark location and moves the Google marker, the
 * mapsforge marker in offline mode, and the position line on the altitude/speed graph. A range bar
 * with one tick per second sets the trim span, which is cut on a background thread, and three
 * buttons switch between the map, graph and trim rows.
 */
package com.lanlelio.lanlelio_openroads.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TableRow;
import android.widget.TextView;

import com.edmodo.rangebar.RangeBar;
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
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;
import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.io.KMLFile;
import com.lanlelio.lanlelio_openroads.map.Utilities;
import com.lanlelio.lanlelio_openroads.ui.custom.SizedVideoView;
import com.lanlelio.lanlelio_openroads.util.Alerts;
import com.lanlelio.lanlelio_openroads.util.Config;
import com.lanlelio.lanlelio_openroads.util.GraphViewData;
import com.lanlelio.lanlelio_openroads.util.MergeVideos;
import com.lanlelio.lanlelio_openroads.util.RSLine;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public class PlaybackActivity extends FragmentActivity implements MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener {

  /**
   * Extra keys under which onClickShare passes the video path and the route file's path, title and
   * description to ShareFileActivity.
   */
  public static final String VIDEO_FILE_PATH = "VIDEO_FILE_PATH";
  public static final String KML_FILE_PATH = "KML_FILE_PATH";
  public static final String KML_FILE_TITLE = "KML_FILE_TITLE";
  public static final String KML_FILE_DESCRIPTION = "KML_FILE_DESCRIPTION";

  private Uri mVideoUri;
  private SizedVideoView mVideoView;
  /**
   * Thumbnail passed in the intent; it is the view's background whenever the video is not playing
   * and is cleared once playback runs.
   */
  private BitmapDrawable mVideoThumb;
  /**
   * Loading spinner shown in onCreate and dismissed when the route camera animation finishes or is
   * cancelled.
   */
  private ProgressDialog mProgressDialog;
  private GoogleMap mMap;
  private Marker mCurrentPointMarker;
  private Marker mStartMarker;
  private Marker mEndMarker;
  private KMLFile mKMLFile;
  private SupportMapFragment mMapFragment;
  private Button trimButton;
  private Button mapButton;
  private Button graphButton;
  private TableRow mapRow;
  private TableRow graphRow;
  private TableRow trimRow;
  private RangeBar trimBar;
  private GraphView graphView;
  /**
   * Set to false by initGraph when the route has no altitude samples; mUpdateMarker reposts itself
   * only while this is true.
   */
  private boolean hasGraph = true;

  // Timer to check GPS points
  private Handler mHandler = new Handler();

  // Handling mapsforge map
  private MapView oMap;
  private TileRendererLayer tileRendererLayer;
  private org.mapsforge.map.layer.overlay.Marker posLayer;
  private TileCache tileCache;

  // graphing variables
  private double max;
  /**
   * Two-point series drawn as a vertical line from 0 to max at the current playback second.
   */
  private GraphViewSeries positionSeries;
  /**
   * Last thumb indices applied by the trim listener, so a seek happens only for the thumb that
   * actually moved.
   */
  private int lastLeft, lastRight;

  // trimming variables
  private TextView txtEnd;
  private TextView txtStart;

  /**
   * Route points most recently drawn on the offline map.
   */
  private List<LatLng> lstRoute;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_playback);
    // The dialog stays up from here until the Google map callback in initMapView dismisses it, so
    // playback does not start before the route is shown.
    mProgressDialog = new ProgressDialog(this);
    mProgressDialog.setMessage(getResources().getString(R.string.progress_loading_route));
    mProgressDialog.setIndeterminate(true);
    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    // Both the video URI and the thumbnail Bitmap come from the intent that started this activity
    // under FileListActivity's keys.
    mVideoUri = getIntent().getParcelableExtra(FileListActivity.VIDEO_URI);
    mVideoView = (SizedVideoView) findViewById(R.id.videoView1);
    Bitmap thumb =
        (Bitmap) getIntent().getParcelableExtra(FileListActivity.VIDEO_THUMBNAIL);
    mVideoThumb = new BitmapDrawable(getResources(), thumb);
    mVideoView.setBackgroundDrawable(mVideoThumb);
    mVideoView.setVideoURI(mVideoUri);
    MediaController mediaController = new MediaController(this);
    mediaController.setAnchorView(mVideoView);
    mVideoView.setMediaController(mediaController);
    mVideoView.setOnCompletionListener(this);
    mProgressDialog.show();
    // Called before the view lookups below; onResume will call initMapView again right after this.
    initMapView(mVideoUri);
    mapButton = (Button) findViewById(R.id.btnMap);
    graphButton = (Button) findViewById(R.id.btnGraph);
    trimButton = (Button) findViewById(R.id.btnTrim);

    mapRow = (TableRow) findViewById(R.id.tableRow2);
    graphRow = (TableRow) findViewById(R.id.tableRow3);
    trimRow = (TableRow) findViewById(R.id.tableRow4);
    trimBar = (RangeBar) findViewById(R.id.rangeBarTrim);

    txtEnd = (TextView) findViewById(R.id.txtEnd);
    txtStart = (TextView) findViewById(R.id.txtStart);

    // Duration is only known once the player is prepared, so the trim range bar is set up here
    // rather than in onCreate.
    mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

      @Override
      public void onPrepared(MediaPlayer mp) {
        try {
          // One tick per whole second of video and one at its start, so a thumb index is a time
          // in seconds. For example, 125400 ms gives 126 ticks, 0 to 125. If the duration cannot
          // be read, the trim controls are hidden and a dummy count of 5 is used.
          trimBar.setTickCount(mp.getDuration() / 1000 + 1); // Reads length of video
        } catch (Exception e) {
          // With the trim button hidden, the five dummy ticks are never used for trimming.
          trimBar.setTickCount(5);
          trimButton.setEnabled(false);
          trimButton.setTextColor(Color.BLACK);
          trimButton.setVisibility(View.GONE);
        }
        // A tick height of zero hides the per-second tick marks, which would crowd the bar on long
        // videos.
        trimBar.setTickHeight(0);
        // Length of Video
        Log.i("Video Duration", Integer.toString(mVideoView.getDuration()));
        Log.i("Video Duration", Integer.toString(mp.getDuration()));

        final int duration = mp.getDuration();
        // lastRight starts at the duration in milliseconds, a value that cannot equal a thumb
        // index on any video longer than a second, so the first right-thumb event is always
        // applied.
        lastRight = duration;
        lastLeft = 0;
        trimBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {

          @Override
          public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex,
              int rightThumbIndex) {
            try {
              // Moving the right thumb to index 30 sets the end label to 0:00:30 and seeks to
              // 30000 ms so the frame at the new end point is shown.
              if (rightThumbIndex != lastRight) {
                if (rightThumbIndex <= duration / 1000) {
                  txtEnd.setText(getTimeCode(rightThumbIndex * 1000));
                  mVideoView.seekTo(rightThumbIndex * 1000);
                  lastRight = rightThumbIndex;
                } else {
                  // An index past the last whole second shows the true duration instead, without
                  // seeking or updating lastRight.
                  txtEnd.setText(getTimeCode(duration));
                }
              }
              // The left thumb works the same way; a negative index just resets the label to
              // 0:00:00.
              if (leftThumbIndex != lastLeft) {
                if (leftThumbIndex >= 0) {
                  txtStart.setText(getTimeCode(leftThumbIndex * 1000));
                  mVideoView.seekTo(leftThumbIndex * 1000);
                  lastLeft = leftThumbIndex;
                } else {
                  txtStart.setText(getTimeCode(0));
                }
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });

        // Initial labels cover the whole video, matching the thumbs at both ends of the bar.
        txtEnd.setText(getTimeCode(mp.getDuration()));
        txtStart.setText(getTimeCode(0));
      }

    });

  }

  /**
   * Formats milliseconds as H:MM:SS, dropping any fraction of a second; hours are not limited to
   * two digits.
   */
  public String getTimeCode(int duration) {

    duration /= 1000;

    int hours = duration / 3600;

    // For 3725400 ms: 3725 s gives hours 1, minutes 62 - 60 = 2 and seconds 3725 - 3600 - 120 = 5,
    // so "1:02:05".
    int minutes = (duration / 60) - (hours * 60);

    int seconds = duration - (hours * 3600) - (minutes * 60);

    return String.format(Locale.ENGLISH,"%d:%02d:%02d", hours, minutes, seconds);

  }

  @Override
  protected void onDestroy() {
    // The marker loop must stop first, since it reads the video view, map and graph that are torn
    // down here.
    mHandler.removeCallbacks(mUpdateMarker);
    // The offline map's renderer layer closes its map file, and its tile cache is freed.
    if (tileRendererLayer != null) {
      tileRendererLayer.onDestroy();
      tileCache.destroy();
    }
    // The Google markers are only dropped from these fields; the map itself owns and clears them.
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

  private void initMapView(Uri videoUri) {

    // When Play services are missing, the error dialog's request code 10 comes back through
    // onActivityResult.
    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
    if (status != ConnectionResult.SUCCESS) {
      int requestCode = 10;
      Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
      dialog.show();

    } else { // Google Play Services are available
      mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapviewPlayback);
      mMap = mMapFragment.getMap();
    }

    // Map type 0 is the offline mode (see offlineMap), so the Google map then falls back to the
    // normal type.
    mMap.setMapType(Config.getMapType() != 0 ? Config.getMapType() : GoogleMap.MAP_TYPE_NORMAL);

    // Set up Offline Map - Mapsforge
    createOfflineMap();
    // The offline route and markers are added once; unlike the Google map they stay over pause.
    if (offlineMap() && posLayer == null) {
      oMap.setVisibility(View.VISIBLE);
      Log.i("Map Centered", "initMapView");
      mKMLFile = new KMLFile(videoUri.getPath() + ".kml", false, true);
      addRouteToMap();
    }
    // Set up route when map is ready

    mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

      @Override
      public void onCameraChange(CameraPosition cameraPosition) {

        // Each run re-reads the route file and releases the previous KMLFile's resources first.
        if (mKMLFile != null) {
          mKMLFile.freeResources();
          mKMLFile = null;
        }
        mKMLFile = new KMLFile(videoUri.getPath() + ".kml", false, true);

        // Generate Polyline options
        PolylineOptions po = new PolylineOptions();
        // The route is drawn with the line colour and width stored in the file itself.
        po.add(mKMLFile.getRoute().toArray(new LatLng[0]));
        po.color(mKMLFile.getLineColour());
        po.width(mKMLFile.getLineWidth());

        // Add the poly line to the map
        mMap.addPolyline(po);

        // Get markers for start, end and current position
        // Start
        MarkerOptions moStart = new MarkerOptions();
        moStart.position(mKMLFile.getStartPoint());
        moStart.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
            getResources(), R.drawable.green_pin)));
        mStartMarker = mMap.addMarker(moStart);

        // End
        MarkerOptions moEnd = new MarkerOptions();
        moEnd.position(mKMLFile.getEndPoint());
        moEnd.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
            R.drawable.red_pin)));
        mEndMarker = mMap.addMarker(moEnd);

        // Current position

        MarkerOptions moCurrent = new MarkerOptions();
        moCurrent.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
            getResources(), R.drawable.marker_current)));
        moCurrent.anchor(0.5f, 0.5f);
        moCurrent.position(new LatLng(0d, 0d));

        // The current-position marker starts at 0,0 and is centred on its icon; mUpdateMarker
        // moves it to the route.
        mCurrentPointMarker = mMap.addMarker(moCurrent);

        // Load Bookmarks to Map
        int x;
        // Markers first
        for (x = 1; x < 4; x++) {
          // Bookmark slots 1 to 3 each get one pin drawable chosen by bookmarkPin, shared by all
          // of that slot's points.
          if (mKMLFile.getBookmarkPoint(x).size() > 0) {
            MarkerOptions moBM = new MarkerOptions();
            moBM.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
                getResources(), bookmarkPin(x))));
            for (int i = 0; i < mKMLFile.getBookmarkPoint(x).size(); i++) {
              moBM.position(mKMLFile.getBookmarkPoint(x).get(i));
              mEndMarker = mMap.addMarker(moBM);
            }
          }

        }
        // Then routes
        for (x = 1; x < 4; x++) {
          // Each slot may hold several bookmark routes; each becomes its own polyline in the
          // slot's colour and width.
          if (mKMLFile.getBookmarkRoute(x).size() > 0) {
            for (int i = 0; i < mKMLFile.getBookmarkRoute(x).size(); i++) {
              PolylineOptions poBM = new PolylineOptions();
              poBM.color(mKMLFile.getBookmarkLineColor(x));
              poBM.width(mKMLFile.getBookmarkLineWidth(x));
              poBM.add(mKMLFile.getBookmarkRoute(x).get(i).toArray(new LatLng[0]));
              mMap.addPolyline(poBM);
            }
          }
        }

        // End Bookmark Markers

        // Animate map camera to encapsulate the route
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mKMLFile.getBounds(), 20),
            new GoogleMap.CancelableCallback() {

              // Playback and the marker loop start only after the camera has framed the route with
              // 20 px padding.
              @Override
              public void onFinish() {
                // start updating point on map
                mHandler.postDelayed(mUpdateMarker, 1000);
                mProgressDialog.dismiss();
                startVideo();
              }

              @Override
              public void onCancel() {
                // If the animation is cancelled, only the spinner goes away; the video and marker
                // loop are not started here.
                mProgressDialog.dismiss();
              }
            });
        // The listener removes itself so the route is drawn once per initMapView call, not on
        // every pan or zoom.
        mMap.setOnCameraChangeListener(null);

        // Set up Graph AFTER Map is initialized
        initGraph();
      }
    });
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stops playback and shows the thumbnail again; on resume the camera callback restarts the
    // video.
    stopVideo();
    // The marker loop stops; the camera listener set by initMapView in onResume starts it again.
    mHandler.removeCallbacks(mUpdateMarker);
    // Clears every Google map polyline and marker. The overlay is rebuilt by initMapView in
    // onResume.
    mMap.clear();
    unlockScreenRotation();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Rebuilds the Google map overlay that onPause cleared and re-registers the camera listener
    // that restarts playback.
    initMapView(mVideoUri);
    // Rotation is locked while the activity is visible and released again in onPause.
    lockScreenRotation();
  }

  private void startVideo() {
    // Clear the thumbnail background before playback
    mVideoView.setBackgroundDrawable(null);
    // The thumbnail must be cleared before start, because a background drawable is drawn over the
    // video surface.
    mVideoView.start();
  }

  private void stopVideo() {
    // Only a playing video is stopped, and then the thumbnail takes the view's place again.
    if (mVideoView.isPlaying()) {
      mVideoView.stopPlayback();
      if (mVideoThumb != null) {
        mVideoView.setBackgroundDrawable(mVideoThumb);
      }
    }
  }

  /**
   * Updates the map marker when the video is playing
   */
  private Runnable mUpdateMarker = new Runnable() {

    @Override
    public void run() {

      // Clears the thumbnail on each tick while playing, in case playback began without
      // startVideo.
      if (mVideoView.isPlaying()) {
        mVideoView.setBackgroundDrawable(null);
      }
      if (mCurrentPointMarker != null) {
        // The playback second is used as an index into the route's placemarks, so 12.8 s looks up
        // placemark 12.
        int pos = mVideoView.getCurrentPosition() / 1000;// Convert position in milliseconds to
                                                                  // position in seconds
        LatLng point = mKMLFile.getPlacemarkLocation(pos);
        // A null location leaves both markers where they were.
        if (point != null) {
          // posLayer exists only when addRouteToMap has run, which initMapView does only in
          // offline mode.
          if (offlineMap()) {
            posLayer.setLatLong(new LatLong(point.latitude, point.longitude));
            posLayer.requestRedraw();
          }
          mCurrentPointMarker.setPosition(point);
          try {
            // The camera follows only when panning is enabled and the point has left the visible
            // area, so the map does not jump every second.
            if (Config.panMapWithVideo() && !Utilities.isPointInView(point, mMap)) {
              mMap.animateCamera(CameraUpdateFactory.newLatLng(point));
            }
          } catch (NullPointerException e) {
            e.printStackTrace();
          }

        }
      }

      if (hasGraph) {
        // Both points share the current second as x, and keeping at most two points leaves a
        // vertical line from 0 to max.
        positionSeries.appendData(new GraphViewData(mVideoView.getCurrentPosition() / 1000, 0),
            false, 2);
        positionSeries.appendData(new GraphViewData(mVideoView.getCurrentPosition() / 1000, max),
            false, 2);

        graphView.invalidate();
        graphView.redrawAll();
        // The loop reposts itself every second only inside this branch, so without a graph it runs
        // just once.
        mHandler.postDelayed(this, 1000);// Repeat this runnable loop every 1000th millisecond
      }

    }
  };

  @Override
  public void onCompletion(MediaPlayer mp) {
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    // Stops playback and restores the thumbnail; returning false reports the error as not handled.
    stopVideo();
    return false;
  }

  public void onClickShare(View view) {

    // Sharing is refused with an alert unless credentials are set up.
    if (!Config.checkCredentials()) {
      Alerts.showAlertDialog(this, R.string.error_no_credentials);
      return;
    }
    // Before the map's camera callback the route file is not read yet.
    if (mKMLFile == null) {
      // The route file is read here if the map callback has not created the KMLFile yet, since its
      // path, title and description are needed below.
      mKMLFile = new KMLFile(mVideoUri.getPath() + ".kml", false, true);
    }
    // Share selected video
    Intent intent = new Intent(this, ShareFileActivity.class);
    intent.putExtra(VIDEO_FILE_PATH, mVideoUri.getPath());
    intent.putExtra(KML_FILE_PATH, mKMLFile.getFilePath());
    intent.putExtra(KML_FILE_TITLE, mKMLFile.getTitle());
    intent.putExtra(KML_FILE_DESCRIPTION, mKMLFile.getDescription());
    startActivity(intent);
  }

  /**
   * Locks the screen rotation to the current orientation structure
   */
  private void lockScreenRotation() {
    // Stop the screen orientation changing during an event
    switch (this.getResources().getConfiguration().orientation) {
      // Any other orientation value leaves the requested orientation unchanged.
      case Configuration.ORIENTATION_PORTRAIT:
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        break;
      case Configuration.ORIENTATION_LANDSCAPE:
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        break;
    }
  }

  /**
   * Ensures that the state of screen rotation is reset back to unspecified
   */
  private void unlockScreenRotation() {
    // Allow the screen to rotate again.
    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  /**
   * Each of the three tab handlers hides the other two rows, shows its own and highlights only its
   * button, so exactly one row is visible after any click.
   */
  public void onMapClick(View view) {
    graphRow.setVisibility(View.GONE);
    trimRow.setVisibility(View.GONE);
    mapRow.setVisibility(View.VISIBLE);
    mapButton.setTextColor(getResources().getColor(R.color.rsBlue));
    graphButton.setTextColor(getResources().getColor(R.color.btnLightGrey));
    trimButton.setTextColor(getResources().getColor(R.color.btnLightGrey));
  }

  public void onGraphClick(View view) {
    mapRow.setVisibility(View.GONE);
    trimRow.setVisibility(View.GONE);
    graphRow.setVisibility(View.VISIBLE);
    mapButton.setTextColor(getResources().getColor(R.color.btnLightGrey));
    graphButton.setTextColor(getResources().getColor(R.color.rsBlue));
    trimButton.setTextColor(getResources().getColor(R.color.btnLightGrey));
  }

  public void onTrimClick(View view) {
    // The preference is read but its value is not used; the tab switch below is the same as for
    // the other rows.
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    sharedPref.getBoolean(MainActivity.Context.getResources().getString(
        R.string.pref_key_enterprise), false);

    mapRow.setVisibility(View.GONE);
    graphRow.setVisibility(View.GONE);
    trimRow.setVisibility(View.VISIBLE);
    mapButton.setTextColor(getResources().getColor(R.color.btnLightGrey));
    graphButton.setTextColor(getResources().getColor(R.color.btnLightGrey));
    trimButton.setTextColor(getResources().getColor(R.color.rsBlue));
  }

  @SuppressLint("NewApi")
  public void initGraph() {
    // Graph data comes from the KMLFile created in the camera callback, so initGraph must run
    // after it.
    List<Double> lstAlt = mKMLFile.getAltitudeArray();
    List<Double> lstSpeed = mKMLFile.getSpeedArray();
    // Check to see if the file has altitude elevation recorded, otherwise the graph will be blank
    if (lstAlt.size() > 0) {

      // Altitude and speed are plotted against their sample index i, while the position line uses
      // playback seconds.
      GraphViewData[] altData = new GraphViewData[lstAlt.size()];
      GraphViewData[] speedData = new GraphViewData[lstSpeed.size()];
      // The position line's height is the larger of the highest elevation and the top speed, so it
      // spans both series.
      max = Math.max(mKMLFile.getMaxElevation(), mKMLFile.getMaxSpeed());
      Log.i("ALT", Integer.toString(altData.length));
      for (int i = 0; i < altData.length; i++) {
        altData[i] = new GraphViewData(i, lstAlt.get(i));
        speedData[i] = new GraphViewData(i, lstSpeed.get(i));
      }
      // The position series starts as a line at x = 0 and is moved by mUpdateMarker.
      positionSeries = new GraphViewSeries("Position", new GraphViewSeries.GraphViewSeriesStyle(Color.RED, 3),
          new GraphViewData[] {new GraphViewData(0, 0), new GraphViewData(0, max)});
      GraphViewSeries altitudeSeries =
          new GraphViewSeries("Altitude", new GraphViewSeries.GraphViewSeriesStyle(Color.CYAN, 3), altData);
      GraphViewSeries speedSeries =
          new GraphViewSeries("Speed", new GraphViewSeries.GraphViewSeriesStyle(Color.MAGENTA, 3), speedData);

      graphView = new LineGraphView(this, "Altitude/Speed");

      graphView.addSeries(altitudeSeries); // data
      graphView.addSeries(speedSeries);
      graphView.addSeries(positionSeries);

      // The first 100 x units are shown at first; the user can scroll and zoom to see the rest.
      graphView.setViewPort(0, 100);

      graphView.setScrollable(true);
      graphView.setScalable(true);

      graphView.setShowLegend(true);
      graphView.setLegendAlign(GraphView.LegendAlign.MIDDLE);
      graphView.getGraphViewStyle().setLegendWidth(200);

      // Old views are removed so a graph built before a pause is replaced, not stacked, when
      // initMapView runs again.
      LinearLayout layout = (LinearLayout) findViewById(R.id.graphPlayback);
      layout.removeAllViews(); // the graph drawn before a pause
      layout.addView(graphView);
    } else {
      // No altitude data in file
      graphButton.setEnabled(false);
      // With no altitude data the graph tab is hidden and hasGraph stops the marker loop after its
      // first run.
      graphButton.setTextColor(Color.BLACK);
      graphButton.setVisibility(View.GONE);
      hasGraph = false;
    }
  }

  public void onBtnTrimClick(View view) {
    mProgressDialog.setMessage("Trimming Video");
    // Pausing and removing the marker callbacks freeze the frame while the file name is entered;
    // neither is restarted here.
    mVideoView.pause(); // pause
    mHandler.removeCallbacks(mUpdateMarker);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setTitle("Clipping");
    // Text filter: letters, digits and underscores pass, spaces become underscores
    InputFilter filter = new InputFilter() {

      @Override
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
          int dstart, int dend) {
        // Only the first character that is not a letter or digit decides, and its result replaces
        // the whole inserted chunk.
        for (int i = start; i < end; i++) {
          if (!Character.isLetterOrDigit(source.charAt(i))) {
            String insertedChar = Character.toString(source.charAt(i));
            // An underscore lets the whole inserted text through unchanged.
            if (insertedChar.equals("_")) {
              return null;
            } else if (Character.isSpaceChar(source.charAt(i))) {
              // Typing "my clip" one key at a time gives "my_clip", but pasting "a b" at once
              // inserts just "_".
              return "_";
            } else {
              // Any other symbol drops the whole inserted chunk.
              return "";
            }
          }
        }
        // Text made only of letters and digits is accepted unchanged.
        return null;
      }
    };
    final EditText txtFilename = new EditText(this);
    txtFilename.setFilters(new InputFilter[] {filter});
    txtFilename.setInputType(InputType.TYPE_CLASS_TEXT);
    builder.setView(txtFilename);

    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The name is read before the dialog is dismissed, since the worker thread needs it.
        final String fileName = txtFilename.getText().toString();
        dialog.dismiss();

        final ProgressDialog trimProgress =
            ProgressDialog.show(PlaybackActivity.this, null, "Trimming Video", true);

        // Created inside the click handler on the UI thread, so handleMessage runs there and may
        // dismiss the dialog.
        final Handler handler = new Handler() {

          @Override
          public void handleMessage(Message msg) {
            trimProgress.dismiss();
          }
        };

        // Trimming runs off the UI thread; only the finish message comes back to dismiss the
        // progress dialog.
        Thread trimThread = new Thread() {

          public void run() {

            Log.i("video uri ", mVideoUri.getPath());
            File video = new File(mVideoUri.getPath());
            // CPU intensive work goes here
            MergeVideos.trimVideo(trimBar.getLeftIndex(), trimBar.getRightIndex(), video, fileName);

            // The finish message is sent once trimVideo returns.
            handler.sendEmptyMessage(0);

          }
        };
        trimThread.start();

      }
    });

    // Cancel only closes the dialog; the video stays paused.
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });

    builder.show();

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results, including those from the Play services error dialog, are only logged.
    Log.d("TAG", resultCode + "-" + Integer.toString(requestCode));
  }

  private boolean offlineMap() {
    // Map type 0 selects the mapsforge map; any other value is a Google map type.
    return Config.getMapType() == 0;
  }

  /** The pin drawable that a bookmark slot's icon URL names; blue by default. */
  private int bookmarkPin(int slot) {
    // The end of the slot's icon URL picks the drawable, so a URL ending in "purple_pin.png" gives
    // purple_pin.
    if (mKMLFile.getBookmarkIconURL(slot).endsWith("turquoise_pin.png")) {
      return R.drawable.turquise_pin;
    } else if (mKMLFile.getBookmarkIconURL(slot).endsWith("purple_pin.png")) {
      return R.drawable.purple_pin;
    } else if (mKMLFile.getBookmarkIconURL(slot).endsWith("yellow_pin.png")) {
      return R.drawable.yellow_pin;
    }
    return R.drawable.blue_pin;
  }

  /**
   * Mapsforge Methods
   */


  public void createOfflineMap() {
    // The guard keeps the offline map built once, although initMapView runs in both onCreate and
    // onResume.
    if (oMap == null) {
      // The mapsforge graphic factory must exist before any tile cache, layer or bitmap is
      // created.
      AndroidGraphicFactory.createInstance(this.getApplication());
      oMap = (MapView) this.findViewById(R.id.offlineMapViewPlayback);
      oMap.setClickable(true);
      oMap.getMapScaleBar().setVisible(true);
      oMap.setBuiltInZoomControls(true);
      // Zoom controls are limited to levels 10 to 20, and the view starts at 10 until
      // addRouteToMap zooms in.
      oMap.getMapZoomControls().setZoomLevelMin((byte) 10);
      oMap.getMapZoomControls().setZoomLevelMax((byte) 20);

      String s = Environment.getExternalStorageDirectory() + "/LanleLio/philippines.map";
      // The tile cache is sized from the display's tile size and the frame buffer's overdraw
      // factor.
      tileCache =
          AndroidUtil.createTileCache(this, "mapcache", oMap.getModel().displayModel.getTileSize(),
              1f, oMap.getModel().frameBufferModel.getOverdrawFactor());

      oMap.getModel().mapViewPosition.setZoomLevel((byte) 10);

      // Tiles are rendered from the map file that MainActivity supplies, using the built-in
      // Osmarender theme.
      MapDataStore mapDataStore = new MapFile(MainActivity.getMapFile());
      tileRendererLayer =
          new TileRendererLayer(tileCache, mapDataStore, oMap.getModel().mapViewPosition, false,
              true, AndroidGraphicFactory.INSTANCE);
      tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
      // Layers are drawn in the order they are added, so this tile layer lies under the route and
      // markers added later.
      oMap.getLayerManager().getLayers().add(tileRendererLayer);
 
    }

  }

  public void addRouteToMap() {
    lstRoute = mKMLFile.getRoute();
    // An empty route adds no line, but the start, end and position markers below are still placed.
    if (lstRoute.size() != 0) {

      Paint routePaint = AndroidGraphicFactory.INSTANCE.createPaint();
      routePaint.setColor(Color.BLUE);
      routePaint.setStrokeWidth(7);
      routePaint.setStyle(Style.STROKE);

      RSLine routeLine =
          new RSLine(routePaint, AndroidGraphicFactory.INSTANCE, mKMLFile.getTitle(), "route");
      // The line is filled by adding the converted points to the list it returns.
      List<LatLong> coordinateList = routeLine.getLatLongs();
      for (LatLng pos : lstRoute) {
        coordinateList.add(new LatLong(pos.latitude, pos.longitude));
      }
      oMap.getLayerManager().getLayers().add(routeLine);

    }

    // Add Markers
    // Start Points
    org.mapsforge.core.graphics.Bitmap startMarker =
        AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.marker_start));
    // The start and end markers are added with zero pixel offsets at the route's first and last
    // points.
    org.mapsforge.map.layer.overlay.Marker startPoint =
        new org.mapsforge.map.layer.overlay.Marker(new LatLong(mKMLFile.getStartPoint().latitude,
            mKMLFile.getStartPoint().longitude), startMarker, 0, 0);

    // End Points
    org.mapsforge.core.graphics.Bitmap endMarker =
        AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.marker_end));
    org.mapsforge.map.layer.overlay.Marker endPoint =
        new org.mapsforge.map.layer.overlay.Marker(new LatLong(mKMLFile.getEndPoint().latitude,
            mKMLFile.getEndPoint().longitude), endMarker, 0, 0);


    // Add Points
    oMap.getLayerManager().getLayers().add(endPoint);
    // The start marker is added after the end marker, so it draws on top when the two overlap.
    oMap.getLayerManager().getLayers().add(startPoint);

    // Bookmark Markers
    int x;
    // Bookmark slots 1 to 3 mirror the Google map: one bitmap per slot, one marker per point.
    for (x = 1; x < 4; x++) {
      if (mKMLFile.getBookmarkPoint(x).size() > 0) {
        org.mapsforge.core.graphics.Bitmap bmMarker =
            AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(bookmarkPin(x)));
        for (int i = 0; i < mKMLFile.getBookmarkPoint(x).size(); i++) {
          LatLng bm = mKMLFile.getBookmarkPoint(x).get(i);
          oMap.getLayerManager().getLayers().add(new org.mapsforge.map.layer.overlay.Marker(
              new LatLong(bm.latitude, bm.longitude), bmMarker, 0, 0));
        }
      }

    }

    // Position Marker
    org.mapsforge.core.graphics.Bitmap posMarker =
        AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.marker_current));
    // The position marker starts at the route's start point, and mUpdateMarker later moves it
    // along the route.
    posLayer =
        new org.mapsforge.map.layer.overlay.Marker(new LatLong(mKMLFile.getStartPoint().latitude,
            mKMLFile.getStartPoint().longitude), posMarker, 0, 0);
    // Added last, the position marker draws above the route and all pins.
    oMap.getLayerManager().getLayers().add(posLayer);

    // Zoom to start point
    oMap.setZoomLevel((byte) 15);
    // The offline view opens at zoom 15 centred on the start, rather than fitting the route's
    // bounds as the Google map does.
    oMap.setCenter(posLayer.getPosition());
  }


}
