package io.sentry.config;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.vbox.MainActivity;
import io.sentry.android.core.SentryLogcatAdapter;

/** The app's analytics helpers over FirebaseAnalytics. */
public final class AnalyticsHelper {
    private AnalyticsHelper() {}

    /** Library helper merged into this class: a Sentry hint carrying the given hint object (HintUtils). */
    public static io.sentry.w_2 createHint(Object hint) {
        return new io.sentry.w_2();
    }

    /** Analytics instance, or null when it cannot be had. */
    public static FirebaseAnalytics getAnalytics(Context context) {
        try {
            return FirebaseAnalytics.getInstance(context);
        } catch (Throwable e) {
            SentryLogcatAdapter.w("FirebaseAnalytics", "getInstance failed", e);
            return null;
        }
    }

    /** Device id sent with the events. */
    public static String getDeviceId(Context context) {
        return MainActivity.getDeviceId(context);
    }

    /** Starts analytics at app start. */
    public static void init(Context context) {
        getAnalytics(context);
    }

    /** Purchase event. */
    public static void logPurchase(Context context, double amount, String currency, String planId, String serverId) {
        try {
            FirebaseAnalytics analytics = getAnalytics(context);
            if (analytics == null) return;
            Bundle params = new Bundle();
            params.putDouble("value", amount);
            params.putString("currency", currency);
            params.putString("item_id", planId);
            params.putString("server_id", serverId);
            String deviceId = getDeviceId(context);
            if (deviceId != null) params.putString("device_id", deviceId);
            analytics.logEvent("purchase", params);
        } catch (Throwable e) {
            SentryLogcatAdapter.w("FirebaseAnalytics", "logPurchase failed", e);
        }
    }

    /** VPN connect event for a server. */
    public static void logVpnConnect(Context context, String serverId) {
        try {
            FirebaseAnalytics analytics = getAnalytics(context);
            if (analytics == null) return;
            Bundle params = new Bundle();
            params.putString("server_id", serverId != null ? serverId : "");
            String deviceId = getDeviceId(context);
            if (deviceId != null) params.putString("device_id", deviceId);
            analytics.logEvent("vpn_connect", params);
        } catch (Throwable e) {
            SentryLogcatAdapter.w("FirebaseAnalytics", "logVpnConnect failed", e);
        }
    }
}
