package com.lanlelio.lanlelio_openroads.tasks.composite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.requests.soap.LanleLioServiceSoap;
import com.lanlelio.lanlelio_openroads.tasks.RequestTaskCompleteListener;
import com.lanlelio.lanlelio_openroads.ui.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * Uploads a file containing data representing a video (that has already been
 * created) as multipart/form-data to the given URL, then adds the uploaded
 * video to the journal. The result is a String.
 */
@SuppressWarnings("unused")
public class RequestTaskUploadVideoAndAddToJournal extends AsyncTask<Object, Integer, String> {
	/**
	 * Convenience list of the possible names for different parameters,
	 * to be set by the caller. Names should be compatible with the parameter
	 * names expected by the web service.
	 */
	public abstract class Params {
		public static final String USERNAME = "un";
		public static final String PASSWORD = "pwd";
		public static final String PORTAL = "p";
	}
	
	// CONSTANTS \\
	/**
	 * The progress value at which the AddVideoToJournal has been entered.
	 */
	private static final Integer PROGRESS_ADDING_TO_JOURNAL = -1;
	/**
	 * Multipart boundaries and part headers must end in CRLF, not a bare newline.
	 */
	private static final String CRLF = "\r\n";
	private static final String CHARSET = "UTF-8";
	
	// temporary variables
	protected String mRedirectURL;
	/**
	 * Raw response body of the upload, possibly several IDs joined by semicolons; null until the
	 * response is read.
	 */
	private String mVideoID;
	private RequestTaskCompleteListener mCompleteListener;
	
	/**
	 * Progress dialog to keep the user posted.
	 */
	protected ProgressDialog mProgressDialog;
	
	/**
	 * Context of the requester.
	 */
	protected Activity mContext;
	
