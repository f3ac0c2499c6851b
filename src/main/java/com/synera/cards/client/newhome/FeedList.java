/*
 * Shows a card's feed in one FeedFragment inside the CardHomeActivity frame. The fragment is added
 * once under the tag "mytags" and found again by that tag for any tab index. Unlike the credits
 * screen, the title from "custom_name" is applied in onCreate, so it is set on every creation,
 * including after a restore.
 */
package com.synera.cards.client.newhome;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import app.cards.adapters.CardTabPagerAdapter;
import app.cards.screens.FeedFragment;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.coral.R;

public class FeedList extends CardHomeActivity{

    @Override
    protected void initContent() {
        Log.d("mymy","cardhomenew");


        // The explicit cast throws ClassCastException if a fragment of another type holds the tag.
        FeedFragment feed = (FeedFragment) getSupportFragmentManager()
                .findFragmentByTag("mytags");

        if (feed == null) {
            Fragment fragment = new FeedFragment();
            Bundle args = new Bundle();
            // The id is passed under "card_id", a different key from the "cardid" that the credits
            // screen passes.
            args.putString("card_id", cardId);
            fragment.setArguments(args);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, "mytags")
                    .commit();
            pagerAdapter = new CardTabPagerAdapter(getSupportFragmentManager());
        }
    }


    @Override
    protected <T extends Fragment> T findTabFragment(int index, Class<T> f) {
        Fragment fragment = null;
        try {
            // A fragment that is not of type f yields null instead of an exception; the index is
            // ignored.
            fragment = f.cast(getSupportFragmentManager().findFragmentByTag("mytags"));
        } catch (ClassCastException ignored) {
        }

        return (T) fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate so the base class already sees the value during its setup.
        enableExtras = false;

        Intent intent= getIntent();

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

}
