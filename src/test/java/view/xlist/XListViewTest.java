/*
 * Puts an XListView in a bare activity, drives it with the synthetic drags of TestSupport.swipe,
 * and checks one recorded call list. Only the long pull down calls onRefresh. The pull up calls
 * onLoadMore once loading more is enabled. A tap on the row for "a" reports position 1.
 */
package view.xlist;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.TestSupport;

/** The orders list's rows: pulling down refreshes, pulling up loads more, data rows start at position 1. */
@RunWith(RobolectricTestRunner.class)
public class XListViewTest {

    @Test
    public void pullsCallListenerAndHeaderShiftsPositions() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        XListView list = new XListView(a);
        list.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
        List<String> calls = new ArrayList<>();
        list.setXListViewListener(new XListView.IXListViewListener() {
            public void onRefresh() {
                calls.add("refresh");
            }

            public void onLoadMore() {
                calls.add("more");
            }
        });
        list.setOnItemClickListener((p, v, pos, id) -> calls.add(pos + ":" + p.getItemAtPosition(pos)));
        a.setContentView(list);
        // A 50-pixel pull must not refresh; the expected list holds only one refresh.
        TestSupport.swipe(list, 50, 10, 50, 60); // too short a pull
        TestSupport.swipe(list, 50, 10, 50, 300);
        list.stopRefresh();
        list.setPullLoadEnable(true);
        TestSupport.swipe(list, 50, 300, 50, 10);
        // Child 1 is the row for "a", since position 0 is taken ahead of the data rows. The tap
        // lands 5 pixels below its top, and a swipe whose start and end are equal acts as a tap.
        float y = list.getChildAt(1).getTop() + 5;
        TestSupport.swipe(list, 50, y, 50, y);
        assertEquals("[refresh, more, 1:a]", calls.toString());
    }
}
