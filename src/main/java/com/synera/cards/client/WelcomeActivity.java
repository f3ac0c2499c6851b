/*
 * Entry screen that decides where a user goes. With a stored account of the app's type it turns on
 * sync and then, depending on online mode and consent, opens the card web page, loads the card
 * first, asks for consent or starts an offline card sync. With no account it wipes preferences and
 * local card data. Sign-in, sign-up, Facebook and profile results arrive through onActivityResult
 * and onPostExecute, which register the account with AccountManager and route the same way. The
 * context field is set at the start of onCreate and most methods read it, so they need onCreate to
 * have run.
 */
package com.synera.cards.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.synera.cards.client.models.ConsentViewmodel;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.services.CheckVersionService;
import com.synera.cards.client.services.GcmRegisterServiceForground;
import com.synera.cards.client.view.AccountAuthenticatorActivity;
import com.synera.cards.coral.R;

import app.api.AppUtils;
import app.api.SessionStore;
import app.api.Urls;
import badge.BadgeManager;
import app.cards.screens.TaskFragment;
import startup.StartupHelper;
import app.task.BundleApiTask;
import app.task.CardLoadTask;
import app.task.CardSyncRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;

public class WelcomeActivity extends AccountAuthenticatorActivity implements BundleApiTask.TaskCallback,DialogInterface.OnClickListener, CardLoadTask.CardActionListener {
  /**
   * Created in onCreate and fed every onActivityResult call, so the Facebook login button receives
   * its result whatever the request code.
   */
  private CallbackManager callbackManager;
  WelcomeActivity activity;
  /**
   * Shared by createProgress and dismisProgress; onPreExecute dismisses the old dialog before
   * creating a new one, so only one shows at a time.
   */
  ProgressDialog progressDialog;
  private StartupHelper startupHelper;
  /**
   * Facebook token, email and id, which onPostExecute joins into the social token sent to
   * ProfileActivity after a failed Facebook login.
   */
  String facebookToken=null;
  String facebookEmail=null;
  String facebookId=null;
  /**
   * Holds "token", "uid" and "user" for registerLoginAccount; it is filled from a successful
   * loginfacebook result or from the profile screen's URL (request 100).
   */
  private Bundle loginBundle;
  private ConsentViewmodel consentViewModel;
  SessionStore apiClient;
  View messageView;

  /** The Facebook login button's callback; WelcomeFacebookCallback reaches the screen through it. */
  abstract class WelcomeFacebookRequest implements FacebookCallback<LoginResult> {
    /**
     * Outer screen instance, so an anonymous subclass can pass itself to WelcomeFacebookCallback
     * and still reach this activity.
     */
    final WelcomeActivity activity = WelcomeActivity.this;
  }

  /**
   * Builds a new SessionStore against the client JSON URL, replacing any earlier one.
   */
  void initApiClient() {
    apiClient = new SessionStore(this, Urls.CLIENT_JSON_URL);
  }


