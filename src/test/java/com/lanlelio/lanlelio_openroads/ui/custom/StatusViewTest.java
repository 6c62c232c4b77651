/*
 * A Robolectric test of StatusView's readouts and unit icons, first in metric and then in imperial
 * units. A bare activity serves as MainActivity.Context, and settings are changed through the
 * default preferences. The view is told about a change through onSharedPreferenceChanged, then
 * given the same fix and distance again.
 */
package com.lanlelio.lanlelio_openroads.ui.custom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StatusViewTest {

	private StatusView status;

	private String text(int id) {
		return ((TextView) status.findViewById(id)).getText().toString();
	}

	private int units(int id) {
		return shadowOf(((ImageView) status.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Speed in m/s, altitude and distance in metres, shown metric or imperial in the HUD colour. */
	@Test
	@Config(qualifiers = "xhdpi") // a screen of density 2
	public void valuesAndUnitsFollowTheChosenSystem() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// StatusView reads the static MainActivity.Context, so a plain activity is put there
		// first.
		MainActivity.Context = activity;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		status = new StatusView(activity, null);
		Location fix = new Location("gps");
		fix.setSpeed(10);
		fix.setAltitude(100);
		fix.setBearing(45);

		status.reset();
		status.setLocation(fix);
		status.setDistance(2500);
		// 10 m/s times 3.6 gives 36.00 km/h.
		assertEquals("36.00", text(R.id.textViewSpeed));
		assertEquals("100.00", text(R.id.textViewAltitude));
		assertEquals("45.00", text(R.id.textViewBearing));
		// 2500 m shows as 2.50 km.
		assertEquals("2.50", text(R.id.textViewDistance));
		assertEquals(R.drawable.hud_blue_units_metric_speed, units(R.id.imageViewSpeed));
		assertEquals(activity.getResources().getDimension(R.dimen.status_value_font_size),
				((TextView) status.findViewById(R.id.textViewSpeed)).getTextSize(), 0.01);

		prefs.edit().putString(activity.getString(R.string.pref_key_speed_units), "Imperial")
				.putString(activity.getString(R.string.pref_key_hud_colour), "Green").commit();
		// The view is told of the change directly, and the new values are only checked after the
		// next setLocation and setDistance calls.
		status.onSharedPreferenceChanged(prefs, activity.getString(R.string.pref_key_speed_units));
		status.setLocation(fix);
		status.setDistance(2500);
		// 10 m/s is about 22.37 mph, 100 m is 328.08 ft, and 2500 m is 2500 / 1609.344, which is
		// about 1.55 miles.
		assertEquals("22.37", text(R.id.textViewSpeed));
		assertEquals("328.08", text(R.id.textViewAltitude));
		assertEquals("1.55", text(R.id.textViewDistance));
		assertEquals(R.drawable.hud_green_units_imperial_altitude, units(R.id.imageViewAltitude));
		assertEquals(activity.getColor(R.color.status_green), ((TextView) status.findViewById(R.id.textViewSpeed)).getCurrentTextColor());
	}
}
