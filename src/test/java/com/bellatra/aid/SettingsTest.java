/*
 * Exercises the settings screen inside the shared harness: openSettings() supplies the activity
 * and the config fragment, and preference() finds entries by key. The tests cover choosing front
 * and back units from scan results while the connection service searches. They also cover keeping
 * the SMS recipient set, which means adding, deleting, migrating the old single number, and
 * importing or exporting a text file. The last test turns off the background setting, which warns
 * and, after leaving, brings the service back non-sticky with a dismissable notification. Dialog
 * clicks and leaving settings are followed by idle() so posted work has run before the assertions.
 */
package com.bellatra.aid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.bellatra.aid.preference.StringSetDeletePreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Jobs 2, 11 and 14: the settings screen chooses the units, keeps the recipients and the background setting. */
public class SettingsTest extends AppHarness {
    /**
     * Back leaves the settings fragment, and idle() lets the resulting work finish before the next
     * step.
     */
    void leaveSettings() {
        activity.onBackPressed();
        idle();
    }

    <T extends Preference> T preference(String key) {
        // The cast is unchecked, so a key naming another preference type fails with
        // ClassCastException only where the caller assigns the result.
        @SuppressWarnings("unchecked") T preference = (T) config.findPreference(key);
        return preference;
    }

    List<String> names(AIDPreference preference) {
        // mDevices holds one map per list entry, and the "name" values give the order the dialog
        // shows.
        return preference.mDevices.stream().map(d -> d.get("name")).collect(Collectors.toList());
    }

