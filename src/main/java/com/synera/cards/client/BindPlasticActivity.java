/*
 * Fills the code field from the launching intent and enables submit only when the code is
 * non-empty. On submit it disables the button and runs BindTask with the trimmed code. BindTask
 * binds on a background thread and toasts the reply's message. It then either finishes the screen
 * or re-enables submit for another try.
 */
package com.synera.cards.client;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.synera.cards.coral.R;
import com.synera.cards.client.view.ToolAppActivity;

import app.api.AppUtils;
import app.api.SessionStore;
import app.api.Urls;

/**
 * Binds a plastic card to the user's online card: the plastic card's code (from the scanned QR
 * code, extra "code", or typed in) is sent to the server (call "bindPlastic"). Extra "card_id".
 */
public class BindPlasticActivity extends ToolAppActivity {

    EditText codeInput;
    View submitButton;
    /** Keeps the submit button enabled while the code field is empty. */
    boolean keepButtonEnabled = false;
    private String cardId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_plastic);
        setSupportActionBar((Toolbar) findViewById(R.id.bind_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // cardId may be null when the extra is missing; it is sent to the server as is.
        cardId = getIntent().getStringExtra("card_id");
        codeInput = (EditText) findViewById(R.id.bind_code_input);
        submitButton = (Button) findViewById(R.id.bind_submit);
        // The watcher is added before setText, so the prefilled code also passes through it.
        codeInput.addTextChangedListener(new BindPlasticTextWatcher(this));
        String code = getIntent().getStringExtra("code");
        codeInput.setText(code);
        // Set after setText, so this decides the starting state whatever the watcher did. A null
        // or empty code starts with submit disabled.
        submitButton.setEnabled(code != null && !code.isEmpty());
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so a second tap cannot start another bind while one is running.
                submitButton.setEnabled(false);
                // trim drops spaces around the typed code; the field itself keeps what was typed.
                new BindTask().execute(codeInput.getText().toString().trim());
            }
        });
    }

    /** Sends the code; success closes the screen, a refusal shows the server's message. */
    class BindTask extends AsyncTask<String, Void, Bundle> {
        @Override
        protected Bundle doInBackground(String... codes) {
            // A new store is built for each bind, with the code trimmed on the main thread.
            return new SessionStore(BindPlasticActivity.this, Urls.CLIENT_JSON_URL).bindPlastic(cardId, codes[0]);
        }

        @Override
        protected void onPostExecute(Bundle result) {
            AppUtils.showToast(BindPlasticActivity.this, result.getString("msg"));
            if (result.getBoolean("status")) {
                finish();
            } else {
                // After a refusal, submit comes back only if the field still holds text. The
                // length is measured before trimming, so a field of spaces alone re-enables it.
                submitButton.setEnabled(codeInput.length() > 0);
            }
        }
    }
}
