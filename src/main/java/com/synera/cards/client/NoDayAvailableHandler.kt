package com.synera.cards.client

import android.content.DialogInterface

/** Closes the booking form when no day is left to book. */
internal class NoDayAvailableHandler(private val activity: BookingManagingActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        activity.finish()
    }
}
