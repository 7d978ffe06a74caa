/*
 * Checks MainActivity's outer frame. This covers the empty status row, the eight top-level tabs
 * and their pages, the nine tabs inside the Setup page, a recreated activity that still reaches
 * the meter, and the Settings checkbox that gates finger paging on the main ViewPager. swipeLeft
 * fakes a finger drag with raw touch events, so paging is tested through the pager's own touch
 * handling rather than by setting the page directly.
 */
package com.renmetro.sonoconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsTheStatusRowAndTheEightPages() {
        // Before any connection, the status views are visible but show no text.
        assertEquals(View.VISIBLE, MainActivity.textView_connected.getVisibility());
        assertEquals("", MainActivity.textView_connected.getText().toString());
        assertEquals("", MainActivity.textView_energy_enabled.getText().toString());
        assertEquals("", MainActivity.textView_config.getText().toString());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        String[] titles = {"Home", "Settings", "Setup", "Live Data", "Waveforms", "Logs", "Chart", "Upload"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
    }

    @Test
    public void eachTabOpensItsPageAndTheSetupPageOpensItsNineTabs() {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        Fragment[] pages = {MainActivity.homeFragment, MainActivity.settingsFragment, MainActivity.setupFragment,
                MainActivity.liveDataFragment, MainActivity.waveformFragment, MainActivity.logsFragment,
                MainActivity.chartFragment, MainActivity.uploadFragment};
        // Every page, visited from last to first, must become the pager's current item and be a
        // resumed fragment with a created view.
        for (int i = pages.length - 1; i >= 0; i--) {
            selectPage(i);
            assertEquals(i, pager.getCurrentItem());
            assertTrue("page " + i + " shown", pages[i].isResumed() && pages[i].getView() != null);
        }

        selectPage(2);
        // The Setup page has its own tab row and pager, found inside the Setup fragment.
        TabLayout setupTabs = view(MainActivity.setupFragment, R.id.tabs_setup);
        ViewPager setupPager = view(MainActivity.setupFragment, R.id.viewpager);
        String[] titles = {"Output", "Display", "Alarms", "Totalizer", "Fluids", "Units", "Time", "Diagnostic", "Calibration"};
        assertEquals(titles.length, setupTabs.getTabCount());
        for (int i = titles.length - 1; i >= 0; i--) {
            assertEquals(titles[i], setupTabs.getTabAt(i).getText().toString());
            setupTabs.getTabAt(i).select();
            // Tab selection takes effect through queued work, so idle() runs it before the inner
            // pager is checked.
            idle();
            assertEquals(i, setupPager.getCurrentItem());
            assertTrue("setup tab " + i + " shown", setupTab(i).isResumed() && setupTab(i).getView() != null);
        }
    }

    @Test
    public void aRecreatedActivityStillTalksToTheMeterThroughItsPages() {
        // recreate() builds a new activity instance, and the test switches its reference to it.
        // After connecting, the Output tab must still load settings, with output 1 on Volume.
        controller.recreate();
        activity = controller.get();
        idle();
        connectBluetooth();
        Fragment output = setupTab(0);
        click(output, R.id.buttonOutputGetSettings);
        assertEquals("Volume", selected(output, R.id.spinnerOutput1Assign));
    }

    @Test
    public void theSwipingBoxTurnsFingerPagingOnAndOff() {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        swipeLeft(pager);
        // Swiping starts off, so the drag leaves the pager on page 0.
        assertEquals("no paging while Swiping is off", 0, pager.getCurrentItem());

        selectPage(1);
        // Ticking the box turns swiping on, so a drag from page 1 then advances to page 2.
        click(MainActivity.settingsFragment, R.id.checkBoxSwiping);
        swipeLeft(pager);
        assertEquals(2, pager.getCurrentItem());

        selectPage(1);
        // A second click unticks the box, so the drag from page 1 stays on page 1.
        click(MainActivity.settingsFragment, R.id.checkBoxSwiping);
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
    }

    /**
     * Drags along the vertical middle from 10 px inside the right edge to x = 10, using ten MOVE
     * events 10 ms apart and an UP at 120 ms. On a 1000 px pager, right is 990 and each step moves
     * 98 px: 892, 794, and so on down to 10.
     */
    private static void swipeLeft(View pager) {
        // the frames that would draw the pager finish its scroll to the selected page
        pager.computeScroll();
        pager.computeScroll();
        long start = SystemClock.uptimeMillis();
        int y = pager.getHeight() / 2;
        int right = pager.getWidth() - 10;
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, right, y, 0));
        for (int step = 1; step <= 10; step++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10L, MotionEvent.ACTION_MOVE,
                    right - step * (right - 10) / 10f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start + 120, MotionEvent.ACTION_UP, 10, y, 0));
        // idle() lets the pager settle before the caller reads getCurrentItem.
        idle();
    }
}
