/*
 * Handles the logout dialog button. It shows a progress dialog, ends the Facebook login session,
 * removes every account of the app's account type from AccountManager, and then broadcasts the
 * logout action.
 */
package app.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.facebook.login.LoginManager;
import com.synera.cards.coral.R;

class LogoutClickListener implements DialogInterface.OnClickListener {
    final NavigationDrawer host;

    LogoutClickListener(NavigationDrawer host) {
        this.host = host;
    }

    public void onClick(DialogInterface dialog, int which) {
        try {
            // Errors from showing the progress dialog are swallowed, so the logout steps below
            // still run.
            ProgressDialog.show(this.host.context, "", this.host.context.getString(R.string.logout_progress));
        } catch (Exception ignored) {
        }
        LoginManager.getInstance().logOut();
        AccountManager accountManager = AccountManager.get(this.host.context);
        Account[] accounts = accountManager.getAccountsByType(this.host.context.getResources().getString(R.string.account_type));
        for (int x = 0; x < accounts.length; x++) {
            // The removal requests pass no callback or handler, and their results are not awaited
            // before the broadcast.
            accountManager.removeAccount(accounts[x], null, null);
        }
        // The open screens' logout receivers take the user back to the welcome screen.
        AppUtils.sendBroadcast(this.host.context, this.host.context.getString(R.string.action_logout));
    }
}
