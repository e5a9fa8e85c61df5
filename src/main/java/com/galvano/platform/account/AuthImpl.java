/*
 * Single-instance account entry point whose Initialize passes the game's Activity on to the
 * account core, once the common setup has stored the client secret.
 */
package com.galvano.platform.account;

import android.app.Activity;
import android.content.Context;

import com.galvano.platform.account.core.Joyple;

/**
 * Account facade that the top-level Joyple.Common.Init calls after CommonImpl. It is the only
 * caller of account.core.Joyple.initialize.
 */
public class AuthImpl {

    /**
     * The holder class delays creating the instance until the first GetInstance call. JVM class
     * initialization makes that creation thread-safe without locking.
     */
    private static final class AuthImplHolder {
        static final AuthImpl Instance = new AuthImpl();
    }

    public static AuthImpl GetInstance() {
        return AuthImplHolder.Instance;
    }

    /**
     * The context must be the game's Activity. The client secret comes from GameInfoManager, which
     * CommonImpl.Initialize has already filled.
     */
    public void Initialize(Context context) {
        // The cast throws ClassCastException for any context that is not an Activity.
        Joyple.getInstance().initialize((Activity) context);
    }
}
