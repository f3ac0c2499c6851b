/*
 * Closes the coupon dialog on click. When the coupon is to be marked used, it first swaps in the
 * used marker and greys the coupon image. It refreshes the activity only when the listener was
 * built with refreshOnClick.
 */
package com.synera.cards.client;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.synera.cards.coral.R;

import app.api.AppUtils;

/**
 * Closes the coupon dialog, marking the coupon as used and refreshing when asked.
 */
class CouponUsedClickListener implements View.OnClickListener {
  final CouponActivity activity;
  final boolean refreshOnClick;
  
  CouponUsedClickListener(CouponActivity activity, boolean refreshOnClick) {
    this.activity = activity;
    this.refreshOnClick = refreshOnClick;
  }
  
  @Override
  public void onClick(View view) {
    
    if (activity.markUsed) {
      activity.usedMarker.setImageDrawable(activity.
          getResources().getDrawable(R.drawable.ic_marker_used_coupon));
      // The drawable already shown is filtered in place and set back on the same view, so the
      // coupon keeps its picture but shows it as used.
      Drawable drawable = activity.couponImage.getDrawable();
      AppUtils.applyUsedFilter(drawable);
      activity.couponImage.setImageDrawable(drawable);
    }
  
    if (refreshOnClick) {
      activity.refresh();
    }
    // Dismissal comes last, so it also happens when no marking or refresh is done.
    activity.couponDialog.dismiss();
  }
} /* End of CouponUsedClickListener class */
