/*
 * Wraps one ProgressHelper dialog, preset with a loading message, behind show, hide and dismiss
 * calls.
 */
package app.api

import android.content.Context
import com.synera.cards.client.view.ProgressHelper

class LoadingDialogHelper(context: Context) {
private val dialog = ProgressHelper(context)

init {
dialog.setMessage("Loading...")
}

/**
 * Does nothing unless the dialog is showing.
 */
fun hide() {
if (dialog.isDialogShowing) {
    dialog.dialog.hide()
}
}

fun dismiss() {
if (dialog.isDialogShowing) {
    dialog.dialog.dismiss()
}
}

fun show() {
    dialog.show()
}
}
