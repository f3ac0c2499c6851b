/*
 * Reuses the registration screen, pointing baseUrl at the forgot-password URL with the device
 * language as locale before the parent onCreate runs.
 */
package com.synera.cards.client;

import android.os.Bundle;

import app.api.Urls;

import java.util.Locale;

public class ForgotPasswordActivity extends RegisterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String lang = Locale.getDefault().getLanguage();
        baseUrl = Urls.FORGOT_PASSWORD_URL + "?locale=" + lang;
        super.onCreate(savedInstanceState);
    }

}
