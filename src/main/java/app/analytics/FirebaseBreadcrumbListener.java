/*
 * Turns analytics events into breadcrumb strings once a BreadcrumbReceiver has been registered
 * through setBreadcrumbHandler, and drops events that arrive before that. Each event becomes a
 * JSON object holding the name and a parameters object copied from the bundle, prefixed with
 * "$A$:".
 */
package app.analytics;

import android.os.Bundle;

import app.breadcrumbs.BreadcrumbProvider;
import app.breadcrumbs.BreadcrumbReceiver;
import app.logging.CrashLog;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseBreadcrumbListener implements AnalyticsEventListener, BreadcrumbProvider {
    private BreadcrumbReceiver breadcrumbHandler;

    /**
     * Copies every bundle key with its raw value, so extras must be non-null. Example: event
     * "open" with {id=7} gives {"name":"open","parameters":{"id":7}}.
     */
    private static String toJsonEvent(String event, Bundle extras) throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject eventData = new JSONObject();

        for(String key : extras.keySet()) {
            eventData.put(key, extras.get(key));
        }

        json.put("name", event);
        json.put("parameters", eventData);
        return json.toString();
    }

    @Override
    public void setBreadcrumbHandler(BreadcrumbReceiver breadcrumbHandler) {
        this.breadcrumbHandler = breadcrumbHandler;
        CrashLog.getInstance().debug("Registered Firebase Analytics event receiver for breadcrumbs");
    }

    @Override
    public void onEvent(String event, Bundle extras) {
        // Reads the field once so that the null check and the call use the same receiver.
        BreadcrumbReceiver handler = this.breadcrumbHandler;
        if (handler != null) {
            try {
                String breadcrumbEvent = toJsonEvent(event, extras);
                handler.addBreadcrumb("$A$:" + breadcrumbEvent);
            } catch (JSONException e) {
                CrashLog.getInstance().warn("Unable to serialize Firebase Analytics event to breadcrumb.");
            }
        }

    }
}
