/*
 * Stand-in for Firebase's com.google.firebase.events.Subscriber (firebase-components), under the
 * shrunk name the code uses (com.google.firebase.b.c). a(type, [executor,] handler) is subscribe.
 */
package com.google.firebase.b;

import java.util.concurrent.Executor;

public interface c {
	<T> void a(Class<T> type, Executor executor, b<? super T> handler);

	<T> void a(Class<T> type, b<? super T> handler);
}
