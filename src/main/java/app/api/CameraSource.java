/*
 * Wraps the play-services-vision camera source so a screen drives it in four steps: create builds
 * a back-facing, autofocusing source bound to one detector, start opens the camera onto a surface
 * holder, stop halts the preview and frames, and release frees the camera and the detector. The
 * wrapped source is the only state and is fixed at creation.
 */
package app.api;

import android.content.Context;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;

import java.io.IOException;

/**
 * The back camera feeding its frames to a play-services-vision detector (the QR scanner's barcode
 * detector), shown on a CameraSourcePreview's surface.
 */
public class CameraSource {

    private final com.google.android.gms.vision.CameraSource source;

    private CameraSource(com.google.android.gms.vision.CameraSource source) {
        this.source = source;
    }

    /** A camera for the detector: back facing, autofocus, the preview size asked for. */
    public static CameraSource create(Context context, Detector<?> detector, int width, int height) {
        // The builder treats the size and the 15 fps rate as requests and picks the nearest the
        // camera supports, so getPreviewSize can differ from width by height.
        return new CameraSource(new com.google.android.gms.vision.CameraSource.Builder(context, detector)
                .setFacing(com.google.android.gms.vision.CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(width, height)
                .setRequestedFps(15.0f)
                .setAutoFocusEnabled(true)
                .build());
    }

    /** Opens the camera and starts the preview on the surface; frames go to the detector. */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        source.start(holder);
        return this;
    }

    public void stop() {
        source.stop();
    }

    /** Stops the camera and releases the detector's resources. */
    public void release() {
        source.release();
    }

    public Size getPreviewSize() {
        return source.getPreviewSize();
    }
}
