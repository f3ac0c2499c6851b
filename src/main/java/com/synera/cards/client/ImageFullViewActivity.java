package com.synera.cards.client;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.synera.cards.coral.R;

/**
 * A feed image, full screen. Extra "cardurl": the image's URL. A tap closes it.
 */
public class ImageFullViewActivity extends BaseAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_full_view);
        ImageView image = (ImageView) findViewById(R.id.image_full_view_image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Glide.with(this).load(getIntent().getStringExtra("cardurl"))
                .placeholder(R.drawable.ic_cover_waiting).into(image);
    }
}
