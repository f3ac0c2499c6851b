/*
 * Shows or hides DebugActivity's four session field rows together, following the switch it listens
 * to: every change of the switch gives all four the same visibility.
 */
package listeners;

import android.view.View;
import android.widget.CompoundButton;

import com.synera.cards.client.DebugActivity;

/** DebugActivity's "use mock data" switch: shows the session fields (uuid, token, uid, user name) while on. */
public class DebugModeListener implements CompoundButton.OnCheckedChangeListener {
    final DebugActivity activity;

    public DebugModeListener(DebugActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // GONE rather than INVISIBLE, so hidden rows take no space.
        int visibility = checked ? View.VISIBLE : View.GONE;
        activity.uuidLayout.setVisibility(visibility);
        activity.tokenLayout.setVisibility(visibility);
        activity.uidLayout.setVisibility(visibility);
        activity.usernameLayout.setVisibility(visibility);
    }
}
