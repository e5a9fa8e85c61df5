/*
 * EditText that tells a registered listener when the back key is released, before the input method
 * handles it, such as while the soft keyboard is showing; the key still goes on to normal
 * handling.
 */
package com.galvano.platform.account.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class BackPressEditText extends EditText {

    public interface OnBackPressListener {
        public void onBackPress(View v);
    }

    private OnBackPressListener _listener;

    public BackPressEditText(Context context) {
        super(context);
    }

    public BackPressEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackPressEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_UP triggers the callback, so one press gives one call rather than one for
        // down and one for up.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if(_listener != null) {
                _listener.onBackPress(this);
            }
        }
        // The superclass result is returned unchanged, so the listener cannot consume the key.
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnBackPressListener(OnBackPressListener listener) {
        _listener = listener;
    }
}
