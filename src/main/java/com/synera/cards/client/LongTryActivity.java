/*
 * Lets the user place a product image over the cached photo previewImage.jpg: the photo fills
 * personImage, and the product image sits in the glasses view inside output_layout, where touches
 * drag it and a pinch scales it. The product list adapter calls onProductSelected, which swaps the
 * overlay, name and logo through showProduct. Sharing renders output_layout to a JPEG in the
 * cache, exposes it through a FileProvider and opens a chooser listing each activity that takes an
 * image plus a Save entry for SaveActivity. A receiver registered in onResume finishes this screen
 * when the "finishlongtong" broadcast arrives, and the retake menu item opens the camera screen
 * with the same extras.
 */
package com.synera.cards.client;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.cards.adapters.OrderProductAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.synera.cards.client.models.Order;
import com.synera.cards.coral.R;

import app.api.AppUtils;
import app.api.Urls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LongTryActivity extends BaseAppActivity
        implements
        OrderProductAdapter.ProductSelectionListener
{
    private ImageView personImage;
    private TextView productNameView;
    /**
     * Full list for the product strip, read from extras under "products"; position (key
     * "position") is the row scrolled to at start.
     */
    private ArrayList<Order> products;
    /**
     * Product read from extras under "product"; showProduct draws from it in onCreate and
     * shareImage reads its cardId for the Save entry.
     */
    private Order product;
    private int position;
    private RecyclerView productList;
    /**
     * Pointer position in output_layout coordinates at ACTION_DOWN; each move offsets the overlay
     * by its distance from here.
     */
    private float touchDownX;
    private float touchDownY;
    private BroadcastReceiver finishReceiver;
    /**
     * Cumulative pinch zoom of the overlay, applied to both axes; it starts at 1 so the scale
     * spread used by the drag clamp starts at zero.
     */
    private float scale = 1f;
    /**
     * Pixels of slack used by the vertical clamp; recomputed in onCreate from the screen's
     * horizontal dpi.
     */
    private int dragMargin = 1;
    private Context appContext;
    private View outputLayout;
    /**
     * Overlay x and y in its parent when the drag began; moves set the overlay to these plus the
     * clamped offsets.
     */
    private float imageStartX;
    private float imageStartY;
    private ImageView glasses;
    private ImageView logo;
    private Bundle extras;
    private View labelPreview;
    /**
     * Id of the pointer treated as primary: set on down, handed to the other pointer when it
     * lifts, reset to INVALID_POINTER_ID on up or cancel.
     */
    private int primaryPointerId;
    private RotationGestureDetector rotationDetector;
    /**
     * Cumulative rotation in degrees, updated by rotateOverlay.
     */
    float rotation = 0f;
    /**
     * Screen position of personImage, refreshed on every layout pass; index 0 is the left edge the
     * horizontal clamp measures from.
     */
    private int[] imageLocation = new int[2];
    int[] glassesLocation = new int[2];
    private ScaleGestureDetector scaleDetector;
    /**
     * True from ACTION_DOWN until the pointer with dragPointerId lifts; a move is applied only
     * while that id matches the pointer at the move's action index.
     */
    private boolean dragging = false;
    private int dragPointerId;
    /**
     * Midpoint of the first two pointers, updated on every multi-touch event.
     */
    float focusX;
    float focusY;

    /**
     * Each pinch step multiplies the overlay scale by the detector's step factor; returning true
     * tells the detector the step was used, so the next factor is measured from this span and the
     * steps compound.
     */
    class ScaleListener
            extends
            ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleOverlay(LongTryActivity.this, detector.getScaleFactor());
            return true;
        }
    }

    /**
     * Factors compound with no bound: scale 1.2 followed by a step of 0.5 gives 0.6. Both axes
     * share one value, so the overlay keeps its aspect ratio.
     */
    static void scaleOverlay(
            LongTryActivity activity,
            float scaleFactor)
    {
        activity.scale *= scaleFactor;
        activity.glasses.setScaleX(activity.scale);
        activity.glasses.setScaleY(activity.scale);
    }

    /**
     * Listener handed to RotationGestureDetector in onCreate; it keeps a reference to the
     * enclosing activity.
     */
    class RotationHandler
            extends RotationGestureDetector.DefaultRotationListener
    {
        final LongTryActivity activity = LongTryActivity.this;
    }
    /**
     * Adds the angle step to the running rotation and turns the overlay about its centre; the
     * pivot uses integer halves, so a 201 px wide view pivots at 100.
     */
    static void rotateOverlay(
            LongTryActivity activity,
            float delta,
            float focusX,
            float focusY)
    {
        activity.rotation += delta;
        activity.glasses.setPivotX(activity.glasses.getWidth() / 2);
        activity.glasses.setPivotY(activity.glasses.getHeight() / 2);
        activity.glasses.setRotation(activity.rotation);
    }
    /**
     * Must run after layout, since the bitmap takes output_layout's current width and height. The
     * JPEG goes to cache/images/image.jpg, replacing the previous share each time, and the
     * FileProvider authority must match the provider declared for this package.
     */
    public void shareImage() {
        PackageManager packManager = appContext.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Render the output layout into a bitmap
        View view = outputLayout;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable background = view.getBackground();
        if (background != null) {
            background.draw(canvas);
        } else {
            // JPEG has no alpha channel, so without a background the canvas is filled white before
            // the view draws.
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        File cache = new File(appContext.getCacheDir(), "images");
        try {
            cache.mkdirs();
            FileOutputStream fos = new FileOutputStream(
                    cache + "/image.jpg");
            // A write failure is only printed; the uri below is still built for the same path.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Uri uri = FileProvider.getUriForFile(
                appContext,
                "com.synera.cards.coral.provider",
                new File(cache + "/image.jpg"));
        intent.setAction(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, getContentResolver().getType(uri));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // setType clears the data uri set just above, so receivers get the image through
        // EXTRA_STREAM.
        intent.setType("image/*");

        List<ResolveInfo> resInfo = packManager.queryIntentActivities(intent, 0);

        List<LabeledIntent> intentList = new ArrayList<>();
        // One labeled intent per resolved activity, aimed only at its package, so the system picks
        // the handling activity inside that package; two activities from one package yield two
        // entries.
        for (int i = 0; i < resInfo.size(); i++) {
            // Extract the label, icon and package name of the app
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            Intent targetIntent = new Intent();
            targetIntent.setPackage(packageName);
            targetIntent.setAction(Intent.ACTION_SEND);
            targetIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            targetIntent.setDataAndType(uri, getContentResolver().getType(uri));
            targetIntent.putExtra(Intent.EXTRA_STREAM, uri);
            targetIntent.setType("image/*");
            intentList.add(new LabeledIntent(targetIntent, packageName, ri.loadLabel(packManager), ri.getIconResource()));
        }

        // Extra option that hands the image uri to the save screen
        Intent saveIntent = new Intent( appContext, SaveActivity.class);
        // Reads product.cardId, so product must be set before sharing.
        saveIntent.putExtra("image_uri",  uri );
        saveIntent.putExtra("card_id",  product.cardId);
        intentList.add(new LabeledIntent(
                saveIntent,
                "com.synera.cards.coral",
                "Save",
                R.drawable.ic_image_save
        ));

        Intent chooserIntent = Intent.createChooser(intent, "Share");
        // EXTRA_INITIAL_INTENTS puts these labeled entries, the Save row included, ahead of the
        // chooser's own matches for the base intent.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[]{}));
        startActivity(chooserIntent);
    }

    /**
     * Called by OrderProductAdapter when a row is chosen; only the overlay, name and logo change,
     * through showProduct.
     */
    public void onProductSelected(
            Order product,
            int position){
        showProduct(product);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_long_try);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float dpi = dm.xdpi;
        // 8 dp in pixels using horizontal dpi over 160: at xdpi 320 this gives 16 px.
        dragMargin = Math.round(8 * (dpi / DisplayMetrics.DENSITY_DEFAULT));
        Intent intent = getIntent();
        if(intent != null){
            extras = intent.getExtras();
            if(extras != null){
                // If the intent has no extras, product and products stay null and position stays
                // 0.
                product = (Order) extras.getSerializable("product");
                products = (ArrayList) extras.getSerializable("products");
                position = extras.getInt("position");
            }
        }
        appContext = this;
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // Relies on the toolbar set as action bar just above; the up arrow it enables is handled
        // in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        personImage = findViewById(R.id.person_image);
        productNameView = findViewById(R.id.product_name);
        // The photo LongPreviewActivity copies here when the user accepts it.
        File image = new File(getCacheDir() + "/previewImage.jpg");
        scaleDetector = new ScaleGestureDetector(
                this,
                new ScaleListener());
        rotationDetector = new RotationGestureDetector(new RotationHandler());

        labelPreview = findViewById(R.id.labelPreview);
        productList = findViewById(R.id.listproduct);
        // The adapter gets the list, the starting position and this activity as its
        // ProductSelectionListener; scrollToPosition then brings that row into view.
        productList.setAdapter(new OrderProductAdapter(
                this,
                products,
                position,
                this));

        productList.scrollToPosition(position);
        View share = findViewById(R.id.btn_share);
        share.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Below Android 10 sharing is gated on storage permission, which the Save
                        // row's gallery write needs there (the share itself writes to the app's
                        // cache). When a rationale is due, only a snackbar shows and nothing is
                        // requested. Request code 1247 must match onRequestPermissionsResult.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                || appContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED) {
                            shareImage();
                        } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            AppUtils.showSnackbar(
                                    outputLayout,
                                    "For share image please enable storage permission",
                                    appContext
                            );
                        } else {
                            requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1247);
                        }
                    }
                }
        );
        imageStartX = 0;
        imageStartY = 0;
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(true);
        Glide.with(this)
                .applyDefaultRequestOptions(options)
                .load(image)
                .into(personImage);
        // Runs on every layout pass, keeping imageLocation current for the drag clamp once the
        // photo is laid out.
        personImage.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        personImage.getLocationOnScreen(imageLocation);
                        Log.d("mymy", "test");
                    }
                });
        // glasses and logo must be found before showProduct, which loads into them.
        glasses = findViewById(R.id.overlay);
        logo = findViewById(R.id.brand_logo);
        showProduct(product);
        outputLayout = findViewById(R.id.output_layout);
        outputLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                final int action = motionEvent.getAction();
                // Both gesture detectors see every event before the switch, so a pinch scales
                // while the switch below handles dragging.
                scaleDetector.onTouchEvent(motionEvent);
                rotationDetector.onTouchEvent(motionEvent);
                if(motionEvent.getPointerCount() > 1 ){
                    focusX = (motionEvent.getX(0) + motionEvent.getX(1)) / 2;
                    focusY = (motionEvent.getY(0) + motionEvent.getY(1)) / 2;
                }
                Log.d("action","action:"+ action );
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        if (labelPreview != null) {
                            labelPreview.setVisibility(View.GONE);
                        }
                        if (!dragging) {
                            // Guarded by dragging so another down during an active drag does not
                            // reset its start point.
                            final int pointerDownIndex = motionEvent.getActionIndex();
                            final float x = motionEvent.getX();
                            final float y = motionEvent.getY();
                            glasses.getLocationOnScreen(glassesLocation);
                            touchDownX = x;
                            touchDownY = y;
                            imageStartX = glasses.getX();
                            imageStartY = glasses.getY();
                            Log.d("action", "action:" + action + ";" + touchDownX + "," + touchDownY);
                            primaryPointerId = motionEvent.getPointerId(0);
                            dragging = true;
                            dragPointerId = motionEvent.getPointerId(pointerDownIndex);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_UP: {
                        // When the primary pointer lifts, the other pointer becomes primary
                        final int upIndex = motionEvent.getActionIndex();
                        final int pointerId = motionEvent.getPointerId(upIndex);

                        if (pointerId == primaryPointerId) {
                            final int nextIndex = (upIndex == 0) ? 1 : 0;
                            touchDownX = motionEvent.getX(upIndex);
                            touchDownY = motionEvent.getY(upIndex);
                            primaryPointerId = motionEvent.getPointerId(nextIndex);
                        }

                        // A drag ends only when the pointer that started it lifts; another finger
                        // lifting leaves it running.
                        if (dragging) {
                            if (dragPointerId == motionEvent.getPointerId(upIndex)) {
                                dragging = false;
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        int index = motionEvent.getActionIndex();
                        if(dragging){
                            if(dragPointerId ==motionEvent.getPointerId(index)) {
                                dragging = false;
                            }
                        }
                        // After the last pointer lifts no primary pointer remains until the next
                        // ACTION_DOWN.
                        primaryPointerId = MotionEvent.INVALID_POINTER_ID;
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        primaryPointerId = MotionEvent.INVALID_POINTER_ID;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        int index = motionEvent.getActionIndex();
                        if(dragging) {
                            if (dragPointerId == motionEvent.getPointerId(index)) {

                                // getX and getY read pointer index 0, and the offset is measured
                                // from the down position rather than the previous move, so the
                                // overlay does not drift over many moves.
                                float curX = motionEvent.getX();
                                float curY = motionEvent.getY();
                                float dx = curX - touchDownX;
                                float dy = curY - touchDownY;
                                float overlaidWidth = glasses.getWidth();
                                float overlaidHeight = glasses.getHeight();
                                float photoWidth = personImage.getWidth();
                                float photoHeight = personImage.getHeight();
                                // Scaling about the view's default centre pivot widens the drawn
                                // image by (scale − 1) × size, half on each side, while getX and
                                // setX still refer to the unscaled left edge; width 200 at scale
                                // 1.5 spreads 50 px each side.
                                float deltaWidth = (scale - 1) * overlaidWidth;
                                float deltaHeight = (scale - 1) * overlaidHeight;
                                float cornerX = imageStartX + dx;
                                float cornerY = imageStartY + dy;
                                // Keep the overlay horizontally within the photo
                                if (cornerX < imageLocation[0] + deltaWidth / 2) {
                                    // Left clamp: the drawn left edge is cornerX − deltaWidth/2,
                                    // so it stops exactly at imageLocation[0].
                                    dx =
                                            imageLocation[0]
                                                    - imageStartX
                                                    + deltaWidth / 2;
                                } else if (overlaidWidth * scale
                                        + dx
                                        + imageStartX
                                        > imageLocation[0]
                                        + photoWidth
                                        + deltaWidth / 2) {
                                    // Right clamp: with imageLocation[0] 0, photo width 1000,
                                    // width 200 and scale 1.5, the largest x is 1000 − 300 + 50 =
                                    // 750, putting the drawn right edge at 750 + 200 + 50 = 1000.
                                    dx
                                            =
                                            imageLocation[0]
                                                    + photoWidth
                                                    - overlaidWidth * scale
                                                    - imageStartX
                                                    + deltaWidth / 2;
                                }
                                // Vertically, the overlay may hang below the photo by 60% of its height
                                if (cornerY < deltaHeight / 2 + dragMargin) {
                                    // Top clamp is measured from 0 in the parent, not from the
                                    // photo: height 100 at scale 1.2 gives a smallest y of 10 +
                                    // dragMargin, keeping the drawn top edge dragMargin below the
                                    // top.
                                    dy
                                            = -imageStartY
                                            + deltaHeight / 2
                                            + dragMargin;
                                } else if (

                                        overlaidHeight * scale
                                                + dy
                                                + imageStartY
                                                > overlaidHeight * scale * 0.6
                                                + (photoHeight
                                                + deltaHeight / 2
                                                + dragMargin)) {

                                    // The drawn bottom edge may reach photoHeight + dragMargin +
                                    // 0.6 × scaled height. Height 100 at scale 1 allows 60 px past
                                    // the photo plus the margin.
                                    dy
                                            = overlaidHeight *
                                            scale
                                            * 0.6f
                                            + (photoHeight
                                            - imageStartY
                                            - overlaidHeight * scale
                                            + deltaHeight / 2
                                            + dragMargin);
                                }
                                // Positions are set from the drag start plus the clamped offset,
                                // never added to the current position.
                                glasses.setX
                                        (
                                                dx + imageStartX
                                        );
                                glasses.setY
                                        (
                                                dy + imageStartY
                                        );
                            }
                        }
                        break;
                    }
                }
                // Consuming every event keeps the whole gesture stream, pointer events included,
                // coming to this listener and the detectors.
                return true;
            }
        });
    }

    /**
     * Loads the overlay and logo from BASE_URL plus the product's image_try and image_logo paths.
     * The overlay URL replaces its last path segment with a density bucket: 2 up to density 2.0,
     * otherwise density rounded up, so 2.625 asks for "/3" and 1.5 for "/2". The local scale is
     * screen density and hides the zoom field; a null product leaves the views unchanged.
     */
    private void showProduct(Order product){
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(true);
        final float scale = getResources().getDisplayMetrics().density;
        int requestWidth = 2;
        if(scale > 2.0f){
            requestWidth = (int)Math.ceil(scale);
        }
        if(product != null){
            String imageUrl = Urls.BASE_URL + product.image_try;
            StringBuilder sb = new StringBuilder();
            sb.append(imageUrl.substring(0, imageUrl.lastIndexOf('/')));
            sb.append("/");
            sb.append(requestWidth);
            imageUrl = sb.toString();
            Glide.with(LongTryActivity.this)
                    .applyDefaultRequestOptions(options)
                    .load(imageUrl)
                    .into(glasses);
            productNameView.setText(product.product_name);
            String logoUrl = Urls.BASE_URL + product.image_logo;
            Glide.with(this)
                    .applyDefaultRequestOptions(options)
                    .load(logoUrl)
                    .into(logo);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.try_long_menu,menu);
        return true;
    }

    @Override
    public void onDestroy(){
        // Nulling the field after unregistering keeps a later call from unregistering the same
        // receiver twice.
        if(finishReceiver != null) {
            unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        // Opens the camera screen with the same extras without finishing this one; the item then
        // still falls through to the superclass handler.
        if (itemId == R.id.camera_retake) {
            Intent intent = new Intent(this, LongCameraLegacyActivity.class);
            if(extras != null){
                intent.putExtras(extras);
            }
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        switch (requestCode){
            case 1247:
                // Only the first result is checked, matching the single permission requested with
                // code 1247; on denial a toast shows instead.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    shareImage();
                    break;
                }
                {
                    AppUtils.showToast(
                            "For share image please enable storage permission",
                            appContext
                    );
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("finishlongtong" );
        // A receiver from an earlier onResume is unregistered first, so repeated resumes keep a
        // single one registered until onDestroy.
        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
        }
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent ) {
                // The filter admits only this action, so the check just guards the finish call.
                if ( intent.getAction().contentEquals("finishlongtong")) {
                    finish();
                }
            }
        };
        registerReceiver(finishReceiver, intentFilter);

    }
}
