/*
 * Mirrors a signed-in user's profile and department settings from a Firebase Realtime Database
 * into local SharedPreferences. start registers an auth listener, and on sign-in the code listens
 * to /users/<uid>. Once that record names a department uid, it also listens to /<uid>/settings.
 * Each settings snapshot rewrites the twilio, sprint, datagate, SMS-recipient and voice-number
 * keys, and removes any group that is absent. Sign-out, or losing the department while subscribed,
 * detaches the department listener and removes the mirrored keys. A user who has a department name
 * but no uid gets a notification that access is pending.
 */
package com.bellatra.aid;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Set;
import java.util.TreeSet;

public class FirebasePreferenceListener {
    private static final String TAG = FirebasePreferenceListener.class.getSimpleName();

    private FirebaseDatabase mDatabase;
    private FirebaseAuth mAuth;
    /**
     * User the database listener was started for. It is compared by reference with the auth's
     * current user to detect sign-in and sign-out.
     */
    private FirebaseUser mUser;
    /**
     * One editor shared by every listener; each batch of edits is committed with a single apply.
     */
    private SharedPreferences.Editor mPreferencesEditor;
    private DatabaseReference mUserRef;
    private DatabaseReference mDeptRef;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private ValueEventListener mDeptDataListener;
    private ValueEventListener mUserDataListener;
    /**
     * Department uid whose settings are being listened to. A user snapshot carrying a different
     * uid switches the subscription.
     */
    private String mDeptUid;
    private Context mContext;
    /**
     * Non-null only while the pending-access notification is posted, so it also stops that
     * notification from being posted twice.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    /**
     * Used both to post and to cancel the pending-access notification.
     */
    private final static int DEPARTMENT_NOTIFICATION_ID = 2;

