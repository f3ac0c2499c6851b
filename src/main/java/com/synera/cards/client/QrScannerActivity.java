package com.synera.cards.client;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.synera.cards.client.utils.CameraSourcePreview;
import com.synera.cards.coral.R;
import com.synera.cards.client.view.ToolAppActivity;

import java.io.IOException;

import app.api.CameraSource;

/**
 * Scans a QR code with the camera (play-services-vision's barcode detector on a CameraSource) and
 * returns its text as the result extra "result"; a code typed in instead returns as "code". The
 * title comes from the extra "arg_title". Without the camera permission a button asks for it.
 */
public class QrScannerActivity extends ToolAppActivity {

    static final int REQUEST_CAMERA = 2;

    private CameraSourcePreview preview;
    private CameraSource cameraSource;
    private BarcodeDetector detector;
    private View permissionButton;
    private EditText codeInput;
    private boolean delivered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);
        setSupportActionBar((Toolbar) findViewById(R.id.qr_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String title = getIntent().getStringExtra("arg_title");
        if (title != null) {
            setTitle(title);
        }
        preview = (CameraSourcePreview) findViewById(R.id.qr_preview);
        codeInput = (EditText) findViewById(R.id.qr_code_input);
        findViewById(R.id.qr_code_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeInput.getText().toString().trim();
                if (!code.isEmpty()) {
                    deliver("code", code);
                }
            }
        });
        permissionButton = findViewById(R.id.qr_permission);
        permissionButton.setOnClickListener(new PermissionRequestListener(this, this,
                new String[]{Manifest.permission.CAMERA}));
    }

    private boolean hasCamera() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        permissionButton.setVisibility(hasCamera() ? View.GONE : View.VISIBLE);
        if (hasCamera()) {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        preview.stop();
    }

    @Override
    protected void onDestroy() {
        preview.release();
        super.onDestroy();
    }

    @SuppressWarnings("MissingPermission")
    private void startCamera() {
        if (cameraSource == null) {
            detector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
            detector.setProcessor(new Detector.Processor<Barcode>() {
                @Override
                public void release() {
                }

                @Override
                public void receiveDetections(Detector.Detections<Barcode> detections) {
                    SparseArray<Barcode> codes = detections.getDetectedItems();
                    if (codes.size() > 0) {
                        final String text = codes.valueAt(0).rawValue;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                deliver("result", text);
                            }
                        });
                    }
                }
            });
            cameraSource = CameraSource.create(this, detector, 1280, 720);
        }
        try {
            preview.start(cameraSource);
        } catch (IOException e) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    /** Returns the scanned or typed text to the caller under the key, once ("result" is always there, empty for a typed code). */
    void deliver(String key, String text) {
        if (delivered) {
            return;
        }
        delivered = true;
        Intent data = new Intent();
        data.putExtra("result", "");
        data.putExtra(key, text);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionButton.setVisibility(View.GONE);
            startCamera();
        }
    }
}
