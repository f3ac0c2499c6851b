/*
 * Cancel listener that dismisses the dialog it is attached to when that dialog is cancelled.
 */
package app.cards.screens;

import android.content.DialogInterface;

class DismissOnCancelListener implements DialogInterface.OnCancelListener {
    DismissOnCancelListener(CreditsFragment owner) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
