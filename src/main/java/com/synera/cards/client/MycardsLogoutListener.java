/*
 * Logs the user out after the confirm dialog is clicked. It shows a progress dialog, logs out of
 * Facebook and removes every account of the app's account type. It then closes the progress dialog
 * and broadcasts the logout action.
 */
package com.synera.cards.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.facebook.login.LoginManager;
import app.api.AppUtils;
import com.synera.cards.coral.R;

class MycardsLogoutListener implements DialogInterface.OnClickListener {
  final MycardsActivity activity;
  
  MycardsLogoutListener(MycardsActivity a) {
    activity = a;
  }
  
  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    ProgressDialog dialog = ProgressDialog.show(
        activity.context, "", activity.
            getString(R.string.logout_progress));
    LoginManager.getInstance().logOut();

    AccountManager mgr = AccountManager.get(activity.context);
    // The account type comes from a string resource, so only this app's accounts are found and
    // removed.
    Account[] accts = mgr.getAccountsByType(activity.getResources().
                                                getString(R.string.account_type));
    // Each matching account is removed; with none found the loop does nothing and logout still
    // goes on.
    for (int j = 0; j < accts.length; j++) {
      // No callback or handler is passed, so nothing here waits for the removal result before
      // going on.
      mgr.removeAccount(accts[j], null, null);
    }
    dialog.cancel();
    // The card list's logout receiver takes the user back to the welcome screen.
    AppUtils.sendBroadcast(activity.context, activity.getString(R.string.action_logout));
    
  }
  
} /* End of MycardsLogoutListener class */
