/*
 * Routes events to subscribers registered per event class, each with its own executor. Events
 * posted before drainQueue runs are held in a FIFO queue; drainQueue swaps the queue for null once
 * and replays them, after which post hands each event straight to the matched subscribers'
 * executors.
 */
package app.util;

import events.Event;
import events.EventPoster;
import events.EventRegistry;
import events.EventSubscriber;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class EventBus implements EventRegistry, EventPoster
{

	/**
	 * Event class to a ConcurrentHashMap of subscriber to executor; registering the same
	 * subscriber again replaces its executor.
	 */
	private final Map subscribers = new HashMap();
	private Queue pendingEvents = new ArrayDeque();
	private final Executor executor2;

	EventBus(Executor executor)
	{
		this.executor2 = executor;
	}

	public static void dispatch(Map.Entry entry, Event event)
	{
		invokeHandler(entry, event);
	}
	
	private synchronized Set findSubscribers(Event event)
	{
		throw null;
	}

	private static void invokeHandler(Map.Entry entry, final Event event)
	{
		((EventSubscriber)entry.getKey()).handle(event);
	}

	@Override
	public synchronized void register(Class eventType, Executor executor, EventSubscriber subscriber)
	{
		Preconditions.checkNotNull(eventType);
		Preconditions.checkNotNull(subscriber);
		Preconditions.checkNotNull(executor);
		if (!subscribers.containsKey(eventType))
		{
			subscribers.put(eventType, new ConcurrentHashMap());
		}
		((ConcurrentHashMap)subscribers.get(eventType)).put(subscriber, executor);
	}

	// Takes the pending queue once and posts for each queued entry.
	void drainQueue()
	{
		Collection queued;
		synchronized (this)
		{
			queued = pendingEvents;
			if (queued != null)
			{
				// Null from here on tells post to deliver directly, so a second drainQueue call
				// finds nothing to replay.
				pendingEvents = null;
			} else
			{
				queued = null;
			}
		}
		if (queued != null)
		{
			for (Object queuedEvent : queued)
			{
				android.support.v4.media.session.b_2.a(queuedEvent);
				// Replayed outside the lock in original order; since pendingEvents is already
				// null, these posts dispatch instead of re-queuing.
				post((Event) queuedEvent);
			}
		}
	}

	public void post(Event event)
	{
		Preconditions.checkNotNull(event);
		synchronized (this)
		{
			Queue queue = pendingEvents;
			if (queue != null)
			{
				queue.add(event);
				return;
			}
		}
		for (Map.Entry entry : (Set<Map.Entry>) findSubscribers(event))
		{
			((Executor)entry.getValue()).execute(new SubscriberCall(entry, event));
		}

	}
}
