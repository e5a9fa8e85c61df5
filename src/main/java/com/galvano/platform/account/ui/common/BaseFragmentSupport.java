package com.galvano.platform.account.ui.common;

/**
 * Fragment handling of a host activity (JoypleActivity).
 */
public interface BaseFragmentSupport {
    /**
     * Adds the fragment to the content view, without a back stack entry.
     */
    void addFragment(BaseFragment fragment);

    /**
     * Pops the top back stack entry; returns false when a PASS entry was popped together with the
     * entry beneath it.
     */
    boolean popFragment();

    /**
     * Replaces the shown fragment, with a back stack entry named after the fragment type.
     */
    void switchFragment(BaseFragment fragment);
}
