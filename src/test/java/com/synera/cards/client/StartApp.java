/*
 * Starts the StandInServer through StandInApp and launches WelcomeActivity under Robolectric. Once
 * the sign-in button is wired, it prints the screen's class name and every visible, non-empty text
 * in its view tree, depth first. Then it stops the server.
 */
package com.synera.cards.client;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synera.cards.coral.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

/**
 * The app's start (README): the stand-in server, then the Application and the launcher under
 * Robolectric, printing what the screen shows. Left out of the test run (pom.xml); run it with
 * {@code mvn -B test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInApp.start();
        System.out.println("stand-in server at " + server.baseUrl());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Waits until the sign-in button has a click listener, so the print shows the screen after
        // its opening work has wired the buttons.
        StandInApp.waitFor(() -> shadowOf((View) welcome.findViewById(R.id.welcome_button_signin)).getOnClickListener() != null);
        System.out.println("screen: " + welcome.getClass().getSimpleName());
        print(welcome.getWindow().getDecorView());
        server.stop();
    }

    /**
     * A view that is not shown is skipped along with its whole subtree. A TextView prints its
     * class and text only when the text is not empty; buttons are included, as they extend
     * TextView. A ViewGroup's children follow in index order.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
