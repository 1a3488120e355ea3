/*
 * Drives the settings screen of the harness's activity: preferences are clicked, the sign-in
 * result is fed back by hand and dialogs are answered through their buttons. The realtime database
 * is written directly to act as the department's administrators. The asserts read the preferences
 * and the database right after each write, so they expect the listeners to have run by then.
 */
package com.bellatra.aid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Jobs 12 and 13: the account and the department. */
public class AccountTest extends AppHarness {
    Preference preference(String key) {
        return config.findPreference(key);
    }

    void click(String key) {
        // Clicks as the screen would, then idle() lets posted work such as dialogs and sign-out
        // finish before the asserts.
        preference(key).performClick(config.getPreferenceScreen());
        idle();
    }

    void signIn() {
        click("pref_key_aid_service_login");
        // The sign-in preference starts the sign-in activity for a result; its intent is kept so
        // the same request can be answered below.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AuthUI.ACTION_SIGN_IN, signIn.getAction());
        // The user is signed in before the OK result arrives, so the settings find a current user
        // when they handle it.
        FirebaseAuth.getInstance().signIn("u1", "alex@example.org");
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, null);
        idle();
    }

    static Object value(String path) {
        // An array holds the value because the anonymous listener can only write through an
        // effectively final variable.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(Object.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Returns what the listener stored before addListenerForSingleValueEvent returned: null
        // where it had not run by then or the path holds nothing.
        return value[0];
    }

    static void write(String path, Map<String, Object> values) {
        // updateChildren changes only the named children, so a key with slashes such as
        // department/uid sets one nested field and leaves its siblings.
        FirebaseDatabase.getInstance().getReference(path).updateChildren(values);
    }

    void answer(String text, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null text clicks the dialog's button without editing its field.
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void signInDisablesTheLocalListAndSignOutUndoesIt() throws Exception {
        openSettings();
        signIn();
        assertEquals(app.getString(R.string.pref_title_aid_service_logout), preference("pref_key_aid_service_login").getTitle());
        assertEquals("alex@example.org", preference("pref_key_aid_service_login").getSummary());
        // While signed in, the local recipient list and voice number are locked and joining a
        // department becomes possible.
        assertFalse(preference("phone_list_screen").isEnabled());
        assertFalse(preference("pref_key_voice_number").isEnabled());
        assertTrue(preference("pref_key_aid_service_join").isEnabled());

        click("pref_key_aid_service_login");
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(app.getString(R.string.pref_title_aid_service_login), preference("pref_key_aid_service_login").getTitle());
        assertTrue(preference("phone_list_screen").isEnabled());
        assertFalse(preference("pref_key_aid_service_join").isEnabled());
    }

    @Test
    public void passwordResetRetriesForAnUnknownEmail() throws Exception {
        openSettings();
        signIn();
        click("pref_key_aid_service_reset_password");
        // A known address closes the reset dialog; an unknown one below leaves a dialog open whose
        // message starts with "Failed".
        answer("alex@example.org", DialogInterface.BUTTON_POSITIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        click("pref_key_aid_service_reset_password");
        answer("nobody@example.org", DialogInterface.BUTTON_POSITIVE);
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        assertTrue(shadowOf(retry).getMessage().toString().startsWith("Failed"));
    }

    @Test
    public void departmentIsJoinedMirroredAndLeft() throws Exception {
        configure(new Unit("AA:00:00:00:00:01", "Front-1"), null);
        startService(new Intent());
        openSettings();
        signIn();
        prefs.edit().putString("pref_key_aid_service_join_name", "Alex")
                .putString("pref_key_aid_service_join_department", "Station 9").commit();
        click("pref_key_aid_service_join_request");
        // The join request writes the user's record with email, name and department name but no
        // department uid, and notification 2 appears with a channel.
        assertEquals(Map.of("email", "alex@example.org", "name", "Alex", "department", Map.of("name", "Station 9")),
                value("/users/u1"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(2).getChannelId());

        // The administrators grant access and set the department's settings.
        write("/d1/users", Map.of("u1", "Alex"));
        write("/users/u1", Map.of("department/uid", "d1"));
        write("/d1/settings", Map.of("twilio/accountID", "AC1", "twilio/number", "+12025550000",
                "twilio/token", "secret", "datagate/address", "127.0.0.1", "datagate/port", "8080",
                "smsRecipients/0", "2025550101", "smsRecipients/1", "2025550100", "voiceNumber", "2025550199"));
        // Once the uid and the user entry are written, notification 2 is gone and each department
        // setting is copied into the preferences, the numbered recipients turned into one set.
        assertNull(shadowOf(notifications).getNotification(2));
        assertEquals("AC1", prefs.getString("pref_key_twilio_accountid", null));
        assertEquals("8080", prefs.getString("pref_key_datagate_port", null));
        assertEquals(Set.of("2025550100", "2025550101"), prefs.getStringSet("pref_key_firebase_sms_list", null));
        assertEquals("2025550199", prefs.getString("pref_key_voice_number", null));

        // A HashMap is needed since Map.of rejects null values; writing null for twilio deletes
        // that whole subtree.
        Map<String, Object> removal = new HashMap<>();
        removal.put("twilio", null);
        write("/d1/settings", removal);
        // Deleting the subtree also deletes the preference copied from it.
        assertNull(prefs.getString("pref_key_twilio_accountid", null));

        click("pref_key_aid_service_join_request");
        // The second click on the join preference opens a confirmation; confirming removes both
        // database links and the mirrored settings.
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertNull(value("/d1/users/u1"));
        assertNull(value("/users/u1/department"));
        assertNull(prefs.getString("pref_key_datagate_port", null));

        write("/users/u1", Map.of("department/uid", "d1"));
        // Restoring the uid copies the settings back, and sign-out clears them again, the
        // department recipient list included.
        assertEquals("8080", prefs.getString("pref_key_datagate_port", null));
        FirebaseAuth.getInstance().signOut();
        assertNull(prefs.getString("pref_key_datagate_port", null));
        assertNull(prefs.getStringSet("pref_key_firebase_sms_list", null));
    }

    @Test
    public void departmentSettingsFollowSignInAgainRestartAndChange() {
        configure(new Unit("AA:00:00:00:00:01", "Front-1"), null);
        ConnectionService connection = startService(new Intent());
        // Both departments' settings exist before sign-in, so the sign-in alone must pick d1's
        // port through the user's uid.
        write("/d1/settings", Map.of("datagate/port", "8080"));
        write("/d2/settings", Map.of("datagate/port", "9090"));
        write("/users/u1", Map.of("name", "Alex", "department/name", "Station 9", "department/uid", "d1"));
        FirebaseAuth.getInstance().signIn("u1", "alex@example.org");
        assertEquals("8080", prefs.getString("pref_key_datagate_port", null));

        // The granted user's profile changes: nothing to wait for.
        write("/users/u1", Map.of("name", "Alex B"));
        // A profile change that keeps the uid leaves notification 2 unposted.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2));

        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signIn("u1", "alex@example.org");
        assertEquals("8080", prefs.getString("pref_key_datagate_port", null));

        connection.mPreferenceListener.stop();
        // Stopping and starting the listener must subscribe again, as the new port 8081 shows.
        connection.mPreferenceListener.start();
        write("/d1/settings", Map.of("datagate/port", "8081"));
        assertEquals("8081", prefs.getString("pref_key_datagate_port", null));

        // Moved to another department: the old one no longer writes.
        write("/users/u1", Map.of("department/uid", "d2"));
        write("/d1/settings", Map.of("datagate/port", "8082"));
        // After the move d2's port wins, and the later write to d1 does not overwrite it.
        assertEquals("9090", prefs.getString("pref_key_datagate_port", null));
    }
}
