/*
 * Sends each alert text (injury, location update or heart rate) to every saved SMS number in one
 * XML POST to a Sprint messaging server. The three callbacks only build the text. sendMessage
 * reads the Sprint username and password from the shared preferences and writes one XML document
 * holding the credentials, the text and a device entry for each recipient. It then queues that
 * document on a Volley request queue owned by this handler. Nothing is sent when either credential
 * or the number set is missing, and the server's reply or error is only logged.
 */
package com.bellatra.aid.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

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

import java.io.IOException;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

public class SprintActionHandler extends DeviceActionHandler {
    private static final String TAG = "SprintActionHandler";

    /**
     * Created once per handler; Volley runs the POST off the calling thread, so sendMessage
     * returns before the server answers.
     */
    private RequestQueue mQueue;

    public SprintActionHandler(Context context, SharedPreferences sharedPreferences) {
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
        // The text is the fixed update text followed by the map link resource filled with latitude
        // then longitude; the location is read directly, so it must not be null.
        String messageText = mContext.getString(R.string.sms_update_text);
        messageText += mContext.getString(R.string.sms_url, location.getLatitude(), location.getLongitude());

        // Send the message!
        sendMessage(messageText);
    }

    @Override
    public void onUpdateHeartrate(int heartrate) {
        // An unset name falls back to an empty string, so the heart rate text still formats.
        String aidUserName = mSharedPreferences.getString("pref_key_name", "");
        String messageText = mContext.getString(R.string.sms_text_hrm, aidUserName, heartrate);

        // Send the message!
        sendMessage(messageText);
    }

    private void sendMessage(final String sendMessage) {
        final String username = mSharedPreferences.getString("pref_key_sprint_username", null);
        final String password = mSharedPreferences.getString("pref_key_sprint_password", null);

        // Only a missing key stops the send here; an empty stored string passes this check and is
        // written into the XML as it is.
        if(username == null || password == null){
            // The sprint credentials are not set. We can't post to the sprint emergency server.
            return;
        }

        Log.d(TAG, "Will send messages using sprint account");

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https")
                .authority("emg.sprint.com")
                .appendPath("partners")
                .appendPath("xmlMessage.jsp");

        final String serverURL = uriBuilder.build().toString();

        // Build the xml message body by hand.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", false);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            serializer.startTag("", "TELEMESSAGE"); // Root
            serializer.startTag("", "TELEMESSAGE_CONTENT"); // Message section for both sides

            serializer.startTag("", "MESSAGE"); // Begin message section
            serializer.startTag("", "MESSAGE_INFORMATION"); // Message info section
            serializer.startTag("", "SUBJECT"); // Subject section. There is no subject, so end tag.
            serializer.text("");
            serializer.endTag("", "SUBJECT"); // End Subject section
            serializer.endTag("", "MESSAGE_INFORMATION"); // End message info section

            // Begin CIML hierarchy
            serializer.startTag("", "USER_FROM"); // Begin from section
            serializer.startTag("", "CIML"); // Begin CIML section
            serializer.startTag("", "NAML"); // Begin NAML section
            serializer.startTag("", "LOGIN_DETAILS"); // Begin LOGIN_DETAILS section

            serializer.startTag("", "USER_NAME"); // No arguments, just the text.
            // serializer.text escapes markup characters, so a username or password containing '<'
            // or '&' still yields a valid text node.
            serializer.text(username);
            serializer.endTag("", "USER_NAME"); // Close Username section

            serializer.startTag("", "PASSWORD"); // No arguments, just the text.
            serializer.text(password);
            serializer.endTag("", "PASSWORD"); // Close Password section

            serializer.endTag("", "LOGIN_DETAILS"); // Close LOGIN_DETAILS section
            serializer.endTag("", "NAML"); // Close NAML section
            serializer.endTag("", "CIML"); // Close CIML section
            serializer.endTag("", "USER_FROM"); // Close from section

            // Start Message content
            serializer.startTag("", "MESSAGE_CONTENT");
            serializer.startTag("", "TEXT_MESSAGE");

            serializer.startTag("", "MESSAGE_INDEX");
            serializer.text("0");
            serializer.endTag("", "MESSAGE_INDEX");

            serializer.startTag("", "TEXT");
            // The alert text is escaped the same way, so any characters in the name or message
            // keep the document well formed.
            serializer.text(sendMessage);
            serializer.endTag("", "TEXT");

            serializer.endTag("", "TEXT_MESSAGE");
            serializer.endTag("", "MESSAGE_CONTENT");
            // End Message Content

            serializer.startTag("", "USER_TO"); // Begin to section
            // USER_TO and CIML are left open here. The recipient loop below adds one
            // DEVICE_INFORMATION per number inside them, and the closing block after the loop ends
            // both, so these three steps must stay in this order.
            serializer.startTag("", "CIML"); // Begin CIML section

        } catch(IOException e){
            // Any write failure drops the whole message and nothing is queued.
            Log.e(TAG, "Error creating sprint xml message: " + e.getMessage());
            return;
        }

