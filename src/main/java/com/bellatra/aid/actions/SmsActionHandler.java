package com.bellatra.aid.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.telephony.SmsManager;
import android.util.Log;

import com.bellatra.aid.AIDDevice;
import com.bellatra.aid.R;

import java.util.Set;

/**
 * Relays device events as plain SMS from the phone to every stored recipient, unless a Twilio or
 * Sprint account key is stored.
 */
public class SmsActionHandler extends DeviceActionHandler {
    private static final String TAG = "SmsActionHandler";

    public SmsActionHandler(Context context, SharedPreferences sharedPreferences) {
        super(context, sharedPreferences);
    }

    @Override
    public void onDeviceInjury(AIDDevice front, AIDDevice back, Location location) {
        // Only the presence of either key is checked, so any stored value turns off device SMS,
        // even if that service's other settings are missing.
        if(mSharedPreferences.getString("pref_key_twilio_accountid", null) != null ||
            mSharedPreferences.getString("pref_key_sprint_username", null) != null){
            // There is a string configured for Twilio or a sprint account, so don't send the default SMS messages.
            return;
        }

        // A null set means no recipients and nothing is sent. Blank entries are skipped one by
        // one.
        Set<String> sendSmsTo = getSmsSet();
        if(sendSmsTo != null){
            for (String number : sendSmsTo) {
                if (!number.isEmpty()) {
                    Log.d(TAG, "Sending SMS Text to " + number);
                    SmsManager smsManager = SmsManager.getDefault();
                    // The text is the same for every recipient but is rebuilt on each pass of the
                    // loop.
                    String messageText = injuryText(front, back, location);
                    // Every non-digit is stripped, including a leading '+'. For example "+1 (888)
                    // 555-1234" becomes "18885551234". A text too long for one SMS goes in parts.
                    // No sent or delivery intents are passed, so failures are not reported back.
                    smsManager.sendMultipartTextMessage(number.replaceAll("\\D", ""), null,
                            smsManager.divideMessage(messageText), null, null);
                }
            }
        }
    }

    @Override
    public void onUpdateLocation(Location location) {
        if(mSharedPreferences.getString("pref_key_twilio_accountid", null) != null ||
                mSharedPreferences.getString("pref_key_sprint_username", null) != null){
            // There is a string configured for Twilio or a sprint account, so don't send the default SMS messages.
            return;
        }

        Set<String> sendSmsTo = getSmsSet();
        if(sendSmsTo != null){
            for (String number : sendSmsTo) {
                if (!number.isEmpty()) {
                    Log.d(TAG, "Sending SMS Text to " + number);
                    SmsManager smsManager = SmsManager.getDefault();
                    String messageText = mContext.getString(R.string.sms_update_text);
                    messageText += mContext.getString(R.string.sms_url, location.getLatitude(), location.getLongitude());
                    smsManager.sendTextMessage(number.replaceAll("\\D", ""), null, messageText, null, null);
                }
            }
        }
    }
    @Override
    public void onUpdateHeartrate(int heartrate) {
        String aidUserName = mSharedPreferences.getString("pref_key_name", "");

        if(mSharedPreferences.getString("pref_key_twilio_accountid", null) != null ||
                mSharedPreferences.getString("pref_key_sprint_username", null) != null){
            // There is a string configured for Twilio or a sprint account, so don't send the default SMS messages.
            return;
        }

        Set<String> sendSmsTo = getSmsSet();
        if(sendSmsTo != null){
            for (String number : sendSmsTo) {
                if (!number.isEmpty()) {
                    Log.d(TAG, "Sending SMS Text to " + number);
                    SmsManager smsManager = SmsManager.getDefault();
                    String messageText = mContext.getString(R.string.sms_text_hrm, aidUserName, heartrate);
                    smsManager.sendMultipartTextMessage(number.replaceAll("\\D", ""), null,
                            smsManager.divideMessage(messageText), null, null);
                }
            }
        }
    }
}
