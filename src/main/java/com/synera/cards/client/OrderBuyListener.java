package com.synera.cards.client;

import android.view.View;

import com.synera.cards.client.models.OrderNGViewmodel;

/**
 * Adds the shown order to the view model when it can be bought.
 */
class OrderBuyListener implements View.OnClickListener {
  final OrderDetailActivity activity;
  
  OrderBuyListener(OrderDetailActivity a) {
    activity = a;
  }
  
  @Override
  public void onClick(View view) {
    // Clicks on an order that cannot be bought are ignored, and nothing happens while the view
    // model is still null.
    if (activity.order.canbuy) {
      OrderNGViewmodel viewModel = activity.viewModel;
      if (viewModel != null) {
        viewModel.addOrder(activity.order);
        activity.onOrderAdded();
      }
    }
  }
} /* End of OrderBuyListener class. */
