/*
 * Stand-in for Firebase's com.google.firebase.events.Subscriber (firebase-components), with the
 * two subscribe methods the code implements (the library's interface also has unsubscribe).
 */
package com.google.firebase.events;

import java.util.concurrent.Executor;

public interface Subscriber {
	<T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler);

	<T> void subscribe(Class<T> type, EventHandler<? super T> handler);
}
