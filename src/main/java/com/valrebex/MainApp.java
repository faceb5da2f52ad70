/*
 * Sets up process-wide services with the application context when the app starts (image cache,
 * theme colours, app setup), then refreshes all widgets. It also keeps a static flag for whether
 * the main list is currently resumed.
 */
package com.valrebex;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import cache.ImageCache;

import com.valrebex.widget.WidgetProvider;

import setup.AppSetup;

import theme.ThemeColors;

public class MainApp extends Application {

    /**
     * Read and written only by the static synchronized methods below, so every access holds the
     * class lock; it is false until resumeMainList runs.
     */
    private static boolean mainListResumed;

    public static synchronized boolean isMainListResumed() {
        return mainListResumed;
    }


    public synchronized static void pauseMainList() {
        Log.d("MainApp", "setMainListPaused: PAUSED");
        mainListResumed = false;
    }

    public static synchronized void resumeMainList() {
        Log.d("MainApp", "setMainListResumed: RESUMED");
        mainListResumed = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        CommonUtil.getWebViewUserAgent(context);
        ImageCache.setContext(context);
        ThemeColors.init(context);
        AppSetup.init(context);
        WidgetProvider.refreshAllWidgets(context);
    }

}
