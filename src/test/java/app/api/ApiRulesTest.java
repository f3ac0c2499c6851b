/*
 * Robolectric tests of shared helpers, run against the test application: the date helpers under a
 * fixed default time zone, the startup reading of the debug configuration into Urls and AppUtils,
 * the per-card search history, the locale-change broadcast and TaskFragment's one-at-a-time task
 * queue. Several tests touch process-wide state (the default zone, static URLs, preferences), so
 * each one sets what it needs itself.
 */
package app.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.synera.cards.client.MApplication;
import com.synera.cards.client.StandInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import app.cards.screens.TaskFragment;
import app.task.BundleApiTask;

/** Rules of the shared classes the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {

    /**
     * Cast to MApplication below, so the test application must be one.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Booking days: the weekdays asked for between two dates, each with its own year at the year's end. */
    @Test
    public void bookingDaysKeepTheirWeekdayAndYear() {
        TimeZone zone = TimeZone.getDefault();
        // setDefault is process-wide, so the old zone is put back in finally and later tests are
        // not shifted.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            DateTimeHelper helper = new DateTimeHelper();
            int[] days = helper.parseDays("FRI, MON");
            // Days come back in ascending order, not as written: Monday is 1, Friday 5.
            assertArrayEquals(new int[]{1, 5}, days);
            // Sunday 29 Dec 2024 05:00 to Sunday 5 Jan 2025
            List<DateTimeHelper.DateFields> dates = helper.getDatesBetween(1735430400000L + 5 * 3600000L, 1736035200000L, days);
            assertEquals(2, dates.size());
            assertEquals(Arrays.asList(1, 30, 2024, "Monday"), Arrays.asList(dates.get(0).getDayOfWeek(),
                    dates.get(0).getDayOfMonth(), dates.get(0).getYear(), dates.get(0).getDayName()));
            assertEquals(Arrays.asList(5, 3, 2025), Arrays.asList(dates.get(1).getDayOfWeek(),
                    dates.get(1).getDayOfMonth(), dates.get(1).getYear()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Booking times are read in the device's zone, summer time included; the first hour of a day is hour 0. */
    @Test
    public void bookingTimesInTheDeviceZone() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // 1 Jul 2025 00:30 in New York (04:30 UTC)
            DateTimeHelper.DateFields fields = new DateTimeHelper().toDateFields(1751344200000L);
            assertEquals(Arrays.asList(1, 0, 30), Arrays.asList(fields.getDayOfMonth(), fields.getHour(), fields.getMinute()));
            // The second argument is a length in minutes: 00:30 plus 90 minutes ends at 02:00,
            // with hours written as two digits.
            assertEquals("00:30 - 02:00", new DateTimeHelper().formatTimeRange(1751344200000L, 90));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The app's start takes its server and its mode from the debug configuration. */
    @Test
    public void debugConfigurationSetsTheServerAndTheMode() {
        SharedPreferences config = app.getSharedPreferences(AppUtils.DEBUG_CONFIG, 0);
        config.edit().putString("baseurl", "http://host.example/").putString("loginbaseurl", "http://login.example/app/")
                .putBoolean("shopmode", true).putString("shopid", "46").commit();
        ((MApplication) app).onCreate();
        // The client JSON URL is the base URL plus "clientjson", the host URL is the base without
        // its trailing slash, and the register URL is the login base plus "register".
        assertEquals("http://host.example/clientjson", Urls.CLIENT_JSON_URL);
        assertEquals("http://host.example", Urls.HOST_URL);
        assertEquals("http://login.example/app/register", Urls.REGISTER_URL);
        assertTrue(AppUtils.isRestricted(app));
        // The restricted card id is "OL" followed by the shop id.
        assertEquals("OL46", AppUtils.getRestrictedCardId(app));
        // With the shop id emptied, the app is not in online mode and has no card id.
        config.edit().putString("shopid", "").commit();
        assertFalse(AppUtils.isOnlineMode(app));
        assertNull(AppUtils.getCardId(app));
    }

    @Test
    public void searchHistoryKeepsTheLatestTenOnce() {
        // Eleven searches, then a repeat of bread5: ten are kept, newest first, with the repeat
        // moved to the front rather than listed twice; bread1, the oldest, is dropped, so bread2
        // ends the list.
        for (int i = 1; i <= 11; i++) {
            AppUtils.addSearchHistory(app, "OL46", "bread" + i);
        }
        AppUtils.addSearchHistory(app, "OL46", "bread5");
        List<String> history = AppUtils.getSuggestions(app, "OL46");
        assertEquals(10, history.size());
        assertEquals(Arrays.asList("bread5", "bread11", "bread10"), history.subList(0, 3));
        assertEquals(1, history.stream().filter("bread5"::equals).count());
        assertEquals("bread2", history.get(9));
        // History is kept per card id, so another card sees none of it.
        assertTrue(AppUtils.getSuggestions(app, "OL45").isEmpty());
    }

    @Test
    public void localeChangeKeepsTheLocale() {
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // The broadcast is handled on the main looper, and idle runs it before the preferences are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("en", prefs.getString("oldlocale", null));
        assertTrue(prefs.getBoolean("localechanged", false));
    }

    private static BundleApiTask<Bundle> task(CountDownLatch release) {
        // Each task blocks on its latch and then returns its first argument; if interrupted, it
        // returns null.
        return new BundleApiTask<Bundle>(RuntimeEnvironment.getApplication(), null) {
            @Override
            protected Bundle doInBackground(Bundle... args) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    return null;
                }
                return args[0];
            }
        };
    }

    /** A screen's tasks run one at a time: the next queued one starts when one is cancelled or finishes. */
    @Test
    public void queuedTasksStartAfterACancelAndAfterAFinish() {
        TaskFragment host = new TaskFragment();
        // A latch of 1 that is never counted down blocks until the task is cancelled; a latch of 0
        // lets the task finish at once.
        CountDownLatch never = new CountDownLatch(1);
        CountDownLatch now = new CountDownLatch(0);
        BundleApiTask<Bundle> first = task(never);
        BundleApiTask<Bundle> second = task(now);
        BundleApiTask<Bundle> third = task(now);
        host.startTask(new Bundle(), first);
        host.startTask(new Bundle(), second);
        host.startTask(new Bundle(), third);
        // The second task waits while the first blocks, so only one runs at a time.
        assertEquals(AsyncTask.Status.PENDING, second.getStatus());
        // cancel(true) interrupts the blocked await, which ends the first task and frees the
        // queue.
        first.cancel(true);
        StandInApp.waitFor(() -> second.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(AsyncTask.Status.FINISHED, third.getStatus());
    }
}
