/*
 * Builds the settings screen from R.xml.prefs in onCreate rather than in onCreatePreferences. With
 * a stored account, the referer entry shows the zero-padded account id and links to MyqrActivity,
 * and logout asks for confirmation, handing the yes button to LogoutConfirmListener. The about
 * entry opens AboutActivity whether or not there is an account.
 */
package app.cards.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import app.api.AccountStore;
import app.api.AppUtils;

import com.synera.cards.client.AboutActivity;
import com.synera.cards.client.MyqrActivity;
import com.synera.cards.coral.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    public static final int NONE = 0;

    /**
     * Set from getActivity in onCreate and used for the dialog and both intents.
     */
    Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        addPreferencesFromResource(R.xml.prefs);

        PreferenceGroup screen = getPreferenceScreen();
        Preference logoutPreference = screen.findPreference("logout");
        Preference aboutPreference = screen.findPreference("about");
        Preference refererPreference = screen.findPreference("referer");
        String[] account = AccountStore.getAccount(getActivity());
        // Without an account, the logout entry gets no click listener and the referer entry keeps
        // the summary from the resource.
        if (account != null && account.length > 0) {
            // account[0] must be a decimal integer string, or parseInt throws. It is zero-padded to
            // eight digits, e.g. 1234 becomes "00001234".
            refererPreference.setSummary(String.format("%08d", Integer.parseInt(account[0])));
            refererPreference.setIntent(new Intent(context, MyqrActivity.class)); // the referral QR of the same id
            logoutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(context)
                            .setMessage(AppUtils.getLocalizedString(context, R.string.confirm_signing_out))
                            .setPositiveButton(AppUtils.getLocalizedString(context, R.string.yes), new LogoutConfirmListener(SettingsFragment.this))
                            .setNegativeButton(AppUtils.getLocalizedString(context, R.string.no), null)
                            .show();
                    // Returning false reports the click as not handled by this listener.
                    return false;
                }

            });
        }

        aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(context, AboutActivity.class);
                context.startActivity(intent);
                return false;
            }
        });
    }

    /**
     * super.onCreate calls this method. It adds nothing because onCreate loads R.xml.prefs itself.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
