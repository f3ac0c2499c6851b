package com.synera.cards.client;

import androidx.annotation.NonNull;
import androidx.transition.Transition;

/**
 * Ends the welcome screen's opening animation: once the buttons have moved into place they are
 * wired, and an account already on the device is routed on.
 */
class TransitionEndListener implements Transition.TransitionListener {
  final WelcomeActivity activity;

  TransitionEndListener(WelcomeActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onTransitionEnd(@NonNull Transition transition) {
    transition.removeListener(this);
    activity.initLoginButtons();
    activity.routeByExistingAccount();
  }

  @Override
  public void onTransitionStart(@NonNull Transition transition) {
  }

  @Override
  public void onTransitionCancel(@NonNull Transition transition) {
  }

  @Override
  public void onTransitionPause(@NonNull Transition transition) {
  }

  @Override
  public void onTransitionResume(@NonNull Transition transition) {
  }
}
