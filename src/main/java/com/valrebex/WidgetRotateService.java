package com.valrebex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;

import app.feeds.FeedStore;

import java.util.Set;

public class WidgetRotateService extends Service {
    
    public static void start(Context context) {
        context.startService(new Intent(
            context, WidgetRotateService.class));
    }
    
    private void handleIntent(final Intent intent, final int startId) {
        final AppWidgetManager appWidgetManager =
            AppWidgetManager.getInstance(this);
        if (intent.getDataString() != null) {
            Uri uri = intent.getData();
            // The host of the data URI is the widget id, and any path other than "/next" rotates
            // backward.
            WidgetProvider.rotateWidget(
                WidgetRotateService.this,
                appWidgetManager,
                Integer.parseInt(uri.getHost()),
                "/next".equals(uri.getPath()));
            // stopSelf(startId) stops the service only if no later start request has arrived since
            // this one.
            stopSelf(startId);
            
            scheduleNext();
        } else {
            Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Set<String> keys = FeedStore.getPrefs(
                                WidgetRotateService.this).getAll().keySet();
                            for (String k : keys) {
                                if (k.startsWith("widget_")) {
                                    String[] config = FeedStore.readUriList(k,
                                        WidgetRotateService.this);
                                    if (config != null) {
                                        int widgetId = Integer.parseInt(k.substring(7));
                                        // Each configured widget moves one pair forward;
                                        // rotateWidget itself skips lists with fewer than two
                                        // pairs.
                                        WidgetProvider.rotateWidget(
                                            WidgetRotateService.this,
                                            appWidgetManager,
                                            widgetId, true);
                                    }
                                }
                            }
                        } catch (RuntimeException ex) {
                            Log.e("ValreBex", "Error rotating widgets", ex);
                        }
                        // Schedule next update
                        scheduleNext();
                        // Done
                        WidgetRotateService.this.stopSelf(startId);
                    }
                };
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }
    
    /**
     * Interval in milliseconds from the app preferences, one hour when unset. A value of zero or
     * less turns periodic rotation off in scheduleNext.
     */
    long getRotateInterval() {
        return CommonUtil.getPreferences(this)
            .getLong("widget_rotate_interval", 
            DateUtils.HOUR_IN_MILLIS);
    }
    
    /**
     * The alarm intent carries no data, so when it fires the rotate-all branch runs. Cancelling
     * first leaves at most one pending alarm. RTC does not wake a sleeping device, so a rotation
     * that falls due waits until the device wakes.
     */
    void scheduleNext() {
        AlarmManager am = (AlarmManager)
            getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(this, 0,
            new Intent(this, WidgetRotateService.class), 0);
        am.cancel(pi);
        
        long interval = getRotateInterval();
        if (interval > 0) {
            am.set(AlarmManager.RTC,
                System.currentTimeMillis() + interval, pi);
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored. START_REDELIVER_INTENT makes the system restart the service
        // with the last intent if it is killed before stopSelf.
        if (intent != null) {
            handleIntent(intent, startId);
        }
        return START_REDELIVER_INTENT;
    }
}
