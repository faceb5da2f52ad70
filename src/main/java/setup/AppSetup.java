/*
 * Single entry point for start-up work. It delegates to UpdateWorker, so the schedule matches the
 * current settings each time the process starts.
 */
package setup;

import android.content.Context;

import com.valrebex.updates.UpdateWorker;

/**
 * One-time start-up work run from MainApp.onCreate: puts the periodic feed update in the state
 * the settings ask for (scheduled at the chosen interval, or cancelled when automatic updates are
 * off).
 */
public class AppSetup {

    public static void init(Context context) {
        UpdateWorker.refreshPeriodicUpdates(context);
    }
}
