/*
 * Runs the first-launch upload against the stub ConfigServer in a separate JVM, started once for
 * the class on a free port. The tests check what the reply stores and how the next guide and the
 * main screen follow from it.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.support.v4.view.ViewPager;

import com.galtenor.kxqp.Start;
import com.galtenor.kxqp.cache.ControlConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmtServServiceTest {
    private static Process configServer;

    /** Starts stubs/ConfigServer.java serving controls "0100" (type 3 alone) and points the setting at it. */
    @BeforeClass
    public static void startConfigServer() throws Exception {
        // The stub runs on the same java binary as the tests, as a single-file source program.
        String java = ProcessHandle.current().info().command().get();
        configServer = new ProcessBuilder(java, "stubs/ConfigServer.java", "0", "0100", "7").start();
        // The stub's first output line is its address, so reading it blocks until the server
        // listens; everything from "http" on is the URL.
        String listening = new BufferedReader(new InputStreamReader(configServer.getInputStream())).readLine();
        System.setProperty("kxqp.config.url", listening.substring(listening.indexOf("http")));
    }

    @AfterClass
    public static void stopConfigServer() {
        configServer.destroy();
    }

    @Test
    public void firstRunStoresServedMaskAndNextGuideFollowsIt() throws Exception {
        Start.launch();
        Context context = RuntimeEnvironment.getApplication();
        // The assertions show the served controls "0100" stored as the int 4 and skip "7" stored
        // as the string downloadmode.
        assertEquals(4, context.getSharedPreferences("control", 0).getInt("controls", 0));
        assertEquals("7", context.getSharedPreferences("control", 0).getString("downloadmode", null));

        // The second launch reads the stored mask, so this guide shows only two pages.
        Start.launch();
        assertEquals(Arrays.asList("nav_page2", "nav_page3"),
                ((NavActivity.NavPagerAdapter) ((ViewPager) Start.view("vp")).getAdapter()).pageNames);
    }

    @Test
    public void replyWithStatusOtherThanOneStoresNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The stand-in answers status "0", with controls and skip, to a body that isn't key=value pairs.
        Start.runAndJoin(() -> ControlConfig.fetchControlsAsync(app, "not pairs"));
        assertFalse(app.getSharedPreferences("control", 0).contains("controls"));
    }

    @Test
    public void firstRunWithWeChatInstalledAddsItAndMainScreenListsIt() throws Exception {
        Start.install("com.tencent.mm", "WeChat");
        Start.launch();
        // 2000 ms of looper time lets what the launch scheduled run, and pass then runs the
        // services it started, before the added set is read.
        Start.pass(2000);
        assertEquals(new HashSet(Arrays.asList("com.tencent.mm")),
                RuntimeEnvironment.getApplication().getSharedPreferences("apps", 0).getStringSet("added", null));

        // Another 1000 ms puts explore past the guide's 3 s wait, so the main screen opens in the
        // next pass and lists WeChat by the label that install gave it.
        Start.pass(1000);
        NavActivityTest.exploreOnLastPage();
        Start.pass(0);
        assertTrue(Start.screen(), Start.screen().endsWith("apps added: WeChat"));
    }
}
