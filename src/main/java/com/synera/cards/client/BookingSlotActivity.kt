/*
 * Opens the booking slot screen for the card whose id arrives in the intent, and finishes at once
 * when that id is missing or empty. Otherwise it asks BookingApi for that card's slots with the
 * stored session token and uuid, and BookingSlotCallback receives the reply. While the screen is
 * resumed, a broadcast receiver closes it. Each resume swaps in a fresh receiver, and onDestroy
 * unregisters the last one.
 */
package com.synera.cards.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import app.api.AppUtils
import app.api.SessionStore
import com.synera.cards.client.view.ToolAppActivity
import com.synera.cards.coral.R
import api.BookingApi

class BookingSlotActivity : ToolAppActivity() {

    private var cardId = ""
    private var closeReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_slot)

        // A missing extra becomes an empty string, so the check below covers both cases.
        cardId = intent.getStringExtra("ARG_CARD_ID") ?: ""

        // Returning here means no request is ever sent with an empty card id.
        if (cardId.isEmpty()) {
            finish()
            return
        }

        val api = AppUtils.getRetrofit().create(BookingApi::class.java)
        // The request runs asynchronously, and its callback holds this activity until the reply or
        // failure arrives.
        api.getBookingSlots(
            SessionStore.getToken(this),
            SessionStore.getUuid(this),
            cardId,
            "",
            "0"
        ).enqueue(BookingSlotCallback(this))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The non-null assertions throw if the theme provides no action bar.
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()

        // Drop the receiver of an earlier resume so only one stays registered
        closeReceiver?.let {
            unregisterReceiver(it)
            closeReceiver = null
        }

        // A broadcast matches when its action is the one below and every category it carries is in
        // this filter.
        val filter = IntentFilter().apply {
            addAction("close_booking_before_success")
            addCategory(getString(R.string.account_authority))
        }

        closeReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                finish()
            }
        }.also {
            registerReceiver(it, filter)
        }
    }

    override fun onDestroy() {
        // When onCreate finished early, onResume never ran and the receiver is still null, so
        // nothing is unregistered.
        closeReceiver?.let {
            unregisterReceiver(it)
            closeReceiver = null
        }

        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Only the home/up item closes the screen, and every item still reaches the
                // superclass handler.
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {

        const val defaultCode = 0x00
    }
}
