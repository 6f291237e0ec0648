/*
 * Keeps the active breadcrumb registry and event logger in two volatile fields, and hands callers
 * lambdas that read those fields at call time, so objects obtained early keep working after a
 * swap. The constructor subscribes to the deferred connector. When it arrives, an
 * AnalyticsListener is registered under origin "clx" or, failing that, "crash". On success both
 * fields are replaced under the object lock, and handlers queued while the registrar was active
 * are replayed into the new sink. If neither origin registers, the initial collaborators stay in
 * place for good.
 */
package analytics;

import app.analytics.AnalyticsLogger;
import app.analytics.AnalyticsLoggerImpl;
import app.analytics.FirebaseBreadcrumbListener;
import app.analytics.NoOpAnalyticsLogger;
import app.analytics.TimeoutAnalyticsLogger;

import app.breadcrumbs.BreadcrumbHandler;
import app.breadcrumbs.BreadcrumbRegistry;
import app.breadcrumbs.BreadcrumbsRegistrar;

import inject.AnalyticsProvider;
import inject.DeferredValue;

import connector.AnalyticsConnector;

import logging.AppLogger;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Wires the analytics connector into the app's logging pipeline:
 *
 * <ul>
 *     <li>{@link #getEventLogger()} returns a logger that forwards events to the
 *         currently active event logger.</li>
 *     <li>{@link #getEventSink()} returns a registrar that forwards breadcrumb
 *         handlers to the currently active breadcrumb registry.</li>
 * </ul>
 *
 * <p>Once the analytics connector becomes available, the bridge swaps the default
 * breadcrumb registry and event logger for Firebase-backed ones.</p>
 */
public class AnalyticsBridge {
    /**
     * Read only once, by subscribeToAnalytics during construction.
     */
    private final AnalyticsProvider registry;
    /**
     * Handlers added while the sink is a BreadcrumbsRegistrar, guarded by this. Only that type
     * triggers queuing, so handlers given to another initial registry are not carried across the
     * swap. The list is never cleared.
     */
    private final List<BreadcrumbHandler> pendingListeners;

    /**
     * Volatile so the lambdas returned by getEventSink and getEventLogger see the swapped instance
     * on any thread; writes after construction happen only inside the synchronized block in
     * onAnalyticsAvailable.
     */
    private volatile BreadcrumbRegistry sink;
    private volatile AnalyticsLogger eventLogger;

    /**
     * Creates a bridge that subscribes to Firebase Analytics and defaults to a no-op logger.
     *
     * @param asdkListenerRegistry Deferred provider of the analytics connector.
     */
    public AnalyticsBridge(AnalyticsProvider asdkListenerRegistry) {
        // Defaults to a BreadcrumbsRegistrar, which enables queuing in addListener, and a logger
        // that drops events until the swap.
        this(asdkListenerRegistry, new BreadcrumbsRegistrar(), new NoOpAnalyticsLogger());
    }

    /**
     * Creates a bridge with explicit collaborators for registry subscription,
     * breadcrumb registration, and event logging.
     *
     * @param asdkListenerRegistry Deferred provider of the analytics connector.
     * @param breadcrumbSink Breadcrumb registry used before Firebase is available.
     * @param analyticsLogger Default event logger used before Firebase is available.
     */
    public AnalyticsBridge(AnalyticsProvider asdkListenerRegistry, BreadcrumbRegistry breadcrumbSink, AnalyticsLogger analyticsLogger) {
        registry = asdkListenerRegistry;
        sink = breadcrumbSink;
        pendingListeners = new ArrayList<>();
        eventLogger = analyticsLogger;
        // Subscription comes after every field is assigned, because onAnalyticsAvailable reads
        // pendingListeners and overwrites sink and eventLogger.
        subscribeToAnalytics();
    }

    // When AnalyticsConnector is available swap to a breadcrumb sink that will forward all recorded
    // breadcrumbs to Analytics.
    private void subscribeToAnalytics() {
        registry.whenAvailable(this::onAnalyticsAvailable);
    }

    private void logEvent(String name, Bundle params) {
        // Reads the volatile field without locking. Events logged before the swap go to the
        // initial logger and are not replayed later.
        eventLogger.logEvent(name, params);
    }

    private void addListener(BreadcrumbHandler listener) {
        // Shares the lock with the swap block, so a handler is either queued before the replay
        // loop runs or registered directly on the new sink, never lost in between.
        synchronized (this) {
            if (sink instanceof BreadcrumbsRegistrar) {
                pendingListeners.add(listener);
            }
            // The handler is registered on the current sink even when queued, so it takes effect
            // immediately and is registered again on the new sink after the swap.
            sink.registerHandler(listener);
        }
    }

    private void onAnalyticsAvailable(DeferredValue deferredValue) {
        AppLogger.getInstance().debug("AnalyticsConnector now available.");
        // Assumes the deferred value is an AnalyticsConnector; anything else throws
        // ClassCastException here.
        AnalyticsConnector eventHandler = (AnalyticsConnector) deferredValue.get();
        AnalyticsLoggerImpl abtForwardingLogger = new AnalyticsLoggerImpl(eventHandler);
        AnalyticsListener analyticsListener = new AnalyticsListener();
        AnalyticsConnector.AnalyticsListenerRegistration eventListener = registerListener(eventHandler, analyticsListener);
        // Null means both origins were refused, so sink and eventLogger keep their initial
        // instances.
        if (eventListener != null) {
            AppLogger.getInstance().debug("Registered Firebase Analytics listener.");
            FirebaseBreadcrumbListener asdkBreadcrumbSink = new FirebaseBreadcrumbListener();
            // Event calls are wrapped with a 500 millisecond timeout around the forwarding logger.
            TimeoutAnalyticsLogger timeoutEventLogger = new TimeoutAnalyticsLogger(abtForwardingLogger, 500, TimeUnit.MILLISECONDS);

            // Hand the queued handlers over and swap in the new instances under the same lock
            // that addListener uses.
            synchronized (this) {
                // Replays every handler queued so far into the new sink before it becomes visible
                // through the field.
                for (BreadcrumbHandler listener : pendingListeners) {
                    asdkBreadcrumbSink.registerHandler(listener);
                }
                // Events from the connector without the "clx" origin now reach the breadcrumb
                // listener, and "clx" events reach the timeout logger that eventLogger also points
                // to.
                analyticsListener.setDefaultListener(asdkBreadcrumbSink);
                analyticsListener.setCrashlyticsListener(timeoutEventLogger);
                // Assigned last, so the new sink already holds every queued handler when
                // addListener first sees it.
                sink = asdkBreadcrumbSink;
                eventLogger = timeoutEventLogger;
            }
        } else {
            AppLogger.getInstance().warn("Could not register Firebase Analytics listener; a listener is already registered.");
        }
    }

    // Register the analyticsListener. Try both origins for compatibility.
    private static AnalyticsConnector.AnalyticsListenerRegistration registerListener(
            AnalyticsConnector eventHandler,
            AnalyticsListener analyticsListener) {
        // The "clx" origin is tried first; a null result means the connector refused it.
        AnalyticsConnector.AnalyticsListenerRegistration eventListener = eventHandler.registerListener("clx", analyticsListener);

        if (eventListener == null) {
            AppLogger.getInstance().debug("Could not register AnalyticsConnectorListener with Crashlytics origin.");
            // Fallback origin, tried only when "clx" was refused.
            eventListener = eventHandler.registerListener("crash", analyticsListener);

            if (eventListener != null) {
                // The update warning is logged only when the fallback origin succeeded.
                AppLogger.getInstance().warn(
                        "A new version of the Google Analytics for Firebase SDK is now available. For improved "
                                + "performance and compatibility with Crashlytics, please update to the latest "
                                + "version.");
            }
        }
        // Null when both origins were refused; onAnalyticsAvailable relies on that to keep its
        // defaults.
        return eventListener;
    }

    /**
     * Returns the logger used for app events and analytics forwarding.
     *
     * <p>The returned logger delegates to the Firebase-backed implementation once
     * Analytics becomes available.</p>
     *
     * @return event logger that forwards to the currently active logger
     */
    public AnalyticsLogger getEventLogger() {
        // Returns a method reference bound to this bridge, not the current logger, so the caller
        // follows later swaps without asking again.
        return this::logEvent;
    }

    /**
     * Returns a registrar for breadcrumb handlers.
     *
     * <p>The returned registrar delegates to the Firebase-backed breadcrumb listener
     * once Analytics becomes available.</p>
     *
     * @return registrar that forwards to the currently active breadcrumb registry
     */
    public BreadcrumbRegistry getEventSink() {
        // Bound to addListener, so registrations obtained before the swap still get queued or
        // forwarded correctly afterwards.
        return this::addListener;
    }

}
