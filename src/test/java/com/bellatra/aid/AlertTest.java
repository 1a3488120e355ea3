/*
 * Connects simulated front and back units through the harness, has them notify battery, injury and
 * log characteristics, and checks what reaches each channel: status notification 101, injury
 * notification 102, SMS through Robolectric's SmsManager shadow, Volley requests taken from the
 * handlers, a local HTTP server and broadcasts. As the asserts show, an injury byte of 1 names a
 * unit's upper panel, 2 its lower panel and 3 both.
 */
package com.bellatra.aid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.internal.telephony.ISms;
import com.bellatra.aid.actions.DeviceActionHandler;
import com.bellatra.aid.actions.SmsActionHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Jobs 6 to 10: what the units report reaches the notification and every alert channel. */
public class AlertTest extends AppHarness {
    /**
     * Each test connects or configures these two units by address and name.
     */
    final Unit front = new Unit("AA:00:00:00:00:01", "Front-1");
    final Unit back = new Unit("AA:00:00:00:00:02", "Back-2");

    @Before
    public void noSmsYet() {
        // The phone's SMS service, which splits a long text.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        // Clears what an earlier send left in the shadow, so a later null means this test sent
        // nothing.
        sms().clearLastSentTextMessageParams();
        sms().clearLastSentMultipartTextMessageParams();
    }

    ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    /** The last text sent in parts, joined again. */
    String texted() {
        ShadowSmsManager.TextMultipartParams sent = sms().getLastSentMultipartTextMessageParams();
        // Null where nothing was sent in parts since the last clear.
        return sent == null ? null : String.join("", sent.getParts());
    }

    Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    String statusText() {
        // Throws where no notification 101 is posted, which fails the test.
        return shadowOf(notification(101)).getContentText().toString();
    }

