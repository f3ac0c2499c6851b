/*
 * Dismisses the dialog whose button was pressed, then finishes the booking activity behind it.
 */
package com.synera.cards.client

import android.content.DialogInterface

/** Closes the booking form when its days could not be built. */
internal class BookingErrorHandler(private val activity: BookingManagingActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        activity.finish()
    }
}
