package com.galvano.platform.account.ui.common;

/**
 * Implemented by the activity that hosts BaseFragments (JoypleMainActivity); a fragment reaches it
 * through BaseFragment.fragmentAware, set when the fragment is attached.
 */
public interface FragmentAware {
    /**
     * The fragment ends the screen: the host finishes.
     */
    void fragmentFinish(BaseFragment fragment);

    /**
     * Called from the fragment's onStart, so the host can set its header for the fragment's type.
     */
    void fragmentOnStart(BaseFragment fragment);

    /**
     * Back: pops the top screen, or closes the host at the root.
     */
    void fragmentPushBack();

    /**
     * Shows the fragment over the current one, with a back stack entry.
     */
    void fragmentSwitch(BaseFragment fragment);

    /**
     * Shows or hides the host's main layout; may be called from any thread.
     */
    void setMainVisibility(int visibility);
}
