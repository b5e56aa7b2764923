/*
 * Runs view animations: a show, pause and slide-away dismissal driven by the view's property
 * animator, and a one-shot animation loaded from a resource.
 */
package cn.quavitia.kxcamera;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

public class AnimationManager {
    private static final long SLIDE_START_DELAY = 2000;
    private static final long SLIDE_DURATION = 400;

    /**
     * Shows the view, then after a pause slides it off to the right and hides it.
     */
    public void startSlideDismissAnimation(final View view) {
        // Cancelling and resetting translation and alpha lets a second call restart from a fully
        // shown view instead of a partly slid, faded one.
        view.animate().cancel();
        view.setTranslationX(0f);
        view.setAlpha(1f);
        view.setVisibility(View.VISIBLE);
        // Slides by the view's own width, so a view not yet laid out (width 0) only fades.
        view.animate().translationX(view.getWidth()).alpha(0f).setStartDelay(SLIDE_START_DELAY)
                .setDuration(SLIDE_DURATION).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Runs only if the animation ends; a cancelled run leaves the view
                        // visible.
                        view.setVisibility(View.GONE);
                    }
                }).start();
    }

    public static void startRotateAnimation(Context context, View view, int animRes) {
        view.startAnimation(AnimationUtils.loadAnimation(context, animRes));
    }
}
