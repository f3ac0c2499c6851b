package com.synera.cards.client;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.synera.cards.coral.R;

import app.api.Urls;

/**
 * A card's full image, full screen: an online card's from the server, a photo card's as
 * PhotoFullActivity finds it. Extra "card_id". A tap closes it.
 */
public class ImageFullActivity extends BaseAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_full);
        ImageView image = (ImageView) findViewById(R.id.image_full_image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String cardId = getIntent().getStringExtra("card_id");
        String url;
        if (cardId != null && cardId.startsWith("OL")) {
            float density = getResources().getDisplayMetrics().density;
            int bucket = density > 3 ? 4 : density > 2 ? 3 : density > 1 ? 2 : 1;
            url = Urls.BASE_URL + "client/getcardimg/" + cardId.replace("OL", "") + "/full/" + bucket + "/";
        } else {
            url = PhotoFullActivity.photoUrl(this, cardId);
        }
        Glide.with(this).load(url).placeholder(R.drawable.ic_cover_waiting).into(image);
    }
}
