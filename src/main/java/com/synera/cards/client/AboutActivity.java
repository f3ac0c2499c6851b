/*
 * Shows the about layout with an up button in its toolbar. The version text is filled through a
 * format string from the app's version.
 */
package com.synera.cards.client;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.synera.cards.coral.R;
import com.synera.cards.client.view.ToolAppActivity;

import app.api.AppUtils;

/** About the app: its name and version. Opened from the drawer and the settings. */
public class AboutActivity extends ToolAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setSupportActionBar((Toolbar) findViewById(R.id.about_toolbar));
        // The toolbar set just before becomes the support action bar, which this call uses to show
        // the up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, AppUtils.getAppVersion(this)));
    }
}
