/*
 * Delivers typed events to subscribed handlers, buffering them until
 * enablePublishingAndFlushPending is first called. subscribe fills a map from event type to a
 * concurrent map of handlers and their executors, under the object lock. publish either appends to
 * the pending queue or, once the queue is gone, looks up the handlers for the event's exact type
 * and passes each one to its executor. Matching is on the exact type only, so a handler registered
 * for a supertype does not receive a subtype's events.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Holds published events in a queue until enablePublishingAndFlushPending() flushes it. After
 * that, each event goes to every handler registered for its type, and each handler runs on its own
 * executor.
 */
class EventBus implements Subscriber, Publisher {
  /**
   * Default executor for subscribe calls that do not pass one.
   */
  private final Executor executor;

  // Handlers per event type, each with the executor that runs it.
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> subscribers =
      new HashMap<>();

  // Events held back until the queue is flushed; null once flushed.
  private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

  EventBus(Executor executor) {
    this.executor = executor;
  }

  /**
   * Returns all subscribers for the type of the given event.
   *
   * @param event event to find subscribers for.
   * @return all subscribers for the given event.
   */
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getSubscribers(Event<?> event) {
    // The outer map is read only under the lock. The returned entry set comes from a concurrent
    // map, so it can be iterated after the lock is released while registrations continue.
    Map<EventHandler<Object>, Executor> handlers = subscribers.get(event.getType());
    // An event whose type has no handlers is dropped without error.
    return handlers == null ? Collections.<Map.Entry<EventHandler<Object>, Executor>>emptySet()
        : handlers.entrySet();
  }

  /**
   * Publishes all queued events; events published afterwards are delivered right away.
   */
  final void enablePublishingAndFlushPending() {
    Queue<Event<?>> events = null;
    // Taking and nulling the queue under the lock means queued events are dispatched once, even if
    // this runs twice. Handlers are dispatched outside the lock.
    synchronized (this) {
      if (pendingEvents != null) {
        events = pendingEvents;
        pendingEvents = null;
      }
    }
    // Another thread publishing after the queue was nulled is delivered directly and may run
    // before these queued events.
    if (events != null) {
      // The flushed events go back through publish, which now finds the queue null and dispatches
      // them in the order they were queued.
      for (Event<?> event : events) {
        publish(event);
      }
    }
  }

  public void publish(Event<?> event) {
    // A null event throws here, before it can be queued.
    Preconditions.checkNotNull(event);

    synchronized (this) {
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }

    for (final Map.Entry<EventHandler<Object>, Executor> entry : getSubscribers(event)) {
      // execute only hands the work to the executor, so publish returns before the handlers run
      // unless that executor runs tasks inline.
      entry.getValue().execute(() -> ((EventHandler) entry.getKey()).handle(event));
    }
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    subscribe(type, executor, handler);
  }

  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    // A per-type map is created on the first subscription for that type and is never removed.
    if (!subscribers.containsKey(type)) {
      subscribers.put(type, new ConcurrentHashMap<EventHandler<Object>, Executor>());
    }
    // Registering the same handler again for a type replaces its executor, so it still runs once
    // per event.
    subscribers.get(type).put((EventHandler<Object>) handler, executor);
  }
}