    public FirebasePreferenceListener(Context ctx, SharedPreferences sharedPreferences) {
        Log.d(TAG, "Constructor called");
        mAuth = FirebaseAuth.getInstance();
        mUser = null ;
        mDatabase = FirebaseDatabase.getInstance();
        mPreferencesEditor = sharedPreferences.edit();
        mBuilder = null;
        mContext = ctx;
        // Users are compared by object identity. A null current user after a known one is a
        // sign-out. Any other change counts as a sign-in and attaches the user listener.
        mAuthListener = firebaseAuth -> {
            if(firebaseAuth.getCurrentUser() != mUser) {
                if (firebaseAuth.getCurrentUser() == null) {
                    // mUser still holds the previous user at this point, so its email can be
                    // logged before it is cleared.
                    Log.d(TAG, "User " + mUser.getEmail() + " logged out");
                    mUser = null;
                    stopDatabaseListener();
                    //erase any persistent credentials in case user logs off.
                    clearDepartmentPrefs();
                } else {
                    mUser = firebaseAuth.getCurrentUser();
                    Log.d(TAG, "User " + mUser.getEmail() + " logged in");
                    startDatabaseListener();
                }
            }
        };
        // Each snapshot is the whole settings node. Every group is either copied in full or
        // removed, so a group deleted remotely disappears locally as well.
        mDeptDataListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot deptSnapshot) {
                // Retrieve preferences from Firebase and set them locally

                Log.d(TAG, "Department settings update");

                // If the group exists but one of its children is missing, getValue returns null
                // and that null is what gets stored.
                if (deptSnapshot.child("twilio").exists()) {
                    Log.d(TAG, "Updating twilio settings");
                    mPreferencesEditor.putString("pref_key_twilio_accountid",
                            deptSnapshot.child("twilio/accountID").getValue(String.class));
                    mPreferencesEditor.putString("pref_key_twilio_number",
                            deptSnapshot.child("twilio/number").getValue(String.class));
                    mPreferencesEditor.putString("pref_key_twilio_token",
                            deptSnapshot.child("twilio/token").getValue(String.class));
                } else {
                    Log.d(TAG, "Removing twilio settings");
                    mPreferencesEditor.remove("pref_key_twilio_accountid");
                    mPreferencesEditor.remove("pref_key_twilio_number");
                    mPreferencesEditor.remove("pref_key_twilio_token");
                }

                if (deptSnapshot.child("sprint").exists()) {
                    Log.d(TAG, "Updating sprint settings");
                    mPreferencesEditor.putString("pref_key_sprint_username",
                            deptSnapshot.child("sprint/username").getValue(String.class));
                    mPreferencesEditor.putString("pref_key_sprint_password",
                            deptSnapshot.child("sprint/password").getValue(String.class));
                } else {
                    Log.d(TAG, "Removing sprint settings");
                    mPreferencesEditor.remove("pref_key_sprint_username");
                    mPreferencesEditor.remove("pref_key_sprint_password");
                }

                if (deptSnapshot.child("datagate").exists()) {
                    Log.d(TAG, "Updating datagate settings");
                    mPreferencesEditor.putString("pref_key_datagate_address",
                            deptSnapshot.child("datagate/address").getValue(String.class));
                    mPreferencesEditor.putString("pref_key_datagate_port",
                            deptSnapshot.child("datagate/port").getValue(String.class));
                } else {
                    Log.d(TAG, "Removing datagate settings");
                    mPreferencesEditor.remove("pref_key_datagate_address");
                    mPreferencesEditor.remove("pref_key_datagate_port");
                }

                if (deptSnapshot.child("smsRecipients").exists()) {
                    Log.d(TAG, "Updating SMS Recipients from firebase list");
                    // A TreeSet sorts the recipients and collapses duplicate entries before they
                    // are stored as one string set.
                    Set<String> sms_recipients  = new TreeSet<>();
                    for (DataSnapshot child: deptSnapshot.child("smsRecipients").getChildren()) {
                        sms_recipients.add(child.getValue(String.class));
                    }
                    mPreferencesEditor.putStringSet("pref_key_firebase_sms_list", sms_recipients);
                } else {
                    Log.d(TAG, "Removing SMS Recipients from firebase list");
                    mPreferencesEditor.remove("pref_key_firebase_sms_list");
                }

                if (deptSnapshot.child("voiceNumber").exists()) {
                    Log.d(TAG, "Updating Voice Call number: " + deptSnapshot.child("voiceNumber").getValue(String.class));
                    mPreferencesEditor.putString("pref_key_voice_number",
                            deptSnapshot.child("voiceNumber").getValue(String.class));
                } else {
                    Log.d(TAG, "Removing Voice Call number");
                    mPreferencesEditor.remove("pref_key_voice_number");
                }

                // A single apply commits every group's edits together, asynchronously.
                mPreferencesEditor.apply();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "Database settings listener cancelled");
            }
        };

        // Handles each change to /users/<uid>. It writes the join name, department and uid, then
        // either subscribes to a new department, posts the pending-access notification, or forgets
        // the uid.
        mUserDataListener  = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot userSnapshot) {
                // Losing the department uid while subscribed undoes the subscription and removes
                // every mirrored key, the join values included. With no subscription this branch
                // is skipped, and the null uid is written below like any other value.
                if (!userSnapshot.child("department/uid").exists() && mDeptRef != null) {
                    mDeptRef.removeEventListener(mDeptDataListener);
                    mDeptRef = null;
                    mDeptUid = null;
                    clearDepartmentPrefs();
                    return;
                }

                String name = userSnapshot.child("name").getValue(String.class);
                String deptName = userSnapshot.child("department/name").getValue(String.class);
                String deptUid = userSnapshot.child("department/uid").getValue(String.class);

                Log.d(TAG, "onDataChange: Setting preferences for name: " + name + ", deptName: " + deptName + ", deptUid: " + deptUid);

                // Can set user creds every time, even if same
                mPreferencesEditor.putString("pref_key_aid_service_join_name", name);
                mPreferencesEditor.putString("pref_key_aid_service_join_department", deptName);
                mPreferencesEditor.putString("pref_key_aid_service_join_uid", deptUid);
                mPreferencesEditor.apply();

                // A uid that differs from the stored one moves the listener over, e.g. from
                // department "A" to "/B/settings". Receiving the same uid again falls through
                // every branch and changes nothing.
                if (deptUid != null && !deptUid.equals(mDeptUid)) {
                    Log.d(TAG, "New department:" + deptUid);

                    // Store new dept UID
                    mDeptUid = deptUid;

                    // Stop listening to the department left behind
                    if (mDeptRef != null) {
                        mDeptRef.removeEventListener(mDeptDataListener);
                    }

                    // Get reference to the department settings
                    mDeptRef = mDatabase.getReference("/" + mDeptUid + "/settings");
                    if (mDeptRef == null) {
                        Log.e(TAG, "Can't get reference to dept /" + mDeptUid + "/settings in database");
                    } else {
                        Log.d(TAG, "Listening for changes on " + mDeptRef.getKey());

                        // Set up listener for department settings
                        mDeptRef.addValueEventListener(mDeptDataListener);
                    }

                    // Delete any notification
                    if (mBuilder != null) {
                        // Access has been granted, so the pending notification is withdrawn and
                        // mBuilder is reset, which lets it be posted again later.
                        mNotificationManager.cancel(DEPARTMENT_NOTIFICATION_ID);
                        mBuilder = null;
                    }
                } else if (deptUid == null && mBuilder == null && deptName != null && !deptName.isEmpty()) {
                    Log.d(TAG, "Building notification for department access.");

                    mDeptUid = null;
                    mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                    Intent notificationIntent = new Intent(mContext, MainActivity.class);
                    // Tapping the notification opens MainActivity.
                    PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
                    mBuilder = new NotificationCompat.Builder(mContext, ConnectionService.FOREGROUND_CHANNEL_ID)
                            .setSmallIcon(R.mipmap.vest_launcher)
                            .setOnlyAlertOnce(true)
                            .setContentTitle(mContext.getString(R.string.notification_title))
                            .setContentText("Waiting on administrators to grant department access.")
                            .setContentIntent(contentIntent);
                    // The notification is made ongoing while the connection-service preference is
                    // on, which is its default.
                    if (sharedPreferences.getBoolean("pref_key_connection_service_enabled", true))
                        mBuilder.setOngoing(true);
                    mNotificationManager.notify(DEPARTMENT_NOTIFICATION_ID, mBuilder.build());
                } else if (deptUid == null) {
                    mDeptUid = null;
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "User data listener cancelled: " + databaseError.getMessage());
            }
        };
    }

    /**
     * Registering the auth listener is all that starting takes; Firebase calls it right away with
     * the current sign-in state.
     */
    public void start() {
        mAuth.addAuthStateListener(mAuthListener);
    }

    /**
     * Database listeners are removed before the auth listener. Mirrored preferences are kept. The
     * user is forgotten, so a later start() attaches the listeners again for the same user.
     */
    public void stop() {
        stopDatabaseListener();
        mAuth.removeAuthStateListener(mAuthListener);
        mUser = null;
    }

    /**
     * Does nothing without a signed-in user. Otherwise it listens to that user's record, whose
     * handler then drives the department subscription.
     */
    private void startDatabaseListener() {
        if (mUser == null) return;
        mUserRef = mDatabase.getReference("/users/" + mUser.getUid());
        if (mUserRef == null) {
            Log.e(TAG, "Can't get reference to /users/" + mUser.getUid() + " in database");
        } else {
            Log.d(TAG, "Start User database listener.");
            mUserRef.addValueEventListener(mUserDataListener);
        }
    }

    private void stopDatabaseListener() {
        if (mUserRef != null) {
            mUserRef.removeEventListener(mUserDataListener);
        }
        if (mDeptRef != null) {
            mDeptRef.removeEventListener(mDeptDataListener);
        }
        // References are nulled so a later stop or user-data callback does not detach the same
        // listener twice. The department uid goes too, so the next start subscribes to it again.
        mUserRef = null;
        mDeptRef = null;
        mDeptUid = null;
    }

    /**
     * Removes every key the two listeners write, both the department settings and the join name,
     * department and uid, in one apply.
     */
    private void clearDepartmentPrefs() {
        // clear out persistence
        mPreferencesEditor.remove("pref_key_twilio_accountid");
        mPreferencesEditor.remove("pref_key_twilio_number");
        mPreferencesEditor.remove("pref_key_twilio_token");

        mPreferencesEditor.remove("pref_key_sprint_username");
        mPreferencesEditor.remove("pref_key_sprint_password");

        mPreferencesEditor.remove("pref_key_datagate_address");
        mPreferencesEditor.remove("pref_key_datagate_port");

        mPreferencesEditor.remove("pref_key_firebase_sms_list");
        mPreferencesEditor.remove("pref_key_voice_number");

        mPreferencesEditor.remove("pref_key_aid_service_join_name");
        mPreferencesEditor.remove("pref_key_aid_service_join_department");
        mPreferencesEditor.remove("pref_key_aid_service_join_uid");
        mPreferencesEditor.apply();
    }
}
