/*
 * Feeds a RecyclerView with the rows of the purchase screen. buildItemList orders the data as full
 * pack, a null separator, unpurchased items, then purchased ones, and getItemCount adds one
 * trailing action row; getItemViewType maps each position to a type 0 to 4 that onCreateViewHolder
 * turns into a holder. Holders are inner classes that read the adapter's shared state (items,
 * ownedItems, trialInfo, listener, host, action) at bind time, so updateItems and setTrialInfo
 * replace that state and rebind everything. Price button clicks come back to the adapter's
 * onClick, which either reports the tagged Purchase2 to the host or shows the billing error.
 */
package app.ui2;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.ProductType;
import app.billing.Purchase2;
import app.billing.PurchaseCallback;
import app.billing.PurchaseState;
import app.billing.SkuDetails2;
import consent.BillingError;
import consent.BillingNoError;
import consent.UnsupportedBillingException;
import freemium.FreemiumPolicy;
import trial2.TrialRegistry;
import trial2.VolumeTrialItem;
import app.util.AppUtils;
import app.util.DeviceUtils;
import app.util.VolumeTypeNames;
import volume.VolumeInfo.VolumeType;

import com.torvibex.tcplugins_ntfs_rp.ColorIds;
import com.torvibex.tcplugins_ntfs_rp.LayoutIds;
import com.torvibex.tcplugins_ntfs_rp.PluginLog;
import com.torvibex.tcplugins_ntfs_rp.StringIds;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;

import java.util.ArrayList;
import java.util.List;

public class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.BaseHolder> implements OnClickListener {
	/**
	 * Cached largest included-type count over all ProductType values, shared by every adapter; -1
	 * means not yet computed.
	 */
	static int maxTypeCount = -1;

	/**
	 * Reported when the first row's price button or the last row's action button gains focus.
	 */
	public interface PositionListener {
		void onPositionSelected(int positionisFocusable);
	}

	// trial items shown by the trial info rows
	private SparseArray<List<VolumeTrialItem>>	trialInfo	= new SparseArray<List<VolumeTrialItem>>();

	// all items to list
	private List<Purchase2>						items;
	// owned purchase items
	private List<Purchase2>						ownedItems;
	/**
	 * Receives purchase requests; ActionHolder and the error path also treat it as a
	 * PurchaseFragment.
	 */
	private final PurchaseCallback				host;
	private PositionListener					listener;
	/**
	 * When null or of a type other than BillingNoError or UnsupportedBillingException, price
	 * clicks start a purchase; otherwise a click shows this object instead.
	 */
	private BillingError						action;

	/**
	 * Used as-is for the separator row, whose bindPosition does nothing.
	 */
	protected static class BaseHolder extends RecyclerView.ViewHolder {
		BaseHolder(View itemView) {
			super(itemView);
		}

		protected void bindPosition(int position) {
			// nothing
		}
	}

	private class PriceHolder extends BaseHolder {
		protected TextView[]	labels;

		PriceHolder(View itemView) {
			this(itemView, 1);
		}

		/**
		 * Inflates labelsLength label views into labels_container; labels[0] shows the item's own
		 * product type.
		 */
		protected PriceHolder(View itemView, int labelsLength) {
			super(itemView);
			ViewGroup vg = itemView.findViewById(ViewIds.labels_container);
			labels = new TextView[labelsLength];

			for (int i = 0; i < labels.length; i++) {
				labels[i] = (TextView) LayoutInflater.from(itemView.getContext()).inflate(LayoutIds.item_type_label, null);
				vg.addView(labels[i]);
			}
		}

		@Override
		protected void bindPosition(int position) {
			// Null for the separator and for out-of-range positions, in which case nothing is
			// bound.
			Purchase2 item = getItem(position);

			if (item != null) {
				bind(item);
			}
		}

		protected void bindType(Purchase2 item) {
			ProductType type = item.getType();
			int textColor = type.getColor();
			// The label background is the text color with a lower alpha, 48 on large screens and
			// 96 otherwise.
			int alpha = DeviceUtils.isLargeScreen(itemView.getContext()) ? 48 : 96;

			labels[0].setText(type.getLabel());
			labels[0].setTextColor(textColor);
			labels[0].setBackgroundColor(AppUtils.withAlpha(alpha, textColor));
		}

