package com.lanlelio.lanlelio_openroads.util;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * Downloads the expansion file, which holds the maps and overlays, once the licence check allows
 * it. RSAlarmReciever starts it.
 */
public class RSDownloaderService extends DownloaderService {

	/**
	 * Placeholder: the app's Base64 licensing public key from the publisher's console goes here.
	 */
	private static final String BASE64_PUBLIC_KEY = "REPLACE_WITH_THE_APP_LICENSING_PUBLIC_KEY";

	/**
	 * Salt for the obfuscation of the stored licence answer.
	 */
	private static final byte[] SALT = new byte[] { 1, 42, -12, -1, 54, 98, -100, -12, 43, 2,
			-8, -4, 9, 5, -106, -107, -33, 45, -1, 84 };

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		return RSAlarmReciever.class.getName();
	}
}
