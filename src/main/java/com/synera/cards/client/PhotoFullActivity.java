package com.synera.cards.client;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

import app.api.SessionStore;
import app.api.Urls;
import app.cards.adapters.CardPagerAdapter;

/**
 * A photo card's pictures, full screen, page by page (CardPagerAdapter): its stored images, or else
 * its thumbnail in full size from the server. Extra "cardid". A tap closes it.
 */
public class PhotoFullActivity extends BaseAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_full);
        ViewPager pager = (ViewPager) findViewById(R.id.photo_full_pager);
        String cardId = getIntent().getStringExtra("cardid");
        // One page a stored image (its rowid as the pager's _id), in the order the cover uses.
        Cursor images = getContentResolver().query(CardProvider.imagesRealUri, new String[]{"rowid AS _id"},
                "card_id like ? ", new String[]{cardId}, "defaultOrder desc, img_order asc");
        if (images != null && images.getCount() > 0) {
            pager.setAdapter(new CardPagerAdapter(getSupportFragmentManager(), this, images, null, cardId));
        } else {
            // Without a photo or a thumbnail, one page shows the placeholder ("" loads nothing).
            String url = photoUrl(this, cardId);
            pager.setAdapter(new CardPagerAdapter(getSupportFragmentManager(), this, null, url == null ? "" : url, cardId));
        }
    }

    /** The photo card's first image (defaultOrder desc, img_order asc), or its thumbnail in full size. */
    static String photoUrl(Context context, String cardId) {
        String url = null;
        Cursor images = context.getContentResolver().query(CardProvider.imagesRealUri, new String[]{"img_url"},
                "card_id like ? ", new String[]{cardId}, "defaultOrder desc, img_order asc");
        if (images != null) {
            if (images.moveToFirst()) {
                url = images.getString(0);
            }
            images.close();
        }
        if (url == null) {
            Cursor card = context.getContentResolver().query(CardProvider.cardsUri, new String[]{"thumb_id"},
                    "card_id LIKE ?", new String[]{cardId}, null);
            if (card != null) {
                if (card.moveToFirst() && card.getString(0) != null) {
                    url = Urls.BASE_URL + card.getString(0).replace("crop", "full")
                            + "&token=" + SessionStore.getToken(context) + "&uuid=" + SessionStore.getUuid(context);
                }
                card.close();
            }
        }
        return url;
    }
}