		protected void bind(Purchase2 item) {
			bindType(item);
		}
	}

	/**
	 * Adds the price button, whose clicks go to the adapter's onClick.
	 */
	class ItemHolder extends PriceHolder {
		protected Button	button;

		ItemHolder(View itemView) {
			this(itemView, 1);
		}

		protected ItemHolder(View itemView, int labelsLength) {
			super(itemView, labelsLength);

			this.button = itemView.findViewById(ViewIds.button_price);
			this.button.setOnClickListener(ItemsAdapter.this);
		}

		public static void handleFocus(ItemHolder itemHolder, int position, View view, boolean hasFocus) {
			itemHolder.onFocusAction(position, view, hasFocus);
		}

		private void onFocusAction(int position, View view, boolean hasFocus) {
			// Only position 0, the first row, is reported to the listener.
			if (hasFocus && position == 0 && listener != null) {
				listener.onPositionSelected(position);
			}
		}

		/**
		 * Sets data and listeners for the current item.
		 */
		@Override
		protected void bindPosition(int position) {
			// Prepare button
			button.setTag(getItem(position));
			// The tag is set first so a click can hand the Purchase2 to the host; a new focus
			// listener is made on each bind because recycled holders move between positions.
			button.setOnFocusChangeListener(new ItemFocusListener(this, position));

			super.bindPosition(position);
		}

		@Override
		protected void bind(Purchase2 item) {
			super.bind(item);

			Context context = button.getContext();
			if (context != null) {
				// The price text comes from the item's SkuDetails via AppUtils, with a fallback
				// resource.
				button.setText(AppUtils.getFormattedString(context.getResources(), item.getSkuDetails(), StringIds.item_price_format, StringIds.item_price_fallback));
			}
		}
	}

	/**
	 * Row for a leaf item that is not owned; below the price it shows the trial schedule, a
	 * freemium volume hint, or nothing.
	 */
	private class TrialInfoHolder extends ItemHolder {
		private final TextView	titleView;
		private final TextView	subtitleView;

		TrialInfoHolder(View itemView) {
			super(itemView);

			titleView = itemView.findViewById(ViewIds.text_trial_title);
			subtitleView = itemView.findViewById(ViewIds.text_trial_subtitle);
		}

		/**
		 * Expired wins over everything; an active trial with under 4 hours left (14,400,000 ms)
		 * gets the ending color, e.g. 3 hours = 10,800,000 ms.
		 */
		private int pickTextColor(Context context, boolean isActive, boolean isExpired, long remainingTime) {
			if (isExpired) {
				return ContextCompat.getColor(context, ColorIds.trial_expired);
			} else if (isActive && remainingTime < 4 * 3600 * 1000) {
				// if < 4 hours
				return ContextCompat.getColor(context, ColorIds.trial_ending);
			} else {
				return ContextCompat.getColor(context, ColorIds.trial_active);
			}
		}

		private void hideViews() {
			titleView.setVisibility(View.GONE);
			subtitleView.setVisibility(View.GONE);
		}

		private void showVolumeName(VolumeType entry) {
			titleView.setVisibility(View.GONE);

			Context context = subtitleView.getContext();
			subtitleView.setVisibility(View.VISIBLE);
			// "###" in the hint is replaced by the enum constant name, then every "VOLUME_" is
			// removed, so a constant named VOLUME_ABC appears as ABC.
			subtitleView.setText(context.getResources().getString(StringIds.freemium_volume_hint).replace("###", entry.name()).replace("VOLUME_", ""));
		}

		private void showTrialText(String schedule, boolean isActive, boolean isExpired, long remainingTime) {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(schedule);
			titleView.setTextColor(pickTextColor(titleView.getContext(), isActive, isExpired, remainingTime));
			subtitleView.setVisibility(View.GONE);
		}

