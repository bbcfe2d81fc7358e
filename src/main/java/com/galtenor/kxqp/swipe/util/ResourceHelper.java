package com.galtenor.kxqp.swipe.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Looks up the app's resources by name; a name with no resource gives 0, or null for a layout.
 */
public final class ResourceHelper {

    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static View inflate(Context context, String layoutName) {
        int layoutId = getIdentifier(context, layoutName, "layout");
        return layoutId == 0 ? null : LayoutInflater.from(context).inflate(layoutId, null);
    }

    /**
     * The theme that the manifest sets on the application.
     */
    public static int getStyle(Context context) {
        return context.getApplicationInfo().theme;
    }
}