  /**
   * Only the first account of the app's type is used. Without a "token" user-data value nothing
   * happens; with no account at all, badge, preferences and local card data are wiped.
   */
  public void routeByExistingAccount(){
    AccountManager manager=AccountManager.get(context);
    String accountType=getResources().getString(R.string.account_type);
    Account accounts[]=manager.getAccountsByType(accountType);
    if(accounts!=null&&accounts.length>0){
      Account account=accounts[0];
      if(account!=null) {
        String authToken = manager.getUserData(account, "token");
        if (authToken != null) {
          FirebaseInstanceId.getInstance().getToken();
          // Online mode needs accepted consent before sync and card loading. Without it,
          // ConsentActivity opens and the flow waits for its result.
          if(AppUtils.isOnlineMode(this)) {
            if(AppUtils.hasAcceptedConsent(this)) {
              ContentResolver.setSyncAutomatically(account, getString(R.string.account_authority), true);
              startGcmService();
              if (hasLocalCards()) {
                openWebPage();
              } else {
                // The activity passes itself as the CardLoadTask's listener, so onCardAction or
                // onCardLoadFailed handle the outcome.
                new CardLoadTask(this, AppUtils.getCardId(this), true, "normal").execute(new Integer(0));
              }
            }else{
              Intent consentIntent=new Intent(this,ConsentActivity.class);
              startActivityForResult(consentIntent,11201);
            }
          }else{
            ContentResolver.setSyncAutomatically(account, getString(R.string.account_authority), true);
            startGcmService();
            // Offline mode: "newsync" reads true when it was never stored, so the task-based sync
            // is the default path.
            boolean newSync= PreferenceManager.getDefaultSharedPreferences(this).getBoolean("newsync",true);
            if(newSync){
              Bundle op = new Bundle();
              op.putString("token", authToken);
              // context is this activity (set in onCreate), so the cast to TaskCallback succeeds
              // and the sync result arrives in onPostExecute's callbacks.
              CardSyncRequest task = new CardSyncRequest(context, (BundleApiTask.TaskCallback) context);
              if (taskFragment == null) {
                attachTaskFragment();
              }
              // attachTaskFragment leaves the field null when the fragment manager is already
              // destroyed; the task is then skipped.
              if (taskFragment != null) taskFragment.startTask(op, task);
            }else{
              Intent intent = new Intent(context, MycardsActivity.class);
              intent.putExtra("token", authToken);
              context.startActivity(intent);
              // Finishing removes the welcome screen, so going back from the card list does not
              // return here.
              finish();
            }

          }
        }
      }else{
        // Account entry is null: clear the stored session if it has expired
        SessionStore sessionStore=new SessionStore(this, Urls.BASE_URL);
        String token=AppUtils.getSessionToken(this);
       // The session is cleared only when a token is stored and the store reports it expired; a
       // missing token is left alone.
       if(token!=null&&sessionStore.isExpired()){
          AppUtils.clearSession(this,null);
        }
      }
    }else{
        //ClearCaches
      BadgeManager.setCount(context,0);
      SharedPreferences prf= PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor editor=prf.edit();
      editor.clear();
      editor.commit();
      ContentResolver resolver=getContentResolver();
      Uri cardsUri=CardProvider.cardsUri;
      Cursor cursor=resolver.query(cardsUri,new String[]{"card_id"},null,null,null);
      boolean hasCards=false;
      // Whether cards exist is read before the cursor is closed. A null cursor counts as no cards.
      if(cursor!=null&&cursor.getCount()>0){
        hasCards=true;
      }
      if(cursor!=null){
        cursor.close();
      }

      // Leftover cards from an account that is gone trigger a full wipe: preferences again, each
      // provider table listed, offline map files, and the Facebook session.
      if(hasCards) {
          SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
          SharedPreferences.Editor prefEditor = pref.edit();
          prefEditor.clear();
          prefEditor.commit();
          resolver.delete(cardsUri, null, null);
          resolver.delete(CardProvider.imageTmpUri, null, null);
          resolver.delete(CardProvider.DESIGNS_URI, null, null);
          resolver.delete(CardProvider.PLASTICS_URI, null, null);
          resolver.delete(CardProvider.ASSET_URI, null, null);
          resolver.delete(CardProvider.cardsOnlineUri, null, null);
          resolver.delete(CardProvider.imageTmpUri, null, null);
          resolver.delete(CardProvider.LOCATION_URI, null, null);
        resolver.delete(CardProvider.CONTACT_URI, null, null);
        resolver.delete(CardProvider.LOCATION_URI, null, null);
        resolver.delete(CardProvider.PROFILE_URI, null, null);
        resolver.delete(CardProvider.CARD_AUTHORIZED_URI, null, null);
        // Each entry directly inside the app's "offlineMap" external folder is deleted; nested
        // folders are not walked.
        File localMap=getExternalFilesDir("offlineMap");
        if(localMap.exists()){
          if(localMap.isDirectory()){
            File[] files=localMap.listFiles();
            for(File f:files){
              f.delete();
            }
          }
        }
        LoginManager.getInstance().logOut();
      }
    }
  }

