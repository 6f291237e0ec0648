/*
 * Turns connector messages into named events. It reads the "name" string and the "params" bundle
 * from the extras, then picks a handler by the "_o" origin found inside the params. Messages with
 * null extras or no name are dropped. Missing params become an empty bundle. When the chosen
 * handler has not been set, the event is discarded.
 */
package analytics;

import app.analytics.AnalyticsEventHandler;

import connector.AnalyticsConnector;

import logging.AppLogger;

import android.os.Bundle;

import java.util.Locale;

/**
 * Implementation of an AnalyticsConnectorListener which forwards events to a listener registered
 * with Crashlytics, or a listener registered with the internal SDK.
 */
class AnalyticsListener implements AnalyticsConnector.AnalyticsMessageListener {
    /**
     * Compared with the "_o" value read from the inner params bundle, not the outer message
     * extras.
     */
    private static final String CRASHLYTICS_ORIGIN = "clx";

    // Extra parameter containing the origin
    private static final String EVENT_OPT_ORIGIN = "_o";

    // Extra parameter containing the actual name for the event
    private static final String EVENT_NAME = "name";

    // Extra parameter containing the params for the event
    private static final String EVENT_PARAMS = "params";

    /**
     * Both handlers stay null until their setters run; events routed to a null handler are
     * silently dropped by dispatch.
     */
    private AnalyticsEventHandler defaultListener;
    private AnalyticsEventHandler crashlyticsListener;

    // Pass the event on to the given listener, if there is one.
    private static void dispatch(
            AnalyticsEventHandler listener, String name, Bundle params) {
        if (listener == null) {
            return;
        }
        listener.onEvent(name, params);
    }

    private void routeEvent(String eventName, Bundle eventExtras) {
        // A missing "_o" key yields null, which routes the event to the default handler.
        String origin = eventExtras.getString(EVENT_OPT_ORIGIN);
        // Calling equals on the constant keeps a null origin from throwing.
        AnalyticsEventHandler eventHandler = CRASHLYTICS_ORIGIN.equals(origin) ? crashlyticsListener : defaultListener;
        // The whole params bundle is passed on, including the "_o" entry itself.
        dispatch(eventHandler, eventName, eventExtras);
    }

    /** {@inheritDoc} */
    @Override
    public void onMessage(int clientId, Bundle messageExtras) {
        // Logged for every message, including those later dropped for null extras or a missing
        // name.
        AppLogger.getInstance()
                .verbose(String.format(Locale.US, "Analytics listener received message. ID: %d, Extras: %s", clientId, messageExtras));

        if (messageExtras == null) {
            return;
        }

        // Only inspect the bundle if there is an event name present.
        final String eventName = messageExtras.getString(EVENT_NAME);

        if (eventName != null) {
            Bundle eventExtras = messageExtras.getBundle(EVENT_PARAMS);

            if (eventExtras == null) {
                // An empty bundle lets routeEvent call getString without a null check; such events
                // carry no origin and go to the default handler.
                eventExtras = new Bundle();
            }

            routeEvent(eventName, eventExtras);
        }
    }

    /**
     * Set the default event listener to forward events which do not have the Crashlytics origin
     * parameter.
     *
     * @param listener The analytics listener to forward events to.
     */
    public void setDefaultListener(AnalyticsEventHandler listener) {
        defaultListener = listener;
    }

    /**
     * Set the Crashlytics event listener to forward events which have the Crashlytics origin
     * parameter.
     *
     * @param listener The analytics listener to forward events to.
     */
    public void setCrashlyticsListener(AnalyticsEventHandler listener) {
        crashlyticsListener = listener;
    }
}
