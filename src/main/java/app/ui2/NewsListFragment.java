package app.ui2;

import android.content.Context;
import android.graphics.Color;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.news.NewsAdapter;
import app.news.NewsItem;
import app.news.NewsRepository;
import app.news.ResultListener;

import com.torvibex.tcplugins_ntfs_rp.LayoutIds;
import com.torvibex.tcplugins_ntfs_rp.MenuIds;
import com.torvibex.tcplugins_ntfs_rp.NewsContentActivity;
import com.torvibex.tcplugins_ntfs_rp.ColorIds;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;
import com.torvibex.tcplugins_ntfs_rp.news.NewsIntentService;

/**
 * News list backed by NewsRepository. Items open in the detail container when the layout has one,
 * otherwise in NewsContentActivity.
 */
public class NewsListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ResultListener, AdapterView.OnItemClickListener, Availability {

	private NewsRepository repository;
	private NewsAdapter listAdapter;
	private DrawerLayout drawerLayout;
	private FrameLayout detailContainer;
	private SwipeRefreshLayout swipeRefresh;
	private ListView listView;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The repository is created here because onCreateView and the menu callbacks rely on it.
		repository = new NewsRepository(context);
		NewsIntentService.onNewsListOpened(context);
	}

	@Override
	public void M0(Bundle savedInstanceState) {
		super.M0(savedInstanceState);
		Y1(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutIds.NEWS_LIST, container, false);

		swipeRefresh = view.findViewById(ViewIds.SWIPE_REFRESH);
		swipeRefresh.setColorSchemeResources(
				ColorIds.REFRESH_COLOR_1,
				ColorIds.REFRESH_COLOR_2,
				ColorIds.REFRESH_COLOR_3,
				ColorIds.REFRESH_COLOR_4);
		swipeRefresh.setOnRefreshListener(this);

		listView = (ListView) swipeRefresh.findViewById(ViewIds.LIST_VIEW);
		listView.setAdapter(listAdapter = repository.createAdapter(I()));
		listView.setOnItemClickListener(this);

		detailContainer = (FrameLayout) view.findViewById(ViewIds.DETAIL_CONTAINER);
		drawerLayout = (DrawerLayout) view.findViewById(ViewIds.DRAWER_LAYOUT);

		if (drawerLayout != null) {
			drawerLayout.setScrimColor(Color.TRANSPARENT);
			// 2 dp converted to pixels for the current display density.
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics());
			ViewCompat.w0(drawerLayout, px);
		}

		else if (savedInstanceState == null && detailContainer != null && listAdapter.getCount() > 0) {
			BaseBundle args = G();
			NewsItem firstItem = null;
			int position = -1;

			if (args.containsKey("com.torvibex.tcplugins_ntfs_rp.extra.MESSAGE_ID")) {
				int id = args.getInt("com.torvibex.tcplugins_ntfs_rp.extra.MESSAGE_ID");
				// Only the first countUnread() positions are searched. An id outside them falls
				// back to position 0.
				for (int index = 0; index < repository.countUnread(); index++) {
					NewsItem item= repository.getItem(index);
					if (item.getId() == id) {
						position = index;
						firstItem = item;
						break;
					}
				}
			}

			// Shows the first item when no id was given or it was not found.
			if (position < 0) {
				position = 0;
				firstItem = repository.getItem(0);
			}

			showNewsItem(firstItem, position);
		}

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(MenuIds.NEWS_LIST, menu);
	}

	@Override
	public void T0() {
		super.T0();
		// Nulled so that a late onResult after this point skips the refresh indicator.
		swipeRefresh = null;
		listAdapter.close();
	}

	@Override
	public boolean a1(MenuItem item) {
		if (item.getItemId() == ViewIds.MENU_REFRESH) {
			repository.refresh();
			return true;
		}

		return super.a1(item);
	}

	@Override
	public void e1(Menu menu) {
		MenuItem refresh = menu.findItem(ViewIds.MENU_REFRESH);
		// Refresh is disabled while the repository holds no items.
		refresh.setEnabled(repository.countAll() > 0);
	}

	@Override
	public void onRefresh() {
		// onResult stops the indicator whether or not the check succeeded.
		swipeRefresh.setRefreshing(true);
		repository.checkUnreadAsync(B(), this);
	}

	@Override
	public void onResult(boolean success) {
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(false);
		}
	}

	@Override
	public void j1() {
		super.j1();
		if (G() != null) {
			String caption = G().getString("caption");
			// Only a non-null caption replaces the activity title.
			if (caption != null) {
				B().setTitle(caption);
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		return closeDrawerIfOpen();
	}

	@Override
	public void m1(Bundle state) {
		super.m1(state);
		if (drawerLayout != null && listView.getCheckedItemPosition() != AdapterView.INVALID_POSITION)
			drawerLayout.K(8388613);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		NewsItem item = repository.getItem(position);
		showNewsItem(item, position);
	}

	private void showNewsItem(NewsItem item, int position) {
		if (detailContainer == null) {
			startActivity(NewsContentActivity.createIntent(I(), item.getId(), item.getTitle()));
		} else {
			// When closeDrawerIfOpen returns true, the click does nothing beyond that and no item
			// is shown.
			if (!closeDrawerIfOpen()) {
				H().n()
						.n(ViewIds.DETAIL_CONTAINER, NewsDetailFragment.newInstance(item.getId()))
						.g();
				listView.setItemChecked(position, true);
				closeDrawer();
			}
		}
	}

	private boolean closeDrawerIfOpen() {
		if (drawerLayout != null && drawerLayout.C(8388613)) {
			drawerLayout.d(8388613);
			// Clears the current selection along with d(8388613).
			listView.setItemChecked(listView.getCheckedItemPosition(), false);
			return true;
		}
		return false;
	}

	private void closeDrawer() {
		if (drawerLayout != null) {
			drawerLayout.K(8388613);
		}
	}

	public static NewsListFragment createWithCaption(String caption) {
		NewsListFragment fragment = new NewsListFragment();
		Bundle args = new Bundle();
		args.putString("caption", caption);
		fragment.W1(args);
		return fragment;
	}

	public static NewsListFragment createWithCaptionAndId(String caption, int messageId) {
		NewsListFragment fragment = new NewsListFragment();
		Bundle args = new Bundle();
		args.putString("caption", caption);
		args.putInt("com.torvibex.tcplugins_ntfs_rp.extra.MESSAGE_ID", messageId);
		fragment.W1(args);
		return fragment;
	}
}
