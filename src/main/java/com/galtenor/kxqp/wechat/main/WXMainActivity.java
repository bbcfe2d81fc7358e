/*
 * Builds the main screen from the added-apps set that SmtServService writes. Each stored package
 * name is turned into its installed label, and the labels fill a plain ListView that becomes the
 * whole content view.
 */
package com.galtenor.kxqp.wechat.main;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galtenor.kxqp.SmtServService;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Main screen: lists, by label, the apps that SmtServService recorded as added.
 */
public class WXMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager pm = getPackageManager();
        ArrayList labels = new ArrayList();
        // A missing set gives an empty list, and a set has no fixed order, so the row order is not
        // fixed either.
        for (Object pkg : getSharedPreferences(SmtServService.PREFS_APPS, Context.MODE_MULTI_PROCESS)
                .getStringSet(SmtServService.KEY_ADDED, new HashSet())) {
            try {
                labels.add(pm.getApplicationInfo((String) pkg, 0).loadLabel(pm).toString());
            } catch (PackageManager.NameNotFoundException e) {
                // A package that is not installed still shows, by its raw name, instead of being
                // dropped.
                labels.add(pkg);
            }
        }

        ListView appList = new ListView(this);
        appList.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, labels));
        setContentView(appList);
    }
}
