/*
 * Hosts one SurfaceView and starts a CameraSource on it only once a start has been requested and
 * the surface exists, whichever happens last. start() records the request, and surface creation
 * and every layout pass retry it through startCamera(). The request flag clears after one
 * successful start, so later layouts do not restart the camera. stop() and release() pass through
 * to the source, and release() also drops the reference, so a later start needs a new source.
 */
package com.synera.cards.client.utils;

import android.Manifest;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.annotation.RequiresPermission;

import app.api.CameraSource;

import java.io.IOException;

public class CameraSourcePreview extends ViewGroup {

    private Context context;
    private SurfaceView surfaceView;
    /**
     * Set by start() and cleared by startCamera() once the source has started, which keeps a
     * running camera from being restarted on each layout.
     */
    private boolean startRequested;
    /**
     * True only between surfaceCreated and surfaceDestroyed, that is, while the holder can be
     * drawn to.
     */
    private boolean surfaceReady;
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        startRequested = false;
        surfaceReady = false;

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            // The flag must be set before startCamera() checks it, so a start requested before the
            // surface existed now goes through.
            surfaceReady = true;
            try {
                startCamera();
            } catch (SecurityException se) {
                Log.e("CameraSourcePreview", "Do not have permission to start the camera", se);
            } catch (IOException e) {
                Log.e("CameraSourcePreview", "Could not start camera source.", e);
            }
        }
        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            surfaceReady = false;
        }
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }
    }


    @RequiresPermission(Manifest.permission.CAMERA)
    private void startCamera() throws IOException {
        // Both conditions are required. Before start() is called, cameraSource may be null, but
        // startRequested is then false, so the source is never touched.
        if (startRequested && surfaceReady) {
            cameraSource.start(surfaceView.getHolder());
            startRequested = false;
        }
    }

    public void release() {
        if (cameraSource != null) {
            try {
                cameraSource.release();
                // Cleared only when release() returns normally; if it throws, the reference is
                // kept.
                cameraSource = null;
            } catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    public void start(CameraSource cameraSource) throws IOException {
        // Passing null stops the current source and forgets it without releasing it.
        if (cameraSource == null) {
            if(this.cameraSource != null)
                this.cameraSource.stop();
        }

        this.cameraSource = cameraSource;

        if (this.cameraSource != null) {
            startRequested = true;
            startCamera();
        }
    }

    public void stop() {
        if (cameraSource != null)
            cameraSource.stop();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(cameraSource != null)
            cameraSource.getPreviewSize();
        int width = r-l;
        int height = b-t;

        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation != Configuration.ORIENTATION_LANDSCAPE
                && orientation != Configuration.ORIENTATION_PORTRAIT) {
            Log.d("CameraSourcePreview", "isPortraitMode returning false by default");
        }

        for (int i = 0; i < getChildCount(); ++i) {

            // Every child, here the SurfaceView, fills the whole view in local coordinates; for
            // l=10 and r=730 the child is laid out 720 pixels wide starting at 0.
            getChildAt(i).layout(0, 0, width, height);
        }

        try {
            // A further retry point, so a pending start runs on the next layout once the surface
            // is ready.
            startCamera();
        } catch (SecurityException se) {
            Log.e("CameraSourcePreview", "Do not have permission to start the camera", se);
        } catch (IOException e) {
            Log.e("CameraSourcePreview", "Could not start camera source.", e);
        }
    }
}
