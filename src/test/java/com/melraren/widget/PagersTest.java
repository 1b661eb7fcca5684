/*
 * Tests the horizontal MyViewPager with MyPagerTitleStrip and the VerticalViewPager with
 * VerticalPagerTitleStrip against one three-page adapter titled P0 to P2. showOnPageOne attaches
 * the strip and selects page 1 before layout, then checks that the page survives layout. Each test
 * then selects another page and checks the titles, and that the listener heard exactly that one
 * selection. JUnit makes a new instance for every test, so these fields start fresh each time.
 */
package com.melraren.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PagersTest {

    /**
     * A resumed, visible Activity is needed so that the pager gets measured and laid out when it
     * becomes the content view.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final List<Integer> selected = new ArrayList<Integer>();
    /**
     * Counts instantiateItem calls; showOnPageOne uses it to prove no page is built before layout
     * and some are built after.
     */
    private int built;

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is its own key, so the object returned by instantiateItem is matched by
            // identity.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "P" + position;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            built++;
            View page = new View(activity);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    };

    /** As the camera screens do: adapter and page first, pages built only once laid out. */
    private void showOnPageOne(ViewPager pager, View strip, int gravity) {
        ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
        lp.gravity = gravity;
        // Only the cross dimension wraps its content: a TOP strip wraps its height and a LEFT
        // strip its width, and the other keeps the constructor's default.
        lp.height = gravity == Gravity.TOP ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height;
        lp.width = gravity == Gravity.LEFT ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.width;
        pager.addView(strip, lp);
        pager.setAdapter(adapter);
        pager.setCurrentItem(1);
        assertEquals(0, built);
        activity.setContentView(pager);
        // Runs the queued layout and messages so the pager populates its pages.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(built > 0);
    }

    @Test
    public void myViewPagerKeepsItsPageAndReportsChanges() {
        MyViewPager pager = new MyViewPager(activity);
        MyPagerTitleStrip strip = new MyPagerTitleStrip(activity);
        showOnPageOne(pager, strip, Gravity.TOP);
        assertEquals("P0", strip.getPrevText().getText().toString());
        assertEquals("P1", strip.getCurrText().getText().toString());

        pager.setOnPageChangeListener(new MyViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
                selected.add(position);
            }

            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Only 2 is expected, because the listener was set after page 1 had already been shown.
        assertEquals(Arrays.asList(2), selected);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void verticalViewPagerKeepsItsPageAndReportsChanges() {
        VerticalViewPager pager = new VerticalViewPager(activity);
        VerticalPagerTitleStrip strip = new VerticalPagerTitleStrip(activity);
        showOnPageOne(pager, strip, Gravity.LEFT);
        assertEquals("P0", strip.getPrevText().getText());
        assertEquals("P2", strip.getNextText().getText());

        pager.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
                selected.add(position);
            }

            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(0), selected);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("P1", strip.getNextText().getText());
        // On page 0 there is no previous title, so the strip is expected to hide that view, while
        // the next title now reads P1.
        assertEquals(View.INVISIBLE, strip.getPrevText().getVisibility());
    }
}
