package com.synera.cards.client;

import android.view.View;

/**
 * handle user dismiss of the reward message dialog.
 */
class RewardDismissListener implements View.OnClickListener {
  final RewardActivity activity;
  
  RewardDismissListener(RewardActivity a) {
    activity = a;
  }
  
  @Override
  public void onClick(View view) {
    // Only the message dialog closes; the activity stays open.
    activity.useDialog.dismiss();
  }
  
} /* End of RewardDismissListener handler */
