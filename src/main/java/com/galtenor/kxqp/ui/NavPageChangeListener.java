/*
 * Turns a page selection into message 4 on NavActivity's handler, carrying the position in arg1,
 * so that NavHandler moves the indicator in a later message-loop turn. The scroll callbacks are
 * left empty.
 */
package com.galtenor.kxqp.ui;

import android.os.Message;
import android.support.v4.view.ViewPager;

final class NavPageChangeListener implements ViewPager.OnPageChangeListener {
    final NavActivity activity;

    NavPageChangeListener(NavActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageSelected(int position) {
        // obtainMessage takes a message from the shared pool with its target set to this handler.
        Message message = activity.handler.obtainMessage(4);
        message.arg1 = position;
        activity.handler.sendMessage(message);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public final void onPageScrollStateChanged(int state) {

    }
}
