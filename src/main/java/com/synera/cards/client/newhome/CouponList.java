/*
 * Shows a card's coupons in two swipeable pages, Active and Inactive, inside the CardHomeActivity
 * frame. onCreate builds the tab strip and a CouponPagerAdapter for the card, then links tab
 * selection and page swipes both ways so that either one moves the other. Loaded results come back
 * through onPostExecute, which picks the valid or invalid fragment held by the adapter and
 * refreshes it, while refreshTabCount reloads both. Several base-class hooks are overridden to do
 * nothing, because the pager is set up here rather than by the base class.
 */
package com.synera.cards.client.newhome;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.api.SessionStore;
import app.api.Urls;
import app.cards.adapters.CouponPagerAdapter;
import app.cards.screens.CouponListFragment;

import com.google.android.material.tabs.TabLayout;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.coral.R;

public class CouponList  extends CardHomeActivity {

    TabLayout tabLayout;
    ViewPager viewPager;

    CouponPagerAdapter pagerAdapter;

    @Override
    protected void initContent() {

        Log.d("mymy","cardhomenew");

        final Fragment fragment = getSupportFragmentManager().findFragmentByTag("mytags");
        Intent intent= getIntent();

        // The title comes from the "custom_name" extra and is applied only when no fragment is
        // tagged "mytags" and the extra is non-empty.
        if (fragment == null) {

            if(intent.getStringExtra("custom_name")!=null && !intent.getStringExtra("custom_name").isEmpty() )
            {
                ActionBar actionBar = getSupportActionBar();
                actionBar.setTitle(intent.getStringExtra("custom_name"));
            }

        }


    }

    @Override
    protected <T extends Fragment> T findTabFragment(int index, Class<T> f) {

        // The class argument is not consulted: index 0 gives the adapter's valid fragment and any
        // other index gives the invalid one. Both are read from pagerAdapter, so this expects
        // onCreate to have run.
        CouponListFragment fragment = null;

        try{
            if(index == 0)
                fragment = pagerAdapter.validFragment;
            else
                fragment = pagerAdapter.invalidFragment;

        }catch (ClassCastException e){}

        return (T) fragment;
    }

    @Override
    public void onPostExecute(Bundle data) {
        // The result Bundle carries "length" (rows received), "valid" (1 for the Active list, any
        // other value for Inactive) and "to", which becomes the fragment's ref for the next load.
        int length = data.getInt("length");

        CouponListFragment fragment=null;
        if(data.getInt("valid")==1)
            fragment = pagerAdapter.validFragment;
        else
            fragment = pagerAdapter.invalidFragment;

        // A fragment the adapter has not created yet is null, and the result is then dropped.
        if (fragment != null) {
            fragment.setRefreshing(false);
            fragment.reloadCursor();
            fragment.ref = data.getLong("to");


            // fewer than a full page came back, so there is nothing more to load
            if(length<10){

                // For example, a length of 7 marks everything read here, while 10 leaves the list
                // open for another load.
                fragment.markAllRead();
            }

        }
    }

    @Override
    protected void refreshTabCount(int i) {
        // The argument is ignored; each list that exists rereads its cursor.
        if (pagerAdapter != null) {
            CouponListFragment validFragment = pagerAdapter.validFragment;
            CouponListFragment invalidFragment=pagerAdapter.invalidFragment;

            if(validFragment!=null)validFragment.reloadCursor();
            if(invalidFragment!=null)invalidFragment.reloadCursor();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // enableExtras is set before super.onCreate so the value is in place while the base class's
        // onCreate runs.
        SessionStore sessionStore = new SessionStore(this, Urls.LOGIN_APP_URL);
        enableExtras = false;
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        // Initializing the TabLayout
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        // Adding new tab to the TabLayout
        TabLayout.Tab firstTab = tabLayout.newTab();
        firstTab.setContentDescription("Active");
        firstTab.setText("Active");


        TabLayout.Tab secondTab = tabLayout.newTab();
        secondTab.setContentDescription("Inactive");
        secondTab.setText("Inactive");

        // The listener is registered before the tabs are added. Adding the first tab to an empty
        // TabLayout selects it and fires onTabSelected while viewPager is still null, which is why
        // that call is guarded.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (viewPager != null) viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The order of these two calls fixes the positions: Active is 0 and Inactive is 1, and
        // they are used directly as pager item indexes.
        tabLayout.addTab(firstTab);
        tabLayout.addTab(secondTab);

        // getting the view pager
        viewPager = (ViewPager) findViewById(R.id.home_viewpager);


        // The adapter is built for the inherited cardId, and the same id is then recorded as the
        // session's current card.
        pagerAdapter = new CouponPagerAdapter(getSupportFragmentManager(), this, cardId);


        sessionStore.setCurrentCard(cardId);
        viewPager.setAdapter(pagerAdapter);


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping selects the matching tab, which in turn calls setCurrentItem for the
                // page already showing, so tab and page stay in step.
                tabLayout.getTabAt(position).select();

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /**
     * Every position reports type 0.
     */
    @Override
    public int getTabType(int position) { return 0; }

    /** The coupon tab (3) is the Active page, where a pushed coupon's refresh finds it; no other tab is here. */
    @Override
    public int getTabPosition(int tabId) {
        return tabId == 3 ? 0 : -1;
    }

    @Override
    public void setContentView(int id) {
        // The requested layout id is ignored; this screen always uses activity_couponlist.
        super.setContentView(R.layout.activity_couponlist);
    }

    /**
     * This override and the two no-op overrides below replace the base class's card info, menu and
     * pager setup, because onCreate builds the pager itself.
     */
    @Override
    public void refreshCardInfo() {}

    @Override
    public void refreshMenu() {}

    @Override
    protected void setupPager() {}

}
