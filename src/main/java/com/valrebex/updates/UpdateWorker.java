/*
 * Runs a full feed refresh as WorkManager work, either once on demand or periodically. One-time
 * requests share one tag and replace each other. Periodic requests carry a second tag that records
 * their interval, and refreshPeriodicUpdates compares that tag with the current setting to decide
 * whether to enqueue again. During a run, doWork sets an in-progress flag in the feed store's
 * preferences, may run the sync manager, and gathers feeds either by category or as one flat list.
 * It then loads each feed that allows auto-update, refreshes widgets, counts new articles, may
 * notify, saves a report and clears the flag. The isBg input decides which flag key is used, how
 * new articles are counted and whether to notify.
 */
package com.valrebex.updates;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.feeds.FeedStore;

import com.valrebex.CommonUtil;
import com.valrebex.Feed;
import com.valrebex.FeedInfo;
import com.valrebex.FeedMeta;
import com.valrebex.MainApp;
import com.valrebex.Settings;
import com.valrebex.feedly.FeedlySyncManager;
import com.valrebex.widget.WidgetProvider;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import notifications.UpdateNotifier;

import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateWorker extends Worker {

    public UpdateWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Cancels any earlier single update before enqueuing the new one. The returned LiveData
     * follows the new request by id, so a caller can watch its progress and read its newCount
     * output.
     */
    public static LiveData<WorkInfo> enqueueSingleUpdate(Context ctx) {
        WorkRequest workRequest =
                new OneTimeWorkRequest.Builder(UpdateWorker.class)
                        .addTag("update_all_single")
                        .setInputData(new Data.Builder()
                                .putBoolean("isBg", false)
                                .build())
                        .build();

        WorkManager workManager = WorkManager.getInstance(ctx);
        workManager.getWorkInfosByTag("update_all_single");
        workManager.cancelAllWorkByTag("update_all_single");
        workManager.enqueue(workRequest);

        return workManager.getWorkInfoByIdLiveData(workRequest.getId());
    }

    /**
     * Disables all feed updates. Can be re-enabled by calling enqueuePeriodicUpdate.
     */
    public static void cancelPeriodicUpdate(Context ctx) {
        WorkManager workManager = WorkManager.getInstance(ctx);
        workManager.cancelAllWorkByTag("update_all_periodic");
    }

    /**
     * One thread is shared by every refreshPeriodicUpdates call, so their checks run one after
     * another, never in parallel.
     */
    static final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Ensure that any periodic update task is in a valid state even after the minUpdateInterval
     * setting is changed.
     */
    public static void refreshPeriodicUpdates(Context ctx) {
        if (!Settings.isUpdateAutoOn(ctx)) {
            cancelPeriodicUpdate(ctx);
            return;
        }

        WorkManager workManager = WorkManager.getInstance(ctx);
        ListenableFuture<List<WorkInfo>> workInfos = workManager.getWorkInfosByTag("update_all_periodic");

        // The interval is in minutes. It is passed on with TimeUnit.MINUTES and forms the tag that
        // is checked; for example, 60 gives interval_60.
        long minInterval = Settings.getUpdateAutoInterval(ctx);

        // Waits for the scheduled work list off the calling thread
        executor.execute(() -> {
            try {
                // Blocks only the executor thread until the tag query completes. A failed or
                // interrupted query is logged and leaves the schedule unchanged.
                List<WorkInfo> workInfoList = workInfos.get();
                boolean scheduled = false;
                for (WorkInfo wi : workInfoList) {
                    // Any state other than CANCELLED counts as scheduled if the request carries the
                    // current interval's tag, and that request is kept unchanged. A new periodic
                    // request is enqueued only when no such request exists.
                    if (wi.getState() != WorkInfo.State.CANCELLED && wi.getTags().contains("interval_" + minInterval)) {
                        scheduled = true;
                        Log.d("UpdateWorker", "Already scheduled: " + wi);
                        break;
                    }
                }
                if (!scheduled) {
                    Log.d("UpdateWorker", "Scheduling updates @ " + minInterval + " minutes");
                    enqueuePeriodicUpdate(ctx, minInterval, TimeUnit.MINUTES);
                }
            } catch (ExecutionException | InterruptedException e) {
                Log.e("UpdateWorker", "setupOrCancelPeriodicUpdates: ", e);
            }
        });
    }

    /**
     * Called through the fetchIfAbsent callback for a loaded feed; it marks the stored feed list
     * as modified.
     */
    private static void onFeedUpdated(Context ctx, String url) {
        FeedStore.markListModified(ctx);
    }


    /**
     * Replaces any existing periodic work: the tag is cancelled, then the new request is enqueued,
     * tagged with its interval in minutes.
     * Constraints are fixed at enqueue time, so a change to the Wi-Fi-only setting takes effect
     * only after calling this again.
     */
    public static void enqueuePeriodicUpdate(Context ctx, long interval, TimeUnit unit) {
        PeriodicWorkRequest workRequest =
                new PeriodicWorkRequest.Builder(UpdateWorker.class,
                        interval, unit)
                        .addTag("update_all_periodic")
                        .addTag("interval_" + unit.toMinutes(interval))
                        .setInputData(new Data.Builder()
                                .putBoolean("isBg", true)
                                .build())
                        .setConstraints(new Constraints.Builder()
                                .setRequiresBatteryNotLow(true)
                                .setRequiredNetworkType(Settings.isWifiOnly(ctx) ? NetworkType.UNMETERED
                                        : NetworkType.CONNECTED)
                                .build())
                        .build();

        WorkManager workManager = WorkManager.getInstance(ctx);
        workManager.cancelAllWorkByTag("update_all_periodic");
        workManager.enqueue(workRequest);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        return doUpdateAllFeeds();
    }

    private void markUpdateInProgress(boolean bgUpdate) {
        SharedPreferences prefs = FeedStore.getPrefs(getApplicationContext());
        prefs.edit().putBoolean(bgUpdate ? "bg_update_in_progress" : "fg_update_in_progress", true).apply();
    }

    private void clearUpdateInProgress(boolean bgUpdate) {
        SharedPreferences prefs = FeedStore.getPrefs(getApplicationContext());
        prefs.edit().putBoolean(bgUpdate ? "bg_update_in_progress" : "fg_update_in_progress", false).apply();
    }

    @NonNull
    private ListenableWorker.Result doUpdateAllFeeds() {
        long startTime = System.currentTimeMillis();
        Context ctx = getApplicationContext();
        // Defaults to true when the key is absent, so work without input data is treated as a
        // background run.
        boolean bgUpdate = getInputData().getBoolean("isBg", true);
        // Read before any feed loads, so a foreground run counts only articles added after this
        // point.
        long maxId = FeedStore.getLatestArticleId(ctx);

        try {
            // The flag is cleared at the end of the normal path, and in the outer catch.
            markUpdateInProgress(bgUpdate);
            List<FeedInfo> feeds;

            // Sync runs before the feed list is read, so feeds it adds are included in this pass.
            // An exception from it ends the whole run as a failure in the outer catch.
            if (Settings.isFeedlySync(ctx) && Settings.getFeedlyId(ctx) != null) {
                new FeedlySyncManager(ctx).sync();
            }

            boolean hideCategories = Settings.isHideCategories(ctx);
            boolean groupByCategory = Settings.isGroupByCategory(ctx);

            // A flat list is used only when categories are hidden and not grouped. Otherwise feeds
            // are gathered per category, in the order getCategoryIds returns, each sorted by
            // sortInCategory and then title.
            if (hideCategories && !groupByCategory) {
                feeds = FeedStore.getFeeds(ctx, "sortOrder, title");
            } else {
                feeds = new ArrayList<>();
                List<Long> catIdsToUpdate = FeedStore.getCategoryIds(ctx, true);
                for (long catId : catIdsToUpdate) {
                    List<FeedInfo> categoryFeeds = FeedStore.queryFeeds(ctx,
                            "sortInCategory, title", catId + "");
                    feeds.addAll(categoryFeeds);
                }
            }

            int updCount = 0;
            int errCount = 0;
            // Progress is 1-based: with 5 feeds, the first progress report is 1 of 5.
            int pos = 1;
            int totalFeeds = feeds.size();

            for (FeedInfo feedInfo : feeds) {
                setProgressAsync(new Data.Builder().putInt("progressNumber", pos).putInt("progressTotal", totalFeeds).
                        putString("progressTitle", feedInfo.title).build());

                // Incremented before the checks below, so feeds skipped for noAutoUpdate still
                // advance the progress count.
                pos++;
                String url = feedInfo.url;

                boolean autoUpdateOn = true;

                try {
                    FeedMeta meta = FeedMeta.loadMeta(ctx, url);
                    // A feed with no stored meta is skipped like one with auto-update off, and
                    // neither counts as an error.
                    autoUpdateOn = meta != null && !meta.noAutoUpdate;
                    if (!autoUpdateOn) {
                        continue;
                    }
                    Feed feed = new Feed(url);
                    DefaultHttpClient httpClient = CommonUtil.createHttpClient(ctx);
                    try {
                        feed.loadContent(false, ctx, httpClient, true);
                        // Each feed that loads counts once, either as updated or as an error.
                        if (feed.isSuccess()) {
                            updCount++;
                        }

                        if (!feed.isSuccess()) {
                            errCount++;
                        } else {
                            feed.getNewItemCount();
                        }
                        // Passes a callback that marks the feed list modified; whether and when it
                        // runs is up to fetchIfAbsent.
                        CommonUtil.fetchIfAbsent(ctx, url, feedUrl -> {
                            onFeedUpdated(ctx, feedUrl);
                        });
                    } catch (Exception e) {
                        Log.e("UpdateWorker", "Error in automatic update", e);
                        errCount++;
                    }
                } catch (Exception e) {
                    Log.e("UpdateWorker", "Error in automatic update", e);
                    errCount++;
                }
            }

            WidgetProvider.refreshAllWidgets(ctx);
            int newCount = 0;
            // Background runs use the store's count of new articles; foreground runs count ids
            // above the maximum read at the start.
            if (bgUpdate) {
                newCount = FeedStore.countNewArticles(ctx);
            } else {
                newCount = FeedStore.countArticlesAfter(ctx, maxId);
            }

            // Notifies only for background runs, and only while the main list is not resumed.
            if (bgUpdate && !MainApp.isMainListResumed()) {
                UpdateNotifier.notifyNewItems(ctx, newCount);
            }
            // The report is saved and the flag cleared only on the normal path. The catch below
            // clears the flag but saves no report.
            FeedStore.saveUpdateReport(ctx, startTime, newCount, updCount, errCount);
            clearUpdateInProgress(bgUpdate);

            // newCount is returned as output data, readable through the LiveData that
            // enqueueSingleUpdate returns.
            return ListenableWorker.Result.success(new Data.Builder()
                    .putInt("newCount", newCount)
                    .build());
        } catch (Exception e) {
            Log.e("UpdateWorker", "updateAllFeedsSync: failed", e);
            clearUpdateInProgress(bgUpdate);
            return ListenableWorker.Result.failure();
        }
    }

}
