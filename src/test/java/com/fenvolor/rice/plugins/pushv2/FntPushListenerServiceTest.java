/*
 * Feeds FCM data maps to FntPushListenerService.onMessageReceived and checks three outputs. These
 * are the request lines a loopback GameBackend records in received, the notifications in the
 * shadow NotificationManager, and the Crashlytics breadcrumbs and non-fatals the stub writes to
 * ShadowLog. Each test first stores the player's token, id, device id and backend URL, then
 * delivers a push built by push(). The tests require one ping ack and one tracking event for the
 * stored player, and nothing for another player or for no player. They also require that network
 * failures, rejections and missing data are recorded while the notification is still shown.
 */
package com.fenvolor.rice.plugins.pushv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.lanrolix.keep.stubs.GameBackend;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FntPushListenerServiceTest {

    private static final String Token = "player-token";
    private static final String Traceparent = "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01";

    /**
     * Synchronized because the HttpServer handler thread appends lines while the test thread reads
     * the list.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private HttpServer backend;
    private Context context;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // Port 0 takes a free port; only Token passes the backend's check, so any other stored
        // token gets 401.
        backend = GameBackend.start(0, Token, received::add);
    }

    @After
    public void tearDown() {
        backend.stop(0);
    }

    // Written as the game writes them; a null value leaves the key unwritten.
    private void storePlayer(String token, String playerId, String deviceId, String baseUrl) {
        // commit() writes synchronously, so the values are in place before the service is called.
        context.getSharedPreferences("group.com.lanrolix.keep", Context.MODE_PRIVATE).edit()
            .putString("fnte-pushv2-playertoken", token)
            .putString("fnte-pushv2-playerid", playerId)
            .putString("fnte-pushv2-deviceid", deviceId)
            .putString("fnte-pushv2-baseurl", baseUrl)
            .commit();
    }

    private String backendUrl() {
        return "http://127.0.0.1:" + backend.getAddress().getPort() + "/";
    }

    private static Map<String, String> push(String playerId, String traceparent) {
        Map<String, String> data = new HashMap<>();
        if (playerId != null) {
            data.put("fnte-player-id", playerId);
        }
        if (traceparent != null) {
            data.put("fnte-traceparent", traceparent);
        }
        // The ping and tracking ids fill the backend path and body, e.g. ping-1 on device-1 gives
        // /players/me/devices/device-1/reachability-pings/ping-1/acks.
        data.put("fnte-ping-id", "ping-1");
        data.put("fnte-tracking-id", "track-1");
        data.put("fnte-title", "Your crops are ready");
        data.put("fnte-body", "Come back and harvest");
        return data;
    }

    private static FntPushListenerService service() {
        // Builds and creates a new service instance on every call, so each receive goes to its own
        // object.
        return Robolectric.buildService(FntPushListenerService.class).create().get();
    }

    private static void receive(Map<String, String> data) {
        service().onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
    }

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * The stub passes a throwable only from recordException, so keeping entries with a throwable
     * yields exactly the non-fatals.
     */
    private static List<Throwable> nonFatals() {
        return ShadowLog.getLogsForTag("FirebaseCrashlytics").stream()
            .filter(item -> item.throwable != null)
            .map(item -> item.throwable)
            .collect(Collectors.toList());
    }

    /**
     * Matches by substring over every message under the tag, so the stub's "log: " prefix does not
     * matter.
     */
    private static boolean breadcrumb(String text) {
        return ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().anyMatch(item -> item.msg.contains(text));
    }

    private String request(String path) {
        // The trailing space after the path stops a longer path from matching; exactly one match
        // is required, and all recorded lines are shown on failure.
        List<String> matching = received.stream().filter(line -> line.startsWith("POST " + path + " ")).collect(Collectors.toList());
        assertEquals(received.toString(), 1, matching.size());
        return matching.get(0);
    }

    private void assertNotificationShown() {
        assertEquals(1, notifications().size());
        assertEquals("Your crops are ready", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pushForStoredPlayerAcksTracksAndOpensAppWithData() {
        storePlayer(Token, "player-1", "device-1", backendUrl());
        Map<String, String> data = push("player-1", Traceparent);

        receive(data);

        String ack = request("/players/me/devices/device-1/reachability-pings/ping-1/acks");
        // Each backend line holds the x-lanrolix- headers and the body, so these checks find the
        // token, the trace context and the notificationsAllowedByUser field wherever they are
        // sent.
        assertTrue(ack, ack.contains(Token) && ack.contains(Traceparent) && ack.contains("notificationsAllowedByUser"));
        // 204 means the backend accepted the path and the token.
        assertTrue(ack, ack.endsWith("-> 204"));
        String tracking = request("/tracking-events");
        assertTrue(tracking, tracking.contains(Token) && tracking.contains(Traceparent));
        assertTrue(tracking, tracking.contains("\"trackingId\":\"track-1\"") && tracking.contains("\"device_id\":\"device-1\""));
        assertTrue(tracking, tracking.endsWith("-> 204"));
        // Exactly two requests, so nothing is repeated after a success.
        assertEquals(2, received.size());
        assertTrue(nonFatals().toString(), nonFatals().isEmpty());

        assertNotificationShown();
        Notification notification = notifications().get(0);
        assertEquals("Come back and harvest", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent gives the Intent inside the PendingIntent; every entry of the push must
        // come back as a string extra.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            assertEquals(entry.getValue(), tap.getStringExtra(entry.getKey()));
        }
    }

    @Test
    public void eachNotificationOpensAppWithItsOwnPush() {
        storePlayer(Token, "player-1", "device-1", backendUrl());
        Map<String, String> second = push("player-1", null);
        // The second push differs only in its ping id, so each notification must keep its own data
        // rather than share one tap intent.
        second.put("fnte-ping-id", "ping-2");

        receive(push("player-1", null));
        receive(second);

        // Sorted so the result does not depend on the order in which the shadow returns the
        // notifications.
        List<String> opened = notifications().stream()
            .map(item -> shadowOf(item.contentIntent).getSavedIntent().getStringExtra("fnte-ping-id"))
            .sorted()
            .collect(Collectors.toList());
        assertEquals(List.of("ping-1", "ping-2"), opened);
    }

    @Test
    public void pushForAnotherOrNoPlayerSendsAndShowsNothing() {
        storePlayer(Token, "player-1", "device-1", backendUrl());

        receive(push("player-2", Traceparent));
        // A null player id leaves the fnte-player-id key out of the data entirely.
        receive(push(null, Traceparent));

        assertTrue(received.toString(), received.isEmpty());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void newTokenIsHandedToUnityListener() {
        service().onNewToken("fcm-token-7");

        // The stub ListenerService logs tokens under FIREBASE_LISTENER, so this checks that the
        // token is passed on to it.
        assertTrue(ShadowLog.getLogsForTag("FIREBASE_LISTENER").stream().anyMatch(item -> item.msg.contains("fcm-token-7")));
    }

    @Test
    public void malformedTraceparentIsNotSent() {
        storePlayer(Token, "player-1", "device-1", backendUrl());

        // Upper-casing breaks the lowercase hex that W3C Trace Context requires; both requests
        // must still go, just without the trace context.
        receive(push("player-1", Traceparent.toUpperCase()));

        assertEquals(2, received.size());
        for (String line : received) {
            // Lower-cased so that neither a header name nor a body field spelled in any case slips
            // through.
            assertFalse(line, line.toLowerCase().contains("traceparent"));
        }
    }

    @Test
    public void unreachableBackendIsRetriedOnceThenRecordedWithDeviceState() throws IOException {
        // The port was free a moment ago and its socket is closed again, so connections to it
        // fail.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        storePlayer(Token, "player-1", "device-1", "http://127.0.0.1:" + closedPort + "/");

        long start = System.currentTimeMillis();
        receive(push("player-1", null));

        // A second or more of elapsed time is how the test sees the wait before the second
        // attempt.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertTrue(breadcrumb("Ping ack falhou (rede). pingId=ping-1 tentativa=2/2"));
        assertTrue(breadcrumb("Tracking event falhou (rede). trackingId=track-1 tentativa=2/2"));
        assertEquals(2, nonFatals().size());
        for (Throwable nonFatal : nonFatals()) {
            assertTrue(nonFatal.toString(), nonFatal instanceof FntPushNetworkException);
            // Each non-fatal's message must carry a doze= field, the device state named in the
            // test's title.
            assertTrue(nonFatal.getMessage(), nonFatal.getMessage().contains("doze="));
        }
        assertNotificationShown();
    }

    @Test
    public void backendRejectionIsRecordedWithItsStatusWithoutRetry() {
        // The backend accepts only Token, so both requests are answered with 401.
        storePlayer("stale-token", "player-1", "device-1", backendUrl());

        receive(push("player-1", null));

        // Two lines for two calls means neither was sent again after the 401.
        assertEquals(received.toString(), 2, received.size());
        assertTrue(request("/tracking-events").endsWith("-> 401"));
        assertEquals(2, nonFatals().size());
        for (Throwable nonFatal : nonFatals()) {
            assertTrue(nonFatal.toString(), nonFatal instanceof FntPushBackendException);
            assertEquals(401, ((FntPushBackendException) nonFatal).getResponseCode());
        }
        assertNotificationShown();
    }

    @Test
    public void missingPlayerDataIsRecordedWithoutRequest() {
        // A null token leaves the key unwritten, so each call must fail with IllegalStateException
        // before any request, and the notification must still show.
        storePlayer(null, "player-1", "device-1", backendUrl());

        receive(push("player-1", null));

        assertTrue(received.toString(), received.isEmpty());
        assertEquals(2, nonFatals().size());
        for (Throwable nonFatal : nonFatals()) {
            assertTrue(nonFatal.toString(), nonFatal instanceof IllegalStateException);
        }
        assertNotificationShown();
    }
}
