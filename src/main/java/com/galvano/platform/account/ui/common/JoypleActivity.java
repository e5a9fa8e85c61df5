/*
 * A base FragmentActivity that shows fragments in one container view, whose id subclasses set
 * through setContentViewId, and logs each lifecycle callback at verbose level. onCreate removes
 * the title bar and calls initialize, which caches the fragment manager that addFragment,
 * switchFragment and popFragment all use, so those must run after onCreate and after the container
 * id is set. Fragments are tagged, and back stack entries named, with their FragmentType's enum
 * name. This lets popFragment turn the top entry back into a FragmentType and skip entries whose
 * back type is PASS. Helpers to show and hide the soft keyboard are also provided.
 */
package com.galvano.platform.account.ui.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.galvano.platform.common.JR;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

public class JoypleActivity extends FragmentActivity implements BaseFragmentSupport {
    /**
     * Prefix put in front of every log format string below.
     */
    private static String TAG = JoypleUtil.GetClassTagName(JoypleActivity.class);

    protected FragmentManager _fragmentManager;
    protected Context _context;
    protected int _contentViewId;

    /**
     * Keeps a context a subclass assigned before onCreate and only falls back to the application
     * context when none is set.
     */
    private void initialize() {
        if (_context == null) {
            _context = getApplicationContext();
        }

        _fragmentManager = getSupportFragmentManager();
    }

    @Override
    public void addFragment(BaseFragment fragment) {
        // No back stack entry is added, so popFragment never removes this fragment; commit()
        // throws if called after the state has been saved, unlike the call in switchFragment.
        FragmentTransaction ft = _fragmentManager.beginTransaction();
        ft.add(_contentViewId, fragment, fragment.getFragmentType().name());
        ft.commit();
    }

    public void hideSoftKeyboard(View v) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        JoypleLogger.v(TAG + "onActivityResult, requestCode:%d resultCode:%d intentData:%s", requestCode, resultCode, data == null ? "NULL" : data.toString());
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        JoypleLogger.v(TAG + "%s", "onAttachFragment");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        JoypleLogger.v(TAG + "%s", "onBackPressed");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before any content view is set, so subclasses should set theirs after calling
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initialize();

        JoypleLogger.v(TAG + "%s", "onCreate, bundle:" + savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        JoypleLogger.v(TAG + "%s", "onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        JoypleLogger.v(TAG + "%s", "onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        JoypleLogger.v(TAG + "%s", "onRestart");
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        JoypleLogger.v(TAG + "%s", "onRestoreInstanceState:" + bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JoypleLogger.v(TAG + "%s", "onResume");
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        JoypleLogger.v(TAG + "%s", "onResumeFragments");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        JoypleLogger.v(TAG + "onSaveInstanceState:%s", outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        JoypleLogger.v(TAG + "%s", "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        JoypleLogger.v(TAG + "%s", "onStop");
    }

    @Override
    public boolean popFragment() {
        // Returns true after popping just the top entry, false after popping a PASS entry together
        // with the one below it. For example, with stack [A, B, C] and C's back type PASS, the
        // entry at count-2 is B, and popping B inclusive removes B and C, leaving A shown. With 0
        // or 1 entries the PASS check is skipped and a plain popBackStack is done.
        boolean end = true;
        if (_fragmentManager.getBackStackEntryCount() > 1) {
            FragmentManager.BackStackEntry backEntry = _fragmentManager.getBackStackEntryAt(_fragmentManager.getBackStackEntryCount() - 1);
            JoypleLogger.d(TAG + "Fragment back name : " + backEntry.getName());

            // valueOf relies on entry names being FragmentType names, as switchFragment writes
            // them; any other name throws IllegalArgumentException.
            FragmentType backType = FragmentType.valueOf(backEntry.getName());
            if (backType.getBackType() == FragmentType.BackType.PASS) {
                backEntry = _fragmentManager.getBackStackEntryAt(_fragmentManager.getBackStackEntryCount() - 2);
                _fragmentManager.popBackStack(backEntry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                end = false;
            }
        }

        if (end) {
            _fragmentManager.popBackStack();
        }
        return end;
    }

    /**
     * Container id used by addFragment and switchFragment as the parent view of every fragment
     * they place.
     */
    protected void setContentViewId(int id) {
        _contentViewId = id;
    }

    public void showSoftkeyboard(View v) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        super.startActivityFromFragment(fragment, intent, requestCode);
        JoypleLogger.v(TAG + "%s", "startActivityFromFragment");
    }

    @Override
    public void switchFragment(BaseFragment fragment) {
        FragmentTransaction ft = _fragmentManager.beginTransaction();
        // The first two animations run when moving forward; the last two run when this transaction
        // is reversed by a back stack pop.
        ft.setCustomAnimations(
                JR.anim("layout_leftin"),
                JR.anim("layout_leftout"),
                JR.anim("layout_rightin"),
                JR.anim("layout_rightout")
                );

        ft.replace(_contentViewId, fragment, fragment.getFragmentType().name());
        // The back stack entry takes the same name as the tag so popFragment can map it back to a
        // FragmentType.
        ft.addToBackStack(fragment.getFragmentType().name());
        // Lets the switch go through even after onSaveInstanceState, at the cost of the
        // transaction possibly being lost if the activity is restored.
        ft.commitAllowingStateLoss();
    }
}
