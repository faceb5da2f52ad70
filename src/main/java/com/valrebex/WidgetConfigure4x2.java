/*
 * Saves the base widget configuration, then records size 4x2 under widgetSize_<id>.
 */
package com.valrebex;

import app.feeds.FeedStore;

public class WidgetConfigure4x2 extends WidgetConfigure {
	@Override
	protected void saveWidgetConfig() {
		super.saveWidgetConfig();
		FeedStore.getPrefs(this).edit().putString("widgetSize_" + widgetId, "4x2").commit();
	}
}
