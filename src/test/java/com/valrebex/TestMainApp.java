/*
 * Prepares the test process before the app's own start-up in two ways. It routes https URL
 * connections to plain http, and it installs a WorkManager whose executors all run on the calling
 * thread. Every work request reaches a scheduler that only records its id in scheduled, so no work
 * ever runs by itself; tests take an id and call runWork. setDelegate is called before
 * super.onCreate, so any WorkManager.getInstance made while MainApp starts returns this instance.
 */
package com.valrebex;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.impl.Processor;
import androidx.work.impl.Scheduler;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Host set-up for Robolectric, which creates this class in place of MainApp (the "Test" prefix
 * convention): WorkManager is initialised before MainApp.onCreate schedules the periodic update,
 * as a device's start-up provider does, with its work on the calling thread and a scheduler that
 * only records what is due; a test runs a recorded work with {@link #runWork}. The stand-in
 * sites answer https (favicons are asked for at https://{feed host}) as plain http, and no other
 * host is reached: https elsewhere fails at once.
 */
public class TestMainApp extends MainApp {
    static {
        // setURLStreamHandlerFactory may be called only once per JVM and throws an Error after
        // that, so later sandboxes keep the factory the first one set.
        try {
            // Returning null for every other protocol keeps the JVM's built-in handlers; https is
            // reopened as http to the same host, port and file, so a local server needs no TLS.
            URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                protected URLConnection openConnection(URL u) throws IOException {
                    // Only the loopback address is let through; any other https host throws before
                    // any connection is tried.
                    if (!"127.0.0.1".equals(u.getHost())) throw new IOException("no public host in tests: " + u);
                    return new URL("http", u.getHost(), u.getPort(), u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set in an earlier sandbox of this JVM
        }
    }

    /**
     * Synchronized because work may be scheduled from threads other than the test's; it is cleared
     * at each app start.
     */
    static final List<String> scheduled = Collections.synchronizedList(new ArrayList<>());
    static WorkManagerImpl workManager;

    @Override
    public void onCreate() {
        scheduled.clear();
        // Every executor below runs its task at once on the caller, so enqueueing, database writes
        // and startWork are finished when the call returns.
        Executor inline = Runnable::run;
        SerialExecutor background = new SerialExecutor(inline);
        TaskExecutor tasks = new TaskExecutor() {
            public void postToMainThread(Runnable r) { r.run(); }
            public Executor getMainThreadExecutor() { return inline; }
            public void executeOnBackgroundThread(Runnable r) { r.run(); }
            public SerialExecutor getBackgroundExecutor() { return background; }
        };
        Configuration conf = new Configuration.Builder().setExecutor(inline).build();
        Context c = this;
        // The true flag makes WorkManager use an in-memory database, so no work record outlives
        // this app instance.
        WorkDatabase db = WorkDatabase.create(c, background, true);
        List<Scheduler> schedulers = Collections.singletonList(new Scheduler() {
            public void schedule(WorkSpec... specs) { for (WorkSpec s : specs) scheduled.add(s.id); }
            // Cancelling drops the id, so scheduled only ever lists work still due.
            public void cancel(String id) { scheduled.remove(id); }
            public boolean hasLimitedSchedulingSlots() { return false; }
        });
        workManager = new WorkManagerImpl(c, conf, tasks, db, schedulers, new Processor(c, conf, tasks, db, schedulers));
        WorkManagerImpl.setDelegate(workManager);
        super.onCreate();
    }

    /** Runs a scheduled work now, as the system's scheduler would when it is due. */
    static void runWork(String id) {
        // startWork goes through the inline executors, so the work's outcome is already stored
        // when this returns, as the tests read it straight after.
        workManager.startWork(id);
    }
}