		@Override
		protected void bind(Purchase2 item) {
			super.bind(item);

			// Without trial data the title and subtitle keep whatever visibility the layout or a
			// previous bind left them.
			if (trialInfo.size() == 0) {
				PluginLog.logDebug("Skip tooltip calculation while trial info not provided");
				return;
			}

			ArrayList<VolumeTrialItem> entries = new ArrayList<>();
			// The start values are the identities for the OR and AND below, so with no matching
			// entry isActive stays false and isExpired stays true.
			boolean isActive = false;
			boolean isExpired = true;
			long remainingTime = 0;

			for (int i = 0; i < trialInfo.size(); i++) {
				List<VolumeTrialItem> faEntries = trialInfo.valueAt(i);

				if (faEntries != null) {
					for (VolumeTrialItem entry : faEntries) {
						for (VolumeType entryType : VolumeTypeNames.getVolumeTypes(item.getType())) {
							if (entry != null && entry.getVolumeType().equals(entryType)) {
								// Entries whose volume fails TrialRegistry.isAllowedVolume are
								// only logged, not counted.
								if (TrialRegistry.isAllowedVolume(entry)) {
									PluginLog.logDebug("Detect trial info about " + entryType + "(" + entry.getType() + ") "
									        + "purchase item" + "(active:" + entry.isActive() + ",expired:" + entry.isExpired() + ")");

									entries.add(entry);
									// remainingTime ends as the largest remaining time among
									// active entries; inactive entries never raise it.
									if (entry.isActive() && remainingTime < entry.getRemainingTime()) {
										remainingTime = entry.getRemainingTime();
									}

									isActive = isActive || entry.isActive();
									isExpired = isExpired && entry.isExpired();
								} else {
									PluginLog.logDebug(entryType + " for purchase item is unavailable" + "(" + entry.getType() + ")");
								}
							}
						}
					}
				}
			}

			String schedule = AppUtils.getScheduleSummary(entries, titleView.getResources());

			// Each pass sets both views, so the last volume type in the list decides what is
			// finally shown.
			for (VolumeType entryType : VolumeTypeNames.getVolumeTypes(item.getType())) {
				PluginLog.logDebug("Final trial value for " + entryType + " (active:" + isActive + ",expired:" + isExpired + ",time:"
				        + remainingTime + ")");
				// Freemium volumes show the schedule only while a trial is active, otherwise the
				// volume hint.
				if (FreemiumPolicy.isFreemiumVolume(entryType)) {
					if (isActive) {
						showTrialText(schedule, isActive, isExpired, remainingTime);
					} else {
						showVolumeName(entryType);
					}
				} else if (isExpired || isActive) {
					if (!entries.isEmpty()) {
						showTrialText(schedule, isActive, isExpired, remainingTime);
					} else {
						hideViews();
					}
				} else {
					hideViews();
				}
			}
		}
	}

	/**
	 * Row for an owned leaf item; shows a purchase status string.
	 */
	private class TrialStatusHolder extends PriceHolder {
		private final TextView	statusView;

		public TrialStatusHolder(View itemView) {
			super(itemView);

			statusView = itemView.findViewById(ViewIds.text_status);
		}

		@Override
		protected void bind(Purchase2 item) {
			super.bind(item);

			boolean isFreemium = false;
			if (item != null) {
				isFreemium = item.getPurchaseState() == PurchaseState.FREE;
			}
			boolean isFull = false;

			// A FREE item counts as fully purchased when any owned non-leaf item has an allowed
			// purchase state.
			if (isFreemium && ownedItems != null) {
				for (Purchase2 owned : ownedItems) {
					if (!owned.getType().isLeaf()) {
						if (owned.getPurchaseState().isAllowed()) {
							isFull = true;
							break;
						}
					}
				}
			}

			// Only a FREE item with no such owned pack shows status_free; every other case shows
			// status_purchased.
			statusView.setText(isFull ? StringIds.status_purchased : (isFreemium ? StringIds.status_free : StringIds.status_purchased));
		}
	}

	/**
	 * Row for a non-leaf item, with one label per included type and a discount badge.
	 */
	private class FirstItemHolder extends ItemHolder {
		private final TextView	discountView;

		FirstItemHolder(View itemView) {
			// One extra label because labels[0] is the description and the labels after it show
			// included types, sized for the largest bundle.
			super(itemView, getMaxTypeCount() + 1);

			labels[0].setMaxHeight(0);
			discountView = itemView.findViewById(ViewIds.text_discount);
		}