    /** The requests the handlers of that class hand to Volley, which sends none of them here. */
    List<Request<?>> requestsOf(ConnectionService connection, Class<?> handlerClass) throws Exception {
        List<Request<?>> requests = new ArrayList<>();
        // Must run before the injury: only requests queued after the listener is added are
        // recorded.
        for (DeviceActionHandler handler : connection.mActionHandlers) {
            if (handlerClass.isInstance(handler)) {
                // getDeclaredField looks only at the class itself, so the handler class must
                // declare mQueue.
                Field field = handlerClass.getDeclaredField("mQueue");
                field.setAccessible(true);
                RequestQueue queue = (RequestQueue) field.get(handler);
                // Stopping the queue keeps its dispatchers from sending, while adding to it still
                // fires REQUEST_QUEUED.
                queue.stop();
                queue.addRequestEventListener((request, event) -> {
                    if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) requests.add(request);
                });
            }
        }
        return requests;
    }

    void recipients(String... numbers) {
        // Sets the name used in the texts and the local recipient list; commit writes at once.
        prefs.edit().putString("pref_key_name", "Alex").putStringSet("pref_key_sms_list", Set.of(numbers)).commit();
    }

    @Test
    public void lowBatteryShowsInTheNotification() {
        connect(front, back);
        front.notify(AIDCallback.BATTERY_CHAR, new byte[] {10});
        // A battery value of 10 puts the alert in the status text and 11 restores the connected
        // text, so the alert fires at 10 and not at 11.
        assertEquals(app.getString(R.string.battery_alert, "10", "90"), statusText());
        front.notify(AIDCallback.BATTERY_CHAR, new byte[] {11});
        assertEquals(app.getString(R.string.connected_status), statusText());
    }

    @Test
    public void injuryTextsCallsAndNotifiesUntilCancelled() {
        recipients("+1 202 555 0100");
        prefs.edit().putString("pref_key_voice_number", "2025550199").commit();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        connect(front, back);

        back.notify(AIDCallback.AID_INJURY_CHAR, new byte[] {2});
        String text = "Alex may be injured (lower back). Location unknown.";
        // The spaced, plus-prefixed recipient is texted as digits only, and the injury goes out as
        // a multipart text.
        assertEquals("12025550100", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(text, texted());
        // The call is the next activity started, since CALL_PHONE was granted above.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:2025550199", call.getDataString());
        assertEquals(text, shadowOf(notification(102)).getContentText());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> ConnectionService.EVENT_INJURY.equals(i.getAction()) && i.getBooleanExtra("back-lower", false)));

        // Still injured: no second alert; back to 0: the notification goes.
        sms().clearLastSentMultipartTextMessageParams();
        // Resending the same value sends no second text.
        back.notify(AIDCallback.AID_INJURY_CHAR, new byte[] {2});
        assertNull(texted());
        back.notify(AIDCallback.AID_INJURY_CHAR, new byte[] {0});
        assertNull(notification(102));
    }

    @Test
    public void onlyARisingInjuryAlertsAgainAndAFallIsOnlyReported() {
        recipients("2025550100");
        connect(front, back);
        front.notify(AIDCallback.AID_INJURY_CHAR, new byte[] {1});
        sms().clearLastSentMultipartTextMessageParams();
        // Going from 1 to 3 adds the lower front panel, a rise, so both front panels are texted.
        front.notify(AIDCallback.AID_INJURY_CHAR, new byte[] {3});
        assertTrue(texted().contains("(upper front, lower front)"));

        sms().clearLastSentMultipartTextMessageParams();
        shadowOf(app).clearBroadcastIntents();
        // Going from 3 to 2 drops a panel: no text, a broadcast with front-upper false, and
        // notification 102 stays.
        front.notify(AIDCallback.AID_INJURY_CHAR, new byte[] {2});
        assertNull(texted());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> ConnectionService.EVENT_INJURY.equals(i.getAction()) && !i.getBooleanExtra("front-upper", true)));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(102) != null);
    }

    @Test
    public void injuryGoesThroughTwilioAndSprintInsteadOfSms() throws Exception {
        recipients("+1 202 555 0100", "+1 202 555 0101");
        prefs.edit()
                .putString("pref_key_twilio_accountid", "AC1").putString("pref_key_twilio_number", "+12025550000")
                .putString("pref_key_twilio_token", "secret")
                .putString("pref_key_sprint_username", "user").putString("pref_key_sprint_password", "pass")
                .commit();
        ConnectionService connection = connect(front, back);
        List<Request<?>> twilio = requestsOf(connection, com.bellatra.aid.actions.TwilioActionHandler.class);
        List<Request<?>> sprint = requestsOf(connection, com.bellatra.aid.actions.SprintActionHandler.class);

        front.notify(AIDCallback.AID_INJURY_CHAR, new byte[] {1});
        // With these services configured no SMS goes out; the injury leaves as requests instead.
        assertNull(texted());
        // Two requests for two recipients, one To each, form-encoded so + becomes %2B and spaces
        // become +.
        assertEquals(2, twilio.size());
        assertEquals("https://api.twilio.com/2010-04-01/Accounts/AC1/Messages", twilio.get(0).getUrl());
        String body = new String(twilio.get(0).getBody()) + new String(twilio.get(1).getBody());
        assertTrue(body, body.contains("To=%2B12025550100") && body.contains("To=%2B12025550101")
                && body.contains("From=%2B12025550000"));
        assertTrue(body, body.contains("Body=Alex+may+be+injured+%28upper+front%29"));
        // A single request lists both recipients in its XML.
        assertEquals(1, sprint.size());
        String xml = new String(sprint.get(0).getBody());
        assertTrue(xml, xml.contains("<DEVICE_VALUE>+12025550100</DEVICE_VALUE>")
                && xml.contains("<DEVICE_VALUE>+12025550101</DEVICE_VALUE>") && xml.contains("<USER_NAME>user</USER_NAME>"));
    }

    @Test
    public void injuryReachesTheDatagateServer() throws Exception {
        BlockingQueue<String> received = new ArrayBlockingQueue<>(4);
        // Port 0 lets the system pick a free port, which is then stored as the datagate port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            prefs.edit().putString("pref_key_name", "Alex").putString("pref_key_datagate_address", "127.0.0.1")
                    .putString("pref_key_datagate_port", String.valueOf(server.getAddress().getPort())).commit();
            connect(front, back);
            front.notify(AIDCallback.AID_INJURY_CHAR, new byte[] {3});
            // Volley sends from its own threads, so the server's record is awaited for up to ten
            // seconds rather than read at once.
            assertEquals("POST Alex may be injured (upper front, lower front). Location unknown.",
                    received.poll(10, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally frees the port even where an assert fails.
            server.stop(0);
        }
    }

    @Test
    public void locationFollowsTheInjury() {
        recipients("2025550100");
        ConnectionService connection = connect(front, back);
        // Cleared before the location client connects: no updates are waiting.
        front.notify(AIDCallback.AID_INJURY_CHAR, new byte[] {1});
        front.notify(AIDCallback.AID_INJURY_CHAR, new byte[] {0});
        // An injury cleared before the location client connects leaves no location pending.
        assertFalse(connection.mLocationPending);
        front.notify(AIDCallback.AID_INJURY_CHAR, new byte[] {1});
        // The second injury is still set when the client connects, and afterwards nothing stays
        // pending.
        connection.onConnected(null);
        assertFalse(connection.mLocationPending);

        connection.onLocationChanged(location(47.0, 8.0, 5));
        String update = app.getString(R.string.sms_update_text) + app.getString(R.string.sms_url, 47.0, 8.0);
        // The location after that goes out as a single-part text: the update line followed by the
        // map link.
        assertEquals(update, sms().getLastSentTextMessageParams().getText());
    }

    @Test
    public void aLongInjuryTextIsSentInParts() {
        recipients("2025550100");
        prefs.edit().putString("pref_key_name", "Alexandra Example-Longname, Engine 12").commit();
        ConnectionService connection = connect(front, back);
        front.notify(AIDCallback.AID_INJURY_CHAR, new byte[] {3});
        // Both units report both panels, so the text lists four panel names.
        back.notify(AIDCallback.AID_INJURY_CHAR, new byte[] {3});
        // With the location client connected, the text also carries the map link.
        for (DeviceActionHandler handler : connection.mActionHandlers) {
            if (handler instanceof SmsActionHandler) {
                handler.onDeviceInjury(connection.mFrontDevice, connection.mBackDevice, location(47.37688713, 8.54169415, 5));
            }
        }
        // The long name, four panels and link overflow one SMS, so two parts are sent, the link at
        // the end.
        assertEquals(2, sms().getLastSentMultipartTextMessageParams().getParts().size());
        assertTrue(texted().endsWith("?q=47.37688713,8.54169415"));
    }

    @Test
    public void locationRuleNeedsAccuracyAndDistance() {
        recipients("2025550100");
        ConnectionService connection = connect(front, back);
        // A fix with an accuracy of 101 m sends nothing.
        connection.onLocationChanged(location(47.0, 8.0, 101));
        assertNull(sms().getLastSentTextMessageParams());
        connection.onLocationChanged(location(47.0, 8.0, 50));
        // Cleared after the 50 m fix so the next asserts see only later sends.
        sms().clearLastSentTextMessageParams();
        // About 33 m away: within the accuracy of 50 m, then beyond the 10 m floor.
        connection.onLocationChanged(location(47.0003, 8.0, 50));
        assertNull(sms().getLastSentTextMessageParams());
        connection.onLocationChanged(location(47.0003, 8.0, 5));
        assertTrue(sms().getLastSentTextMessageParams().getText().contains("47.0003"));
    }

    static Location location(double latitude, double longitude, float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void falsePositiveMarksThePanelToReplace() {
        connect(front, back);
        front.notify(AIDCallback.AID_LOG_CHAR, "3 fp 12/40".getBytes());
        // The front's log line marks the front as bad.
        assertEquals(app.getString(R.string.front_bad), statusText());
        back.notify(AIDCallback.AID_LOG_CHAR, "3 fp 12/40 more".getBytes());
        // The back's line with words after the numbers leaves the status unchanged; only its next
        // line, "4 fp 1/2", marks both as bad.
        assertEquals(app.getString(R.string.front_bad), statusText());
        back.notify(AIDCallback.AID_LOG_CHAR, "4 fp 1/2".getBytes());
        assertEquals(app.getString(R.string.both_bad), statusText());
    }

    @Test
    public void heartRateFromAnotherAppIsSentOn() {
        recipients("2025550100");
        // The heart rate arrives as a start intent carrying the heartrate extra, and the texted
        // line uses the stored name.
        startService(new Intent(ConnectionService.ACTION_HEARTRATE).putExtra("heartrate", 72));
        assertEquals("Alex: heart rate 72 bpm", texted());
    }
}
