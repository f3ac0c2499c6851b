/*
 * Forwards taps on the view it is set on to pickImage of the help-desk fragment it was built with.
 */
package app.cards.screens;

import android.view.View;

/**
 * The help-desk attach button: opens the image picker.
 */
class AttachClickListener implements View.OnClickListener {
    final HelpDeskFragment fragment;

    AttachClickListener(HelpDeskFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.pickImage();
    }
}
