/*
 * Walks the option tree on the Options screen. Each row holds a question with radio choices, and
 * an answer inserts the rows it leads to just below it, replacing what an earlier answer had
 * inserted there. titles lays the RecyclerView out at a fixed size so every row exists as a child.
 * choose clicks a choice and settles the screen, so the list has rebuilt before it is read again.
 * The last part recreates the activity and checks that the restored list matches.
 */
package app.ui2;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvibex.tcplugins_ntfs_rp.R;
import com.torvibex.tcplugins_ntfs_rp.RootActivity;
import com.torvibex.tcplugins_ntfs_rp.RootScreens;
import com.torvibex.tcplugins_ntfs_rp.StringIds;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The option tree opens a row for each choice, a new choice replaces the rows below, and choices stick. */
@RunWith(RobolectricTestRunner.class)
public class OptionsFragmentTest {

    private static List<String> titles(RecyclerView list) {
        // An exact 480 by 4000 pixel pass gives room for all rows. Without a measure and layout
        // pass, the RecyclerView has no children to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(ViewIds.option_title)).getText().toString());
        }
        return titles;
    }

    private static void choose(RecyclerView list, int row, int choice) {
        // row and choice are child positions, so they match the current rows only after titles has
        // laid the list out, as each step here does first.
        RadioGroup group = list.getChildAt(row).findViewById(ViewIds.option_radio_group);
        ((RadioButton) group.getChildAt(choice)).performClick();
        RootScreens.settle();
    }

    @Test
    public void choicesOpenTheirRowsAndStick() {
        ActivityController<RootActivity> controller = RootScreens.start();
        RootActivity activity = controller.get();
        RecyclerView list = RootScreens.open(activity, R.id.nav_options).getView().findViewById(ViewIds.options_list);
        String item1 = activity.getString(StringIds.item_1_title);
        String item2 = activity.getString(StringIds.item_2_title);
        assertEquals(5, titles(list).size());
        assertEquals(item1, titles(list).get(0));

        choose(list, 0, 0);   // ITEM_1 "yes" -> ITEM_1L1
        assertEquals(activity.getString(StringIds.item_1l1_title), titles(list).get(1));
        choose(list, 1, 1);   // ITEM_1L1 "no" -> ITEM_1L2
        assertEquals(activity.getString(StringIds.item_1l2_title), titles(list).get(2));
        assertEquals(item2, titles(list).get(3));

        // another answer higher up replaces the whole chain below it
        choose(list, 0, 1);   // ITEM_1 "no" -> ITEM_1R
        List<String> now = titles(list);
        assertEquals(activity.getString(StringIds.item_1r_title), now.get(1));
        assertEquals(item2, now.get(2));
        // Five rows plus ITEM_1L1 and ITEM_1L2 made seven. Swapping that two-row chain for the
        // single ITEM_1R row leaves six.
        assertEquals(6, now.size());

        // the choices survive the screen being recreated
        controller.recreate();
        RootScreens.settle();
        RootActivity recreated = controller.get();
        // The old list view is gone after recreate, so the restored one is found through the new
        // activity's content frame fragment.
        RecyclerView restored = recreated.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView()
                .findViewById(ViewIds.options_list);
        assertNotNull(restored);
        assertEquals(now, titles(restored));
        RadioGroup group = restored.getChildAt(0).findViewById(ViewIds.option_radio_group);
        // The first row's checked button is its second child, the answer chosen last.
        assertEquals(group.getChildAt(1).getId(), group.getCheckedRadioButtonId());
    }
}
