/*
 * Gives account screens a shared lifecycle: onAttach keeps the host activity and, when it
 * implements FragmentAware, its callbacks; onCreateView inflates the subclass's layout; onStart
 * reports the fragment to the host; and the navigation helpers forward to FragmentAware. The
 * fragment type survives re-creation through the saved-state bundle, and
 * finishLoginActivityByLoginError ends the login activity for the two fatal login error codes.
 */
package com.galvano.platform.account.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * Base of the account UI screens hosted by JoypleMainActivity. A subclass sets fragmentType and
 * layoutId in its constructor; onCreateView inflates layoutId into rootView, and the subclass
 * binds its views from rootView after calling super.
 */
public abstract class BaseFragment extends Fragment {
    private static String TAG = JoypleUtil.GetClassTagName(BaseFragment.class);

    /**
     * Bundle key under which the fragment type's enum name is saved.
     */
    private static final String FRAGMENT_TYPE_STATE_KEY = "joyple_fragment_type";

    /**
     * Error codes after which the login screen is left with the error, see
     * finishLoginActivityByLoginError: -518 the maintenance state could not be fetched, so no
     * login can be tried; -519 the profile could not be fetched after the tokens were issued, and
     * the session was expired.
     */
    private static final int[] LEAVE_LOGIN_ERROR_CODES = {-518, -519};

    protected FragmentType fragmentType;
    protected int layoutId;
    protected View rootView;
    /**
     * Set only when the host implements FragmentAware; finish, back and setMainVisibility require
     * such a host, while onStart checks for it.
     */
    protected FragmentAware fragmentAware;
    protected Activity activity;

    public BaseFragment() {
        super();
    }

    public FragmentType getFragmentType() {
        return fragmentType;
    }

    public void setFragmentType(FragmentType fragmentType) {
        this.fragmentType = fragmentType;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
        if (activity instanceof FragmentAware) {
            fragmentAware = (FragmentAware) activity;
        }
    }

    /**
     * A type set through setFragmentType is kept when the activity is re-created, since the
     * framework re-creates the fragment through its constructor.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(FRAGMENT_TYPE_STATE_KEY)) {
            // The saved name overrides whatever type the constructor set.
            fragmentType = FragmentType.valueOf(savedInstanceState.getString(FRAGMENT_TYPE_STATE_KEY));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null type saves nothing, so after re-creation the constructor's value stays.
        if (fragmentType != null) {
            outState.putString(FRAGMENT_TYPE_STATE_KEY, fragmentType.name());
        }
    }

    /**
     * Inflates layoutId anew for each view creation. rootView stays null when the layout is not
     * found (layoutId 0, or -1 without a main context).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset first so a later failed inflate does not return the view from an earlier one.
        rootView = null;
        // Any layoutId of 0 or below skips inflating; attachToRoot is false because the framework
        // adds the returned view to the container itself.
        if (layoutId > 0) {
            rootView = inflater.inflate(layoutId, container, false);
        } else {
            JoypleLogger.d(TAG + "layout not found for %s", fragmentType);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (fragmentAware != null) {
            // Runs on every start, including a return from the background, so the host hears of
            // this screen each time it becomes visible.
            fragmentAware.fragmentOnStart(this);
        }
    }

    /**
     * Ends the screen: the host activity finishes.
     */
    public void finish() {
        fragmentAware.fragmentFinish(this);
    }

    /**
     * Same as the back button of the host.
     */
    public void back() {
        fragmentAware.fragmentPushBack();
    }

    public void setMainVisibility(int visibility) {
        fragmentAware.setMainVisibility(visibility);
    }

    /**
     * Requires the host activity to be a JoypleActivity; the cast throws ClassCastException
     * otherwise.
     */
    public void showSoftkeyboard(View v) {
        ((JoypleActivity) activity).showSoftkeyboard(v);
    }

    public void hideSoftKeyboard(View v) {
        ((JoypleActivity) activity).hideSoftKeyboard(v);
    }

    /**
     * For a login error that the screen cannot recover from, the login activity ends with result
     * 15012 and the error in the "error_code" and "error_msg" extras, which the caller of the login
     * UI reports as ACCESS_FAILED with that error. Any other error leaves the screen open, so the
     * user can try again.
     */
    public void finishLoginActivityByLoginError(JoypleException exception) {
        int errorCode = exception.getErrorCode();
        // Linear scan over the two codes: -519 matches the second entry, sets result 15012 and
        // finishes, while -100 matches none and the method returns with no effect.
        for (int code : LEAVE_LOGIN_ERROR_CODES) {
            if (code == errorCode) {
                JoypleLogger.d(TAG + "finishLoginActivityByLoginError, errorCode:%d", errorCode);
                Intent intent = new Intent();
                intent.putExtra("error_code", errorCode);
                // The message comes from the server's error type, so the exception must carry an
                // API error.
                intent.putExtra("error_msg", exception.getAPIError().getErrorType());
                // The result is set before finish so it is in place when the host finishes and
                // passes it back to the caller.
                activity.setResult(15012, intent);
                finish();
                return;
            }
        }
    }
}
