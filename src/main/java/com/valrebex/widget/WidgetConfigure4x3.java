/*
 * Saves the inherited widget configuration, then stores "4x3" under this widget's size key.
 */
package com.valrebex.widget;

import app.feeds.FeedStore;

public class WidgetConfigure4x3 extends WidgetConfigure {
	@Override
	protected void saveConfiguration() {
		super.saveConfiguration();
		FeedStore.getPrefs(this).edit().putString("widgetSize_"+widgetId, "4x3").commit();
	}
}
