/*
 * Wraps an inflated progress layout in an AlertDialog. setMessage can update the text view at any
 * time, and the dialog itself is created on the first show.
 */
package com.synera.cards.client.view

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.synera.cards.coral.R

class ProgressHelper(context: Context) {
    private val view: View
    private val messageView: TextView
    private val builder: AlertDialog.Builder
    lateinit var dialog: Dialog

    val isDialogShowing: Boolean
        get() = this::dialog.isInitialized && dialog.isShowing

    init {
        view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)
        messageView = view.findViewById(R.id.msg)
        builder = AlertDialog.Builder(context)
    }

    fun setMessage(message: String) {
        messageView.text = message
    }

    /**
     * The first call builds the dialog from the view; every call shows it.
     */
    fun show() {
        if (!this::dialog.isInitialized) {
            builder.setView(view)
            dialog = builder.create()
        }
        dialog.show()
    }
}
