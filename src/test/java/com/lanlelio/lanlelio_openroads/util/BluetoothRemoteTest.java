/*
 * Drives the Bluetooth remote from end to end with Robolectric's Bluetooth shadows. The test
 * starts the main screen with Bluetooth LE on, feeds scan results, and builds the remote's GATT
 * services by hand. It then sends HID report notifications and checks recording, bookmarks, LED
 * writes and battery toasts. Static fields on BluetoothLeService, SettingsActivity and
 * MainActivity carry state between these steps and are cleared before the start. The settings row
 * at the end closes the link and starts a new scan. Steps must run in this order, since each
 * builds on the connection state the previous one left.
 */
package com.lanlelio.lanlelio_openroads.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.lanlelio.lanlelio_openroads.Host;
import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.ui.MainActivity;
import com.lanlelio.lanlelio_openroads.ui.MediaRows;
import com.lanlelio.lanlelio_openroads.ui.SettingsActivity;

import java.time.Duration;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The remote, a device, as Robolectric's Bluetooth shadows give it: a HID report and a battery. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothRemoteTest {

	private static final String LOW = "Battery in Remote is low please replaces as soon as possible";
	/**
	 * The three reports differ only in their third byte.
	 */
	private static final byte[] RECORD = {0, 0, 6, 0, 0, 0, 0, 0}, STATIC = {0, 0, 5, 0, 0, 0, 0, 0},
			LINEAR = {0, 0, 4, 0, 0, 0, 0, 0};

	private final Host host = new Host();
	private BluetoothGatt gatt;
	/**
	 * The remote's input report characteristic, kept so press can notify it.
	 */
	private BluetoothGattCharacteristic report;

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void remoteConnectsAndItsButtonsRecordAndBookmarkWithLeds() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		host.prepare();
		// Static fields outlive a single test in the same JVM, so they are cleared before the main
		// screen starts.
		SettingsActivity.mBluetoothAdapter = null;
		BluetoothLeService.Connection = false;
		BluetoothLeService.mDevice = null;
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.pref_key_bluetooth), true)
				.putBoolean(app.getString(R.string.pref_key_bookmarks), true).commit();
		// Gives every media source a default MediaInfo, so any sound the app plays under
		// Robolectric has data to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		MediaRows.register();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		MainActivity main = host.start();

		// the start scans; another device is passed over, the remote is connected
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
		BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(other).setName("Headphones");
		// A device with another name is ignored: no device is stored and no GATT client is opened.
		scan.onLeScan(other, -60, new byte[0]);
		assertNull(BluetoothLeService.mDevice);
		assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
		BluetoothDevice remote = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
		shadowOf(remote).setName("Lanlelio Remote");
		scan.onLeScan(remote, -50, new byte[0]);
		// The second advertisement must not open a second client.
		scan.onLeScan(remote, -50, new byte[0]); // it advertises again: still one client
		// Moves the main looper clock ahead 2.5 s so delayed connect and scan-stop work runs.
		idleFor(2500);
		assertEquals(1, shadowOf(remote).getBluetoothGatts().size());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

		// the device's part: HID service (input report, LED output report) and battery at 90
		gatt = shadowOf(remote).getBluetoothGatts().get(0);
		ShadowBluetoothGatt device = shadowOf(gatt);
		// Standard Bluetooth 16-bit UUIDs: 1812 is HID, 2a4d is a report, 2902 is the notification
		// descriptor, 180f is battery and 2a19 is battery level.
		BluetoothGattService hid = new BluetoothGattService(uuid("1812"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		report = new BluetoothGattCharacteristic(uuid("2a4d"), 0, BluetoothGattCharacteristic.PROPERTY_NOTIFY
				| BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		report.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
		hid.addCharacteristic(report);
		// A second report with instance id 1 and write access receives the LED output values that
		// led reads back.
		hid.addCharacteristic(new BluetoothGattCharacteristic(uuid("2a4d"), 1,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattService batteryService = new BluetoothGattService(uuid("180f"),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(uuid("2a19"),
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		battery.setValue(new byte[] {90});
		batteryService.addCharacteristic(battery);
		device.addDiscoverableService(hid);
		device.addDiscoverableService(batteryService);
		device.allowCharacteristicNotification(report);
		// Signals the connection, and Host.idle then runs the app's whole setup chain on the main
		// looper.
		device.notifyConnection(remote.getAddress());
		Host.idle();

		// setup chain: report notifications on, then the battery read (90: no warning)
		assertTrue(BluetoothLeService.Connection);
		assertTrue(MainActivity.bluetoothConnected);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
				report.getDescriptor(uuid("2902")).getValue());
		assertArrayEquals(new byte[] {90}, device.getLatestReadBytes());
		assertFalse(ShadowToast.showedToast(LOW));

		// record button in mode 1 starts recording, LED 1 on
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-36.85);
		fix.setLongitude(174.76);
		fix.setTime(System.currentTimeMillis());
		// A GPS fix is supplied before recording starts.
		shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
		press(RECORD);
		assertTrue(MainActivity.isRecording);
		assertEquals(BluetoothLeService.outputLed1On, led(device));

		// linear bookmark opens, LED 2 on; a static one flashes and leaves LED 2 on
		press(LINEAR);
		assertTrue(MainActivity.bookmark);
		assertEquals(BluetoothLeService.outputLed2On, led(device));
		// Lowering the battery before the static press makes the low warning appear by the end of
		// the flash, where 90 gave none.
		battery.setValue(new byte[] {35});
		press(STATIC);
		assertTrue(ShadowToast.showedToast("Static GPS bookmark has been taken"));
		assertEquals(BluetoothLeService.outputLed1Off, led(device));
		idleFor(500);
		// After 500 ms the flash ends and LED 1 is written on again.
		assertEquals(BluetoothLeService.outputLed1On, led(device));
		assertTrue(ShadowToast.showedToast(LOW));

		// record again stops, LED 1 off
		press(RECORD);
		assertFalse(MainActivity.isRecording);
		assertEquals(BluetoothLeService.outputLed1Off, led(device));

		// Settings' row shows the connection; Disconnect clears it, then Connect scans again
		Preference row = connectRow();
		assertEquals("Disconnect", row.getTitle());
		row.getOnPreferenceClickListener().onPreferenceClick(row);
		Host.idle();
		assertFalse(BluetoothLeService.Connection);
		assertFalse(MainActivity.bluetoothConnected);
		assertNull(BluetoothLeService.mDevice);
		assertTrue(shadowOf(gatt).isClosed());
		// With no remote connected this call must return without throwing.
		BluetoothLeService.controlLED(BluetoothLeService.outputLed1Off); // no remote: nothing to write
		row = connectRow();
		assertEquals("Connect", row.getTitle());
		row.getOnPreferenceClickListener().onPreferenceClick(row);
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
	}

	/** A HID report notification from the remote, as the system hands it over. */
	private void press(byte[] value) {
		report.setValue(value);
		// Sets the value on the characteristic and also passes it in the callback.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, report, value);
		Host.idle();
	}

	private static int led(ShadowBluetoothGatt device) {
		// The LED value is the first byte of the latest write to the device.
		return device.getLatestWrittenBytes()[0];
	}

	private static Preference connectRow() {
		// A new SettingsActivity is built on each call, so the row's title reflects the current
		// connection.
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		return settings.get().findPreference(settings.get().getString(R.string.pref_key_bluetooth_connect));
	}

	private static UUID uuid(String shortId) {
		// Expands a 16-bit id into the Bluetooth base UUID.
		return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
	}

	private static void idleFor(long millis) {
		// Advances the main looper clock, running tasks posted with delays up to that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
