/*
 * Stand-in for Firebase's com.google.firebase.events.EventHandler (firebase-components), under the
 * shrunk name the code uses (com.google.firebase.b.b). a(event) is handle(event).
 */
package com.google.firebase.b;

public interface b<T> {
	void a(a_2<T> event);
}