  /**
   * True only when a card id is stored, no reload is flagged, and that id matches a row in both
   * the cards table (card_id) and the online cards table (_id). For example, id "OL42" needs a
   * card_id row and an _id row that match "OL42"; if either is missing the card is loaded again.
   */
  private boolean hasLocalCards(){
    String cardId=AppUtils.getCardId(context);
    boolean hasPending=false;
    // Cards marked for a reload ("cardsreload": a new language, a new schema) are fetched again.
    if(cardId==null||PreferenceManager.getDefaultSharedPreferences(this).getBoolean("cardsreload",false)){
      return false;
    }
    ContentResolver resolver=getContentResolver();
    Cursor cursor=resolver.query(CardProvider.cardsUri,new String[]{"card_id"}, "card_id like ?",new String[]{cardId},null);
    if(cursor!=null&&cursor.getCount()>0){
      hasPending=true;
    }
    cursor.close();
    cursor=resolver.query(CardProvider.cardsOnlineUri,new String[]{"_id"}, "_id like ?",new String[]{cardId},null);
    boolean found=hasPending&&cursor!=null&&cursor.getCount()>0;
    cursor.close();
    return found;
  }
  /**
   * Starts the registration service in the foreground unless it reports that it is already
   * running, so repeated routing does not launch it twice.
   */
  private void startGcmService(){
    if(!GcmRegisterServiceForground.isRunning()){
      Intent gcmIntent=new Intent(this,GcmRegisterServiceForground.class);
      startForegroundService(gcmIntent);
    }
  }

  /**
   * Does nothing in online mode. Otherwise it marks the account syncable, enables automatic sync
   * and adds a periodic sync every 1000 seconds (about 17 minutes), since addPeriodicSync takes
   * seconds.
   */
  private void enableAccountSync(String authority,Account account){
    if(AppUtils.isOnlineMode(this)){
      return;
    }
    ContentResolver.setIsSyncable(account,authority,1);
    ContentResolver.setSyncAutomatically(account, authority, true);
    ContentResolver.addPeriodicSync(account,authority,new Bundle(),1000l);
  }
  /**
   * Returns at once without a loginBundle. addAccountExplicitly returns false when the account
   * already exists, so user data, the authenticator result and the service start happen only for a
   * new account; the version check and sync setup run in both cases.
   */
  private void registerLoginAccount(){
    if(loginBundle==null){
      return;
    }
    String authToken=loginBundle.getString("token");
    String id=loginBundle.getString("uid");
    String accountType=getString(R.string.account_type);
    String username=loginBundle.getString("user");
    final Account acc=new Account(username,accountType);
    AccountManager am=AccountManager.get(this);
    boolean addedAccount=am.addAccountExplicitly(acc,"",null);
    if(addedAccount) {
      am.setUserData(acc,"token",authToken);
      am.setUserData(acc,"uid",id);
      Bundle extras=new Bundle();
      extras.putString(AccountManager.KEY_ACCOUNT_NAME,acc.name);
      extras.putString(AccountManager.KEY_ACCOUNT_TYPE,acc.type);
      extras.putString(AccountManager.KEY_AUTHTOKEN,authToken);
      setAuthenticatorResult(extras);
    }
    if(addedAccount) {
      startGcmService();
    }
    // Any exception from starting the version check is printed and ignored, so registration still
    // goes on to enable sync.
    try {
      Intent intent=new Intent(this, CheckVersionService.class);
      startService(intent);
    }catch (Exception e){
      e.printStackTrace();
    }
    enableAccountSync(getString(R.string.account_authority),acc);
  }


  /**
   * Whatever string the caller passes goes out as the "token" extra: a login token from
   * loginfacebook, or the result's msg from the other paths.
   */
  public void openMyCards(String msg){
    Intent intent = new Intent(getApplicationContext(), MycardsActivity.class);
    intent.putExtra("token", msg);
    startActivity(intent);
    // The RESULT_FIRST_USER result is set before finishing, so the screen that started this one
    // receives it.
    setResult(RESULT_FIRST_USER,null);
    dismisProgress();
    finish();
  }

  public void openWebPage(){
    // Every "OL" in the stored card id is removed before it goes to WebActivity; for example
    // "OL42" becomes "42".
    String id=AppUtils.getCardId(context).replace("OL","");
    Intent intent=new Intent(this,WebActivity.class);
    intent.putExtra("extra.id",id);
    startActivity(intent);
    finish();
  }

