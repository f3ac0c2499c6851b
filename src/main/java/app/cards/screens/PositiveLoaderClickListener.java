/*
 * Dialog button listener that starts loader 2 with a new CardCheckCallback built from the
 * fragment's current transactionId and "1", the counterpart of NegativeLoaderClickListener's "-1".
 */
package app.cards.screens;

import android.content.DialogInterface;

class PositiveLoaderClickListener implements DialogInterface.OnClickListener {
    private final PointHistoryFragment owner;

    PositiveLoaderClickListener(PointHistoryFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        owner.getLoaderManager().initLoader(2, null, owner.new CardCheckCallback(owner.transactionId, "1"));
    }
}
