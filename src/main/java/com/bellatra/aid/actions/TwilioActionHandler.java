/*
 * Sends each alert text to every saved SMS number through the Twilio REST messages endpoint,
 * posting one request per recipient. The callbacks build the injury, location or heart rate text
 * and hand it to sendMessage. sendMessage reads the account id, sending number and auth token from
 * the shared preferences and does nothing unless all three are set. Each recipient is normalised
 * to E.164, and then a Volley request with basic authentication and form parameters is queued;
 * replies and errors are only logged.
 */
package com.bellatra.aid.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bellatra.aid.AIDDevice;
import com.bellatra.aid.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TwilioActionHandler extends DeviceActionHandler {
    private static final String TAG = "TwilioActionHandler";

    /**
     * Shared by every request this handler queues; Volley sends them on its own threads, so
     * sendMessage does not wait for replies.
     */
    private RequestQueue mQueue;

    public TwilioActionHandler(Context context, SharedPreferences sharedPreferences) {
        super(context, sharedPreferences);

        mQueue = Volley.newRequestQueue(context);
    }

    @Override
    public void onDeviceInjury(AIDDevice front, AIDDevice back, Location location) {
        // Send the message!
        sendMessage(injuryText(front, back, location));
    }

    @Override
    public void onUpdateLocation(Location location) {
        String messageText = mContext.getString(R.string.sms_update_text);
        // The location is read directly, so this callback needs a non-null location.
        messageText += mContext.getString(R.string.sms_url, location.getLatitude(), location.getLongitude());

        // Send the message!
        sendMessage(messageText);
    }

    @Override
    public void onUpdateHeartrate(int heartrate) {
        String aidUserName = mSharedPreferences.getString("pref_key_name", "");
        String messageText = mContext.getString(R.string.sms_text_hrm, aidUserName, heartrate);

        // Send the message!
        sendMessage(messageText);
    }

    private void sendMessage(final String body) {
        final String accountId = mSharedPreferences.getString("pref_key_twilio_accountid", null);
        final String number = mSharedPreferences.getString("pref_key_twilio_number", null);
        final String token = mSharedPreferences.getString("pref_key_twilio_token", null);

        if(accountId == null || number == null || token == null){
            // The twilio credentials are not set. We can't post to the twilio servers
            return;
        }

        Log.d(TAG, "Will send messages using twilio account");

        Uri.Builder uriBuilder = new Uri.Builder();
        // The account id becomes the path segment between Accounts and Messages, and appendPath
        // encodes it; the dated API segment is fixed.
        uriBuilder.scheme("https")
            .authority("api.twilio.com")
            .appendPath("2010-04-01")
            .appendPath("Accounts")
            .appendPath(accountId)
            .appendPath("Messages");

        final String serverURL = uriBuilder.build().toString();

        Set<String> sendSmsTo = getSmsSet();
        if(sendSmsTo != null){
            for (String recipient : sendSmsTo) {
                if (!recipient.isEmpty()) {
                    // Format the number for Twilio. Ex +18885551234
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    String numberE164 = recipient;
                    try {
                        // Numbers without a leading '+' are read in the device locale's country,
                        // so with a US locale "(888) 555-1234" becomes "+18885551234".
                        PhoneNumber parsedNumber = phoneUtil.parse(recipient, Locale.getDefault().getCountry());
                        numberE164 = phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                    } catch (NumberParseException e){
                        Log.e(TAG, "Not a valid phone number: " + recipient);
                        // An unparseable recipient is logged and skipped, and the remaining
                        // recipients are still sent.
                        continue;
                    }

                    Log.d(TAG, "Sending Twilio SMS Text to " + numberE164);

                    // numberE164 is reassigned above, so the anonymous request class needs this
                    // final copy in order to capture it.
                    final String finalNumber = numberE164;
                    StringRequest request = new StringRequest(Request.Method.POST, serverURL, response -> Log.d(TAG, "Twilio Post Response: " + response),
                            error -> Log.e(TAG, "Twilio Post Response error: " + error.getMessage())) {

                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String,String> headers = new HashMap<>();
                            final String basicAuthHeader = accountId + ":" + token;

                            // Basic auth is the account id and token joined by a colon and Base64
                            // encoded; NO_WRAP keeps the value on a single header line.
                            headers.put("Authorization", "Basic " + Base64.encodeToString(basicAuthHeader.getBytes(), Base64.NO_WRAP));
                            return headers;
                        }

                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            // Volley form-encodes these parameters into the POST body; From is the
                            // configured sending number, used as stored without the E.164
                            // formatting the recipient gets.
                            Map<String,String> params = new HashMap<>();
                            params.put("From", number);
                            params.put("To", finalNumber);
                            params.put("Body", body);
                            return params;
                        }
                    };

                    mQueue.add(request);
                }
            }
        }
    }
}
