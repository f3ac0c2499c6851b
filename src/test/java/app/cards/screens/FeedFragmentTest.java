/*
 * Opens CardHomeActivity on the feed tab of card OL46, with the server started inside each test.
 * The feed list has a cover row at position 0, then the posts, plus a footer while more pages
 * remain. A like and a share must reach both the server state and the app's CardProvider, and
 * showing the tab again fetches new posts. likeCount reads the stored like count so a test can
 * wait for the app's own copy to catch up.
 */
package app.cards.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.OnlineCardImageActivity;
import com.synera.cards.client.StandInApp;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.api.Urls;
import stubs.server.StandInServer;

/** The feed tab of an online card's home: the cover, the posts page by page, a like and a share, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedFragmentTest {

    /**
     * Assigned by the test that starts it and checked for null in stopServer.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // Settles pending work while the server still answers, before stopping it.
            StandInApp.settle();
            server.stop();
        }
    }

    private static int likeCount(String feedId) {
        // The LIKE on the id has no wildcard characters, so it matches the whole id.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CardProvider.feedsUri,
                new String[]{"like_count"}, "feed_id like ?", new String[]{feedId}, null)) {
            // Returns -1 while no row is stored yet, so a wait keeps polling instead of failing.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    @Test
    public void feedLoadsThenLikeAndShareReachTheServer() throws Exception {
        server = StandInApp.start();
        StandInApp.signIn("demo@example.com", "demo1234");
        CardHomeActivity home = Robolectric.buildActivity(CardHomeActivity.class,
                new Intent().putExtra("card_id", "OL46").putExtra("tab_id", FeedFragment.TAB_ID)).setup().get();
        RecyclerView list = home.findViewById(R.id.card_list);
        // 1 + 3 means the cover row plus the three seeded posts, with no footer. The extra child
        // check makes sure the first post has been laid out.
        StandInApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 + 3 && list.getChildCount() > 1);
        View post = list.getLayoutManager().findViewByPosition(1);
        assertEquals("Coral Bakery", ((TextView) post.findViewById(R.id.item_feed_title)).getText().toString());
        assertEquals(View.VISIBLE, post.findViewById(R.id.feed_comment_button).getVisibility());

        TextView like = post.findViewById(R.id.feed_like_button);
        // The label reads 1 like at once. The two waits then check the server's liked_by and the
        // provider's like_count, both updated asynchronously.
        like.performClick();
        assertEquals("1 like", like.getText().toString());
        JsonObject f1 = server.state.getAsJsonObject("feeds").getAsJsonArray("OL46").get(0).getAsJsonObject();
        StandInApp.waitFor(() -> f1.getAsJsonArray("liked_by").size() == 1);
        StandInApp.waitFor(() -> likeCount("F46-0001") == 1);

        // Share starts an ACTION_SEND with the post's URL under Urls.BASE_URL, and separately
        // records a share action on the server.
        post.findViewById(R.id.feed_share_button).performClick();
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Urls.BASE_URL + "onlinecard/post/F46-0001", share.getStringExtra(Intent.EXTRA_TEXT));
        StandInApp.waitFor(() -> server.state.getAsJsonArray("actions").size() == 1);
        JsonObject action = server.state.getAsJsonArray("actions").get(0).getAsJsonObject();
        assertEquals("F46-0001", action.get("feed_id").getAsString());
        assertEquals("share", action.get("action").getAsString());
    }

    /** A post of card OL46 as the stand-in keeps it, created at the given time. */
    private static JsonObject post(JsonArray posts, String feedId, long created) {
        // Copies the first post so every field the app reads is present. Only the id and the
        // created time differ.
        JsonObject post = posts.get(0).getAsJsonObject().deepCopy();
        post.addProperty("feed_id", feedId);
        post.addProperty("created", created);
        return post;
    }

    @Test
    public void coverOpensTheCardImageAndTheFeedPagesOnAndFetchesNewPostsWhenShownAgain() throws Exception {
        server = StandInApp.start();
        JsonArray posts = server.state.getAsJsonObject("feeds").getAsJsonArray("OL46");
        posts.get(0).getAsJsonObject().remove("link"); // posts with an image and no link
        // Nine more posts make 12 in all, each created one second before the previous added one.
        // Twelve posts take two pages: ten, then two.
        for (int i = 4; i <= 12; i++) {
            posts.add(post(posts, "F46-00" + i, 1700000000 - i));
        }
        StandInApp.signIn("demo@example.com", "demo1234");
        CardHomeActivity home = Robolectric.buildActivity(CardHomeActivity.class,
                new Intent().putExtra("card_id", "OL46").putExtra("tab_id", FeedFragment.TAB_ID)).setup().get();
        RecyclerView list = home.findViewById(R.id.card_list);
        // 1 + 10 + 1 means the cover, a first page of ten posts and the footer for the page still
        // to come.
        StandInApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 + 10 + 1 && list.getChildCount() > 0);
        View cover = list.getLayoutManager().findViewByPosition(0);
        // Row 0 is the cover, and tapping it opens OnlineCardImageActivity.
        assertEquals(R.id.card_cover, cover.getId());
        cover.performClick();
        assertEquals(OnlineCardImageActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        list.scrollToPosition(11); // the footer asks for the next page, the last (2 posts)
        // After the last page the footer is gone: the cover plus 12 posts.
        StandInApp.waitFor(() -> list.getAdapter().getItemCount() == 1 + 12);

        // A 13th post is added on the server. Switching the pager away from the feed tab and back
        // shows the tab again, which fetches the post: 1 + 13.
        posts.add(post(posts, "F46-0013", 1700009000));
        ViewPager pager = home.findViewById(R.id.home_viewpager);
        int feed = pager.getCurrentItem();
        pager.setCurrentItem(feed == 0 ? 1 : 0);
        pager.setCurrentItem(feed);
        StandInApp.waitFor(() -> list.getAdapter().getItemCount() == 1 + 13);
    }
}
