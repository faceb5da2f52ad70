package com.valrebex.widget;

import prefs.PrefsStore;

public class WidgetConfigure4x3 extends WidgetConfigure {
	@Override
	protected void saveSettings() {
		super.saveSettings();
		// Runs after the base settings are saved and records this widget's size under a per-id
		// key.
		PrefsStore.getPreferences(this).edit().putString("widgetSize_"+appWidgetId, "4x3").commit();
	}
}