        Set<String> sendSmsTo = getSmsSet();
        if(sendSmsTo != null){
            for (String number : sendSmsTo) {
                if (!number.isEmpty()) {
                    // Format the number for sprint. Ex +18885551234
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    String numberE164 = number;
                    try {
                        // Numbers without a leading '+' are read in the device locale's country,
                        // so with a US locale "(888) 555-1234" becomes "+18885551234", while a
                        // number that starts with '+' keeps its own country code.
                        PhoneNumber parsedNumber = phoneUtil.parse(number, Locale.getDefault().getCountry());
                        numberE164 = phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                    } catch (NumberParseException e){
                        Log.e(TAG, "Not a valid phone number: " + number);
                        // An unparseable number is skipped and the rest still go into the same
                        // document; if every number is skipped, the message is still posted with
                        // no device entries.
                        continue;
                    }

                    Log.d(TAG, "Sending Sprint SMS Text to " + numberE164);


                    try {
                        // Write out to xml doc
                        serializer.startTag("", "DEVICE_INFORMATION");

                        serializer.startTag("", "DEVICE_TYPE");
                        // The device kind is carried as an attribute that has the same name as its
                        // element, with no text content.
                        serializer.attribute("", "DEVICE_TYPE", "SMS");
                        serializer.endTag("", "DEVICE_TYPE");

                        serializer.startTag("", "DEVICE_VALUE");
                        serializer.text(numberE164);
                        serializer.endTag("", "DEVICE_VALUE");

                        serializer.endTag("", "DEVICE_INFORMATION");
                    } catch (IOException e){
                        Log.e(TAG, "Error creating Sprint xml doc: " + e.getMessage());
                        // A failure here ends the whole send, even after earlier recipients were
                        // written, since the half-built document is never completed or queued.
                        return;
                    }
                }
            }
        } else {
            // Without a number set there are no recipients, so the partly written document is
            // dropped.
            Log.e(TAG, "No SMS numbers set");
            return;
        }

        // Finish process of writing out the xml file
        try {
            serializer.endTag("", "CIML"); // End CIML section
            serializer.endTag("", "USER_TO"); // End to section
            serializer.endTag("", "MESSAGE"); // End message section
            serializer.endTag("", "TELEMESSAGE_CONTENT"); // End message section for both sides

            serializer.startTag("", "VERSION");
            // The protocol version is written after the message content, as the last child of the
            // root.
            serializer.text("1.6");
            serializer.endTag("", "VERSION");

            serializer.endTag("", "TELEMESSAGE"); // End Root

            serializer.endDocument();
        } catch(IOException e){
            Log.e(TAG, "Error creating Sprint xml doc: " + e.getMessage());
            return;
        }

        // Send the message
        final String body = writer.toString();
        Log.d(TAG, "Sending Sprint xml message");
        // One request carries all recipients; the listeners only log, so a failed post is not
        // retried.
        StringRequest request = new StringRequest(Request.Method.POST, serverURL, response -> Log.d(TAG, "Sprint Post Response: " + response),
                error -> Log.e(TAG, "Sprint Post Response error: " + error.getMessage())){
            @Override
            public String getBodyContentType() {
                return "application/xml";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // Android's default charset is UTF-8, which matches the encoding named in the
                // declaration written by startDocument.
                return body.getBytes();
            }
        };

        mQueue.add(request);
    }
}
