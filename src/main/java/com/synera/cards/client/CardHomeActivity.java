/*
 * Shows the home screen of one card, identified by cardId, whose rows it reads from CardProvider
 * through the ContentResolver. Cards whose id starts with "OL" get tab ids 0, 1, 9 and 10, and
 * every other card gets only tab 2. The tab list `tabs` feeds both the bottom navigation and the
 * ViewPager, and a tab's position in that list is both its pager page and its menu item id.
 * Results of background tasks (onPostExecute, onCardAction), scanned QR codes (onActivityResult)
 * and broadcasts (the receiver made in onResume) reach the fragment of the matching tab through
 * findTabFragment. onCreate must set cardId before anything that calls isOnlineCard or queries by
 * card, and buildTabs must run before setupBottomNav and setupPager, since both read `tabs`.
 */
package com.synera.cards.client;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.cards.adapters.CardTabPagerAdapter;
import app.api.AppUtils;
import app.api.ImageLoader;
import app.api.NavigationDrawer;
import app.api.PagerSetup;
import app.api.SessionStore;
import app.api.Urls;
import callback.CardHost;
import app.cards.screens.BaseCardFragment;
import screens.CommentTabFragment;
import app.cards.screens.CouponListFragment;
import app.cards.screens.CreditListFragment;
import app.cards.screens.FeedFragment;
import app.cards.screens.HelpDeskFragment;
import app.cards.screens.InfoTabFragment;
import app.cards.screens.PointHistoryFragment;
import app.cards.screens.WebPageFragment;
import app.task.AddPointTicketTask;
import app.task.BundleApiTask;
import app.task.CardLoadTask;
import app.task.OtpTask;
import app.task.UnsubscribeCardTask;
import app.task.SerialTask;
import app.task.SubscribeCardTask;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.synera.cards.client.fragments.InformationFragment;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.newhome.CouponList;
import com.synera.cards.client.newhome.CreditList;
import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.client.newhome.ShopList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.receiver.PaymentReceiver;
import com.synera.cards.client.view.HomeScrollingBehavior;
import com.synera.cards.coral.R;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

/**
 * Acts as the callback target for the card-loading, subscription, unsubscribe and bundle API
 * tasks, and for the information fragment, so their results all come back into this one activity.
 */
public class CardHomeActivity extends BaseAppActivity implements CardHost, InformationFragment.InformationCallback, BundleApiTask.TaskCallback<Bundle>, UnsubscribeCardTask.UnsubscribeListener, CardLoadTask.CardActionListener, SubscribeCardTask.StoreCallbacks {

    /**
     * Static, so it is shared by every instance. onCreate sets it to the card being shown, and
     * onDestroy and clearCardId set it back to null; getCurrentCardId reads it.
     */
    private static  String currentCardId;
    /**
     * The visible tabs in display order, filled by buildTabs. The index of an entry is its pager
     * position and the item id of its menu entry; the entry's tabId says which of the eleven tab
     * kinds it is.
     */
    final ArrayList<TabEntry> tabs = new ArrayList<>();
    /**
     * Indexed by tab id 0 to 10 and filled in onCreate. buildTabs loops over its length, so every
     * tab id it handles must be below that length.
     */
    String[] tabTitles;
    Context context;
    protected CardTabPagerAdapter pagerAdapter;
    ViewPager viewPager;
    ImageLoader imageLoader;
    BroadcastReceiver receiver;
    ContentResolver resolver;
    private boolean noTabs = false;
    private boolean checkFlag;
    private NavigationDrawer drawerHelper;
    private SessionStore apiClient;
    private ImageView coverView;
    private String qrArg;
    private Snackbar snackbar;
    public MenuItem starMenuItem;
    public String updateCardAction;
    public String logoutAction;
    protected boolean enableExtras = true;
    private ActionBar actionBar;
    /**
     * Indexed by tab id in the same order as tabTitles. addTab reads both arrays with the same id,
     * so each array needs an entry for every id from 0 to 10.
     */
    int[] tabIcons = new int[]{
            R.drawable.ic_home,
            R.drawable.ic_feed,
            R.drawable.ic_note,
            R.drawable.ic_coupon,
            R.drawable.ic_point,
            R.drawable.ic_credit,
            R.drawable.ic_order,
            R.drawable.ic_info,
            R.drawable.ic_helpdesk,
            R.drawable.ic_info,
            R.drawable.ic_qrscan
    };
    PaymentReceiver smsReceiver;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * Holds the card's stored "pin" value after onCreate. That value is 0 when unpinned and a time
     * in seconds when pinned, and setStarred later normalises it to 0 or 1.
     */
    int pinState = 0;
    /**
     * Both cursors stay open while the activity lives so that getCardName can read from them.
     * loadCardInfo and loadCardCursor close the old cursor before they replace it.
     */
    private Cursor cardInfoCursor = null;
    private Cursor cardCursor = null;
    private boolean locationVisible = false;
    private MenuItem locationItem;
    static {
        // Lets AppCompat load vector drawables from resources, such as the tab icons placed in
        // menus, on platform versions that lack native support.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled (true);
    }

    private boolean verifyArg = false;
    /**
     * The point value parsed from the "confirm" extra. getPendingPointBundle hands it out once and
     * then clears it.
     */
    private Integer pendingPoint = null;
    private String transactionId = null;
    private String remarkText = null;

    protected String cardId = null;

    /**
     * A tab id, not a pager position. It comes from the "tab_id" extra (default 1) or the saved
     * state, it is updated on bottom navigation taps, and getTabPosition turns it into a position.
     */
    int tabId = 0;
    /**
     * Set by onCardAction. Once it is true, loadCardData starts no further CardLoadTask.
     */
    private boolean busy = false;
    private int onlineStatus = 0;
    /**
     * Kept in a field because the dialog's click listener in onActivityResult reads the URL after
     * the method has returned.
     */
    String pendingQrUrl="";
    boolean flag = false;


    /**
     * Hides the badge view that setupBottomNav attached to the second tab. It does nothing when no
     * badge was created, which happens when there are fewer than two tabs.
     */
    static void hideBadge(CardHomeActivity activity, int count) {
        View badge = activity.notificationBadge;
        if (badge != null) {
            badge.setVisibility(View.GONE);
        }
    }

    public static String getCurrentCardId() {
        return currentCardId;
    }

    public int getTabId() {
        return tabId;
    }
    public String getPendingQr(){
        return qrArg;
    }
    /**
     * Compares the card's expire_date with the current time, both in seconds. Only online cards
     * are checked, and a stored 0 or a missing row counts as no expiry. For example, expire_date
     * 1000 with now at 2000 returns true, while expire_date 0 returns false.
     */
    private boolean isCardExpired() {
        long dateNow = System.currentTimeMillis()/1000;
        long expireDate = 0;
        if (isOnlineCard()) {
            Cursor cursor = resolver.query(CardProvider.cardsUri, new String[]{"expire_date"}, "card_id LIKE ?",
                    new String[]{cardId}, "card_id asc limit 1");
            if (cursor.moveToNext()) {
                expireDate = cursor.getLong(0);
                cursor.close();
            }
        }

        if (isOnlineCard() && expireDate > 0 && expireDate < dateNow) {
            return true;
        }
        return false;
    }



    /**
     * The result arrives in onCardAction, or in onCardLoadFailed on failure, carrying the same
     * action string. That string decides which branch runs there.
     */
    private void loadCardData(boolean isWeb, String action){
        if(!busy) {
            new CardLoadTask(this, cardId, isWeb, action).execute(0);
        }
    }

    @Override
    public void onDismiss(String id) {
        finish();
    }

    /**
     * Clears the shared id whatever id is passed in.
     */
    public static void clearCardId(String id){
        currentCardId = null;

    }
    public int getTabType(int position){
        return tabs.get(position).tabId;
    }
    /**
     * Searches `tabs` for the tab id and returns -1 when the card has no such tab. For a card that
     * is not online it returns 0 for any id, because buildTabs gives such a card only the single
     * tab 2.
     */
    public int getTabPosition(int tabId){
        if (isOnlineCard()) {

            for (int i = 0; i < tabs.size(); i++) {
                if (tabs.get(i).tabId == tabId) {
                    return i;
                }
            }
        }
        else{
            return 0;
        }
        return -1;
    }
    /**
     * Finds the fragment through the tag "android:switcher:<pager view id>:<item id>", under which
     * the pager's fragments are looked up. It returns null when the pager is not built yet, when
     * the page's fragment has not been created (pages beyond the offscreen limit), or when the
     * fragment is not of the requested class.
     */
    protected <T extends Fragment> T findTabFragment(int position, Class<T> cl) {

        if ( viewPager != null ) {
            T result = null;
            try {
                final FragmentManager fm = getSupportFragmentManager();
                final Fragment f = fm.findFragmentByTag( "android:switcher:" + viewPager.getId() + ":" + pagerAdapter.getItemId(position) );
                result = cl.cast(f);
            } catch (ClassCastException e) {
                return null;
            }
            return result;
        }
        return null;
    }

