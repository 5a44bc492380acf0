/*
 * Receives Firebase Cloud Messaging data messages and turns each into a notification that opens
 * MainActivity, optionally carrying a deep link resolved against the build's base URL. A message
 * flagged persistent also starts a looping alarm-stream sound, held in a static MediaPlayer until
 * stopMediaPlayer is called, and makes its notification ongoing. A static badge counter goes up by
 * one per notification and can be read or reset through its accessors. Refreshed FCM tokens are
 * saved to Hawk under "deviceID", where PubNubService reads them.
 */
package com.dortenix.v3.cubigov3.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.dortenix.v3.cubigov3.BuildConfig;
import com.dortenix.v3.cubigov3.MainActivity;
import com.dortenix.v3.cubigov3.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.orhanobut.hawk.Hawk;
import com.orhanobut.logger.Logger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Static so that the static stopMediaPlayer can reach a player started by any service
     * instance. At most one exists, because startMediaPlayer releases the previous one first.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Set for each message in onMessageReceived and read afterwards by sendNotification to make
     * the notification ongoing.
     */
    private boolean isPersistent;
    /**
     * Counts notifications shown since the process started or since the last setBadgeCounter call;
     * it is not persisted.
     */
    private static int badgeCounter = 0;

    public static void setBadgeCounter(int badgeCounter) {
        MyFirebaseMessagingService.badgeCounter = badgeCounter;
    }

    public static int getBadgeCounter() {
        return badgeCounter;
    }

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        Hawk.put("deviceID", refreshedToken);
        Logger.d("refreshToken: " + refreshedToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if (remoteMessage.getData() != null) {
            Logger.e("not a notification: " + remoteMessage.getData().toString());
            // Boolean.valueOf gives true only for "true" in any letter case; a missing key or any
            // other text gives false.
            isPersistent = Boolean.valueOf(remoteMessage.getData().get("isPersistent"));
            String title = remoteMessage.getData().get("title");
            String deeplinkUrl = remoteMessage.getData().get("deeplinkUrl");
            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.app_name);
            }
            // A relative link is appended to BASE_URL after one trailing slash is dropped, so a
            // base ending in "/" and the link "/news/5" join with a single slash. Links starting
            // with "http" are used unchanged.
            if (deeplinkUrl != null && !deeplinkUrl.startsWith("http")) {
                String url = BuildConfig.BASE_URL;
                char lastChar = url.charAt(url.length() - 1);
                if (lastChar == '/') {
                    url = url.substring(0, url.length() - 1);
                }
                url += deeplinkUrl;
                deeplinkUrl = url;
            }
            if (isPersistent) {//play looping notification sound if true
                try {
                    startMediaPlayer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sendNotification(title, remoteMessage.getData().get("message"), deeplinkUrl);

        }
    }

    private void startMediaPlayer() {
        stopMediaPlayer();

        mediaPlayer = new MediaPlayer();

        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Uri defaultRingtoneUri = Uri.parse("android.resource://"+getPackageName()+"/raw/triangle_sound");
        // The alarm stream is raised to its maximum and the mode set to ringtone. Without an
        // AudioManager nothing plays, and a failed prepare or start is only printed.
        if (audioManager != null) {
            int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            audioManager.setMode(AudioManager.MODE_RINGTONE);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, streamMaxVolume, AudioManager.FLAG_PLAY_SOUND);

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setVolume(1, 1);
            mediaPlayer.setLooping(true);
            try {
                mediaPlayer.setDataSource(this, defaultRingtoneUri);

                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void stopMediaPlayer() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    Logger.d("isStopped");
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param title   FCM message title received.
     * @param message FCM message body received.
     */
    private void sendNotification(String title, String message, String deeplinkUrl) {
        String CHANNEL_ID = "ChannelId"; // The id of the channel.

        Intent intent = new Intent(this, MainActivity.class);
        if (!TextUtils.isEmpty(deeplinkUrl)) {
            intent.putExtra("deepLink", deeplinkUrl);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one PendingIntent,
        // whose extras take the latest message's deep link.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
        if (isPersistent) {
            notificationBuilder.setOngoing(true);
        }

        badgeCounter++;
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_HIGH);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        if (notificationManager != null) {
            // The ID is the current time in seconds, so messages in different seconds appear as
            // separate notifications, while two in the same second replace each other.
            notificationManager.notify((int) (System.currentTimeMillis() / 1000), notificationBuilder.build());
        }
    }


}
