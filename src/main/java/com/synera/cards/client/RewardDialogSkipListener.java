/*
 * Dialog button listener that does nothing on click. The activity passed in is not kept.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

class RewardDialogSkipListener implements DialogInterface.OnClickListener {
  
  RewardDialogSkipListener(RewardActivity rewardActivity) {

  }
  
  /**
   * Closing is left to the dialog's own button handling.
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Do nothing
  }
  
} /* End of RewardDialogSkipListener class */
