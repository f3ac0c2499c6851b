/*
 * Shows a card full-screen with a QR code that is refreshed from the server. onCreate reads the
 * card id, attaches a tagged TaskFragment, fills the name and dates, draws the offline "c0" QR
 * code, loads the card image from a URL built from the online-cards row, and grays expired "OL"
 * cards before calling refreshCode. refreshCode starts CardCodeTask, and onPostExecute handles
 * "otp" replies by drawing an online code and scheduling the next refresh. qrView's tag holds the
 * time of the last server code: showQrCode resets it to 0 and refreshCode goes back to the offline
 * code once it is over 30 seconds old. onPause cancels the timer, and onResume restarts
 * refreshing.
 */
package com.synera.cards.client;

import android.content.ContentResolver;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;
import app.api.AccountStore;
import app.api.AppUtils;
import app.api.ImageLoader;
import app.api.SessionStore;
import app.api.Urls;
import app.cards.screens.TaskFragment;
import app.task.BundleApiTask;
import app.task.CardCodeTask;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class OnlineCardImageActivity extends FragmentActivity implements BundleApiTask.TaskCallback {


    /**
     * The first three rows are identical, so red, green and blue all get the same weighted sum
     * (gray); the fourth row keeps alpha unchanged.
     */
    float[] grayMatrix = new float[]{
            0.3f, 0.3f, 0.33f, 0, 0,
            0.3f, 0.3f, 0.33f, 0, 0,
            0.3f, 0.3f, 0.33f, 0, 0,
            0, 0, 0, 1, 0};
    private ColorFilter grayFilter = new ColorMatrixColorFilter(grayMatrix);

    private ImageView cardImage;
    private ImageView qrView;
    private TextView usernameView;
    private TextView dateView;
    /**
     * May be null when the layout lacks the view; then no layout listener is added and
     * displayImage gets false as its last argument.
     */
    View rotatedText;

    private TextView qrIndicator;

	private String cardId;
    private Timer refreshTimer;
    /** Set when onPause cancelled a pending refresh. */
    private boolean refreshStopped = false;
    private TaskFragment taskFragment;


    /**
     * The tag records when the displayed code last came from the server (a failed reply leaves it),
     * and refreshCode compares against it. Cancelling first leaves only one pending run, which fires
     * once after 10 s (10000 ms); the Timer's own thread hands it to the UI thread, since
     * refreshCode touches the views.
     */
    private void scheduleRefresh()
    {
        if (refreshTimer != null)
            refreshTimer.cancel();
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshCode();
                    }
                });
            }
        }, 1000 * 10);

    }

    private void refreshCode() {
		// A new task object is made for every call; CardID is sent with any "OL" prefix still in
		// place.
		CardCodeTask request = new CardCodeTask(OnlineCardImageActivity.this, OnlineCardImageActivity.this);
        Bundle params = new Bundle();
       	params.putString("CardID", cardId);
        // Example: the tag is 0 from onCreate, which is always below now - 30000, so the first
        // call redraws the offline code; a tag set 12 s ago is kept.
        long now = System.currentTimeMillis();
        if (qrView != null ) {
            // Fall back to the offline code when no fresh code arrived for 30 seconds
            if ((Long) qrView.getTag() < now - 1000 * 30) {
                showQrCode();
            }
            if (taskFragment != null) {
                taskFragment.startTask(params, request);
            }
        }
    }

    @Override
    public void onPostExecute(Object result)
    {
    	Bundle response = (Bundle)result;
    	// Replies are told apart by "task"; a successful "onlinedescription" reply only refreshes
    	// the name and dates.
    	String task = response.getString("task");
    	if (task != null && task.contentEquals("onlinedescription"))
    	{
    	 	boolean status = response.getBoolean("status");
    	 	if (status)
    	 	{
                showCardInfo();
    	 	}
    	}
    	else if (task.contentEquals("otp"))
    	{
    	 	boolean status = response.getBoolean("status");
    	 	if (status)
    	 	{
                String displayCode = response.getString("displaycode");
                String verifyCode = response.getString("verifycode");
                String otp = response.getString("otp");
                String code;
                // displaycode is used as-is only when no otp came and it is non-empty; otherwise,
                // for card "OL42" with verifycode "v" and otp "123456", the code is
                // "c1:<account>:<session>:42:v:123456".
                if ( (otp == null || otp.isEmpty()) && !displayCode.isEmpty() ) {
                    code = displayCode;
                }
                else {
                    code = String.format(Locale.ENGLISH, "c1:%s:%s:%s:%s:%s", AccountStore.getAccountCodes(this)[0], SessionStore.getSessionCode(this), cardId.replace("OL",""), verifyCode, otp);
                }

                if (code != null && !code.isEmpty()) {
                    // This colour marks a server-issued code, replacing the red that showQrCode
                    // sets while loading.
                    qrIndicator.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.color_code_text, null));
                }
                else {
                    code = AccountStore.getAccountCodes(this)[0];
                    qrIndicator.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.color_code_no, null));
                }
                qrView.setImageBitmap(AccountStore.createQrBitmap(code, 800));
                // Stamped with the current time so refreshCode's 30-second check measures from
                // this reply.
                qrView.setTag(System.currentTimeMillis());

                qrIndicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                if (otp != null && !otp.isEmpty()) {
                    // With an otp, the indicator shows the first account code padded to eight
                    // digits, e.g. "4521" becomes "00004521"; a non-numeric code throws
                    // NumberFormatException here.
                    String barcode = String.format("%08d", Integer.valueOf(AccountStore.getAccountCodes(this)[0]));
                    qrIndicator.setText(barcode);
                }
                else{
                    qrIndicator.setText(displayCode);
                }

                scheduleRefresh();
		 	}

            // Runs for every "otp" reply, so a failed reply is also retried after 10 s while the
            // tag keeps its older time.
            scheduleRefresh();
	 	}
     }

    @Override
    public void onCancelled()
    {

    }

    @Override
    public void onAllFinished()
    {
    }

    @Override
    public void onProgressUpdate(Bundle response)
    {
    }

    @Override
    public void onAttatchAgain()
    {
    }
    
    @Override
	public void onPreExecute()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_imagefull);

		// Keeps the display on for as long as the card is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Lock the orientation the activity was started in
        int androidOrientation = this.getResources().getConfiguration().orientation;
        if (androidOrientation == Configuration.ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Saved state comes first, so a recreated activity keeps the card it was showing even if
        // the intent differs.
        if (savedInstanceState != null) {
			cardId = savedInstanceState.getString("cardid");
        } else {
			cardId = getIntent().getStringExtra("cardid");
        }
        
        FragmentManager fm = getSupportFragmentManager();
        taskFragment = (TaskFragment) fm.findFragmentByTag("task");
        if (taskFragment == null)
        {
        	taskFragment = new TaskFragment();
        	fm.beginTransaction().add(taskFragment, "task").commit();
        }
        cardImage = (ImageView) findViewById(R.id.card);
        usernameView = (TextView) findViewById(R.id.card_full_detail_username_text);
        dateView = (TextView) findViewById(R.id.card_full_detail_date_text);
        qrIndicator = (TextView) findViewById(R.id.card_full_qr_indicator);
        rotatedText = findViewById(R.id.text_rote);

        qrIndicator.setText("");
        qrIndicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 5);
        
        qrView = (ImageView) findViewById(R.id.card_full_qr);
        // Tag 0 marks "no fresh server code", which the first refreshCode treats as stale.
        qrView.setTag((long)0);
		
        cardImage.setOnClickListener(new OnlineCardCloseListener(this));

        Typeface tf = Typeface.createFromAsset(getAssets(), "chakrapetch.ttf");
        usernameView.setTypeface(tf);
        dateView.setTypeface(tf);
        showCardInfo();
        showQrCode();

        ImageLoader imageLoader	= ImageLoader.getInstance(this);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Picks the image size level from screen density: 1.0 gives 1, 1.5 gives 2, 3.0 gives 3.
        int level = 1;
        if (metrics.density > 2) {
            level = 3;
        }
        else if (metrics.density > 1) {
            level = 2;
        }

        // This fallback URL is used only when the provider has no online row for the card.
        String remoteImage = Urls.BASE_URL + "client/getcardimg/" + cardId.replace("OL","") + "/full";
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(CardProvider.cardsOnlineUri, new String[]{"image", "img_updated", "level", "level_id"}, "_id like ?", new String[]{cardId}, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String image = cursor.getString(0);
            // The stored path is switched from the crop image to the full one; for example level 2
            // gives BASE_URL + image + "/2/" + img_updated.
            image = image.replace("crop", "full");
            String imageUpdated = cursor.getString(1);
            remoteImage = Urls.BASE_URL + image + "/" + level + "/" + imageUpdated;
            String levelUrl = cursor.getString(2);
            String levelId = cursor.getString(3);
            // The level query is added only when the level column is non-empty, and its value
            // comes from level_id.
            if (levelUrl != null && !levelUrl.isEmpty()) {
                remoteImage += "?level=" + levelId;
            }
        }

        imageLoader.displayImage(remoteImage, cardImage, null, 0, 0, 1, rotatedText != null);


        // Gray out expired online cards
        long now = System.currentTimeMillis()/1000;
        long cardExpiry = 0;
        if (cardId.startsWith("OL")) {
            // Only "OL" ids are looked up; the loop keeps the last row read, and an empty result
            // leaves cardExpiry at 0.
            Cursor expiryCursor = getContentResolver().query(CardProvider.cardsUri, new String[]{"expire_date"}, "card_id LIKE ?", new String[]{cardId}, "card_id asc limit 1");
            while (expiryCursor.moveToNext())
                cardExpiry = expiryCursor.getLong(0);
        }
        boolean expired = false;
        if (cardId.startsWith("OL")) {
            // Both values are in seconds; an expiry of 0 or 1 means no expiry, and any later value
            // before now grays the image.
            if (cardExpiry > 1 && cardExpiry < now) {
                expired = true;
            }
        }

        if (expired)
            cardImage.setColorFilter(grayFilter);

        // The first server request starts last, after every view has been set up.
        refreshCode();
	}
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
	{
        // A null id is not saved, so a restore then finds no "cardid" and reads null.
        if (cardId != null) {
            savedInstanceState.putString("cardid", cardId);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The timer is cancelled so no refresh fires while the activity is paused; onResume
        // starts the refresh again.
        if (refreshTimer != null)
        {
            refreshTimer.cancel();
            refreshTimer = null;
            refreshStopped = true;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Only a pause that cancelled a pending timer triggers this immediate refresh, instead of
        // waiting another 10 s.
        if (refreshStopped) {
            refreshStopped = false;
            refreshCode();
        }
    }


    private void showCardInfo() {
        String username = AppUtils.getUsername(this);
        usernameView.setText(username);

        if (rotatedText != null) {
            // A layout listener is added on every call, including each successful
            // "onlinedescription" reply.
            rotatedText.getViewTreeObserver().addOnGlobalLayoutListener(new OnlineCardLayoutListener(this));
        }

        ContentResolver cr = this.getContentResolver();
        Cursor cursor = null;
        CardDates dates = null;
        // The query runs only for a non-null card id; the assignment inside the condition keeps
        // the cursor for the lines below.
        if ( cardId != null && (cursor = cr.query(CardProvider.cardsUri, new String[] {"created", "expire_date", "sscreated"}, "card_id like ? ", new String[]{cardId}, null)) !=null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            dates = new CardDates();
            int createDate = cursor.getInt(cursor.getColumnIndex("created"));
            int ssCreateDate = cursor.getInt(cursor.getColumnIndex("sscreated"));
            // A non-zero sscreated replaces created as the start date shown.
            if (ssCreateDate != 0) {
                createDate = ssCreateDate;
            }
            int expireDate = cursor.getInt(cursor.getColumnIndex("expire_date"));
            dates.startDate = createDate;
            dates.expireDate = expireDate;
        }

        // The date range appears only when expire_date is above 1; otherwise the date view is
        // hidden.
        if (dates != null && dates.expireDate > 1) {
            String start = AppUtils.formatDate(dates.startDate, getResources().getConfiguration().locale);
            String end = AppUtils.formatDate(dates.expireDate, getResources().getConfiguration().locale);
            dateView.setText(start + " - " + end);
            dateView.setVisibility(View.VISIBLE);
        }
        else {
            dateView.setVisibility(View.GONE);
        }
    }

    private void showQrCode() {
        try
        {
            // Offline code: card "OL42" gives "c0:<account>:<session>:42".
            String code = String.format(Locale.ENGLISH, "c0:%s:%s:%s", AccountStore.getAccountCodes(this)[0], SessionStore.getSessionCode(this), cardId.replace("OL", ""));
            qrView.setImageBitmap(AccountStore.createQrBitmap(code, 800));
            // Reset to 0 so the next refreshCode still treats the code as stale until a server
            // reply stamps it.
            qrView.setTag((long) 0);
            // indicate start loading
            qrIndicator.setBackgroundColor(Color.rgb(255, 70, 70));
            qrIndicator.setText("");
            qrIndicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 5);
        }
        catch (Exception e)
        {
            // Any exception stops the update at the step that failed and is only printed, so
            // earlier steps may already have changed the views.
            e.printStackTrace();
        }
    }

    /**
     * Holds the start and expiry values from the cards provider as ints, which AppUtils.formatDate
     * turns into text.
     */
    class CardDates  {
        int startDate;
        int expireDate;

    }
}
