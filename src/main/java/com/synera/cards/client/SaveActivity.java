/*
 * Decodes images/image.jpg from the app cache and saves that bitmap through AppUtils.saveBitmap
 * under the card_id extra. It opens any returned Uri in an image viewer and then finishes straight
 * away.
 */
package com.synera.cards.client;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import app.api.AppUtils;

import com.synera.cards.coral.R;

import java.io.File;

public class SaveActivity extends BaseAppActivity{

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        String cardId = getIntent().getStringExtra("card_id");
        File path = new File(getCacheDir(), "images");
        Bitmap image = BitmapFactory.decodeFile(new File(path, "image.jpg").getPath());
        Uri link = AppUtils.saveBitmap(this, image, "Saved an image", cardId, "", null);

        if (link !=null) {
            Intent viewIntent = new Intent();
            viewIntent.setAction(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(link, "image/*");
            startActivity(viewIntent);
        }
        // Runs whether or not saving returned a link, so this screen never stays open.
        finish();
    }
   
}
