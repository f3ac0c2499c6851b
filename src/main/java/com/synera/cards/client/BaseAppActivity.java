package com.synera.cards.client;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's screens with an AppCompat action bar or toolbar: card home and its list screens, the
 * store, news and the test and helper screens.
 */
public class BaseAppActivity extends AppCompatActivity {
}
