/*
 * Builds one text per event, the injury text or a location or heart-rate line, and sendMessage
 * posts it through a Volley queue created once in the constructor. The server's address and port
 * are read from the preferences on each send, so a change applies from the next event, and nothing
 * is sent while either is missing. Replies and errors are only logged.
 */
package com.bellatra.aid.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bellatra.aid.AIDDevice;
import com.bellatra.aid.R;

/**
 * Sends each event's text to the department's datagate server, as the body of one POST to
 * http://address:port/.
 */
public class DatagateActionHandler extends DeviceActionHandler {
    private static final String TAG = "DatagateActionHandler";

    private RequestQueue mQueue;

    public DatagateActionHandler(Context context, SharedPreferences sharedPreferences) {
        super(context, sharedPreferences);

        // One queue per handler, reused for every send; Volley runs the requests off the main
        // thread.
        mQueue = Volley.newRequestQueue(context);
    }

    @Override
    public void onDeviceInjury(AIDDevice front, AIDDevice back, Location location) {
        // The text names the injured panels and carries the map link, or the location-unknown note
        // where location is null.
        sendMessage(injuryText(front, back, location));
    }

    @Override
    public void onUpdateLocation(Location location) {
        sendMessage(mContext.getString(R.string.sms_update_text) +
                mContext.getString(R.string.sms_url, location.getLatitude(), location.getLongitude()));
    }

    @Override
    public void onUpdateHeartrate(int heartrate) {
        String aidUserName = mSharedPreferences.getString("pref_key_name", "");
        sendMessage(mContext.getString(R.string.sms_text_hrm, aidUserName, heartrate));
    }

    private void sendMessage(final String body) {
        // Read on every send, so settings mirrored from the department take effect without a new
        // handler.
        final String address = mSharedPreferences.getString("pref_key_datagate_address", null);
        final String port = mSharedPreferences.getString("pref_key_datagate_port", null);

        if (address == null || port == null) {
            // No datagate server is configured for this department.
            return;
        }

        Log.d(TAG, "Sending message to datagate server " + address + ":" + port);

        StringRequest request = new StringRequest(Request.Method.POST, "http://" + address + ":" + port + "/",
                response -> Log.d(TAG, "Datagate Post Response: " + response),
                error -> Log.e(TAG, "Datagate Post Response error: " + error.getMessage())) {
            @Override
            public String getBodyContentType() {
                return "text/plain; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // The body is the bare event text, with no form encoding or wrapping around it.
                return body.getBytes();
            }
        };

        mQueue.add(request);
    }
}
