/*
 * Checks that StickyGridAdapter gives items with the same date string one header id and a new id
 * at a date change. It also checks that a header view shows its item's date, and that each cell
 * shows its position and reveals linearLayout1 only for the item whose status is 1.
 */
package com.melraren.snapcam.widget.stickygridheaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ion.ioncamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StickyGridAdapterTest {

    @Test
    public void groupsItemsByDayAndShowsTheSelection() {
        Application app = RuntimeEnvironment.getApplication();
        List<GridItem> items = Arrays.asList(
                new GridItem("/sdcard/downSnap/b.jpg", "2016 May 26", "2016-05-26 18:05:30", "1.2M"),
                new GridItem("/sdcard/downSnap/a.mp4", "2016 May 26", "2016-05-26 09:00:00", "20M"),
                new GridItem("/sdcard/downSnap/c.jpg", "2016 May 25", "2016-05-25 12:00:00", "1.1M"));
        // Only the second item is marked, so the loop below expects linearLayout1 visible at index
        // 1 and GONE at 0 and 2.
        items.get(1).setStatus(1);
        GridView grid = new GridView(app);
        StickyGridAdapter adapter = new StickyGridAdapter(app, items, grid);
        adapter.setScrollState(true); // as while scrolling: no thumbnail loading here

        // Items 0 and 1 differ in time of day but share "2016 May 26", so the test expects
        // grouping by the second constructor argument rather than the full timestamp.
        assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));
        assertNotEquals(adapter.getHeaderId(1), adapter.getHeaderId(2));
        assertEquals("2016 May 25",
                ((TextView) adapter.getHeaderView(2, null, grid).findViewById(R.id.header)).getText().toString());

        for (int i = 0; i < 3; i++) {
            View cell = adapter.getView(i, null, grid);
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, cell.findViewById(R.id.linearLayout1).getVisibility());
            assertEquals(String.valueOf(i), ((TextView) cell.findViewById(R.id.position)).getText().toString());
        }
    }
}
