/*
 * Shows option rows, each with a title, an optional icon and one radio button per child choice,
 * and turns choices into chains of rows. Each AdapterEntry names an OptionSource by its key in the
 * items map. Checking a button records the choice, drops the rows chained below that row up to the
 * next top-level row and inserts one row for the chosen child. It then notifies RecyclerView and
 * the selection listener. saveState and restoreState carry the map and rows across recreation.
 */
package app.ui2;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;
import com.torvibex.tcplugins_ntfs_rp.LayoutIds;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;

class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.OptionViewHolder>
    implements RadioGroup.OnCheckedChangeListener {
    /**
     * A title or icon of 0 hides that view. getChildId(i) must return a key of the items map,
     * because the row it names is resolved when it is bound.
     */
    interface OptionSource extends Serializable {
	int getTitleRes();
	int getIconRes();
	int getChildCount();
	int getChildTextRes(int index);
	String getChildId(int index);
    }

    public interface OnSelectionListener {
	void onSelected(int index);
    }

    private Map<String, OptionSource> items = Collections.emptyMap();
    private List<AdapterEntry> entries = Collections.emptyList();
    private OnSelectionListener listener;
    /**
     * True while checkSelected changes the check state itself, so onCheckedChanged does not treat
     * binding as a user choice.
     */
    private boolean suppressChanges = false;

    /**
     * Every key in order must be present in items, else IllegalArgumentException. Each key becomes
     * an unselected top-level row, and a repeated key gives a repeated row.
     */
    private List<AdapterEntry> buildEntries(List<String> order) {
	List<AdapterEntry> ret = new ArrayList<AdapterEntry>(order.size());

	for (String key: order) {
	    if (items.containsKey(key)) {
		ret.add(new AdapterEntry(key, true));
	    } else {
		throw new IllegalArgumentException("Id not found.");
	    }
	}

	return ret;
    }

    @Override
    public int getItemCount() {
	return entries.size();
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	View v = LayoutInflater.from(parent.getContext()).
	    inflate(LayoutIds.option_item, parent, false);
	return new OptionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, int position) {
	holder.bind(position);
    }

    /**
     * Saves the option map and the row list, including selections and chained child rows, under
     * the two keys that restoreState reads.
     */
    Bundle saveState() {
	Bundle ret = new Bundle(2);
	ret.putSerializable("EXTRA_ITEMS", AppUtils.toSerializableMap(items));
	ret.putSerializable("EXTRA_LIST",
	    AppUtils.toSerializableList(entries));
	return ret;
    }

    void restoreState(Bundle savedInstanceState) {
	Serializable savedItems =
	    savedInstanceState.getSerializable("EXTRA_ITEMS");
	Serializable savedList =
	    savedInstanceState.getSerializable("EXTRA_LIST");

	if (savedItems instanceof Map &&
	    savedList instanceof List) {
	    items = (Map<String, OptionSource>)savedItems;
	    entries = (List<AdapterEntry>)savedList;
	    notifyDataSetChanged();
	}

    }

    void setItems(Map<String, OptionSource> table, List<String> links) {
	// items must be assigned first, because buildEntries checks the order keys against this field.
	items = table;
	entries = buildEntries(links);

	notifyDataSetChanged();
    }

    public void setOnSelectionListener(OnSelectionListener listener) {
	this.listener = listener;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
	if (!suppressChanges) {
	    View v = group.findViewById(checkedId);

	    if (v instanceof RadioButton) {
		Object g = group.getTag(ViewIds.tag_group_position);
		Object b = v.getTag(ViewIds.tag_button_index);

		// The row position and button index come from tags set during binding. A missing tag, or
		// an index outside the current row or child count, makes the event do nothing.
		if (g instanceof Integer && b instanceof Integer) {
		    int pos1 = (Integer)g;
		    int pos2 = (Integer)b;
		    int cnt = getItemCount();

		    if (pos1 >= 0 && pos1 < cnt) {
			AdapterEntry entry = entries.get(pos1);

			if (pos2 >= 0 && pos2 < entry.resolveItem(items).
			    getChildCount()) {
			    int before = 0;

			    entry.setSelectedIndex(pos2);

			    // Counts the child rows that follow pos1 up to the next top-level row; they hang
			    // from the old choice and are dropped. Example: rows ITEM_1, ITEM_1R, ITEM_2 with
			    // pos1 0 give before 1.
			    for (int i = pos1 + 1; i < cnt; i++) {
				AdapterEntry item = entries.get(i);

				if (!item.isTopLevel()) {
				    before++;
				} else {
				    break;
				}
			    }

			    for (int i = before; i > 0; i--) {
				entries.remove(pos1 + i);
			    }

			    // The new child row goes right after the changed row. It is named by that row's
			    // getChildId for the picked button and starts with no selection.
			    pos1++;
			    entries.add(pos1, 
				new AdapterEntry(entries.get(pos1 - 1).
				    resolveItem(items).getChildId(pos2),
				    false));

			    // after is the new row count: the old count, minus the removed rows, plus the
			    // inserted one.
			    int after = cnt + 1 - before;

			    if (before > 0) {
				notifyItemRangeRemoved(pos1, before);
			    }

			    notifyItemInserted(pos1);

			    pos1++;

			    // Rebinds the rows after the inserted one so each radio group's position tag
			    // matches its new index; with exactly one row removed, no index shifts. Example:
			    // picking button 1 of row 0 among five top-level rows gives before 0, inserts at 1
			    // and rebinds rows 2 to 5.
			    if (pos1 < after && before != 1) {
				notifyItemRangeChanged(pos1, after - pos1);
			    }

			    if (listener != null) {
				listener.onSelected(pos1 - 1);
			    }
			}
		    }
		}
	    }
	}
    }

    /**
     * Holds one row's views. Its radio group's listener is the adapter itself, so every row
     * reports checks to onCheckedChanged.
     */
    class OptionViewHolder extends RecyclerView.ViewHolder {
	private RadioGroup radioGroup;
	private ImageView imageView;
	private TextView titleView;

	OptionViewHolder(View itemView) {
	    super(itemView);

	    titleView = itemView.findViewById(ViewIds.option_title);
	    imageView = itemView.findViewById(ViewIds.option_icon);
	    radioGroup = itemView.findViewById(ViewIds.option_radio_group);

	    radioGroup.setOnCheckedChangeListener(OptionsAdapter.this);
	}

	private RadioButton createButton(Context context, List<RadioButton> buttons) {
	    RadioButton button = (RadioButton)LayoutInflater.from(context).
		inflate(LayoutIds.option_radio_button, radioGroup, false);

	    button.setId(nextButtonId(buttons));

	    return button;
	}

	/**
	 * The first button gets emptyId, and each later one gets an id that AppUtils.wrapRequestCode
	 * derives from the last button's id. RadioGroup.check and the focus links select buttons by
	 * these ids.
	 */
	private int nextButtonId(List<RadioButton> buttons) {
	    return buttons.isEmpty() ? emptyId :
		AppUtils.wrapRequestCode(buttons.get(buttons.size() - 1).getId());
	}

	private List<RadioButton> collectButtons() {
	    int count = radioGroup.getChildCount();
	    List<RadioButton> buttons = new ArrayList<RadioButton>(count);

	    for (int i = 0; i < count; i++) {
		View child = radioGroup.getChildAt(i);

		if (child instanceof RadioButton) {
		    buttons.add((RadioButton)child);
		}
	    }

	    return buttons;
	}

	private void hideImage() {
	    imageView.setVisibility(View.GONE);
	}

	private void hideRadioGroup() {
	    radioGroup.setVisibility(View.GONE);
	}

	private void hideTitle() {
	    titleView.setVisibility(View.GONE);
	}

	private void checkSelected(List<RadioButton> buttons, AdapterEntry entry) {
	    suppressChanges = true;

	    if (entry.isChecked()) {
		radioGroup.check(buttons.get(entry.getSelectedIndex()).getId());
	    } else {
		radioGroup.clearCheck();
	    }

	    suppressChanges = false;
	}

	private void bindButtons(List<RadioButton> buttons, AdapterEntry entry) {
	    int count = buttons.size();

	    for (int i = 0; i < count; i++) {
		RadioButton button = buttons.get(i);

		button.setText(entry.resolveItem(items).getChildTextRes(i));
		button.setTag(ViewIds.tag_button_index, i);
	    }
	}

	private void bindImage(AdapterEntry entry) {
	    int iconRes = entry.resolveItem(items).getIconRes();

	    if (iconRes != 0) {
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(iconRes);
	    } else {
		hideImage();
	    }
	}

	private void bindRadioGroup(int position, AdapterEntry entry) {
	    // The position tag is refreshed on every bind, because a recycled view can be showing a
	    // different row.
	    radioGroup.setTag(ViewIds.tag_group_position, position);

	    int childCount = entry.resolveItem(items).getChildCount();

	    if (childCount > 0) {
		// Existing buttons are reused, missing ones are appended and extra ones are removed from
		// the end, so the group ends with exactly childCount buttons.
		List<RadioButton> buttons = collectButtons();
		Context context = radioGroup.getContext();

		while (buttons.size() < childCount) {
		    RadioButton button = createButton(context, buttons);

		    radioGroup.addView(button);

		    // First button of the group: all its focus moves lead back to the row two parents
		    // above the group. The key listener returns false, so the key event is not consumed.
		    if (radioGroup.getChildCount() == 1) {
			final View topView = (View)radioGroup.getParent().getParent();

			// D-pad center on the row moves focus to the first button
			topView.setOnKeyListener(
			    new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
				    if (event.getAction() == KeyEvent.ACTION_DOWN &&
					keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					button.requestFocus();
				    }

				    return false;
				}
			    });

			button.setNextFocusDownId(topView.getId());
			button.setNextFocusUpId(topView.getId());
			button.setNextFocusLeftId(topView.getId());
			button.setNextFocusRightId(topView.getId());
		    } else {
			// A later button is linked after the previous one for left and right moves, while up,
			// down and further right lead back to the row.
			final View topView = (View)radioGroup.getParent().getParent();
			final RadioButton forwardView =
			    (RadioButton)radioGroup.getChildAt(radioGroup.getChildCount() - 2);

			forwardView.setNextFocusRightId(button.getId());

			button.setNextFocusLeftId(forwardView.getId());
			button.setNextFocusDownId(topView.getId());
			button.setNextFocusUpId(topView.getId());
			button.setNextFocusRightId(topView.getId());
		    }

		    buttons.add(button);
		}

		while (buttons.size() > childCount) {
		    radioGroup.removeView(buttons.get(buttons.size() - 1));
		    buttons.remove(buttons.size() - 1);
		}

		bindButtons(buttons, entry);
		checkSelected(buttons, entry);
		radioGroup.setVisibility(View.VISIBLE);
	    } else {
		hideRadioGroup();
	    }
	}

	private void bindTitle(AdapterEntry entry) {
	    int titleRes = entry.resolveItem(items).getTitleRes();

	    if (titleRes != 0) {
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(titleRes);
	    } else {
		hideTitle();
	    }
	}

	void bind(int position) {
	    AdapterEntry entry =
		position >= 0 && position < getItemCount() ?
		entries.get(position) : null;

	    if (entry != null) {
		bindTitle(entry);
		bindImage(entry);
		bindRadioGroup(position, entry);
	    } else {
		hideTitle();
		hideImage();
		hideRadioGroup();
	    }
	}
    }

    private static class AdapterEntry implements Serializable {
	private boolean topLevel;
	private String itemId;
	private Integer selectedIndex;

	AdapterEntry(String itemId, boolean topLevel) {
	    this.itemId = itemId;
	    this.topLevel = topLevel;
	    selectedIndex = null;
	}

	/**
	 * Call only when isChecked is true, because a null selectedIndex cannot unbox to int.
	 */
	int getSelectedIndex() {
	    return selectedIndex;
	}

	/**
	 * The row stores only the key, so the OptionSource is looked up in the current map on every
	 * use.
	 */
	OptionSource resolveItem(Map<String, OptionSource> table) {
	    OptionSource item = table.get(itemId);

	    if (item == null) {
		throw new IllegalStateException("Null item found in map.");
	    }

	    return item;
	}

	boolean isChecked() {
	    return selectedIndex != null;
	}

	boolean isTopLevel() {
	    return topLevel;
	}

	void setSelectedIndex(int index) {
	    selectedIndex = index;
	}
    }

    private static final int emptyId = AppUtils.nextRequestCode();
}