		/**
		 * Compares the bundle price with the sum of its included items' prices; e.g. pack 10 and
		 * items 6 + 8 = 14 give (int)(100 - 71.43) = 28. Returns -1 when the pack has no price,
		 * the sum is not larger, or an included item lacks SkuDetails.
		 */
		private int computeDiscount(Purchase2 item) {
			double priceOnePack = 0;
			double priceSeparate = 0;

			SkuDetails2 skuDetails = item.getSkuDetails();
			if (skuDetails != null) {
				priceOnePack = skuDetails.price;

				for (Purchase2 purchase : items) {
					if (purchase != null && item.getType().includesType(purchase.getType())) {
						SkuDetails2 skuDetails2 = purchase.getSkuDetails();

						if (skuDetails2 == null) { //if sub-item does't have price, reset discount
							priceSeparate = 0;
							break;
						}

						priceSeparate += skuDetails2.price;
					}
				}
			}

			return priceSeparate > priceOnePack && priceOnePack > 0 ? (int) (100 - (100 * priceOnePack / priceSeparate)) : -1;
		}

		@Override
		protected void bindType(Purchase2 item) {
			int count = 0;

			for (int i = 1; i < labels.length; i++) { //skip first label (description)
				// Label i shows included type i - 1; a null type means the bundle has fewer types,
				// so that label is hidden.
				ProductType type = item.getType().getIncludedType(i - 1);

				if (type != null) {
					int textColor = type.getColor();
					int alpha = DeviceUtils.isLargeScreen(itemView.getContext()) ? 48 : 96;

					labels[i].setVisibility(View.VISIBLE);
					labels[i].setText(type.getLabel());
					labels[i].setTextColor(textColor);
					labels[i].setBackgroundColor(AppUtils.withAlpha(alpha, textColor));
					count++;
				} else {
					labels[i].setVisibility(View.GONE);
				}
			}

			//hide first label if odd number of elements is shown
			labels[0].setVisibility(count % 2 != 0 ? View.GONE : View.VISIBLE);
		}

