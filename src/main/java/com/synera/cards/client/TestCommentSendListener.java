package com.synera.cards.client;

import android.os.Bundle;
import android.view.View;

/**
 * class responding to when user clicked on send button.
 *
 * Sends the comment through the loader, starting it on the first send
 * and restarting it afterwards.
 */
class TestCommentSendListener implements View.OnClickListener {
  final TestCommentActivity activity;
  
  TestCommentSendListener(TestCommentActivity a) {
    activity = a;
  }
  
  @Override
  public void onClick(View view) {
    String msg = activity.commentInput.getText().toString();
    
    // An attachment alone is enough to send, with msg then empty.
    if ((activity.commentInput != null &&
        msg.length() > 0) || activity.attachment != null) {
      Bundle queryBundle = new Bundle();
      queryBundle.putString("pid", activity.postId);
      queryBundle.putString("msg", msg);
      // Later sends use restartLoader, because initLoader would reuse loader 2 and ignore the new
      // bundle.
      if (activity.firstSend) {
        activity.loaderHost.getSupportLoaderManager().
            initLoader(2, queryBundle,
                activity.loaderHost);
        activity.firstSend = false;
      } else {
        activity.loaderHost.getSupportLoaderManager().
            restartLoader(2, queryBundle,
                activity.loaderHost);
      }
    }
  }
  
} /* End of TestCommentSendListener class */
