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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import org.robolectric.RuntimeEnvironment;

import app.news.NewsHelper;
import app.news.NewsRepository;
import app.loader.ValueLoader;

import com.torvibex.tcplugins_ntfs_rp.NewsContentActivity;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;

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

/** N1: the News screen as the drawer shows it, over the stand-in news server. */
@RunWith(RobolectricTestRunner.class)
public class NewsScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private NewsServer server;

    @Before
    public void startServer() throws Exception {
        server = NewsServer.start();
    }

    @After
    public void stopServer() {
        ShadowJobIntentService.idle();
        server.close();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Fragment showNewsScreen(FragmentActivity activity) {
        // what RootActivity does for the drawer's News item
        Fragment fragment = NewsHelper.createDetailFragment("News");
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static void swipeToRefresh(Fragment fragment) throws InterruptedException {
        SwipeRefreshLayout swipe = fragment.getView().findViewById(ViewIds.SWIPE_REFRESH);
        ((SwipeRefreshLayout.OnRefreshListener) fragment).onRefresh();
        assertTrue(swipe.isRefreshing());
        waitFor(() -> !swipe.isRefreshing());
    }

    private static String rowText(ListView list, int position, int viewId) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    @Test
    public void fetchesListsNewestFirstAndOpensAnItem() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = showNewsScreen(activity);
        ListView list = fragment.getView().findViewById(ViewIds.LIST_VIEW);
        assertEquals(0, list.getCount());
        assertEquals("News", activity.getTitle().toString());

        swipeToRefresh(fragment);

        // the items of this app's catalog from the last week, newest first
        assertEquals(2, list.getCount());
        assertEquals("New version available", rowText(list, 0, ViewIds.news_title));
        assertEquals("exFAT support improved", rowText(list, 1, ViewIds.news_title));
        String yesterday = DateFormat.getDateFormat(context).format(new Date(System.currentTimeMillis() - 86400000L));
        assertEquals(yesterday, rowText(list, 0, ViewIds.news_date));
        assertEquals(2, new NewsRepository(context).countUnread());

        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsContentActivity.class.getName(), open.getComponent().getClassName());

        NewsContentActivity content = Robolectric.buildActivity(NewsContentActivity.class, open).setup().get();
        assertEquals("New version available", content.getSupportActionBar().getTitle().toString());
        WebView web = (WebView) ((ViewGroup) content.findViewById(ViewIds.messageContainer)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Version 5.0.0.3 is out."));
        assertEquals(1, new NewsRepository(context).countUnread());
        assertEquals(2, new NewsRepository(context).countAll());
    }

    @Test
    public void withNoConnectionKeepsWhatItHas() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = showNewsScreen(activity);
        swipeToRefresh(fragment);
        ListView list = fragment.getView().findViewById(ViewIds.LIST_VIEW);
        assertEquals(2, list.getCount());

        server.close();
        swipeToRefresh(fragment);

        assertEquals(2, list.getCount());
        assertEquals("New version available", rowText(list, 0, ViewIds.news_title));
    }

    @Test
    public void drawerCountIsTheUnreadNewsOfASubscriber() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("news_subscription_2018_07", true).commit();
        ValueLoader<Integer> counter = NewsHelper.createCounter(context);
        List<Integer> counts = new ArrayList<>();
        counter.registerListener(0, (loader, count) -> counts.add(count));
        counter.startLoading();
        waitFor(() -> !counts.isEmpty());
        assertEquals(Integer.valueOf(2), counts.get(counts.size() - 1));

        new NewsRepository(context).markRead(3);
        waitFor(() -> counts.get(counts.size() - 1) == 1);

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("news_subscription_2018_07", false).commit();
        waitFor(() -> counts.get(counts.size() - 1) == 0);
        counter.reset();
    }
}
