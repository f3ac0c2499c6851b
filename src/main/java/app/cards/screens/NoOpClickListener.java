/*
 * Dialog button listener whose click does nothing, so pressing the button only closes the dialog
 * as alert buttons do by default.
 */
package app.cards.screens;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    NoOpClickListener(PointHistoryFragment.UsePointCallback callback) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
