/*
 * Stands in when no analytics service exists: every event is discarded and only a debug line is
 * logged.
 */
package app.analytics;

import android.os.Bundle;

import app.logging.CrashLog;

public class NoOpAnalyticsLogger implements AnalyticsLogger {
    @Override
    public void logEvent(String event, Bundle extras) {
        CrashLog.getInstance().debug("Skipping logging Crashlytics event to Firebase, no Firebase Analytics");
    }
}