    /**
     * Turns a tab id into the fragment of that tab, or null when the card lacks the tab or its
     * page is not loaded.
     */
    protected BaseCardFragment getTabFragment(int tabId) {
        int tabIndex = getTabPosition(tabId);
        return tabIndex >= 0
                ? findTabFragment(tabIndex, BaseCardFragment.class)
                : null;
    }
    /**
     * Appends in call order, so the order of the calls in buildTabs fixes both the pager positions
     * and the menu order.
     */
    protected void addTab(boolean visible, int tabId) {
        if (!visible) {
            return;
        }
        final TabEntry entry = new TabEntry();

        entry.iconRes = tabIcons[tabId];
        entry.tabId = tabId;
        entry.title = tabTitles[tabId];
        tabs.add(entry);
    }

    /**
     * True only when the card's row has has_plastic equal to 1. A missing row gives false.
     */
    public boolean hasPlasticCard() {
        ContentResolver resolver = this.getContentResolver();

        Cursor cursor = resolver.query(CardProvider.cardsUri, new String[]{"has_plastic"}, "card_id like ? ", new String[]{cardId}, null);
        boolean plasticFlag = false;
        if (cursor!=null && cursor.moveToFirst()) {
            plasticFlag = cursor.getInt(0) == 1;
            cursor.close();
        }

        return plasticFlag;
    }
    /**
     * Rebuilds the bottom bar and the overflow menu from `tabs`, colours them, attaches the unread
     * badge, and then either selects the requested tab or opens a separate list screen for it.
     */
    private void setupBottomNav() {
        final int tabCount = tabs.size();
        final BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_bar);

