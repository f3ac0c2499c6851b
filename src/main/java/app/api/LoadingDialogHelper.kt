package app.api

import android.content.Context
import com.synera.cards.client.view.ProgressHelper

class LoadingDialogHelper(context: Context) {
private val dialog = ProgressHelper(context)

init {
dialog.setMessage("Loading...")
}

/**
 * Does nothing until a dialog has been created.
 */
fun hide() {
if (dialog.dialog != null) {
    dialog.getDialog().hide()
}
}

fun show() {
    dialog.show2()
}
}
