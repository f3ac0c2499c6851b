package com.synera.cards.client;

import android.app.Activity;
import android.view.View;

import androidx.core.app.ActivityCompat;

class PermissionRequestListener implements View.OnClickListener {
  final Activity activity;
  final String[] permissions;
  
  PermissionRequestListener(QrScannerActivity qrScannerActivity, Activity a, String[] p) {
    activity = a;
    permissions = p;
  }
  
  @Override
  public void onClick(View v) {
    // The result comes back to the given activity's onRequestPermissionsResult with request code
    // REQUEST_CAMERA.
    ActivityCompat.requestPermissions(activity, permissions, QrScannerActivity.REQUEST_CAMERA);
  }
} /* End of PermissionRequestListener class */
