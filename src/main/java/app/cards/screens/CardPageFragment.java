/*
 * Shows one card image full-screen. When the arguments carry no URL, it first looks up the stored
 * image's URL by rowid through the card content provider, then hands whichever URL it has to Glide
 * with a loading placeholder; the image itself is the close control.
 */
package app.cards.screens;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.api.GlideHelper;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

/**
 * One page of a card's images: the image at the "image_url" argument, or else the stored image
 * (table image) whose rowid is the "positon" argument. "card_id" names the card the image belongs
 * to. A tap closes the screen.
 */
public class CardPageFragment extends Fragment {

    /** The rowid of the stored image this page shows. */
    public int imageId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_page, container, false);
        ImageView imageView = view.findViewById(R.id.card_page_image);
        Bundle args = getArguments();
        String imageUrl = args != null ? args.getString("image_url") : null;
        if (imageUrl == null) {
            if (args != null) {
                // "positon" is read only when no URL was given; if it is absent the field keeps
                // its current value, so a caller may set imageId directly before the view is
                // created.
                imageId = args.getInt("positon", imageId);
            }
            // Asks only for the img_url column of the one row with that rowid; with no matching
            // row or a null cursor, imageUrl stays null and is passed to Glide as is.
            Cursor cursor = requireContext().getContentResolver().query(CardProvider.imagesRealUri,
                    new String[]{"img_url"}, "rowid = ?", new String[]{String.valueOf(imageId)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    imageUrl = cursor.getString(0);
                }
                cursor.close();
            }
        }
        GlideHelper.getRequestManager(requireContext())
                .load(imageUrl)
                .placeholder(R.drawable.card_thumbnail_loading)
                .into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().finish();
            }
        });
        return view;
    }
}
