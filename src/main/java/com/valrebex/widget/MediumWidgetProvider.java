/*
 * Declares a widget provider subclass that adds nothing to WidgetProvider.
 */
package com.valrebex.widget;

public class MediumWidgetProvider extends WidgetProvider {

}
