/*
 * Robolectric tests of the login flow. The page bridge receives a token, and optionally a region.
 * The app asks BackendStub for providers, stores the provider id and channel list in Hawk, and
 * starts PubNubService with a START intent. The tests build the service from that intent and check
 * its PubNub subscriptions. They also run STOP work on a background thread as Android would, and
 * cover logout, region choice and failed logins. Asynchronous answers are awaited with Host.await,
 * which pumps the main looper.
 */
package com.dortenix.v3.cubigov3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;


import com.dortenix.stubs.AndroidHost;
import com.dortenix.stubs.BackendStub;
import com.dortenix.v3.cubigov3.javascriptinterface.DortenixJavascriptInterface;
import com.dortenix.v3.cubigov3.services.PubNubService;
import com.orhanobut.hawk.Hawk;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.pubnub.api.PubNub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private BackendStub backend;
    private MainActivity activity;
    private DortenixJavascriptInterface bridge;
    private ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        activity = Host.start().get();
        backend = AndroidHost.backend();
        bridge = Host.bridge(activity);
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    private Intent awaitStartedService() throws InterruptedException {
        // The one-element array lets the lambda hand out the intent it took; getNextStartedService
        // removes it from the queue, so each call sees a newer start.
        Intent[] started = new Intent[1];
        Host.await(() -> (started[0] = app.getNextStartedService()) != null);
        return started[0];
    }

    /** Runs work on the service as Android would, through its onHandleWork on a worker thread. */
    private static void handleWork(PubNubService service, Intent work) throws Exception {
        // setAccessible lets the test call onHandleWork although it is not public to this class.
        Method onHandleWork = PubNubService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        // Running on a plain thread keeps the main thread free, so Host.await can pump the looper
        // for callbacks the work posts.
        FutureTask<Object> task = new FutureTask<>(() -> onHandleWork.invoke(service, work));
        new Thread(task).start();
        Host.await(task::isDone);
        // get rethrows any failure of onHandleWork wrapped in ExecutionException, so a failing
        // work run fails the test.
        task.get();
    }

    /** The push removal's answers that the service has logged. */
    private static long removalAnswers() {
        // Counts log lines that mention statusPushOnChannel; with one log adapter, each answer of
        // the push removal yields one line.
        return ShadowLog.getLogs().stream().filter(log -> log.msg.contains("statusPushOnChannel")).count();
    }

    @Test
    public void loginStoresProviderAndChannelsAndSubscribes() throws Exception {
        // With no region given, the request goes to the US data center, as the recorded line "US
        // GET Providers Bearer user-us" shows.
        bridge.setToken("user-us");
        Intent started = awaitStartedService();

        assertTrue(backend.requests.contains("US GET Providers Bearer user-us"));
        assertEquals("p-us", Hawk.get("providerID"));
        // Every channel is followed by its .* wildcard form, and the order is checked as well.
        assertEquals(Arrays.asList("news", "news.*", "events", "events.*"), Hawk.get("channelList"));
        assertEquals("START", started.getAction());

        // Built from the very intent the app started, so onStartCommand sees the START action.
        ServiceController<PubNubService> service = Robolectric.buildService(PubNubService.class, started).create().startCommand(0, 1);
        PubNub pubNub = (PubNub) Host.field(service.get(), "pubNub");
        assertEquals(BuildConfig.SUBSCRIBE_KEY, pubNub.getConfiguration().getSubscribeKey());
        // Subscriptions are the stored channels plus the provider id and its wildcard, compared as
        // sets so order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("news", "news.*", "events", "events.*", "p-us", "p-us.*")),
                new HashSet<>(pubNub.getSubscribedChannels()));
        // No deviceID is stored here; the logout test covers STOP with a device token.
        assertNull(Hawk.get("deviceID"));
        handleWork(service.get(), new Intent().setAction("STOP"));
        assertTrue(pubNub.getSubscribedChannels().isEmpty());
        service.destroy();
    }

    @Test
    public void regionEuUsesTheEuDataCenterAndOthersTheDefault() throws Exception {
        bridge.setTokenAndRegion("user-eu", "EU");
        awaitStartedService();
        assertTrue(backend.requests.contains("EU GET Providers Bearer user-eu"));
        assertEquals("p-eu", Hawk.get("providerID"));
        assertEquals(Arrays.asList("nieuws", "nieuws.*"), Hawk.get("channelList"));

        // A second bridge on the same activity checks that a null region falls back to the US data
        // center.
        DortenixJavascriptInterface other = new DortenixJavascriptInterface(activity);
        other.setTokenAndRegion("user-us", null);
        // The second login answers asynchronously, so the test waits for the stored provider id to
        // change from p-eu to p-us.
        Host.await(() -> "p-us".equals(Hawk.get("providerID")));
        assertTrue(backend.requests.contains("US GET Providers Bearer user-us"));
    }

    @Test
    public void logoutStopsTheServiceAndResetsTheWebView() throws Exception {
        bridge.setToken("user-us");
        awaitStartedService();
        // The cookie is set so that the logout's cookie clearing can be seen.
        CookieManager.getInstance().setCookie(BuildConfig.BASE_URL, "session=1");

        // An empty token logs out.
        bridge.setToken("");
        // The reset happens after asynchronous work, so clearHistory is awaited before the other
        // checks read the state it left.
        Host.await(() -> shadowOf(activity.WebView()).wasClearHistoryCalled());
        JobScheduler jobs = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Logout schedules a job with id 537 for PubNubService and also stops the running service.
        assertEquals(PubNubService.class.getName(), jobs.getPendingJob(537).getService().getClassName());
        assertEquals(PubNubService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(activity.WebView()).wasClearCacheCalled());
        assertNull(CookieManager.getInstance().getCookie(BuildConfig.BASE_URL));
        assertEquals("https://app.webclient.example/", shadowOf(activity.WebView()).getLastLoadedUrl());

        // The STOP work, run as Android would, ends the client the service made on creation.
        // With a device token, the push removal gets its answers before the client is destroyed:
        // PubNub can't be reached here, so it is tried once and retried three times.
        PubNubService service = Robolectric.buildService(PubNubService.class).create().get();
        // Stored before STOP runs so that the STOP work takes the push-removal path.
        Hawk.put("deviceID", "device-1");
        // One log adapter, as in the app's process (each test's application adds one).
        Logger.clearLogAdapters();
        Logger.addLogAdapter(new AndroidLogAdapter());
        handleWork(service, new Intent().setAction("STOP"));
        assertEquals(4, removalAnswers());
        assertTrue(((PubNub) Host.field(service, "pubNub")).getSubscribedChannels().isEmpty());
        Host.settle();
        // Still four after a second of looper running, so no answer arrives after the client has
        // been destroyed.
        assertEquals(4, removalAnswers());

        // Only requests after this point count, since the first login already recorded the same
        // line.
        int before = backend.requests.size();
        bridge.setToken("user-us");
        awaitStartedService();
        assertTrue(backend.requests.subList(before, backend.requests.size()).contains("US GET Providers Bearer user-us"));
    }

    @Test
    public void failedLoginsStoreNothingAndStartNothing() throws Exception {
        bridge.setToken("unknown");
        new DortenixJavascriptInterface(activity).setToken("user-empty");
        new DortenixJavascriptInterface(activity).setToken(null);
        // A null token is not awaited here; the test waits for the two other requests, then settle
        // lets their answers run before the checks.
        Host.await(() -> backend.requests.contains("US GET Providers Bearer user-empty")
                && backend.requests.contains("US GET Providers Bearer unknown"));
        Host.settle();

        // None of the three logins stores anything or starts the service.
        assertFalse(Hawk.contains("providerID"));
        assertFalse(Hawk.contains("channelList"));
        assertNull(app.getNextStartedService());
    }
}
