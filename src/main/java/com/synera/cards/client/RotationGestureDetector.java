/*
 * Turns two-finger touch events into a rotation angle for each move and hands each angle on to
 * rotate an overlay. onTouchEvent records the first finger on ACTION_DOWN and the second on
 * ACTION_POINTER_DOWN, and clears them when fingers lift. On ACTION_MOVE with both set, it
 * compares the angle of the line between the fingers with the previous move's angle. Each delta
 * goes to the listener's activity together with that activity's focus point.
 */
package com.synera.cards.client;

import android.view.MotionEvent;

import androidx.annotation.NonNull;

/**
 * Rotation detection class, tracking the angle between two pointers.
 */
public class RotationGestureDetector {

  /**
   * Marker type with no methods; the detector reaches its handler through a cast when a move is
   * measured.
   */
  public interface RotationListener {

  }

  public static class DefaultRotationListener implements RotationListener {

  }

  /**
   * Marks a pointer index as unset; no rotation is measured while either index holds it.
   */
  private static final int INVALID_POINTER_ID = -1;
  private float pivotX;
  private float pivotY;
  /**
   * Degrees turned between the last two moves, kept between -180 and 180.
   */
  private float rotationDelta;
  private float lastX1;
  private float lastY1;
  /**
   * Set on each new finger, so the next move only records positions and reports a zero delta.
   */
  private boolean rotationStarted;
  private int primaryPointerIndex;
  private int secondaryPointerIndex;
  private RotationListener listener;

  public RotationGestureDetector(RotationListener aListener) {
    listener = aListener;
    primaryPointerIndex = INVALID_POINTER_ID;
    secondaryPointerIndex = INVALID_POINTER_ID;
  }

  /**
   * method to get event touch on screen, and handle rotation
   * @param event - in this case gesture rotation
   * @return always true
   */
  public boolean onTouchEvent(@NonNull MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        pivotX = event.getX();
        pivotY = event.getY();
        primaryPointerIndex = event.findPointerIndex(
            event.getPointerId(0));
        rotationDelta = 0;
        rotationStarted = true;
        break;
      case MotionEvent.ACTION_UP:
        primaryPointerIndex = INVALID_POINTER_ID;
        break;
      case MotionEvent.ACTION_POINTER_UP:
        // Lifting a second finger stops measuring until another one goes down.
        secondaryPointerIndex = INVALID_POINTER_ID;
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        lastX1 = event.getX();
        lastY1 = event.getY();
        // Index of the finger that just went down, found from the action index.
        secondaryPointerIndex = event.findPointerIndex(
            event.getPointerId(event.getActionIndex()));
        rotationDelta = 0;
        rotationStarted = true;
        break;
      case MotionEvent.ACTION_MOVE:
        // The pointer count check keeps getX and getY from reading an index past the pointers in
        // this event.
        if (primaryPointerIndex != INVALID_POINTER_ID &&
            secondaryPointerIndex != INVALID_POINTER_ID &&
            event.getPointerCount() > secondaryPointerIndex) {
          final float x0 = event.getX(primaryPointerIndex);
          final float y0 = event.getY(primaryPointerIndex);
          final float x1 = event.getX(secondaryPointerIndex);
          final float y1 = event.getY(secondaryPointerIndex);

          // The first move after a finger goes down has no earlier line to compare with; its
          // positions become the baseline below.
          if (this.rotationStarted) {
            this.rotationDelta = 0;
            this.rotationStarted = false;
          } else {
            // Angles of the line between the two pointers, before and now
            float previousAngle = (float) Math.toDegrees(
                (float) Math.atan2(this.lastY1 - this.pivotY,
                    this.lastX1 - this.pivotX));
            float currentAngle = (float) Math.toDegrees((float) Math.atan2(y1 - y0, x1 - x0));

            // this is rotation amount since last rotation
            this.rotationDelta = (currentAngle % 360) - (previousAngle % 360);

            // Normalise rotation value to be in range of -180 <= 180
            if (this.rotationDelta < -180) {
              // Example: previous 170 degrees and current -170 give -340, and adding 360 gives 20,
              // the short way across the seam at 180.
              this.rotationDelta += 360;
            } else if (this.rotationDelta > 180) {
              this.rotationDelta -= 360;
            }
          }

          if (this.listener != null) {
            // The listener is used as a LongTryActivity.RotationHandler, so it must be one
            // whenever it is non-null.
            LongTryActivity.RotationHandler rotationHandler =
                (LongTryActivity.RotationHandler) this.listener;
            LongTryActivity parentActivity = rotationHandler.activity;
            LongTryActivity.rotateOverlay(parentActivity, this.rotationDelta,
                parentActivity.focusX,
                rotationHandler.activity.focusY);
          }

          // This move's positions become the previous line for the next move's angle.
          this.lastX1 = x1;
          this.lastY1 = y1;

          this.pivotX = x0;
          this.pivotY = y0;
        }
        break;
    }
    return true;
  }

} /* End of RotationGestureDetector class */
