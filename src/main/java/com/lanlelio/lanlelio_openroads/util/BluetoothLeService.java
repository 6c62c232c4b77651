/*
 * Finds, connects to and talks with a Bluetooth LE remote named "Lanlelio Remote", and turns its
 * button reports into actions on MainActivity. startScan runs a 2.5-second LE scan, and the scan
 * callback connects to the first device with that name. The GATT callback then discovers services,
 * turns on notifications for the HID report characteristic and reads the battery level. Each of
 * these steps starts from the callback of the step before. Button reports arrive in
 * onCharacteristicChanged and are posted to mHandler, which calls MainActivity or shows toasts.
 * All state is static and shared: the callbacks set mDevice, mGatt and mCharacteristic, and
 * connect, disconnect and controlLED read them.
 */
package com.lanlelio.lanlelio_openroads.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.ui.MainActivity;
import com.lanlelio.lanlelio_openroads.ui.SettingsActivity;

import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothLeService {

    /*
    UI Messages
     */

    private static final int MSG_RECORD = 101;
    private static final int MSG_BOOKMARK_LINEAR = 102;
    private static final int MSG_BOOKMARK_STATIC = 103;
    private static final int MSG_BATTERY = 104;

    /**
     * What-codes for mHandler. The 1xx codes come from remote input or battery reads, and the 2xx
     * codes show progress or mark the end of setup.
     */
    private static final int MSG_PROGRESS = 201;
    private static final int MSG_DISMISS = 202;

    private static final int MSG_CLEAR = 301;


    /*
    Bluetooth Output Data Representation
     */

    public static final int outputLed1Off = 0;
    /**
     * controlLED writes one of these values as a single byte to the report characteristic.
     */
    public static final int outputLed1On = 1;
    public static final int outputLed2Off = 2;
    public static final int outputLed2On = 3;

    /*
    Bluetooth Input Data Representation
     */

    private static final String inputBookmarkLinear = "00400000";
    /**
     * onCharacteristicChanged compares these strings with the report value, written out as each
     * byte's signed decimal value, joined with no separator.
     */
    private static final String inputBookmarkStatic = "00500000";
    private static final String inputRecord = "00600000";


    //GATT Service/Characteristic UUIDs

    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805F9B34FB");
    private static final UUID BATTERY_LEVEL_CHAR = UUID.fromString("00002a19-0000-1000-8000-00805F9B34FB");

    private static final UUID HUMAN_INTERFACE_DEVICE_SERVICE = UUID.fromString("00001812-0000-1000-8000-00805F9B34FB");
    private static final UUID REPORT_CHAR = UUID.fromString("00002a4d-0000-1000-8000-00805F9B34FB");


    /**
     * setNotifyNextSensor writes ENABLE_NOTIFICATION_VALUE to this descriptor.
     * setCharacteristicNotification alone only routes notifications inside the phone; the
     * peripheral starts sending them once this descriptor is written.
     */
    private static final UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Declarations

    public static BluetoothDevice mDevice = null;
    /**
     * Set to true on a successful connection and to false when a disconnection is reported with
     * GATT_SUCCESS.
     */
    public static boolean Connection = false;

    /**
     * Set once a connection succeeds and cleared on disconnect. While it is null, disconnect and
     * controlLED do nothing.
     */
    private static BluetoothGatt mGatt = null;
    /**
     * The report characteristic with instance id 1, cached for controlLED. It is set when a record
     * press arrives while not recording, or on the first controlLED call made while connected.
     */
    private static BluetoothGattCharacteristic mCharacteristic = null;

    /*
    Bluetooth Device Scanning Function
     */

    private static BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Only a device named "Lanlelio Remote" is kept and connected to, once: mDevice stays set
            // until its connection ends.
            if (!"Lanlelio Remote".equals(device.getName()) || mDevice != null)
                return;
            // Set before connecting, so later scan results in the same scan are ignored.
            // onConnectionStateChange clears it on disconnect or error.
            mDevice = device;

            // On Samsung phones the connection is made on the UI thread
            if (Build.MANUFACTURER.equals("samsung")) {
                ((Activity) MainActivity.Context).runOnUiThread(new Runnable() {
                    public void run() {

                        if("Lanlelio Remote".equals(mDevice.getName()))
                            mDevice.connectGatt(MainActivity.Context, true, mGattCallback);
                    }
                });
            } else {
                if("Lanlelio Remote".equals(device.getName()))
                    device.connectGatt(MainActivity.Context, true, mGattCallback);
            }
        }
    };

    // Bluetooth GATT Callbacks
    private static BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Step counter for the setup chain. It goes back to 0 on service discovery and goes up
        // after each descriptor write, and the *NextSensor methods read it to pick the next GATT
        // operation.
        private int mState = 0;

        private void reset() {
            mState = 0;
        }

        private void advance() {
            mState++;
        }

        // Android runs one GATT operation at a time, so each read is started only from the
        // callback of the operation before. After the one descriptor write that
        // onServicesDiscovered starts, mState is 1, so the battery level is read; steps past 1
        // send MSG_DISMISS.
        private void enableNextSensor(BluetoothGatt gatt) {
            switch (mState) {
                case 0:
                    Log.d("Bluetooth LE", "Enabling HID");
                    BluetoothGattCharacteristic characteristic = gatt
                            .getService(HUMAN_INTERFACE_DEVICE_SERVICE)
                            .getCharacteristic(REPORT_CHAR);
                    gatt.readCharacteristic(characteristic);
                    break;
                case 1:
                    Log.d("Bluetooth LE", "Enabling Battery");
                    characteristic = gatt
                            .getService(BATTERY_SERVICE)
                            .getCharacteristic(BATTERY_LEVEL_CHAR);
                    gatt.readCharacteristic(characteristic);
                    break;
                default:
                    mHandler.sendEmptyMessage(MSG_DISMISS);
                    Log.i("Bluetooth LE", "All Sensors Enabled");
            }
        }

        // Called from onCharacteristicWrite. Steps 0 to 2 start nothing, so a completed write
        // sends MSG_DISMISS only once mState is 3 or more.
        private void readNextSensor(BluetoothGatt gatt) {
            switch (mState) {
                case 0:
                case 1:
                case 2:
                    break;
                default:
                    mHandler.sendEmptyMessage(MSG_DISMISS);
                    Log.i("Bluetooth LE", "All Sensors Enabled");
            }
        }

        // The value arrives in onCharacteristicRead, which posts it as MSG_BATTERY and then calls
        // setNotifyNextSensor.
        private void readBatteryLevel(BluetoothGatt gatt) {
            Log.d("Bluetooth LE", "Reading Battery Level");
            BluetoothGattCharacteristic characteristic = gatt
                    .getService(BATTERY_SERVICE)
                    .getCharacteristic(BATTERY_LEVEL_CHAR);
            gatt.readCharacteristic(characteristic);
        }

        // Step 0 turns on local notification for the report characteristic and writes its config
        // descriptor; the write completes in onDescriptorWrite. Any later step sends MSG_DISMISS,
        // so every battery read after setup sends it again.
        private void setNotifyNextSensor(BluetoothGatt gatt) {
            switch (mState) {
                case 0:
                    Log.d("Bluetooth", "Set notify HID");
                    BluetoothGattCharacteristic characteristic = gatt
                            .getService(HUMAN_INTERFACE_DEVICE_SERVICE)
                            .getCharacteristic(REPORT_CHAR);
                    gatt.setCharacteristicNotification(characteristic, true);
                    BluetoothGattDescriptor desc = characteristic.getDescriptor(CONFIG_DESCRIPTOR);
                    desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(desc);
                    break;
                default:
                    mHandler.sendEmptyMessage(MSG_DISMISS);
                    Log.i("Bluetooth LE", "All Sensors Enabled");
            }
        }

        // Used only for the log line; a state outside the four known ones is logged as its number.
        private String connectionState(int state) {
            switch (state) {
                case BluetoothProfile.STATE_CONNECTED:
                    return "Connected";
                case BluetoothProfile.STATE_DISCONNECTED:
                    return "Disconnected";
                case BluetoothProfile.STATE_CONNECTING:
                    return "Connecting";
                case BluetoothProfile.STATE_DISCONNECTING:
                    return "Disconnecting";
                default:
                    return String.valueOf(state);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            Log.d("Bluetooth LE", "Connection State Change: " + status + " -> "
                    + connectionState(newState));
            // discoverServices starts the setup chain, which goes on in onServicesDiscovered.
            if (status == BluetoothGatt.GATT_SUCCESS
                    && newState == BluetoothProfile.STATE_CONNECTED) {
                Connection = true;
                gatt.discoverServices();
                mHandler.sendMessage(Message.obtain(null, MSG_PROGRESS, "Bluetooth Connected"));
                mGatt = gatt;
                MainActivity.bluetoothConnected = true;
            } else if (status == BluetoothGatt.GATT_SUCCESS
                    && newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A clean disconnect clears mDevice so a later scan can pick the remote up again,
                // and closes gatt to free the client.
                Connection = false;
                mHandler.sendEmptyMessage(MSG_CLEAR);
                mHandler.sendMessage(Message.obtain(null, MSG_PROGRESS, "Bluetooth " +
                        "Disconnected"));
                mDevice = null;
                mGatt = null;
                gatt.close();
                MainActivity.bluetoothConnected = false;
            } else if (status != BluetoothGatt.GATT_SUCCESS) {

                // Any failed status, whatever newState is, leads to disconnect and close. mGatt
                // holds this gatt so the Samsung Runnable, which runs later on the UI thread, has
                // a client to act on.
                mGatt = gatt;

                // On Samsung phones the disconnection is made on the UI thread
                if (Build.MANUFACTURER.equals("samsung")) {
                    ((Activity) MainActivity.Context).runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d("UI thread",
                                    "I am the UI thread");
                            mGatt.disconnect();
                            mGatt.close();
                        }
                    });
                } else {
                    gatt.disconnect();
                    gatt.close();
                }
                mHandler.sendMessage(Message.obtain(null, MSG_PROGRESS, "Bluetooth " +
                        "Disconnected"));
                // Clearing mDevice lets the scan callback accept the remote again.
                mDevice = null;
                MainActivity.bluetoothConnected = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d("Bluetooth LE", "Services Discovered: " + status);
            // The counter is reset on each discovery, so setup always starts by turning on report
            // notifications.
            reset();
            setNotifyNextSensor(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            // The write status is not checked; the chain moves on to the next step either way.
            advance();
            enableNextSensor(gatt);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic
                                                 characteristic, int status) {
            // A read of the report characteristic is only logged.
            if (REPORT_CHAR.equals(characteristic.getUuid())) {
                byte[] value = characteristic.getValue();
                String sValue = "";
                for (byte b : value)
                    sValue = sValue + b;
                Log.i("Bluetooth LE", "Char = " + characteristic.getValue());
                Log.i("Bluetooth LE", "Char = " + sValue);

            }

            // The characteristic object itself is posted, and mHandler reads its value later on
            // the handler's thread.
            if (BATTERY_LEVEL_CHAR.equals(characteristic.getUuid())) {
                mHandler.sendMessage(Message.obtain(null, MSG_BATTERY, characteristic));
            }

            Log.i("BluetoothLE", characteristic.getUuid().toString());
            // Every read moves the chain on, battery reads after setup included; with mState past
            // 0 this only sends MSG_DISMISS.
            setNotifyNextSensor(gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // A write moves the chain on only through readNextSensor's step rule.
            readNextSensor(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            //read battery level every time a characteristic changes
            readBatteryLevel(gatt);

            // Button presses arrive as notifications of the report characteristic.
            if (REPORT_CHAR.equals(characteristic.getUuid())) {
                byte[] value = characteristic.getValue();
                String sValue = "";
                // Each byte is added as its signed decimal value with no separator, so the bytes
                // {1, -2, 0} become "1-20". This string is then matched against the input
                // constants.
                for (byte b : value)
                    sValue = sValue + b;
                Log.i("Bluetooth LE", "Char = " + characteristic.getValue());
                Log.i("Bluetooth LE", "Char = " + sValue);

                if (sValue.equals(inputRecord)) {
                    Log.d("Bluetooth", "inputRecord");

                    //call handler event for record
                    mHandler.sendEmptyMessage(MSG_RECORD);

                    // The HID service can hold several characteristics with the report UUID, so
                    // the one with instance id 1 is picked by instance id.
                    List<BluetoothGattCharacteristic> chars = gatt
                            .getService(HUMAN_INTERFACE_DEVICE_SERVICE)
                            .getCharacteristics();

                    MainActivity mainActivity = (MainActivity) MainActivity.Context;
                    // While not recording, that characteristic is cached in mCharacteristic for
                    // controlLED; while recording, the loop only logs.
                    if (!mainActivity.isRecording) {
                        Log.d("Bluetooth", "not recording");
                        for (BluetoothGattCharacteristic x : chars) {
                            if (x.getUuid().equals(REPORT_CHAR)) {
                                Log.d("Bluetooth", "report char");
                                if (x.getInstanceId() == 1) {
                                    Log.d("Bluetooth", "LED On");
                                    mCharacteristic = x;
                                }
                            }
                        }
                    } else {
                        Log.d("Bluetooth", "is recording");
                        for (BluetoothGattCharacteristic x : chars) {
                            if (x.getUuid().equals(REPORT_CHAR)) {
                                Log.d("Bluetooth", "report char");
                                if (x.getInstanceId() == 1) {
                                    Log.d("Bluetooth", "LED Off");
                                }
                            }
                        }
                    }
                } else if (sValue.equals(inputBookmarkStatic)) {

                    mHandler.sendEmptyMessage(MSG_BOOKMARK_STATIC);
                    // A static bookmark starts a second battery read, besides the one at the top
                    // of this method.
                    readBatteryLevel(gatt);

                } else if (sValue.equals(inputBookmarkLinear)) {

                    mHandler.sendEmptyMessage(MSG_BOOKMARK_LINEAR);

                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.d("Bluetooth LE", "Remote RSSI: " + rssi);
        }

    };

    // Bluetooth UI Handler

    private static Handler mHandler = new Handler() {
        // The no-argument Handler constructor binds to the Looper of the thread that first loads
        // this class. Messages from GATT callbacks, which run on Bluetooth threads, are therefore
        // handled on that thread before MainActivity is called.
        public void handleMessage(Message msg) {
            Log.i("Message", Integer.toString(msg.what));
            switch (msg.what) {
                case MSG_RECORD:
                    // Remote actions are dropped unless MainActivity.active is true.
                    // MainActivity.mode picks the action: 0 shoot, 1 record, 2 save, and any other
                    // value does nothing.
                    if (MainActivity.active) {
                        switch (MainActivity.mode) {
                            case 0:
                                ((MainActivity) MainActivity.Context).onClickShoot(null);
                                break;
                            case 1:
                                ((MainActivity) MainActivity.Context).onClickRecord(null);
                                break;
                            case 2:
                                ((MainActivity) MainActivity.Context).onClickSave(null);
                                break;
                            default:
                                break;
                        }
                    }

                    break;

                case MSG_BOOKMARK_STATIC:

                    if (MainActivity.active) {
                        // Bookmarks from the remote also need the bookmarks preference to be on,
                        // and it defaults to false. A static press uses the first bookmark button
                        // and a linear press uses the second.
                        SharedPreferences prefs =
                                PreferenceManager.getDefaultSharedPreferences(MainActivity.Context);
                        boolean enabled = prefs.getBoolean(MainActivity.Context.getResources()
                                .getString(R.string.pref_key_bookmarks), false);
                        if (enabled) {
                            ((MainActivity) MainActivity.Context).onClickBookmark
                                    (((MainActivity) MainActivity.Context).findViewById(R.id
                                            .imageButtonBookmark1));
                        }
                    }
                    break;

                case MSG_BOOKMARK_LINEAR:
                    if (MainActivity.active) {
                        SharedPreferences prefs =
                                PreferenceManager.getDefaultSharedPreferences(MainActivity.Context);

                        boolean enabled = prefs.getBoolean
                                (MainActivity.Context.getResources().getString
                                (R.string.pref_key_bookmarks), false);
                        if (enabled) {
                            ((MainActivity) MainActivity.Context).onClickBookmark
                            (((MainActivity) MainActivity.Context).findViewById(R.id.imageButtonBookmark2));

                        }
                    }
                    break;

                case MSG_BATTERY:
                    // The level is rebuilt from the byte string. A single byte 35 gives "35",
                    // which parses to 35 and is under 40, so the low-battery toast shows; 40 or
                    // more shows nothing.
                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) msg.obj;
                    if (characteristic != null) {
                        byte[] value = characteristic.getValue();
                        String sValue = "";
                        for (byte b : value)
                            sValue = sValue + b;
                        Log.i("Bluetooth LE", "Battery Level - " + characteristic.getValue());
                        Log.i("Bluetooth LE", "Battery Level - " + sValue);
                        Log.i("Bluetooth LE", "Battery Level - "
                                + Integer.parseInt(sValue));

                        if (Integer.parseInt(sValue) < 40) {
                            Toast.makeText(MainActivity.Context,
                                    "Battery in Remote is low please replaces as soon as possible",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case MSG_PROGRESS:
                    // The toast is centred and shifted 250 pixels to the left.
                    Toast toast = Toast.makeText(MainActivity.Context, (String) msg.obj,
                    Toast.LENGTH_SHORT);
                    int offsetXTowardsRight = -250;
                    int offsetYTowardsTop = 0;
                    toast.setGravity(Gravity.CENTER, offsetXTowardsRight, offsetYTowardsTop);
                    toast.show();
                    break;
                // The GATT callback sends MSG_DISMISS and MSG_CLEAR, but mHandler takes no action
                // on either.
                case MSG_DISMISS:
                    break;
                case MSG_CLEAR:
                    break;
                default:
                    break;
            }
        }
    };

    // Bluetooth Scanning Stop
    private static Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    // Bluetooth Scanning Start
    public static void startScan() {
        // SettingsActivity's adapter is used when it is set, otherwise MainActivity's. A stop is
        // posted 2500 ms later, so each scan lasts 2.5 seconds, and a remote found in that time is
        // connected from the scan callback.
        if (SettingsActivity.mBluetoothAdapter != null) {
            SettingsActivity.mBluetoothAdapter.startLeScan(mScanCallback);
        } else {
            MainActivity.mBluetoothAdapter.startLeScan(mScanCallback);
        }
        mHandler.postDelayed(mStopRunnable, 2500);
    }

    // Bluetooth Scanning Stop
    private static void stopScan() {
        if (SettingsActivity.mBluetoothAdapter != null) {
            SettingsActivity.mBluetoothAdapter.stopLeScan(mScanCallback);
        } else {
            MainActivity.mBluetoothAdapter.stopLeScan(mScanCallback);
        }
    }

    // GATT Disconnection
    public static void disconnect(Context cxt) {
        // This only asks the stack to disconnect. The close and the clearing of mDevice happen in
        // onConnectionStateChange once the disconnection is reported with GATT_SUCCESS.
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt = null;
        }
    }

    // GATT Connection
    public static void connect() {
        // Needs mDevice, so it works only after the scan callback has found the remote. With
        // autoConnect set to true, the stack connects whenever the device comes in range rather
        // than giving up after a timeout.
        if (Build.MANUFACTURER.equals("samsung")) {
            ((Activity) MainActivity.Context).runOnUiThread(new Runnable() {
                public void run() {
                    mDevice.connectGatt(MainActivity.Context, true, mGattCallback);
                }
            });
        } else {
            mDevice.connectGatt(MainActivity.Context, true, mGattCallback);
        }
    }

    // GATT Output Characteristic Write
    public static void controlLED(int state) {
        // setValue only stores the byte in the characteristic; writeCharacteristic below sends it.
        // For example, controlLED(outputLed2On) sends the byte 3. If nothing is cached but a
        // connection exists, the HID service is searched for the report characteristic with
        // instance id 1, and that one is cached.
        if (mCharacteristic != null) {
            mCharacteristic.setValue(new byte[]{(byte) state});
        } else if (mGatt != null) {
            List<BluetoothGattCharacteristic> chars = mGatt
                    .getService(HUMAN_INTERFACE_DEVICE_SERVICE)
                    .getCharacteristics();
            for (BluetoothGattCharacteristic x : chars) {
                if (x.getUuid().equals(REPORT_CHAR)) {
                    Log.d("Bluetooth", "report char");
                    if (x.getInstanceId() == 1) {
                        Log.d("Bluetooth", "LED On");
                        mCharacteristic = x;
                        x.setValue(new byte[]{(byte) state});
                    }
                }
            }
        }

        // After disconnect there is no remote to write to.
        if (mGatt != null)
            mGatt.writeCharacteristic(mCharacteristic);
    }
}
