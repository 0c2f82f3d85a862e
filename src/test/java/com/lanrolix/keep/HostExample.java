/*
 * Runs the push listener and then the sign-in bridge once each inside a Robolectric test, printing
 * what happens instead of asserting. push() starts a loopback GameBackend only when push.backend
 * is unset and stores the player data as the game does. It then delivers one push built from
 * system properties, stops the local backend, and prints the non-fatals, the notifications and
 * each tap intent's extras. signIn() switches off the framework credential service, adds a Google
 * account only when signin.account is set, and prints whichever callback GetCredential reports.
 */
package com.lanrolix.keep;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fenvolor.rice.plugins.gsi.GoogleSignInManager;
import com.fenvolor.rice.plugins.gsi.ISignInCallback;
import com.fenvolor.rice.plugins.pushv2.FntPushListenerService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanrolix.keep.stubs.GameBackend;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/*
 * Does the hosts' part of both jobs, as Firebase and Unity would, on input given as system
 * properties (see README). Not a test: its name keeps it out of the plain test run.
 * Start: mvn -B -q test -Dtest=HostExample [-Dpush.player=... -Dsignin.account=... ...]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        push();
        signIn();
    }

    private static void push() throws Exception {
        // One value serves as both the stored player token and the token the local backend
        // accepts, so with a local backend the token check always passes.
        String token = System.getProperty("push.token", "player-token");
        String baseUrl = System.getProperty("push.backend");
        HttpServer backend = null;
        if (baseUrl == null) {
            // Port 0 takes a free port; each request is printed with a "backend: " prefix.
            backend = GameBackend.start(0, token, line -> System.out.println("backend: " + line));
            baseUrl = "http://127.0.0.1:" + backend.getAddress().getPort() + "/";
        }
        Context context = RuntimeEnvironment.getApplication();
        // push.storedPlayer and push.player both default to player-42, so the push matches;
        // setting them apart gives the case the listener test shows sends and shows nothing.
        context.getSharedPreferences("group.com.lanrolix.keep", Context.MODE_PRIVATE).edit()
            .putString("fnte-pushv2-playertoken", token)
            .putString("fnte-pushv2-playerid", System.getProperty("push.storedPlayer", "player-42"))
            .putString("fnte-pushv2-deviceid", System.getProperty("push.device", "device-1"))
            .putString("fnte-pushv2-baseurl", baseUrl)
            .commit();

        Map<String, String> data = new HashMap<>();
        data.put("fnte-player-id", System.getProperty("push.player", "player-42"));
        data.put("fnte-ping-id", System.getProperty("push.ping", "ping-1"));
        data.put("fnte-tracking-id", System.getProperty("push.tracking", "track-1"));
        data.put("fnte-title", System.getProperty("push.title", "Your crops are ready"));
        data.put("fnte-body", System.getProperty("push.body", "Come back and harvest"));
        // Always present; the listener test shows that a malformed value is dropped from both
        // requests.
        data.put("fnte-traceparent",
            System.getProperty("push.traceparent", "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01"));
        FntPushListenerService service = Robolectric.buildService(FntPushListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
        // Stopped right after onMessageReceived returns, as the listener test's assertions also
        // expect its requests to be done by then.
        if (backend != null) {
            backend.stop(0);
        }

        // In the Crashlytics stub only recordException attaches a throwable, so these are the
        // non-fatals.
        ShadowLog.getLogsForTag("FirebaseCrashlytics").stream()
            .filter(item -> item.throwable != null)
            .forEach(item -> System.out.println("non-fatal: " + item.throwable));
        List<Notification> shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        System.out.println("notifications shown: " + shown.size());
        for (Notification notification : shown) {
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            System.out.println("notification: title=" + notification.extras.getString(Notification.EXTRA_TITLE)
                + " text=" + notification.extras.getString(Notification.EXTRA_TEXT)
                + " opens=" + tap.getComponent().getClassName());
            // A TreeSet sorts the extra keys so the printout comes out in a stable order.
            for (String key : new TreeSet<>(tap.getExtras().keySet())) {
                System.out.println("  extra " + key + "=" + tap.getStringExtra(key));
            }
        }
    }

    private static void signIn() {
        // Same setup as the sign-in test, so the provider declared in the manifest answers.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        String account = System.getProperty("signin.account");
        // Without this property no account exists, and the listener's sibling test shows the
        // result is then OnCancel.
        if (account != null) {
            shadowOf(AccountManager.get(activity)).addAccount(new Account(account, "com.google"));
        }
        new GoogleSignInManager().GetCredential(activity,
            System.getProperty("signin.clientId", "1234-abc.apps.googleusercontent.com"), new ISignInCallback() {
                @Override
                public void OnSuccess(String idToken) {
                    System.out.println("sign-in: OnSuccess " + idToken);
                }

                @Override
                public void OnCancel() {
                    System.out.println("sign-in: OnCancel");
                }

                @Override
                public void OnError(String errorMessage) {
                    System.out.println("sign-in: OnError " + errorMessage);
                }
            });
    }
}
