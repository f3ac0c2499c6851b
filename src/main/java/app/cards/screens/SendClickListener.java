/*
 * Each click installs on the HelpDeskFragment a fresh PostMessageTask built with its context and
 * taskCallback, then calls submitPost, so setPostTask always comes first.
 */
package app.cards.screens;

import android.view.View;

import app.task.PostMessageTask;

/**
 * The help-desk send button: posts the typed text and the attached image, each time with a new
 * post task (a task runs once).
 */
class SendClickListener implements View.OnClickListener {
    final HelpDeskFragment fragment;

    SendClickListener(HelpDeskFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.setPostTask(new PostMessageTask(fragment.context, fragment.taskCallback));
        fragment.submitPost();
    }
}
