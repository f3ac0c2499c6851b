/*
 * Handles the system locale-change broadcast by flagging the change through AppUtils and saving
 * the locale returned by AppUtils under "oldlocale" in the default shared preferences.
 */
package com.synera.cards.client.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import app.api.AppUtils

class LocaleChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action?.contentEquals("android.intent.action.LOCALE_CHANGED")!!) {
            AppUtils.setLocaleChanged(context, true)
            val locale = AppUtils.getLocale(context)
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putString("oldlocale", locale)
            // commit writes synchronously before onReceive returns.
            editor.commit()
        }
    }
}
