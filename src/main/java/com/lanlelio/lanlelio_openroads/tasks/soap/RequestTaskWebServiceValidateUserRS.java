/*
 * Checks a portal user's credentials with the web service in the background while a spinner dialog
 * is shown. onPreExecute opens the dialog on the UI thread, doInBackground unpacks the arguments
 * and calls LanleLioServiceSoap.ValidateUserRS, and onPostExecute shows the returned string in the
 * optional TextView, closes the dialog and then hands the same string to the listener.
 */
package com.lanlelio.lanlelio_openroads.tasks.soap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.TextView;

import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.requests.soap.LanleLioServiceSoap;
import com.lanlelio.lanlelio_openroads.requests.soap.WebServiceRequestCompleteHandler;

/**
 * Validates a user's portal credentials with the web service.
 */
public class RequestTaskWebServiceValidateUserRS extends AsyncTask<Object, Void, String> {
    private Activity mContext;
    private WebServiceRequestCompleteHandler mListener;
    private ProgressDialog mProgressDialog;
    /**
     * Output view taken from the first execute argument; when it is null, no text is written.
     */
    private TextView mTarget;

    public RequestTaskWebServiceValidateUserRS(Activity context, WebServiceRequestCompleteHandler listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(mContext.getResources().getText(R.string.progress_checking));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
    }

    @Override
	protected String doInBackground(Object... params) {
		// execute must be given, in order, a TextView or null, an Integer portal ID, a String
		// username and a String password.
		mTarget = 	(TextView) 			params[0];
		final Integer PortalID = 	(Integer) 			params[1];
		final String un = 			(String) 			params[2];
		final String pwd = 			(String) 			params[3];

		return LanleLioServiceSoap.ValidateUserRS(PortalID,un,pwd);
	}

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(mTarget != null) mTarget.setText(result);
        mProgressDialog.dismiss();
        if (mListener != null) mListener.onTaskComplete(result);
    }
}
