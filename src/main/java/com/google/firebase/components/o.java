package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.b.a_2;
import com.google.firebase.b.b;
import com.google.firebase.b.c;
import com.google.firebase.b.d;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Holds published events in a queue until a() flushes it. After that, each event goes to every
 * handler registered for its type, and each handler runs on its own executor.
 */
class o implements c, d {
  private final Executor executor;

  // Handlers per event type, each with the executor that runs it.
  private final Map<Class<?>, ConcurrentHashMap<b<Object>, Executor>> subscribers =
      new HashMap<>();

  // Events held back until the queue is flushed; null once flushed.
  private Queue<a_2<?>> pendingEvents = new ArrayDeque<>();

  o(Executor executor) {
    this.executor = executor;
  }

  /**
   * Returns all subscribers for the type of the given event.
   *
   * @param event event to find subscribers for.
   * @return all subscribers for the given event.
   */
  private synchronized Set<Map.Entry<b<Object>, Executor>> getSubscribers(a_2<?> event) {
    // The outer map is read only under the lock. The returned entry set comes from a concurrent
    // map, so it can be iterated after the lock is released while registrations continue.
    Map<b<Object>, Executor> handlers = subscribers.get(event.a());
    return handlers == null ? Collections.<Map.Entry<b<Object>, Executor>>emptySet()
        : handlers.entrySet();
  }

  /**
   * Publishes all queued events; events published afterwards are delivered right away.
   */
  final void a() {
    Queue<a_2<?>> events = null;
    // Taking and nulling the queue under the lock means queued events are dispatched once, even if
    // a() runs twice. Handlers are dispatched outside the lock.
    synchronized (this) {
      if (pendingEvents != null) {
        events = pendingEvents;
        pendingEvents = null;
      }
    }
    // Another thread publishing after the queue was nulled is delivered directly and may run
    // before these queued events.
    if (events != null) {
      for (a_2<?> event : events) {
        a(event);
      }
    }
  }

  public void a(a_2<?> event) {
    // A null event throws here, before it can be queued.
    Preconditions.checkNotNull(event);

    synchronized (this) {
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }

    for (final Map.Entry<b<Object>, Executor> entry : getSubscribers(event)) {
      entry.getValue().execute(() -> ((b) entry.getKey()).a(event));
    }
  }

  @Override
  public <T> void a(Class<T> type, b<? super T> handler) {
    a(type, executor, handler);
  }

  public synchronized <T> void a(
      Class<T> type, Executor executor, b<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    if (!subscribers.containsKey(type)) {
      subscribers.put(type, new ConcurrentHashMap<b<Object>, Executor>());
    }
    // Registering the same handler again for a type replaces its executor, so it still runs once
    // per event.
    subscribers.get(type).put((b<Object>) handler, executor);
  }
}