		@Override
		protected void bind(Purchase2 item) {
			super.bind(item);

			int discount = FirstItemHolder.this.computeDiscount(item);
			Context context = discountView.getContext();

			// Only 1 to 99 percent is shown; -1, 0 and 100 hide the badge.
			if (discount > 0 && discount < 100 && context != null) {
				discountView.setVisibility(View.VISIBLE);
				discountView.setText(context.getString(StringIds.discount_format, discount));
			} else {
				discountView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Trailing row after all items; its button restores purchases.
	 */
	class ActionHolder extends BaseHolder {
		private final Button	actionButton;

		ActionHolder(View itemView) {
			super(itemView);
			this.actionButton = itemView.findViewById(ViewIds.button_action);
		}

		@Override
		protected void bindPosition(int position) {
			// New listeners are made on each bind so the focus listener carries the current
			// position.
			actionButton.setOnClickListener(new ActionClickListener(this));
			actionButton.setOnFocusChangeListener(new FocusChangeListener(this, position));
		}

		public static void handleClick(ActionHolder actionHolder, View view) {
			actionHolder.onActionClick(view);
		}

		private void onActionClick(View v) {
			if (host != null) {
				// Any other host makes the click do nothing.
				if (host instanceof PurchaseFragment) {
					((PurchaseFragment) host).restorePurchases();
				}
			}
		}

		public static void handleFocus(ActionHolder actionHolder, int position, View view, boolean hasFocus) {
			actionHolder.onFocusAction(position, view, hasFocus);
		}

		private void onFocusAction(int position, View view, boolean isFocusable) {
			// getItemCount() - 1 equals items.size(), which is the action row's position.
			if (isFocusable && position == getItemCount() - 1 && listener != null) {
				listener.onPositionSelected(position);
			}
		}
	}

	ItemsAdapter(PurchaseCallback host, Purchase2 fullPack, List<Purchase2> items, List<Purchase2> ownedItems, BillingError action) {
		super();

		this.host = host;
		this.items = buildItemList(fullPack, items);
		this.ownedItems = ownedItems;
		this.action = action;
	}

	/**
	 * True when action is null or of any type other than BillingNoError and
	 * UnsupportedBillingException.
	 */
	private boolean isDefaultAction() {
		return (action == null) || (!(action instanceof BillingNoError || action instanceof UnsupportedBillingException));
	}

	/**
	 * Example: pack P and items [A purchased, B, null, C] give [B, C, A], then [P, B, C, A], then
	 * [P, null, B, C, A]. Null items are dropped, and any state other than PURCHASED counts as not
	 * purchased.
	 */
	private static List<Purchase2> buildItemList(Purchase2 fullPack, List<Purchase2> items) {

		List<Purchase2> result = null;

		boolean hasItems = false;

		if (items != null) {
			int size = items.size();

			result = new ArrayList<>(size + 1);
			List<Purchase2> freeStates = new ArrayList<>(size);
			List<Purchase2> allowedStates = new ArrayList<>(size);

			for (int i = 0; i < size; i++) {
				Purchase2 item = items.get(i);
				if (item != null) {
					// items not purchased come first, purchased ones after them
					if (!item.getPurchaseState().equals(PurchaseState.PURCHASED)) {
						freeStates.add(item);
					} else {
						allowedStates.add(item);
					}
				}
			}
			result.addAll(freeStates);
			result.addAll(allowedStates);

			hasItems = !result.isEmpty();
		}

		boolean hasPack = false;

		if (fullPack != null) {
			// With items null but a pack given, the result is just [P]; if both are null, the
			// result stays null.
			if (result == null) {
				result = new ArrayList<>(1);
			}

			result.add(0, fullPack);
			hasPack = true;
		}

		//add item between FullPack and other purchases
		if (hasPack && hasItems) {
			// The null becomes the separator row, view type 1.
			result.add(1, null);
		}

		return result;
	}

	private static int computeMaxTypeCount() {
		// Computed once on first use; later calls return the cached value.
		if (maxTypeCount < 0) {
			maxTypeCount = 0;

			for (ProductType type : ProductType.values()) {
				int count = type.getIncludedCount();

				if (maxTypeCount < count) {
					maxTypeCount = count;
				}
			}
		}

		return maxTypeCount;
	}

	static int getMaxTypeCount() {
		return computeMaxTypeCount();
	}

	Purchase2 getItem(int position) {
		// Positions outside the list, such as the trailing action row, return null.
		return (position >= 0 && position < items.size()) ? (Purchase2) items.get(position) : null;
	}

	@Override
	public void onBindViewHolder(BaseHolder holder, int position) {
		holder.bindPosition(position);
	}

	@Override
	public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View view = null;
		// Types match getItemViewType: 0 bundle, 1 separator, 2 owned leaf, 3 unowned leaf, 4
		// action; any other value returns null.
		if (viewType == 0) {
			view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_full_pack, parent, false);
			return new FirstItemHolder(view);
		} else if (viewType == 1) {
			view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_separator, parent, false);
			return new BaseHolder(view);
		} else if (viewType == 2) {
			view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_trial_status, parent, false);
			return new TrialStatusHolder(view);
		} else if (viewType == 3) {
			view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_trial_info, parent, false);
			return new TrialInfoHolder(view);
		} else if (viewType == 4) {
			view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_action, parent, false);
			return new ActionHolder(view);
		} else {
			return null;
		}
	}

	public void setListener(PositionListener listener) {
		this.listener = listener;
	}

	void setTrialInfo(SparseArray<List<VolumeTrialItem>> items) {
		this.trialInfo = items;
		// A full rebind lets every TrialInfoHolder recompute from the new data.
		notifyDataSetChanged();
	}

	void updateItems(Purchase2 fullPack, List<Purchase2> items, List<Purchase2> ownedItems, BillingError action) {
		// Rebuilds the ordered list, so positions can shift.
		this.items = buildItemList(fullPack, items);
		this.ownedItems = ownedItems;
		this.action = action;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// One extra position for the trailing action row.
		return items.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == items.size()) {
			return 4;
		} else {
			Purchase2 item = getItem(position);

			//if item is not null
			if (item != null) {
				if (!item.getType().isLeaf()) {
					//if item can be splitted
					return 0;
				} else if (VolumeTypeNames.isOwned(ownedItems, item)) {
					//if item if leaf and owned
					return 2;
				} else {
					//if item if leaf and not owned
					return 3;
				}
			} else {
				//if item is null
				return 1;
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (isDefaultAction()) {
			// Only price buttons carry a Purchase2 tag, set in ItemHolder.bindPosition.
			Object tag = v.getTag();

			if (tag instanceof Purchase2) {
				if (host != null) {
					host.onPurchaseFound((Purchase2) tag);
				}
			}
		} else {
			if (action != null) {
				// The error is shown with the host's activity.
				action.show(((PurchaseFragment) host).getActivity());
			}
		}
	}
}
