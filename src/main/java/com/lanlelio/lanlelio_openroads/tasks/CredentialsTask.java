package com.lanlelio.lanlelio_openroads.tasks;

import android.os.AsyncTask;

/**
 * Background credentials request. Currently always reports an error.
 */
public class CredentialsTask extends AsyncTask<Object, Void, String> {
	/**
	 * @param	params	ignored.
	 * @return Always "ERROR".
	 */
	@Override
	protected String doInBackground(Object... params) {
		// The params are never read, so every call returns this same value.
		return "ERROR";
	}
}
