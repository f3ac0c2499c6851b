/*
 * Closes the online card image screen and plays a left-to-right slide as it goes.
 */
package com.synera.cards.client;

import android.view.View;

import com.synera.cards.coral.R;

class OnlineCardCloseListener implements View.OnClickListener {
  final OnlineCardImageActivity activity;

  OnlineCardCloseListener(OnlineCardImageActivity a) {
    activity = a;
  }

  @Override
  public void onClick(View v) {
    activity.finish();
    // Called straight after finish() so that this transition replaces the default one.
    activity.overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
  }
} /* End of OnlineCardCloseListener class */
