package com.synera.cards.client;

import android.view.ViewTreeObserver;

class OnlineCardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
  final OnlineCardImageActivity activity;

  OnlineCardLayoutListener(OnlineCardImageActivity a) {
    activity = a;
  }

  /**
   * Runs on every layout pass, so the offsets follow any change in size.
   */
  @Override
  public void onGlobalLayout() {
    // shift the rotated view by half the width/height difference,
    // and down by a further 24dp.
    int textWidth = activity.rotatedText.getWidth();
    int textHeight = activity.rotatedText.getHeight();
    float difference = textWidth - textHeight;
    activity.rotatedText.
        setTranslationX(-.5f * difference);
    // 24dp rounded to pixels, e.g. density 2.0 gives 48 and 1.5 gives 36.
    int topMargin = (int) (activity.
        getResources().getDisplayMetrics().density * 24.0f + 0.5f);
    activity.rotatedText.setTranslationY(difference * .5f + topMargin);

  }
} /* End of OnlineCardLayoutListener class */
