/*
 * Keeps one process-wide profile slot: getInstance returns the single instance, setProfile and
 * clear replace or empty the slot, and getProfile reads it.
 */
package com.galvano.platform.account.model.local;

import com.galvano.platform.account.model.JoypleProfile;

/**
 * Local copy of the logged-in user's profile. The account request layer stores each profile reply
 * here before the caller's callback runs; logout, withdraw and failed logins clear it.
 */
public class JoypleData {

    /**
     * The holder class is loaded on the first getInstance call, and class initialization runs
     * once, so the instance is created once without explicit locking.
     */
    private static final class JoypleDataHolder {
        static final JoypleData instance = new JoypleData();
    }

    public static JoypleData getInstance() {
        return JoypleDataHolder.instance;
    }

    /**
     * volatile so a profile stored on one thread is seen by reads on others; null means none is
     * held.
     */
    private volatile JoypleProfile profile;

    private JoypleData() {
    }

    public JoypleProfile getProfile() {
        return profile;
    }

    public void setProfile(JoypleProfile profile) {
        this.profile = profile;
    }

    public void clear() {
        profile = null;
    }
}
