/*
 * Tests the TimeAlarm broadcast receiver. sendAlarm broadcasts an alarm intent carrying id,
 * message, title, channel, color and sound extras, then runs the resulting work to completion.
 * While the game is in the foreground nothing is posted. Once the activity is paused and stopped,
 * one notification is posted with those values; it is keyed by the title's hash code and opens the
 * game activity.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sellerex.squad.Start;
import com.sellerex.titan.tencent.GameAppTencent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TimeAlarmTest {

    private static void sendAlarm(Context context) {
        // AsyncTask work runs inline, so any background task the receiver starts finishes before
        // the main looper idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context.sendBroadcast(new Intent(context, TimeAlarm.class)
                .putExtra(TimeAlarm.NOTIFICATION_ID, 7)
                .putExtra(TimeAlarm.NOTIFICATION_MESSAGE, "Your squad is ready")
                .putExtra(TimeAlarm.NOTIFICATION_TITLE, "Squad")
                .putExtra(TimeAlarm.NOTIFICATION_CHANNEL_ID, "events")
                .putExtra(TimeAlarm.NOTIFICATION_COLOR, 0xFF336699)
                // From Android 8 the channel owns the sound, so the .ogg URI built from this is
                // not kept on the notification; the sound branch still runs.
                .putExtra(TimeAlarm.NOTIFICATION_SOUND, "res/horn.wav"));
        // Idling the main looper delivers the broadcast and anything it posts before the
        // assertions run.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void alarmPostsNotificationOnlyWhileTheGameIsStopped() throws Exception {
        ActivityController<GameAppTencent> controller = Start.launch();
        Context context = controller.get().getApplicationContext();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        sendAlarm(context);
        // The activity is still resumed, so the alarm posts nothing.
        assertEquals(0, notifications.size());

        controller.pause().stop();
        sendAlarm(context);
        assertEquals(1, notifications.size());
        // The notification is found under "Squad".hashCode(), not under the id extra of 7.
        Notification notification = notifications.getNotification("Squad".hashCode());
        assertEquals("Squad", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your squad is ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("events", notification.getChannelId());
        assertEquals(0xFF336699, notification.color);
        // The content intent's saved intent targets the game activity class.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GameAppTencent.class.getName(), opens.getComponent().getClassName());
        // The "events" channel exists with default importance.
        assertTrue(notifications.getNotificationChannels().stream().anyMatch(c -> c.getId().equals("events")
                && ((android.app.NotificationChannel) c).getImportance() == NotificationManager.IMPORTANCE_DEFAULT));
    }
}
