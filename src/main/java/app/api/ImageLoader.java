/*
 * Builds one Glide request per call from a URL and a placeholder, then into adds sizing, scaling
 * and an optional quarter turn and hands the request to the view. getInstance shares one loader
 * built on the application context, so a held loader never keeps an activity alive; the public
 * constructor makes separate loaders that behave the same.
 */
package app.api;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.Rotate;

/**
 * Shows images of the app's server in image views (through Glide). width and height, when above
 * 0, are the size in pixels the image is loaded at (else the view's); fit 1 shows the whole image
 * in the view (else it fills the view, cropped); rotated turns the image a quarter to the right.
 */
public class ImageLoader {

    /**
     * Made on first use; the first caller's context fixes it and later contexts are ignored.
     */
    private static ImageLoader instance;

    private final Context context;

    public ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    /**
     * Always fit 0 and unrotated, so the image is cropped to fill the view.
     */
    public void displayImage(String url, ImageView view, Drawable placeholder, int width, int height) {
        displayImage(url, view, placeholder, width, height, 0, false);
    }

    public void displayImage(String url, ImageView view, @DrawableRes int placeholder, int width, int height, int fit) {
        RequestBuilder<Drawable> request = Glide.with(context).load(url).placeholder(placeholder);
        into(request, view, width, height, fit, false);
    }

    public void displayImage(String url, ImageView view, Drawable placeholder, int width, int height, int fit, boolean rotated) {
        RequestBuilder<Drawable> request = Glide.with(context).load(url).placeholder(placeholder);
        into(request, view, width, height, fit, rotated);
    }

    /**
     * Override applies only when both sides are positive, e.g. 300 by 0 leaves sizing to the view.
     * Scaling runs before the turn, so a fitted image is fitted unrotated and then turned.
     */
    private static void into(RequestBuilder<Drawable> request, ImageView view, int width, int height, int fit, boolean rotated) {
        if (width > 0 && height > 0) {
            request = request.override(width, height);
        }
        BitmapTransformation scale = fit == 1 ? new FitCenter() : new CenterCrop();
        request = rotated ? request.transform(scale, new Rotate(90)) : request.transform(scale);
        request.into(view);
    }
}
