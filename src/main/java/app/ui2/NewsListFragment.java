/*
 * Lists news items from a NewsRepository and shows a chosen item in one of three ways. With no
 * detail container it starts NewsContentActivity. With a container it shows a NewsDetailFragment
 * in that container, either in a drawer layout or in a fixed two-pane layout. Pull-to-refresh asks
 * the repository for unread items asynchronously, and onResult stops the spinner. The fragment
 * arguments carry an optional caption, set as the activity title on start, and an optional message
 * id to preselect in the two-pane layout.
 */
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

import androidx.core.view.GravityCompat;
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
		// Created on attach so onCreateView, onPrepareOptionsMenu and the menu handlers can use
		// it; the list notification is also cancelled each time the fragment attaches.
		repository = new NewsRepository(context);
		NewsIntentService.cancelNotification(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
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

		listView = swipeRefresh.findViewById(ViewIds.LIST_VIEW);
		// The adapter comes from the repository and is closed in onDestroyView.
		listView.setAdapter(listAdapter = repository.createAdapter(getContext()));
		listView.setOnItemClickListener(this);

		detailContainer = view.findViewById(ViewIds.DETAIL_CONTAINER);
		drawerLayout = view.findViewById(ViewIds.DRAWER_LAYOUT);

		// With a drawer layout, the detail opens as a drawer from the end side with no scrim and
		// 2dp elevation.
		if (drawerLayout != null) {
			drawerLayout.setScrimColor(Color.TRANSPARENT);
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics());
			ViewCompat.setElevation(drawerLayout, px);
		}

		else if (savedInstanceState == null && detailContainer != null && listAdapter.getCount() > 0) {
			BaseBundle args = getArguments();
			NewsItem firstItem = null;
			int position = -1;

			if (args.containsKey("com.torvibex.tcplugins_ntfs_rp.extra.MESSAGE_ID")) {
				int id = args.getInt("com.torvibex.tcplugins_ntfs_rp.extra.MESSAGE_ID");
				// An id not in the list falls back to position 0.
				for (int index = 0; index < listAdapter.getCount(); index++) {
					NewsItem item= repository.getItem(index);
					if (item.getId() == id) {
						position = index;
						firstItem = item;
						break;
					}
				}
			}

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
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so that an onResult arriving after the view is gone skips the refresh spinner.
		swipeRefresh = null;
		listAdapter.close();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == ViewIds.MENU_REFRESH) {
			// Calls markAllRead on the repository; it returns true so the menu event goes no
			// further.
			repository.markAllRead();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem refresh = menu.findItem(ViewIds.MENU_REFRESH);
		// The menu item is enabled only when the repository counts at least one item.
		refresh.setEnabled(repository.countAll() > 0);
	}

	@Override
	public void onRefresh() {
		// The spinner is turned on here because this method also handles refreshes not started by
		// a swipe; onResult turns it off whatever the success value.
		swipeRefresh.setRefreshing(true);
		repository.checkUnreadAsync(getActivity(), this);
	}

	@Override
	public void onResult(boolean success) {
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getArguments() != null) {
			String caption = getArguments().getString("caption");
			if (caption != null) {
				getActivity().setTitle(caption);
			}
		}
	}

	@Override
	public boolean isAvailable() {
		// Returns true when an open drawer was just closed, so the caller knows the event was
		// used.
		return closeDrawerIfOpen();
	}

	@Override
	public void onViewStateRestored(Bundle state) {
		super.onViewStateRestored(state);
		// If a row is still checked after restoration, the drawer is opened again to show its
		// detail.
		if (drawerLayout != null && listView.getCheckedItemPosition() != AdapterView.INVALID_POSITION)
			drawerLayout.openDrawer(GravityCompat.END);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		NewsItem item = repository.getItem(position);
		showNewsItem(item, position);
	}

	private void showNewsItem(NewsItem item, int position) {
		// Without a detail container the item opens in NewsContentActivity with its id and title.
		if (detailContainer == null) {
			startActivity(NewsContentActivity.createIntent(getContext(), item.getId(), item.getTitle()));
		} else {
			// While the drawer is open, a tap only closes it and clears the selection. Otherwise
			// the detail fragment is replaced and the tapped row is checked.
			if (!closeDrawerIfOpen()) {
				getChildFragmentManager().beginTransaction()
						.replace(ViewIds.DETAIL_CONTAINER, NewsDetailFragment.newInstance(item.getId()))
						.commit();
				listView.setItemChecked(position, true);
				closeDrawer();
			}
		}
	}

	private boolean closeDrawerIfOpen() {
		if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.END)) {
			drawerLayout.closeDrawer(GravityCompat.END);
			// Clears the current selection along with closeDrawer(GravityCompat.END).
			listView.setItemChecked(listView.getCheckedItemPosition(), false);
			return true;
		}
		return false;
	}

	private void closeDrawer() {
		if (drawerLayout != null) {
			drawerLayout.openDrawer(GravityCompat.END);
		}
	}

	/**
	 * The caption is read back in onStart and set as the activity title.
	 */
	public static NewsListFragment createWithCaption(String caption) {
		NewsListFragment fragment = new NewsListFragment();
		Bundle args = new Bundle();
		args.putString("caption", caption);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Adds the message id that onCreateView uses to preselect an item in the two-pane layout.
	 */
	public static NewsListFragment createWithCaptionAndId(String caption, int messageId) {
		NewsListFragment fragment = new NewsListFragment();
		Bundle args = new Bundle();
		args.putString("caption", caption);
		args.putInt("com.torvibex.tcplugins_ntfs_rp.extra.MESSAGE_ID", messageId);
		fragment.setArguments(args);
		return fragment;
	}
}
