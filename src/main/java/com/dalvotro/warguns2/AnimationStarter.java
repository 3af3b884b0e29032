package com.dalvotro.warguns2;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * This Runnable takes an animation and a view and starts the animation
 * on the view if it's available.
 * <p/>
 * The view is held through a WeakReference so it may be garbage
 * collected.  If the view goes away, the animation is not started.
 */
final class AnimationStarter
        implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    /**
     * @param VIEW      The View that the animation will animate.
     * @param ANIMATION The Animation to apply to the View.
     */
    public AnimationStarter(final View VIEW,
                            final Animation ANIMATION) {
        viewRef = new WeakReference<>(VIEW);
        animation = ANIMATION;
    }

    /**
     * Skipped when the view has been collected or is GONE. An INVISIBLE view still gets the
     * animation.
     */
    @Override
    public final void run() {
        // Get a reference to the View for later use.
        final View VIEW = viewRef.get();

        // Check if the view and animation are not null.
        if (VIEW != null && animation != null) {
            // Only animate a view that is not gone.
            if (VIEW.getVisibility() != View.GONE) {
                // Start the animation.
                VIEW.startAnimation(animation);
            }
        }
    }
}
