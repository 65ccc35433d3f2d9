/*
 * Shows one news item's HTML body in a WebView, looked up by the message id in the fragment
 * arguments. On creation it loads the item, cancels the matching notification and marks it read,
 * logging an analytics event when the repository reports the change. Clicked links are logged and
 * opened outside the WebView, except on television devices, where they are swallowed.
 */
package app.ui2;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import analytics.Analytics;
import analytics.AnalyticsBuilder;
import app.news.NewsItem;
import app.news.NewsRepository;
import settings.FeatureFlags;
import settings.WebSettingsHelper;
import app.util.AppUtils;
import app.util.DeviceUtils;

import com.torvibex.tcplugins_ntfs_rp.LayoutIds;
import com.torvibex.tcplugins_ntfs_rp.news.NewsIntentService;

public class NewsDetailFragment extends Fragment {

	private NewsItem newsItem;
	private WebView webView;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		Bundle args = getArguments();
		if (args != null) {
			// The same key that newInstance writes; a missing key gives 0.
			int id = args.getInt("com.torvibex.tcplugins_ntfs_rp.extra.MESSAGE_ID");
			NewsRepository repository = new NewsRepository(getContext());
			newsItem = repository.findItem(id);
			NewsIntentService.cancelNotificationIfMatches(getContext(), id);
			// The read event is logged only when markRead returns true, so it depends on the
			// repository's answer rather than on every opening.
			if (repository.markRead(id)) {
				markNewsRead(getContext(), id);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		webView = (WebView) inflater.inflate(LayoutIds.NEWS_DETAIL, container, false);
		// Force dark is applied only when the device supports it and the FORCE_DARK flag is on.
		if (DeviceUtils.supportsForceDark(getContext()) && FeatureFlags.isEnabled("FORCE_DARK")) {
			WebSettingsHelper.applyForceDark(webView.getSettings(), WebSettings.FORCE_DARK_ON);
		}
		// newsItem stays null when there were no arguments or the id was not found, which leaves
		// the WebView empty.
		if (newsItem != null) { loadNews(newsItem); }
		return webView;
	}

	private void loadNews(NewsItem item) {
		// Loads a blank page and clears the cache before the new body is shown.
		webView.loadUrl("about:blank");
		webView.clearCache(true);
		String html = "<html><body style='padding: 16px;'>" + item.getBody() + "</body></html>";
		webView.loadDataWithBaseURL("fake://", html, "text/html", "UTF-8", null);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (TextUtils.equals(url, "fake://")) {
					return false;
				}
				// Returning true for every other URL keeps it out of the WebView. On television
				// the link is neither tracked nor opened.
				if (!AppUtils.isTelevision(getContext())) {
					trackLinkClick(getContext(), newsItem.getId(), url);
					AppUtils.openUrl(view.getContext(), url);
				}
				return true;
			}
		});
	}

	/**
	 * AnalyticsBuilder may return null, and then nothing is tracked.
	 */
	private static void markNewsRead(Context context, int newsItemId) {
		Analytics analytics = new AnalyticsBuilder()
				.build(context);
		if (analytics != null) {
			Bundle extras = new Bundle();
			extras.putInt("ARG_NEWS_ITEM_ID", newsItemId);
			analytics.track("NEWS_ITEM_IS_READ", extras);
		}
	}

	private static void trackLinkClick(Context context, int newsItemId, String url) {
		Analytics analytics = new AnalyticsBuilder()
				.build(context);
		if (analytics != null) {
			Bundle extras = new Bundle();
			extras.putInt("ARG_NEWS_ITEM_ID", newsItemId);
			extras.putString("ARG_NEWS_ITEM_LINK_URL", url);
			analytics.track("NEWS_ITEM_LINK_IS_CLICKED", extras);
		}
	}

	public static NewsDetailFragment newInstance(int id) {
		NewsDetailFragment fragment = new NewsDetailFragment();
		Bundle args = new Bundle();
		args.putInt("com.torvibex.tcplugins_ntfs_rp.extra.MESSAGE_ID", id);
		fragment.setArguments(args);
		return fragment;
	}
}
