/*
 * Runs as a foreground Android service that keeps a front and a back Bluetooth LE device connected
 * and passes their events on to the app. Each start command first reloads the device addresses
 * from preferences, then handles scan, status and heart-rate requests, or starts a connection scan
 * and arms an alarm that restarts the service if both devices are not connected within three
 * minutes. Scan results connect the matching device, and each AIDDevice callback then updates the
 * action handlers, broadcasts app-only status intents and refreshes the ongoing notification. An
 * injury also pulls location from Google Play services and forwards later fixes to the handlers.
 */
package com.bellatra.aid;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bellatra.aid.actions.DatagateActionHandler;
import com.bellatra.aid.actions.DeviceActionHandler;
import com.bellatra.aid.actions.NotificationActionHandler;
import com.bellatra.aid.actions.PhoneActionHandler;
import com.bellatra.aid.actions.SmsActionHandler;
import com.bellatra.aid.actions.SprintActionHandler;
import com.bellatra.aid.actions.TwilioActionHandler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectionService extends Service implements AIDDeviceListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener
{
    static final String TAG = "ConnectionService";

    /**
     * Start-command action whose int extra "heartrate" (-1 when absent) is passed to every action
     * handler without touching the connections.
     */
    public static final String ACTION_HEARTRATE = "com.bellatra.aid.action.HEARTRATE";

    /**
     * Start-command action that only answers with an EVENT_UPDATE_STATUS broadcast.
     */
    public static final String ACTION_GET_STATUS = "com.bellatra.aid.action.GET_STATUS";

    /**
     * Broadcast by broadcastStatus with the address, name, connected flag, battery, injury status
     * and bad-panel flag of both the front and the back device.
     */
    public static final String EVENT_UPDATE_STATUS = "com.bellatra.aid.event.UPDATE_STATUS";

    /**
     * Carries the serial number and software and hardware versions of both devices; sent whenever
     * any of them is reported.
     */
    public static final String EVENT_UPDATE_VERSION = "com.bellatra.aid.event.UPDATE_VERSION";

    /**
     * Sent only once every configured device is connected, not when the first of two connects.
     */
    public static final String EVENT_DEVICE_CONNECTED = "com.bellatra.aid.event.DEVICE_CONNECTED";
    /**
     * Sent whenever either device reports a lost connection, and also when no device is configured
     * at start.
     */
    public static final String EVENT_DEVICE_DISCONNECTED = "com.bellatra.aid.event.DEVICE_DISCONNECTED";

    /**
     * Carries the upper and lower injury values of both devices; sent when an injury status rises
     * or changes in any other way.
     */
    public static final String EVENT_INJURY = "com.bellatra.aid.event.INJURY";

    /**
     * Sent when the location-settings check needs the user's input; the Status extra lets a
     * receiver start that resolution.
     */
    public static final String EVENT_SETTINGS_UPDATE_NEEDED = "com.bellatra.aid.event.SETTINGS_UPDATE_NEEDED";

    /**
     * Start-command action that turns on device discovery: every scan result is then broadcast as
     * EVENT_DEVICE_FOUND.
     */
    public static final String ACTION_START_SCAN = "com.bellatra.aid.action.START_SCAN";

    /**
     * Start-command action that ends discovery; the scan itself keeps running while a connection
     * scan still needs it.
     */
    public static final String ACTION_STOP_SCAN = "com.bellatra.aid.action.STOP_SCAN";

    /**
     * Carries "device-name" and "device-address" of a scan result.
     */
    public static final String EVENT_DEVICE_FOUND = "com.bellatra.aid.event.DEVICE_FOUND";

    /**
     * Used both for the foreground notification built in onCreate and for every later update in
     * updateNotification.
     */
    static final String FOREGROUND_CHANNEL_ID = "AID Status Notification";

    /**
     * The same id is used by startForeground and updateNotification, so each update replaces the
     * foreground notification instead of adding one.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 101;

    /**
     * In seconds; times 1000 gives the 180000 ms alarm delay after which the service is started
     * again.
     */
    static final int CONNECT_TIMEOUT = 60 * 3;

    //--------------------------------------------------------------------------------------------

    GoogleApiClient mGoogleApiClient;

    /**
     * Default preferences, shared with the action handlers and the preference listener; they hold
     * the device addresses and the service-enabled flag.
     */
    SharedPreferences mSharedPreferences;

    /**
     * Every device event is delivered to these handlers in the order they are added in onCreate.
     */
    List<DeviceActionHandler> mActionHandlers;

    /**
     * Location last handed to the handlers; doInjuryAction may set it to null, and
     * onLocationChanged replaces it only after enough movement.
     */
    Location mLastLocation;

    /**
     * Built in onConnected, so it stays null until the location client connects for the first
     * time.
     */
    LocationRequest mLocationRequest;

    Map<String, String> deviceNameMap;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver mBluetoothStateReceiver;

    /**
     * Started in onCreate and stopped in onDestroy.
     */
    FirebasePreferenceListener mPreferenceListener;

    //--------------------------------------------------------------------------------------------

    int mFrontInjuryStatus = 0;

    /**
     * Last injury status seen from the back device (the front has its own field); updateInjury
     * compares new values against these to tell a rise from a drop.
     */
    int mBackInjuryStatus = 0;

    /**
     * Set first thing in onDestroy so that connect() no longer arms the alarm or starts a scan
     * while the service is torn down.
     */
    boolean mStopped = false;

    /**
     * True from the moment startScan starts a scan until stopScan really stops it; it keeps a
     * second startScan from starting another one.
     */
    boolean mScanning = false;

    /**
     * Set while the app asks for discovery; it keeps the scan running and makes every result get
     * broadcast.
     */
    boolean mFindDevices = false;

    /**
     * Set while the configured devices are being looked for; it keeps the scan running and makes
     * matching results trigger a connect.
     */
    boolean mConnectionScan = false;

    /**
     * Address-to-name map of the results since the last startScan, which clears it.
     */
    Map<String, String> mFoundDevices = new HashMap<>();

    //--------------------------------------------------------------------------------------------

    BluetoothManager mManager;

    /**
     * Looked up once, lazily, in onStartCommand; it stays null on a device without Bluetooth.
     */
    BluetoothAdapter mAdapter;

    /**
     * Fetched again on every start command once Bluetooth is known to be on, so startScan and
     * stopScan rely on that having happened.
     */
    BluetoothLeScanner mScanner;

    /**
     * The same instance is passed to startScan and stopScan, since the scanner identifies a scan
     * by its callback.
     */
    ScanCallback mScanCallback;

    //--------------------------------------------------------------------------------------------

    AlarmManager mAlarmManager;

    /**
     * Starts this service with no action, so onStartCommand falls through to the reconnect path.
     */
    PendingIntent mAlarmIntent;

    //--------------------------------------------------------------------------------------------

    PendingIntent mNotificationIntent;

    /**
     * Replaced by refreshAddressInformation whenever the stored address changes; this service is
     * its listener.
     */
    AIDDevice mFrontDevice;

    AIDDevice mBackDevice;

    //--------------------------------------------------------------------------------------------

    boolean mLocationPending = false;

    //--------------------------------------------------------------------------------------------

    @Override
    public void onCreate()
    {
        super.onCreate();

        Log.d(TAG, "BLE ConnectionService starting");

        deviceNameMap = new HashMap<String, String>();

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        // The intent has no action, so an alarm-driven start takes the connect path in
        // onStartCommand.
        Intent startIntent = new Intent(this, ConnectionService.class);

        // From Android 8 a service started from the background must be started as a foreground
        // service, so the alarm uses getForegroundService there and onCreate calls startForeground
        // right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAlarmIntent = PendingIntent.getForegroundService(
                    this,
                    0,
                    startIntent,
                    0
            );
        } else {
            mAlarmIntent = PendingIntent.getService(
                    this,
                    0,
                    startIntent,
                    0
            );
        }

        //----------------------------------------------------------------------------------------

        mScanCallback = new ScanCallback() {
            // Records every result; during discovery it also broadcasts the result, and during a
            // connection scan it connects a configured device that matches the address and is
            // disconnected. The else branch means only the front device is checked when both would
            // match.
            @Override
            public void onScanResult(int callbackType, ScanResult result)
            {
                String devName = result.getDevice().getName();
                String devAddress = result.getDevice().getAddress();

                mFoundDevices.put(devAddress, devName);

                if(mFindDevices)
                {
                    Intent i = new Intent(EVENT_DEVICE_FOUND);
                    i.putExtra("device-name", devName);
                    i.putExtra("device-address", devAddress);
                    // Together with setPackage this limits delivery to this app's own receivers,
                    // even while the app is in a stopped state.
                    i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    i.setPackage(getPackageName());
                    sendBroadcast(i);
                }

                if(mConnectionScan)
                {
                    // Connect to a configured device once it shows up while disconnected
                    if(devAddress.equals(mFrontDevice.getAddress()) &&
                       mFrontDevice.getState() == BluetoothGatt.STATE_DISCONNECTED)
                    {
                        Log.d(TAG, "Found device " + devName);

                        mFrontDevice.connect(mAdapter);
                    }
                    else
                    if(devAddress.equals(mBackDevice.getAddress()) &&
                       mBackDevice.getState() == BluetoothGatt.STATE_DISCONNECTED)
                    {
                        Log.d(TAG, "Found device " + devName);

                        mBackDevice.connect(mAdapter);
                    }
                }
            }

            // Batched results take the same path as single ones.
            @Override
            public void onBatchScanResults(List<ScanResult> results)
            {
                for(ScanResult result : results)
                {
                    onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }

            @Override
            public void onScanFailed(int errorCode)
            {
                Log.e(TAG, "Scan failed: " + errorCode);
            }
        };

        // Created without an address; refreshAddressInformation, the first step of every start
        // command, swaps in a configured device whenever the stored address differs from the
        // current one.
        mFrontDevice = new AIDDevice(this, this);
        mBackDevice = new AIDDevice(this, this);

        //----------------------------------------------------------------------------------------

        mNotificationIntent = PendingIntent.getActivity(this,
                0,
                new Intent(this, MainActivity.class),
                0);

        // Android 8 and later need a channel before the notification can be posted; IMPORTANCE_MIN
        // keeps it silent and low in the shade.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                    FOREGROUND_CHANNEL_ID,
                    "Default",
                    NotificationManager.IMPORTANCE_MIN
            );

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notifyBuilder =
                new NotificationCompat.Builder(this, FOREGROUND_CHANNEL_ID)
                .setSmallIcon(R.mipmap.vest_launcher)
                .setOnlyAlertOnce(true)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_disconnected))
                .setContentIntent(mNotificationIntent);

        // The notification can be swiped away only when the service is disabled in preferences;
        // the default is enabled.
        if(mSharedPreferences.getBoolean("pref_key_connection_service_enabled", true))
        {
            notifyBuilder.setOngoing(true);
        }

        startForeground(FOREGROUND_NOTIFICATION_ID, notifyBuilder.build());

        //----------------------------------------------------------------------------------------

        mGoogleApiClient = new GoogleApiClient
                                .Builder(this)
                                .addConnectionCallbacks(this)
                                .addOnConnectionFailedListener(this)
                                .addApi(LocationServices.API)
                                .build();

        //----------------------------------------------------------------------------------------

        mActionHandlers = new ArrayList<>();
        // Handlers are called in this order for every event, so a later handler sees the effects
        // of earlier ones.
        mActionHandlers.add(new SmsActionHandler(this, mSharedPreferences));
        mActionHandlers.add(new NotificationActionHandler(this, mSharedPreferences));
        mActionHandlers.add(new PhoneActionHandler(this, mSharedPreferences));
        mActionHandlers.add(new DatagateActionHandler(this, mSharedPreferences));
        mActionHandlers.add(new TwilioActionHandler(this, mSharedPreferences));
        mActionHandlers.add(new SprintActionHandler(this, mSharedPreferences));

        mPreferenceListener = new FirebasePreferenceListener(this, mSharedPreferences);
        mPreferenceListener.start();

        //----------------------------------------------------------------------------------------

        mBluetoothStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Only Bluetooth turning off leads to any action; the STATE_ON call does nothing
                // in bluetoothStateChanged, and the alarm armed at switch-off restarts the
                // service.
                if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
                {
                    // -1 matches neither state, so a missing extra is ignored.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                    if(state == BluetoothAdapter.STATE_OFF)
                    {
                        bluetoothStateChanged(false);
                    }
                    else
                    if(state == BluetoothAdapter.STATE_ON)
                    {
                        bluetoothStateChanged(true);
                    }
                }
            }
        };

        registerReceiver(mBluetoothStateReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Checks run in a set order: reload addresses, make sure Bluetooth is on, handle the four
     * command actions, reject missing or duplicate configuration, answer with status when already
     * connected, and only then reconnect. Every path returns the same value.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This will refresh any changes we've made, then we reconnect. If only the name changes,
        // we just keep the active device running with its new name.
        refreshAddressInformation();

        boolean active = mSharedPreferences.getBoolean(
                                                "pref_key_connection_service_enabled", true);

        // START_STICKY has the system recreate the service after it is killed; with the service
        // disabled it stays down.
        int rv = active ? START_STICKY : START_NOT_STICKY;

        if(intent != null)
        {
            Log.d(TAG, "Received start command with action "+intent.getAction());
        }

        // A failed lookup leaves mAdapter null, so the lookup is tried again on the next start.
        if(mAdapter == null)
        {
            mManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

            if(mManager != null)
            {
                mAdapter = mManager.getAdapter();
            }
        }

        // With no adapter or Bluetooth off, the alarm fires 180000 ms from now and starts the
        // service again, which repeats this check.
        if(mAdapter == null || ! mAdapter.isEnabled())
        {
            Log.i(TAG, "Can't run AID Connection Service, bluetooth disabled, try again in three minutes..");

            mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                              SystemClock.elapsedRealtime() + CONNECT_TIMEOUT * 1000,
                              mAlarmIntent);

            stopSelf();

            return rv;
        }

        // Only reached with Bluetooth on, since the scanner cannot be obtained while the adapter
        // is off.
        mScanner = mAdapter.getBluetoothLeScanner();

        if(intent != null && ACTION_GET_STATUS.equals(intent.getAction()))
        {
            broadcastStatus();

            return rv;
        }

        if(intent != null && ACTION_START_SCAN.equals(intent.getAction()))
        {
            mFindDevices = true;

            startScan();

            return rv;
        }

        if(intent != null && ACTION_STOP_SCAN.equals(intent.getAction()))
        {
            mFindDevices = false;

            stopScan();

            return rv;
        }

        if(intent != null && ACTION_HEARTRATE.equals(intent.getAction()))
        {
            int heartrate = intent.getIntExtra("heartrate", -1);

            for(DeviceActionHandler h : mActionHandlers)
            {
                h.onUpdateHeartrate(heartrate);
            }

            return rv;
        }

        // The location client is also disconnected here so that no injury location updates keep
        // running after the devices are removed.
        if(! mFrontDevice.isConfigured() && ! mBackDevice.isConfigured())
        {
            Log.d(TAG, "No devices configured yet, stopping");

            mGoogleApiClient.disconnect();

            broadcastDisconnected();
            broadcastStatus();

            stopSelf();

            return rv;
        }

        // Two devices at one address cannot be told apart in the scan callback, so the service
        // stops instead of connecting.
        if(mFrontDevice.equals(mBackDevice))
        {
            Log.d(TAG, "Devices have the same address, stopping");

            stopSelf();

            return rv;
        }

        // isConnected ignores unconfigured devices, so with only the front configured and
        // connected this returns status without reconnecting.
        if(isConnected())
        {
            broadcastStatus();

            return rv;
        }

        Log.d(TAG, "onStartCommand connecting");

        // disconnect clears mConnectionScan and stops the scan first; without that, connect()
        // would see a connection scan already running and neither rearm the alarm nor start
        // scanning.
        disconnect();
        connect();

        return rv;
    }

    @Override
    public void onDestroy()
    {
        // Set before the devices are disconnected, so any updateConnection callback arriving
        // during teardown returns early in connect().
        mStopped = true;

        Log.d(TAG, "BLE ConnectionService stopping");

        // Stopped directly instead of through stopScan, so a running discovery or connection scan
        // does not keep it alive.
        if(mScanner != null && mAdapter != null && mAdapter.isEnabled())
        {
            mScanner.stopScan(mScanCallback);
        }

        if(mFrontDevice != null)
        {
            mFrontDevice.disconnect();
        }

        if(mBackDevice != null)
        {
            mBackDevice.disconnect();
        }

        mPreferenceListener.stop();

        // Ends the location updates of an injury still in progress.
        mGoogleApiClient.disconnect();

        unregisterReceiver(mBluetoothStateReceiver);

        super.onDestroy();
    }

    /**
     * Reached after updateConnection connects the client once all configured devices are up. The
     * request asks for high-accuracy fixes every 10 s, no more often than every 5 s, and the
     * settings check reports to the app only when user action is needed.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
        mLocationRequest = LocationRequest
                .create()
                .setInterval(10000)
                .setFastestInterval(5000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest
                .Builder()
                .addLocationRequest(mLocationRequest);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi
                            .checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(settingsResult -> {
            Status status = settingsResult.getStatus();

            if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED)
            {
                broadcastSettingsUpdateNeeded(status);
            }
        });

        // Starts the updates an injury asked for while the client was still disconnected. The flag
        // is cleared even without fine-location permission, so those updates are then dropped.
        if(mLocationPending)
        {
            if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                                                                         mLocationRequest,
                                                                         this);
            }

            mLocationPending = false;
        }
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        // Unused, but we still need to implement it
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
        // Unused
    }

    /**
     * Fixes less accurate than 100 m are dropped. The movement threshold is the fix's accuracy but
     * at least 10 m: a fix accurate to 4 m must be over 10 m from the last one, and one accurate
     * to 35 m over 35 m. The first fix is always taken.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        if (location.getAccuracy() > 100) {
            return;
        }

        // We want at _least_ 10 meters
        double distance = (location.getAccuracy() < 10) ? 10 : location.getAccuracy();

        if(mLastLocation == null ||
           location.distanceTo(mLastLocation) > distance)
        {
            mLastLocation = location;

            updateInjuryAction();
        }
    }

    /**
     * Binding is not supported; the service is driven only by start commands.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    //--------------------------------------------------------------------------------------------

    void bluetoothStateChanged(boolean enabled)
    {
        if(! enabled)
        {
            Log.i(TAG, "Bluetooth has been turned off, try again in three minutes..");

            mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + CONNECT_TIMEOUT * 1000,
                    mAlarmIntent);

            stopSelf();
        }
    }

    /**
     * Requires mScanner to have been set by onStartCommand. Only advertisers of
     * AIDCallback.AID_SERVICE are reported, in balanced mode. Both discovery and connection scans
     * share this single scan.
     */
    void startScan()
    {
        if(! mScanning)
        {
            mScanning = true;

            Log.d(TAG, "Starting scan");

            mFoundDevices.clear();

            List<ScanFilter> filters = new ArrayList<>();
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(AIDCallback.AID_SERVICE)).build());

            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .build();

            mScanner.startScan(filters, settings, mScanCallback);
        }
        else
        {
            Log.d(TAG, "Already scanning..");
        }
    }

    /**
     * Stops only when a scan is running and neither discovery nor a connection scan still needs
     * it, so callers clear their own flag first. STOP_SCAN during a connection scan, for example,
     * leaves the scan running.
     */
    void stopScan()
    {
        if(! mScanning || mFindDevices || mConnectionScan)
        {
            if(mScanning)
            {
                Log.d(TAG, "Can't stop scan yet");
            }
            else
            {
                Log.d(TAG, "Already stopped scanning");
            }

            return;
        }

        mScanning = false;

        Log.d(TAG, "Stopping scan");

        mScanner.stopScan(mScanCallback);
    }

    /**
     * Each preference holds "address--name". "AA:BB--Front" gives address "AA:BB" and name
     * "Front"; a missing value splits to one empty part, so address and name both become the none
     * string. Only the second part is used as the name, so "A--b--c" gives "b".
     */
    void refreshAddressInformation()
    {
        String frontFull = mSharedPreferences.getString("pref_key_front_device", "");
        String backFull = mSharedPreferences.getString("pref_key_back_device", "");

        String[] front = frontFull.split("--");
        String[] back = backFull.split("--");

        String frontAddress = front[0].isEmpty() ? getString(R.string.none) : front[0];
        String backAddress = back[0].isEmpty() ? getString(R.string.none) : back[0];

        String frontName = front.length > 1 ? front[1] : getString(R.string.none);
        String backName = back.length > 1 ? back[1] : getString(R.string.none);

        // The old device is disconnected before it is dropped, so its link does not outlive the
        // object.
        if(! frontAddress.equals(mFrontDevice.getAddress()))
        {
            mFrontDevice.disconnect();

            mFrontDevice = new AIDDevice(this, this, frontAddress, frontName);
        }

        if(! backAddress.equals(mBackDevice.getAddress()))
        {
            mBackDevice.disconnect();

            mBackDevice = new AIDDevice(this, this, backAddress, backName);
        }
    }

    /**
     * Snapshot of both devices, sent after almost every event so the app can redraw its whole
     * state from one intent.
     */
    void broadcastStatus()
    {
        Intent i = new Intent(EVENT_UPDATE_STATUS);

        i.putExtra("front-device-address", mFrontDevice.getAddress());
        i.putExtra("front-device-name", mFrontDevice.getName());
        i.putExtra("front-device-connected", mFrontDevice.isConnected());
        i.putExtra("front-device-battery", mFrontDevice.getBatteryLevel());
        i.putExtra("front-device-injury", mFrontDevice.getInjuryStatus());
        i.putExtra("front-device-panel", mFrontDevice.getBadPanel());

        i.putExtra("back-device-address", mBackDevice.getAddress());
        i.putExtra("back-device-name", mBackDevice.getName());
        i.putExtra("back-device-connected", mBackDevice.isConnected());
        i.putExtra("back-device-battery", mBackDevice.getBatteryLevel());
        i.putExtra("back-device-injury", mBackDevice.getInjuryStatus());
        i.putExtra("back-device-panel", mBackDevice.getBadPanel());

        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        i.setPackage(getPackageName());

        sendBroadcast(i);
    }

    void broadcastVersion()
    {
        Intent i = new Intent(EVENT_UPDATE_VERSION);

        i.putExtra("front-device-serial", mFrontDevice.getSerialNumber());
        i.putExtra("front-device-sw-version", mFrontDevice.getSwVersion());
        i.putExtra("front-device-hw-version", mFrontDevice.getHwVersion());

        i.putExtra("back-device-serial", mBackDevice.getSerialNumber());
        i.putExtra("back-device-sw-version", mBackDevice.getSwVersion());
        i.putExtra("back-device-hw-version", mBackDevice.getHwVersion());

        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        i.setPackage(getPackageName());

        sendBroadcast(i);
    }

    void broadcastConnected()
    {
        Intent i = new Intent(EVENT_DEVICE_CONNECTED);

        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        i.setPackage(getPackageName());

        sendBroadcast(i);
    }

    void broadcastDisconnected()
    {
        Intent i = new Intent(EVENT_DEVICE_DISCONNECTED);

        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        i.setPackage(getPackageName());

        sendBroadcast(i);
    }

    void broadcastInjury()
    {
        Intent i = new Intent(EVENT_INJURY);

        i.putExtra("front-upper", mFrontDevice.getUpperInjury());
        i.putExtra("front-lower", mFrontDevice.getLowerInjury());
        i.putExtra("back-upper", mBackDevice.getUpperInjury());
        i.putExtra("back-lower", mBackDevice.getLowerInjury());

        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        i.setPackage(getPackageName());

        sendBroadcast(i);
    }

    /**
     * Status is parcelable, so it can travel as an extra and the receiver can start the resolution
     * from it.
     */
    void broadcastSettingsUpdateNeeded(Status status)
    {
        Intent i = new Intent(EVENT_SETTINGS_UPDATE_NEEDED);

        i.putExtra("status", status);

        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        i.setPackage(getPackageName());

        sendBroadcast(i);
    }

    /**
     * An unconfigured device counts as satisfied. With both unconfigured this returns true, which
     * is why onStartCommand handles that case before checking it.
     */
    boolean isConnected()
    {
        return ((! mFrontDevice.isConfigured()) || mFrontDevice.isConnected()) &&
                ((! mBackDevice.isConfigured()) || mBackDevice.isConnected());
    }

    /**
     * Clearing mConnectionScan first lets stopScan actually stop unless discovery is running.
     * Disconnecting the location client also ends any location updates of an injury.
     */
    void disconnect()
    {
        mConnectionScan = false;

        stopScan();

        if(mFrontDevice.isConnected())
        {
            Log.d(TAG, "Disconnecting front device");

            mFrontDevice.disconnect();
        }

        if(mBackDevice.isConnected())
        {
            Log.d(TAG, "Disconnecting back device");

            mBackDevice.disconnect();
        }

        mGoogleApiClient.disconnect();
    }

    /**
     * Arms the 180000 ms alarm before scanning; if the devices are not both connected by then, the
     * restart runs disconnect and connect again. The same pending intent replaces any earlier
     * alarm, and updateConnection cancels it once everything is connected.
     */
    void connect()
    {
        if(mStopped)
        {
            // The service is being destroyed, don't start a new connection scan
            return;
        }

        if(! isConnected() && ! mConnectionScan)
        {
            mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                              SystemClock.elapsedRealtime() + CONNECT_TIMEOUT * 1000,
                              mAlarmIntent);

            mConnectionScan = true;

            startScan();
        }
    }

    /**
     * A device that connects has an effect only once every configured device is connected: the
     * scan ends, the alarm is cancelled and location starts. A device that disconnects always
     * notifies the handlers and restarts the connection scan.
     */
    @Override
    public void updateConnection(AIDDevice device)
    {
        Log.d(TAG, String.format("Device %s is %s", device, device.isConnected() ?
                "connected" : "not connected"));

        if(device.isConnected())
        {
            if(isConnected())
            {
                mConnectionScan = false;

                stopScan();

                for(DeviceActionHandler h : mActionHandlers)
                {
                    h.onDevicesConnected();
                }

                mAlarmManager.cancel(mAlarmIntent);

                // Starts the Google Play Location service
                mGoogleApiClient.connect();

                broadcastConnected();
                broadcastStatus();

                updateNotification();
            }
        }
        else
        {
            for(DeviceActionHandler h : mActionHandlers)
            {
                h.onDevicesDisconnected();
            }

            broadcastDisconnected();
            broadcastStatus();

            // Reconnect if we can/need to
            connect();

            updateNotification();
        }
    }

    @Override
    public void updateBattery(AIDDevice device)
    {
        Log.d(TAG, String.format("Device %s battery at %d", device, device.getBatteryLevel()));

        for(DeviceActionHandler h : mActionHandlers)
        {
            // Both levels are passed whichever device reported, so handlers always see the pair.
            h.onDeviceBattery(mFrontDevice.getBatteryLevel(), mBackDevice.getBatteryLevel());
        }

        broadcastStatus();
        updateNotification();
    }

    /**
     * A rise in a device's status triggers the full injury action, which also broadcasts it; any
     * other change is only broadcast. For the front going 0→2 the action runs, 2→1 only
     * broadcasts, and 1→1 does nothing. A device matching neither slot updates no status.
     */
    @Override
    public void updateInjury(AIDDevice device)
    {
        Log.d(TAG, String.format("Device %s injury status of %d", device, device.getInjuryStatus()));

        if(device.equals(mFrontDevice))
        {
            if(device.getInjuryStatus() > mFrontInjuryStatus)
            {
                doInjuryAction();
            }
            else
            if(device.getInjuryStatus() != mFrontInjuryStatus)
            {
                broadcastInjury();
            }

            mFrontInjuryStatus = device.getInjuryStatus();
        }
        else
        if(device.equals(mBackDevice))
        {
            if(device.getInjuryStatus() > mBackInjuryStatus)
            {
                doInjuryAction();
            }
            else
            if(device.getInjuryStatus() != mBackInjuryStatus)
            {
                broadcastInjury();
            }

            mBackInjuryStatus = device.getInjuryStatus();
        }

        // This runs on every update while both statuses are 0, not just when an injury clears, so
        // handlers must tolerate repeated cancels. Updates still waiting for the client are dropped.
        if(mFrontInjuryStatus == 0 && mBackInjuryStatus == 0)
        {
            mLocationPending = false;

            for(DeviceActionHandler h : mActionHandlers)
            {
                h.onCancelInjury();
            }

            // Removal needs a connected client; updates requested on an earlier connection are
            // already gone once the client has disconnected.
            if(mGoogleApiClient.isConnected())
            {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
        }

        broadcastStatus();
    }

    @Override
    public void updateSerial(AIDDevice device)
    {
        broadcastVersion();
    }

    @Override
    public void updateHardwareVersion(AIDDevice device)
    {
        broadcastVersion();
    }

    @Override
    public void updateSoftwareVersion(AIDDevice device)
    {
        broadcastVersion();
    }

    @Override
    public void updateName(AIDDevice device)
    {
        broadcastStatus();
    }

    /**
     * disconnect clears mConnectionScan, so connect() rearms the alarm and scans again.
     */
    @Override
    public void onRestartRequired()
    {
        disconnect();

        // Will trigger a reconnect
        connect();
    }

    @Override
    public void onFalsePositive()
    {
        for(DeviceActionHandler h : mActionHandlers)
        {
            h.onFalsePositive(mFrontDevice, mBackDevice);
        }

        broadcastStatus();
        updateNotification();
    }

    /**
     * Handlers get the last known location, or null without a connected client or permission. Then
     * live updates start, or mLocationPending defers them until onConnected. Because
     * onLocationChanged keeps the first fix, the first live fix always reaches the handlers.
     */
    void doInjuryAction()
    {
        if(! mGoogleApiClient.isConnected() ||
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            mLastLocation = null;
        }
        else
        {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }

        for(DeviceActionHandler h : mActionHandlers)
        {
            h.onDeviceInjury(mFrontDevice, mBackDevice, mLastLocation);
        }

        broadcastInjury();

        // Start listening for the new location information
        if(! mGoogleApiClient.isConnected() ||
           checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            mLocationPending = true;
        }
        else
        {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                                                                     mLocationRequest, this);
        }
    }

    /**
     * Nothing is sent until some location is known.
     */
    void updateInjuryAction()
    {
        if(mLastLocation == null)
        {
            return;
        }

        for(DeviceActionHandler h : mActionHandlers)
        {
            h.onUpdateLocation(mLastLocation);
        }
    }

    /**
     * The message is chosen by priority: both panels bad, front bad, back bad, either battery from
     * 0 to 10, all connected, otherwise disconnected. A negative level shows as "??", so front 8
     * and back -1 gives a battery alert with "8" and "??".
     */
    void updateNotification()
    {
        String statusMessage = getString(R.string.disconnected_status);

        int front = mFrontDevice.getBatteryLevel();
        int back = mBackDevice.getBatteryLevel();

        if(mFrontDevice.getBadPanel() && mBackDevice.getBadPanel())
        {
            statusMessage = getString(R.string.both_bad);
        }
        else
        if(mFrontDevice.getBadPanel())
        {
            statusMessage = getString(R.string.front_bad);
        }
        else
        if(mBackDevice.getBadPanel())
        {
            statusMessage = getString(R.string.back_bad);
        }
        else
        if((front >= 0 && front <= 10) || (back >= 0 && back <= 10))
        {
            statusMessage = getString(
                    R.string.battery_alert,
                    front < 0 ? "??" : String.valueOf(front),
                    back < 0 ? "??" : String.valueOf(back)
            );
        }
        else
        if(isConnected())
        {
            statusMessage = getString(R.string.connected_status);
        }

        NotificationCompat.Builder notifyBuilder =
                new NotificationCompat.Builder(this, FOREGROUND_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.vest_launcher)
                        .setOnlyAlertOnce(true)
                        .setContentTitle(getString(R.string.notification_title))
                        .setContentText(statusMessage)
                        .setContentIntent(mNotificationIntent);

        // Same rule as in onCreate, so the update keeps the notification's dismissibility in line
        // with the preference.
        if(mSharedPreferences.getBoolean("pref_key_connection_service_enabled", true))
        {
            notifyBuilder.setOngoing(true);
        }

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(FOREGROUND_NOTIFICATION_ID, notifyBuilder.build());
    }

}
