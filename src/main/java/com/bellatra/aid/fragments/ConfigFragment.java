/*
 * Builds the settings screen from the preferences resource and keeps it in step with stored
 * preferences, sign-in state and the connection service. onCreate moves an old single SMS number
 * into the SMS list. It then wires click handlers for sign-in, department join/leave, password
 * reset and SMS list import/export, and registers a preference-change listener and a receiver for
 * device-found broadcasts. While the screen is resumed the service is asked to scan, and found
 * devices are fed into the front and back device pickers. Pausing stops the scan, empties the
 * pickers and restarts the service if a setting change asked for it.
 */
package com.bellatra.aid.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.bellatra.aid.AIDPreference;
import com.bellatra.aid.ConnectionService;
import com.bellatra.aid.R;
import com.bellatra.aid.preference.StringSetDeletePreference;
import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Registers itself as the shared-preference listener in onCreate and unregisters in onDestroy, so
 * it reacts to edits made by any preference on this screen, including the per-number delete rows.
 */
public class ConfigFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = ConfigFragment.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult for the sign-in flow; onActivityResult only
     * acts on results carrying this value.
     */
    private static final int RC_SIGN_IN = 1001;

    /**
     * Registered on the activity at the end of onCreate and unregistered in onDestroy, so the two
     * calls must stay paired.
     */
    DeviceFoundReceiver mDeviceFoundReceiver;

    AIDPreference mFrontPreference;
    AIDPreference mBackPreference;
    PreferenceScreen mSmsListScreen;
    EditTextPreference mVoiceNumberPreference;
    /**
     * Last known contents of the SMS list preference; onSharedPreferenceChanged diffs each new set
     * against it to find added and removed numbers, then replaces it.
     */
    Set<String> mSmsSet;
    /**
     * Maps each phone number to the delete row shown for it, so removeDeleteEntry can find the row
     * to drop from the SMS list screen.
     */
    Map<String, Preference> mPreferenceMap = new HashMap<>();
    /**
     * Set whenever the background-service toggle changes; onPause applies the restart once and
     * clears it.
     */
    boolean mNeedsReset = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        mFrontPreference = (AIDPreference) findPreference("pref_key_front_device");
        mBackPreference = (AIDPreference) findPreference("pref_key_back_device");
        mSmsListScreen = (PreferenceScreen) findPreference("phone_list_screen");
        mVoiceNumberPreference = (EditTextPreference) findPreference("pref_key_voice_number");

        // Migrate old preferences into new list
        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        // Older storage kept a single number under pref_key_sms_number; if it is present and
        // non-empty it is merged into the list and the old key is removed, so the move happens
        // once per stored value.
        String oldPhone = sharedPreferences.getString("pref_key_sms_number", null);
        if (oldPhone != null && !oldPhone.isEmpty()) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The stored set is copied into a new TreeSet before adding, because the set returned
            // by getStringSet must not be modified in place; the set also drops the old number if
            // it is already listed.
            Set<String> addPhones = new TreeSet<>(sharedPreferences.getStringSet("pref_key_sms_list", new TreeSet<>()));
            addPhones.add(oldPhone);
            editor.putStringSet("pref_key_sms_list", addPhones);
            editor.remove("pref_key_sms_number");
            editor.apply();
        }

        // Firebase login
        Preference firebasePreference = findPreference("pref_key_aid_service_login");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // A signed-in user disables the local SMS list and voice number entries and turns the
        // login entry into a logout entry showing the account email.
        if (user != null) {
            mSmsListScreen.setEnabled(false);
            mVoiceNumberPreference.setEnabled(false);
            firebasePreference.setTitle(R.string.pref_title_aid_service_logout);
            firebasePreference.setSummary(user.getEmail());
            updateJoinPreference(user);
        }
        // The same entry toggles. With no current user it starts sign-in. Otherwise it signs out,
        // restores the login title, clears the join state through updateJoinPreference(null) and
        // re-enables the local contact settings.
        firebasePreference.setOnPreferenceClickListener(preference -> {
            if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                // Start Firebase login flow
                showFirebaseLogin();
            } else {
                FirebaseAuth.getInstance().signOut();
                preference.setTitle(R.string.pref_title_aid_service_login);
                preference.setSummary("");
                updateJoinPreference(null);
                mSmsListScreen.setEnabled(true);
                mVoiceNumberPreference.setEnabled(true);
            }
            return true;
        });

        // Setup alternate join/leave button
        Preference manualRequest = findPreference("pref_key_aid_service_join_request");
        manualRequest.setOnPreferenceClickListener(preference -> {
            // A stored department uid means the user has already joined, so the button offers
            // leaving behind a confirmation dialog; without a uid it sends a join request straight
            // away.
            String deptUid = sharedPreferences.getString("pref_key_aid_service_join_uid", null);
            if (deptUid == null) {
                joinDepartment();
            } else {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Are you sure you want to leave the department?")
                        .setPositiveButton("Ok", (dialog, which) -> {
                            leaveDepartment();
                        })
                        .setNegativeButton("Cancel", null)
                        .create()
                        .show();
            }
            return true;
        });

        // Link to do a password reset
        Preference resetPassword = findPreference("pref_key_aid_service_reset_password");
        resetPassword.setOnPreferenceClickListener(preference -> {
            passwordResetDialog("Please supply the email connected to your account:");
            return true;
        });

        // UX to add to and remove from the SMS/Phone numbers list
        mSmsSet = sharedPreferences.getStringSet("pref_key_sms_list", new TreeSet<>());
        // One delete row is created per stored number here; later edits to the list are mirrored
        // through onSharedPreferenceChanged once the listener below is registered.
        for (String number : mSmsSet) {
            addDeleteEntry(number);
        }
        // Hook up the import/export buttons
        findPreference("pref_key_sms_import").setOnPreferenceClickListener(preference -> {
            // Both handlers return true so the click counts as handled, whatever the import or
            // export outcome.
            return doImportSmsList();
        });
        findPreference("pref_key_sms_export").setOnPreferenceClickListener(preference -> {
            return doExportSmsList();
        });

        // Listener to know when the sms/phone numbers list changes, also all other preferences
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // Look up the bluetooth adapter
        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = null;
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
        }

        // Listener to receive bluetooth device found event
        IntentFilter filter = new IntentFilter(ConnectionService.EVENT_DEVICE_FOUND);
        // The receiver fills the device pickers while the service is scanning; it is registered
        // once per fragment here and unregistered in onDestroy.
        mDeviceFoundReceiver = new DeviceFoundReceiver();
        Log.d(TAG, "Registering status receiver");
        getActivity().registerReceiver(mDeviceFoundReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "Config resuming, pausing service");
        // Update device list
        Intent service = new Intent(getActivity(), ConnectionService.class);
        // Asks the connection service to start scanning each time the screen becomes visible;
        // onPause sends the matching stop.
        service.setAction(ConnectionService.ACTION_START_SCAN);
        getActivity().startService(service);
    }

    @Override
    public void onDestroy() {
        // Undoes the receiver and listener registrations made in onCreate before the fragment is
        // torn down.
        getActivity().unregisterReceiver(mDeviceFoundReceiver);
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop device list update
        Intent service = new Intent(getActivity(), ConnectionService.class);
        service.setAction(ConnectionService.ACTION_STOP_SCAN);
        getActivity().startService(service);
        // Empty devices
        mFrontPreference.clear();
        mBackPreference.clear();

        Log.d(TAG, "Config pausing, resuming service");
        // A pending reset is applied here, on leaving the screen, by stopping and starting the
        // connection service once; clearing the flag keeps later pauses from repeating it.
        if (mNeedsReset) {
            Log.d(TAG, "Resetting Service");
            getActivity().stopService(new Intent(getActivity(), ConnectionService.class));
            getActivity().startService(new Intent(getActivity(), ConnectionService.class));
            mNeedsReset = false;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the SMS list, the two join fields and the background-service toggle are handled;
        // changes to any other key fall through to default and are ignored.
        switch (key) {
            case "pref_key_sms_list":
                Log.d(TAG, "Preference " + key + " changed");
                Set<String> editSmsSet = sharedPreferences.getStringSet("pref_key_sms_list", new TreeSet<>());
                for (String num : editSmsSet) {
                    Log.d(TAG, "SharedPreference sms " + num);
                }
                // Two set differences give the change: added is new minus old, removed is old
                // minus new. For example, old {111, 222} and new {222, 333} add a row for 333 and
                // remove the row for 111, while 222 keeps its row.
                Set<String> added = new TreeSet<>(editSmsSet);
                added.removeAll(mSmsSet);
                Set<String> removed = new TreeSet<>(mSmsSet);
                removed.removeAll(editSmsSet);
                for (String num : added) {
                    Log.d(TAG, "SharedPreference change, " + num + " was added");
                    addDeleteEntry(num);
                }
                for (String num : removed) {
                    Log.d(TAG, "SharedPreference change, " + num + " was removed");
                    removeDeleteEntry(num);
                }
                // The new set becomes the baseline for the next diff.
                mSmsSet = editSmsSet;
                break;
            case "pref_key_aid_service_join_name":
            case "pref_key_aid_service_join_department":
                // Refreshes the join summaries and join button from the current user; with no user
                // signed in, updateJoinPreference(null) instead disables the join entry and clears
                // both stored values.
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                updateJoinPreference(user);
                break;
            case "pref_key_connection_service_enabled":
                // A missing key counts as enabled. A change in either direction marks the service
                // for a restart, but only turning it off shows the warning.
                boolean enabled = sharedPreferences.getBoolean(key, true);
                if (!enabled) {
                    // Pop warning!
                    new AlertDialog.Builder(getActivity())
                            .setMessage("Warning: If you disable background services, an alert will not be sent if an injury occurs and the app is not on the screen")
                            .setPositiveButton("Ok", null)
                            .create()
                            .show();
                }
                mNeedsReset = true;
                break;
            default:
                break;
        }
    }

    /**
     * Each delete row is bound to the same pref_key_sms_list key, with the number as its default
     * value, and every row gets order 3. Adding the same number again replaces its map entry with
     * the new row.
     */
    protected void addDeleteEntry(String key) {
        StringSetDeletePreference setPreference = new StringSetDeletePreference(getActivity());
        setPreference.setKey("pref_key_sms_list");
        setPreference.setDefaultValue(key);
        setPreference.setOrder(3);
        mPreferenceMap.put(key, setPreference);
        mSmsListScreen.addPreference(setPreference);
    }

    /**
     * Expects the number to have a row from addDeleteEntry; the row is taken off the screen first
     * and then dropped from the map.
     */
    protected void removeDeleteEntry(String key) {
        mSmsListScreen.removePreference(mPreferenceMap.get(key));
        mPreferenceMap.remove(key);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "Activity result code " + requestCode);
        // Only results from the sign-in request are handled. A successful sign-in with a current
        // user repeats the signed-in setup from onCreate, while a failure or cancellation is only
        // logged.
        if (requestCode == RC_SIGN_IN) {
            if (resultCode == Activity.RESULT_OK) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null) {
                    mSmsListScreen.setEnabled(false);
                    mVoiceNumberPreference.setEnabled(false);
                    Preference firebasePreference = findPreference("pref_key_aid_service_login");
                    firebasePreference.setTitle(R.string.pref_title_aid_service_logout);
                    firebasePreference.setSummary(user.getEmail());
                    updateJoinPreference(user);
                    Log.d(TAG, "Firebase login successful for user " + user.getEmail());
                }
            } else {
                Log.e(TAG, "Firebase login failed/cancelled: " + resultCode);
            }
        }
    }

    /**
     * With a null user the join entry is disabled and the stored name and department are cleared;
     * the stored department uid is left as it is.
     */
    private void updateJoinPreference(FirebaseUser user) {
        if (user == null) {
            findPreference("pref_key_aid_service_join").setEnabled(false);
            findPreference("pref_key_aid_service_join").setSummary("");
            // Clear settings
            SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
            editor.putString("pref_key_aid_service_join_name", null);
            editor.putString("pref_key_aid_service_join_department", null);
            editor.apply();
        } else {
            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
            String name = sharedPreferences.getString("pref_key_aid_service_join_name", null);
            String deptName = sharedPreferences.getString("pref_key_aid_service_join_department", null);
            String deptUid = sharedPreferences.getString("pref_key_aid_service_join_uid", null);
            Preference joinPreference = findPreference("pref_key_aid_service_join");
            Preference namePreference = findPreference("pref_key_aid_service_join_name");
            Preference deptPreference = findPreference("pref_key_aid_service_join_department");
            Preference joinRequest = findPreference("pref_key_aid_service_join_request");
            joinPreference.setEnabled(true);
            Log.d(TAG, "upateJoinPreference, name: " + name + ", deptName: " + deptName + ", deptUid: " + deptUid);
            // Missing values show as empty summaries; the department name appears both on its own
            // entry and on the join entry.
            if (name != null) {
                namePreference.setSummary(name);
            } else {
                namePreference.setSummary("");
            }
            if (deptName != null) {
                deptPreference.setSummary(deptName);
                joinPreference.setSummary(deptName);
            } else {
                deptPreference.setSummary("");
                joinPreference.setSummary("");
            }
            // Join is offered only when name and department are filled in and no department uid is
            // stored. A stored uid offers leave instead, whatever the other two hold. Otherwise
            // the button is disabled; for example, name set, department unset and no uid gives a
            // disabled button.
            if (name != null && deptName != null && deptUid == null) {
                joinRequest.setTitle(R.string.pref_title_aid_service_join_request);
                joinRequest.setEnabled(true);
            } else if (deptUid != null) {
                joinRequest.setTitle(R.string.pref_title_aid_service_leave_request);
                joinRequest.setEnabled(true);
            } else {
                joinRequest.setEnabled(false);
            }
        }
    }


    /**
     * Offers email and Google sign-in; the result comes back through onActivityResult under
     * RC_SIGN_IN.
     */
    private void showFirebaseLogin() {
        // Choose authentication providers
        List<AuthUI.IdpConfig> providers = Arrays.asList(
            new AuthUI.IdpConfig.EmailBuilder().build(),
            new AuthUI.IdpConfig.GoogleBuilder().build());


        // Create and launch sign-in intent
        startActivityForResult(
            AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .build(),
            RC_SIGN_IN);
    }

    /**
     * Returns early, only logging, when no user is signed in or when the name or department field
     * is missing.
     */
    private void joinDepartment() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            Log.e(TAG, "Can't join department, no user logged in");
            return;
        }
        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        String name = sharedPreferences.getString("pref_key_aid_service_join_name", null);
        String departmentName = sharedPreferences.getString("pref_key_aid_service_join_department", null);
        if (name == null || departmentName == null) {
            Log.e(TAG, "Must fill out name and department fields before joining");
            return;
        }
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference("/users/" + user.getUid());
        if (ref == null) {
            Log.e(TAG, "Can't get reference to /users/" + user.getUid() + " in database");
            return;
        }
        // The path key department/name makes updateChildren write the nested name field under the
        // user's node, next to email and name, without replacing the node's other children.
        Map<String, Object> update = new HashMap<>();
        update.put("email", user.getEmail());
        update.put("name", name);
        update.put("department/name", departmentName);
        // The write is not awaited; the toast appears as soon as the write is started, whatever
        // its outcome.
        ref.updateChildren(update);
        // TODO: Add finished listener with handling (set in shared preferences, visually, etc)
        Toast.makeText(getActivity(), "Department join request sent", Toast.LENGTH_LONG).show();
    }

    private void leaveDepartment() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            Log.e(TAG, "Can't leave department, no user logged in");
            return;
        }
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // Leaving takes two steps. The department uid stored under the user's department node is
        // read first. Then the user's entry under that department is removed before the user's own
        // department node is deleted.
        DatabaseReference ref = database.getReference("/users/" + user.getUid() + "/department");
        if (ref == null) {
            Log.e(TAG, "Can't get reference to /users/" + user.getUid() + "/department in database");
            return;
        }
        ref.child("uid").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String deptUid = dataSnapshot.getValue(String.class);
                Log.d(TAG, "onDataChange: department/uid: " + deptUid);
                // Try to remove
                DatabaseReference usersRef = database.getReference("/" + deptUid + "/users/" + user.getUid());
                if (usersRef == null) {
                    ref.removeValue();
                } else {
                    // The user's own department node is removed only after the department-side
                    // removal succeeds; on failure both are left in place and the error is logged.
                    usersRef.removeValue((databaseError, databaseReference) -> {
                        if (databaseError == null) {
                           ref.removeValue();
                        } else {
                            Log.d(TAG, "Department user removal failed: " + databaseError.getMessage());
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "Department check cancelled: " + databaseError.getMessage());
            }
        });
    }

    /**
     * Builds a dialog with a text field for the account email; Ok passes the field's text to
     * sendPasswordReset, and Cancel just closes the dialog.
     */
    private void passwordResetDialog(String message) {
        EditText input = new EditText(getActivity());
        new AlertDialog.Builder(getActivity())
            .setMessage(message)
            .setView(input)
            .setPositiveButton("Ok", (dialog, which) -> {
                sendPasswordReset(input.getText().toString());
            })
            .setNegativeButton("Cancel", null)
            .create()
            .show();
    }

    private void sendPasswordReset(String name) {
        Log.d(TAG, "Email: " + name);
        // On failure the dialog is shown again with an error message, so the user can retry until
        // the send succeeds or they cancel.
        FirebaseAuth.getInstance().sendPasswordResetEmail(name).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.d(TAG, "Password reset email sent.");
            } else {
                passwordResetDialog("Failed sending password reset email.  Please check name and retry.");
                Log.d(TAG, "Failed sending password reset email.");
            }
        });
    }

    /**
     * Looks for aid_sms_list.txt in the public Documents and Downloads folders. With neither
     * present it returns null, and with one present it returns that one. With both present the
     * newer by modification time wins, and a tie goes to Downloads.
     */
    File getImportFile() {
        File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File documentsFile = new File(documentsDir, "aid_sms_list.txt");
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File downloadsFile = new File(downloadsDir, "aid_sms_list.txt");
        if (!documentsFile.exists() && !downloadsFile.exists()) {
            return null;
        }
        if (documentsFile.exists() && !downloadsFile.exists()) {
            return documentsFile;
        }
        if (!documentsFile.exists() && downloadsFile.exists()) {
            return downloadsFile;
        }
        if (documentsFile.lastModified() > downloadsFile.lastModified()) {
            return documentsFile;
        } else {
            return downloadsFile;
        }
    }

    boolean doImportSmsList() {
        try {
            File file = getImportFile();
            if (file == null) {
                Toast.makeText(getActivity(), R.string.import_failed, Toast.LENGTH_LONG).show();
                return true;
            }
            BufferedReader reader = new BufferedReader(new FileReader(file));
            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
            // Imported numbers are merged into a copy of the existing list rather than replacing
            // it.
            Set<String> newSmsNumbers = new TreeSet<>(sharedPreferences.getStringSet("pref_key_sms_list", new TreeSet<>()));
            String phone;
            int count = 0;
            while ((phone = reader.readLine()) != null) {
                // Lines shorter than five characters are skipped. count tracks every accepted
                // line, including numbers already in the list, so re-importing an unchanged file
                // still reports success.
                if (phone.length() >= 5) {
                    count++;
                    newSmsNumbers.add(phone);
                }
            }
            reader.close();

            if (count > 0) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Writing the merged set triggers onSharedPreferenceChanged, which adds delete
                // rows for the newly added numbers.
                editor.putStringSet("pref_key_sms_list", newSmsNumbers);
                editor.apply();
                Toast.makeText(getActivity(), R.string.import_succeeded, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), R.string.import_failed, Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            Toast.makeText(getActivity(), R.string.import_failed, Toast.LENGTH_LONG).show();
        }
        return true;
    }

    boolean doExportSmsList() {
        try {
            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            // The Documents folder is created if it is missing; if that fails, the export stops
            // with a failure toast.
            if (!path.exists() && !path.mkdirs()) {
                Log.e(TAG, "Export directory not created");
                Toast.makeText(getActivity(), R.string.export_failed, Toast.LENGTH_SHORT).show();
                return true;
            }
            File exportFile = new File(path, "aid_sms_list.txt");
            // The false argument opens the file for overwrite, so each export replaces any earlier
            // file.
            FileWriter writer = new FileWriter(exportFile, false);
            Set<String> stringSet = sharedPreferences.getStringSet("pref_key_sms_list", null);
            if (stringSet != null) {
                for (String phone : stringSet) {
                    // Each non-empty number goes on its own CRLF-terminated line, which
                    // doImportSmsList reads back one number per line.
                    if (!phone.isEmpty()) {
                        writer.write(phone + "\r\n");
                    }
                }
            }
            writer.close();
            // Asks the media scanner to index the new file so it becomes visible through the media
            // store.
            MediaScannerConnection.scanFile(getActivity(), new String[] { exportFile.toString() }, null, null);
            Toast.makeText(getActivity(), R.string.export_succeeded, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(getActivity(), R.string.export_failed, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Receives device-found broadcasts and offers each device to both the front and the back
     * picker; broadcasts missing either the address or the name are ignored.
     */
    public class DeviceFoundReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra("device-address");
            String name = intent.getStringExtra("device-name");
            if (name != null && address != null) {
                mFrontPreference.addDevice(address, name);
                mBackPreference.addDevice(address, name);
            }
        }
    }
}
