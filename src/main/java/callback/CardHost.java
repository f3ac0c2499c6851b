/*
 * Lets a card's tab fragments read the hosting screen's card name, icon URL and online status, and
 * take its pending point use. Through it they also report a finished task back with the row id it
 * touched.
 */
package callback;

import android.os.Bundle;

/**
 * The screen that holds one card and its tabs (CardHomeActivity): the card's name and icon, its
 * online status, the point use waiting to be confirmed, and the tabs' finished tasks.
 */
public interface CardHost {
    String getCardName();

    /** The card's icon URL (online cards), or null. */
    String getCardIcon();

    int getOnlineStatus();

    /** The point use waiting to be confirmed ({point, tid, remark}), handed out once; or null. */
    Bundle getPendingPointBundle();

    /** A tab's task on a feed or comment row (TASK_FEED, TASK_COMMENT) finished for the row id. */
    void onTaskCompleted(String returnUrl, String id);
}
