/*
 * Every step runs in order in one call on the calling thread and uses the settings fragment's
 * context; the progress dialog is shown and cancelled within that same call, and the broadcast
 * comes last.
 */
package app.cards.screens;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.facebook.login.LoginManager;
import com.synera.cards.coral.R;

import app.api.AppUtils;

/**
 * "Yes" of the settings' sign-out question: logs out of Facebook, removes the app's accounts and
 * tells the open screens.
 */
class LogoutConfirmListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;

    LogoutConfirmListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ProgressDialog progress = ProgressDialog.show(fragment.context, "",
                fragment.context.getString(R.string.logout_progress));
        LoginManager.getInstance().logOut();
        AccountManager manager = AccountManager.get(fragment.context);
        Account[] accounts = manager.getAccountsByType(fragment.context.getResources().getString(R.string.account_type));
        for (Account account : accounts) {
            // removeAccount is started without a callback or handler, so the loop and the
            // broadcast do not wait for the removals to finish.
            manager.removeAccount(account, null, null);
        }
        progress.cancel();
        // The open screens' logout receivers take the user back to the welcome screen.
        AppUtils.sendBroadcast(fragment.context, fragment.context.getString(R.string.action_logout));
    }
}
