/*
 * Hosts a BranchListFragment and routes the toolbar search text to it. The fragment is looked up
 * by tag before one is created, so after recreation the existing fragment is reused rather than
 * added twice. Every keystroke and every submit calls filterList with the current text.
 */
package com.synera.cards.client;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;

import app.cards.screens.BranchListFragment;

import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.coral.R;

/**
 * Lists the branches of a card (extras "tags" and "cardid") in a BranchListFragment; the search
 * box narrows the list to the branches whose name or address holds the text typed.
 */
public class BranchesActivity extends ToolAppActivity implements BranchListFragment.OnlineCardListener {

    private BranchListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branches);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // On recreation the fragment is found again by its tag. setFilter runs only for a new
        // fragment, so the intent's tags and card id are applied once.
        fragment = (BranchListFragment) getSupportFragmentManager().findFragmentByTag("branches");
        if (fragment == null) {
            fragment = new BranchListFragment();
            fragment.setFilter(getIntent().getStringExtra("tags"), getIntent().getStringExtra("cardid"));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.branches_container, fragment, "branches")
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.branches, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // The action view may be null, so the listener is set only when there is a SearchView.
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submit repeats the text that onQueryTextChange already applied. Returning
                    // true marks the event handled, so the SearchView takes no default submit
                    // action.
                    fragment.filterList(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each change, including clearing the box to an empty string, goes straight to
                    // the fragment.
                    fragment.filterList(newText);
                    return true;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }
}
