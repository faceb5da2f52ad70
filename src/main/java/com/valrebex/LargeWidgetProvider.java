/*
 * Declares a widget provider type that inherits all of WidgetProvider's behavior unchanged.
 */
package com.valrebex;

public class LargeWidgetProvider extends WidgetProvider {

}
