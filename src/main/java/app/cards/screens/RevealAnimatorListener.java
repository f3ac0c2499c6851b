/*
 * When the animation it listens to ends, posts a DeferredRunnable for the owning OrderFragment to
 * run one second later through a Handler on the current thread's looper.
 */
package app.cards.screens;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;

class RevealAnimatorListener extends AnimatorListenerAdapter {

    final OrderFragment owner;

    RevealAnimatorListener( OrderFragment orderFragment) {
        super();
        this.owner = orderFragment;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        new Handler().postDelayed(new DeferredRunnable(this.owner), 1000);
    }
}
