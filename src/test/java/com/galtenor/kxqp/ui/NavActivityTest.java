/*
 * Checks NavActivity, the guide that the launcher opens, through the Start helpers. Its pages
 * follow the controls mask in the control preferences, and its indicators track the current page.
 * A system UI change finishes it after 800 ms. Explore opens WXMainActivity and records nav in
 * both the hello preferences and the uniq_data provider. Every test calls Start.launch, and
 * Robolectric gives each test fresh preferences.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.galtenor.kxqp.Start;
import com.galtenor.kxqp.wechat.main.WXMainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavActivityTest {

    /** The upload that each first run starts goes to a closed port on this machine. */
    @BeforeClass
    public static void pointConfigUrlHere() {
        // Port 1 on the loopback address takes no connection, so the upload that launch starts
        // gets no reply and the control preferences stay as each test set them.
        System.setProperty("kxqp.config.url", "http://127.0.0.1:1/ppConfig.php");
    }

    static NavActivity exploreOnLastPage() {
        ((ViewPager) Start.view("vp")).setCurrentItem(3);
        Start.view("bt_explore").performClick();
        return (NavActivity) Start.top;
    }

    // The pages follow the "control" mask.

    @Test
    public void withNoMaskEveryPageShowsWithFirstIndicatorHighlighted() throws Exception {
        Start.launch();
        assertEquals("NavActivity: page 0 of [nav_page1, nav_page2, nav_page4, nav_page3], indicators * o o o",
                Start.screen());
    }

    @Test
    public void storedMaskDropsDisabledPages() throws Exception {
        // Types 2 and 4 only.
        RuntimeEnvironment.getApplication().getSharedPreferences("control", 0).edit()
                .putInt("controls", 0b1010).commit();
        Start.launch();
        // Three pages give three indicators, so the indicator row is built from the pages kept,
        // not from a fixed four.
        assertEquals("NavActivity: page 0 of [nav_page1, nav_page4, nav_page3], indicators * o o",
                Start.screen());
    }

    @Test
    public void pageChangeMovesHighlightedIndicator() throws Exception {
        Start.launch();
        ((ViewPager) Start.view("vp")).setCurrentItem(2);
        // pass(0) runs whatever the page change posted before the screen is read.
        Start.pass(0);
        assertTrue(Start.screen(), Start.screen().endsWith("page 2 of [nav_page1, nav_page2, nav_page4, nav_page3], indicators o o * o"));
        ((ViewPager) Start.view("vp")).setCurrentItem(1);
        Start.pass(0);
        assertTrue(Start.screen(), Start.screen().endsWith("indicators o * o o"));
    }

    @Test
    public void systemUiChangeFinishesGuide800msLaterAndFurtherChangeRestartsDelay() throws Exception {
        NavActivity guide = (NavActivity) Start.launch();
        guide.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(0);
        // Trace: the first change at 0 ms would finish the guide at 800; the second change at 500
        // moves that to 1300, so at 1299 it is still open and 1 ms later it finishes.
        Start.pass(500);
        guide.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(0);
        Start.pass(799);
        assertFalse(guide.isFinishing());
        Start.pass(1);
        assertTrue(guide.isFinishing());
    }

    // Explore and the main screen.

    @Test
    public void exploreAfter3sOpensMainScreenAtOnceAndRecordsNav() throws Exception {
        NavActivity guide = (NavActivity) Start.launch();
        // The platform reports the navigation bar that onCreate hides once the window shows, which
        // schedules message 1; drop it so that only explore finishes the guide.
        guide.handler.removeMessages(1);
        // At 3001 ms the click falls past the 3 s mark, so explore acts at once, and the pass(0)
        // after it opens the main screen that the guide started.
        Start.pass(3001);
        exploreOnLastPage();
        Start.pass(0);

        assertTrue(Start.top instanceof WXMainActivity);
        assertTrue(guide.isFinishing());
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context.getSharedPreferences("hello", 0).getBoolean("nav", false));
        Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://com.excean.ppaid.mvoice/sound/uniq_data"), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        // The provider keeps values as strings, so nav reads back as "1".
        assertEquals("1", cursor.getString(cursor.getColumnIndex("nav")));
    }

    @Test
    public void exploreWithin3sWaitsAndIgnoresSecondClick() throws Exception {
        NavActivity guide = (NavActivity) Start.launch();
        exploreOnLastPage();
        // The wait is computed from the guide's startTime, so the second click lands exactly 2500
        // ms after onCreate; the 499 ms and 1 ms passes that follow show that the first click's
        // main screen comes at 3000 ms.
        Start.pass(guide.startTime + 2500 - ShadowSystem.currentTimeMillis());
        // 2500 ms after onCreate: were it taken, this click would put the main screen off to 3500 ms.
        exploreOnLastPage();
        Start.pass(499);
        assertTrue(Start.top instanceof NavActivity);
        Start.pass(1);
        assertTrue(Start.top instanceof WXMainActivity);
    }

    @Test
    public void launchOnceNavIsSetGoesStraightToMainScreen() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("hello", 0).edit()
                .putBoolean("nav", true).commit();
        Start.launch();
        assertTrue(Start.top instanceof WXMainActivity);
        // This path must show no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
