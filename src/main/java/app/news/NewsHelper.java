/*
 * Static entry points for the news feature: toggling the push subscription, choosing the
 * screen-dependent news fragment, and creating the unread counter loader.
 */
package app.news;

import android.content.Context;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;

import app.loader.ValueLoader;
import app.main.NewsLoader;
import app.ui2.NewsDetailFragment;
import app.ui2.NewsListFragment;
import app.util.AppUtils;

import com.torvibex.tcplugins_ntfs_rp.StringIds;
import com.torvibex.tcplugins_ntfs_rp.news.NewsIntentService;

public class NewsHelper {

    /**
     * Always true; there is no setting behind it.
     */
    public static boolean isNewsEnabled() {
        return true;
    }

    public static void setServiceEnabled(Context context, boolean enabled) {
        if (enabled) {
            NewsIntentService.subscribe(context);
        } else {
            NewsIntentService.unsubscribe(context);
        }
    }

    /**
     * On large screens, returns the captioned list with newsId preselected; otherwise it returns
     * the detail fragment for that id alone.
     */
    public static Fragment createNewsFragment(Resources resources, int newsId) {
        if (AppUtils.isLargeScreen(resources)) {
            String title = resources.getString(StringIds.news_caption);
            return NewsListFragment.createWithCaptionAndId(title, newsId);
        } else {
            return NewsDetailFragment.newInstance(newsId);
        }
    }

    /**
     * Returns the list fragment titled with the given caption.
     */
    public static Fragment createListFragment(String title) {
        return NewsListFragment.createWithCaption(title);
    }

    public static ValueLoader<Integer> createCounter(Context context) {
        return new NewsLoader(context);
    }
}
