package com.synera.cards.client;

import android.content.DialogInterface;

class RewardConfirmListener implements DialogInterface.OnClickListener {
  final RewardActivity activity;
  
  RewardConfirmListener(RewardActivity a) {
    activity = a;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    // If loader 3 still exists, initLoader reuses it rather than starting a fresh request.
    activity.createProgress();
    // gets the loader manger and starts the reward loader
    activity.
        getSupportLoaderManager().
        initLoader(3,
            null, activity.pendingRedeem);
    
  }
  
} /* End of RewardConfirmListener class */
