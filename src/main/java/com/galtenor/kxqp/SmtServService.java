package com.galtenor.kxqp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import com.galtenor.kxqp.cache.ControlConfig;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * First-run service: "upload" posts the device's parameters to the config server, which stores the
 * controls mask; "addApps" records the packages named in the extra "pkgs" as added apps.
 */
public class SmtServService extends Service {
    public static final String ACTION_UPLOAD = "com.galtenor.kxqp.action.upload";

    public static final String ACTION_ADD_APPS = "com.galtenor.kxqp.action.addApps";

    /**
     * Preferences holding the added apps under KEY_ADDED, read by the main screen.
     */
    public static final String PREFS_APPS = "apps";

    public static final String KEY_ADDED = "added";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_UPLOAD.equals(action)) {
            Map params = new LinkedHashMap();
            params.put("pkg", getPackageName());
            params.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
            params.put("model", Build.MODEL);
            ControlConfig.fetchControlsAsync(getApplicationContext(), ControlConfig.toQueryString(params));
        } else if (ACTION_ADD_APPS.equals(action)) {
            SharedPreferences prefs = getSharedPreferences(PREFS_APPS, Context.MODE_MULTI_PROCESS);
            Set added = new HashSet(prefs.getStringSet(KEY_ADDED, new HashSet()));
            for (String pkg : intent.getStringExtra("pkgs").split(",")) {
                added.add(pkg.trim());
            }
            prefs.edit().putStringSet(KEY_ADDED, added).commit();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
