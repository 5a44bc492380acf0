/*
 * Keeps a PubNub client subscribed to the user's channels and registers the device's FCM token for
 * push on them, using the provider ID and channel list stored in Hawk by the web bridge. init
 * builds the client; it runs when the service is created and again for work that has no action. A
 * "STOP" work item unregisters push for the same channels, then unsubscribes and destroys the
 * client. Both paths add the provider ID and its ".*" form to the stored channels, so subscription
 * and removal cover the same set. The pubNub field is shared by init and the STOP handler.
 */
package com.dortenix.v3.cubigov3.services;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import com.dortenix.v3.cubigov3.BuildConfig;
import com.google.firebase.iid.FirebaseInstanceId;
import com.orhanobut.hawk.Hawk;
import com.orhanobut.logger.Logger;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNPushType;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult;
import com.pubnub.api.models.consumer.push.PNPushAddChannelResult;
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class PubNubService extends JobIntentService {
    /**
     * Stays null when init returns early; the STOP branch dereferences it inside its try.
     */
    private PubNub pubNub;

    public static void enqueueWork(Context context, Intent work) {
        // 537 is the job ID passed to JobIntentService; every enqueue for this service has to use
        // the same ID.
        enqueueWork(context, PubNubService.class, 537, work);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate, and so init, again from the Hawk data.
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d("started pubnub service");
        // Subscribing happens here, not in onHandleWork. The "START" action sent by the web bridge
        // matches neither branch there, so creating the service is what connects the client.
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d("onDestroy pubnub service");
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Logger.d("onHandleWork intent: " + intent.getAction());

        if (intent.getAction() != null) {
            if (intent.getAction().equals("STOP")) {
                try {
                    String providerIDStr = Hawk.get("providerID");
                    Logger.d("providerID " + providerIDStr);

                    List<String> channelList = Hawk.get("channelList");
                    Logger.d("channelList: " + channelList.toString());

                    String deviceToken = Hawk.get("deviceID");
                    // Counted down at the removal's last answer: destroying the client cancels
                    // what is still pending.
                    final CountDownLatch removed = new CountDownLatch(TextUtils.isEmpty(deviceToken) ? 0 : 1);
                    channelList.add(providerIDStr);
                    channelList.add(providerIDStr + ".*");
                    // If there is no stored list or no client, the exception is caught below and
                    // nothing is removed. Without a device token nothing was registered, and the
                    // removal would only fail its validation.
                    if (!TextUtils.isEmpty(deviceToken)) pubNub.removePushNotificationsFromChannels()
                            .deviceId(deviceToken)
                            .channels(channelList)
                            .pushType(PNPushType.GCM)
                            .async(new PNCallback<PNPushRemoveChannelResult>() {
                                private int retries = 0;

                                @Override
                                public void onResponse(PNPushRemoveChannelResult result, PNStatus status) {
                                    Logger.d("statusPushOnChannel " + status.isError() + " ");
                                    if (status.isError() && retries++ < 3) {
                                        // On error the removal is retried three times at most,
                                        // and the status is logged either way.
                                        status.retry();
                                    } else {
                                        removed.countDown();
                                    }
                                }
                            });
                    // Runs once the removal has its last answer.
                    removed.await();
                    pubNub.unsubscribeAll();
                    pubNub.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        } else {
            // Work without an action calls init again, which puts a new instance in the field in
            // place of the earlier one.
            init();
        }
    }

    /**
     * Does nothing when no list is stored, and returns without creating a client when the provider
     * ID or the list is empty.
     */
    private void init() {
        Logger.d("Init pubnub");

        String providerIDStr = Hawk.get("providerID");
        Logger.d("providerID " + providerIDStr);
        List<String> channelList = Hawk.get("channelList");

        if (channelList != null) {
            Logger.d("channelList: " + channelList.toString());
            if (TextUtils.isEmpty(providerIDStr) || channelList.size() == 0) {
                return;
            }
            PNConfiguration pnConfiguration = new PNConfiguration();
            pnConfiguration.setSubscribeKey(BuildConfig.SUBSCRIBE_KEY);

            pubNub = new PubNub(pnConfiguration);
            // Unexpected disconnects and timeouts trigger a reconnect, and every other status is
            // only logged. Messages are also only logged, so payloads are not processed here.
            pubNub.addListener(new SubscribeCallback() {
                @Override
                public void status(PubNub pubnub, PNStatus status) {
                    if (status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
                        // handle accordingly (Most likely a reconnect to the client)
                        pubnub.reconnect();
                    } else if (status.getCategory() == PNStatusCategory.PNTimeoutCategory) {
                        pubnub.reconnect();
                    } else {
                        Logger.d("pubnub " + status.toString());
                    }
                }

                @Override
                public void message(PubNub pubnub, PNMessageResult message) {
                    Logger.d("pubnub " + message.toString());
                }

                @Override
                public void presence(PubNub pubnub, PNPresenceEventResult presence) {

                }

                @Override
                public void signal(@NonNull PubNub pubnub, @NonNull PNSignalResult pnSignalResult) {

                }

                @Override
                public void user(PubNub pubnub, PNUserResult pnUserResult) {

                }

                @Override
                public void space(PubNub pubnub, PNSpaceResult pnSpaceResult) {

                }

                @Override
                public void membership(PubNub pubnub, PNMembershipResult pnMembershipResult) {

                }

                @Override
                public void messageAction(PubNub pubnub, PNMessageActionResult pnMessageActionResult) {

                }
            });
            // Example: a stored [c1, c1.*] with provider p becomes [c1, c1.*, p, p.*], and that
            // set is used both for subscribing and for push registration.
            channelList.add(providerIDStr);
            channelList.add(providerIDStr + ".*");
            pubNub.subscribe()
                    .channels(channelList)
                    .execute();

            // This token overwrites the one onNewToken saved, and it is the value the STOP branch
            // later uses for removal. getToken can return null before a token exists, in which
            // case registration is skipped.
            String token = FirebaseInstanceId.getInstance().getToken();
            Hawk.put("deviceID", token);
            Logger.d("new Device ID: " + token);
            if (token != null && !token.equals("")) {
                pubNub.addPushNotificationsOnChannels()
                        .deviceId(token)
                        .channels(channelList)
                        .pushType(PNPushType.GCM)
                        .async(new PNCallback<PNPushAddChannelResult>() {
                            @Override
                            public void onResponse(PNPushAddChannelResult result, PNStatus status) {
                                if (result != null) {
                                    Logger.d("statusPushOnChannel result: " + result.toString());
                                }
                                if (status != null) {
                                    Logger.d("statusPushOnChannel error? " + status.isError() + " ");
                                }
                            }
                        });
            }
        }
    }
}
