/*
 * Drives the main screen through Robolectric. Each test launches the activity from the shared
 * harness, brings in the connection service or Unit objects, and then reads the on-screen text by
 * view id. The tests cover the first start (the permission request, the stored name, and the
 * service start with its disconnected status), status fields filled from unit notifications, and
 * the menu's version, settings and firmware-update entries. They also cover the location-settings
 * request raised by the service. Steps that post work are followed by idle() before the assertions
 * read their result.
 */
package com.bellatra.aid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.TextView;

import com.bellatra.aid.fragments.ConfigFragment;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Jobs 1, 4 and 5: the start, the status screen and the version screen. */
public class MainActivityTest extends AppHarness {

    /**
     * Reads a view's text as a String. A missing id throws NullPointerException at getText, and a
     * view that is not a TextView fails the cast.
     */
    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsStatusAndStartsTheService() throws Exception {
        // commit() writes synchronously, so the name is in place before the activity reads it
        // while building its screen.
        prefs.edit().putString("pref_key_name", "Alex").commit();
        Activity activity = launch().get();

        assertTrue(activity instanceof MainActivity);
        // containsAll lets the latest request carry further permissions; only these three must be
        // among those asked for.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS,
                        Manifest.permission.CALL_PHONE)));
        assertEquals("Alex", text(activity, R.id.name_text));

        // Nothing configured: the service reports that, in the foreground, and then its status.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(ConnectionService.class.getName(), started.getComponent().getClassName());
        // The notification and status assertions below read state the running service sets, so
        // they come after runService().
        ConnectionService connection = runService();
        assertEquals(app.getString(R.string.notification_disconnected), shadowOf(
                shadowOf(connection).getLastForegroundNotification()).getContentText());
        assertEquals(app.getString(R.string.disconnected_status), text(activity, R.id.connectionText));
        // With no unit connected, the battery field keeps the unknown status.
        assertEquals(app.getString(R.string.status_unknown), text(activity, R.id.front_battery_status));
    }

    @Test
    public void statusScreenShowsWhatTheUnitsReport() throws Exception {
        Activity activity = launch().get();
        // Units are told apart by the address; the second argument is the name that appears in
        // frontID and backID.
        Unit front = new Unit("AA:00:00:00:00:01", "Front-1");
        Unit back = new Unit("AA:00:00:00:00:02", "Back-2");
        connect(front, back);
        // Battery level arrives as one byte and is shown as its decimal value, so 80 shows as "80"
        // and 5 as "5".
        front.notify(AIDCallback.BATTERY_CHAR, new byte[] {80});
        back.notify(AIDCallback.BATTERY_CHAR, new byte[] {5});
        // An injury byte of 1 from the front unit marks the upper chest injured while the lower
        // chest stays OK, and it also raises a dialog.
        front.notify(AIDCallback.AID_INJURY_CHAR, new byte[] {1});
        // This log line from the back unit leads to the replace status on both back zones, as
        // asserted below.
        back.notify(AIDCallback.AID_LOG_CHAR, "7 fp 1/2".getBytes());

        assertEquals(app.getString(R.string.connected_status), text(activity, R.id.connectionText));
        assertEquals("Front-1", text(activity, R.id.frontID));
        assertEquals("Back-2", text(activity, R.id.backID));
        assertEquals("80", text(activity, R.id.front_battery_status));
        assertEquals("5", text(activity, R.id.back_battery_status));
        assertEquals(app.getString(R.string.status_injured), text(activity, R.id.upper_chest_status));
        assertEquals(app.getString(R.string.status_ok), text(activity, R.id.lower_chest_status));
        assertEquals(app.getString(R.string.status_replace), text(activity, R.id.upper_back_status));
        assertEquals(app.getString(R.string.status_replace), text(activity, R.id.lower_back_status));
        // The injury was shown to the person too.
        AlertDialog injury = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog message is the upper-front zone's string, which matches the injury byte sent
        // by the front unit.
        assertEquals(app.getString(R.string.upper_front), shadowOf(injury).getMessage().toString());
    }

    @Test
    public void menuOpensVersionsSettingsAndFirmwareUpdate() throws Exception {
        Activity activity = launch().get();
        connect(new Unit("AA:00:00:00:00:01", "Front-1"), new Unit("AA:00:00:00:00:02", "Back-2"));

        shadowOf(activity).clickMenuItem(R.id.menu_version);
        // The version screen shows the app's version constant and, for each unit, its address,
        // serial number, and software and hardware versions as the Unit objects report them.
        assertEquals(MainActivity.AID_VERSION, text(activity, R.id.software_version_text));
        assertEquals("AA:00:00:00:00:01", text(activity, R.id.front_bluetooth_address));
        assertEquals("SN-Front-1", text(activity, R.id.front_serial_number));
        assertEquals("SN-Back-2", text(activity, R.id.back_serial_number));
        assertEquals("2.0", text(activity, R.id.back_sw_version));
        assertEquals("1241", text(activity, R.id.front_hw_version));

        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        // The settings fragment is added through the fragment manager, so idle() must run before
        // findFragmentById can see it.
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof ConfigFragment);
        // Back removes the settings fragment, and the status view becomes visible again.
        activity.onBackPressed();
        idle();
        assertTrue(activity.findViewById(R.id.connectionText).isShown());

        shadowOf(activity).clickMenuItem(R.id.menu_update);
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(DfuActivity.class.getName(), update.getComponent().getClassName());
        // The front unit's hardware version travels to the update screen as the hardware_version
        // extra.
        assertEquals("1241", update.getStringExtra("hardware_version"));
    }

    @Test
    public void asksForTheLocationSettingWhenTheServiceNeedsIt() throws Exception {
        Activity activity = launch().get();
        ConnectionService connection = runService();
        // A RESOLUTION_REQUIRED status must carry a resolution PendingIntent. The activity answers
        // by sending its intent sender for a result with REQUEST_CHECK_SETTINGS as the request
        // code.
        PendingIntent resolution = PendingIntent.getActivity(app, 0, new Intent("settings"), PendingIntent.FLAG_IMMUTABLE);
        connection.broadcastSettingsUpdateNeeded(
                new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, resolution));
        idle();
        assertEquals(AIDMessageConstants.REQUEST_CHECK_SETTINGS, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }
}
