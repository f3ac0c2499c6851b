/*
 * Runnable that shows the soft keyboard for the comment box's window and then moves focus into the
 * comment box.
 */
package com.synera.cards.client;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows the keyboard and focuses the comment box.
 */
class TestCommentFocusTask implements Runnable {
  final TestCommentActivity activity;
  
  TestCommentFocusTask(TestCommentActivity a) {
    activity = a;
  }
  
  @Override
  public void run() {
    InputMethodManager imm = (InputMethodManager) activity.
        getSystemService(Context.INPUT_METHOD_SERVICE);
    // This toggles the keyboard, so if it is already showing, this call hides it instead.
    imm.toggleSoftInputFromWindow(activity.commentInput.
            getApplicationWindowToken(),
        InputMethodManager.SHOW_IMPLICIT, 0);
    activity.commentInput.requestFocus();
  }
} /* End of TestCommentFocusTask class */
