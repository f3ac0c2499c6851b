package com.synera.cards.client;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.synera.cards.coral.R;

import java.io.File;

import app.api.AppUtils;

/**
 * The camera step of the try-on: the device's camera app takes the photo into the cache, which is
 * handed on as cacheDir/previewImagetmp.jpg to LongPreviewActivity with the extras this screen got
 * (product, products, position). Cancelled, the screen just closes.
 */
public class LongCameraLegacyActivity extends BaseAppActivity {

    private static final int REQUEST_CAPTURE = 3480;
    private static final int REQUEST_CAMERA = 3481;

    /** Where the camera app writes; below cache/camera/, a path the FileProvider shares. */
    private File capture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File folder = new File(getCacheDir(), "camera");
        folder.mkdirs();
        capture = new File(folder, "capture.jpg");
        if (savedInstanceState == null) {
            // The camera app may only be asked once the app's own CAMERA permission is granted.
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startCapture();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }
        }
    }

    private void startCapture() {
        capture.delete();
        Uri output = FileProvider.getUriForFile(this, "com.synera.cards.coral.provider", capture);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            AppUtils.showToast(getString(R.string.long_camera_unavailable), this);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCapture();
            } else {
                AppUtils.showToast(getString(R.string.long_camera_permission), this);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        File photo = new File(getCacheDir(), "previewImagetmp.jpg");
        photo.delete();
        if (resultCode == RESULT_OK && capture.length() > 0 && capture.renameTo(photo)) {
            Intent preview = new Intent(this, LongPreviewActivity.class);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                preview.putExtras(extras);
            }
            startActivity(preview);
        }
        finish();
    }
}
