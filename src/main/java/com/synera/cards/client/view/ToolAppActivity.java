/*
 * Subclasses get the Up button's handling; any other menu item goes on to AppCompat.
 */
package com.synera.cards.client.view;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/** A tool screen: an AppCompat screen whose Up button (android.R.id.home) closes it. */
public class ToolAppActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing returns to whatever screen is below, rather than to a declared parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
