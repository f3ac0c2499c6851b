/*
 * Shows the photo cached as previewImagetmp.jpg and lets the user accept or discard it. Accepting
 * copies it to previewImage.jpg, which LongTryActivity loads. It then broadcasts the
 * "finishlongtong" action so a LongTryActivity already open closes, opens a fresh LongTryActivity
 * with this activity's intent extras, and finishes. Discarding deletes the temporary file and
 * finishes, so the next preview starts without it.
 */
package com.synera.cards.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.synera.cards.coral.R;


import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class LongPreviewActivity extends BaseAppActivity {
    public static final int DEFAULT_POSITION = 0;
    /**
     * Intent extras kept from onCreate and forwarded unchanged to LongTryActivity; null when the
     * launching intent carried none.
     */
    private Bundle extras;
    private Context activityContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        setContentView(R.layout.activity_long_preview);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ImageView preview = findViewById(R.id.preview_image);
        File image = new File(getCacheDir() + "/previewImagetmp.jpg");
        Intent intent = getIntent();
        if(intent != null){
            extras = intent.getExtras();
        }
        // Skipping the memory cache makes Glide decode the file again instead of reusing a bitmap
        // held in memory for the same path.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(true);
        Glide.with(this)
                .applyDefaultRequestOptions(options)
                .load(image)
                .into(preview);
        View useButton = findViewById(R.id.use);
        useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File source = new File(getCacheDir() + "/previewImagetmp.jpg");
                File target = new File(getCacheDir() + "/previewImage.jpg");
                try {
                    FileInputStream inStream = new FileInputStream(source);
                    FileOutputStream outStream = new FileOutputStream(target);
                    FileChannel src = inStream.getChannel();
                    FileChannel dst = outStream.getChannel();
                    // Copies the whole file in one transfer. If the copy throws, the trace is
                    // printed and the flow still goes on, so LongTryActivity then loads whatever
                    // previewImage.jpg already held.
                    src.transferTo(0, src.size(), dst);
                    inStream.close();
                    outStream.close();
                }catch (IOException e ){
                    e.printStackTrace();
                }
                Intent intent = new Intent();
                // LongTryActivity registers a receiver for this action in onResume and finishes on
                // it, so an older try screen closes before the new one opens.
                intent.setAction("finishlongtong" );
                activityContext.sendBroadcast(intent);
                Intent openTry = new Intent(activityContext, LongTryActivity.class);
                if(extras != null){
                    openTry.putExtras(extras);
                }
                startActivity(openTry);
                // Finishing here means back from the new LongTryActivity does not return to this
                // preview.
                finish();
            }
        });
        View retakeButton = findViewById(R.id.retake);
        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File image = new File(getCacheDir() + "/previewImagetmp.jpg");
                // Only the temporary file is removed; previewImage.jpg is left as it was.
                image.delete();
                finish();
            }
        });
    }
}
