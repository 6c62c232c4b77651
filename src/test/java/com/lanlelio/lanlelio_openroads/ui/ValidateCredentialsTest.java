/*
 * Robolectric tests of the two Validate rows in settings, one for the app's own account and one
 * for YouTube. Each test writes credentials to the default preferences before settings opens, taps
 * a row, and waits until the row's state icon leaves the unassigned drawable. The icon's source
 * resource then tells whether the check passed. The app account check also sets or clears the
 * enterprise flag read through Config.isEnterprise.
 */
package com.lanlelio.lanlelio_openroads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.lanlelio.lanlelio_openroads.Host;
import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidateCredentialsTest {

	private final Host host = new Host();
	private MainActivity main;
	private SharedPreferences prefs;
	private SettingsActivity settings;

	@Before
	public void setUp() throws Exception {
		main = host.prepare().start();
		prefs = PreferenceManager.getDefaultSharedPreferences(main);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Settings is opened only after the commit, so its rows start from these values.
	 */
	private void openSettings(String user, String password, String ytUser, String ytPassword) {
		prefs.edit().putString(main.getString(R.string.pref_key_lanlelio_userid), user)
				.putString(main.getString(R.string.pref_key_lanlelio_password), password)
				.putString(main.getString(R.string.pref_key_youtube_userid), ytUser)
				.putString(main.getString(R.string.pref_key_youtube_password), ytPassword).commit();
		settings = host.openSettings().get();
	}

	/** The row's state icon, as the settings list draws it. */
	private int icon(int keyId) {
		Preference row = settings.findPreference(settings.getString(keyId));
		// Asks the row to build its view, as the list would, and reads the icon's drawable from
		// it.
		ImageView icon = (ImageView) row.getView(null, settings.getListView()).findViewById(R.id.imageViewIconDistance);
		// The resource id the drawable was created from is compared, not the drawable object
		// itself.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	/** Taps the row, then waits for the validation task's answer. */
	private int validate(int keyId) throws Exception {
		UpdateOverlaysTest.tap(settings, keyId);
		// The unassigned icon means validation is still pending. Any other icon is the answer.
		Host.idleUntil(() -> icon(keyId) != R.drawable.validation_state_unassigned);
		return icon(keyId);
	}

	@Test
	public void validRowsTurnOkAndCommercialUserBecomesEnterprise() throws Exception {
		openSettings(Host.USER, Host.PASSWORD, Host.YT_USER, Host.YT_PASSWORD);

		assertEquals(R.drawable.validation_state_ok, validate(R.string.pref_key_validate_lanlelio));
		assertTrue(Config.isEnterprise());
		assertEquals(R.drawable.validation_state_ok, validate(R.string.pref_key_validate_youtube));
	}

	@Test
	public void wrongPasswordsTurnRowsInvalidAndClearEnterprise() throws Exception {
		// The flag starts true here, so the false result later shows that a failed check cleared
		// it.
		prefs.edit().putBoolean(main.getString(R.string.pref_key_enterprise), true).commit();
		openSettings(Host.USER, "wrong", Host.YT_USER, "wrong");

		assertEquals(R.drawable.validation_state_error, validate(R.string.pref_key_validate_lanlelio));
		assertFalse(Config.isEnterprise());
		assertEquals(R.drawable.validation_state_error, validate(R.string.pref_key_validate_youtube));
	}
}
