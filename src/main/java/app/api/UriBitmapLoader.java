/*
 * Reads the image behind a file path, file uri or content uri and decodes it into a Bitmap. A file
 * uri or a bare path is decoded straight from its file path, while any other scheme is opened
 * through the context's ContentResolver. The static decodeScaled makes a thumbnail in two passes:
 * first it reads only the image size, then it decodes with a power-of-two sample size.
 */
package app.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;

/**
 * An image picked for a post, known by its uri (a file or content uri). toString gives the uri
 * back, so the pick can be kept in saved state and rebuilt from it.
 */
public class UriBitmapLoader {
    private final Context context;
    private final String uri;

    public UriBitmapLoader(Context context, String uri) {
        this.context = context;
        this.uri = uri;
    }

    /** The image, or null when it can't be read. */
    public Bitmap getBitmap() {
        Uri parsed = Uri.parse(uri);
        // A missing scheme means the string is a plain path, and Uri.parse then keeps it as the
        // uri's path.
        if (parsed.getScheme() == null || "file".equals(parsed.getScheme())) {
            return BitmapFactory.decodeFile(getImagePath());
        }
        try (InputStream in = context.getContentResolver().openInputStream(parsed)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** The image's file path (the uri's path). */
    public String getImagePath() {
        String path = Uri.parse(uri).getPath();
        // If the uri has no path part, the raw string is returned, so the result is never null
        // unless uri itself was.
        return path != null ? path : uri;
    }

    public File getFile() {
        return new File(getImagePath());
    }

    @Override
    public String toString() {
        return uri;
    }

    /** The image at path decoded at about size pixels on its shorter edge (a thumbnail). */
    public static Bitmap decodeScaled(String path, int size) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and allocates no pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int sample = 1;
        int shorter = Math.min(bounds.outWidth, bounds.outHeight);
        // The sample doubles while half of the scaled edge still reaches size. For example, with
        // an 800 px shorter edge and size 200, the sample goes 1 to 2 to 4 and stops at 4, because
        // 800/8 = 100 is below 200, so the result is 200 px. When size is 0 or less, the sample
        // stays at 1 and the image is decoded at full size.
        while (size > 0 && shorter / (sample * 2) >= size) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
