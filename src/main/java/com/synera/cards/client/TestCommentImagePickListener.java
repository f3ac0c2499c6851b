/*
 * On click, hides the keyboard and opens the image picker screen, whose result comes back to the
 * comment activity.
 */
package com.synera.cards.client;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.synera.imagepickercropper.PickActivity;

/**
 * handle picking of image file by user.
 */
class TestCommentImagePickListener implements View.OnClickListener {
  final TestCommentActivity activity;
  
  TestCommentImagePickListener(TestCommentActivity a) {
    activity = a;
  }
  
  @Override
  public void onClick(View view) {
    InputMethodManager imm = (InputMethodManager) activity.
        getSystemService(Context.INPUT_METHOD_SERVICE);
    // Any view in the window gives the right token; the send button's token is used here.
    imm.hideSoftInputFromWindow(activity.sendButton.getWindowToken(), 0);
    Intent intent = new Intent(activity, PickActivity.class);
    // The result returns to the activity's onActivityResult with request code 3473, so that
    // handler must check for the same number.
    activity.startActivityForResult(intent,
        3473);
  }
  
} /* End of TestCommentImagePickListener class */
