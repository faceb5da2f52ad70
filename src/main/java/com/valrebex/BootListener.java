package com.valrebex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valrebex.updates.UpdateWorker;
import com.valrebex.widget.WidgetProvider;

public class BootListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Does nothing unless the user turned on the on-boot setting, which is off by default. If
        // it is on, restores scheduled updates and redraws the widgets.
        if (prefs.getBoolean("update_auto_on_boot", false)) {
            UpdateWorker.refreshPeriodicUpdates(context);
            WidgetProvider.refreshAllWidgets(context);
        }
    }
}
