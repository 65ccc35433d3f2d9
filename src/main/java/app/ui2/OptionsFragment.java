/*
 * Shows the options list: a RecyclerView driven by an OptionsAdapter that is either seeded from a
 * static table of option items keyed by id and a static top-level order, or restored from saved
 * state. When a choice inserts a row, the fragment scrolls to it if needed. A report button opens
 * BugReportFragment, except on television devices, where it is hidden and ITEM_5 is left out of
 * the options.
 */
package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.util.AppUtils;
import com.torvibex.tcplugins_ntfs_rp.DrawableIds;
import com.torvibex.tcplugins_ntfs_rp.LayoutIds;
import com.torvibex.tcplugins_ntfs_rp.StringIds;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;

public class OptionsFragment extends Fragment implements View.OnClickListener {
	/**
	 * The caption argument is read in onStart to set the activity title.
	 */
	public static OptionsFragment newInstance(String caption) {
	    OptionsFragment instance = new OptionsFragment();

	    Bundle args = new Bundle();
	    args.putString("caption", caption);
	    instance.setArguments(args);

	    return instance;
	}

	public OptionsFragment() {
		// Created in the constructor, so the adapter exists before onCreate and onCreateView use it.
		adapter = new OptionsAdapter();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null ||
			!savedInstanceState.containsKey("EXTRA_ADAPTER_SETTINGS")) {
			// Removing ITEM_5 edits the shared static table and order, so the removal lasts for
			// every later instance in the process; repeating it changes nothing.
			if (AppUtils.isTelevision(getContext())) {
				itemTable.remove("ITEM_5");
				itemOrder.remove("ITEM_5");
			}

			// The adapter keeps a reference to the static map itself, not a copy.
			adapter.setItems(itemTable, itemOrder);
		} else {
			adapter.restoreState(savedInstanceState.getBundle("EXTRA_ADAPTER_SETTINGS"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(LayoutIds.options_fragment, container, false);

		RecyclerView recyclerView = layout.findViewById(ViewIds.options_list);

		recyclerView.setAdapter(adapter);

		// Set on each view creation, so the listener refers to the current RecyclerView.
		adapter.setOnSelectionListener(new OptionsAdapter.OnSelectionListener() {
			public void onSelected(int position) {
				// Scrolls only when the inserted row's position exceeds the value
				// getChildAdapterPosition gives for the last child view.
				if (position > recyclerView.getChildAdapterPosition(
					recyclerView.getChildAt(
						recyclerView.getChildCount() - 1))) {
					recyclerView.scrollToPosition(position);
				}
			}
		});

		Button reportButton = layout.findViewById(ViewIds.report_button);

		if (AppUtils.isTelevision(getContext())) {
			reportButton.setVisibility(View.GONE);
		} else {
			reportButton.setOnClickListener(this);
		}

		return layout; 
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Uses the key that onCreate checks when restoring.
		outState.putBundle("EXTRA_ADAPTER_SETTINGS", adapter.saveState());
	}

	@Override
	public void onStart() {
		super.onStart();

		if (getArguments() != null) {
			// Runs on every start, so the title is set again each time the fragment returns.
			getActivity().setTitle(getArguments().getString("caption"));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ViewIds.report_button) {
                   	BugReportFragment.show(getParentFragmentManager());
		}
	}

	private OptionsAdapter adapter;

	/**
	 * A TreeMap keeps its keys sorted, but rows appear in itemOrder's order, not the map's.
	 */
	private static final Map<String, OptionsAdapter.OptionSource> itemTable
		= new TreeMap<String, OptionsAdapter.OptionSource>();
	private static final List<String> itemOrder;

	/**
	 * Holds the title and icon resources for both item kinds; a 0 makes the adapter hide that
	 * view.
	 */
	private static abstract class BaseItem implements OptionsAdapter.OptionSource {
		BaseItem(int titleRes, int iconRes) {
			this.titleRes = titleRes;
			this.iconRes = iconRes;
		}

		public int getTitleRes() {
			return titleRes;
		}

		public int getIconRes() {
			return iconRes;
		}

		private int titleRes;
		private int iconRes;
	}

	/**
	 * Always offers two choices, labelled choice_first and choice_second, which lead to child1Id
	 * and child2Id; any other index gives 0 and the empty string.
	 */
	private static class GroupItem extends BaseItem {
		GroupItem(int titleRes, int iconRes, String child1Id,
			String child2Id) {
			super(titleRes, iconRes);

			this.child1Id = child1Id;
			this.child2Id = child2Id;
		}

		public int getChildCount() {
			return 2;
		}

		public int getChildTextRes(int index) {
			return index == 0 ? StringIds.choice_first :
				index == 1 ? StringIds.choice_second : 0;
		}

		public String getChildId(int index) {
			return index == 0 ? child1Id : index == 1 ? child2Id : "";
		}

		private String child1Id;
		private String child2Id;
	}

	/**
	 * Offers no choices, so its row ends a chain and shows no radio buttons.
	 */
	private static class LeafItem extends BaseItem {
		LeafItem(int titleRes, int iconRes) {
			super(titleRes, iconRes);
		}

		public int getChildCount() {
			return 0;
		}

		public int getChildTextRes(int index) {
			return 0;
		}

		public String getChildId(int index) {
			return "";
		}
	}

	static {
		// itemTable's initializer comes before this block, so the map exists when it is filled.
		// Example: the first choice on ITEM_1 adds ITEM_1L1, whose first choice adds the leaf
		// ITEM_1L3 and whose second adds ITEM_1L2; both ITEM_1L2 choices add ITEM_1L3. ITEM_2 is a
		// leaf with an icon, and ITEM_4 lists its right leaf first.
		itemTable.put("ITEM_1", new GroupItem(StringIds.item_1_title, 0, "ITEM_1L1", "ITEM_1R"));
		itemTable.put("ITEM_1L1", new GroupItem(StringIds.item_1l1_title, 0, "ITEM_1L3", "ITEM_1L2"));
		itemTable.put("ITEM_1L2", new GroupItem(StringIds.item_1l2_title, 0, "ITEM_1L3", "ITEM_1L3"));
		itemTable.put("ITEM_1L3", new LeafItem(StringIds.item_1l3_title, 0));
		itemTable.put("ITEM_1R", new LeafItem(StringIds.item_1r_title, 0));
		itemTable.put("ITEM_2", new LeafItem(StringIds.item_2_title, DrawableIds.item_2_icon));
		itemTable.put("ITEM_3", new GroupItem(StringIds.item_3_title, 0, "ITEM_3L", "ITEM_3R"));
		itemTable.put("ITEM_3L", new LeafItem(StringIds.item_3l_title, 0));
		itemTable.put("ITEM_3R", new LeafItem(StringIds.item_3r_title, 0));
		itemTable.put("ITEM_4", new GroupItem(StringIds.item_4_title, 0, "ITEM_4R", "ITEM_4L"));
		itemTable.put("ITEM_4L", new LeafItem(StringIds.item_4l_title, 0));
		itemTable.put("ITEM_4R", new LeafItem(StringIds.item_4r_title, 0));
		itemTable.put("ITEM_5", new LeafItem(StringIds.item_5_title, 0));

		// Only these five keys become top-level rows; every other key appears only when a choice
		// leads to it.
		itemOrder = new ArrayList<String>(5);
		itemOrder.add("ITEM_1");
		itemOrder.add("ITEM_2");
		itemOrder.add("ITEM_3");
		itemOrder.add("ITEM_4");
		itemOrder.add("ITEM_5");
	}
}
