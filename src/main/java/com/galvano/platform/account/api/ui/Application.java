package com.galvano.platform.account.api.ui;

import android.graphics.Bitmap;

/**
 * State shared by the account screens across launches (not an android.app.Application).
 */
public class Application {
    /**
     * Background of the account screens (JoypleMainActivity), in place of the layout's own; the
     * screen recycles and clears it when it is destroyed.
     */
    public static Bitmap backgroundImage;

    /**
     * Flag of the account main screen; JoypleActivityHelper clears it when the result of that
     * screen (request 15002) arrives.
     */
    public static boolean mainFlag;
}
