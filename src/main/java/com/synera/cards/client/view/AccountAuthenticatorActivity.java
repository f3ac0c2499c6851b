/*
 * The AccountManager's response arrives in the starting intent. onCreate tells the response that
 * the request now goes on in this screen, and finish reports either the stored result or a
 * cancellation, exactly once.
 */
package com.synera.cards.client.view;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An AppCompat screen that an account authenticator can hand its request to (as the platform's
 * android.accounts.AccountAuthenticatorActivity does): the result set with setAuthenticatorResult
 * goes back to the AccountManager caller when the screen finishes; without one the request is
 * reported cancelled.
 */
public class AccountAuthenticatorActivity extends AppCompatActivity {
    /**
     * Null when the screen was not started by an authenticator; finish then reports nothing.
     */
    private AccountAuthenticatorResponse authenticatorResponse;
    private Bundle resultBundle;

    /** The result (account name, type, token...) the AccountManager caller gets on finish. */
    public final void setAuthenticatorResult(Bundle result) {
        resultBundle = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authenticatorResponse = getIntent() == null ? null
                : getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (authenticatorResponse != null) {
            // Tells the AccountManager that the request continues in this screen.
            authenticatorResponse.onRequestContinued();
        }
    }

    @Override
    public void finish() {
        if (authenticatorResponse != null) {
            if (resultBundle != null) {
                authenticatorResponse.onResult(resultBundle);
            } else {
                authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Cleared so that a second call of finish reports nothing more.
            authenticatorResponse = null;
        }
        super.finish();
    }
}
