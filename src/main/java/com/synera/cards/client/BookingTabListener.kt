/*
 * Reloads the booking list whenever the user picks a tab. The first tab passes "A" and any other
 * tab passes "I", both to reloadAppointments and to setTabType. Reselecting or leaving a tab does
 * nothing.
 */
package com.synera.cards.client

import com.google.android.material.tabs.TabLayout

internal class BookingTabListener(private val activity: BookingActivity) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        if (tab.position == 0) {
            BookingActivity.reloadAppointments(activity, "", "A")
            BookingActivity.setTabType(activity, "A")
        } else {
            BookingActivity.reloadAppointments(activity, "", "I")
            BookingActivity.setTabType(activity, "I")
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {}
    override fun onTabReselected(tab: TabLayout.Tab) {}
}
