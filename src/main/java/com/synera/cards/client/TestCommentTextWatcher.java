/*
 * Enables the send button after each edit when the comment has text or an attachment is set, and
 * disables it otherwise.
 */
package com.synera.cards.client;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Enables the send button when there is text or an attachment.
 */
class TestCommentTextWatcher implements TextWatcher {
  final TestCommentActivity activity;
  
  TestCommentTextWatcher(TestCommentActivity a) {
    activity = a;
  }
  
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  
  }
  
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  
  }
  
  @Override
  public void afterTextChanged(Editable s) {
    String input = activity.commentInput.getText().toString();
    // Example: empty text with an attachment enables sending; empty text without an attachment
    // disables it.
    if ((activity.commentInput.getText() != null &&
         input.length() > 0) || activity.attachment != null) {
      activity.sendButton.setEnabled(true);
    } else {
      activity.sendButton.setEnabled(false);
    }
    
  }
  
} /* End of TestCommentTextWatcher class */
