/*
 * Exercises the shop try-on screen and the retake flow from it, with a StandInServer started and
 * the demo user signed in before every test and stopped after. tryOnIntent builds the opening
 * intent from OrdersTask's callback, so both tests start from product P464 of card OL46 along with
 * its product list. The first test switches products from the strip and then checks the share
 * chooser, its extra rows and the cached image file. The second goes through camera, preview and
 * use, and ends on a new try-on intent and the copied photo.
 */
package com.synera.cards.client;

import static com.synera.cards.client.CardExtrasArea.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.models.Order;
import com.synera.cards.coral.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;

import app.task.OrdersTask;
import stubs.server.StandInServer;

/** The try-on of a shop product: the overlay on the photo, other products, sharing and a new photo. */
@RunWith(RobolectricTestRunner.class)
public class LongTryActivityTest {

    private StandInServer server;

    @Before
    public void startSignedIn() throws Exception {
        // Called before the server starts and before any activity can hand out a provider address
        // for a cached file.
        freshFileProviderRoots();
        server = StandInApp.start();
        StandInApp.signIn("demo@example.com", "demo1234");
    }

    @After
    public void stopServer() {
        if (server != null) {
            StandInApp.settle();
            server.stop();
        }
    }

    /** The try-on of product P464 as the preview's "use" opens it: the extras the shop hands to the camera step, once its products are loaded. */
    private static Intent tryOnIntent() {
        // A one-slot array lets the lambda pass its intent out; the callback fires later, so the
        // method waits for the slot to fill.
        Intent[] intent = new Intent[1];
        new OrdersTask(app(), (ok, msg, order, orders, position) -> {
            Bundle b = new Bundle();
            // The intent carries the chosen order, the whole product list and that order's
            // position in it.
            b.putSerializable("product", order);
            b.putSerializable("products", orders);
            b.putInt("position", position);
            intent[0] = new Intent(app(), LongTryActivity.class).putExtras(b);
        }, "OL46", "P464").execute(0);
        StandInApp.waitFor(() -> intent[0] != null);
        return intent[0];
    }

    private static Drawable overlayOnceLoaded(Activity tryOn, Drawable before) {
        ImageView overlay = tryOn.findViewById(R.id.overlay);
        // The drawable must be a bitmap and differ from before: null waits for the first load, and
        // the old drawable waits for the next product's image.
        StandInApp.waitFor(() -> overlay.getDrawable() instanceof BitmapDrawable && overlay.getDrawable() != before);
        return overlay.getDrawable();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void tryOnShowsTheProductOverAnotherChosenAndSharedWithASaveRow() throws Exception {
        LongTryActivity tryOn = open(LongTryActivity.class, tryOnIntent());
        assertEquals("Baker's Cap", text(tryOn, R.id.product_name));
        Drawable cap = overlayOnceLoaded(tryOn, null);

        RecyclerView strip = tryOn.findViewById(R.id.listproduct);
        // The strip is measured and laid out by hand at 4000 by 200 pixels so that all five items
        // get view holders; without a layout, findViewHolderForAdapterPosition would return null.
        strip.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 4000, 200);
        assertEquals(5, strip.getAdapter().getItemCount());
        // Position 4, the last of five, holds the apron, and clicking it changes the name and
        // loads a new overlay.
        strip.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertEquals("Bakery Apron", text(tryOn, R.id.product_name));
        assertNotSame(cap, overlayOnceLoaded(tryOn, cap));

        ResolveInfo gallery = new ResolveInfo(); // an app that takes shared images, offered as a row of its own
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "org.example.gallery";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), gallery);
        tryOn.findViewById(R.id.btn_share).performClick(); // no storage permission: the share writes to the app's cache
        Intent chooser = shadowOf(tryOn).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.synera.cards.coral.provider/images/image.jpg",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // Two initial intents are expected: one for the registered gallery package and one aimed
        // at SaveActivity.
        assertEquals(2, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        Intent save = null;
        for (Parcelable row : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            Intent i = (Intent) row;
            // The save row is told apart by its component class; every other row must be the
            // gallery's, with the same stream and a read grant.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(SaveActivity.class.getName())) {
                save = i;
            } else {
                assertEquals("org.example.gallery", i.getPackage());
                assertEquals(send.getParcelableExtra(Intent.EXTRA_STREAM), i.getParcelableExtra(Intent.EXTRA_STREAM));
                assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            }
        }
        // save stays null if no row named SaveActivity, and this line then fails with a
        // NullPointerException.
        assertEquals("OL46", save.getStringExtra("card_id"));
        assertEquals(send.getParcelableExtra(Intent.EXTRA_STREAM), save.getParcelableExtra("image_uri"));
        // the framed photo, where SaveActivity reads it (its MediaStore save can't run under Robolectric)
        assertTrue(new File(app().getCacheDir(), "images/image.jpg").exists());
    }

    /** Retake: the camera's photo is previewed, and "use" closes the old try-on and opens one on the new photo. */
    @Test
    public void retakenPhotoUsedReplacesTheTryOnScreen() throws Exception {
        LongTryActivity tryOn = open(LongTryActivity.class, tryOnIntent());
        // Retake from the menu starts the camera activity, and CAMERA is granted before that
        // activity is opened so it can go on to the capture intent.
        shadowOf(tryOn).clickMenuItem(R.id.camera_retake);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        LongCameraLegacyActivity camera = open(LongCameraLegacyActivity.class, started(tryOn, LongCameraLegacyActivity.class).intent);
        IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals("content://com.synera.cards.coral.provider/camera/capture.jpg",
                capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
        File file = new File(app().getCacheDir(), "camera/capture.jpg"); // the file behind that address, as the camera app writes it
        byte[] taken = "the new photo".getBytes();
        // No camera app runs, so the test writes known bytes to the file itself before returning
        // RESULT_OK.
        Files.write(file.toPath(), taken);
        // The result carries no data intent; the photo is found only through the file the capture
        // intent named.
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());

        LongPreviewActivity preview = open(LongPreviewActivity.class, started(camera, LongPreviewActivity.class).intent);
        preview.findViewById(R.id.use).performClick();
        // Use finishes the old try-on, which may happen after the click returns, hence the wait.
        StandInApp.waitFor(tryOn::isFinishing);
        assertTrue(preview.isFinishing());
        Intent again = started(preview, LongTryActivity.class).intent;
        assertEquals("P464", ((Order) again.getSerializableExtra("product")).credit_product_id);
        // The bytes written to capture.jpg must reach previewImage.jpg in the cache unchanged.
        assertArrayEquals(taken, Files.readAllBytes(new File(app().getCacheDir(), "previewImage.jpg").toPath()));
    }
}
