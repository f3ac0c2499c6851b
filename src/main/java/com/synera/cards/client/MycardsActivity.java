package com.synera.cards.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.synera.cards.client.fragments.CardlistFragment;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

import java.util.ArrayList;
import java.util.List;

import app.api.AppUtils;
import app.cards.screens.SettingsFragment;
import app.task.BundleApiTask;
import app.task.CardSyncRequest;

/**
 * The user's cards (offline mode): the cards held on the server are synced into the local card
 * store (CardSyncRequest) and listed by group (category) in a CardlistFragment; a tap opens the
 * card's home. Extra "token": the session token the sync is made for. Its menu opens the card
 * store, the news and the settings (in the list's place, Back returns to the list).
 */
public class MycardsActivity extends BaseAppActivity implements BundleApiTask.TaskCallback<Bundle> {

    Context context;
    GroupAdapter groupAdapter;
    int selectedGroupPosition = 0;
    FragmentManager fragmentManager;
    String token;
    private BroadcastReceiver logoutReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_mycards);
        setSupportActionBar((Toolbar) findViewById(R.id.mycards_toolbar));
        token = getIntent().getStringExtra("token");
        if (savedInstanceState != null) {
            selectedGroupPosition = savedInstanceState.getInt("group", 0);
        }

        fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentById(R.id.headlines_fragment) == null) {
            fragmentManager.beginTransaction().add(R.id.headlines_fragment, new CardlistFragment()).commitNow();
        }

        groupAdapter = new GroupAdapter(this);
        Spinner spinner = (Spinner) findViewById(R.id.group_spinner);
        spinner.setAdapter(groupAdapter);
        groupAdapter.setSelectedPosition(Math.min(selectedGroupPosition, groupAdapter.getCount() - 1));
        spinner.setSelection(groupAdapter.selected);
        spinner.setOnItemSelectedListener(new MycardsSpinnerListener(this));

        Bundle args = new Bundle();
        args.putString("token", token);
        new CardSyncRequest(this, this).execute(args);
        // Listens while the list exists, also beneath a card home, whose drawer may sign out.
        IntentFilter filter = new IntentFilter(getString(R.string.action_logout));
        filter.addCategory(getString(R.string.account_authority));
        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                startActivity(new Intent(MycardsActivity.this, WelcomeActivity.class));
                AppUtils.clearSession();
                finish();
            }
        };
        registerReceiver(logoutReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showSelectedGroup();
    }

    @Override
    protected void onDestroy() {
        if (logoutReceiver != null) {
            unregisterReceiver(logoutReceiver);
            logoutReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("group", selectedGroupPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mycards, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_logout) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.confirm_signing_out)
                    .setPositiveButton(R.string.yes, new MycardsLogoutListener(this))
                    .setNegativeButton(R.string.no, null)
                    .show();
            return true;
        } else if (item.getItemId() == R.id.action_store || item.getItemId() == R.id.action_news) {
            startActivity(new Intent(this, item.getItemId() == R.id.action_store ? StoreActivity.class : NewsActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_settings) {
            fragmentManager.beginTransaction().replace(R.id.headlines_fragment, new SettingsFragment()).addToBackStack(null).commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Shows the cards of the selected group (unless the settings stand in the list's place). */
    void showSelectedGroup() {
        Fragment fragment = fragmentManager.findFragmentById(R.id.headlines_fragment);
        if (fragment instanceof CardlistFragment && groupAdapter != null) {
            ((CardlistFragment) fragment).showGroup(groupAdapter.getGroup(groupAdapter.selected));
        }
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onProgressUpdate(Bundle progress) {
    }

    @Override
    public void onCancelled() {
    }

    /** The sync's result: the groups and the list are read again from the card store. */
    @Override
    public void onPostExecute(Bundle result) {
        if (isFinishing()) {
            return;
        }
        if (!result.getBoolean("status")) {
            AppUtils.showMessage(result.getString("msg"), this);
        }
        groupAdapter.reload();
        showSelectedGroup();
    }

    @Override
    public void onAllFinished() {
    }

    @Override
    public void onAttatchAgain() {
    }

    /** The groups of the spinner: all cards, then each category of the stored cards. */
    static class GroupAdapter extends BaseAdapter {
        private final Context context;
        private final List<String> groups = new ArrayList<>();
        int selected = 0;

        GroupAdapter(Context context) {
            this.context = context;
            reload();
        }

        void reload() {
            groups.clear();
            groups.add(null);
            Cursor cursor = context.getContentResolver().query(CardProvider.cardsUri, new String[]{"category"},
                    null, null, "category asc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String category = cursor.getString(0);
                    if (category != null && !category.isEmpty() && !groups.contains(category)) {
                        groups.add(category);
                    }
                }
                cursor.close();
            }
            if (selected >= groups.size()) {
                selected = 0;
            }
            notifyDataSetChanged();
        }

        /** The group at the position: null for all cards, otherwise a category. */
        public String getGroup(int position) {
            return groups.get(position);
        }

        public void setSelectedPosition(int position) {
            selected = position;
        }

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false));
            String group = groups.get(position);
            view.setText(group == null ? context.getString(R.string.group_all) : group);
            return view;
        }
    }
}