    @Test
    public void unitsFoundByTheScanCanBeChosen() throws Exception {
        openSettings();
        ConnectionService connection = runService();
        // While settings are open, the service searches for units.
        assertTrue(connection.mFindDevices);
        AIDPreference front = preference("pref_key_front_device");

        new Unit("AA:00:00:00:00:02", "Zeta").advertise();
        front.performClick(config.getPreferenceScreen());
        ListView list = front.mListView;
        // Position 0 is the None entry, so position 1 is Zeta, the only unit found so far.
        list.setItemChecked(1, true);
        // Found while the dialog is open: the list stays sorted, None first, and Zeta stays chosen.
        new Unit("AA:00:00:00:00:01", "Alpha").advertise();
        new Unit("AA:00:00:00:00:03", "beta").advertise();
        // Advertising Alpha twice leaves one entry. The order Alpha, Zeta, beta is plain String
        // ordering, where upper case sorts before lower case, with None kept first.
        new Unit("AA:00:00:00:00:01", "Alpha").advertise();
        assertEquals(List.of(app.getString(R.string.none), "Alpha", "Zeta", "beta"), names(front));
        // The back preference gets the same list, so one scan feeds both preferences.
        assertEquals(List.of(app.getString(R.string.none), "Alpha", "Zeta", "beta"), names(preference("pref_key_back_device")));
        // The check follows Zeta from position 1 to position 2 as Alpha is inserted ahead of it.
        assertEquals(2, list.getCheckedItemPosition());
        ((AlertDialog) front.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The stored value joins the address and the name with two dashes.
        assertEquals("AA:00:00:00:00:02--Zeta", prefs.getString("pref_key_front_device", null));
        // Another choice, then opened again: the new choice is checked.
        front.performClick(config.getPreferenceScreen());
        // Position 1 now holds Alpha.
        front.mListView.setItemChecked(1, true);
        ((AlertDialog) front.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        front.performClick(config.getPreferenceScreen());
        // Reopening the dialog checks the stored choice, Alpha, at position 1.
        assertEquals(1, front.mListView.getCheckedItemPosition());
        front.getDialog().dismiss();

        leaveSettings();
        runService();
        // Leaving settings stops the search, and the old preference's list is cut back to a single
        // entry.
        assertFalse(connection.mFindDevices);
        assertEquals(1, front.mDevices.size());

        // A new settings screen checks the stored unit once the scan finds it.
        openSettings();
        runService();
        new Unit("AA:00:00:00:00:01", "Alpha").advertise();
        AIDPreference restored = preference("pref_key_front_device");
        restored.performClick(config.getPreferenceScreen());
        // Alpha, stored earlier, is checked as soon as the new scan finds it.
        assertEquals(1, restored.mListView.getCheckedItemPosition());
    }

    @Test
    public void recipientsAreAddedDeletedAndMigrated() throws Exception {
        // The old single-number key is seeded so that opening settings has something to migrate.
        prefs.edit().putString("pref_key_sms_number", "2025550100").commit();
        openSettings();
        // Migration moves the number into the set and removes the old key.
        assertEquals(Set.of("2025550100"), prefs.getStringSet("pref_key_sms_list", null));
        assertNull(prefs.getString("pref_key_sms_number", null));

        EditTextPreference add = preference("pref_key_sms_list");
        add.performClick(config.getPreferenceScreen());
        add.getEditText().setText("2025550101");
        ((AlertDialog) add.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Set.of("2025550100", "2025550101"), prefs.getStringSet("pref_key_sms_list", null));

        PreferenceScreen list = preference("phone_list_screen");
        StringSetDeletePreference row = null;
        for (int i = 0; i < list.getPreferenceCount(); i++) {
            if (list.getPreference(i) instanceof StringSetDeletePreference) {
                row = (StringSetDeletePreference) list.getPreference(i);
            }
        }
        // With two recipients the screen has five entries; row is the last delete row found.
        // Deleting it leaves one number and four entries.
        assertEquals(5, list.getPreferenceCount());
        // getView with a fresh parent builds the row so that its delete button exists and can be
        // clicked.
        row.getView(null, new FrameLayout(activity)).findViewById(R.id.delete_button).performClick();
        assertEquals(1, prefs.getStringSet("pref_key_sms_list", null).size());
        assertEquals(4, list.getPreferenceCount());
    }

    @Test
    public void importTakesTheNewerFileAndItsLongEnoughLines() throws Exception {
        openSettings();
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        documents.mkdirs();
        downloads.mkdirs();
        File older = new File(documents, "aid_sms_list.txt");
        File newer = new File(downloads, "aid_sms_list.txt");
        // Both folders hold a file with the same name, and setLastModified decides which one
        // counts as newer.
        Files.writeString(older.toPath(), "2025550100\n");
        // "555" is dropped as too short, while the number with a plus and spaces is kept exactly
        // as written.
        Files.writeString(newer.toPath(), "2025550101\n555\n+1 202 555 0102\n");
        assertTrue(older.setLastModified(1000) && newer.setLastModified(2000));

        preference("pref_key_sms_import").performClick(config.getPreferenceScreen());
        // Only the newer file, the one in Downloads, is read the first time.
        assertEquals(Set.of("2025550101", "+1 202 555 0102"), prefs.getStringSet("pref_key_sms_list", null));

        assertTrue(older.setLastModified(3000));
        preference("pref_key_sms_import").performClick(config.getPreferenceScreen());
        // Once the Documents file is newer, its number is added to the two already kept, making
        // three.
        assertEquals(3, prefs.getStringSet("pref_key_sms_list", null).size());

        preference("pref_key_sms_export").performClick(config.getPreferenceScreen());
        String exported = Files.readString(older.toPath());
        // Export writes each number on its own CRLF-ended line into the Documents file.
        assertTrue(exported, exported.contains("2025550100\r\n") && exported.contains("+1 202 555 0102\r\n"));
    }

    @Test
    public void backgroundSettingWarnsAndRestartsTheServiceOnLeaving() throws Exception {
        // A front unit and no back unit are configured before the settings screen opens.
        configure(new Unit("AA:00:00:00:00:01", "Front-1"), null);
        openSettings();
        ConnectionService before = runService();
        // The preference is written directly, yet the warning still appears, so the screen reacts
        // to the stored change itself rather than to a click.
        prefs.edit().putBoolean("pref_key_connection_service_enabled", false).commit();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(warning).getMessage().toString().startsWith("Warning"));

        leaveSettings();
        ConnectionService connection = runService();
        // Leaving settings restarts the service, so a new instance is running.
        assertNotSame(before, connection);
        Notification notification = shadowOf(connection).getLastForegroundNotification();
        // With the background setting off, the notification lacks FLAG_ONGOING_EVENT, so the user
        // can dismiss it.
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        assertEquals(Service.START_NOT_STICKY, connection.onStartCommand(null, 0, 99));
    }
}
