/*
 * Handles NavActivity's timed and page-change messages on the thread that created the activity's
 * handler: 1 finishes, 2 asks the service to add a package, 3 enters the main activity, and 4
 * moves the selected indicator.
 */
package com.galtenor.kxqp.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

final class NavHandler extends Handler {
    final NavActivity activity;

    NavHandler(NavActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        switch (message.what) {
            case 1:
                activity.finish();
                break;
            case 2:
                Intent intent = new Intent("com.galtenor.kxqp.action.addApps");
                intent.setComponent(new ComponentName(activity.appContext.getPackageName(),
                        "com.galtenor.kxqp.SmtServService"));
                intent.putExtra("pkgs", "com.tencent.mm");
                activity.appContext.startService(intent);
                break;
            case 3:
                activity.enterMainActivity();
                break;
            case 4:
                int newPage = message.arg1;
                // Moves the view at currentPage to index newPage, so the view marked pressed
                // follows the page. With four children, going from 0 to 2 removes child 0 and
                // inserts it back at index 2.
                if (newPage < activity.indicatorLayout.getChildCount()) {
                    View indicator = activity.indicatorLayout.getChildAt(activity.currentPage);
                    activity.indicatorLayout.removeView(indicator);
                    activity.indicatorLayout.addView(indicator, newPage);
                }
                // Updated even when newPage has no indicator, so later moves start from the
                // pager's position.
                activity.currentPage = newPage;
                break;
            default:
                break;
        }
    }
}
