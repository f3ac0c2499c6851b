/*
 * Runnable that calls revealHideSuccess on the OrderFragment it was built with.
 */
package app.cards.screens;

class DeferredRunnable implements Runnable {
    final OrderFragment target;

    DeferredRunnable(OrderFragment target) {
        this.target = target;
    }

    @Override
    public void run() {
        target.revealHideSuccess();
    }
}
