/*
 * Shows the shop list for a card. The card id comes from the saved state when the screen is
 * recreated, otherwise from the "cardid_arg" intent extra, and it is saved back under the same
 * key.
 */
package com.synera.cards.client

import android.os.Bundle
import android.os.PersistableBundle
import com.synera.cards.client.view.ToolAppActivity
import com.synera.cards.coral.R

class ShopNG : ToolAppActivity() {
    private var cardId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shoplist)
        // With saved state present, the intent is never read, and a missing key leaves the id
        // null.
        cardId = if(savedInstanceState != null)
            savedInstanceState.getString("cardid_arg")
        else intent.getStringExtra("cardid_arg")

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        outState.putString("cardid_arg", cardId)
        super.onSaveInstanceState(outState, outPersistentState)
    }
}
