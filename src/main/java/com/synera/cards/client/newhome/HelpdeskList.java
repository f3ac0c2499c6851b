/*
 * Shows the card's help desk in one HelpDeskFragment inside the CardHomeActivity frame. onCreate
 * takes an optional starting string from the "initstring" extra before the base setup runs.
 * initContent passes that string to HelpDeskFragment.getOrCreate when it first adds the fragment
 * under "mytags", then clears it. Each initContent call asks the fragment to resume any pending
 * load, whether the fragment was just added or restored.
 */
package com.synera.cards.client.newhome;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import app.cards.adapters.CardTabPagerAdapter;
import app.cards.screens.HelpDeskFragment;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.coral.R;

public class HelpdeskList extends CardHomeActivity{

    /**
     * Holds the "initstring" extra from onCreate until the fragment is created; it is null
     * afterwards, or from the start when the extra is absent.
     */
    String initString = null;


    @Override
    protected void initContent() {
        Log.d("mymy","cardhomenew");


        HelpDeskFragment helpFragment = (HelpDeskFragment) getSupportFragmentManager().findFragmentByTag("mytags");

        if (helpFragment == null) {
            helpFragment = HelpDeskFragment.getOrCreate(cardId, initString);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, helpFragment, "mytags")
                    .commit();
            // Cleared once used, so the starting string reaches only the fragment created here.
            initString = null;
            pagerAdapter = new CardTabPagerAdapter(getSupportFragmentManager());
        }

        helpFragment.resumePendingLoad();


    }


    @Override
    protected <T extends Fragment> T findTabFragment(int index, Class<T> f) {
        Fragment fragment = null;
        try {
            // Null is returned when nothing holds the tag or the tagged fragment is not of type f;
            // the index is ignored.
            fragment = f.cast(getSupportFragmentManager().findFragmentByTag("mytags"));
        } catch (ClassCastException ignored) {
        }
        return (T) fragment;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableExtras = false;

        Intent intent= getIntent();

        // Read before super.onCreate, so the value is already in place while the base class sets
        // up.
        initString=intent.getStringExtra("initstring");
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        if(intent.getStringExtra("custom_name")!=null && !intent.getStringExtra("custom_name").isEmpty() )
        {
            actionBar.setTitle(intent.getStringExtra("custom_name"));
        }
    }


    @Override
    public void setContentView(int id) {
        super.setContentView(R.layout.activity_ccouponlist);
    }

    @Override
    public int getTabType(int position) {
        return 0;
    }

    /** The one fragment here stands for the help-desk tab (8), whose results come back by tab id. */
    @Override
    public int getTabPosition(int tabId) {
        // Every tab id maps to position 0.
        return 0;
    }


}
