package com.valrebex.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class WidgetRotateWorker extends Worker {

    public WidgetRotateWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params)
    {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        return rotateWidget();
    }

    /**
     * Rotation always runs forward. The widget id travels in the input data under the standard
     * extra key.
     */
    public static void schedulePeriodicRotation(
            Context context, int widgetId, int repeatInterval, TimeUnit repeatIntervalTimeUnit)
    {
        PeriodicWorkRequest rotateReq = new PeriodicWorkRequest.Builder(WidgetRotateWorker.class, repeatInterval, repeatIntervalTimeUnit)
                .addTag("rotate_periodic_task")
                .addTag("appWidgetId" + widgetId)
                .setInputData(new Data.Builder()
                        .putBoolean("forward", true)
                        .putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                        .build())
                .setConstraints(new Constraints.Builder()
                        .setRequiresBatteryNotLow(true)
                        .build())
                .build();

        final WorkManager workManager = WorkManager.getInstance(context);
        workManager.cancelAllWorkByTag("appWidgetId" + widgetId);
        workManager.enqueue(rotateReq);
        workManager.pruneWork();
    }

    public static void cancelRotation(Context context, int widgetId) {
        WorkManager.getInstance(context).cancelAllWorkByTag("appWidgetId" + widgetId);
    }

    private Result rotateWidget() {
        // A request without an id fails immediately.
        int widgetId = getInputData().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
            return Result.failure();

        boolean forward = getInputData().getBoolean("forward", true);
        Context context = getApplicationContext();
        if (WidgetProvider.rotateFeed(context, widgetId, forward))
            return Result.success();

        // Attempt failed, so cancel the task
        cancelRotation(context, widgetId);
        return Result.failure();
    }
}