	/**
	 * Constructor. Nothing unique, simply takes a reference to
	 * the context of the requester.
	 * @param context the requesting activity
	 */
	public RequestTaskUploadVideoAndAddToJournal(Activity context){
		mContext = context;
	}
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
		// create a new progress dialog
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(mContext.getResources().getText(R.string.progress_uploading));
		// placeholder maximum until the file length is known
		mProgressDialog.setMax(100);
		// cancel(true) interrupts the background thread; the copy loop also checks isCancelled
		// between chunks.
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				MainActivity.Context.getResources().getString(android.R.string.cancel),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,int which){
						RequestTaskUploadVideoAndAddToJournal.this.cancel(true);
					}
				}
				);
		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        @Override
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	                // Back is consumed, so the dialog can only be closed through the Cancel
	                // button.
	                if(keyCode == KeyEvent.KEYCODE_BACK) {
	                    return true;
	                }
	            return false;
	        }
	    });
		
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// If showing fails, the upload still runs and the dialog object is still updated.
		try {
			mProgressDialog.show();
		} catch (Exception e) {
			// Ignore failures to show the dialog.
		}
	}

	/**
	 * Uploads a file containing data representing a video (that has
	 * already been created) to the given {@link URL}, then adds it to the journal.
	 * For the request parameter names, look at
	 * {@link RequestTaskUploadVideoAndAddToJournal.Params}.
	 * 
	 * @param	params	In order: the String URL, a Hashtable of request parameters,
	 * 					the video File, the Integer portal ID, the String username,
	 * 					the String password, the String KML, the String KML file name,
	 * 					the String summary and the {@link RequestTaskCompleteListener}.
	 * @return The response from adding the video to the journal, or an error message.
	 */
	@Override
	protected String doInBackground(Object... params) {
		// used for writing the data after this block of HTTP info
		PrintWriter writer = null;
		
		try {
			// Casts follow the documented parameter order; a wrong type throws ClassCastException,
			// which is not caught here.
			final URL url = new URL((String) params[0]);
			final Hashtable<String, Object> requestParams = (Hashtable<String, Object>) params[1];
			final File binaryFile = (File) params[2];
			final Integer portalID = (Integer) params[3];
			final String un = (String) params[4];
			final String pwd = (String) params[5];
			final String KML = (String) params[6];
			final String KMLfilename = (String) params[7];
			final String summary = (String) params[8];
			// assign the complete listener
			mCompleteListener = (RequestTaskCompleteListener) params[9];
			
			// the unique string that will be the barrier between request components
			final String boundary = Long.toHexString(System.currentTimeMillis());
			
			final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			
			connection.setDoOutput(true);
			connection.setDoInput(true);
			
			// stream the body in chunks, since the total length is not set up front
			connection.setChunkedStreamingMode(0);	// 0 is default
			// Must be set before getOutputStream, which starts the request.
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			
			final OutputStream output = connection.getOutputStream();
			// Text parts go through the writer, file bytes straight to output, so the writer is
			// flushed before each raw write to keep the order.
			writer = new PrintWriter(new OutputStreamWriter(output, CHARSET), true);

			// One text part per entry, in keySet order; Hashtable holds no null values, so
			// toString is always callable.
			for (String par : requestParams.keySet()) {
				writer.append("--" + boundary).append(CRLF);
				writer.append("Content-Disposition: form-data; name=\"" + par + "\"").append(CRLF);
				writer.append("Content-Type: text/plain; charset=" + CHARSET).append(CRLF);
				writer.append(CRLF);
				writer.append(requestParams.get(par).toString()).append(CRLF).flush();
			}

			// Send binary file.
			writer.append("--" + boundary).append(CRLF);
			writer.append("Content-Disposition: form-data; name=\"binaryFile\"; filename=\"" + binaryFile.getName() + "\"").append(CRLF);
			writer.append("Content-Type: " + HttpURLConnection.guessContentTypeFromName(binaryFile.getName())).append(CRLF);
			writer.append("Content-Transfer-Encoding: binary").append(CRLF);
			// Part headers must reach the stream before the raw bytes written to output below.
			writer.append(CRLF).flush();
			InputStream input = null;
			
			try
			{
				input = new FileInputStream(binaryFile);
				// available() is taken as the file length and becomes the dialog maximum.
				int fileLength = input.available();
				// progress is by number of bytes, which report to MAX progress
				mProgressDialog.setMax(fileLength);
				int progress = 0;
				// 64 KiB chunks; a 150000-byte file reports progress 65536, 131072, then 150000.
				byte[] buffer = new byte[65536];
				int length = input.read(buffer);
				// read returns -1 at end of file, which ends the loop.
				while (length > 0) {
					if (isCancelled()) {
						// Returns before the closing boundary is written; the finally blocks still
						// close the file and the writer.
						return MainActivity.Context.getResources().getString(R.string.result_upload_cancelled);
					}
					output.write(buffer, 0, length);
					progress += length;
					this.publishProgress(progress);
					length = input.read(buffer);
				}
				output.flush(); // Important before continuing with writer!
			}
			finally {
				if (input != null) {
					try {
						input.close();
					} catch (final IOException e) { /* Ignore. */ }
				}
			}
			
			writer.append(CRLF).flush(); // CRLF is important! It indicates end of binary boundary.
			
			// End of multipart/form-data.
			writer.append("--" + boundary + "--").append(CRLF);
			
			// finish the request before reading the response
			writer.close();
			
			// read the response, which holds the uploaded video ID(s)
			final InputStream is = connection.getInputStream();
			// Each byte becomes one char, so the response is expected as ASCII digits and
			// semicolons.
			StringBuffer sb = new StringBuffer();
			int ch = is.read();
			while (ch != - 1) {
				sb.append((char)ch);
				ch = is.read();
			}
			is.close();
			// sets the ID from the POST message response
			// note: this cannot be cancelled since the video has already been uploaded
			// and changes have already been made
			mVideoID = sb.toString();
			
			// throws if the server returned a failure status
			try
			{
				// An empty body splits to one empty string and fails parseInt; length 0 only
				// occurs for a body of semicolons alone, such as ";;".
				String[] IDs = mVideoID.split(";");
				
				if (IDs.length == 0){
					throw new UploadException("Upload error: videoID=" + mVideoID);
				} else if (IDs.length == 1){
					// this might still parse, but be negative, like for an
					// error status
					if (Integer.parseInt(IDs[0]) <= 0){
						throw new UploadException("Upload error: " + mVideoID);
					}
				}
				// check each ID found
				else {
					// With several IDs, as in "12;34", each must only parse; sign is not checked.
					for (int i = 0; i < IDs.length; i++){
						Integer.parseInt(IDs[i]);
					}
				}
			}
			catch (NumberFormatException e){
				// Rethrown so the raw response ends up in the result message.
				throw new UploadException("Upload error: videoID=" + mVideoID);
			}
			
			// redirect location, if any
			this.mRedirectURL = connection.getHeaderField("Location");
			connection.disconnect();
			
			// -1 is never a byte count, so onProgressUpdate reads it as the journal step.
			this.publishProgress(PROGRESS_ADDING_TO_JOURNAL);
			// return the response from adding to the journal
			return LanleLioServiceSoap.AddVideoToJournal(
						portalID,
						un,
						pwd,
						mVideoID,
						KML,
						KMLfilename,
						summary
					);
		} catch (final MalformedURLException e) {
			e.printStackTrace();
			// Failures become the result string instead of propagating, so the listener always
			// receives one; getMessage may be null.
			return e.getMessage();
		} catch (final IOException e) {
			e.printStackTrace();
			return e.getMessage();
		} catch (final NumberFormatException e) {
			e.printStackTrace();
			return e.getMessage();
		} catch (final UploadException e){
			e.printStackTrace();
			return e.getMessage();
		} finally {
			if (writer != null) {
				// Also closes the connection's output stream on the early cancel return.
				writer.close();
			}
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values){
		// The journal marker switches the message only; the bar keeps its last byte count.
		if (values[0] == PROGRESS_ADDING_TO_JOURNAL){
			mProgressDialog.setMessage(mContext.getResources().getText(R.string.progress_tidying));
		}
		else {
			mProgressDialog.setMessage(mContext.getResources().getText(R.string.progress_uploading));
			// Byte count against the maximum set from the file length.
			mProgressDialog.setProgress(values[0]);
		}
	}
	
	@Override
	protected void onPostExecute(String result){
		super.onPostExecute(result);
		mProgressDialog.dismiss();
		// run the listener if there is one
		// first check it
		if (mCompleteListener != null){
			mCompleteListener.OnComplete(this, result);
		}
	}
	
	/**
	 * Activates when no result was returned and the user
	 * specifically cancelled.
	 */
	@Override
	protected void onCancelled(){
		if (mProgressDialog != null) mProgressDialog.dismiss();
		if (mCompleteListener != null){
			mCompleteListener.OnComplete(this, MainActivity.Context.getResources().getString(R.string.result_upload_cancelled));
		}
	}
	
	/**
	 * An overload. Called with the result of the background work
	 * when the task was cancelled.
	 */
	@Override
	protected void onCancelled(String result){
		// Runs instead of onPostExecute once cancelled; the result is whatever doInBackground
		// returned, such as the cancelled message.
		mProgressDialog.dismiss();
		if (mCompleteListener != null) mCompleteListener.OnComplete(this, result);
	}
	
	// getters and setters
	public String getRedirectURL(){return mRedirectURL;}
	/**
	 * The raw response, not a single parsed ID.
	 */
	public String  getVideoID()   {return mVideoID;}
	
	// private classes
	private class UploadException extends Exception {
		private static final long serialVersionUID = 1L;

		public UploadException(String errorMessage) {
            super(errorMessage);
        }
    }
}
