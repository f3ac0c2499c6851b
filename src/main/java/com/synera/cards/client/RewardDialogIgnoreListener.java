/*
 * Dialog button listener that takes no action of its own. The activity it is given is not kept.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

class RewardDialogIgnoreListener implements DialogInterface.OnClickListener {
  
  RewardDialogIgnoreListener(RewardActivity rewardActivity) {

  }
  
  /**
   * The dialog's own button handling still closes it.
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Do nothing
  }
  
} /* End of RewardDialogIgnoreListener class */
