/*
 * Supplies the pages for a fragment pager, each one a CardPageFragment. When no image URL is
 * given, there is one page per cursor row, and each fragment receives that row's "_id" as its
 * image id. When an image URL is given, there is a single page for that URL. getCount and getItem
 * both choose the mode by whether imageUrl is null, so the two must keep using the same test.
 */
package app.cards.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.cards.screens.CardPageFragment;

public class CardPagerAdapter extends FragmentPagerAdapter {

    String imageUrl = null;

    String cardId = null;

    Cursor cursor;

    @SuppressWarnings("ConstantConditions")
    public CardPagerAdapter(FragmentManager fm, Context ctx, Cursor cursor, String imageUrl, String cardId) {
        super(fm);

        this.imageUrl = imageUrl;
        this.cardId = cardId;
        this.cursor = cursor;
    }

    @Override
    public int getCount() {
        // With an image URL there is exactly one page; otherwise there is one page per cursor row,
        // so 5 rows give 5 pages. In cursor mode the cursor must not be null.
        return (imageUrl == null) ? cursor.getCount() : 1;
    }

    @Override
    public Fragment getItem(int position) {

        int idImage;

        if (this.imageUrl == null) {
            CardPageFragment fragment;
            // getItem moves the shared cursor, so anything else reading this cursor finds it left
            // on the row of the page built last.
            cursor.moveToPosition(position);
            int columnIndex = cursor.getColumnIndex("_id");
            idImage = cursor.getInt(columnIndex);
            fragment = new CardPageFragment();
            Bundle args = new Bundle();
            // The row id is stored under the key "positon" and is also written straight into the
            // fragment's imageId field.
            args.putInt("positon", idImage);
            args.putString("card_id", this.cardId);
            fragment.setArguments(args);
            fragment.imageId = idImage;
            return fragment;
        } else {
            CardPageFragment fragment = new CardPageFragment();
            Bundle args = new Bundle();
            args.putString("image_url", this.imageUrl);
            args.putString("card_id", this.cardId);
            fragment.setArguments(args);
            return fragment;
        }
    }
}
