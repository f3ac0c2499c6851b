/*
 * When Apply is tapped, reads every field of the debug screen and writes the values at once: the
 * hosts and shop settings always, the uuid and account only with mock data switched on. Nothing is
 * applied to the running app; the toast asks for a restart, which the Application needs in order
 * to read the new configuration.
 */
package listeners;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.synera.cards.client.DebugActivity;
import com.synera.cards.coral.R;

import app.api.AppUtils;

/**
 * DebugActivity's Apply: stores the hosts and the shop settings in the debug configuration
 * ("debugconfig"), which the Application resolves its URLs from when it starts. With mock data on,
 * the typed uuid becomes the device's uuid and the typed session (token, uid, user name) is added
 * as the app's account.
 */
public class DebugApplyListener implements View.OnClickListener {
    final DebugActivity activity;

    public DebugApplyListener(DebugActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Context context = activity.getContext();
        // Fields are trimmed, and an empty field is stored as an empty string. commit writes
        // synchronously, so the values are on disk before the toast asks for a restart.
        context.getSharedPreferences(AppUtils.DEBUG_CONFIG, Context.MODE_PRIVATE).edit()
                .putString(AppUtils.KEY_BASE_URL, activity.urlField.getText().toString().trim())
                .putString(AppUtils.KEY_LOGIN_BASE_URL, activity.loginUrlField.getText().toString().trim())
                .putString("clientbaseurl", activity.getHomeUrl().getText().toString().trim())
                .putBoolean(AppUtils.KEY_SHOP_MODE, activity.shopSwitch.isChecked())
                .putString(AppUtils.KEY_SHOP_ID, activity.shopIdField.getText().toString().trim())
                .commit();
        if (activity.mockSwitch.isChecked()) {
            String uuid = activity.uuidField.getText().toString().trim();
            // An empty uuid field leaves the device's stored uuid as it was.
            if (!uuid.isEmpty()) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("uuid", uuid).commit();
            }
            String username = activity.usernameField.getText().toString().trim();
            String token = activity.tokenField.getText().toString().trim();
            // An account needs both a user name and a token; the uid may be empty.
            if (!username.isEmpty() && !token.isEmpty()) {
                Account account = new Account(username, context.getString(R.string.account_type));
                AccountManager manager = AccountManager.get(context);
                // When the account already exists, addAccountExplicitly adds nothing, but the
                // token and uid below are still written to it.
                manager.addAccountExplicitly(account, "", null);
                manager.setUserData(account, "token", token);
                manager.setUserData(account, "uid", activity.uidField.getText().toString().trim());
                // Uses the same keys the authenticator returns from getAuthToken, and is set as
                // the screen's authenticator result.
                Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                result.putString(AccountManager.KEY_AUTHTOKEN, token);
                activity.setAuthenticatorResult(result);
            }
        }
        Toast.makeText(context, "Saved: restart the app to use it", Toast.LENGTH_SHORT).show();
    }
}
