/*
 * Robolectric tests of the Firebase messaging service. A data message with title, message,
 * deeplinkUrl and isPersistent goes straight to onMessageReceived. The one notification it posts
 * is then checked for title, text, icon, ongoing flag and the MainActivity intent it opens.
 * Persistent messages also start a looping MediaPlayer with the app's sound, and resuming
 * MainActivity clears the notifications, the badge counter and that sound. A new FCM token is
 * stored in Hawk as deviceID.
 */
package com.dortenix.v3.cubigov3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import com.dortenix.v3.cubigov3.services.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private ActivityController<MainActivity> controller;
    private MyFirebaseMessagingService service;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        controller = Host.start();
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The device has the app's sound, as it would have res/raw/triangle_sound.
        Uri sound = Uri.parse("android.resource://" + service.getPackageName() + "/raw/triangle_sound");
        // Without registered media info, ShadowMediaPlayer cannot prepare this source; a 1000 ms
        // duration with 0 preparation delay lets playback start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** FCM delivers a data message; the one notification it posted. */
    private Notification deliver(String title, String deeplinkUrl, String isPersistent) {
        // The message skips FCM and goes straight to the service built in setUp.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", title).addData("message", "Hello").addData("deeplinkUrl", deeplinkUrl)
                .addData("isPersistent", isPersistent).build());
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Exactly one notification is expected, so each test delivers only once.
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    private static MediaPlayer player() throws ReflectiveOperationException {
        // The fresh instance only serves as owner for Field.get; the checks rely on the field
        // being shared, so it shows what the delivering service set.
        return (MediaPlayer) Host.field(new MyFirebaseMessagingService(), "mediaPlayer");
    }

    @Test
    public void persistentMessageNotifiesLoopsAndOpensItsRelativeLink() throws Exception {
        // An empty title falls back to app_name, and the relative "/news/5" later resolves to
        // BASE_URL + "news/5".
        Notification notification = deliver("", "/news/5", "true");
        assertEquals(service.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_name, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // With isPersistent "true", the sound loops until it is stopped.
        assertTrue(player().isPlaying() && player().isLooping());

        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        // Handing the tapped intent to the running activity as a new intent makes it load the
        // link.
        controller.newIntent(tapped);
        assertEquals(BuildConfig.BASE_URL + "news/5", shadowOf(controller.get().WebView()).getLastLoadedUrl());
    }

    @Test
    public void plainMessageNotifiesWithoutSound() throws Exception {
        // Taken before delivery, so that assertSame shows a plain message leaves the player
        // untouched.
        MediaPlayer before = player();
        Notification notification = deliver("News", "https://portal.example/news/6", "false");
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        assertSame(before, player());
        // An absolute link passes through unchanged in the deepLink extra; MainActivityTest shows
        // that a link outside BASE_URL is then replaced by BASE_URL.
        assertEquals("https://portal.example/news/6", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("deepLink"));
    }

    @Test
    public void newTokenIsStored() {
        service.onNewToken("fcm-token");
        assertEquals("fcm-token", Hawk.get("deviceID"));
    }

    @Test
    public void resumeClearsNotificationsBadgeAndSound() throws Exception {
        deliver("Alarm", "/alarm", "true");
        // One delivery counts one on the badge.
        assertEquals(1, MyFirebaseMessagingService.getBadgeCounter());
        MediaPlayer looping = player();

        // Pause then resume runs onResume again on the launched activity, and onResume does the
        // clearing.
        controller.pause().resume();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(0, MyFirebaseMessagingService.getBadgeCounter());
        // END means the player was released, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(looping).getState());
    }
}
