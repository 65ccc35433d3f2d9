/*
 * Runs the News screen and the drawer's unread counter against a NewsServer serving a temporary
 * copy of its default data. Tests append lines to that copy to publish news, or close the server
 * to cut the connection. showNewsScreen marks the user as a subscriber who agreed to receive news,
 * starts the root activity and waits for the News drawer item to appear before opening it. waitFor
 * polls a condition while running the main looper, because loading finishes later and posts its
 * results back.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import org.robolectric.RuntimeEnvironment;

import app.news.NewsHelper;
import app.news.NewsRepository;
import app.loader.ValueLoader;

import com.google.android.material.navigation.NavigationView;
import com.torvibex.tcplugins_ntfs_rp.NewsContentActivity;
import com.torvibex.tcplugins_ntfs_rp.R;
import com.torvibex.tcplugins_ntfs_rp.RootActivity;
import com.torvibex.tcplugins_ntfs_rp.RootScreens;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import newsserver.NewsServer;
import system.ShadowJobIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The News screen opened from the drawer, over the stand-in news server. */
@RunWith(RobolectricTestRunner.class)
public class NewsScreenTest {

    /**
     * The one application context shared by the preferences, the repositories and the counter, so
     * they all see the same stored data.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private NewsServer server;
    private Path newsData;
    private RootActivity activity;

    @Before
    public void startServer() throws Exception {
        // A copy for each test keeps one test's appended news out of the default data and out of
        // other tests.
        newsData = Files.createTempFile("news", ".txt");
        Files.copy(NewsServer.DEFAULT_DATA, newsData, StandardCopyOption.REPLACE_EXISTING);
        server = NewsServer.start(newsData);
    }

    @After
    public void stopServer() {
        // ShadowJobIntentService is idled before the server closes and the file is deleted, so
        // that cleanup comes after any work it runs.
        ShadowJobIntentService.idle();
        server.close();
        newsData.toFile().delete();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms for up to 10 s and idles the main looper after each sleep so posted
        // callbacks run. The assertion fails the test once the deadline passes with the condition
        // still false.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the app of a news subscriber and opens News from the drawer, as the person does. */
    private Fragment showNewsScreen() throws InterruptedException {
        // commit writes both flags at once, before the activity starts, so they are in place when
        // it launches.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("news_subscription_2018_07", true)
                .putBoolean("KEY_AGREEMENT_RECEIVE_NEWS_COLLECTED", true).commit();
        activity = RootScreens.start().get();
        MenuItem news = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.nav_news);
        // The item does not show at once after start, so the test waits for it before opening
        // News.
        waitFor(news::isVisible);
        return RootScreens.open(activity, R.id.nav_news);
    }

    private static void swipeToRefresh(Fragment fragment) throws InterruptedException {
        SwipeRefreshLayout swipe = fragment.getView().findViewById(ViewIds.SWIPE_REFRESH);
        ((SwipeRefreshLayout.OnRefreshListener) fragment).onRefresh();
        assertTrue(swipe.isRefreshing());
        waitFor(() -> !swipe.isRefreshing());
    }

    private static String rowText(ListView list, int position, int viewId) {
        // The adapter builds each row fresh with no recycled view, so rows that are off screen can
        // be read too.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    @Test
    public void fetchesListsNewestFirstAndOpensAnItem() throws Exception {
        Fragment fragment = showNewsScreen();
        assertTrue(fragment instanceof NewsListFragment);
        ListView list = fragment.getView().findViewById(ViewIds.LIST_VIEW);
        assertEquals("News", activity.getTitle().toString());

        // the items of this app's catalog from the last week, newest first
        assertEquals(2, list.getCount());
        assertEquals("New version available", rowText(list, 0, ViewIds.news_title));
        assertEquals("exFAT support improved", rowText(list, 1, ViewIds.news_title));
        // Formats the time 86400000 ms (one day) ago with the device's date format, which the
        // newest default item must show.
        String yesterday = DateFormat.getDateFormat(context).format(new Date(System.currentTimeMillis() - 86400000L));
        assertEquals(yesterday, rowText(list, 0, ViewIds.news_date));
        assertEquals(2, new NewsRepository(context).countUnread());

        // news published since: swipe to fetch again
        Files.write(newsData, "5|0|1156|en|Today's news|<p>Fresh.</p>\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        // The appended line follows the data file's layout. After the refresh it is listed first
        // and raises the unread count from 2 to 3.
        swipeToRefresh(fragment);
        assertEquals(3, list.getCount());
        assertEquals("Today's news", rowText(list, 0, ViewIds.news_title));
        assertEquals(3, new NewsRepository(context).countUnread());

        // Row 1 is now "New version available", pushed down from row 0 by the new item.
        shadowOf(list).performItemClick(1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsContentActivity.class.getName(), open.getComponent().getClassName());

        // Replays the intent the click started into a real NewsContentActivity.
        NewsContentActivity content = Robolectric.buildActivity(NewsContentActivity.class, open).setup().get();
        assertEquals("New version available", content.getSupportActionBar().getTitle().toString());
        // The message is drawn by a WebView, the first child of the message container, and its
        // loaded HTML carries the item's body.
        WebView web = (WebView) ((ViewGroup) content.findViewById(ViewIds.messageContainer)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Version 5.0.0.3 is out."));
        // Opening the item marks it read, so unread drops from 3 to 2 while the total stays 3.
        assertEquals(2, new NewsRepository(context).countUnread());
        assertEquals(3, new NewsRepository(context).countAll());
    }

    @Test
    public void withNoConnectionKeepsWhatItHas() throws Exception {
        Fragment fragment = showNewsScreen();
        // A first refresh makes sure both items are stored before the connection goes away.
        swipeToRefresh(fragment);
        ListView list = fragment.getView().findViewById(ViewIds.LIST_VIEW);
        assertEquals(2, list.getCount());

        // After the server closes, the next fetch fails, yet the list keeps its two items and
        // their order.
        server.close();
        swipeToRefresh(fragment);

        assertEquals(2, list.getCount());
        assertEquals("New version available", rowText(list, 0, ViewIds.news_title));
    }

    @Test
    public void drawerCountIsTheUnreadNewsOfASubscriber() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("news_subscription_2018_07", true).commit();
        // The counter loads outside any screen, and every count it delivers is recorded so the
        // test can watch the latest value.
        ValueLoader<Integer> counter = NewsHelper.createCounter(context);
        List<Integer> counts = new ArrayList<>();
        counter.registerListener(0, (loader, count) -> counts.add(count));
        counter.startLoading();
        waitFor(() -> !counts.isEmpty());
        assertEquals(Integer.valueOf(2), counts.get(counts.size() - 1));

        // Marking item 3 read makes the counter deliver 1 without being started again.
        new NewsRepository(context).markRead(3);
        waitFor(() -> counts.get(counts.size() - 1) == 1);

        // Turning the subscription off brings the count to 0 even though one unread item remains.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("news_subscription_2018_07", false).commit();
        waitFor(() -> counts.get(counts.size() - 1) == 0);
        counter.reset();
    }
}
