/*
 * Lists recorded videos and still images that have a matching ".kml" file beside them, lets the
 * user open or delete each one, and shows a count and total-size summary. onCreate starts
 * LoadFilesTask, which runs getVideoFiles off the UI thread, sorts the entries newest first and
 * calls KMLFileTidier.removeOrphanedFiles. Back on the UI thread it installs a VideoEntryAdapter
 * and fills the FileSummaryView. Each VideoEntry reads its KML statistics and thumbnail lazily,
 * the first time the adapter renders it, and converts units according to Config. A click opens
 * PlaybackActivity for videos or ViewerActivity otherwise, and the clicked row is remembered so
 * onResume can refresh it; a long click offers open or delete.
 */
package com.lanlelio.lanlelio_openroads.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.io.KMLFile;
import com.lanlelio.lanlelio_openroads.io.KMLFileTidier;
import com.lanlelio.lanlelio_openroads.io.Utils;
import com.lanlelio.lanlelio_openroads.ui.custom.FileSummaryView;
import com.lanlelio.lanlelio_openroads.util.Config;
import com.lanlelio.lanlelio_openroads.util.Conversion;
import com.lanlelio.lanlelio_openroads.util.Formats;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("rawtypes")
public class FileListActivity extends ListActivity implements MediaStore.Video.VideoColumns {
	/**
	 * Extra key carrying the entry's file Uri, sent to both PlaybackActivity and ViewerActivity.
	 */
	public static final String VIDEO_URI = "video_item";
	/**
	 * Extra key carrying the entry's thumbnail Bitmap, sent only to PlaybackActivity.
	 */
	public static final String VIDEO_THUMBNAIL = "video_filepath";
	private VideoEntryAdapter mAdapter;
	private ListView mListView;
	/**
	 * Long-click state is stored in fields because the dialog listener runs later and reads it
	 * from there; -1 and null mean no row.
	 */
	private int mLongClickPosition = -1;
	private long mLongClickID = -1;
	private View mLongClickView = null;
	/**
	 * Set by onListItemClick and cleared by onResume once the row has been refreshed.
	 */
	private View mClickedView = null;
	private int mClickedPosition = -1;
	private FileSummaryView mSummary;
	/**
	 * Running total in the units of Utils.getFileLengthMB; set by updateFileSummary and reduced by
	 * deleteVideo.
	 */
	private double mTotalFileSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_list);
		mListView = getListView();
		// Returning true consumes the long click, so the normal item click is not also delivered.
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
		    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				handleItemLongClick(parent, view, position, id);
				return true;
		    }
		});
		mSummary = (FileSummaryView) findViewById(R.id.textViewSummary);
		// Loading is asynchronous, so mAdapter stays null until onPostExecute runs.
		new LoadFilesTask(this).execute();
	}

	@Override
	protected void onResume() {
		// reset drops the cached details, duration and loaded flag, so the next getView rereads
		// the KML file; rebinding the remembered view then redraws that row with fresh values.
		if(mClickedView!=null&&mClickedPosition!=-1){
			VideoEntry entry = mAdapter.getItem(mClickedPosition);
			if(entry!=null) {
				entry.reset();
				mAdapter.getView(mClickedPosition, mClickedView, mListView);
				mAdapter.notifyDataSetChanged();
			}
			mClickedPosition = -1;
			mClickedView = null;
		}
		super.onResume();
	}

	private void handleItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		mLongClickView = view;
		mLongClickPosition = position;
		mLongClickID = id;
		//Show an alert dialog to actually perform the action
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_dialog_video);
		builder.setItems(R.array.file_list_dialog_choices, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes file_list_dialog_choices: 0 opens the entry like a normal click, 1
				// deletes it, and any other index does nothing.
				switch(which) {
				case 0: onListItemClick(mListView, mLongClickView, mLongClickPosition, mLongClickID);
					break;
				case 1:
					deleteVideo(mLongClickPosition,mLongClickID);
					break;
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The size is read before remove, while the entry still exists; it is then subtracted from
	 * both the total and the summary. Only non-video files are deleted from disk here, while the
	 * adapter's remove handles the KML file and the MediaStore row.
	 */
	private void deleteVideo(int position, long ID) {
		VideoEntry video = (VideoEntry) mListView.getItemAtPosition(position);
		double fileLength = video.getFileSize();
		mAdapter.remove(video);
		mTotalFileSize -= fileLength;
		mSummary.removeFile(fileLength);
		if (!video.isVideo()) {
			new File(video.getPath()).delete();
		}
	}
	
	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id)
	{
		// Returns without effect when any of the view, position or id holds its unset value.
		if (v==null||position==-1||id==-1){
			return;
		}
		super.onListItemClick(listView, v, position, id);
		// Remembered so that onResume can reset and redraw this row after the opened activity
		// returns.
		mClickedView = v;
		mClickedPosition = position;
		if(((VideoEntry)listView.getItemAtPosition(position)).isVideo()){
			Intent intent = new Intent(this, PlaybackActivity.class);
			intent.putExtra(VIDEO_URI, ((VideoEntry)listView.getItemAtPosition(position)).getUri());
			intent.putExtra(VIDEO_THUMBNAIL, ((VideoEntry)listView.getItemAtPosition(position)).getThumbnail());
			startActivity(intent);
		}else{
			Intent intent = new Intent(this, ViewerActivity.class);
			intent.putExtra(VIDEO_URI, ((VideoEntry)listView.getItemAtPosition(position)).getUri());
			startActivity(intent);
		}
	}
	
	
	/**
	 * Collects entries from two MediaStore queries, videos first and then images; the query order
	 * does not matter because LoadFilesTask sorts afterwards. A medium is kept only when its path
	 * plus ".kml" exists on disk.
	 */
	private List<VideoEntry> getVideoFiles(){
		List<VideoEntry> files = new ArrayList<VideoEntry>();
		Cursor c = null;

		//Look for videos
		Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		ContentResolver cr = getContentResolver();
		String[] cols = {MediaStore.Video.Media.DISPLAY_NAME,MediaStore.Video.Media.DATA};
		String where = null;
		String[] args = null;
		String sort = "date_modified desc ";
		// A null cursor skips this table, and an empty one fails moveToFirst, so either case adds
		// nothing.
		c = cr.query(contentUri, cols, where, args, sort);
		if (c!= null) {
			if (c.moveToFirst()){
				int nameCol = c.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
				int pathCol = c.getColumnIndex(MediaStore.Video.Media.DATA);
				do {
					String path = c.getString(pathCol);
					//Only look if there's a KML file in it
					if(new File(path+".kml").exists()&&!path.contains("Buffer")){
						files.add(new VideoEntry(c.getString(nameCol),path,path+".kml"));
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		
		//Look for still images
		contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		cr = getContentResolver();
		cols = new String[]{MediaStore.Video.Media.DISPLAY_NAME,MediaStore.Video.Media.DATA};
		where = null;
		args = null;
		sort = "date_modified desc ";
		// Images get the same ".kml" test but no "Buffer" exclusion.
		c = cr.query(contentUri, cols, where, args, sort);
		if (c!= null) {
			if (c.moveToFirst()){
				int nameCol = c.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
				int pathCol = c.getColumnIndex(MediaStore.Video.Media.DATA);
				do {
					String path = c.getString(pathCol);
					//Only look if there's a KML file in it
					if(new File(path+".kml").exists()){
						files.add(new VideoEntry(c.getString(nameCol),path,path+".kml"));
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		
		
		return files;
	}
	
	
	/**
	 * Created on the UI thread, where the ProgressDialog is built; it is shown in onPreExecute and
	 * dismissed after the adapter is installed.
	 */
	public class LoadFilesTask extends AsyncTask<Void,Void,Void> {
		private Activity mContext;
		private List<VideoEntry> mFiles;
		private ProgressDialog mDialog;
	    
        public LoadFilesTask(Activity context) {
        	this.mContext = context;
        	mDialog = new ProgressDialog(mContext);
    		mDialog.setMessage(getResources().getString(R.string.progress_building_list));
    		mDialog.setIndeterminate(true);
    		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        
        // Before running code in the separate thread
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	if (mDialog != null) {
    			mDialog.show();
    		}
        }
        
        // The code to be executed in a background thread.
        @Override
        protected Void doInBackground(Void... params) {
        	// Runs on a background thread because the MediaStore queries and the File.exists
        	// checks touch storage.
        	mFiles = getVideoFiles();
        	// Sorting ascending by mDateModified and then reversing gives newest first: dates 1,
        	// 3, 2 become 1, 2, 3 and then 3, 2, 1.
        	Collections.sort(mFiles, new FileComparator());
        	Collections.reverse(mFiles);
        	//Remove orphaned KML files
        	KMLFileTidier.removeOrphanedFiles();
            return null;
        }
        
        // after executing the code in the thread
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // ArrayAdapter keeps this list as its backing store, so removing through the adapter
            // also shrinks mFiles.
            mAdapter = new VideoEntryAdapter(mContext, R.layout.listitem_video, mFiles);
    		setListAdapter(mAdapter);
    		updateFileSummary();
    		mDialog.dismiss();
        }
        
        private void updateFileSummary(){
    		mTotalFileSize = getTotalFileSize();
    		mSummary.setValues(mFiles.size(),mTotalFileSize);
    	}
    	/**
    	 * Sums Utils.getFileLengthMB over every entry, the same measure getFileSize returns, so
    	 * the subtraction in deleteVideo stays consistent with this total.
    	 */
    	private double getTotalFileSize() {
    		double total = 0;
			for(VideoEntry entry : mFiles){
				total += Utils.getFileLengthMB(entry.mPath);
			}
    		return total;
    	}
    }
	
	public class VideoEntryAdapter extends ArrayAdapter<VideoEntry> {
		/**
		 * Layout id that getView inflates into a fresh LinearLayout wrapper for each new row.
		 */
		int resource;

		public VideoEntryAdapter(Context context, int textViewResourceId, List<VideoEntry> objects) {
			super(context, textViewResourceId, objects);
			resource = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			VideoEntry entry  = getItem(position);
			LinearLayout renderedView;
			// first check to see if the view is null. if so, we have to inflate it.
			// to inflate it basically means to render, or show, the view.
			if (convertView == null) {
				// get the inflater service 
				renderedView= new LinearLayout(getContext());
			    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    // With attachToRoot set to true, the layout becomes a child of the wrapper, so a
			    // recycled convertView is always that LinearLayout, which keeps the cast below
			    // valid.
			    vi.inflate(resource, renderedView, true);
			}
			else {
				renderedView = (LinearLayout)convertView;
			}
			TextView nameView = (TextView) renderedView.findViewById(R.id.txtVideoName);
			TextView detailsView = (TextView) renderedView.findViewById(R.id.txtVideoFileDetails);
			TextView statsView = (TextView) renderedView.findViewById(R.id.txtVideoFileStats);
			ImageView thumbNailView = (ImageView) renderedView.findViewById(R.id.imageViewDistance);
			// update the contents of the views with information from the VideoEntry object.
			nameView.setText(entry.mDisplayName);
			detailsView.setText(entry.getFileDetails());
			statsView.setText(entry.getFileStats());
			int colour;
			// isUploaded loads the KML file on first use; UPLOADED is shown green, INCOMPLETE red
			// and any other status grey.
			switch (entry.isUploaded()) {
			case UPLOADED:
				colour = getResources().getColor(R.color.listitem_video_green);
				break;
			case INCOMPLETE:
				colour = getResources().getColor(R.color.listitem_video_red);
				break;
			default:
				colour = getResources().getColor(R.color.listitem_video_grey);
				break;
			}
			detailsView.setTextColor(colour);
			statsView.setTextColor(colour);
			
			// Video thumbnails get the video icon layered on top through videoThumb, while images
			// show the bare bitmap.
			if(entry.isVideo()){
				thumbNailView.setImageDrawable(videoThumb(entry.getThumbnail()));
			}else{
				thumbNailView.setImageBitmap(entry.getThumbnail());
			}

			return renderedView;
		}
		
		@Override
		public void remove(VideoEntry entry){
			//Delete the KML file related to this entry
			new File(entry.mKMLFileName).delete();
			//Delete from the media store
			ContentResolver cr = FileListActivity.this.getContentResolver();
			// The MediaStore row is matched by its DATA file path on the video or image table.
			cr.delete(entry.isVideo() ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
					: MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.format("%s=?", MediaStore.Video.VideoColumns.DATA),new String[]{entry.mPath});
			// Removes the entry from the backing list and, with ArrayAdapter's default
			// notify-on-change, refreshes the list.
			super.remove(entry);
		}
	}
	
	/**
	 * Cached fields stay null until loadKMLFile or getThumbnail fills them; mKMLFileLoaded guards
	 * against rereading the KML file.
	 */
	public class VideoEntry {
		private String mDisplayName;
		private String mPath;
		private KMLFile.Statistics.UploadStatus mUploaded = null;
		private Double mMaxSpeed = null;
		private Double mMaxElevation = null;
		private Long mDuration = null;
		private Double mDistance = null;
		private String mFileDetails = null;
		private boolean mKMLFileLoaded = false;
		private String mKMLFileName ;
		private Bitmap mThumbnail = null;
		private Date mDateModified = null;
		
		public VideoEntry (String name, String path, String kmlFileName) {
			mDisplayName = name;        
			mPath = path;
			mKMLFileName =  kmlFileName;
			// Read once here and used only for sorting; File.lastModified gives 0 for a missing
			// file.
			mDateModified = new Date(new File(path).lastModified());
		}
		
		/**
		 * Clears only the cached fields that gate rereading; the other statistics keep their
		 * values until loadKMLFile overwrites them.
		 */
		public void reset() {
			mFileDetails = null;
			mDuration = null;
			mKMLFileLoaded = false;
		}
		private Uri getUri(){
			return Uri.fromFile(new File(mPath));
		}
		private String getPath(){
			return mPath;
		}
		/**
		 * Builds "modified time, dur duration, size" once and caches it. Any path not ending in
		 * "jpg" is treated as a video, so its duration comes from the KML file.
		 */
		private String getFileDetails() {
			if(mFileDetails==null){
				StringBuffer s = new StringBuffer();
				File file = new File(mPath);
				Date date = new Date(file.lastModified());
				s.append(Formats.FILE_TIME.format(date));
				
				if(!mPath.endsWith("jpg")){
					if (mDuration == null && !mKMLFileLoaded) {
						loadKMLFile();
					}
					SimpleDateFormat durationFormat;
					// Durations of one hour or more use the long format; for example, 5,400,000 ms
					// (1.5 h) does, while 1,800,000 ms does not.
					if(mDuration>= 1000 * 60 * 60){
						durationFormat = Formats.FILE_DURATION_LONG;
					}else {
						durationFormat = Formats.FILE_DURATION;
					}
					// Formatting new Date(mDuration) in UTC prints the elapsed time counted from
					// zero, without the device's time-zone offset being added.
					durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					s.append(" dur ").append(durationFormat.format(new Date(mDuration)));
				}
				
				s.append("  ").append(Formats.FILE_SIZE.format(Utils.getFileLengthMB(mPath)));
				mFileDetails = s.toString();
			}
			return mFileDetails;
		}
		
		private String getFileStats() {
			if(!mKMLFileLoaded){
				loadKMLFile();
			}
			// Values are already in Config's units from loadKMLFile; Locale.US keeps '.' as the
			// decimal separator. A "jpg" entry shows altitude only.
			return mPath.endsWith("jpg") ? 
					String.format(Locale.US, "Altitude: %.2f%s",mMaxElevation,Config.getElevationUnits())
					: String.format(Locale.US, "Max Speed:%.2f%s  Max Alt:%.2f%s  Dist:%.2f%s",
							mMaxSpeed,
							Config.getSpeedUnits(),
							mMaxElevation,
							Config.getElevationUnits(),
							mDistance,
							Config.getDistanceUnits());	
		}
		
		private KMLFile.Statistics.UploadStatus isUploaded(){
			if(!mKMLFileLoaded){
				loadKMLFile();
			}
			return mUploaded;
		}
		
		public boolean isVideo(){
			return !mPath.endsWith("jpg");
		}
		
		/**
		 * Computed once and cached; it runs on the UI thread because getView calls it. Images are
		 * fully decoded and then scaled to 96x96, while videos use the MICRO_KIND frame.
		 */
		public Bitmap getThumbnail(){
			if(mThumbnail==null){
				if(!mPath.endsWith("jpg")){
					mThumbnail = ThumbnailUtils.createVideoThumbnail(mPath, MediaStore.Video.Thumbnails.MICRO_KIND);
				}else{
					mThumbnail = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(mPath), 
							96, 96);
				}
			}
			return mThumbnail;
		}
		
		public double getFileSize(){
			return Utils.getFileLengthMB(mPath);
		}
		
		/**
		 * Every call starts again from the raw KML statistics, so reloading after reset never
		 * converts values twice.
		 */
		private void loadKMLFile() {
			KMLFile.Statistics stats = KMLFile.getStats(mKMLFileName);
			mMaxElevation = stats.maxElevation;
			mMaxSpeed = stats.maxSpeed;
			mUploaded = stats.uploadStatus;
			// Scaled by 1000 into the millisecond value that getFileDetails formats; for example,
			// 90.5 becomes 90500.
			mDuration = (long) (stats.elapsedTime*1000.0);
			mDistance = stats.elapsedDistance;
			// Metric keeps elevation in metres and divides distance by 1000 (2500 becomes 2.5);
			// imperial converts speed to mph, elevation to feet and distance to miles.
			if (Config.isMetric()) {
				mMaxSpeed = Conversion.metresPerSecToKiloPerHour(mMaxSpeed);
				mDistance = mDistance/1000;
			}
			else {
				mMaxSpeed = Conversion.metresPerSecToMilesPerHour(mMaxSpeed);
				mMaxElevation = Conversion.metresToFeet(mMaxElevation);
				mDistance = Conversion.metresToMiles(mDistance);
			}
			mKMLFileLoaded = true;
		}
	}
	
	//Compare objects of class VideoEntry on date modified field
	public class FileComparator implements Comparator<VideoEntry>{
		@Override
		public int compare(VideoEntry entry1, VideoEntry entry2) {
			// Ascending by modification date, which LoadFilesTask then reverses.
			return entry1.mDateModified.compareTo(entry2.mDateModified);
		}
	}
	
	/**
	 * Stacks the video icon over the thumbnail; in a LayerDrawable, later layers are drawn on top
	 * of earlier ones.
	 */
	private Drawable videoThumb(Bitmap thumb) {
		Drawable drawThumb = new BitmapDrawable(thumb);
		Resources r = getResources();
		Drawable[] layers = new Drawable[2];
		layers[0] = drawThumb;
		layers[1] = r.getDrawable(R.drawable.video_filelist_icon);
		return new LayerDrawable(layers);
	}
}
