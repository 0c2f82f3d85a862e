/*
 * Handles each incoming Firebase data message after handing it to the parent listener. It reads
 * the stored player id, token, device id and base URL from a shared-preferences group, and drops
 * the message when its player id does not match. It then sends a reachability-ping acknowledgement
 * and a tracking event to the backend in parallel. Each report is an HTTP POST that is retried
 * once on a network error but never after a backend response. The local notification is posted
 * only after those reports finish or the wait budget runs out. Every failure ends in logcat plus
 * Crashlytics breadcrumbs, keys or non-fatals, never in an escaping exception.
 */
package com.fenvolor.rice.plugins.pushv2;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.ListenerService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class FntPushListenerService extends ListenerService {

    /**
     * Written into the tracking event as "app_state"; getAppState returns one of these two values.
     */
    private static final String TAG = "FntPushListener";
    private static final String AppStateForeground = "foreground";
    private static final String AppStateBackground = "background";

    /**
     * Keys of the message data map; several of them are also reused as Crashlytics custom key
     * names.
     */
    private static final String DataBodyKey = "fnte-body";
    private static final String DataImageUrlKey = "fnte-imageurl";
    private static final String DataPingIdKey = "fnte-ping-id";
    private static final String DataPlayerIdKey = "fnte-player-id";
    private static final String DataTitleKey = "fnte-title";
    private static final String DataTraceparentKey = "fnte-traceparent";
    private static final String DataTrackingIdKey = "fnte-tracking-id";

    /**
     * Read from the preferences file "group.<package name>"; any of them may be absent, and then
     * both reports fail before any request is made.
     */
    private static final String PlayerPrefsPlayerTokenKey = "fnte-pushv2-playertoken";
    private static final String PlayerPrefsPlayerIdKey = "fnte-pushv2-playerid";
    private static final String PlayerPrefsDeviceIdKey = "fnte-pushv2-deviceid";
    private static final String PlayerPrefsBaseUrlKey = "fnte-pushv2-baseurl";

    /**
     * Request header that carries the stored player token on every POST.
     */
    private static final String HeaderTokenKey = "X-Lanrolix-Token";

    private static final String HeaderPushTraceparentKey = "X-Lanrolix-Push-Traceparent";

    /**
     * The same id is used to create the channel and to build the notification, so the two must
     * stay equal.
     */
    private static final String FcmNotificationChannel = "fcm_fallback_notification_channel";

    // Fixed traceparent length: 2 hex version + "-" + 32 hex trace-id + "-" + 16 hex parent-id + "-" + 2 hex flags.
    private static final int TraceparentLength = 55;

    // Longest time the notification waits for the backend reports before it is shown anyway.
    private static final long ReportWaitBudgetMs = 30000L;

    /**
     * With 2 attempts and a 1000 ms step there is one sleep of 1000 ms; together with the 7000 ms
     * connect and read timeouts per attempt, the timeouts and sleep add up to about 29 s, just
     * under ReportWaitBudgetMs.
     */
    private static final int PostMaxAttempts = 2;
    // Multiplied by the attempt number to get the sleep before the next try.
    private static final long PostRetryStepMs = 1000L;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Forward to ListenerService so the native Firebase listener still receives the message.
        super.onMessageReceived(remoteMessage);

        // Set first so any non-fatal recorded later for this message carries the source key.
        crashSetKey("fnt_push_source", "background_listener");

        try {
            // Taken once, before the network work starts, so the tracking event reports the state
            // at arrival.
            String appState = getAppState();

            Context context = getApplicationContext();
            SharedPreferences prefs =
                context.getSharedPreferences("group." + context.getPackageName(), Context.MODE_PRIVATE);

            // Any of these is null when the key was never written.
            String playerToken = prefs.getString(PlayerPrefsPlayerTokenKey, null);
            String storedPlayerId = prefs.getString(PlayerPrefsPlayerIdKey, null);
            String deviceId = prefs.getString(PlayerPrefsDeviceIdKey, null);
            String baseUrl = prefs.getString(PlayerPrefsBaseUrlKey, null);
            // The token is logged only as present or null, never by value.
            Log.d(
                TAG,
                "[PlayerPrefs] PlayerToken=" + (playerToken == null ? null : "<redacted>") +
                    " PlayerId=" + storedPlayerId +
                    " DeviceId=" + deviceId +
                    " BaseUrl=" + baseUrl);

            Map<String, String> message = remoteMessage.getData();

            // Check if message contains a data payload.
            if (!message.isEmpty()) {
                Log.d(TAG, "Message data: " + message);
            }

            // Each of these is null when its key is missing from the data map.
            String pingId = message.get(DataPingIdKey);
            String trackingId = message.get(DataTrackingIdKey);
            String title = message.get(DataTitleKey);
            String body = message.get(DataBodyKey);
            String imageUrl = message.get(DataImageUrlKey);
            String dataPlayerId = message.get(DataPlayerIdKey);

            // Runs before any id key is set in Crashlytics and before any report, so a dropped
            // message leaves no ping ack and no tracking event.
            if (!shouldShowNotification(dataPlayerId, storedPlayerId)) {
                // Messages for another player, or with no stored player, are dropped without any report.
                Log.d(
                    TAG,
                    "Push suppressed (no display, tracking or ping ack): " + DataPlayerIdKey + " ("
                        + dataPlayerId + ") does not match the stored player id ("
                        + storedPlayerId + ").");
                return;
            }

            // A malformed traceparent is dropped instead of being forwarded.
            String fnteReceivedMessageTraceParent = getValidTraceparent(message);

            // The key is set only for a traceparent that passed the format check.
            if (fnteReceivedMessageTraceParent != null) {
                crashSetKey(DataTraceparentKey, fnteReceivedMessageTraceParent);
            }

            Log.d(TAG, "Message received from: " + remoteMessage.getFrom());

            // Logged to logcat and also kept as a Crashlytics breadcrumb, so later non-fatals show
            // when the push arrived.
            String arrivalLog = "Push recebido. pingId=" + pingId
                + " trackingId=" + trackingId + " "
                + FntPushDiagnostics.describeArrival(remoteMessage, appState);
            Log.d(TAG, arrivalLog);
            crashLog(arrivalLog);

            // Stays empty when the message has neither a ping id nor a tracking id; awaitReports
            // then returns at once.
            List<Runnable> reports = new ArrayList<>();

            if (pingId != null) {
                crashSetKey(DataPingIdKey, pingId);

                // The lambda runs later on a pool thread, so it captures the values read above
                // rather than reading state again.
                reports.add(
                    () -> sendPingEvent(pingId, baseUrl, deviceId, playerToken, fnteReceivedMessageTraceParent));
            }

            if (trackingId != null) {
                crashSetKey(DataTrackingIdKey, trackingId);

                reports.add(
                    () ->
                        sendTrackingEvent(
                            trackingId,
                            baseUrl,
                            deviceId,
                            playerToken,
                            fnteReceivedMessageTraceParent,
                            appState));
            }

            // Blocks this callback until both reports finish or the budget expires; the
            // notification below is shown only after that.
            awaitReports(reports);

            // Both title and body are required to show a notification, while the reports above are
            // sent either way.
            if (title != null && body != null) {
                showNotification(title, body, imageUrl, message);
            }
        } catch (Throwable e) {
            // Last resort: no Throwable may escape the listener.
            crashReport("onMessageReceived failed", e);
        }
    }

    @Override
    public void onNewToken(String token) {
        // Only delegates to the parent listener; no token is stored here.
        super.onNewToken(token);
    }

    // Returns fnte-traceparent only if it has the expected format; null otherwise
    // (absent or invalid).
    private static String getValidTraceparent(Map<String, String> message) {
        String candidate = message.get(DataTraceparentKey);
        if (candidate == null) {
            return null;
        }

        if (isValidTraceparent(candidate)) {
            return candidate;
        }

        // Only the length goes to the log, not the rejected value.
        String warning = "fnte-traceparent fora do formato esperado; descartado. length="
            + candidate.length();
        Log.w(TAG, warning);
        crashLog(warning);
        return null;
    }

    // Exactly 55 characters: "<version>-<trace-id>-<parent-id>-<flags>", lowercase hex with dashes at 2, 35 and 52.
    private static boolean isValidTraceparent(String value) {
        // Positions: 2 version chars, dash at 2, 32 trace chars at 3–34, dash at 35, 16 parent
        // chars at 36–51, dash at 52, 2 flag chars at 53–54, so length 55; uppercase hex fails the
        // check.
        if (value.length() != TraceparentLength) {
            return false;
        }

        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (i == 2 || i == 35 || i == 52) {
                if (c != '-') {
                    return false;
                }
            } else if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
                return false;
            }
        }

        return true;
    }

    // Foreground when the process is foreground or visible; background otherwise,
    // and also when the lookup fails.
    private static String getAppState() {
        try {
            ActivityManager.RunningAppProcessInfo memState = new ActivityManager.RunningAppProcessInfo();
            // Fills the info object with the importance of this process.
            ActivityManager.getMyMemoryState(memState);
            boolean foreground =
                memState.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    || memState.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
            String appState = foreground ? AppStateForeground : AppStateBackground;
            Log.d(TAG, "appState importance=" + memState.importance + " appState=" + appState);
            return appState;
        } catch (Throwable e) {
            crashReport("appState failed", e);
            return AppStateBackground;
        }
    }

    // A message is handled only when it names the stored player; with no stored
    // player or a different one it is dropped.
    private static boolean shouldShowNotification(String dataPlayerId, String storedPlayerId) {
        // A null on either side counts as no match.
        if (dataPlayerId == null || storedPlayerId == null) {
            return false;
        }
        return dataPlayerId.equals(storedPlayerId);
    }

    private void showNotification(
        String title, String body, String imageUrl, Map<String, String> message) {
        Log.d(
            TAG,
            "showNotification title=" + title + " body=" + body + " imageUrl=" + imageUrl);

        try {
            Context context = getApplicationContext();
            NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from Android 8.0 on; creating one with an id that already exists
            // keeps the existing channel, so the importance here matters only the first time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel =
                    new NotificationChannel(
                        FcmNotificationChannel, "General", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }

            Intent launchIntent =
                context
                    .getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            // Every data entry, fnte-* keys included, is copied as an extra so the launched
            // activity receives the whole payload.
            for (Map.Entry<String, String> entry : message.entrySet()) {
                launchIntent.putExtra(entry.getKey(), entry.getValue());
            }

            // The id comes from the current time truncated to int, so notifications posted in
            // different milliseconds get different ids and do not replace one another. It is also
            // the request code, so each notification keeps its own PendingIntent and extras.
            int notificationId = (int) System.currentTimeMillis();
            PendingIntent pendingIntent =
                PendingIntent.getActivity(
                    context,
                    notificationId,
                    launchIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // getIdentifier returns 0 when the drawable does not exist, which triggers the
            // fallback to the app icon.
            int iconId =
                context
                    .getResources()
                    .getIdentifier("fnt_notification_small", "drawable", context.getPackageName());
            if (iconId == 0) {
                iconId = context.getApplicationInfo().icon;
            }

            NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, FcmNotificationChannel)
                    .setSmallIcon(iconId)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent);

            notificationManager.notify(notificationId, builder.build());
        } catch (Throwable t) {
            // Absorb Throwable so a failure here does not kill the app process.
            crashReport("showNotification failed", t);
        }
    }

    // Runs every report (ping ack, tracking event) in parallel and waits up to
    // ReportWaitBudgetMs for all of them before the notification is shown.
    private static void awaitReports(List<Runnable> reports) {
        // Returns before any pool is created when there is nothing to send.
        if (reports.isEmpty()) {
            return;
        }

        // One thread per report, so the ping ack and the tracking event run at the same time.
        ExecutorService pool = Executors.newFixedThreadPool(reports.size());
        CountDownLatch latch = new CountDownLatch(reports.size());
        for (Runnable report : reports) {
            pool.execute(
                () -> {
                    // countDown sits in finally so a report that throws still releases the waiting
                    // caller.
                    try {
                        report.run();
                    } finally {
                        latch.countDown();
                    }
                });
        }
        // Accepts no new tasks and lets the threads end when done; reports still running after a
        // timeout keep running in the background.
        pool.shutdown();

        try {
            // await returns false when the budget runs out before every report has counted down.
            if (!latch.await(ReportWaitBudgetMs, TimeUnit.MILLISECONDS)) {
                String budgetExceededLog = "Orcamento de espera do report estourou ("
                    + ReportWaitBudgetMs
                    + "ms). Exibindo a notificacao sem confirmacao do envio.";
                Log.w(TAG, budgetExceededLog);
                crashLog(budgetExceededLog);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller, which goes on to show the notification.
            Thread.currentThread().interrupt();
            Log.w(TAG, "Espera do report interrompida. Exibindo a notificacao.", e);
        }
    }

    private void sendPingEvent(
        String pingId, String baseUrl, String deviceId, String playerToken, String traceparent) {
        // Holds whether the user has notifications enabled; it becomes the only field of the ping
        // ack body.
        boolean notificationsAllowedByUser = NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();
        Log.d(
            TAG,
            "sendPingEvent pingId=" + pingId
                + " baseUrl=" + baseUrl
                + " deviceId=" + deviceId
                + " notificationsAllowedByUser=" + notificationsAllowedByUser
                + " " + DataTraceparentKey + "=" + traceparent);

        try {
            // Missing player data throws into the catch below, so the failure is recorded as a
            // non-fatal and no request is sent.
            if (baseUrl == null || deviceId == null || playerToken == null) {
                throw new IllegalStateException(
                    "sendPingEvent: dados do player ausentes."
                        + " baseUrl=" + baseUrl
                        + " deviceId=" + deviceId
                        + " playerToken=" + (playerToken == null ? null : "<redacted>"));
            }

            // Example body: {"notificationsAllowedByUser":true}.
            String json = "{\"notificationsAllowedByUser\":" + notificationsAllowedByUser + "}";

            postWithRetry(
                baseUrl + "players/me/devices/" + deviceId + "/reachability-pings/" + pingId + "/acks",
                json,
                playerToken,
                traceparent,
                "Ping ack",
                "pingId",
                pingId);
        } catch (Exception e) {
            crashReport("Failed to send ping ack. pingId = " + pingId, e);
        }
    }

    // ISO-8601 UTC timestamp with seven fractional digits (milliseconds padded with zeros).
    private static String utcNow() {
        // A single reading feeds both the seconds part and the fraction, so the two always agree.
        long timeMs = System.currentTimeMillis();
        SimpleDateFormat dateFormatData =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        dateFormatData.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Example: timeMs % 1000 = 42 gives ".0420000Z"; the format is in UTC with Locale.ROOT so
        // digits do not depend on the device locale.
        return dateFormatData.format(new Date(timeMs))
            + String.format(Locale.ROOT, ".%03d0000Z", timeMs % 1000);
    }

    private void sendTrackingEvent(
        String trackingId,
        String baseUrl,
        String deviceId,
        String playerToken,
        String traceparent,
        String appState) {
        // Taken when this report starts running on its pool thread.
        String receivedUtc = utcNow();
        Log.d(
            TAG,
            "sendTrackingEvent trackingId=" + trackingId
                + " baseUrl=" + baseUrl
                + " deviceId=" + deviceId
                + " receivedUtc=" + receivedUtc
                + " appState=" + appState
                + " " + DataTraceparentKey + "=" + traceparent);

        try {
            if (baseUrl == null || deviceId == null || playerToken == null) {
                throw new IllegalStateException(
                    "sendTrackingEvent: dados do player ausentes."
                        + " baseUrl=" + baseUrl
                        + " deviceId=" + deviceId
                        + " playerToken=" + (playerToken == null ? null : "<redacted>"));
            }

            // Example result:
            // {"trackingId":"<id>","data":{"received_utc":"…","device_id":"…","app_state":"background"}}.
            String json = "{\"trackingId\":\"" + trackingId + "\","
                + "\"data\":{"
                + "\"received_utc\":\"" + receivedUtc + "\","
                + "\"device_id\":\"" + deviceId + "\","
                + "\"app_state\":\"" + appState + "\""
                + "}}";

            postWithRetry(
                baseUrl + "tracking-events",
                json,
                playerToken,
                traceparent,
                "Tracking event",
                "trackingId",
                trackingId);
        } catch (Exception e) {
            crashReport("Failed to send tracking event. trackingId = " + trackingId, e);
        }
    }

    // Sends a JSON POST with up to PostMaxAttempts attempts. Backend responses (2xx or not) are
    // final and never resent; only network failures (IOException) go into the next attempt,
    // after a short backoff.
    private void postWithRetry(
        String url,
        String json,
        String playerToken,
        String traceparent,
        String eventName,
        String logKey,
        String eventId) {
        // Non-null whenever the loop ends without returning, because every path that reaches the
        // end of the loop goes through the IOException catch.
        IOException lastNetworkError = null;
        // Comma-separated durations of the failed attempts, for example "7003,7001", added to the
        // final report.
        StringBuilder attemptDurationsMs = new StringBuilder();

        // Trace: attempt 1 throws IOException, sleep 1000 ms, attempt 2 throws, break, then the
        // persistent failure below is reported.
        for (int attempt = 1; attempt <= PostMaxAttempts; attempt++) {
            long attemptStart = SystemClock.elapsedRealtime();
            try {
                int responseCode = postJson(url, json, playerToken, traceparent);

                // Any 2xx counts as success and ends the method with no Crashlytics record.
                if (responseCode >= 200 && responseCode < 300) {
                    long attemptDurationMs = SystemClock.elapsedRealtime() - attemptStart;
                    Log.d(
                        TAG,
                        eventName + " enviado. " + logKey + "=" + eventId
                            + " tentativa=" + attempt + "/" + PostMaxAttempts
                            + " duracaoMs=" + attemptDurationMs
                            + " responseCode=" + responseCode);
                    return;
                }

                // Any other status is final: it is logged, reported as a non-fatal with the status
                // code, and the method returns without another attempt.
                String backendRejectionLog =
                    eventName + " falhou (backend); sem retry. " + logKey + "=" + eventId
                        + " tentativa=" + attempt + "/" + PostMaxAttempts
                        + " url=" + url + " responseCode=" + responseCode;
                Log.w(TAG, backendRejectionLog);
                crashLog(backendRejectionLog);
                crashReport(
                    "Backend rejected " + eventName + "; no retry. " + logKey + " = " + eventId + " url = " + url + " responseCode = " + responseCode,
                    new FntPushBackendException(
                        "Backend recusou o envio. tipo=" + eventName + " " + logKey + "=" + eventId
                            + " url=" + url + " responseCode=" + responseCode, responseCode));
                return;
            } catch (IOException e) {
                long attemptDurationMs = SystemClock.elapsedRealtime() - attemptStart;
                if (attemptDurationsMs.length() > 0) {
                    attemptDurationsMs.append(',');
                }
                attemptDurationsMs.append(attemptDurationMs);

                lastNetworkError = e;
                String networkFailureLog =
                    eventName + " falhou (rede). " + logKey + "=" + eventId
                        + " tentativa=" + attempt + "/" + PostMaxAttempts
                        + " duracaoMs=" + attemptDurationMs
                        + " url=" + url
                        + " erro=" + e.getClass().getName()
                        + " mensagem=" + e.getMessage();
                Log.w(TAG, networkFailureLog, e);
                crashLog(networkFailureLog);

                // No sleep after the last attempt.
                if (attempt == PostMaxAttempts) {
                    break;
                }

                // Grows linearly: 1000 ms after attempt 1, 2000 ms after attempt 2 if the attempt
                // count were raised.
                long backoffMs = PostRetryStepMs * attempt;
                Log.d(
                    TAG,
                    "Aguardando " + backoffMs + "ms antes da tentativa "
                        + (attempt + 1) + "/" + PostMaxAttempts + ". " + logKey + "=" + eventId);

                // An interrupted sleep ends the retries early; the persistent failure is still
                // reported with the error from the last attempt.
                if (!sleepBeforeRetry(backoffMs)) {
                    String interruptedBackoffLog =
                        "Espera interrompida; tentativas encerradas. tipo=" + eventName
                            + " " + logKey + "=" + eventId
                            + " ultimaTentativa=" + attempt + "/" + PostMaxAttempts;
                    Log.w(TAG, interruptedBackoffLog);
                    crashLog(interruptedBackoffLog);
                    break;
                }
            }
        }

        // Reached only after network failures; includes the device state at the time of reporting
        // for diagnosis.
        FntPushNetworkException persistentNetworkFailure =
            new FntPushNetworkException(
                "Falha de rede no envio de push. tipo=" + eventName + " " + logKey + "=" + eventId
                    + " url=" + url
                    + " causa=" + lastNetworkError.getClass().getName()
                    + " duracoesMs=" + attemptDurationsMs
                    + " " + FntPushDiagnostics.describeDeviceState(getApplicationContext()),
                lastNetworkError);
        crashReport(
            "Failed to send " + eventName + " after " + PostMaxAttempts
                + " network attempts. " + logKey + " = " + eventId + " url = " + url,
            persistentNetworkFailure);
    }

    // Sleeps the backoff before the next attempt. Returns false, restoring the interrupt
    // flag, if the sleep was interrupted.
    private static boolean sleepBeforeRetry(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.w(TAG, "Backoff do tracking event interrompido.", e);
            return false;
        }
    }

    /**
     * Returns the HTTP status code; connect, write and read errors surface as IOException for
     * postWithRetry to retry.
     */
    private int postJson(String url, String json, String playerToken, String traceparent)
        throws IOException {
        Log.d(
            TAG,
            "postJson url=" + url
                + " json=" + json
                + " " + DataTraceparentKey + "=" + traceparent);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // The token is never null here, because both callers check for it before posting.
            connection.setRequestProperty(HeaderTokenKey, playerToken);

            // The trace header is sent only when the message carried a valid traceparent.
            if (traceparent != null) {
                connection.setRequestProperty(HeaderPushTraceparentKey, traceparent);
            }

            connection.setDoOutput(true);

            // Bounds each attempt; without these an attempt could block past the wait budget.
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);

            // The body stream is closed before the status is read, which completes the request.
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = json.getBytes("UTF-8");
                os.write(input, 0, input.length);
            }

            // For 4xx and 5xx this returns the code instead of throwing, which is how
            // postWithRetry tells backend rejections from network errors.
            return connection.getResponseCode();
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, releasing the connection after each attempt.
                connection.disconnect();
            }
        }
    }

    // Logs and records a non-fatal in Crashlytics. If Crashlytics is unavailable the
    // report stays only in logcat instead of becoming a crash itself.
    private static void crashReport(String message, Throwable e) {
        Log.e(TAG, message, e);
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log(message);
            crashlytics.recordException(e);
        } catch (Throwable t) {
            Log.w(TAG, "Crashlytics unavailable; reports only in logcat.", t);
        }
    }

    private static void crashLog(String message) {
        // Guarded for the same reason as crashReport(...).
        try {
            FirebaseCrashlytics.getInstance().log(message);
        } catch (Throwable t) {
            Log.w(TAG, "Crashlytics unavailable; breadcrumb only in logcat.", t);
        }
    }

    private static void crashSetKey(String key, String value) {
        // Guarded for the same reason as crashReport(...).
        try {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value);
        } catch (Throwable t) {
            Log.w(TAG,
                "Crashlytics is unavailable; push key will not be added if there are any records.",
                t);
        }
    }
}
