/*
 * Robolectric tests for HelpActivity's image pager: back and next buttons and horizontal swipes
 * move among five pages, with separate portrait (_v) and landscape (_h) drawables. The current
 * page is read from the drawable resource of the switcher's second child, and a swipe is sent as a
 * down, a midpoint move and an up, 50 ms apart and all at y = 100.
 */
package com.jalderel.kompasviewer;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /**
     * Robolectric's ViewAnimator shadow counts the shown child apart from the view's own field, so
     * every page switched in lands in the switcher's second child; the factory starts both
     * children on the first page.
     */
    private static int page(HelpActivity help) {
        ImageSwitcher switcher = help.findViewById(R.id.helpSwitcher);
        return shadowOf(((ImageView) switcher.getChildAt(1)).getDrawable()).getCreatedFromResId();
    }

    private static void swipe(HelpActivity help, float fromX, float toX) {
        ImageSwitcher switcher = help.findViewById(R.id.helpSwitcher);
        // All three events share one down time, as events of a single gesture must.
        long t = SystemClock.uptimeMillis();
        switcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        switcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        switcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
        // Runs queued main-looper work so the page change is done before the check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buttonsAndSwipesTurnTheFivePages() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(R.drawable.help1_v, page(help));

        help.findViewById(R.id.backButton).performClick();
        // Back on the first page stays on the first page.
        assertEquals(R.drawable.help1_v, page(help));

        help.findViewById(R.id.nextButton).performClick();
        assertEquals(R.drawable.help2_v, page(help));
        // A 200-pixel right-to-left swipe moves forward; left-to-right moves back.
        swipe(help, 250, 50);
        assertEquals(R.drawable.help3_v, page(help));
        swipe(help, 50, 250);
        assertEquals(R.drawable.help2_v, page(help));

        // Five more nexts from page 2 stop at page 5 and do not wrap around.
        for (int i = 0; i < 5; i++) help.findViewById(R.id.nextButton).performClick();
        assertEquals(R.drawable.help5_v, page(help));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTheLandscapePages() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // The land qualifier selects the _h drawables.
        assertEquals(R.drawable.help1_h, page(help));
        help.findViewById(R.id.nextButton).performClick();
        assertEquals(R.drawable.help2_h, page(help));
    }
}
