/*
 * Builds one-line key=value strings for logging, describing how a push message arrived and the
 * device's power, standby, data-saver, network and battery state. Each value is read through a
 * Probe lambda passed to read or readOrNull, so a failing system call yields "err" or null and the
 * rest of the line is still built. Fields gated by API level print "n/a" on older devices, and
 * describeDeviceState hands the network fields to describeNetwork.
 */
package com.fenvolor.rice.plugins.pushv2;

import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.google.firebase.messaging.RemoteMessage;

final class FntPushDiagnostics {
    /**
     * Printed for values absent on this API level or with no source, as distinct from ReadFailed,
     * which marks a probe that threw.
     */
    private static final String NotAvailable = "n/a";
    private static final String ReadFailed = "err";

    private FntPushDiagnostics() {
    }

    /**
     * priority is the priority the message was sent with, and deliveredPriority is the one it was
     * delivered with, so a mismatch between them shows up side by side.
     */
    static String describeArrival(RemoteMessage message, String appState) {
        return "appState=" + appState +
            " priority=" + read(() -> priorityName(message.getOriginalPriority())) +
            " deliveredPriority=" + read(() -> priorityName(message.getPriority())) +
            " deliveryDelayMs=" + read(() -> {
                long sentTime = message.getSentTime();
                // Wall-clock now minus the message's sent time, e.g. sent at 1000 and read at 1450
                // gives 450; a sent time of zero or less prints "n/a".
                return sentTime > 0L ? System.currentTimeMillis() - sentTime : NotAvailable;
            }) +
            " processAgeMs=" + read(() -> SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime());
    }

    static String describeDeviceState(Context context) {
        // These managers may be null, but every use sits inside a probe, so a resulting exception
        // prints "err" for that field only.
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        BatteryManager batteryManager = context.getSystemService(BatteryManager.class);
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);

        // The SDK checks sit outside read, so on API levels without the call the field prints
        // "n/a" rather than "err"; lightDoze needs Tiramisu, while standbyBucket and
        // backgroundRestricted need P.
        return "doze=" + read(() -> powerManager.isDeviceIdleMode()) +
            " lightDoze=" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? read(() -> powerManager.isDeviceLightIdleMode()) : NotAvailable) +
            " powerSave=" + read(() -> powerManager.isPowerSaveMode()) +
            " batteryOptimizationIgnored=" + read(() -> powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) +
            " standbyBucket=" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? read(() -> standbyBucketName(context.getSystemService(UsageStatsManager.class).getAppStandbyBucket())) : NotAvailable) +
            " backgroundRestricted=" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? read(() -> context.getSystemService(ActivityManager.class).isBackgroundRestricted()) : NotAvailable) +
            " dataSaver=" + read(() -> dataSaverName(connectivityManager.getRestrictBackgroundStatus())) +
            " " + describeNetwork(connectivityManager) +
            " battery=" + read(() -> batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)) +
            " charging=" + read(() -> batteryManager.isCharging()) +
            " interactive=" + read(() -> powerManager.isInteractive());
    }

    /**
     * Both name fields come from the deprecated NetworkInfo, printing "none" without an active
     * network or "err" together if the lookup throws. Capabilities and link properties are fetched
     * only for a non-null active Network, and their fields print "n/a" otherwise.
     */
    private static String describeNetwork(ConnectivityManager connectivityManager) {
        String activeInfo;
        String activeType;
        try {
            @SuppressWarnings("deprecation")
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            activeInfo = activeNetworkInfo == null ? "none" : activeNetworkInfo.getDetailedState().name();
            activeType = activeNetworkInfo == null ? "none" : activeNetworkInfo.getTypeName();
        } catch (Throwable ignored) {
            activeInfo = ReadFailed;
            activeType = ReadFailed;
        }

        Network network = readOrNull(() -> connectivityManager.getActiveNetwork());
        NetworkCapabilities capabilities = network == null ? null : readOrNull(() -> connectivityManager.getNetworkCapabilities(network));
        LinkProperties linkProperties = network == null ? null : readOrNull(() -> connectivityManager.getLinkProperties(network));

        return "network=" + activeInfo +
            " networkType=" + activeType +
            " validated=" + (capabilities == null ? NotAvailable : capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) +
            " vpn=" + (capabilities == null ? NotAvailable : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) +
            " privateDns=" + (linkProperties == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? NotAvailable : linkProperties.isPrivateDnsActive());
    }

    /**
     * Any value other than high or normal prints "unknown".
     */
    private static String priorityName(int priority) {
        switch (priority) {
            case RemoteMessage.PRIORITY_HIGH:
                return "high";
            case RemoteMessage.PRIORITY_NORMAL:
                return "normal";
            default:
                return "unknown";
        }
    }

    private static String standbyBucketName(int bucket) {
        switch (bucket) {
            case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
                return "active";
            case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
                return "working_set";
            case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
                return "frequent";
            case UsageStatsManager.STANDBY_BUCKET_RARE:
                return "rare";
            case UsageStatsManager.STANDBY_BUCKET_RESTRICTED:
                return "restricted";
            // Unmapped buckets print their raw integer so new values stay visible.
            default:
                return String.valueOf(bucket);
        }
    }

    private static String dataSaverName(int status) {
        switch (status) {
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                return "disabled";
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                return "enabled";
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                return "allowlisted";
            default:
                return String.valueOf(status);
        }
    }

    /**
     * String.valueOf turns a null result into "null" and booleans into "true" or "false"; any
     * Throwable, errors included, becomes "err".
     */
    private static String read(Probe<?> probe) {
        try {
            Object value = probe.read();
            return String.valueOf(value);
        } catch (Throwable ignored) {
            return ReadFailed;
        }
    }

    /**
     * Failure and a genuine null both give null, and callers print "n/a" for either.
     */
    private static <T> T readOrNull(Probe<T> probe) {
        try {
            return probe.read();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Lets probe lambdas throw checked exceptions, which the wrappers catch.
     */
    private interface Probe<T> {
        T read() throws Exception;
    }
}
