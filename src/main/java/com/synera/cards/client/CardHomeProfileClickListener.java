/*
 * Opens the profile screen for the signed-in account when the home screen's profile view is
 * clicked, passing the first element of the stored account data as the uid.
 */
package com.synera.cards.client;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.api.AccountStore;

class CardHomeProfileClickListener implements View.OnClickListener {
  final CardHomeActivity activity;
  
  CardHomeProfileClickListener(CardHomeActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onClick(View v) {
    Intent intent = new Intent(activity.context, ProfileActivity.class);
    intent.putExtra("uid", AccountStore.getAccountData(activity.context)[0]);
    // Only an Activity can start for a result, so the result (request code 100) returns to it; any
    // other context just starts the profile screen and gets no result.
    if (activity.context instanceof Activity) {
      ((Activity) activity.context).
          startActivityForResult(intent,
                                 100);
    } else {
      activity.context.startActivity(intent);
    }
  }
  
} /* End of CardHomeProfileClickListener handler */
