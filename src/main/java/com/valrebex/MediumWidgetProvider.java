/*
 * Declares a widget provider type that reuses WidgetProvider's behavior without changes.
 */
package com.valrebex;

public class MediumWidgetProvider extends WidgetProvider {

}