        // Checked items get the accent colour and unchecked items get grey. The same two states
        // are applied to the text colours just below.
        bottomNavigationView.setItemIconTintList(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{-android.R.attr.state_checked}
                },
                new int[]{

                        ResourcesCompat.getColor(getResources(),R.color.accent, null),
                        Color.parseColor("#929292")
                }));

        bottomNavigationView.setItemTextColor(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{-android.R.attr.state_checked}
                },
                new int[]{

                        ResourcesCompat.getColor(getResources(),R.color.accent, null),
                        Color.parseColor("#929292")
                }));
        // The item id is the tab's position in `tabs`, as set in the loop further down, so it can
        // be used directly as a pager index.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int tappedMenuItemIndex = item.getItemId();
                if (viewPager != null) {
                    int tabAction = getTabType(tappedMenuItemIndex);
                    // the QR tab opens the scanner instead of a page
                    if(tabAction==10){
                        startQrScan();
                        return false;
                    }
                    viewPager.setCurrentItem(tappedMenuItemIndex);
                    // Stored so that onSaveInstanceState keeps the tab the user moved to.
                    tabId = tabAction;
                    // Closes any keyboard that the page being left had opened.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
                }
                return true;

            }
        });
        Menu menu = bottomNavigationView.getMenu();
        // Cleared first because refreshMenu can run again, and the items would otherwise be added
        // twice.
        menu.clear();
        dotMenuButton = (ImageButton) findViewById(R.id.dotmenu);
        dotMenu = new PopupMenu(this,dotMenuButton);
        Menu dotBottomMenu = dotMenu.getMenu();
        // The overflow button is shown only when there are more than five tabs.
        if(tabCount<=5){
            dotMenuButton.setVisibility(View.GONE);
        }else{


            dotBottomMenu.clear();
            // Overflow taps move the pager the same way, by position.
            dotMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int tappedMenuItemIndex = item.getItemId();

                    if (viewPager != null) {
                        viewPager.setCurrentItem(tappedMenuItemIndex);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
                    }
                    return true;
                }
            });
            dotMenuButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // MenuPopupHelper is used instead of dotMenu.show() because it can be forced
                    // to draw the item icons.
                    MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) dotMenu.getMenu(), dotMenuButton);
                    menuHelper.setForceShowIcon(true);
                    menuHelper.show();

                }
            });



        }
        // with more than five tabs, the fifth and later go into the overflow menu
        for (int i = 0; i < tabCount; i++) {
            TabEntry entry = tabs.get(i);
            // With more than five tabs, positions 0 to 3 stay in the bar and the rest go into the
            // overflow. For example, with seven tabs, positions 4, 5 and 6 are overflow items
            // whose ids are still 4, 5 and 6.
            if(tabCount>5&&i>=4){
                dotBottomMenu.add(0,i,0,entry.title).setIcon(entry.iconRes);
            }
            else {
                menu.add(0, i, 0, entry.title).setIcon(entry.iconRes).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);


        try {
            // Uses reflection to turn off the shifting-mode field of the navigation menu view so
            // every item keeps its label. If the field does not exist in the library in use, the
            // exceptions are caught and the library's default stays.
            Field shiftingMode = bottomNavigationMenuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(bottomNavigationMenuView, false);
            shiftingMode.setAccessible(false);
            for (int i = 0; i < bottomNavigationMenuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(i);

                item.setShifting(false);
                // set once again checked value, so view will be updated

                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }

        // A single tab needs no bar. Otherwise the badge is inflated into the item at index 1, the
        // second tab.
        if (tabs.size() < 2) {
            bottomNavigationView.setVisibility(View.GONE);
        } else {
            // Setup badge on the second tab
            BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);

            BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(1);
            if (itemView != null) {
                notificationBadge = LayoutInflater.from(context)
                        .inflate(R.layout.notification_badge, bottomNavigationView, false);
                notificationBadge.setVisibility(View.GONE);
                itemView.addView(notificationBadge);
            }
        }

        // Tab ids 6, 4, 5, 3 and 8 open their own list activities instead of selecting a page, and
        // the home screen stays underneath.
        switch (tabId) {

            case 6:

                Intent actionOrder = new Intent(this, ShopList.class);
                actionOrder.putExtra("card_arg",cardId);
                startActivity(actionOrder);
                break;
            case 4:

                Intent pointList = new Intent(this, PointList.class);
                pointList.putExtra("card_id",cardId);
                startActivity(pointList);
                break;
            case 5:

                Intent creditList = new Intent(this, CreditList.class);
                creditList.putExtra("card_id",cardId);
                startActivity(creditList);
                break;
            case 3:

                Intent couponList = new Intent(this, CouponList.class);
                couponList.putExtra("card_id",cardId);
                startActivity(couponList);
                break;

            case 8:

                Intent answerList = new Intent(this, HelpdeskList.class);

                answerList.putExtra("card_id",cardId);
                startActivity(answerList);
                break;


            default:
                // For an online card asked to open tab 2, which such a card does not have, the
                // position is -1 and the membership warning is shown. For a card that is not
                // online, the position is always 0, so the warning cannot come up.
                int tabIndex = getTabPosition(tabId);
                if (tabIndex == -1) {
                   AppUtils.showWarning("You are not member of this card.",this);
                } else {
                    // This works because each item id equals the tab's position.
                    bottomNavigationView.setSelectedItemId(tabIndex);
                }
        }
        updateUnreadBadge();

    }
    protected boolean isOnlineCard() {
        // Requires cardId to be set; onCreate sets it before the first call.
        return cardId.startsWith("OL");
    }
    public static final int TAB_NONE = 0;
    private PopupMenu dotMenu = null;
    private ImageButton dotMenuButton;
    private View notificationBadge;
    /**
     * Synchronised on `tabs` so the list is never seen half rebuilt. An online card gets tab ids
     * 0, 1, 9 and 10 at positions 0 to 3; any other card gets tab 2 alone at position 0.
     */
    protected void buildTabs() {
        synchronized (tabs) {
            tabs.clear();

            for (int i = 0, c = tabTitles.length; i < c; i++) {
                switch (i) {

                    case 0:
                        addTab(isOnlineCard(), i);
                        break;
                    case 1:
                        addTab(isOnlineCard(), i);
                        break;
                    case 2:
                        addTab(!isOnlineCard(), i);
                        break;
                    case 9:
                        addTab(isOnlineCard(), i);
                        break;
                    case 10:
                        addTab(isOnlineCard(), i);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * With the camera permission granted, it opens the scanner under request code 13320, whose
     * result onActivityResult handles. Otherwise it either shows the rationale snackbar without
     * asking, or requests the permission under code 1223, and onRequestPermissionsResult starts
     * the scanner if the permission is granted.
     */
    private void startQrScan(){
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            Intent scanIntent = new Intent(this, QrScannerActivity.class);
            startActivityForResult(scanIntent, 13320);
        } else {

            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                AppUtils.showSnackbar(findViewById(R.id.home_content_block), "For qr scan please allow camera permission", this);
            } else {

                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1223);
            }
        }
    }
    /**
     * Online cards open the online image screen with a slide animation, and other cards open the
     * photo screen. Both receive the id under "cardid".
     */
    private void openCardImage() {
        if (isOnlineCard()) {
            Intent intent = new Intent(this, OnlineCardImageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("cardid", cardId);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(R.anim.right_to_left_re, R.anim.right_to_left);
            return;
        }
        Intent intent = new Intent(this, PhotoFullActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("cardid", cardId);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    private void reloadTab(int tabId) {
        final BaseCardFragment fragment = getTabFragment(tabId);
        if (fragment != null)
            fragment.onRefresh();
    }
    /**
     * For online cards the cover URL is built from the online table. Other cards use their first
     * image row, ordered by defaultOrder then img_order, and fall back to the thumbnail path with
     * "crop" turned into "full" and the session token and uuid appended.
     */
    private void loadCoverImage() {
        if (imageLoader == null) {
            return;
        }
        String coverUrl = null;

        if(isOnlineCard()) {
            coverUrl = buildImageUrl("cover");
        }
        else {
            Cursor imageCursor = resolver.query(CardProvider.imagesRealUri, new String[]{"img_url"}, "card_id like ? ", new String[]{cardId}, "defaultOrder desc, img_order asc");
            if (imageCursor != null && imageCursor.moveToNext()) {
                coverUrl = imageCursor.getString(imageCursor.getColumnIndex("img_url"));
            }
            if (imageCursor != null) {
                imageCursor.close();
            }

            // Falls back to the thumbnail only when no image row gave a URL.
            if (coverUrl == null) {
                try {
                    Cursor thumbCursor = resolver.query(CardProvider.cardsUri, new String[]{"thumb_id"}, "card_id LIKE ?", new String[]{cardId}, null);
                    if (thumbCursor != null && thumbCursor.moveToNext()) {
                        try {
                            int iCur = thumbCursor.getColumnIndex("thumb_id");

                            String thumbPath = thumbCursor.getString(iCur);
                            coverUrl = Urls.BASE_URL + thumbPath.replace("crop", "full");
                            coverUrl += "&token=" + apiClient.getToken() + "&uuid=" + apiClient.getUuid();
                            thumbCursor.close();
                        } catch (NullPointerException e) {
                            // a temporary card without a thumbnail is removed
                            if (cardId.startsWith("TMP")) {
                                resolver.delete(CardProvider.imagesRealUri, " card_id like ?", new String[]{cardId});
                                resolver.delete(CardProvider.cardsUri, " card_id like ?", new String[]{cardId});
                                AppUtils.showToast(context, AppUtils.getStringRes(context, R.string.action_update_card));
                                finish();
                            }
                            thumbCursor.close();
                            coverUrl = "error";
                        }

                    }


                } catch (Exception e1) {
                    resolver.delete(CardProvider.cardsUri, "card_id like ?", new String[]{cardId});
                    resolver.delete(CardProvider.imagesRealUri, "card_id like ?", new String[]{cardId});
                    AppUtils.showToast(context, AppUtils.getStringRes(context, R.string.action_update_card));
                    finish();
                }
            }
        }
        // This still runs after finish() above, because finish does not end the method.
        imageLoader.displayImage(coverUrl, coverView,
                ResourcesCompat.getDrawable(getResources(),R.drawable.ic_cover_waiting, null), 0, 0);
    }
    /**
     * Leaves the cursor on its first row so getCardName can read it straight away. When there is
     * no row, the read in getCardName throws and is caught there.
     */
    private void loadCardCursor() {
        if (cardCursor != null)
            cardCursor.close();

        cardCursor = resolver.query(CardProvider.cardsUri, new String[]{"name"
                ,"cat_id"
                ,"card_description"
                , "thumb_id"
        }, "card_id LIKE ?",
                new String[]{cardId}, "card_id asc limit 1");
        cardCursor.moveToNext();
    }
    @Override
    public String getCardName() {
        String cardName = null;
        try {
            int iCur = cardCursor.getColumnIndex("name");
            cardName = cardCursor.getString(iCur);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cardName==null){
            try {
                int iCur = cardInfoCursor.getColumnIndex("name");
                cardName = cardInfoCursor.getString(iCur);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cardName;
    }
    @Override
    public String getCardIcon() {
        String coverUrl = null;
        if(isOnlineCard()) {
            coverUrl = buildImageUrl("icon");
        }

        return coverUrl;

    }
    /**
     * Queries the card's unread_feeds value and keeps the badge hidden.
     */
    private void updateUnreadBadge() {
        Cursor  localCursor = resolver.query(CardProvider.cardsUri, new String[]{"unread_feeds"}, "card_id LIKE ?",
                new String[]{cardId}, "card_id asc limit 1");
        if(localCursor!=null && localCursor.moveToNext()) {
            localCursor.getInt(0);
            localCursor.close();
        }

        if (notificationBadge != null) {
            notificationBadge.setVisibility(View.GONE);
        }
    }

    public boolean isValidCardQr(String qrcode){

        if (qrcode.startsWith("ldcd://")) {
            String[] codeList = qrcode.replace("ybatqbpneq:", "").split(":");
            if(codeList.length<3){
                return false;
            }
            int cardCode = Integer.parseInt(codeList[2].substring(1));
            return cardId.contentEquals("OL" + cardCode);
        }
        return false;
    }
    /**
     * Moves to the page of tab id 0 with animation. For cards that are not online, this is always
     * position 0.
     */
    public void selectHomeTab() {

    if ( viewPager != null ) {
        viewPager.setCurrentItem(getTabPosition(0), true);
    }


}
    /**
     * Records the current position in tabHistory before moving, so the earlier page can be found
     * again later.
     */
    public void pushTabAndSelect(int tabId) {

        if ( viewPager != null ) {
            tabHistory.push( viewPager.getCurrentItem() );
            viewPager.setCurrentItem(getTabPosition(tabId), true);
        }

    }
    /**
     * The online table is keyed by _id rather than card_id. For online cards, onCreate treats the
     * card as present only when this query returns exactly one row.
     */
    private void loadCardInfo() {
        if (cardInfoCursor != null)
            cardInfoCursor.close();

        cardInfoCursor = resolver.query(CardProvider.cardsOnlineUri, new String[]{"subscribed"
                ,"price"
                , "publish"
        }, "_id LIKE ?",
                new String[]{cardId}, "_id asc limit 1");
        cardInfoCursor.moveToNext();

    }
    /**
     * Picks a density bucket and builds the URL of one image type ("cover", "icon" or
     * "background"). With an online row, the stored image path has "full" and "crop" replaced by
     * the type, followed by "/<bucket>/<img_updated>", plus "?level=<level_id>" when the level
     * column is not empty. Without a row, it falls back to the getcardimg endpoint.
     */
    private String buildImageUrl(String type) {


        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density  = dm.density;
        int screenDensity = 1;

        // Each comparison is strict, so a density of exactly 2.0 gets bucket 2 and 2.625 gets
        // bucket 3. Anything at or below 1 stays at 1.
        if(density > 3){
            screenDensity = 4;
        }
        else if(density > 2){
            screenDensity = 3;
        }
        else if(density > 1){
            screenDensity = 2;
        }

        String url = "";
        Cursor imageCursor = getContentResolver().query(CardProvider.cardsOnlineUri, new String[]{"image", "img_updated", "level", "level_id"}, "_id like ?", new String[]{cardId}, null);

        if (imageCursor != null && imageCursor.getCount() > 0) {

            imageCursor.moveToFirst();
            String imageUrl = imageCursor.getString(0);
            imageUrl = imageUrl.replace("full", type);
            url = Urls.HOST_URL + imageUrl.replace("crop", type)+ "/"+screenDensity+"/"+ imageCursor.getString(1);

            String levelUrl = imageCursor.getString(2);
            String levelId = imageCursor.getString(3);
            if(levelUrl!=null && !levelUrl.isEmpty()){
                url += "?level="+levelId;
            }
            imageCursor.close();
        }
        else{
            // For example, "OL42" with type "icon" at density 2.0 gives BASE_URL +
            // "client/getcardimg/42/icon/2/".
            url = Urls.BASE_URL + "client/getcardimg/" + cardId.replace("OL", "") + "/"+type+"/"+screenDensity+"/";
        }
        return url;
    }

    @Override
    public void onCardLoadFailed(String cardId,String action,ResultResponse result) {
        if (action.contentEquals("fragmentrefresh")) {
            InformationFragment infoFrag = findTabFragment(getTabPosition(9),InformationFragment.class);
            if(infoFrag!=null){
                infoFrag.setBusy(false);
            }

        }
        else {

            AppUtils.showWarning("Cannot load this card",this);
            finish();

        }
    }

    @Override
    public void onCardAction(String cardId,boolean flag,boolean status,String task,OnlineCard oCard) {
        // From here on loadCardData starts no new load.
        busy = true;
        // "fragmentrefresh" updates the information page in place and then the home tab contents.
        if (task.contentEquals("fragmentrefresh")) {


            InformationFragment infoFrag = findTabFragment(getTabPosition(9),InformationFragment.class);
            if(infoFrag!=null){
                infoFrag.setBusy(false);
                infoFrag.refreshContent();
            }
            refreshTabContents();




        } else if (task.contentEquals("verify")){
            // The verify path acts only when the screen was opened with the verify extra and the
            // card has not expired. A flag of true shows the card image; otherwise the information
            // screen opens with the membership status and this screen closes.
            boolean cardExpired = isCardExpired();
            if (verifyArg && !cardExpired) {
                if (flag) {
                    loadCardInfo();
                    openCardImage();
                }
                else{
                    Intent infoIntent = new Intent(this,InformationActivity.class);
                    infoIntent.putExtra("cardid",cardId);
                    infoIntent.putExtra("flag",status);
                    startActivity(infoIntent);
                    if(!status)AppUtils.showWarning("You are not member of this card.",this);
                    finish();
                }

            }
        }
        else {
            // Any other action reloads the online info. A true flag opens the web screen when
            // extras are on; for an online card with a false flag, it hands over to the
            // information screen and closes. initViews runs in either case.
            loadCardInfo();

            if(flag){
                if (enableExtras) {
                    Intent intent = new Intent(this,WebActivity.class);
                    intent.putExtra("extra.id",cardId);
                    startActivity(intent);
                }

            }
            else {

                if (isOnlineCard()) {
                    Intent infoIntent = new Intent(this,InformationActivity.class);
                    infoIntent.putExtra("cardid",cardId);
                    infoIntent.putExtra("flag",status);
                    startActivity(infoIntent);
                    if(!status)AppUtils.showWarning("You are not member of this card.",this);
                    finish();

                }
            }
            this.initViews();

        }
    }

    @Override
    public void loadSubscribeSuccess(String cardId,String promotionCode) {
        (new SessionStore(this, Urls.BASE_URL)).markSubscribed(cardId);
        Intent intent = new Intent(this,WebActivity.class);
        intent.putExtra("extra.id",cardId);
        startActivity(intent);
    }

    @Override
    public int getOnlineStatus() {
        return onlineStatus;
    }

    /**
     * Tells the feed fragment (tab 1) to refresh itself, if that page exists.
     */
    public void refreshFeedTab() {
        int tabIndex = getTabPosition(1);
        try {
            final FeedFragment fragment = findTabFragment(tabIndex, FeedFragment.class );
            if (tabIndex >= 0 && fragment != null)
                fragment.onRefresh();
        }
        catch (ClassCastException e){

        }


    }
    /**
     * Unlike refreshFeedTab, this only re-reads the feed fragment's cursor and does not fetch.
     */
    public void refreshNotesTab() {
        int tabIndex = getTabPosition(1);
        try {
            final FeedFragment fragment = findTabFragment(tabIndex,FeedFragment.class);
            if (tabIndex >= 0 && fragment != null)
                fragment.refreshCursor();
        }
        catch (ClassCastException e){

        }


    }
    /**
     * Makes the fragment of a tab re-read its cursor after the provider data changed.
     */
    protected void refreshTabCount(int tabId) {
        int tabIndex = getTabPosition(tabId);
        try {
            final BaseCardFragment fragment = findTabFragment(tabIndex, BaseCardFragment.class );
            if (tabIndex >= 0 && fragment != null)
                fragment.reloadCursor();
        }
        catch(ClassCastException e){

        }

    }

    /**
     * Stores the batch's "to" value as the fragment's ref. A batch of fewer than 10 items also
     * marks everything read: a length of 7 marks all read, while a length of 10 does not.
     */
    private void updateLastTimestamp(Bundle bundle, int tabId) {
        int tabIndex = getTabPosition(tabId);
        final BaseCardFragment fragment = findTabFragment(tabIndex,BaseCardFragment.class);
        if (tabIndex < 0 || fragment == null) {
            return;
        }
        fragment.ref = bundle.getLong("to");
        if (bundle.getInt("length") < 10) {
            fragment.markAllRead();
        }
    }

    /**
     * With no adapter yet, the whole UI is built. Otherwise only the home tab's fragment (tab 0)
     * is refreshed.
     */
    private void refreshTabContents() {
        if (pagerAdapter == null) {
            initViews();
        }
        else {
            final int tabIndex = getTabPosition(0);
            InfoTabFragment fragment = findTabFragment(tabIndex,InfoTabFragment.class);
            if(fragment!=null){
                fragment.refresh();
            }

        }
    }
    /**
     * Same fallback as refreshTabContents, but for the information page (tab 9). It reloads the
     * card into that page and then redraws it.
     */
    final void refreshInformation(){
        if (pagerAdapter == null) {
            initViews();
        }
        else {
            final int tabIndex = getTabPosition(9);
            InformationFragment fragment = findTabFragment(tabIndex,InformationFragment.class);
            if(fragment!=null){
                fragment.loadCard(cardId,true,false);
                fragment.refreshContent();
            }

        }
    }
    @Override
    public Bundle getPendingPointBundle() {
        Bundle bundle = null;

            if (pendingPoint != null) {
                bundle = new Bundle();
                bundle.putString("remark", remarkText);
                bundle.putString("tid", transactionId);


                bundle.putInt("point", pendingPoint);
                pendingPoint = null;
            }
        return bundle;
    }
    /**
     * Only "getfeeds" unboxes apps. The other tasks pass null and never read it.
     */
    private void stopTaskRefreshing(String task,Integer apps) {
        // "getfeeds" and "msg" need exact matches, while the other tasks match by substring. A
        // task "postsmsg" therefore fails the exact "msg" test and is handled by the last branch,
        // which stops the refresh of tab 8. For "getfeeds", apps 0, 1 and 2 stop tabs 1, 2 and 3.
        if (task.contentEquals("getfeeds")) {


            if(apps==1) {

                setTabRefreshing(2, false);

            }
            else if(apps==2) {

                setTabRefreshing(3, false);

            }
            else if (apps == 0){
                setTabRefreshing(1, false);

            }
        } else if (task.contentEquals("msg")) {

            setTabRefreshing(8, false);

        } else if(task.contains("addcomments")){

            setTabRefreshing(2, false);

        } else if (task.contains("postsmsg")) {
            setTabRefreshing(8, false);

        }
    }


    /**
     * Has no effect when the tab is missing or its page is not loaded.
     */
    private void setTabRefreshing(int fragId, boolean flag) {


        final BaseCardFragment fragment = getTabFragment(fragId);
        if (fragment != null)
            fragment.setRefreshing(flag);

    }
    @Override
    public void onPreExecute() {
    }
    @Override
    public void onProgressUpdate(Bundle result) {
    }
    @Override
    public void onCancelled() {
    }

    @Override
    public void onPostExecute(Bundle bundle) {
        String task = bundle.getString("task");
        Boolean status = bundle.getBoolean("status");
        // Once the screen is closing, results are dropped and no fragment or dialog is touched.
        if(isFinishing()){
            return;
        }
        if(status) {
            loadCardCursor();
            loadCardInfo();
            if(task.contentEquals("getfeeds")){
                stopTaskRefreshing(task,bundle.getInt("apps"));

                // apps 0 updates the feed tab and its timestamp, apps 1 reloads the notes and feed
                // tabs, and apps 2 updates the coupon tab and its timestamp.
                switch(bundle.getInt("apps")){

                    case 0:{
                        refreshTabCount(1);
                        updateLastTimestamp(bundle, 1);
                        break;
                    }

                    case 1:{
                        refreshTabCount(2);
                        refreshTabCount(1);
                        break;

                    }
                    case 2:{
                        refreshTabCount(3);
                        updateLastTimestamp(bundle, 3);
                        break;
                    }



                }



            } else if(task.contentEquals("getcoupons")){
                setTabRefreshing(3,false);
                refreshTabCount(3);
                updateLastTimestamp(bundle, 3);
            } else if(task.contentEquals("msg")){
                stopTaskRefreshing(task,null);
                refreshTabCount(8);

                // Tab 8 is expected to hold a HelpDeskFragment. A ref of 0 means nothing was
                // loaded before, so the message count starts at zero before the new timestamp is
                // stored.
                final HelpDeskFragment tab = (HelpDeskFragment) getTabFragment(8);
                if(null != tab) {
                    if(tab.ref == 0){
                        tab.setMessageCount(0);
                    }
                    tab.ref = bundle.getLong("timestamp");
                }

            } else if(task.contentEquals("fullimage")){
                stopTaskRefreshing(task,null);
                Intent intent = new Intent(this,ImageFullActivity.class);
                Bundle extras = new Bundle();
                extras.putString("card_id", cardId);
                intent.putExtras(extras);
                startActivity(intent);

            }
            else if(task.contains("addcomments")){
                stopTaskRefreshing(task,null);
                reloadTab(2);
                refreshTabCount(1);
                // Cards that are not online also reload tab 1 after a comment.
                if(!isOnlineCard()) {
                    reloadTab(1);
                }
                // Tab 2 is expected to hold a CommentTabFragment. After a successful send, input
                // is enabled again, the keyboard is hidden and the field is cleared.
                final CommentTabFragment tab = (CommentTabFragment)getTabFragment(2);
                if(null != tab) {
                    tab.enableSend();
                    tab.hideKeyboard();
                    tab.resetInput();
                    tab.refreshView();
                }


            }
            else if(task.contains("Like")){
                refreshNotesTab();

            }
            else if(task.contains("postsmsg")){
                stopTaskRefreshing(task,null);
                reloadTab(8);
                final HelpDeskFragment tab = (HelpDeskFragment)getTabFragment(8);
                if(null != tab) {
                    tab.enableSend();
                    tab.clearInput();
                    tab.refreshView();
                }


            }
            else if(task.contains("onlinedescription")){
                stopTaskRefreshing(task,null);
                refreshInformation();
                refreshTabContents();

            }else if(bundle.getString("task").contentEquals("privatecardsub")) {

                if (bundle.getBoolean("status")) {
                    AppUtils.showMessage("Subscribe success",this);
                } else {
                    AppUtils.showMessage(bundle.getString("msg"),this);

                }
            }
            else if(bundle.getString("task").contentEquals("addpointticket")) {

                if (bundle.getBoolean("status")) {
                    String actionCardId = bundle.getString("card_id");
                    // Formats the success text with the "new" value from the bundle and the card
                    // name. Confirming the dialog opens the point list of the card id the task
                    // returned.
                    String message = getString(R.string.add_point_success_alert,bundle.get("new"), getCardName());
                    refreshPointTab();
                    AppUtils.showConfirm(message,this,new CardHomeActivity.PointListOpener(actionCardId));
                } else {
                    AppUtils.showMessage(bundle.getString("msg"),this);

                }
            }
            else if(bundle.getString("task").contentEquals("ticketcardsub")) {

                if (bundle.getBoolean("status")) {
                    AppUtils.showMessage("Subscribe success",this);
                } else {
                    AppUtils.showMessage(bundle.getString("msg"),this);

                }
            }
        }
        else if(task.contains("addcomments")){
            AppUtils.showMessage(bundle.getString("msg"),this);
            // After a failed send the input stays filled and only sending is enabled again, so the
            // user can retry.
            final CommentTabFragment tab = (CommentTabFragment)getTabFragment(2);
            if(null != tab) {
                tab.enableSend();
                tab.refreshView();
            }

        }
        else if(task.contains("addpointticket")){
            AppUtils.showMessage(bundle.getString("msg"),this);

        }
        else if(task.contains("postsmsg")){
            final HelpDeskFragment tab = (HelpDeskFragment)getTabFragment(8);
            if(null != tab) {
                tab.enableSend();
                tab.refreshView();
            }



        }  else if(task.contains("getcoupons")){


            setTabRefreshing(3,false);


        } else if(task.contains("msg")){
            setTabRefreshing(8,false);

        }
    }


    @Override
    public void onAllFinished() {
    }

    @Override
    public void showConsent(String msg) {
    }

    @Override
    public void onAttatchAgain() {
    }

    @Override
    public void createProgress() {
    }

    @Override
    public void dismisProgress() {
    }

    /**
     * Sets up the action bar, tabs, pager, cover and background images.
     */
    protected void initViews() {
        // Exceptions are printed and swallowed, so a failure part-way leaves the screen partly
        // built.
        try {
            View progressMsg = findViewById(R.id.activity_home_progress);
            progressMsg.setVisibility(View.GONE);




            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);

                // The standard back arrow is tinted with the accent colour.
                Drawable upArrow = ContextCompat.getDrawable(context, R.drawable.abc_ic_ab_back_material);
                upArrow.setColorFilter(ContextCompat.getColor(context, R.color.accent), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);

            }

            // Made before refreshCardInfo, because loadCoverImage appends this client's token and
            // uuid to thumbnail URLs.
            apiClient = new SessionStore( this, Urls.BASE_URL );


            // refreshMenu must come before initContent because setupPager sizes the adapter from
            // `tabs`.
            refreshMenu();
            refreshCardInfo();
            initContent();
            progressMsg.setVisibility(View.GONE);

        }
        catch(Exception e){
            e.printStackTrace();
        }


    }

    /**
     * The tabs and the bottom bar (setupBottomNav may open a list screen instead).
     */
    public void refreshMenu() {
            // buildTabs fills `tabs` and setupBottomNav reads it, so this order is required.
            buildTabs();
            setupBottomNav();
    }

    /**
     * Places the screen's content: the tabs' pager. A list screen places its own fragment instead.
     */
    protected void initContent() {
        setupPager();
    }

    /**
     * The pager of the tabs' pages.
     */
    protected void setupPager() {
            // Gives create_bar a HomeScrollingBehavior; the layout params must be
            // CoordinatorLayout params for this cast to succeed.
            final CoordinatorLayout.LayoutParams plParam = ( CoordinatorLayout.LayoutParams ) this.findViewById(R.id.create_bar).getLayoutParams();
            plParam.setBehavior( new HomeScrollingBehavior() );


            viewPager =  (ViewPager) findViewById(R.id.home_viewpager);
            new PagerSetup( this, viewPager ).setup();

            pagerAdapter = new CardTabPagerAdapter(getSupportFragmentManager(), this, cardId);
            // An online card's last tab is the QR tab (id 10), which gets no page. With four tabs
            // there are three pages, for ids 0, 1 and 9, and taps on position 3 go to the scanner
            // instead.
            if (!isOnlineCard()) {
                pagerAdapter.setPageCount(tabs.size());
            }
            else{
                pagerAdapter.setPageCount(tabs.size()-1);


            }
            viewPager.setAdapter(pagerAdapter);

            // Keeps only the neighbouring pages alive. Fragments further away may not exist, and
            // findTabFragment then returns null, so their refreshes are skipped.
            viewPager.setOffscreenPageLimit(1);
            int currentTabPosition = getTabPosition(tabId);
            // Opens on the page of the requested tab id.
            viewPager.setCurrentItem(currentTabPosition);


            viewPager.addOnPageChangeListener( new CardHomePageChangeListener( this) );
            // When the screen was opened without tabs, every touch on the pager is consumed so
            // swiping between pages is blocked, and the bottom bar is hidden.
            if (noTabs) {
                viewPager.setOnTouchListener( new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                } );
                ((View)findViewById(R.id.bottom_bar)).setVisibility(View.GONE);

            }

            // Both listeners only log the pager height on each layout pass.
            final View canvas = this.findViewById( R.id.home_content_block );
            canvas.addOnLayoutChangeListener( new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    Log.d( "mymy", "changed1:" + viewPager.getHeight() );
                }
            } );

            canvas.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Log.d( "mymy", "changed2:" + viewPager.getHeight() );
                }
            } );
            viewPager.setVisibility(View.VISIBLE);
    }

    /**
     * The card's name, cover and background.
     */
    public void refreshCardInfo() {
            // Needs actionBar, which onCreate sets before initViews can run.
            actionBar.setTitle(getCardName());
            context = this;

            coverView = (ImageView) this.findViewById(R.id.iv_cover);
            // The cover opens the card image only when extras are on.
            if (enableExtras) {
                final View cover = this.findViewById(R.id.v_cover_click);
                cover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCardImage();
                    }
                });
            }
            loadCoverImage();
            final ImageView homeBackgroundView = (ImageView) this.findViewById(R.id.home_background);
            if(homeBackgroundView!=null && imageLoader!=null){
                // The background image uses the same URL builder with the "background" type.
                String cardUrl = buildImageUrl("background");
                imageLoader.displayImage(cardUrl,homeBackgroundView, ResourcesCompat.getDrawable(getResources(),R.drawable.home_bg_android, null),0,0);

            }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Any return from the edit screen (code 10220) reloads the cover, whatever the result. An
        // OK result with "finish" set also closes this screen.
        if (requestCode == 10220) {
            loadCoverImage();

        }
        if (requestCode == 10220 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                if (bundle.getBoolean("finish")) finish();
            }

        } else if (requestCode == 100 && resultCode == RESULT_OK){
            Bundle bundle = data.getExtras();

            if(bundle!=null){
                String url = bundle.getString("url");
                // The card id is the eighth piece of the URL split on '/'. For example,
                // "a/b/c/d/e/f/g/OL5" gives "OL5". A different card is opened, and the drawer
                // header is refreshed either way.
                String cardid = url.split("/")[7];
                if (!cardid.equals(cardId)) AppUtils.openCard(this,cardid); // this card's home is open already
                if(drawerHelper!=null)drawerHelper.refreshHeader();
            }


        }else if (requestCode == 13320 && resultCode == RESULT_OK && data != null) {
                Bundle bundle = data.getExtras();
                String qrcode = null;
                if (bundle != null) {
                    qrcode = bundle.getString("result");
                    // The configured scheme is rewritten to "ldcd" so the prefix tests below only
                    // need one scheme.
                    qrcode = qrcode.replace(getString(R.string.default_scheme),"ldcd");
                    String pointQr = bundle.getString("code");
                    // A separate "code" extra is sent as a point ticket for this card. The text
                    // result is still examined below.
                    if (pointQr != null) {
                        AsyncTask<Bundle, Bundle, Bundle> addPointTicketTask = new AddPointTicketTask(this, this);
                        Bundle ticketBundle = new Bundle();
                        ticketBundle.putString("serial", pointQr);
                        ticketBundle.putString("cardId", cardId);
                        addPointTicketTask.execute(ticketBundle);
                    }

                try {
                if (qrcode != null && !qrcode.isEmpty()) {

                    if (qrcode.startsWith("ldcd://BP") && hasPlasticCard()) {
                        String[] codeList = qrcode.split(":");
                        int cardCode = Integer.valueOf(codeList[2].substring(1));
                        String activateCode = codeList[3];
                        Intent createPlastic = new Intent(this, BindPlasticActivity.class);
                        Bundle params = new Bundle();
                        if (cardId.contentEquals("OL" + cardCode)) {
                            params.putString("card_id", "OL" + cardCode);
                            params.putString("code", activateCode);
                            createPlastic.putExtras(params);
                            startActivity(createPlastic);
                        } else {
                            AppUtils.showMessage( "Invalid Card",context);


                        }

                    }
                    else if(qrcode.startsWith("ldcd://UP")){

                        // A point-use code for this card opens the point list with the code handed
                        // over under "arg_use_qr".
                        if(isValidCardQr(qrcode)) {

                            int tabIndex = getTabPosition(4);
                            final Intent qrIntent = new Intent(this, PointList.class);
                            qrIntent.putExtra("card_id",cardId);
                            qrIntent.putExtra("arg_use_qr", qrcode);
                            startActivity(qrIntent);
                        }
                        else {
                            AppUtils.showMessage( "Invalid Card",context);

                        }

                    }
                    else if (qrcode.startsWith("ldcd://ybatqbpneq:UC")||qrcode.startsWith("ldcd://UC")) {
                        // Either accepted form is rewritten to the form that carries the marker,
                        // so the coupon screen always receives the same form of URI.
                        if(!qrcode.contains("ybatqbpneq")){
                            qrcode = qrcode.replace("ldcd://UC","ldcd://ybatqbpneq:UC");
                        }
                        if(isValidCardQr(qrcode)) {

                            Intent couponIntent = new Intent(this, CouponActivity.class);
                            // NO_HISTORY keeps the coupon screen off the back stack once the user
                            // leaves it.
                            couponIntent.setFlags(couponIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                            couponIntent.setData(Uri.parse(qrcode));
                            startActivity(couponIntent);
                        }
                        else {
                            AppUtils.showMessage( "Invalid Card",context);


                        }
                    }
                    else if (qrcode.startsWith("ldcd://UD")){

                        if(isValidCardQr(qrcode)) {
                            String[] codeList = qrcode.split(":");
                            int cardCode = Integer.valueOf(codeList[2].substring(1));
                            String activateCode = codeList[3];
                            Intent creditIntent = new Intent(context, CreditsActivity.class);
                            creditIntent.putExtra("cardid","OL"+cardCode);
                            creditIntent.putExtra("cdid",activateCode);
                            creditIntent.putExtra("code",qrcode);
                            context.startActivity(creditIntent);
                        }
                        else {
                            AppUtils.showMessage( "Invalid Card",context);

                        }
                    }

                    else if(qrcode.startsWith("ldcd://ybatqbpneq:MC")||qrcode.startsWith("ldcd://MC")){
                        if(!qrcode.contains("ybatqbpneq")){
                            qrcode = qrcode.replace("ldcd://MC","ldcd://ybatqbpneq:MC");
                        }

                        // Once the scheme is removed, the pieces are the marker, the type and the
                        // card piece, so index 2 holds the card number for either scanned form.
                        // For example, the card piece "X5" matches only "OL5".
                        qrcode = qrcode.replace("ldcd://","");
                        String[] codeList = qrcode.split(":");
                        int cardCode = Integer.valueOf(codeList[2].substring(1));
                        String scannedCardId = "OL"+String.valueOf(cardCode);
                        if(cardId.contentEquals(scannedCardId)){
                            openCardImage();
                        }
                        else {
                            AppUtils.showMessage( "Invalid Card",context);

                        }

                    }

                    else if(qrcode.startsWith("ldcd://ybatqbpneq:PC")||qrcode.startsWith("ldcd://PC:")){
                        if(!qrcode.contains("ybatqbpneq")){
                            qrcode = qrcode.replace("ldcd://PC","ldcd://ybatqbpneq:PC");
                        }

                        qrcode = qrcode.replace("ldcd://","");
                        String[] codeList = qrcode.split(":");
                        // Uses the same layout as MC codes, with piece 3 as the level id and piece
                        // 5 as the initial one-time code; both go to OtpTask together with the
                        // card id.
                        int cardCode = Integer.valueOf(codeList[2].substring(1));
                        String scannedCardId = "OL"+String.valueOf(cardCode);
                        if(cardId.contentEquals(scannedCardId)){
                            String initialCode = codeList[5];
                            String levelId = codeList[3];

                            AsyncTask<Bundle, Bundle, Bundle> otpTask = new OtpTask(this, this);

                            Bundle otpBundle = new Bundle();
                            otpBundle.putString("CardID", scannedCardId);
                            otpBundle.putString("otp", initialCode);
                            otpBundle.putString("level", levelId);
                            otpTask.execute(otpBundle);
                        }
                        else {
                            AppUtils.showMessage( "Invalid Card",context);

                        }

                    }
                    else if(qrcode.startsWith("ldcd://ybatqbpneq:GO")||qrcode.startsWith("ldcd://GO:")){
                        // no action for this code type
                    }

                    else if(qrcode.startsWith("MT")){


                        // The serial is the text after the first ':'. For example, "MT:123" gives
                        // "123".
                        String serial = qrcode.split(":")[1];
                        AsyncTask<Bundle, Bundle, Bundle> serialTask = new SerialTask(this, this);
                        Bundle serialBundle = new Bundle();
                        serialBundle.putString("serial",serial);

                        serialTask.execute(serialBundle);

                    }
                    else if (qrcode.startsWith("TK")) {

                        // "TK" codes carry a point-ticket serial, which is added to this card in
                        // the same way as the "code" extra above.
                        String serial = qrcode.split(":")[1];
                        AsyncTask<Bundle, Bundle, Bundle> addPointTicketTask = new AddPointTicketTask(this, this);
                        Bundle serialBundle = new Bundle();
                        serialBundle.putString("serial", serial);
                        serialBundle.putString("cardId", cardId);
                        addPointTicketTask.execute(serialBundle);

                    }

                   else if (hasPlasticCard()) {

                        Intent createPlastic = new Intent(this, BindPlasticActivity.class);
                        Bundle params = new Bundle();
                        params.putString("card_id", cardId);
                        params.putString("code", qrcode.trim());

                        createPlastic.putExtras(params);
                        startActivity(createPlastic);

                    } else {
                        // Logged-in users see whether the code is the current app link. Any other
                        // text is offered as a URL to open; users who are not logged in get "Wrong
                        // QR".
                        if(AppUtils.isLoggedIn(this)) {
                            String currentAppUrl = Urls.APP_URL+AppUtils.getAppVersion(this);
                            if(qrcode.equalsIgnoreCase(currentAppUrl)){
                                AppUtils.showMessage( "You have already installed the app!",context);
                            } else {
                            this.pendingQrUrl = qrcode;
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("QR Code")
                                    .setMessage(pendingQrUrl + "\n\nDo you want to open it?")
                                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pendingQrUrl));
                                            // The chooser lets the user pick the app that opens
                                            // the scanned URL.
                                            startActivity(Intent.createChooser(openIntent, "View"));
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            dialog.dismiss();
                                        }
                                    });
                            builder.show();
                            }
                        }
                        else{

                            AppUtils.showMessage( "Wrong QR",context);

                        }

                    }

                }


            } catch (Exception e) {
                e.printStackTrace();
                e.getMessage();
                AppUtils.showMessage( "Wrong QR",context);
            }

                }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {

        // Back from any page other than the first returns to page 0 first. Only a second back from
        // page 0 leaves the screen, and the slide animation is applied in both cases.
        if ( viewPager != null && viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem( 0, true );
        }
        else {
            super.onBackPressed();
        }
        overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseRemoteConfig.getInstance();


        imageLoader = ImageLoader.getInstance(this);

        resolver = getContentResolver();

        // The order must match tabIcons, because both arrays are indexed by tab id; id 10 is the
        // QR action.
        tabTitles = new String[]{
                getResources().getString(R.string.tab_home),
                getResources().getString(R.string.tab_feed),
                getResources().getString(R.string.tab_notes),
                getResources().getString(R.string.tab_coupons),
                getResources().getString(R.string.tab_point),
                getResources().getString(R.string.tab_credit),
                getResources().getString(R.string.tab_order),
                getResources().getString(R.string.tab_coupons),
                getResources().getString(R.string.tab_helpdesk),
                getResources().getString(R.string.tab_info),
                getResources().getString(R.string.action_qr)

        };

        context = this;
        updateCardAction = getResources().getString(R.string.action_update_card);
        logoutAction = getResources().getString(R.string.action_logout);
        if (enableExtras) {
            // Extras mode lays content under the status bar. The insets listener below grows the
            // collapsing toolbar to make room for it.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.activity_testandroidtab);


        final Toolbar toolbar = (Toolbar) findViewById(R.id.mToolbar);
        if (enableExtras) {
            // Touching the toolbar opens the card image and consumes the press.
            toolbar.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        openCardImage();
                        return true;
                    }
                    return false;
                }
            });
        }


        final View rootView = findViewById(R.id.coordinatorlayout);

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        setSupportActionBar(toolbar);

        ViewCompat.setOnApplyWindowInsetsListener(rootView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                int insetTop = insets.getSystemWindowInsetTop();
                int insetBottom = insets.getStableInsetBottom();
                Log.d("MainActivity", String.format("%s %s", insetTop, insetBottom));

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) collapsingToolbar.getLayoutParams();

                float height = 96.0f;
                Context context = collapsingToolbar.getContext();
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();

                // The toolbar height is 96 dp plus the top inset. For example, at density 3 with a
                // 72 px inset, the height is 72 + 288 = 360 px.
                int pxHeight = (int) (metrics.density * height);

                params.height = (insetTop + pxHeight);


                collapsingToolbar.setLayoutParams(params);


                ViewCompat.onApplyWindowInsets(v, insets);
                return insets;
            }
        });

        actionBar = getSupportActionBar();
        boolean firstLaunch = savedInstanceState == null;
        // A fresh start reads everything from the intent. A restore reads only the keys that
        // onSaveInstanceState wrote, so the verify, QR and pending-point extras are not restored.
        if (firstLaunch) {

            Intent intent = getIntent();
            // Must not be null: isOnlineCard and every card query below depend on it.
            cardId = intent.getStringExtra("card_id");

            noTabs = intent.getBooleanExtra("notab_flag", false);
            onlineStatus = intent.getIntExtra("onlinestatus", 0);
            // Defaults to tab 1 when no tab is asked for.
            tabId = intent.getIntExtra("tab_id", 1);

            verifyArg = intent.getBooleanExtra("argverify", false);
            qrArg = intent.getStringExtra("qrarg");

            String pendingPointArg = intent.getStringExtra("confirm");
            remarkText = intent.getStringExtra("remark");
            transactionId = intent.getStringExtra("tid");
            if (pendingPointArg != null) {
                pendingPoint = Integer.valueOf(pendingPointArg);
            }


        } else {
            checkFlag = savedInstanceState.getBoolean("chcekflagarg", false);
            noTabs = savedInstanceState.getBoolean("notab_flag", false);
            cardId = savedInstanceState.getString("card_id");
            onlineStatus = savedInstanceState.getInt("onlinestatus");
            tabId = savedInstanceState.getInt("tab_id");


        }
        loadCardCursor();
        loadCardInfo();

        boolean cardFlag;
        if (isOnlineCard()) {

            // An online card counts as stored locally only when both the card row and the online
            // info row exist exactly once; any other card needs only its card row.
            cardFlag = cardCursor != null && cardCursor.getCount() == 1 && cardInfoCursor != null && cardInfoCursor.getCount() == 1;


        } else {
            cardFlag = cardCursor != null && cardCursor.getCount() == 1;

        }
        currentCardId = cardId;
        Cursor pinCursor = resolver.query(CardProvider.cardsUri, new String[]{"pin"}, "card_id LIKE ?", new String[]{cardId}, null);
        int storedPin=0;
        if(pinCursor!=null) {
            if(pinCursor.getCount()>0){
                pinCursor.moveToPosition(0);
                // Keeps the raw column value, which is a time when pinned; setStarred later
                // reduces it to 1.
                storedPin = pinCursor.getInt(pinCursor.getColumnIndex("pin"));
                pinCursor.close();
            }
        }
        pinState = storedPin;

        boolean expired = false;
        // An expired card goes to the information screen and this one closes.
        if ((expired = isCardExpired())) {
            Intent infoIntent = new Intent(this, InformationActivity.class);
            infoIntent.putExtra("cardid",cardId);
            startActivity(infoIntent);


            finish();


        } else if (cardFlag && verifyArg && !expired) {
            loadCardInfo();
            this.initViews();
            openCardImage();

        } else if (cardFlag) {
            loadCardInfo();
            initViews();
        }else if(verifyArg){
            loadCardData(true,"verify");
        }
        else if(!checkFlag && !cardFlag){
            loadCardData(true,"checkflag");
        }
        else if(!cardFlag){
            loadCardData(true,"loadauto");
        }

        // The navigation drawer and the offline warning exist only for logged-in users with extras
        // on.
        if (AppUtils.isLoggedIn(this) && enableExtras) {
            this.drawerHelper = new NavigationDrawer(this);
            final LayoutInflater inflater = LayoutInflater.from(this);

            this.drawerHelper.installDrawer(inflater);
            showOfflineSnackbar();
        }

    }
    private void showOfflineSnackbar(){
        // When the network is available, any shown warning is dismissed. When it is not, a
        // snackbar stays until acted on, pinned to the bottom of the layout.
        if(AppUtils.isLoggedIn(this) && enableExtras)
            if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                if (snackbar != null && snackbar.isShown()) snackbar.dismiss();
            } else {
                if(findViewById(R.id.myCoordinatorLayout)!=null) {
                    snackbar = Snackbar.make(findViewById(R.id.myCoordinatorLayout), R.string.prevent, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setActionTextColor(ResourcesCompat.getColor(getResources(), R.color.white_opaque, null));
                    snackbar.setAction(android.R.string.ok, new CardHomeProfileClickListener(this));

                    View snackbarView = snackbar.getView();
                    snackbarView.setPadding(0, 0, 0, 0);
                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();
                    params.gravity = Gravity.BOTTOM;
                    snackbarView.setLayoutParams(params);
                    snackbar.show();
                }
            }
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(enableExtras) {
            getMenuInflater().inflate(R.menu.detailcard, menu);

            starMenuItem = menu.findItem(R.id.action_star);
            // Passing the stored pin here makes any non-zero value show as starred and sets
            // pinState to 1. Because the database write in setStarred depends on the value it
            // compares against, its outcome here turns on the raw stored value.
            setStarred(pinState);
            MenuItem edititem = menu.findItem(R.id.action_edit);
            MenuItem location = menu.findItem(R.id.action_location);
            locationItem = location;
            if (locationItem != null) {
                locationItem.setVisible(locationVisible);
            }
            if (isOnlineCard()) {
                edititem.setVisible(false);
            }
            MenuItem qrmenu = menu.findItem(R.id.action_qr);
            MenuItem actionStar = menu.findItem(R.id.action_star);
            // Logged-in users never see the star. The QR item is hidden in both cases, and the
            // edit item is hidden for online cards.
            if (AppUtils.isLoggedIn(this)){
                actionStar.setVisible(false);

                qrmenu.setVisible(false);
            }
            else{
                actionStar.setVisible(true);

                qrmenu.setVisible(false);
            }
            if (!enableExtras) {
                actionStar.setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Clears the shared id and unregisters the broadcast receiver so it outlives no activity.
        currentCardId=null;
        if (this.receiver != null)  {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // With a drawer the home button is passed to it; without one it closes the screen
                // with the back animation.
                if (drawerHelper != null) {
                    drawerHelper.handleOptionsItem(item);
                } else {
                    finish();
                    overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
                }

                return true;


            case R.id.action_edit:
                Intent editIntent = new Intent(this, PhotoCardEdit.class);
                Bundle editParams = new Bundle();
                editParams.putString("card_id",cardId);
                editIntent.putExtras(editParams);
                // Opened under code 10220, so onActivityResult reloads the cover when the edit
                // screen returns.
                startActivityForResult(editIntent, 10220);
                break;

            case R.id.action_star:
                    if (pinState == 1) {

                        setStarred(0);
                    } else {
                        setStarred(1);

                    }


                break;

                case R.id.action_qr:

                    startQrScan();
                    break;

            case R.id.action_location:
                startActivity(new Intent(this, MapActivity.class).putExtra("cardid", cardId));
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * When starMenuItem exists, the icon and pinState follow pin. The database is written only
     * when pin differs from the pinState held before the call. Pinning stores the current time in
     * seconds with flag "P", unpinning stores 0 with flag "U", and both stamp "changed". For
     * example, with pinState 0, setStarred(1) writes a time and sets pinState to 1.
     */
    public void setStarred(int pin) {
        boolean starChanged = (pin != pinState);
        if(starMenuItem!=null) {
            if(pin==0) {


                pinState = 0;
                starMenuItem.setIcon(R.drawable.ic_star_menu);
            }

            else{


                pinState = 1;
                starMenuItem.setIcon(R.drawable.ic_star_active);
            }

        }


            if (starChanged) {

                    ContentValues cv = new ContentValues();
                    int timeNow = (int) (System.currentTimeMillis() / 1000L);
                    if(pin==0){
                        cv.put("pin", 0);
                        cv.put("flag","U");

                    }
                    else {
                        cv.put("pin", timeNow);
                        cv.put("flag","P");
                    }
                    cv.put("changed", timeNow);
                    resolver.update(CardProvider.cardsUri, cv, "card_id like ?",
                            new String[]{cardId});
                    // Broadcasts the card-update action with the account category. This activity's
                    // own receiver listens for that action too, so it reloads its cursors as well.
                    Intent intent = new Intent();
                    intent.setAction(getString(R.string.action_update_card));
                    intent.addCategory(getString(R.string.account_authority));
                    sendBroadcast(intent);


        }
    }
    @Override
    protected void onPause() {
        super.onPause();


    }

    @Override
    protected void onPostCreate( final Bundle savedInstanceState ) {
        super.onPostCreate( savedInstanceState );
        if ( this.drawerHelper != null ) {
            this.drawerHelper.syncDrawerState();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as when the request was cancelled, is ignored, and super is not called.
        if (grantResults != null && grantResults.length > 0) {
            // Code 1235 opens the scanner of the point history page (tab 4) on grant. Code 1223
            // comes from startQrScan and starts the scanner activity directly.
            if (requestCode == 1235) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int tabIndex = getTabPosition(4);
                    if (tabIndex >= 0) {
                        PointHistoryFragment pointFrag = findTabFragment(tabIndex, PointHistoryFragment.class);
                        if (pointFrag != null) {
                            pointFrag.openQrScanner();
                        }
                    }
                } else {
                    AppUtils.showWarning(getString(R.string.ask_qr_permission), this);
                }
            } else if (requestCode == 1223) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(new Intent(this, QrScannerActivity.class), 13320);
                } else {
                    AppUtils.showWarning(getString(R.string.ask_qr_permission), this);
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void confirmSMS(final String serviceId,final String partnerCode,final String phoneNumber,final String purchaseDesc) {


        final String title = getString(R.string.MSG_SMS_CONFIRM_TITLE);
        final String msg = getString(R.string.MSG_SMS_CONFIRM_MSG, phoneNumber);
        final String positive = getString(R.string.ok);
        final String negative = getString(R.string.cancel);


        // A masked text field is shown inside the confirmation dialog.
        EditText edittext = new EditText(this);
        edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        final AlertDialog builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setView(edittext)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SessionStore store = new SessionStore(context, Urls.BASE_URL);


                        // context is this activity, which implements StoreCallbacks, so the
                        // payment result comes back to loadSubscribeSuccess and the other store
                        // callbacks here.
                        store.submitPayment((SubscribeCardTask.StoreCallbacks) context,serviceId,partnerCode,purchaseDesc,phoneNumber);

                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                        dismisProgress();

                    }
                })
                .show();


    }
    @Override
    public void watingSMS(final String serviceId,final String partnerCode,final String purchaseDesc) {

            // Listens for incoming SMS with the highest filter priority. The receiver is kept in
            // smsReceiver.
            AppUtils.prepareSmsListener(this);

            smsReceiver = new PaymentReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction("android.provider.Telephony.SMS_RECEIVED");
            filter.setPriority(Integer.MAX_VALUE);

            registerReceiver(smsReceiver, filter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplication());
        // Rebuilds the options menu so the star and other items reflect the current login state
        // and pinState.
        supportInvalidateOptionsMenu();
        if ( this.drawerHelper != null ) {
            drawerHelper.refreshHeader();
        }

        final IntentFilter filter = new IntentFilter();
        filter.addAction("updatehelpdesk");
        filter.addAction("updatecoupon");
        filter.addAction("updatepoint");
        filter.addAction("updatecredit");
        filter.addAction("updateinformation");
        filter.addAction("dismiss_point");
        filter.addAction("confirm_point");
        filter.addAction("update_profile");
        filter.addAction(this.updateCardAction);
        filter.addAction(this.logoutAction);
        // An intent matches this filter only if each of its categories is in the filter, so both
        // plain broadcasts and those carrying account_authority are received.
        filter.addCategory(getString(R.string.account_authority));

        // A new receiver is registered on each resume, in place of the previous one. The logout
        // action opens the welcome screen, clears the session and closes this one.
        if (this.receiver != null) {
            unregisterReceiver(receiver);
        }
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                if (action.contentEquals(logoutAction)) {

                    final Activity activity = CardHomeActivity.this;
                    activity.startActivity(new Intent(activity, WelcomeActivity.class));
                    AppUtils.clearSession();


                    activity.finish();

                } else if(action.contentEquals("updateinformation")){
                    refreshInformation();
                } else if(action.contentEquals("updatecoupon")){

                    // A coupon update re-reads and restarts the coupon page (tab 3), then
                    // refreshes the feed tab.
                    refreshTabCount(3);
                    int tabIndex = getTabPosition(3);

                    CouponListFragment frag = findTabFragment(tabIndex,CouponListFragment.class);
                    if(frag!=null){
                        frag.reloadFromStart();
                    }

                    refreshFeedTab();

                } else if(action.contentEquals(updateCardAction)){
                    // A card update re-reads both cursors, then refreshes the information page and
                    // the badge. Failures are only printed.
                    try {
                        loadCardInfo();
                        loadCardCursor();
                        refreshInformation();
                        updateUnreadBadge();
                    }
                    catch(Exception e){
                        e.printStackTrace();

                    }
                } else if(action.contentEquals("updatehelpdesk")){

                        refreshTabCount(8);

                } else if(action.contentEquals("updatepoint")){
                    refreshPointTab();

                }
                else if(action.contentEquals("updatecredit")){

                    // A credit update refreshes the credit page (tab 5) only when the card has
                    // that tab.
                    final int tabIndex = getTabPosition(5);
                    if(tabIndex>=0){
                        CreditListFragment fragment = findTabFragment(tabIndex,CreditListFragment.class);
                        if(fragment!=null) {
                            fragment.onRefresh();
                        }
                    }


                } else if(action.contentEquals("confirm_point")){
                    // A confirmed point use closes this screen with the back animation.
                    finish();
                    overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);

                } else if(action.contentEquals("dismiss_point")){

                    int tabIndex = getTabPosition(4);
                    // The dialog is closed only when the point tab sits above position 0. The
                    // "msg" extra is passed to the point fragment, or the point page is reloaded
                    // when it is a web page.
                    if(tabIndex>0){
                        String message = intent.getExtras().getString("msg");
                        try {
                            PointHistoryFragment pointFrag = findTabFragment(tabIndex,PointHistoryFragment.class);
                            if(pointFrag!=null) {
                                pointFrag.dismissUsePointDialog(message);
                            }
                        }
                        catch(ClassCastException e){
                            try {
                                WebPageFragment webFrag = findTabFragment(tabIndex, WebPageFragment.class);
                                if(webFrag!=null) webFrag.reload();
                            }
                            catch(Exception e1){
                                e1.printStackTrace();

                            }
                        }
                    }


                }
                else if(action.contentEquals("update_profile")){
                    showOfflineSnackbar();
                }
            }
        };

        // Not exported, so only broadcasts from within the app reach this receiver.
        registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
    /**
     * The pager positions saved by pushTabAndSelect, most recent first.
     */
    Deque<Integer> tabHistory = new ArrayDeque<>();
    /** Set to keep the next page change out of tabHistory (the page listener clears it). */
    boolean skipHistory = false;

    /** Any page but the information page was selected: the keyboard of a page left is closed. */
    void onNonInfoPageSelected() {
        if (viewPager != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
        }
    }

    /** 1 when the screen was opened on the feed tab, so that the feed fetches news at its start. */
    public int getShowFeedsOnStart() {
        return tabId == 1 ? 1 : 0;
    }

    /** Reads the card's rows again and shows them (after a purchase changed the card). */
    public void refreshCard() {
        loadCardInfo();
        loadCardCursor();
        refreshInformation();
        updateUnreadBadge();
    }

    /** Reloads the shop tab, when the card has one. */
    public void refreshShop() {
        reloadTab(6);
    }
    /**
     * Reloads the point history when tab 4 holds a PointHistoryFragment, or reloads the page when
     * it holds a WebPageFragment. Nothing happens when the card has no tab 4.
     */
    protected void refreshPointTab(){

        int tabIndex = getTabPosition(4);
        try {
            final PointHistoryFragment fragment = findTabFragment(tabIndex, PointHistoryFragment.class );
            if (tabIndex >= 0 && fragment != null){
                fragment.reloadHistory();
            }

        }
        catch(ClassCastException e){
            final WebPageFragment webFragment = findTabFragment(tabIndex, WebPageFragment.class );
            if (tabIndex >= 0 && webFragment != null){
                webFragment.reload();
            }
        }



    }
    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        // Saves nothing of this activity's own state when no card is set. The keys, including the
        // spelling "chcekflagarg", must stay the same as those read in onCreate.
        String  id = this.cardId;
        if ( id != null ) {
            savedInstanceState.putString("card_id", id);

            savedInstanceState.putInt("onlinestatus",onlineStatus);

            savedInstanceState.putInt("tab_id",tabId);
            savedInstanceState.putBoolean("chcekflagarg",checkFlag);
            savedInstanceState.putBoolean("notab_flag", noTabs);
        }

        super.onSaveInstanceState(savedInstanceState);
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onTaskCompleted(final String returnUrl, final String usedPoint) {
        int feedTabId = FeedFragment.TAB_ID;
        if(returnUrl.contentEquals("TASK_FEED")){
        updateFeedStatus(usedPoint, "D", CardProvider.feedsUri);
        refreshTabCount(feedTabId);
        }
        else {
            int commentTabId = CommentTabFragment.TAB_ID;
            if(returnUrl.contentEquals("TASK_COMMENT")){
                updateFeedStatus(usedPoint, "D", CardProvider.feedsUri);
                updateFeedStatus(usedPoint, "D", CardProvider.commentFeedsUri);
                refreshTabCount(commentTabId);
                refreshTabCount(feedTabId);
            }
        }



    }

    /**
     * One visible tab: its tab kind, icon resource and title, copied by addTab from the arrays at
     * index tabId.
     */
    class TabEntry {

        int tabId;
        int iconRes;
        String title;

    }

    /**
     * Sets status on the rows whose feed_id matches the given value through LIKE.
     */
    private void updateFeedStatus(String feedsJson, String status, Uri uri) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        resolver.update(uri, values, "feed_id like ?", new String[]{feedsJson});
    }
    /**
     * Keeps the card id given at construction, which may differ from this screen's card, and opens
     * that card's point list off the back stack.
     */
    class PointListOpener implements DialogInterface.OnClickListener {

        private String cardId;

        PointListOpener(String cardIdArg) {
            cardId = cardIdArg;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(context, PointList.class);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("card_id",cardId);
            context.startActivity(intent);
        }
    }
}
