/*
 * Lists the cards of the local card store in a ListView through a SimpleCursorAdapter bound to
 * name and category: either every card, or only those whose category equals a group. showGroup may
 * be called before the view exists; it then only remembers the group, and onCreateView applies it
 * once the adapter is built. Each query's cursor goes to the adapter, which closes the one it
 * replaces, and onDestroyView hands it null so the last cursor is closed with the view. A tap
 * reads card_id from the tapped row and opens CardHomeActivity with it.
 */
package com.synera.cards.client.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.fragment.app.Fragment;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

/**
 * The list of the user's cards in the local card store, starred (pinned) cards first, of one group
 * (category) or of all; a tap opens the card's home.
 */
public class CardlistFragment extends Fragment {

    private ListView listView;
    private View emptyView;
    private SimpleCursorAdapter adapter;
    private String group;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cardlist, container, false);
        listView = (ListView) view.findViewById(R.id.cardlist_list);
        emptyView = view.findViewById(R.id.cardlist_empty);
        // The adapter starts without a cursor, and showGroup supplies one. Flag 0 registers no
        // content observer, so the list changes only when showGroup runs again.
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.item_mycard, null,
                new String[]{"name", "category"}, new int[]{R.id.mycard_name, R.id.mycard_category}, 0);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                // For a cursor adapter, getItem returns the cursor moved to that row, so card_id
                // is read from the tapped card.
                Cursor cursor = (Cursor) adapter.getItem(position);
                Intent intent = new Intent(getActivity(), CardHomeActivity.class);
                intent.putExtra("card_id", cursor.getString(cursor.getColumnIndex("card_id")));
                startActivity(intent);
            }
        });
        showGroup(group);
        return view;
    }

    /** Shows the cards of the group (a category), or every card when the group is null. */
    public void showGroup(String group) {
        this.group = group;
        if (adapter == null) {
            return;
        }
        // CursorAdapter needs an _id column, so the table's rowid is aliased to it.
        String[] projection = {"rowid _id", "card_id", "name", "category", "pin"};
        Cursor cursor = group == null
                ? requireContext().getContentResolver().query(CardProvider.cardsUri, projection, null, null, "pin desc, name asc")
                : requireContext().getContentResolver().query(CardProvider.cardsUri, projection, "category = ?", new String[]{group}, "pin desc, name asc");
        adapter.changeCursor(cursor);
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        super.onDestroyView();
    }
}
