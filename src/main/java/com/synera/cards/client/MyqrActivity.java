/*
 * Shows the first id from AccountStore.getUserIds as a zero-padded referrer number and a 200-size
 * QR bitmap encoding "un:", that id and the session token.
 */
package com.synera.cards.client;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.AccountStore;
import app.api.SessionStore;

import com.synera.cards.coral.R;

public class MyqrActivity extends BaseAppActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myqr);
		// %08d pads to eight digits, so id 42 prints as 00000042; Integer.valueOf throws
		// NumberFormatException when the id is not a decimal integer.
		String referrer = String.format("Referrer: %08d", Integer.valueOf(AccountStore.getUserIds(this)[0]));
		TextView referrerView = findViewById(R.id.refererer);
		referrerView.setText(referrer);
		ImageView qrPresenter = findViewById(R.id.qr_image);
		String qrPayload = "un:" + AccountStore.getUserIds(this)[0] + ":" + SessionStore.getSessionToken(this);
		Bitmap bitmap = AccountStore.createQrBitmap(qrPayload, 200);
		qrPresenter.setImageBitmap(bitmap);
    }

}
