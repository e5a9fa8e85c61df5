/*
 * Stand-in for android.support.v4.app.Fragment (Android support library v4). It extends the
 * framework's android.app.Fragment, so the framework FragmentManager behind
 * FragmentActivity.getSupportFragmentManager() hosts it and runs its whole lifecycle.
 */
package android.support.v4.app;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class Fragment extends android.app.Fragment {

    public Fragment() {
    }

    /**
     * FragmentTransaction.setCustomAnimations takes view animations (res/anim: translate, alpha,
     * scale) as the support library does, while the framework manager only loads Animators. A view
     * animation is played here on the fragment's view, and the framework gets a timer of the same
     * length, so it keeps an exiting view in its container until the animation has ended. Any
     * other resource (an animator) is left to the framework.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        View view = getView();
        if (nextAnim == 0 || view == null) {
            return null;
        }

        Animation animation;
        try {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        } catch (RuntimeException e) {
            // Not a view animation: the framework loads it as an Animator.
            return null;
        }

        view.startAnimation(animation);
        return ValueAnimator.ofFloat(0f, 1f).setDuration(animation.computeDurationHint());
    }
}
