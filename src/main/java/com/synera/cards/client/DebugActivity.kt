/*
 * Debug settings screen. onCreate binds every view and fills the URL fields from Urls, plus the
 * shop mode and shop id from AppUtils. It then gives this activity to DebugModeListener on the
 * mock switch and to DebugApplyListener on the apply button. Those listeners reach the screen
 * through its public fields and the getContext and getHomeUrl getters. The uuid, token, uid and
 * username fields are bound here but not filled.
 */
package com.synera.cards.client

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import app.api.AppUtils
import app.api.Urls
import com.google.android.material.textfield.TextInputLayout
import com.synera.cards.client.view.AccountAuthenticatorActivity
import com.synera.cards.coral.R
import listeners.DebugApplyListener
import listeners.DebugModeListener

class DebugActivity : AccountAuthenticatorActivity() {

    /**
     * These lateinit views are public so the listeners can read them, and reading one before
     * onCreate binds it throws UninitializedPropertyAccessException.
     */
    lateinit var mockSwitch: Switch             // switch button, use mock data
    lateinit var shopSwitch: Switch             // switch button, shop mode
    lateinit var uuidField: EditText            // uuid
    lateinit var uuidLayout: TextInputLayout    // uuid
    lateinit var shopIdField: EditText          // shop id
    lateinit var tokenField: EditText           // token
    lateinit var tokenLayout: TextInputLayout   // token
    lateinit var uidField: EditText             // uid
    lateinit var uidLayout: TextInputLayout     // uid
    lateinit var usernameField: EditText        // username
    lateinit var usernameLayout: TextInputLayout// username
    lateinit var urlField: EditText
    lateinit var loginUrlField: EditText
    lateinit var applyButton: Button

    /**
     * This holds the activity itself once onCreate runs, and getContext exposes it.
     */
    private lateinit var context: Context
    private lateinit var homeUrl: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)
        urlField = findViewById(R.id.baseurl)
        loginUrlField = findViewById(R.id.baseloginurl)
        shopIdField = findViewById(R.id.shopid)
        shopSwitch = findViewById(R.id.switch1)
        applyButton = findViewById(R.id.button2)
        mockSwitch = findViewById(R.id.switch2)
        uuidField = findViewById(R.id.uuid)
        uuidLayout = findViewById(R.id.uuid_view)
        tokenField = findViewById(R.id.token)
        tokenLayout = findViewById(R.id.token_view)
        uidField = findViewById(R.id.uid)
        uidLayout = findViewById(R.id.uid_view)
        usernameField = findViewById(R.id.username)
        homeUrl = findViewById(R.id.basehomeurl)
        usernameLayout = findViewById(R.id.username_view)
        // The mock switch gets its listener before anything else is set, but onCreate never
        // changes its checked state, so the listener does not fire here.
        mockSwitch.setOnCheckedChangeListener(DebugModeListener(this))

        context = this
        homeUrl.setText(Urls.CLIENT_HOST_URL)
        urlField.setText(Urls.BASE_URL)
        loginUrlField.setText(Urls.LOGIN_APP_URL)
        // The shop switch has no listener, so setting it from the stored mode triggers nothing.
        shopSwitch.isChecked = AppUtils.isShopMode(this)
        shopIdField.setText(AppUtils.getShopId(this))
        // The apply listener is attached last, after every field it may read is bound and filled.
        applyButton.setOnClickListener(DebugApplyListener(this))

    }

    companion object {
        const val defaultCode = 0x00
    }


    fun getContext(): Context {
        return context
    }

    /**
     * The home URL field is private, so this getter is the listeners' only way to reach it.
     */
    fun getHomeUrl(): EditText {
        return homeUrl
    }

}
