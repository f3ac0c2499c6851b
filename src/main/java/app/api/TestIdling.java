/*
 * Creates a CountingIdlingResource named GLOBAL_TASK once, when the class loads.
 */
package app.api;

import androidx.test.espresso.idling.CountingIdlingResource;

public class TestIdling {
    public final static int INITIAL_VALUE = 0;

    static {
        new CountingIdlingResource("GLOBAL_TASK");
    }
}
