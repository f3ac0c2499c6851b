package com.synera.cards.client;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.api.AccountStore;

class CardHomeProfileClickListener implements View.OnClickListener {
  final CardHomeActivity activity;
  
  CardHomeProfileClickListener(CardHomeActivity a) {
    activity = a;
  }
  
  @Override
  public void onClick(View v) {
    Intent p = new Intent(activity.context, ProfileActivity.class);
    // The first entry of the account data is sent as uid.
    p.putExtra("uid", AccountStore.getAccountData(activity.context)[0]);
    // Result code 100 comes back only when the context is an Activity; otherwise the profile
    // starts without a result.
    if (activity.context instanceof Activity) {
      ((Activity) activity.context).
          startActivityForResult(p,
                                 100);
    } else {
      activity.context.startActivity(p);
    }
  }
  
} /* End of CardHomeProfileClickListener handler */
