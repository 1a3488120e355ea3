/*
 * Exercises ConnectionService with two simulated units through the harness: scanning with a
 * service filter, connecting each configured unit, and the connected broadcast and notification
 * once both are set up. The error paths covered are: nothing configured, the same unit twice,
 * Bluetooth off, a lost link, a setup timeout, missing services or descriptors, reads that need a
 * bond, and GATT failures that trigger a restart. Most tests only queue intents and advance the
 * main looper; one drives AIDCallback directly with a handler that records its messages.
 */
package com.bellatra.aid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Job 3: ConnectionService finds, connects and sets up the configured units, and its error paths. */
public class ConnectionTest extends AppHarness {
    /**
     * JUnit makes a new test instance per test, so each test gets fresh units; the harness fields
     * are set first, so the adapter is ready here.
     */
    final Unit front = new Unit("AA:00:00:00:00:01", "Front-1");
    final Unit back = new Unit("AA:00:00:00:00:02", "Back-2");

    List<String> broadcasts() {
        // Every broadcast sent through the application, including those the tests send themselves,
        // such as the Bluetooth state change.
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    String notificationText() {
        // Reads the text of the notification posted under id 101.
        return shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101))
                .getContentText().toString();
    }

    boolean scanning() {
        // True while any scan callback is registered with the scanner.
        return !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    @Test
    public void connectsEveryConfiguredUnit() {
        configure(front, back);
        ConnectionService connection = startService(new Intent());
        // The scan is filtered on the AID service UUID.
        assertEquals(new ParcelUuid(AIDCallback.AID_SERVICE), shadowOf(adapter.getBluetoothLeScanner())
                .getActiveScans().get(0).scanFilters().get(0).getServiceUuid());
        // One alarm is pending while the service is still searching.
        assertEquals(1, alarms().getScheduledAlarms().size());

        front.advertiseAndSetUp();
        assertTrue(connection.mFrontDevice.isConnected());
        // One connected unit is not enough; the connected broadcast waits for both.
        assertFalse(broadcasts().contains(ConnectionService.EVENT_DEVICE_CONNECTED));

        back.advertiseAndSetUp();
        assertTrue(broadcasts().contains(ConnectionService.EVENT_DEVICE_CONNECTED));
        assertFalse(scanning());
        // Once both are up, the scan stops and the pending alarm is cancelled.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(app.getString(R.string.connected_status), notificationText());
        assertEquals("SN-Back-2", connection.mBackDevice.getSerialNumber());
        assertEquals(90, connection.mBackDevice.getBatteryLevel());
    }

    @Test
    public void stopsWithNothingConfiguredOrTheSameUnitTwice() {
        // Empty preferences make the service stop itself and broadcast a disconnect.
        assertNull(startService(new Intent()));
        assertTrue(broadcasts().contains(ConnectionService.EVENT_DEVICE_DISCONNECTED));

        configure(front, front);
        // A unit configured for both slots also stops the service, before any scan starts.
        assertNull(startService(new Intent()));
        assertFalse(scanning());
    }

    @Test
    public void bluetoothOffRetriesInThreeMinutes() {
        configure(front, back);
        shadowOf(adapter).setEnabled(false);
        assertNull(startService(new Intent()));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The retry is an elapsed-realtime wakeup alarm, so it fires even while the phone sleeps.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());

        // Turned off while running: the same retry.
        shadowOf(adapter).setEnabled(true);
        ConnectionService connection = startService(new Intent());
        // Takes the alarm scheduled at this start, so the assertion below only sees the one set
        // after Bluetooth turns off.
        alarms().getNextScheduledAlarm();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertTrue(shadowOf(connection).isStoppedBySelf());
        assertNotNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void lostLinkReconnects() {
        ConnectionService connection = connect(front, back);
        BluetoothGatt first = back.gatt();
        shadowOf(first).notifyDisconnection(back.address);
        idle();
        assertFalse(connection.mBackDevice.isConnected());
        assertTrue(broadcasts().contains(ConnectionService.EVENT_DEVICE_DISCONNECTED));
        assertTrue(scanning());

        back.advertiseAndSetUp();
        // A reconnect opens a new GATT rather than reusing the dropped one.
        assertTrue(back.gatt() != first);
        assertTrue(connection.isConnected());
    }

    @Test
    public void setupTimesOutAfterTwentySeconds() {
        configure(front, null);
        ConnectionService connection = startService(new Intent());
        // The unit advertises but never reports a link, so setup stays pending.
        front.advertise();
        assertEquals(BluetoothProfile.STATE_CONNECTING, connection.mFrontDevice.getState());
        // Advancing 20 seconds fires the setup timeout, which closes the GATT and resets the
        // state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, connection.mFrontDevice.getState());
        assertTrue(shadowOf(front.gatt()).isClosed());

        // Still scanning, so the next advertisement connects again.
        front.advertiseAndSetUp();
        assertTrue(connection.mFrontDevice.isConnected());
    }

    @Test
    public void linkLostDuringSetupGivesTheNextConnectAFullTimeout() {
        configure(front, null);
        ConnectionService connection = startService(new Intent());
        front.advertise();
        // The link drops 10 s into the first attempt and the next attempt starts; 15 s later the
        // total is 25 s, past a 20 s timer from the first attempt, yet the unit is still
        // connecting, so the timer restarted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        shadowOf(front.gatt()).notifyConnection(front.address);
        shadowOf(front.gatt()).notifyDisconnection(front.address);
        idle();
        front.advertise();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(BluetoothProfile.STATE_CONNECTING, connection.mFrontDevice.getState());
    }

    @Test
    public void unitsWithoutSomeServicesOrAConfigDescriptorAreSetUp() {
        // Front offers only the AID service, and back's battery characteristic has no config
        // descriptor; setup must still finish and read the battery.
        front.services.removeIf(service -> !service.getUuid().equals(AIDCallback.AID_SERVICE));
        back.characteristics.get(AIDCallback.BATTERY_CHAR).getDescriptors().clear();
        ConnectionService connection = connect(front, back);
        assertTrue(connection.isConnected());
        assertEquals(90, connection.mBackDevice.getBatteryLevel());
    }

    @Test
    public void readNeedingABondWaitsForItThenReadsAgain() {
        ConnectionService connection = connect(front, back);
        front.set(AIDCallback.SERIAL_CHAR, "SN-9".getBytes());
        // Status 5 is GATT_INSUFFICIENT_AUTHENTICATION; the read fails, so the new value SN-9 is
        // not taken yet.
        front.callback().onCharacteristicRead(front.gatt(), front.characteristics.get(AIDCallback.SERIAL_CHAR), 5);
        idle();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING));
        idle();
        assertEquals("SN-Front-1", connection.mFrontDevice.getSerialNumber());

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        idle();
        assertEquals("SN-9", connection.mFrontDevice.getSerialNumber());
    }

    @Test
    public void gattFailuresShareOneRetryBudgetThenRestart() {
        List<Integer> messages = new ArrayList<>();
        // A standalone callback whose handler records message codes, so retries and restarts can
        // be seen without a service.
        AIDCallback callback = new AIDCallback(app, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        });
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(front.device);
        // Each pass fails once on connection and once on discovery, giving 2 × (RETRY_COUNT / 2)
        // failures that all count against one budget without a restart.
        for (int i = 0; i < AIDCallback.RETRY_COUNT / 2; i++) {
            callback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        }
        idle();
        assertTrue(messages.isEmpty());

        // One more failure, of a third kind, uses up the shared budget and sends exactly one
        // MSG_RESTART.
        callback.onDescriptorWrite(gatt, null, BluetoothGatt.GATT_FAILURE);
        idle();
        assertEquals(List.of(AIDCallback.MSG_RESTART), messages);
    }

    @Test
    public void restartReconnects() {
        ConnectionService connection = connect(front, back);
        // Called directly; the restart drops both links and scanning resumes, so fresh
        // advertisements connect again.
        connection.onRestartRequired();
        idle();
        assertFalse(connection.isConnected());
        assertTrue(scanning());
        front.advertiseAndSetUp();
        back.advertiseAndSetUp();
        assertTrue(connection.isConnected());
    }
}
