/*
 * Posts the injury text under one fixed id, so a later injury replaces the earlier notification
 * and onCancelInjury removes whichever one is showing. The channel is created in the constructor
 * on Android 8.0 and later only, since earlier versions have no channels.
 */
package com.bellatra.aid.actions;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bellatra.aid.AIDDevice;
import com.bellatra.aid.R;

/**
 * Shows an injury as a notification on the phone itself, with the same text as the SMS, and
 * removes it once the injury is cancelled.
 */
public class NotificationActionHandler extends DeviceActionHandler {
    private static final String CHANNEL_ID = "AID Injury Notification";

    /**
     * notify and cancel must use this same id for the cancel to reach the posted notification.
     */
    private static final int INJURY_NOTIFICATION_ID = 102;

    private NotificationManager mNotificationManager;

    public NotificationActionHandler(Context context, SharedPreferences sharedPreferences) {
        super(context, sharedPreferences);

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance lets the notification appear over the screen; creating the channel
            // again with the same id on each construction still leaves one channel.
            mNotificationManager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Injury", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    @Override
    public void onDeviceInjury(AIDDevice front, AIDDevice back, Location location) {
        String messageText = injuryText(front, back, location);

        // BigTextStyle shows the whole text when expanded, since the content text alone is cut to
        // one line.
        mNotificationManager.notify(INJURY_NOTIFICATION_ID,
                new NotificationCompat.Builder(mContext, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.vest_launcher)
                        .setContentTitle(mContext.getString(R.string.injury_title))
                        .setContentText(messageText)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText))
                        .build());
    }

    @Override
    public void onCancelInjury() {
        // Cancelling an id with nothing posted under it does nothing.
        mNotificationManager.cancel(INJURY_NOTIFICATION_ID);
    }
}
