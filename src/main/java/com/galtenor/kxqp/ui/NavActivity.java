/*
 * Shows a first-run introduction as pages in a ViewPager with a row of indicator views, then opens
 * the main activity. onCreate checks the "nav" flag in the "hello" preferences and goes straight
 * to enterMainActivity when the flag is set. Otherwise it starts an upload service, schedules an
 * addApps request when a particular package is installed, and builds pages chosen by ControlConfig
 * types 2 to 4. The button on the last page enters the main activity no sooner than three seconds
 * after onCreate. NavHandler and NavPageChangeListener read and change handler, currentPage,
 * indicatorLayout and exitPending through package-private access.
 */
package com.galtenor.kxqp.ui;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galtenor.kxqp.cache.ControlConfig;
import com.galtenor.kxqp.swipe.MessagingAppList;
import com.galtenor.kxqp.swipe.util.ResourceHelper;

import java.util.ArrayList;

public class NavActivity extends FragmentActivity {
    /**
     * Handles what codes 1 (finish), 2 (addApps request), 3 (enter main activity) and 4 (move the
     * indicator).
     */
    Handler handler = new NavHandler(this);

    Context appContext;

    LinearLayout indicatorLayout;

    private NavPagerAdapter pagerAdapter;

    private ViewPager viewPager;

    private SharedPreferences prefs;

    private int navStyle;

    /**
     * Set in onCreate. The explore button measures the three-second minimum from this time.
     */
    long startTime = 0;

    /**
     * Set once a delayed entry has been queued, so further explore clicks do nothing.
     */
    boolean exitPending = false;

    /**
     * Index of the indicator child currently moved into the selected slot, updated by NavHandler
     * on message 4.
     */
    int currentPage = 0;

	/**
	 * Returns without doing anything when the pager or indicator row was never set up, for example
	 * when onCreate returned early, or when the current item has no matching indicator child.
	 */
	private void refreshIndicator() {
        if (viewPager == null || indicatorLayout == null
                || viewPager.getCurrentItem() >= indicatorLayout.getChildCount()) {
            return;
        }

        View selView = indicatorLayout.getChildAt(viewPager.getCurrentItem());
        selView.setPressed(true);
        if (selView instanceof ImageView) {
        	((ImageView) selView).setImageResource(
            		ResourceHelper.getDrawableId(appContext, "dr_indicate"));
        }
        selView.requestLayout();
        indicatorLayout.requestLayout();
    }

