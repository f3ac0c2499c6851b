/*
 * Logs a Firebase Analytics screen_view event each time any subclass fragment resumes, naming the
 * screen after the runtime class. The instance is fetched in onAttach, and onResume skips logging
 * while it is still null.
 */
package app.cards.screens;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

public class BaseFragment extends Fragment {
    private FirebaseAnalytics analytics = null;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (analytics != null) {
            Bundle params = new Bundle();
            params.putString(
                    FirebaseAnalytics.Param.SCREEN_NAME, getClass().getSimpleName());
            analytics.logEvent(
                    FirebaseAnalytics.Event.SCREEN_VIEW, params);
        }
    }
}
