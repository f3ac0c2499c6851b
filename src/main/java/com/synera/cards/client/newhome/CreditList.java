/*
 * Shows a card's credits in one CreditListFragment inside the CardHomeActivity frame. initContent
 * adds the fragment on first creation, and findTabFragment looks it up by its tag, so base-class
 * calls for any tab reach that one fragment.
 */
package com.synera.cards.client.newhome;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.cards.adapters.CardTabPagerAdapter;
import app.cards.screens.CreditListFragment;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.coral.R;

/**
 * Hosts a single CreditListFragment under the tag "mytags" instead of a pager.
 */
public class CreditList extends CardHomeActivity {

    @Override
    protected void initContent(){
        Log.d("mymy","cardhomenew");

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("mytags");


        Intent intent= getIntent();

        // After re-creation the fragment manager restores the tagged fragment, so this branch runs
        // only when nothing was restored. That includes the title and the adapter, and it keeps a
        // second copy of the fragment from being added.
        if (fragment == null) {

            if(intent.getStringExtra("custom_name")!=null && !intent.getStringExtra("custom_name").isEmpty() )
            {
                ActionBar actionBar = getSupportActionBar();
                actionBar.setTitle(intent.getStringExtra("custom_name"));
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment credits = new CreditListFragment();
            Bundle args = new Bundle();
            args.putString("cardid", cardId);
            credits.setArguments(args);
            transaction
                    .add(R.id.container, credits, "mytags")
                    .commit();
            // pagerAdapter is the base class's field; it only gets a plain CardTabPagerAdapter
            // here, while the fragment itself is added directly and not through this adapter.
            pagerAdapter = new CardTabPagerAdapter(getSupportFragmentManager());
        }

    }
    @Override
    protected <T extends Fragment> T findTabFragment(int index, Class<T> f) {
        // The index is ignored. f.cast passes null through and throws ClassCastException when the
        // tagged fragment is not of type f; that exception is caught, so the result is then null.
        Fragment fragment = null;
        try {
            fragment = f.cast(getSupportFragmentManager().findFragmentByTag("mytags"));
        } catch (ClassCastException ignored) {
        }

        return (T) fragment;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // enableExtras is cleared before super.onCreate so the base class sees the value while it
        // sets up.
        enableExtras = false;
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
    @Override
    public void setContentView(int id) {
        // Any requested layout is replaced by activity_ccouponlist, the layout the feed and
        // help-desk screens also use.
        super.setContentView(R.layout.activity_ccouponlist);
    }
    @Override
    public int getTabType(int position) {
        return 0;
    }

    /** The one fragment here stands for the credits tab (5), whose refresh finds it by tab id. */
    @Override
    public int getTabPosition(int tabId) {
        // Every tab id maps to position 0.
        return 0;
    }

}