	/**
	 * A non-null launch intent means the package is installed and has a launcher entry. Any
	 * exception counts as not installed.
	 */
	private static boolean isAppInstalled(Context context, String packageName) {
		try {
			return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Counts installed packages from MessagingAppList and stops once three are found. Any of three
	 * specific packages counts as three by itself. For example, two other installed apps give 2
	 * and false, while one of the three specific packages gives true.
	 */
	private boolean hasEnoughInstalledApps() {
        int apps = 0;
        PackageManager pm = getPackageManager();
        for (int i = 0; i < MessagingAppList.packageNames.length && apps < 3; i++) {
            String pkg = MessagingAppList.packageNames[i];
            Intent launchIntent = null;
            try {
                launchIntent = pm.getLaunchIntentForPackage(pkg);
            } catch (Exception e) {
            }
            if (launchIntent != null) {
                apps++;
                if (pkg.equals("com.tencent.mm")
                        || pkg.equals("com.facebook.katana")
                        || pkg.equals("com.whatsapp")) {
                    apps = 3;
                }
            }
        }

        return apps >= 3;
    }

	/**
	 * Writes nav=1 through the content resolver, starts the main activity, stores the local nav
	 * flag so the next onCreate skips the introduction, then finishes.
	 */
	final void enterMainActivity() {
        Intent mainIntent = new Intent();
        hasEnoughInstalledApps();
        mainIntent.setComponent(new ComponentName(getPackageName(),
                "com.galtenor.kxqp.wechat.main.WXMainActivity"));

        ContentValues values = new ContentValues();
        values.put("nav", 1);
        getContentResolver().update(Uri.parse("content://com.excean.ppaid.mvoice/sound/uniq_data"),
                values, null, null);

        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainIntent);
        // commit writes the flag synchronously before finish, so a quick relaunch already sees it.
        prefs.edit().putBoolean("nav", true).commit();
        finish();
    }

    /**
     * Adds indicators until their number equals the page count. For example, four pages and no
     * children add four views. Only the first one gets the pressed state and the drawable. Returns
     * early when the drawable resource or the layout cannot be found.
     */
    private void addIndicators() {
        if (indicatorLayout == null || ResourceHelper.getDrawableId(appContext, "dr_indicate")==0) {
            return;
        }

        View indicator = ResourceHelper.inflate(appContext, "item_indicate");
        if (indicator == null) {
            return;
        }

        int childCount = indicatorLayout.getChildCount();
        while (childCount < pagerAdapter.pageNames.size()) {
            indicatorLayout.addView(indicator);

            Drawable drawable;
            // Below API 22 the one-argument getDrawable is used. From API 22 on, the overload that
            // takes a theme is called with null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                drawable = appContext.getResources().getDrawable(
                		ResourceHelper.getDrawableId(appContext, "dr_indicate"));
            } else {
                drawable = appContext.getResources().getDrawable(
                		ResourceHelper.getDrawableId(appContext, "dr_indicate"), null);
            }

            if (childCount == 0) {
                indicator.setPressed(true);
                if (indicator instanceof ImageView) {
                    ((ImageView) indicator).setImageDrawable(drawable);
                }
                indicator.requestLayout();
            }

            // A new view is inflated on each pass because a view can have only one parent.
            indicator = ResourceHelper.inflate(appContext, "item_indicate");

            childCount += 1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this;
        startTime = System.currentTimeMillis();

        // Hides the navigation bar for the introduction.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(ResourceHelper.inflate(appContext, "ly_navigation_new"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {

                    @Override
                    public void onSystemUiVisibilityChange(final int flags) {
                        // Each visibility change hides the navigation bar again and restarts
                        // message 1, after which NavHandler finishes the activity 800 ms later.
                        // Removing the message first keeps only one pending.
                        handler.removeMessages(1);
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        handler.sendEmptyMessageDelayed(1, 800);
                    }
                });

        // MODE_MULTI_PROCESS on API 11 and above lets other processes of the app see the nav flag
        // written here.
        prefs = getSharedPreferences("hello", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        Log.v("NavActivity", "onCreate: ");
        if (!prefs.getBoolean("nav", false)) {
            Intent intent = new Intent("com.galtenor.kxqp.action.upload");
            intent.setComponent(new ComponentName(appContext.getPackageName(),
                    "com.galtenor.kxqp.SmtServService"));
            appContext.startService(intent);

            if (isAppInstalled(appContext, "com.tencent.mm")) {
                // Two seconds later, message 2 asks the service to add that package. Clearing any
                // earlier message 2 keeps only one queued.
                handler.removeMessages(2);
                handler.sendEmptyMessageDelayed(2, 2000);
            }
        } else {
            enterMainActivity();
            // Returns so the pager is not built for an activity that is already finishing.
            return;
        }

        navStyle = ResourceHelper.getStyle(appContext);
        int pagerId = ResourceHelper.getId(appContext, "vp");
        //no id available for viewpager
        if (pagerId == 0) {
            // Without this id the layout stays shown but has no pager, and refreshIndicator then
            // does nothing.
            return;
        }

        viewPager = findViewById(pagerId);
        pagerAdapter = new NavPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new NavPageChangeListener(this));

        int indicateId = ResourceHelper.getId(appContext, "ll_indicate");
        //no id available for indicate
        if (indicateId == 0) {
            return;
        }

        indicatorLayout = findViewById(indicateId);
        addIndicators();
        // Starts on the first page, which matches the indicator marked pressed in addIndicators.
        viewPager.setCurrentItem(0);
        return;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the current indicator as selected again whenever the activity comes back to the
        // foreground.
        refreshIndicator();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            refreshIndicator();
        }
    }

    /**
     * Page layout names are fixed when the adapter is constructed, and each page is inflated when
     * the pager asks for it.
     */
    public final class NavPagerAdapter extends PagerAdapter {
        private int exploreButtonId;
        public final ArrayList pageNames;

        public NavPagerAdapter() {
            pageNames = new ArrayList();

            // getInstance clears the cached types, so these checks read the mask from preferences
            // again. Type 2 adds nav_page1, type 3 adds nav_page2 and type 4 adds nav_page4, and
            // nav_page3 is always last. For example, a mask enabling only type 3 gives [nav_page2,
            // nav_page3].
            ControlConfig controlConfig = ControlConfig.getInstance();
            if (controlConfig.isControlEnabled(appContext, 2)) {
                pageNames.add("nav_page1");
            }
            if (controlConfig.isControlEnabled(appContext, 3)) {
                pageNames.add("nav_page2");
            }
            if (controlConfig.isControlEnabled(appContext, 4)) {
                pageNames.add("nav_page4");
            }
            pageNames.add("nav_page3");
        }

        @Override
		public final int getCount() {
            return pageNames.size();
        }

        @Override
		public final Object instantiateItem(ViewGroup container, int position) {
            String pageName = (String) pageNames.get(position);
            View pageView = ResourceHelper.inflate(appContext, pageName);

            // The id lookup is cached after the first success. A result of 0 means not found, and
            // the lookup is tried again for the next page.
            if (exploreButtonId == 0) {
                exploreButtonId = ResourceHelper.getId(appContext, "bt_explore");
            }

            // Only the last page, which is always nav_page3, gets the button handler.
            if (exploreButtonId != 0 && position + 1 == pageNames.size()) {
                View exploreButton = pageView.findViewById(exploreButtonId);
                if (exploreButton != null) {
                    if (exploreButton.getLayoutParams() == null) {
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                    }
                    exploreButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public final void onClick(View v) {
                            if (!exitPending) {
                                // abs keeps the elapsed time non-negative if the clock moves
                                // backward. A click 1200 ms after onCreate queues entry after 1800
                                // ms. A click at 2500 ms gives 500, which is raised to the 1000 ms
                                // minimum. After 3000 ms entry is immediate.
                                long duration = Math.abs(System.currentTimeMillis() - startTime);
                                if (duration > 3000) {
                                    enterMainActivity();
                                } else {
                                    exitPending = true;
                                    handler.removeMessages(3);
                                    handler.sendEmptyMessageDelayed(3,
                                            (3000 - duration) > 1000 ? (3000 - duration) : 1000);
                                }
                            }
                        }
                    });
                }
            }
            // The pager expects the page to be added to the container here. The view itself is
            // returned as the key, which isViewFromObject compares by identity.
            container.addView(pageView);

            return pageView;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
		public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