  TaskFragment taskFragment;
  /**
   * Reuses the fragment tagged "task" if the manager still has one, for example after the activity
   * was recreated. A new one is added only when none exists and the manager is not destroyed.
   */
  public void attachTaskFragment(){
    FragmentManager fm=getSupportFragmentManager();
    taskFragment=(TaskFragment) fm.findFragmentByTag("task");
    if(taskFragment==null&&!fm.isDestroyed()){
      taskFragment=new TaskFragment();
      fm.beginTransaction().add(taskFragment, "task").commit();
    }
  }

  /**
   * Reads the "upgrade" preference, which defaults to false, and onResume checks it on every
   * resume.
   */
  public boolean isUpgradeRequired(){
    SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(this);
    boolean upgrade=preferences.getBoolean("upgrade",false);
    return upgrade;
  }

  /**
   * The dialog's OK button is handled by this activity's onClick, which opens the store page and
   * closes the screen.
   */
  public void showUpgradeDialog(){
    AlertDialog dialog=new AlertDialog.Builder(this).create();
    dialog.setTitle(getString(R.string.alert_upgrade_version));
    dialog.setMessage(getString(R.string.alert_upgrade_version_message));
    dialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.ok),this);
    dialog.show();
  }

  public void initLoginButtons(){
    Button btnSignin=(Button)findViewById(R.id.welcome_button_signin);
    btnSignin.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent=new Intent(context,LoginActivity.class);
        View bottomBar=findViewById(R.id.bottombar);
        Pair bottom;

        // The bottom bar is shared with LoginActivity under the transition name "inputbox", so it
        // animates into that screen's input box.
        bottom=Pair.create(bottomBar,"inputbox");
        ActivityOptionsCompat options= ActivityOptionsCompat.makeSceneTransitionAnimation(activity,bottom);
        // Request code 1: onActivityResult closes this screen when LoginActivity returns
        // RESULT_FIRST_USER.
        ActivityCompat.startActivityForResult(activity, intent, 1, options.toBundle());
      }
    });
    Button btnSignup=(Button)findViewById(R.id.welcome_button_newaccount);
    btnSignup.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent=new Intent(context,RegisterActivity.class);
        // Request code 200: onActivityResult registers the new account from the returned extras.
        startActivityForResult(intent,200);
      }
    });
    //==============Facebook========//
    LoginButton authButton = (LoginButton) findViewById(R.id.authButton);
    authButton.setPermissions(Arrays.asList("public_profile", "email"));
    authButton.registerCallback(callbackManager, new WelcomeFacebookRequest(){
      @Override
      public void onSuccess(LoginResult loginResult) {
        // The token is kept for the social token built in onPostExecute, and the Graph "me"
        // request asks only for the id, name and email fields.
        facebookToken=loginResult.getAccessToken().getToken();
        AccessToken token = loginResult.getAccessToken();
        Bundle params = new Bundle();
        params.putString("fields", "id,name,email");
        GraphRequest request = GraphRequest.newMeRequest(token, new WelcomeFacebookCallback(this));
        request.setParameters(params);
        request.executeAsync();
      }

      // Cancel and error leave the screen as it is.
      @Override
      public void onCancel() {
      }

      @Override
      public void onError(FacebookException e) {
      }
    });
  }

  @Override
  public void onCardAction(String msg, boolean success, boolean isNewAccount, String password,OnlineCard card) {
    // Clears the reload requirement so later calls to hasLocalCards can find the freshly loaded
    // card, then opens its page.
    AppUtils.setCardsReloadRequired(this,false);
    openWebPage();
  }


  @Override
  public void createProgress() {
    // Any exception from building or showing the dialog is ignored.
    try{
      progressDialog=new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.login_progress));
      progressDialog.setIndeterminate(true);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setCancelable(false);
      progressDialog.show();
    }catch (Exception e){

    }
  }

  @Override
  public void dismisProgress() {
    if(progressDialog!=null){
      try{
        progressDialog.dismiss();
      }catch (IllegalArgumentException e){
        e.printStackTrace();
      }catch(Exception e){

      }

    }
  }

  @Override
  public void onCardLoadFailed(String task, String msg, ResultResponse result) {
    // Shows the server message carried in the failed result.
    AppUtils.showToast(result.msg,this);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Facebook gets every result first; the request codes below are this screen's own.
    callbackManager.onActivityResult(requestCode, resultCode, data);
    if(requestCode==1){
      if(resultCode==RESULT_FIRST_USER){
        finish();
      }
    }else if(requestCode==1007){
      if(resultCode==RESULT_OK){
        finish();
      }else{
        AppUtils.showToast("Login Fail",this);
      }
    }else if(requestCode==100){
      if(resultCode==RESULT_OK){
        if(data!=null){
          Bundle extras=data.getExtras();
          String url=extras.getString("url");
          try{
            // the decoded URL path carries the token, uid and user name at segments 5 to 7
            String decoded=URLDecoder.decode(url, "UTF-8");
            String[] path=decoded.split("/");
            String username=path[7];
            if(loginBundle==null){
              loginBundle=new Bundle();
              loginBundle.putString("token",path[5]);
              loginBundle.putString("uid",path[6]);
            }
            loginBundle.putString("user",username);
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }catch (Exception e){
            e.printStackTrace();
          }
        }
        // Goes on as a Facebook sign-in the server knew does (task "loginfacebook"): the account is
        // added, then the card list or the card's page opens. Without a bundle nothing happens.
        if(loginBundle!=null){
          loginBundle.putString("task","loginfacebook");
          loginBundle.putBoolean("status",true);
          onPostExecute(loginBundle);
        }
      }else{
        AppUtils.showToast("Login Fail",this);
        LoginManager.getInstance().logOut();
      }
    }
    else if(requestCode==200){
      if(resultCode==RESULT_OK){
        // Registration result: it is handled only when a token came back. The account is added as
        // in registerLoginAccount, with the uid also sent as the caller uid, and the user is
        // marked registered.
        Bundle extras=data.getExtras();
        if(extras!=null&&extras.getString("token")!=null){
          AppUtils.setRegistered(context,true);
          String authToken=extras.getString("token");
          String accountType=getString(R.string.account_type);
          String username=extras.getString("user");
          String id=extras.getString("uid");
          final Account acc=new Account(username,accountType);
          AccountManager am=AccountManager.get(this);
          boolean addedAccount=am.addAccountExplicitly(acc,"",null);
          if(addedAccount) {
            am.setUserData(acc,"token",authToken);
            am.setUserData(acc,"uid",id);
            Bundle authResult=new Bundle();
            authResult.putString(AccountManager.KEY_ACCOUNT_NAME,acc.name);
            authResult.putString(AccountManager.KEY_ACCOUNT_TYPE,acc.type);
            authResult.putString(AccountManager.KEY_CALLER_UID,id);
            authResult.putString(AccountManager.KEY_AUTHTOKEN,authToken);
            setAuthenticatorResult(authResult);
          }
          if(addedAccount) {
            startGcmService();
          }
          Intent intent = new Intent(this, CheckVersionService.class);
          startService(intent);
          enableAccountSync(getString(R.string.account_authority),acc);
          String msg=extras.getString("msg");
          // Online mode opens the card page or loads the card first. Offline mode passes the
          // returned msg to openMyCards.
          if(AppUtils.isOnlineMode(this)){
            if(hasLocalCards()){
              openWebPage();
            }else{
              new CardLoadTask(this, AppUtils.getCardId(this), true, "normal").execute(new Integer(0));
            }
          }else{
            openMyCards(msg);
          }
        }
      }
    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Opens this package's store page, logs the logout action label as an event, and closes the
    // screen.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
    startActivity(intent);
    String actionlabel=context.getResources().getString(R.string.action_logout);
    AppUtils.logEvent(context,actionlabel);
    finish();
  }
  Context context;
  BroadcastReceiver closeReceiver;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Set before anything else, since the observer, routing and click handlers below all read
    // context.
    context=this;
    super.onCreate(savedInstanceState);
    consentViewModel=new ViewModelProvider(this).get(ConsentViewmodel.class);
    consentViewModel.setModeLogin();
    // Response 1 enables automatic sync for every account of the app's type and continues to the
    // card, as routeByExistingAccount does. Response 2 logs out of Facebook, removes each such
    // account and closes. Any other value, or null, does nothing.
    consentViewModel.getResponse().observe(this, new Observer<Integer>() {
      @Override
      public void onChanged(Integer response) {
        if(response!=null&&response==1){
          AccountManager manager=AccountManager.get(getApplicationContext());
          String accountType=getResources().getString(R.string.account_type);
          Account[] accounts= manager.getAccountsByType(accountType);
          for(int i=0;i<accounts.length;i++) {
            ContentResolver.setSyncAutomatically(accounts[i], getResources().getString(R.string.account_authority), true);
          }
          startGcmService();
          if(hasLocalCards()){
            openWebPage();
          }else{
            new CardLoadTask(context, AppUtils.getCardId(getApplicationContext()), true, "normal").execute(new Integer(0));
          }
        }else if(response!=null&&response==2){

          LoginManager.getInstance().logOut();
          AccountManager manager=AccountManager.get(getApplicationContext());
          String accountType=getResources().getString(R.string.account_type);
          Account accounts[]=manager.getAccountsByType(accountType);
          for(int i=0;i<accounts.length;i++){
            manager.removeAccount(accounts[i],null,null);
          }
          finish();
        }
      }
    });
    Intent intent=getIntent();
    if(intent!=null) {
      String url=intent.getStringExtra("url");
      String link=intent.getStringExtra("link");
      Intent browserIntent = new Intent(Intent.ACTION_VIEW);
      // A non-empty "url" extra wins over "link", and an empty link is still opened. finish() does
      // not return, so the layout and the rest of onCreate still run.
      if(url!=null&&!url.isEmpty()) {
        browserIntent.setData(Uri.parse(url));
        startActivity(browserIntent);
        finish();
      }else if(link!=null){
        browserIntent.setData(Uri.parse(link));
        startActivity(browserIntent);
        finish();
      }
    }
    setContentView(R.layout.activity_welcome_pre);
    messageView = findViewById(R.id.merge);
    final WelcomeActivity ac=this;
    activity=this;
    callbackManager = CallbackManager.Factory.create();
    startupHelper = StartupHelper.getInstance(this);
    startupHelper.start();
    bottomBarView=findViewById(R.id.bottombar);
    // Waits for the bottom bar's first layout so that the pre-layout has real sizes before the
    // animation starts.
    bottomBarView.getViewTreeObserver()
            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                // layout was measured. get rid of this listener
                // and make sure we're not called again
                bottomBarView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);

                // animate from the pre-layout to the final welcome layout
                new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {

                    ConstraintSet baseSet = new ConstraintSet();
                    ConstraintSet targetSet = new ConstraintSet();
                    ConstraintLayout root = findViewById(R.id.merge);
                    targetSet.clone(ac, R.layout.activity_welcome);
                    Transition transition = new ChangeBounds();
                    transition.setDuration(250);
                    transition.setInterpolator(new AnticipateOvershootInterpolator(1f));
                    transition.addListener(new TransitionEndListener(activity));
                    TransitionManager.beginDelayedTransition(root, transition);
                    targetSet.applyTo(root);
                  }
                }, 100);

              }
            });
    ViewCompat.setOnApplyWindowInsetsListener(bottomBarView, new OnApplyWindowInsetsListener() {
      @Override
      public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // Makes the divider as tall as the bottom system inset, 10 px wide; for example, a 48 px
        // navigation bar gives a 10×48 divider. The insets are returned unconsumed.
        int bottomInsets=insets.getSystemWindowInsetBottom();
        View divider=findViewById(R.id.divider);
        ViewGroup.LayoutParams params=new LinearLayout.LayoutParams(10,bottomInsets);
        divider.setLayoutParams(params);
        ViewCompat.onApplyWindowInsets(v,insets);
        return insets;
      }

    });
  }

  private View bottomBarView;


  @Override
  public void onDestroy() {
    // The close receiver is unregistered here and not in onPause, so it stays registered while the
    // screen is paused.
    if(closeReceiver!=null){
      unregisterReceiver(closeReceiver);
      closeReceiver=null;
    }
    super.onDestroy();
  }

  @Override
  public void onPause(){
    super.onPause();
  }

  @Override
  public void onPostExecute(Object response) {
    Bundle result=(Bundle)response;
    String task=result.getString("task");
    boolean status=result.getBoolean("status");
    String msg=result.getString("msg");
    if(status){
      if(task.contentEquals("loginfacebook")){
        loginBundle=result;
        registerLoginAccount();
        // Same online/offline and consent split as routeByExistingAccount, now for the account
        // just registered.
        if(AppUtils.isOnlineMode(this)){
          if(AppUtils.hasAcceptedConsent(this)){
            if(hasLocalCards()){
              openWebPage();
            }else {
              new CardLoadTask(this, AppUtils.getCardId(this), true, "normal").execute(new Integer(0));
            }
          }else{
            Intent consentIntent=new Intent(this,ConsentActivity.class);
            startActivityForResult(consentIntent,11201);
          }
        }else{
          openMyCards(loginBundle.getString("token"));
        }
      }else if(task.contentEquals("online")){
        if(AppUtils.isOnlineMode(this)){
          if(hasLocalCards()){
            openWebPage();
          }else {
            new CardLoadTask(this, AppUtils.getCardId(this), true, "normal").execute(new Integer(0));
          }
        }else{
          openMyCards(msg);

        }
      }else if(task.contentEquals("getcards")){
        AppUtils.setCardsReloadRequired(this,false);
        openMyCards(msg);
      }
    }else{
      if(task.contentEquals("loginfacebook")) {
        // Builds "fb:<id>:<token>:<app id>". For example, id "123" and token "abc" give
        // "fb:123:abc:" followed by the app id; a field that was never set appears as "null".
        String socialToken=String.format("%s:%s:%s:%s","fb",facebookId,facebookToken,getString(R.string.app_id));
        // The email is passed only when Facebook returned one. ProfileActivity's result comes back
        // as request 100.
        if(facebookEmail!=null) {
          Intent intent = new Intent(this, ProfileActivity.class);
          intent.putExtra("socialtoken", socialToken);
          intent.putExtra("email", facebookEmail);
          startActivityForResult(intent, 100);
        }else{
          Intent intent = new Intent(this, ProfileActivity.class);
          intent.putExtra("socialtoken", socialToken);
          startActivityForResult(intent, 100);
        }
      }else{
        // A failure without a message falls back to the network-error text.
        if(msg==null){
          msg=getString(R.string.MSG_NETWORK_ERROR);
        }
        AppUtils.showToast(msg,this);
      }
    }
    dismisProgress();
  }

  @Override
  public void onProgressUpdate(Bundle progress) {

  }

  @Override
  public void onAllFinished() {

  }

  @Override
  public void onAttatchAgain() {

  }

  @Override
  public void onCancelled() {

  }

  @Override
  public void onPreExecute() {
    // Dismisses any earlier dialog first, so two task starts do not leave two spinners.
    dismisProgress();
    createProgress();
  }

  @Override
  public void onResume(){
    super.onResume();
    // Checked on every resume, so the upgrade dialog keeps reappearing while the flag is set.
    if(isUpgradeRequired()){
      showUpgradeDialog();
    }
    AppEventsLogger.activateApp(getApplication(),getString(R.string.facebook_adid));
    IntentFilter closeFilter=new IntentFilter();
    closeFilter.addAction("close_welcome");
    closeFilter.addCategory(getString(R.string.account_authority));
    // Any receiver from an earlier resume is unregistered first, so repeated resumes keep only one
    // registered.
    if(closeReceiver!=null){
      unregisterReceiver(closeReceiver);
    }
    closeReceiver=new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Any matching "close_welcome" broadcast closes this screen.
        finish();
      }
    };
    registerReceiver(closeReceiver,closeFilter);
  }

  @Override
  public void onStart(){
    super.onStart();
    // startupHelper is assigned in onCreate, which also starts it; the null check covers an
    // onStart before that assignment.
    if(startupHelper!=null){
      startupHelper.start();
    }
  }


  @Override
  public void onStop() {

    super.onStop();
  }
}
