/*
 * Static helpers the card screen tests share: pick drives a popup menu, fragment finds a fragment
 * whose view is up, and started waits for a screen of a given class. They read Robolectric's
 * records of the latest popup and the started activities, so each sees what the screen did since
 * the last read.
 */
package app.cards.screens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.synera.cards.client.StandInApp;

import org.robolectric.RuntimeEnvironment;

/** Test support of the card screens: popup menus, fragments and the screens they open. */
public final class Screens {

    private Screens() {
    }

    /** Taps the button, then the item at the position of the popup menu it opens. */
    public static void pick(View button, int position) {
        button.performClick();
        // The popup must be the latest one recorded, so the button has to open it on the click
        // itself.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // No row view is passed; the menu's listener gets the position and that item's id.
        menu.performItemClick(null, position, menu.getItemIdAtPosition(position));
    }

    /** The activity's fragment of the class whose view is up (and that passes the test), or null. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type, java.util.function.Predicate<T> test) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // A fragment without a view, not yet created or detached, is skipped; the first match
            // in the manager's order wins.
            if (type.isInstance(f) && f.getView() != null && test.test(type.cast(f))) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The next activity the screen started of that class (others started before are passed over). */
    public static Intent started(Activity from, Class<?> target) {
        Intent[] found = new Intent[1];
        StandInApp.waitFor(() -> {
            // Intents are consumed as read, so those of other classes are discarded for good.
            for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
