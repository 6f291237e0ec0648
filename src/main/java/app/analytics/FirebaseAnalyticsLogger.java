/*
 * Forwards each logged event and its extras to the injected AnalyticsService, always passing the
 * fixed string "clx" as the first argument ahead of the event name.
 */
package app.analytics;

import android.os.Bundle;

import app.measurement.AnalyticsService;

public class FirebaseAnalyticsLogger implements AnalyticsLogger {
    private final AnalyticsService analyticsConnector;

    public FirebaseAnalyticsLogger(AnalyticsService firebaseAnalytics) {
        this.analyticsConnector = firebaseAnalytics;
    }

    @Override
    public void logEvent(String event, Bundle extras) {
        this.analyticsConnector.logEvent("clx", event, extras);
    }
}
