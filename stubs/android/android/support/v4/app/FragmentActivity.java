/*
 * Stand-in for android.support.v4.app.FragmentActivity (Android support library v4); the first
 * commit also names it by its shrunk name android.support.v4.app.g. A plain android.app.Activity
 * whose support FragmentManager is the framework's own fragment manager, so fragments are added,
 * restored, popped by the back key and resumed by the framework.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;

public class FragmentActivity extends Activity {

    private FragmentManager mSupportFragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (mSupportFragmentManager == null) {
            mSupportFragmentManager = new FragmentManager(getFragmentManager());
        }
        return mSupportFragmentManager;
    }

    /**
     * Called when a support fragment is attached to this activity.
     */
    public void onAttachFragment(Fragment fragment) {
    }

    @Override
    public void onAttachFragment(android.app.Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof Fragment) {
            onAttachFragment((Fragment) fragment);
        }
    }

    /**
     * As in the support library, runs after onResume, once the fragments have been resumed.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        onResumeFragments();
    }

    /**
     * Called when the fragments have been resumed.
     */
    protected void onResumeFragments() {
    }

    /**
     * Starts the activity for the fragment: the framework hands the result to the fragment's
     * onActivityResult.
     */
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        // No check on requestCode here, unlike the support library, which throws
        // IllegalArgumentException for a code that needs more than the lower 16 bits.
        super.startActivityFromFragment(fragment, intent, requestCode);
    }
}
