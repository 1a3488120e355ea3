package com.bellatra.aid.actions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.bellatra.aid.AIDDevice;

/**
 * Places a voice call to the stored voice number when an injury is detected.
 */
public class PhoneActionHandler extends DeviceActionHandler {
    private static final String TAG = "PhoneActionHandler";

    public PhoneActionHandler(Context context, SharedPreferences sharedPreferences) {
        super(context, sharedPreferences);
    }

    @Override
    public void onDeviceInjury(AIDDevice front, AIDDevice back, Location location) {
        String number = mSharedPreferences.getString("pref_key_voice_number", null);

        if (number == null || number.isEmpty()) {
            return;
        }

        // Without the permission the call would throw and stop the handlers after this one.
        if (mContext.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "No permission to call " + number);
            return;
        }

        Log.d(TAG, "Calling " + number);
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(call);
    }
}
