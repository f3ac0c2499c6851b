package com.synera.cards.client;

/**
 * Refreshes OrderDetailActivity when run.
 */
class OrderDetailRefreshTask implements Runnable {
  final OrderDetailActivity activity;
  
  OrderDetailRefreshTask(OrderDetailActivity a) {
    activity = a;
  }
  
  @Override
  public void run() {
    // Calls refresh directly on whichever thread runs this task.
    activity.refresh();
  }
} /* End of OrderDetailRefreshTask class */
