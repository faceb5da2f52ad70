/*
 * Holds the app's preferences and shows the screen that edits them. Static getters and setters
 * read and write the default SharedPreferences under fixed string keys, each getter with its own
 * fallback default, so the rest of the app can use them without an instance. The activity builds
 * its screen from R.xml.settings. It listens for preference changes only between onResume and
 * onPause, reacting by rescheduling updates, refreshing summaries, recreating itself for theme
 * changes, or opening the login screen. List-style values are stored as strings and parsed back to
 * numbers here, with some getters falling back to a default on bad text.
 */
package com.valrebex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valrebex.updates.UpdateWorker;

import crypto.Encrypter;

import java.util.concurrent.TimeUnit;

public class Settings extends PreferenceActivity {

	/**
	 * Registered in onResume and removed in onPause, so it only reacts to changes made while this
	 * screen is in the foreground; each branch matches a key exactly and does nothing for other
	 * keys.
	 */
	final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (prefs,
			key) -> {
		Context context = getApplicationContext();
		
		if ("update_auto_on".equals(key) ||
			"update_auto_interval".equals(key) ||
			"wifi_only".equals(key)) {
			
			// Any of the three keys changing reschedules from scratch: the periodic work is either
			// enqueued again with the current interval or cancelled.
			if (isUpdateAutoOn(context)) {
				// The interval comes from getUpdateAutoInterval, so it is already raised to at
				// least 15 minutes.
				UpdateWorker.enqueuePeriodicUpdate(context, getUpdateAutoInterval(context), TimeUnit.MINUTES);
			} else {
				UpdateWorker.cancelPeriodicUpdate(context);
			}
			
			updateSummaries();
		}
		
		else if ("feedly_email".equals(key) ||
				"max_messages".equals(key) ||
				"delete_older_than".equals(key) ||
				"cache_images".equals(key)) {
			updateSummaries();
		}
		
		else if ("feedly_sync".equals(key)) {
			// Only switching sync on matters; if no account email has been stored yet, the login
			// screen is opened instead of leaving sync on without an account.
			if (prefs.getBoolean(key, false)) {
				if (getFeedlyEmail(context) == null) {
					startActivity(new Intent("com.valrebex.action.FEEDLY_EXT_LOGIN"));
				}
			}
		}
		
		else if ("theme_dark".equals(key) || "theme_automatic".equals(key)) {
			// Recreating reruns onCreate, where setTheme picks the theme from the new values.
			recreate();
		}
		
		else if ("font_size".equals(key) || "title_font_size".equals(key)) {
			updateFontSizeSummaries();
		}
	};

	/////////////////////////
	// STATIC METHODS

	public static boolean isFeedlyOnlyNew(Context context) {
		// Every getter below reads straight from the default preferences with its own fallback, so
		// a key that was never written yields that default rather than anything from the XML.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("feedly_only_new", true);
	}
	
	public static boolean isFeedlySync(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("feedly_sync", false);
	}

	public static boolean isGroupByCategory(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("groupByCategory", true);
	}

	public static boolean isHideAllItems(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hide_all_items", false);
	}

	public static boolean isHideCategories(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hideCategories", false);
	}

	public static boolean isHideRead(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hide_read", false);
	}

	public static boolean isNotificationNewOnly(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notification_new_only", true);
	}
	
	public static boolean isNotificationAlertLight(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notification_alert_light", false);
	}
	
	public static boolean isNotificationAlertSound(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notification_alert_sound", false);
	}

    public static boolean isReadInFullscreen(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("read_in_fullscreen", false);
    }
    
    public static boolean isScaleImages(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("scale_images", true);
    }

    public static boolean isScrollToTopOnExpand(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("scroll_to_top_on_expand", true);
    }

    public static boolean isUseSerifFont(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_serif_font", false);
    }
    
    public static boolean isActionButtons(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("action_buttons", true);
    }

