/*
 * Base for Robolectric tests that drive the app through its real entry points: the launcher
 * activity named in the manifest, ConnectionService built from the start and stop intents the app
 * queues, and simulated vest units made of shadow Bluetooth devices. Tests write the chosen units
 * into default preferences with configure and then start the service. Unit feeds the service's
 * scan and GATT callbacks: advertise delivers a scan result, connected offers services and reports
 * the link, and notify pushes a value. The main looper does not run on its own, so each step ends
 * with idle, and runService must follow anything that queues service intents.
 */
package com.bellatra.aid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bellatra.aid.fragments.ConfigFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Runs the app as Android joins it: the launcher activity from the manifest, ConnectionService
 * from the intents the app sends, and vest units played through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences the app reads, so values written by configure are what
     * ConnectionService sees.
     */
    protected final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    protected final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Null whenever no ConnectionService is alive; runService creates it, and destroyService
     * clears it after a stop.
     */
    protected ServiceController<ConnectionService> service;
    protected Activity activity;
    protected ConfigFragment config;
    /**
     * Raised before each startCommand so every command gets a new start id, as Android gives them.
     */
    private int startId;

    @Before
    public void phoneReady() {
        // Each test starts on a phone with Bluetooth on; tests that need it off turn it off
        // themselves.
        shadowOf(adapter).setEnabled(true);
        // Signs out and clears the database root so no user or stored data carries over from an
        // earlier test.
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference("/").removeValue();
    }

    @After
    public void stopService() {
        // Destroys a service the test left running so its onDestroy runs at the end of the test.
        if (service != null) {
            service.destroy();
        }
    }

    /** Launches the manifest's launcher activity. */
    protected ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // The package manager answers from the manifest's launcher entry, so this follows
        // whichever activity the manifest marks.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, resume and visible, as a real launch
        // does.
        return Robolectric.buildActivity(launcher, launch).setup();
    }

    /** Opens the settings screen from the launcher activity's menu. */
    protected void openSettings() throws ClassNotFoundException {
        activity = launch().get();
        // The click goes through the activity's options-menu handling; idle then runs the work it
        // posted, such as the fragment transaction.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        idle();
        // Assumes the settings screen puts a ConfigFragment in the content view; any other
        // fragment there throws ClassCastException.
        config = (ConfigFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Stops, then starts ConnectionService as the app asked; null once it is not running. */
    protected ConnectionService runService() {
        // The shadow keeps stop and start requests in separate queues, so all pending stops are
        // applied first, then all starts in order.
        while (shadowOf(app).getNextStoppedService() != null) {
            destroyService();
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents for other services, such as DfuService, are taken off the queue and dropped.
            if (!ConnectionService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            // onCreate runs only for the first intent after the service was destroyed; later
            // intents reuse the instance, as on Android.
            if (service == null) {
                service = Robolectric.buildService(ConnectionService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            idle();
            // A service that called stopSelf during its command is destroyed at once, so a later
            // intent in the queue builds a fresh instance.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                destroyService();
            }
        }
        return service == null ? null : service.get();
    }

    protected ConnectionService startService(Intent intent) {
        // setClass makes the intent explicit; the request only sits in the shadow's queue until
        // runService plays it.
        app.startService(intent.setClass(app, ConnectionService.class));
        return runService();
    }

    private void destroyService() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    protected static void idle() {
        // Runs main-looper tasks due within the next 200 ms; longer delays, such as a 20-second
        // timeout, stay pending until a test advances the clock further.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    protected void configure(Unit front, Unit back) {
        // Each slot is stored as "address--name", for example "AA:00:00:00:00:01--Front-1", or an
        // empty string for no unit; commit writes synchronously so the service reads it
        // immediately.
        prefs.edit()
                .putString("pref_key_front_device", front == null ? "" : front.address + "--" + front.name)
                .putString("pref_key_back_device", back == null ? "" : back.address + "--" + back.name)
                .commit();
    }

    /** Both units configured, seen by the scan and set up. */
    protected ConnectionService connect(Unit front, Unit back) {
        // Front is brought up before back, so both links are up and set up by the time this
        // returns.
        configure(front, back);
        ConnectionService connection = startService(new Intent());
        front.advertiseAndSetUp();
        back.advertiseAndSetUp();
        return connection;
    }

    /** A vest unit: a BLE peripheral with the device information, battery and AID services. */
    protected class Unit {
        final String address;
        final String name;
        final BluetoothDevice device;
        /**
         * Keyed by characteristic UUID; this unit has one characteristic per UUID, so set and
         * notify find the one that discovery handed out.
         */
        final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
        /**
         * Offered at discovery time, so a test can drop services here before connected() runs.
         */
        final List<BluetoothGattService> services = new ArrayList<>();

        Unit(String address, String name) {
            this.address = address;
            this.name = name;
            device = adapter.getRemoteDevice(address);
            // The shadow name lets the device report the same name the preferences store.
            shadowOf(device).setName(name);
            services.add(service(AIDCallback.DEVICE_INFO_SERVICE, AIDCallback.SERIAL_CHAR, AIDCallback.HARDWARE_CHAR,
                    AIDCallback.SOFTWARE_CHAR));
            services.add(service(AIDCallback.BATTERY_SERVICE, AIDCallback.BATTERY_CHAR));
            services.add(service(AIDCallback.AID_SERVICE, AIDCallback.AID_INJURY_CHAR, AIDCallback.AID_LOG_CHAR));
            set(AIDCallback.SERIAL_CHAR, ("SN-" + name).getBytes());
            set(AIDCallback.HARDWARE_CHAR, "1241".getBytes());
            set(AIDCallback.SOFTWARE_CHAR, "2.0".getBytes());
            set(AIDCallback.BATTERY_CHAR, new byte[] {90});
            set(AIDCallback.AID_INJURY_CHAR, new byte[] {0});
            set(AIDCallback.AID_LOG_CHAR, "ok".getBytes());
        }

        /**
         * Each characteristic can be read and notified and carries a writable config descriptor,
         * which the app writes when it sets up notifications.
         */
        private BluetoothGattService service(UUID uuid, UUID... characteristicUuids) {
            BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID characteristicUuid : characteristicUuids) {
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(characteristicUuid,
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ);
                c.addDescriptor(new BluetoothGattDescriptor(AIDCallback.CONFIG_DESCRIPTOR,
                        BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(c);
                characteristics.put(characteristicUuid, c);
            }
            return service;
        }

        void set(UUID characteristic, byte[] value) {
            // Throws NullPointerException for a UUID this unit does not have; the stored value is
            // what later reads and notifications return.
            characteristics.get(characteristic).setValue(value);
        }

        /** The scan sees this unit advertise. */
        void advertise() {
            // The result has no scan record and is sent straight to the callbacks, so the
            // scanner's service-UUID filter is never checked against it.
            ScanResult result = new ScanResult(device, null, -60, 0);
            // Iterates a copy so a callback that stops the scan while it is being called does not
            // change the list being walked.
            for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            idle();
        }

        BluetoothGatt gatt() {
            List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
            // Takes the newest GATT because each reconnect opens another one; null means the app
            // has not connected yet.
            return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
        }

        AIDCallback callback() {
            return (AIDCallback) shadowOf(gatt()).getGattCallback();
        }

        /** The link comes up; the unit answers discovery, reads and notification setup. */
        void connected() {
            // Services are added before the connection is reported, so they are in place when the
            // callback reacts to the link.
            for (BluetoothGattService service : services) {
                shadowOf(gatt()).addDiscoverableService(service);
            }
            // Reports the link up; the idle below lets the callback's discovery, reads and
            // notification setup play out.
            shadowOf(gatt()).notifyConnection(address);
            idle();
        }

        void advertiseAndSetUp() {
            advertise();
            connected();
        }

        /** The unit notifies a new value. */
        void notify(UUID characteristic, byte[] value) {
            set(characteristic, value);
            // Calls the app's callback directly on the newest GATT, as a notification arriving
            // from the unit would.
            callback().onCharacteristicChanged(gatt(), characteristics.get(characteristic));
            idle();
        }
    }
}
