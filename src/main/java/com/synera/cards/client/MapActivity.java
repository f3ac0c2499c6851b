/*
 * Hosts a StoreMapFragment built from the intent's "cardid" and optional "ooi_arg", and adds a
 * toolbar action that asks the fragment to locate the user once fine and coarse location are both
 * granted. On first creation it builds and adds the fragment; after recreation it looks up the
 * fragment the manager restored in the same container, so the field is set for the menu and
 * permission callbacks. When a rationale is due for both permissions a snackbar shows instead of
 * asking; request code 1236 ties the request to onRequestPermissionsResult.
 */
package com.synera.cards.client;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import app.cards.screens.StoreMapFragment;
import app.api.AppUtils;

import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.coral.R;

public class MapActivity extends ToolAppActivity {
    private String cardId;
    private String ooiArg;
    private StoreMapFragment mapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        cardId = intent.getStringExtra("cardid");
        ooiArg = intent.getStringExtra("ooi_arg");
        setContentView(R.layout.activity_map);
        // mapFragment is made on first creation; a recreated activity finds the one it restored.
        if(savedInstanceState == null){
            // Both branches call newInstance the same way when ooi_arg is missing, since null is
            // passed either way.
            if (ooiArg != null) {
                mapFragment  = StoreMapFragment.newInstance(cardId,ooiArg);
            } else {
                mapFragment  = StoreMapFragment.newInstance(cardId,null);
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.mapcontainer , mapFragment )
                    .commit();
        } else {
            // Takes the fragment the manager restored into mapcontainer, so recreation does not
            // add a second map.
            mapFragment = (StoreMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapcontainer);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.information, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            // Applies the two left_to_right animations to the closing transition.
            overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
            return true;
        }
        if (itemId == R.id.action_location) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    ) {
                mapFragment.requestLocate();
            } else {
                // The snackbar shows only when a rationale is due for both permissions; otherwise
                // both are requested together.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                        && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    AppUtils.showSnackbar(
                            mapFragment.getView(),
                            "For your convenion please enable location permission",
                            this
                    );
                } else {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            1236);
                }
            }
        }
        // The location action still falls through to the superclass handler after acting.
        return super.onOptionsItemSelected(menuItem);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1236: {
                // Only the first result is checked, which is fine location given the order of the
                // request array.
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mapFragment.requestLocate();
                } else {
                    AppUtils.showToast("Cannot get locations permission", this);
                }
                break;
            }
        }
    }
}
