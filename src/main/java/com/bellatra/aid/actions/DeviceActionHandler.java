package com.bellatra.aid.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.bellatra.aid.AIDDevice;
import com.bellatra.aid.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Base of every action ConnectionService runs on device events. Each event does nothing unless a
 * handler overrides it.
 */
public abstract class DeviceActionHandler {
    protected Context mContext;
    protected SharedPreferences mSharedPreferences;

    public DeviceActionHandler(Context context, SharedPreferences sharedPreferences) {
        mContext = context;
        mSharedPreferences = sharedPreferences;
    }

    public void onDevicesConnected() {}

    public void onDevicesDisconnected() {}

    public void onDeviceBattery(int front, int back) {}

    public void onDeviceInjury(AIDDevice front, AIDDevice back, Location location) {}

    public void onCancelInjury() {}

    public void onUpdateLocation(Location location) {}

    public void onUpdateHeartrate(int heartrate) {}

    public void onFalsePositive(AIDDevice front, AIDDevice back) {}

    /**
     * The department's recipients where FirebasePreferenceListener stored them, else the person's
     * own list; null where neither is stored.
     */
    protected Set<String> getSmsSet() {
        Set<String> departmentSet = mSharedPreferences.getStringSet("pref_key_firebase_sms_list", null);
        return departmentSet != null ? departmentSet : mSharedPreferences.getStringSet("pref_key_sms_list", null);
    }

    /** The injured panels by name, for example "upper front, lower back". */
    protected String injuredList(AIDDevice front, AIDDevice back) {
        return injuredList(mContext, front.getUpperInjury(), front.getLowerInjury(),
                back.getUpperInjury(), back.getLowerInjury());
    }

    public static String injuredList(Context context, boolean frontUpper, boolean frontLower,
                                     boolean backUpper, boolean backLower) {
        List<String> panels = new ArrayList<>();
        if (frontUpper) panels.add(context.getString(R.string.upper_front));
        if (frontLower) panels.add(context.getString(R.string.lower_front));
        if (backUpper) panels.add(context.getString(R.string.upper_back));
        if (backLower) panels.add(context.getString(R.string.lower_back));
        return TextUtils.join(", ", panels);
    }

    /** The injury text the SMS handlers send: who, which panels, and where, if known. */
    protected String injuryText(AIDDevice front, AIDDevice back, Location location) {
        String aidUserName = mSharedPreferences.getString("pref_key_name", "");
        String messageText = mContext.getString(R.string.sms_text, aidUserName, injuredList(front, back));
        if (location != null) {
            return messageText + mContext.getString(R.string.sms_url, location.getLatitude(), location.getLongitude());
        }
        return messageText + mContext.getString(R.string.location_unknown);
    }
}
