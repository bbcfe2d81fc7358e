/*
 * Drives the app in Robolectric as a user would. Steps from the steps property run in order, and
 * each is followed by pass, which advances the main looper, runs the services the app started and
 * opens the activities it asked for. After each step it prints a one-line description of the front
 * activity and any toast. The static top holds the front activity and is shared by view and
 * screen, while the other tests call launch, pass, install and runAndJoin directly. Services run
 * synchronously and the threads they start are joined, so their work ends, or each thread times
 * out, before the next step.
 */
package com.galtenor.kxqp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.galtenor.kxqp.swipe.util.ResourceHelper;
import com.galtenor.kxqp.ui.NavActivity;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric is the phone. It launches the app's launcher activity as a tap on its icon
 * does, runs each service and activity that the app starts, and prints what the screen shows.
 * The user's part comes from -Dsteps, comma separated (default "launch"): install:PKG[:LABEL]
 * (a launchable app on the phone), launch, swipe:PAGE, tap:VIEW_ID_NAME, wait:MS, ui (a system UI
 * visibility change).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The activity in front. */
    public static Activity top;

    @Test
    public void start() throws Exception {
        for (String step : System.getProperty("steps", "launch").split(",")) {
            // A step splits on every colon, so install:PKG:LABEL gives three words and a label
            // containing a colon is cut at it.
            String[] words = step.trim().split(":");
            switch (words[0]) {
                case "install":
                    // Without a label, the package name doubles as the label.
                    install(words[1], words.length > 2 ? words[2] : words[1]);
                    break;
                case "launch":
                    launch();
                    break;
                case "swipe":
                    ((ViewPager) view("vp")).setCurrentItem(Integer.parseInt(words[1]));
                    // pass(0) lets the page change run what it posted and starts anything it
                    // triggered, without moving the clock.
                    pass(0);
                    break;
                case "tap":
                    view(words[1]).performClick();
                    pass(0);
                    break;
                case "wait":
                    pass(Long.parseLong(words[1]));
                    break;
                case "ui":
                    top.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(0);
                    pass(0);
                    break;
                default:
                    throw new IllegalArgumentException("unknown step " + step);
            }
            // Reading and then resetting the toast keeps one step's toast from being printed again
            // after the next step.
            String toast = ShadowToast.getTextOfLatestToast();
            ShadowToast.reset();
            System.out.println("[" + step.trim() + "] " + screen() + (toast == null ? "" : ", toast \"" + toast + "\""));
        }
    }

    /**
     * Registers a package with the shadow package manager and gives it an activity PKG.Main with a
     * MAIN/LAUNCHER filter, so queries for launchable apps find it.
     */
    public static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    /** Taps the app's icon: opens the launcher activity that the manifest names. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    static Activity open(Intent intent) throws Exception {
        Class activityClass = Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so top is a
        // resumed activity; the previous top is replaced but not finished.
        top = (Activity) Robolectric.buildActivity(activityClass, intent).setup().get();
        pass(0);
        return top;
    }

    /**
     * Lets time pass on the main looper, then runs what the app started meanwhile: each service is
     * created and handed its intent, and waited for while the threads it starts run; each activity
     * is opened.
     */
    public static void pass(long millis) throws Exception {
        // idleFor runs the main-looper tasks that fall due within the given time while advancing
        // the shadow clock; with 0 it runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Services are drained before activities, so an activity a service starts is opened in the
        // same pass, while a service that an opened activity starts waits for the next pass.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class serviceClass = Class.forName(intent.getComponent().getClassName());
            // The lambda needs an effectively final copy, because the loop reassigns intent.
            Intent started = intent;
            // Each intent gets a newly built service, created and started with flags 0 and start
            // id 1, so no service instance carries state from one intent to the next.
            runAndJoin(() -> Robolectric.buildService(serviceClass, started).create().startCommand(0, 1));
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            open(intent);
        }
    }

    /** Runs the task, then waits for the threads that it started. */
    public static void runAndJoin(Runnable task) throws InterruptedException {
        // The thread set is copied first so that the threads the task starts can be told apart
        // afterwards; a new thread that has already ended is simply not waited for.
        Set before = new HashSet(Thread.getAllStackTraces().keySet());
        task.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // Each new thread gets up to 10 s; a thread still running after that is left
                // running and the step goes on.
                thread.join(10000);
            }
        }
    }

    public static View view(String idName) {
        // The id is resolved by name in the app's resources, so a view is found only if the front
        // activity's layout uses that id.
        return top.findViewById(ResourceHelper.getId(top, idName));
    }

    /** What the activity in front shows. */
    public static String screen() {
        // top is null only before the first launch.
        if (top == null) {
            return "home screen";
        }
        String name = top.getClass().getSimpleName() + (top.isFinishing() ? " (finished)" : "");
        // A NavActivity without a vp view falls through to the generic cases below.
        if (top instanceof NavActivity && view("vp") != null) {
            ViewPager pager = (ViewPager) view("vp");
            StringBuilder indicators = new StringBuilder();
            ViewGroup row = (ViewGroup) view("ll_indicate");
            int highlight = ResourceHelper.getDrawableId(top, "dr_indicate");
            for (int i = 0; i < row.getChildCount(); i++) {
                ImageView indicator = (ImageView) row.getChildAt(i);
                // Each indicator is told apart by the drawable resource it was created from, and
                // dr_indicate marks the highlighted one, so "indicators o * o o" means page 1 is
                // current.
                int drawn = shadowOf(indicator.getDrawable()).getCreatedFromResId();
                indicators.append(drawn == highlight ? " *" : " o");
            }
            return name + ": page " + pager.getCurrentItem() + " of "
                    + ((NavActivity.NavPagerAdapter) pager.getAdapter()).pageNames
                    + ", indicators" + indicators;
        }
        // The first child of the content frame is the view passed to setContentView, which for
        // WXMainActivity is its ListView.
        View content = ((ViewGroup) top.findViewById(android.R.id.content)).getChildAt(0);
        if (content instanceof ListView) {
            ListView list = (ListView) content;
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                items.append(" ").append(list.getAdapter().getItem(i));
            }
            return name + ": apps added:" + items;
        }
        return name;
    }
}
