/*
 * A single static slot for the game activity. It stays null until the game assigns it, and every
 * plugin call and reply reads it.
 */
package com.galvano.platform.ue4;

import android.app.Activity;

/**
 * Shared state of the Unreal bridge. The game sets UEGameActivity to its GameActivity before the
 * first plugin call; every plugin reads it at call time for its context and UI thread, and
 * UE4SendObject hands the replies to it.
 */
public class JoypleConfig {
	public static Activity UEGameActivity;
}