    public static boolean isLongDates(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("long_dates", false);
    }

    public static boolean isSortReversed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sort_reversed", false);
    }

    // True unless the system explicitly reports day mode
    public static boolean isNightMode(Context context) {
        // Only UI_MODE_NIGHT_NO counts as day: for example, an undefined night bit
        // (UI_MODE_NIGHT_UNDEFINED) also makes this return true.
        boolean isDayMode = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO;
        return !isDayMode;
	}

    public static boolean isUpdateOnOpen(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("update_on_open", true);
    }
	
	public static boolean isWifiOnly(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wifi_only", false);
	}

	public static void setAllItemsColor(Context context, String argbHex) {
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putString("all_items_color", argbHex).apply();
	}

    public static void setAutohideReadOnOpen(Context context, boolean on) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("autohide_read_on_open", on).apply();
    }

    public static void setCompressedTitles(Context context, boolean on) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("compressed_titles", on).apply();
    }

    public static void setThemeDark(Context context, boolean on) {
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putBoolean("theme_dark", on).apply();
	}
	
	public static void setDrawerVisible(Context context, boolean on) {
        PreferenceManager.getDefaultSharedPreferences(context)
						 .edit().putBoolean("drawer_visible", on).apply();
	}

    public static void setFeedlyEmail(Context context, String email) {
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putString("feedly_email", email).apply();
	}

    public static void setFeedlyAt(Context context, String at) {
        PreferenceManager.getDefaultSharedPreferences(context)
                         .edit().putString("feedly_at", at).apply();
	}
	
	public static String getAllItemsColor(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("all_items_color", "#88cc99");
	}
	
	/**
	 * Stored as a long; getFeedlyAtEx returns 0 when nothing has been saved.
	 */
	public static void setFeedlyAtEx(Context context, long expiryTime) {
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putLong("feedly_at_ex", expiryTime).apply();
	}

	/**
	 * The parsed number is used directly as an index into the cache_images_labels array by
	 * updateSummaries, so stored values must stay within that array's range.
	 */
	public static int getCacheImages(Context context) {
		return Integer.parseInt(PreferenceManager
				.getDefaultSharedPreferences(context)
				.getString("cache_images", "0"));
	}

	public static void setFeedlyId(Context context, String id) {
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putString("feedly_id", id).apply();
	}

	/**
	 * Unlike getCacheImages, text that is not a number falls back to 0 instead of throwing.
	 */
	public static int getDeleteOlderThan(Context context) {
		String def = "0";
		String value = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("delete_older_than", def);
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return Integer.parseInt(def);
		}
	}

	public static void setFeedlyRt(Context context, String rt) {
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putString("feedly_rt", rt).apply();
	}
	
	public static void setFeedlySync(Context context, boolean sync) {
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putBoolean("feedly_sync", sync).apply();
	}

	public static String getFeedlyEmail(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("feedly_email", null);
	}

	/**
	 * Written as decimal text, the same string form the font size list uses, which getFontSize
	 * parses back.
	 */
	public static void setFontSize(Context context, int size) {
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putString("font_size", Integer.toString(size)).apply();
	}

	public static String getFeedlyAt(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("feedly_at", null);
	}
	
	public static long getFeedlyAtEx(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong("feedly_at_ex", 0);
	}

	public static void setGroupByCategory(Context context, boolean enable) {
		PreferenceManager.getDefaultSharedPreferences(context)
						 .edit().putBoolean("groupByCategory", enable).apply();
	}

	public static String getFeedlyId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("feedly_id", null);
	}
	
	public static void setHideAllItems(Context context, boolean hide) {
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putBoolean("hide_all_items", hide).apply();
	}
	
	public static String getFeedlyRt(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("feedly_rt", null);
	}
	
	public static void setHideCategories(Context context, boolean hide) {
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putBoolean("hideCategories", hide).apply();
	}

	/**
	 * The fallback comes from the R.integer.default_font resource and is used both when the key is
	 * missing and when the stored text does not parse.
	 */
	public static int getFontSize(Context context) {
		int def = context.getResources().getInteger(R.integer.default_font);
        String value = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("font_size", "" + def);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
			return def;
        }
	}

    public static void setHideRead(Context context, boolean hide) {
        PreferenceManager.getDefaultSharedPreferences(context)
						 .edit().putBoolean("hide_read", hide).apply();
    }

    public static int getLineSpacing(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
				.getInt("line_spacing", context.getResources().getInteger(R.integer.default_line_spacing));
    }

    public static void setLineSpacing(Context context, int spacing) {
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putInt("line_spacing", spacing).apply();
    }

	/**
	 * Returned as raw text and not parsed, because updateSummaries compares it directly against
	 * the max_msg_values strings.
	 */
	public static String getMaxMessages(Context context) {
		String def = "-1";
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("max_messages", def);
	}

	public static void setRilAccountName(Context context, String name) {
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putString("ril_account_name", name).apply();
	}
	
	public static String getNotificationSoundUri(Context context) {
		String def = "content://settings/system/notification_sound";
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("notification_sound_uri", def);
	}

	public static void setRilAccountPass(Context context, String pass) {
		// The account name must be stored before the password: the key is built from its hash, so
		// a null name fails here.
		String rilId = getRilAccountName(context);
		// For a name "abc" the hashCode is 96354, hex "17862", giving the key "~17862*";
		// getRilAccountPass rebuilds the same key, so changing the name afterwards makes the
		// stored password decrypt under a different key.
		String key = "~" + Integer.toHexString(rilId.hashCode()) + "*";
		String encrypted = new Encrypter(key).encrypt(pass);
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putString("ril_account_pass", encrypted).apply();
	}

	public static String getRilAccountName(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("ril_account_name", null);
	}
	
	public static void setShowedIntro(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context)
		                 .edit().putBoolean("showed_intro", true).apply();
	}
	
	public static String getRilAccountPass(Context context) {
		String rilId = getRilAccountName(context);
		// With no account name no key can be built, so null is returned without reading the stored
		// value.
		if (rilId == null) return null;
		String key = "~" + Integer.toHexString(rilId.hashCode()) + "*";
		Encrypter encrypter = new Encrypter(key);
		String encoded = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("ril_account_pass", null);
		// Null when nothing was stored; otherwise the stored text is decrypted with the key
		// derived from the current name.
		return (encoded != null) ? encrypter.decrypt(encoded) : null;
	}

	public static void setActionButtons(Context context, boolean show) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("action_buttons", show).apply();
	}
	
	public static int getTitleFontSize(Context context) {

		int def = context.getResources().getInteger(R.integer.default_title_font);
        String value = PreferenceManager.getDefaultSharedPreferences(context)
							.getString("title_font_size", "" + def);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
	}
	
	public static void setSortReversed(Context context, boolean reverse) {
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putBoolean("sort_reversed", reverse).apply();
	}

    /**
     * No fallback for bad text here: a value that does not parse throws NumberFormatException.
     */
    public static int getUpdateAutoInterval(Context context) {
        String intervalString = PreferenceManager.getDefaultSharedPreferences(context)
							.getString("update_auto_interval", "60");
        int intParsed = Integer.parseInt(intervalString);
        // Sets a floor of 15 minutes: a stored "5" yields 15, while the default "60" stays 60.
        return Math.max(intParsed, 15);
    }

    public static void setTitleFontSize(Context context, int size) {
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putString("title_font_size", Integer.toString(size)).apply();
	}
	
	public static boolean isIntroPending(Context context) {
		return !PreferenceManager.getDefaultSharedPreferences(context)
		                         .getBoolean("showed_intro", false);
	}

	public static boolean isAllowPlugins(Context context) {
		return PreferenceManager
				.getDefaultSharedPreferences(context)
				.getBoolean("allow_plugins", true);
	}
	
	public static boolean isAutohideReadOnOpen(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("autohide_read_on_open", false);
    }

	/**
	 * Stores the package's own versionCode; if the package lookup fails, the error is logged and
	 * nothing is written.
	 */
	public static void recordLastSeenVersion(Context context)
	{
		try {
			int versionNumber = context.getPackageManager()
									   .getPackageInfo(context.getPackageName(), 0).versionCode;
			PreferenceManager.getDefaultSharedPreferences(context)
							 .edit().putInt("last_seen_version", versionNumber).apply();
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("MainApp", "Error finding our own package!");
		}
	}
	
	public static boolean isUpdateAutoOn(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("update_auto_on", true);
	}
	
	public static boolean isThemeAutomatic(Context context) {
		// Automatic theming exists only on Android 10 (Q) and later; below that this is false
		// whatever the stored value is.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) &&
			   PreferenceManager.getDefaultSharedPreferences(context).getBoolean("theme_automatic", true);
	}
	
	public static boolean isMarkAllReadCloses(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("mark_all_read_closes", false);
	}
	
	public static boolean isCompressedTitles(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("compressed_titles", false);
	}

	/**
	 * On Q and later with automatic theming on (the default), the system night mode decides;
	 * otherwise theme_dark decides, and it defaults to dark when never set.
	 */
	public static boolean isDarkTheme(Context context) {
		SharedPreferences mainSettings = PreferenceManager.getDefaultSharedPreferences(context);
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) &&
				mainSettings.getBoolean("theme_automatic", true)) {
			return isNightMode(context);
		} else {
			return mainSettings.getBoolean("theme_dark", true);
		}
	}
	
	public static boolean isDrawerVisible(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("drawer_visible", false);
	}


	/////////////////////////
	// INSTANCE METHODS
	
	// LIFECYCLE
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and before the preferences are inflated,
		// so that they are built with it.
		setTheme(isDarkTheme(this) ? R.style.MyMaterialTheme : R.style.MyMaterialThemeLight);
		setTitle(R.string.settings);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		// Below Android 10 the automatic theme box is disabled and labelled as needing Android 10,
		// and the dark theme box has its declared dependency cleared so it does not follow another
		// preference's state.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			Preference automaticThemeCheckbox = findPreference("theme_automatic");
			automaticThemeCheckbox.setEnabled(false);
			automaticThemeCheckbox.setSummary(R.string.requires_android_10);
			Preference darkThemeCheckbox = findPreference("theme_dark");
			darkThemeCheckbox.setDependency(null);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here matches the registration in onResume, so the listener is never
		// registered twice.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registration happens before updateSummaries, so changes that method writes, such as
		// turning sync off, reach the listener too.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(preferenceListener);
		updateSummaries();
		updateFontSizeSummaries();
	}

	/**
	 * The values and names arrays are parallel: a value at index i is shown with the name at the
	 * same index. If the stored size matches no value, the summary is left unchanged.
	 */
	void updateFontSizeSummaries() {
		String[] fontValues = getResources().getStringArray(R.array.font_size_values_preference);
		String[] fontNames = getResources().getStringArray(R.array.font_size_entries_preference);

		// The number is turned back into text to compare it with the string values, for example 18
		// becomes "18".
		String titleSize = getTitleFontSize(this) + "";
		for (int i = 0; i < fontValues.length; i++) {
			if (titleSize.equals(fontValues[i])) {
				Preference preference = findPreference("title_font_size");
				preference.setSummary(fontNames[i]);
				break;
			}
		}
		String fontSize = getFontSize(this) + "";
		for (int i = 0; i < fontValues.length; i++) {
			if (fontSize.equals(fontValues[i])) {
				Preference preference = findPreference("font_size");
				preference.setSummary(fontNames[i]);
				break;
			}
		}
	}
	
	/**
	 * Refreshes each summary from the stored values. The list entries are found by scanning the
	 * values array for the stored value and using the entry at the same index; when nothing
	 * matches, the summary stays as it was.
	 */
	void updateSummaries() {
		
		Preference preference;
		
		preference = findPreference("feedly_login");
		String email = getFeedlyEmail(getApplicationContext());
		// The "logged in" summary is set only when an email is stored, and only if the login entry
		// is on this screen.
		if (preference != null && email != null) {
			preference.setSummary(getString(R.string.logged_in_as) + " " + email);
		}
		// With no account email, sync is forced off both in storage and on the visible checkbox.
		// The listener sees feedly_sync turn false, so its login branch does nothing.
		if (email == null) {
			setFeedlySync(this, false);
			CheckBoxPreference checkbox = (CheckBoxPreference) findPreference("feedly_sync");
			checkbox.setChecked(false);
		}

		preference = findPreference("update_auto_interval");
		String[] entries = getResources().getStringArray(R.array.interval_list_preference);
		String[] entryValues = getResources().getStringArray(R.array.interval_values_list_preference);
		int i = 0;
		// The clamped interval is compared, so a stored value below 15 shows the label for "15" if
		// the list has one.
		int interval = getUpdateAutoInterval(this);
		for (String val : entryValues) {
			if (val.equals("" + interval)) {
				preference.setSummary(entries[i]);
				break;
			}
			i++;
		}
		
		preference = findPreference("max_messages");
		entries = getResources().getStringArray(R.array.max_msg_list);
		entryValues = getResources().getStringArray(R.array.max_msg_values);
		i = 0;
		String maxmsg = getMaxMessages(this);
		for (String val : entryValues) {
			if (val.equals(maxmsg)) {
				preference.setSummary(entries[i]);
				break;
			}
			i++;
		}
		
		preference = findPreference("delete_older_than");
		entries = getResources().getStringArray(R.array.delete_older_than_list);
		entryValues = getResources().getStringArray(R.array.delete_older_than_values);
		i = 0;
		// Bad text was already turned into 0 by getDeleteOlderThan, so it shows the label for "0"
		// if one exists.
		int delete = getDeleteOlderThan(this);
		for (String val : entryValues) {
			if (val.equals("" + delete)) {
				preference.setSummary(entries[i]);
				break;
			}
			i++;
		}
		
		preference = findPreference("notification_sound_uri");
		Uri sndUri = Uri.parse(getNotificationSoundUri(this));
		// The summary changes only when a ringtone can be resolved from the stored URI; otherwise
		// the previous summary stays.
		Ringtone tone = RingtoneManager.getRingtone(this, sndUri);
		if (tone != null) {
			preference.setSummary(tone.getTitle(this));
		}

		preference = findPreference("cache_images");
		entries = getResources().getStringArray(R.array.cache_images_labels);
		// The stored number is used directly as the label index.
		preference.setSummary(entries[getCacheImages(this)]);

		// The feedly_test entry is removed from the screen whenever it is present, so it never
		// shows here.
		preference = findPreference("feedly_test");
		if (preference != null) {
			getPreferenceScreen().removePreference(preference);
		}
	}

	/**
	 * Address of the read-later service that PocketSaver sends its add requests to. The default is
	 * the service's own address.
	 */
	public static String getRilBaseUrl(Context context) {
		String def = "https://readitlaterlist.com";
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("ril_base_url", def);
	}

	/**
	 * The address of the Feedly API the sync client and the login's token call talk to.
	 */
	public static String getFeedlyBaseUrl(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("feedly_base_url", "https://cloud.feedly.com");
	}

	/** Whether UpdateService shows its progress notification while a run is going. */
	public static boolean isOngoingNotificationEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notify_updates_ongoing", true);
	}

	/** Milliseconds between widget rotations, as WidgetConfigure stores it (default one hour). */
	public static long getRotationInterval(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong("widget_rotate_interval", 60 * 60 * 1000L);
	}
}
