/*
 * Shows the result of a join request from the integer "status" extra. A value of 200 shows the
 * requested icon and broadcasts "close_booking_before_success", so the detail screens registered
 * for it finish. Any other value, including a missing extra read as -1, shows the fail icon.
 * Either way the button only closes this screen.
 */
package com.synera.cards.client

import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.synera.cards.client.view.ToolAppActivity
import com.synera.cards.coral.R
import app.api.AppUtils

class BookingJoinStatusActivity : ToolAppActivity() {

    private var joinStatus: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_join_status)
        joinStatus = intent.getIntExtra("status", -1)
        if (joinStatus == 200) {
            findViewById<ImageView>(R.id.imgJoinStatus).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_calendar_status_requested, null))
            AppUtils.sendBroadcast(this, "close_booking_before_success")
        } else {
            findViewById<ImageView>(R.id.imgJoinStatus).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_calendar_status_fail, null))
        }
        var btGotIt = findViewById<Button>(R.id.btGotIt)
        btGotIt.setOnClickListener { finish() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        @JvmField
        val DEFAULT_STATUS = 0
    }
}
