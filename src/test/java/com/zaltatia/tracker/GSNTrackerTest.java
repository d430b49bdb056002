/*
 * Drives the tracker through a Robolectric AndroidHost and checks what the host's Collector
 * received. Each test starts from a new host with app info demo 1.0, calls tracker methods, and
 * calls settle before reading the collected actions, hosts, endpoints and parameters. Requests are
 * read back through last, which also fails the test if a request was not signed. Several tests
 * close the collector or start the activity again to check what the tracker does with unanswered
 * requests and with state kept across starts.
 */
package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import gsn.game.zingplaynew.AppActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.AndroidHost;
import host.Collector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GSNTrackerTest {
    AndroidHost host;

    @Before
    public void start() throws Exception {
        host = new AndroidHost();
        GSNTracker.setAppInfo("demo", "1.0");
    }

    @After
    public void stop() throws Exception {
        host.close();
    }

    List<String> actions() {
        return host.collector.actions();
    }

    /**
     * Returns the most recent request for the action; every request checked this way must also be
     * signed.
     */
    Collector.Request last(String action) {
        Collector.Request request = host.collector.last(action);
        assertTrue(action + " signed", request.signed);
        return request;
    }

    /**
     * The host's activity is what both AppActivity.instance and the tracker hold. INSTALL carries
     * the package name and an id, of which only the length is checked.
     */
    @Test
    public void startJoinsTrackerToActivity() {
        assertSame(host.activity, AppActivity.instance);
        assertSame(host.activity, GSNTracker.getActivity());
        GSNTracker.sendTracking();
        host.settle();
        assertEquals("com.zaltatia.voicemessage", last("INSTALL").params.get("PackageName"));
        assertEquals(36, last("INSTALL").params.get("AAIDorIDFV").length());
    }

    @Test
    public void settingsChooseEndpointsAndPartner() {
        // Test mode on its own moves INSTALL to a different host.
        GSNTracker.setTestSDK(true);
        GSNTracker.sendTracking();
        host.settle();
        assertEquals("203.0.113.10", last("INSTALL").host);

        // Local and partner settings apply to the next request, which is ACTIVE here because
        // install was already sent.
        GSNTracker.changeLocalURL(GSNTracker.LOCAL_SEA);
        GSNTracker.setPartnerID("P7");
        GSNTracker.sendTracking();
        host.settle();
        assertEquals("collector-sea.example", last("ACTIVE").host);
        assertEquals("P7", last("ACTIVE").params.get("partnerid"));

        // An unknown local keeps the URLs.
        GSNTracker.changeLocalURL(99);
        // activeGame uses the current URLs, so the host stays the one the last valid local chose.
        GSNTracker.activeGame("demo", "1.1");
        host.settle();
        assertEquals("collector-sea.example", last("ACTIVE").host);
    }

    /**
     * The first sendTracking sends INSTALL; once that is answered, the next one sends ACTIVE
     * instead.
     */
    @Test
    public void sendTrackingSendsInstallThenActive() {
        GSNTracker.sendTracking();
        host.settle();
        GSNTracker.sendTracking();
        host.settle();
        assertEquals(Arrays.asList("INSTALL", "ACTIVE"), actions());
        assertEquals("demo", last("ACTIVE").params.get("appname"));
        assertTrue(last("INSTALL").params.get("deviceinfo").startsWith("{\"IP\":"));
    }

    @Test
    public void unansweredInstallIsSentAgain() throws Exception {
        // With the host's collector closed, the first INSTALL gets no answer.
        host.collector.close();
        GSNTracker.sendTracking();
        host.settle();
        // A new collector receives the later requests, and the second sendTracking sends INSTALL
        // again rather than ACTIVE.
        Collector collector = new Collector();
        try {
            GSNTracker.sendTracking();
            host.settle();
            assertEquals(Arrays.asList("INSTALL"), collector.actions());
        } finally {
            collector.close();
        }
    }

    @Test
    public void sourceCachedAtStartIsResent() throws Exception {
        host.collector.close();
        GSNTracker.install("utm_source=ad");
        host.settle();
        Collector collector = new Collector();
        try {
            // The next start of the app finds the unconfirmed source and sends it again.
            Robolectric.buildActivity(AppActivity.class).setup();
            GSNTracker.setAppInfo("demo", "1.0");
            GSNTracker.sendTracking();
            host.settle();
            // The unconfirmed install is sent first, then the cached source.
            assertEquals(Arrays.asList("INSTALL", "SOURCE"), collector.actions());
            assertEquals("{\"Source\":\"utm_source=ad\"}", collector.last("SOURCE").params.get("sourceinfo"));
        } finally {
            collector.close();
        }
    }

    @Test
    public void sourceIsSentOnceAndListenerTold() {
        final List<String> heard = new ArrayList<String>();
        GSNTracker.setListener(new IGSNListener() {
            public void onInstallReferrer(String source) {
                heard.add(source);
            }
        });
        GSNTracker.installSource("g1");
        host.settle();
        assertEquals("{\"Type\":\"GG\",\"Source\":\"g1\"}", last("SOURCE").params.get("sourceinfo"));

        GSNTracker.installSourceFB("f1");
        GSNTracker.install("");
        host.settle();
        assertEquals(Arrays.asList("g1", "f1"), heard);
        assertEquals(Arrays.asList("SOURCE"), actions());
    }

    @Test
    public void loginStartsAliveLoop() {
        // ALIVE is sent every 1000 ms of host time after a login.
        GSNTracker.setTimeAliveInterval(1000);
        GSNTracker.login("42", "zing", "", "Nam A");
        host.settle();
        assertEquals("{\"AccountID\":\"42\",\"AccountType\":\"zing\",\"OpenAccount\":\"\",\"ZingName\":\"Nam A\"}",
                last("LOGIN").params.get("accountinfo"));
        // Each advance by one interval adds one ALIVE carrying the login's name and id.
        host.advance(1000);
        assertEquals("Nam A", last("ALIVE").params.get("ZingName"));
        assertEquals("42", last("ALIVE").params.get("ZingID"));
        host.advance(1000);
        assertEquals(Arrays.asList("LOGIN", "ALIVE", "ALIVE"), actions());

        GSNTracker.setEnableAlive(false);
        host.advance(3000);
        assertEquals(3, actions().size());

        // A new start of the tracker stops the old loop; the next login starts its own.
        GSNTracker.setEnableAlive(true);
        // Three intervals after the new start still add nothing, although alive is enabled again.
        Robolectric.buildActivity(AppActivity.class).setup();
        host.advance(3000);
        assertEquals(3, actions().size());
    }

    @Test
    public void activeGameSendsActiveForThatGame() {
        GSNTracker.activeGame("other", "2.0");
        host.settle();
        assertEquals("other", last("ACTIVE").params.get("appname"));
        assertEquals("2.0", last("ACTIVE").params.get("appVersion"));
    }

    @Test
    public void installGameSendsInstallForThatId() {
        // installGame puts its three arguments into partnerid, appname and appVersion.
        GSNTracker.installGame("P9", "g5", "3.0");
        host.settle();
        assertEquals("P9", last("INSTALL").params.get("partnerid"));
        assertEquals("g5", last("INSTALL").params.get("appname"));
        assertEquals("3.0", last("INSTALL").params.get("appVersion"));
    }

    @Test
    public void debugLogsOnlyAfterEnabled() {
        GSNTracker.logLoadStart();
        host.settle();
        assertEquals(0, actions().size());

        // Once logging is enabled, each call sends one request in call order; logLoadSuccess(true)
        // reports SKIP_UPDATE, and JS_ERROR goes to the debug endpoint.
        GSNTracker.setEnableLog(true);
        GSNTracker.logLoadStart();
        GSNTracker.logLoadSuccess(true);
        GSNTracker.logUpdateError("e1");
        GSNTracker.logJSError("main.js", "12", "boom", "7");
        GSNTracker.logImageLoadFail("img");
        GSNTracker.logLoginFail("fb", "t", "u", "m");
        host.settle();
        assertEquals(Arrays.asList("LOAD_START", "LOAD_SUCCESS", "UPDATE_ERROR", "JS_ERROR", "IMAGE_LOADFAIL", "LOGIN_FAIL"), actions());
        assertEquals("SKIP_UPDATE", last("LOAD_SUCCESS").params.get("Message"));
        assertEquals("log_direct_debug.php", last("JS_ERROR").endpoint);
        assertEquals("main.js", last("JS_ERROR").params.get("FileName"));
    }

    @Test
    public void directLogsOnlyAfterEnabled() throws Exception {
        GSNTracker.logCustom("c0", "");
        host.settle();
        assertEquals(0, actions().size());

        GSNTracker.setEnableLog(true);
        GSNTracker.logGameStep("load", "start", "ok", "5", "x");
        GSNTracker.logScreenView("lobby", "");
        // Real time passes between the two views, so the second reports lobby as the last screen
        // with TimeLastScreen of at least 50 ms.
        Thread.sleep(50);
        GSNTracker.logScreenView("table", "");
        GSNTracker.logCustom("c1", "y");
        host.settle();
        assertEquals(Arrays.asList("GAME_STEP", "SCREEN_VIEW", "SCREEN_VIEW", "CUSTOM_LOG"), actions());
        assertEquals("collector-vn.example", last("GAME_STEP").host);
        assertEquals("log_directstep.php", last("CUSTOM_LOG").endpoint);
        assertEquals("lobby", last("SCREEN_VIEW").params.get("LastScreen"));
        assertTrue(Long.parseLong(last("SCREEN_VIEW").params.get("TimeLastScreen")) >= 50);
    }

    @Test
    public void clearCacheOnlyInTestMode() {
        // Outside test mode, clearCache keeps the install record, so the second sendTracking sends
        // ACTIVE; in test mode it clears the record and INSTALL is sent again.
        GSNTracker.sendTracking();
        host.settle();
        GSNTracker.clearCache();
        GSNTracker.sendTracking();
        host.settle();
        GSNTracker.setTestSDK(true);
        GSNTracker.clearCache();
        GSNTracker.sendTracking();
        host.settle();
        assertEquals(Arrays.asList("INSTALL", "ACTIVE", "INSTALL"), actions());
    }

    @Test
    public void referrerBroadcastIsStoredAndReportedOnce() {
        // Only the first referrer is stored and sent as SOURCE; the second broadcast neither
        // replaces it nor sends anything.
        broadcast("utm_source=ad");
        broadcast("tracker=gsn&c=2");
        assertEquals("utm_source=ad", GSNReferrer.getInstallReferrer());
        assertEquals(Arrays.asList("SOURCE"), actions());
        assertEquals("{\"Source\":\"utm_source=ad\"}", last("SOURCE").params.get("sourceinfo"));
    }

    @Test
    public void multiReceiverForwardsOnlyOtherReferrers() {
        // The tracker=gsn referrer is not forwarded to GSNInstallReferrer, while another referrer
        // is forwarded once.
        broadcast("tracker=gsn");
        assertEquals(0, forwards());
        broadcast("utm_source=ad");
        assertEquals(1, forwards());
    }

    void broadcast(String referrer) {
        // The broadcast is limited to the app's own package, and the helper settles before the
        // caller checks.
        host.activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(host.activity.getPackageName()).putExtra("referrer", referrer));
        host.settle();
    }

    int forwards() {
        // Counts the log lines under the SDK_VERSION tag that name GSNInstallReferrer as the
        // receiving class; each one marks a forward.
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GSNTracker.SDK_VERSION))
            if (item.msg.equals("broadcast onReceive: class: " + GSNInstallReferrer.class.getName()))
                n++;
        return n;
    }
}
