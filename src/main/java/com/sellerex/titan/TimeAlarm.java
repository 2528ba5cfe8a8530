/*
 * Turns a scheduled broadcast into a system notification that opens the app's launcher activity.
 * onReceive resolves that activity class and runs CreateNotificationTask. Its worker thread reads
 * the notification fields from the intent extras, skips posting while GameApp reports a running
 * game, and otherwise calls createNotification. createNotification sets up the channel on Android
 * 8 and later, a PendingIntent back to the activity, and the icons, text, sound and color. It
 * downloads a remote large icon synchronously through downloadContent and readStream.
 */
package com.sellerex.titan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TimeAlarm extends BroadcastReceiver {

    // Constants
    public static final String DEFAULT_CHANNEL_ID = "default";
    /**
     * These are the extras keys read by the activity-class overload of handleLocalNotification; id
     * and color are read as ints and the rest as strings.
     */
    public static final String NOTIFICATION_ID = "id";
    public static final String NOTIFICATION_USER_ID = "userId";
    public static final String NOTIFICATION_CHANNEL_ID = "channelId";
    public static final String NOTIFICATION_CHANNEL_NAME = "channelName";
    public static final String NOTIFICATION_CHANNEL_DESCRIPTION = "channelDesc";
    public static final String NOTIFICATION_IMAGE_URL = "imageURL";
    public static final String NOTIFICATION_COLOR = "color";

    public static final String NOTIFICATION_MESSAGE = "msg";
    public static final String NOTIFICATION_TITLE = "title";
    public static final String NOTIFICATION_SOUND = "sound";

    private static final String ATTRIBUTE_CHANNEL_NAME = "channelName";
    private static final String ATTRIBUTE_CHANNEL_DESCRIPTION = "channelDesc";
    private static final String ATTRIBUTE_CHANNEL_ID = "channelId";
    private static final String ATTRIBUTE_IMAGE_URL = "imageURL";
    private static final String ATTRIBUTE_COLOR = "color";
    private static final String ATTRIBUTE_TITLE = "title";
    private static final String ATTRIBUTE_DATA = "data";
    private static final String ATTRIBUTE_SOUND = "sound";
    private static final String ATTRIBUTE_ID = "id";

    private static final String TAG = "TimeAlarm";


    public TimeAlarm()
    {
    }
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        Log.i(TAG, "TimeAlarm.onReceive");
        TimeAlarm.handleLocalNotification(context, intent);
    }

    public static void handleLocalNotification(Context context, Intent intent){

        try {
            String packageName = context.getPackageName();
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // If the package has no launch intent, the resulting null dereference is caught below
            // and only logged, so no notification is posted.
            String className = launchIntent.getComponent().getClassName();

            // Running through CreateNotificationTask keeps the blocking image download inside
            // createNotification off the receiver's thread.
            CreateNotificationTask createNotificationTask = new CreateNotificationTask(context, intent, Class.forName(className));
            createNotificationTask.execute();
        }
        catch(Exception exception)
        {
            Log.e(TAG, "TimeAlarm.handleLocalNotification() failed", exception);
        }

    }

    /**
     * Blocks on the network through createNotification, so the single-argument path calls it from
     * CreateNotificationTask.
     */
    public static void handleLocalNotification(Context context, Intent intent, Class<?> activityClass)
    {
        Bundle bundle = intent.getExtras();

        // An intent without extras is ignored entirely, including the cancel call at the end.
        if(bundle != null)
        {
            String title;
            String message;
            String sound;
            String userId;
            String imageUrl;
            String channelId;
            String channelName;
            String channelDescription;

            int color;

            int notificationId = bundle.getInt(NOTIFICATION_ID);

            title= bundle.containsKey(NOTIFICATION_TITLE) ? bundle.getString(NOTIFICATION_TITLE) : null;
            message = bundle.getString(NOTIFICATION_MESSAGE);
            sound = bundle.getString(NOTIFICATION_SOUND);
            userId = bundle.getString(NOTIFICATION_USER_ID);
            imageUrl = bundle.getString(NOTIFICATION_IMAGE_URL);
            channelId = bundle.getString(NOTIFICATION_CHANNEL_ID);
            channelName = bundle.getString(NOTIFICATION_CHANNEL_NAME);
            channelDescription = bundle.getString(NOTIFICATION_CHANNEL_DESCRIPTION);

            color = bundle.getInt(NOTIFICATION_COLOR);


            Log.i(TAG, "titan TimeAlarm.handleLocalNotification():");

            if ( message != null ) Log.i(TAG, message);

            if ( title != null ) Log.i(TAG, title);

            if (sound != null)
            {
                Log.i(TAG, sound);
            }

            if (userId != null) Log.i(TAG, userId);
            if (channelId != null) Log.i(TAG, channelId);
            if (channelName != null) Log.i(TAG, channelName);
            if (channelDescription != null) Log.i(TAG, channelDescription);

            // Look if the game isn't running already
            if (GameApp.getInstance() != null && (!GameApp.getInstance().isStopped() )) {
                Log.i(TAG, "TimeAlarm.handleLocalNotification() ignoring notification because game is running");
            } else {
                createNotification(context, message, title, sound, userId, imageUrl, channelId, channelName, channelDescription, color, activityClass, null);
            }

            // Runs with the id whether the notification was shown or dropped. An absent id is read
            // as 0.
            GameApp.cancelNotification(notificationId);
        }
    }

    private static byte[] downloadContent(String urlStr) throws IOException {
        InputStream inputStream = null;

        try {
            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Connect and read each time out after 5000 ms with an IOException, which
            // createNotification handles by falling back to the ic_icon drawable.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.getDoInput();
            connection.connect();
            inputStream = connection.getInputStream();
            return readStream(inputStream);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    private static byte[] readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int bytesRead;
        // Reads 16 KB chunks until read returns -1, so the whole body is held in memory. An empty
        // body yields a zero-length array.
        byte[] buffer = new byte[16384];

        while ((bytesRead = stream.read(buffer, 0, buffer.length)) != -1) {
            bos.write(buffer, 0, bytesRead);
        }
        bos.flush();

        return bos.toByteArray();
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // getIdentifier returns 0 when no string named app_name exists. The manifest label
        // resource is used next, and failing that the non-localized label.
        int stringId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
        if (stringId == 0) {
            if (applicationInfo.labelRes != 0) {
                stringId = applicationInfo.labelRes;
            } else {
                return applicationInfo.nonLocalizedLabel.toString();
            }
        }
        return context.getString(stringId);
    }

    public static void createNotification(Context context, String msg, String title, String sound, String userId, String imageUrl, String channelId, String channelName, String channelDescription, int color, Class<?> activityClass, Service service)
    {
        Log.i(TAG, "TimeAlarm.createNotification()");

        int icon;
        NotificationManager notificationManager;
        Resources resources;
        ApplicationInfo appInfo;
        String packageName;
        String  text;

        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if ( notificationManager == null ) return;

        appInfo = context.getApplicationInfo();
        packageName = context.getPackageName();
        resources = context.getResources();
        text = getApplicationName( context );
        // A null title becomes empty so the request code selection below can call isEmpty on it.
        if(title == null) title = "";

        icon = appInfo.icon;
        Intent intent = new Intent(context, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);


        // The request code doubles as the notification id passed to notify, and is picked from
        // userId, then title, then message. Example: userId "42" gives 52*31 + 50 = 1662, so a
        // later notification with the same userId replaces this one. With none of the three set,
        // the code stays 0.
        int requestCode = 0;

        if(userId != null && (!userId.isEmpty()))
        {

            intent.putExtra(NOTIFICATION_USER_ID, userId);
            requestCode = userId.hashCode();

            Log.i(TAG, userId);
        }
        else if ( !title.isEmpty() )
        {
            requestCode = title.hashCode();
        }
        else if ( msg != null )
        {
            requestCode = msg.hashCode();
        }



        // A missing channel id falls back to "default", since the builder and the channel below
        // both need one.
        if(channelId == null || channelId.isEmpty())
        {
            channelId = TimeAlarm.DEFAULT_CHANNEL_ID;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel display name is the supplied channelName, else the app name, else the
            // system "untitled" string.
            if (channelName != null && !channelName.isEmpty()) {
                text = channelName;
            } else if (text == null) {
                text = context.getString(android.R.string.untitled);
            }

            // Default importance, so the channel plays a sound; low importance is silent.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel ch = new NotificationChannel(channelId, text, importance);

            if (channelDescription != null) {

                ch.setDescription(channelDescription);
            }
            notificationManager.createNotificationChannel(ch);
        }

        // FLAG_IMMUTABLE keeps the intent and its userId extra fixed inside the PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

        // appInfo.icon is the initial small icon, replaced below when the package has an
        // ic_notification drawable. Every notification is grouped under the package name and
        // cancels itself when tapped.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentIntent(pendingIntent)
                .setSmallIcon(icon)
                .setGroup(context.getPackageName())
                .setAutoCancel(true);

        // Set a custom small icon
        int smallIconId = 0;
        // getIdentifier signals a missing drawable with 0, so the catch only guards the lookup
        // itself.
        try {
            smallIconId = resources.getIdentifier("ic_notification", "drawable", packageName);
            if (smallIconId != 0) {
                mBuilder.setSmallIcon(smallIconId);
            }
        } catch (Resources.NotFoundException exception) {
        }

        // Set the large icon (can be url or a drawable)
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // The download runs on the calling thread. Any IOException, including a timeout, falls
            // back to the ic_icon drawable, the same one used when no URL is given.
            try {
                byte[] bitmapBytes = downloadContent(imageUrl);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
                mBuilder.setLargeIcon(bitmap);
            } catch (IOException exception) {
                Log.w(TAG, "Could not download image from " + imageUrl + ". Error: " + exception.getLocalizedMessage());
                // Attempt to use the drawable
                try {
                    smallIconId = resources.getIdentifier("ic_icon", "drawable", packageName);
                    if (smallIconId != 0) {
                        mBuilder.setLargeIcon(BitmapFactory.decodeResource(resources, smallIconId));
                    }
                } catch (Resources.NotFoundException exception2) {
                }
            }
        } else {
            try {
                smallIconId = resources.getIdentifier("ic_icon", "drawable", packageName);
                if (smallIconId != 0) {
                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(resources, smallIconId));
                }
            } catch (Resources.NotFoundException exception) {
            }
        }

        if (title != null && !title.isEmpty()) {
            mBuilder.setContentTitle(title);
        }

        // An empty message leaves the content text, ticker and big-text style unset, so only the
        // title shows.
        if (msg != null && !msg.isEmpty()) {
            mBuilder.setContentText(msg);
            mBuilder.setTicker(msg);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(msg);
            mBuilder.setStyle(style);
        }

        if (sound != null && !sound.isEmpty()) {

            Log.d(TAG, "TimeAlarm.createNotification() sound:");
            Log.d(TAG, sound);

            // make sure to transform the sound name, and change the extension
            sound = sound.replaceAll("res/", "");
            sound = sound.replaceAll("\\.wav", "\\.ogg");
            sound = sound.replaceAll("\\.caf", "\\.ogg");

            String content = "content://";
            String authority = ".assetprovider";
            Uri source = Uri.parse(content + context.getPackageName() + authority + "/" + sound);
            mBuilder.setSound(source);
        }

        // A color of 0, which is also what a missing extra gives, leaves the builder's default
        // color.
        if (color != 0) {
            mBuilder.setColor(color);
        }

        Notification notification = mBuilder.build();

        // The default sound is added only when no custom URI was set, so it does not override the
        // asset sound. Lights and vibration defaults are always added.
        if (sound == null || sound.isEmpty())
            notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        try {
            // A SecurityException from notify is caught and dropped without logging.
            notificationManager.notify(requestCode, notification);
        } catch (SecurityException se) {
        }
    }

    /**
     * Carries the context, intent and resolved activity class into doInBackground, which runs the
     * activity-class overload of handleLocalNotification on AsyncTask's worker thread and returns
     * no result.
     */
    static class CreateNotificationTask extends android.os.AsyncTask<Void, Void, Void> {
        private final Context context;
        private final Intent intent;
        private final Class<?> activityClass;

        CreateNotificationTask(Context context, Intent intent, Class<?> activityClass) {
            this.context = context;
            this.intent = intent;
            this.activityClass = activityClass;
        }

        @Override
        protected Void doInBackground(Void... params) {
            handleLocalNotification(context, intent, activityClass);
            return null;
        }
    }
}
