/*
 * Stand-in for Firebase's com.google.firebase.events.Publisher (firebase-components), under the
 * shrunk name the code uses (com.google.firebase.b.d). a(event) is publish.
 */
package com.google.firebase.b;

public interface d {
	void a(a_2<?> event);
}
