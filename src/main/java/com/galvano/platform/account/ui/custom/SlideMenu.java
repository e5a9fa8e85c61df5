/*
 * RelativeLayout that keeps a menu panel just left of its own left edge and brings it into view by
 * scrolling the whole layout to a negative X. setMenu wraps the menu view in a FrameLayout child,
 * and onLayout places that frame at negative x. openMenu and closeMenu start a Scroller animation
 * that computeScroll steps through on each draw, with postInvalidate keeping it going until it
 * finishes. An optional shadow drawable is painted after each child.
 */
package com.galvano.platform.account.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

public class SlideMenu extends RelativeLayout {

    private Context _context;
    private Scroller _scroller;

    private FrameLayout _menu = null;
    private boolean _isShowMenu = false;
    private Drawable _menuShadow;

    public SlideMenu(Context context) {
        this(context, null);
    }

    public SlideMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        _context = context;
        _scroller = new Scroller(context, new AccelerateDecelerateInterpolator());
    }

    public void closeMenu() {
        // Already closed at scroll 0, so nothing is animated and the flag is left as is.
        if (getScrollX() != 0) {
            _isShowMenu = false;
            // dx is minus the current scroll, so it ends at 0; for example, scrollX -300 gives dx
            // 300.
            _scroller.startScroll(getScrollX(), 0, -getScrollX(), 0);
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns false once the animation is done, which stops the redraw
        // loop.
        if (_scroller.computeScrollOffset()) {
            scrollTo(_scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (_menuShadow != null) {
            // The shadow is drawn along the right edge of every child drawn, as wide as the
            // drawable's intrinsic width.
            final int shadowWidth = _menuShadow.getIntrinsicWidth();
            final int childRight = child.getRight();
            _menuShadow.setBounds(childRight, child.getTop(), childRight + shadowWidth, child.getBottom());
            _menuShadow.draw(canvas);
        }
        return result;
    }

    public boolean isShowMenu() {
        return _isShowMenu;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (_menu != null) {
            // The frame spans x from -width to 0, outside the visible area, so it only shows when
            // scrollX is negative.
            _menu.layout(-_menu.getMeasuredWidth(), 0, 0, b);
        }
    }

    public void openMenu() {
        // The open position is scrollX = -menu width; with width 300 and scrollX 0, dx is -300 - 0
        // = -300, ending at -300.
        if (_menu != null && getScrollX() != -_menu.getMeasuredWidth()) {
            _isShowMenu = true;
            _scroller.startScroll(getScrollX(), 0, -_menu.getMeasuredWidth() - getScrollX(), 0);
            invalidate();
        }
    }

    public void setMenu(int menuId) {
        // Inflating with a null parent drops the root's layout params from the XML.
        View view = LayoutInflater.from(getContext()).inflate(menuId, null);
        setMenu(view);
    }

    public void setMenu(View view) {
        // Only the first call installs a menu; later calls are ignored.
        if (_menu == null) {
            _menu = new FrameLayout(_context);
            this.addView(_menu);
            if(view != null) {
                _menu.removeView(view);
            }
            _isShowMenu = false;
            _menu.addView(view);
        }
    }

    public void setMenuShadow(int drawableId) {
        Drawable drawable = getResources().getDrawable(drawableId);
        setMenuShadow(drawable);
    }

    public void setMenuShadow(Drawable d) {
        _menuShadow = d;
        invalidate();
    }
}
