package com.valrebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.feeds.FeedStore;

import dialogs.DialogUtils;

/**
 * Factory class to create dialogs
 *
 * <p>Creates the following dialogs: EULA (terms and conditions).</p>
 *
 * <p>Creates the following dialogs with parent
 * {@link Activity}: delete, edit, add category, clear search history,
 * import/export</p>
 */
public class DialogFactory {
  /**
   * Edit category dialog OK button clicked
   */
  static DialogInterface.OnClickListener editOkListener = (dialog, id) -> {
    renameCategory(dialog, id);
  };

  /**
   * Add category dialog OK button clicked
   */
  static final DialogInterface.OnClickListener addOkListener = (dialog, id) -> {
    addCategory(dialog, id);
  };

  /**
   * Delete category dialog OK button clicked
   */
  static final DialogInterface.OnClickListener deleteOkListener = (dialog, id) -> {
    confirmDeleteCategory(dialog, id);
  };

  /**
   * Create a dialog
   *
   * @param context
   *          calling context (activity). For most dialogs this activity WILL also
   *          be the parent.
   * @param type
   *          dialog type
   * @param isDarkTheme
   *          whether the dark theme colours are used
   * @return the newly created dialog
   */
  public static Dialog createDialog(final Context context, final int type,
      final boolean isDarkTheme) {
    Dialog dialog;
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // type values: 6 EULA, 5 about, 4 clear search history, 10 delete category, 9 add category, 12
    // import/export; any other value throws.
    switch (type) {
    case 6: // EULA
      WebView wv = new WebView(context);
      wv.loadUrl("file:///android_asset/EULA.html");
      CommonUtil.applyFontSize(14, wv);

      FrameLayout frameLayout = new FrameLayout(context);
      int padding = context.getResources()
          .getDimensionPixelSize(R.dimen.content_padding);
      frameLayout.setPadding(padding, padding, padding, padding);
      frameLayout.addView(wv);

      dialog = builder.setTitle(R.string.terms_and_conditions)
          .setView(frameLayout)
          .setPositiveButton(R.string.accept, (d, id) -> {
            onEulaAccepted(context, d, id);
          })
          .setNegativeButton(R.string.decline, (d, id) -> {
            onEulaDeclined(context, d, id);
          })
          .setOnCancelListener(d -> onEulaCancelled(context, d))
          .create();
      return dialog;
    case 5: { // About
      LayoutInflater inflater = LayoutInflater.from(context);
      View aboutView = inflater.inflate(R.layout.dialog_about, null);
      TextView textBody = (TextView)aboutView.findViewById(R.id.textBody);
      textBody.setTextColor(ContextCompat.getColor(context, isDarkTheme ? R.color.text_dark : R.color.text));
      // Stays null if the package lookup fails, so the about text is then formatted with a null
      // version.
      String versionName = null;
      try {
        PackageInfo packageInfo = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), 0);
        versionName = packageInfo.versionName;
      } catch (PackageManager.NameNotFoundException e) {
        // Should never happen
      }
      textBody
          .setText(Html.fromHtml(String.format(context.getString(R.string.about),
                  context.getText(R.string.all_rights_reserved), versionName, context.getText(R.string.please_support))));
      // Lets the links in the HTML body respond to taps.
      textBody.setMovementMethod(new LinkMovementMethod());
      textBody.setLinksClickable(true);
      dialog = builder.setView(aboutView).create();
      return dialog;
    }

    case 4: { // Clear search history
      dialog = builder.setTitle(R.string.delete_search_history_title).setMessage(R.string.confirm_search_hist_delete)
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              CommonUtil.clearSearchHistory(context);
            }
          }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // this is a dummy listener, do nothing.
                }
              }).create();
      return dialog;
    }

    case 10: // Delete category
      dialog = builder.setTitle(context.getString(R.string.confirm_delete_category))
          .setMessage(context.getString(R.string.category_delete_message))
          .setPositiveButton(android.R.string.yes, deleteOkListener)
          .setNegativeButton(android.R.string.cancel, null)
          .create();
      return dialog;

    case 9: { // Add category
      LayoutInflater inflater = LayoutInflater.from(context);
      View dialogView = inflater.inflate(R.layout.dialog_edit_category, null);
      DialogUtils.applyTheme((ViewGroup) dialogView.findViewById(R.id.layout_manage_feed), isDarkTheme);
      dialog = builder
          .setTitle(context.getString(R.string.add_category))
          .setView(dialogView)
          .setPositiveButton(android.R.string.ok, addOkListener)
          .setNegativeButton(android.R.string.cancel, null).create();
      return dialog;
    }

    case 12: { // Import/export
      LayoutInflater inflater = LayoutInflater.from(context);
      View dialogView = inflater.inflate(R.layout.dialog_import_export, null);
      dialog = builder
          .setTitle(context.getString(R.string.import_export))
          .setView(dialogView)
          .setNegativeButton(android.R.string.cancel, null).create();
      return dialog;
    }

    default:
      throw new IllegalStateException("Unexpected value: " + type);
    }
  }

  /**
   * Handle EULA acceptance
   *
   * @param context
   *          the dialog's parent context
   * @param dialog
   *          the dialog that was just accepted
   * @param id
   *          unused, required by interface
   */
  private static void onEulaAccepted(final Context context, final DialogInterface dialog, final int id) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // commit() writes synchronously, so the flag is stored before the dialog is dismissed.
    prefs.edit().putBoolean("acceptedEula", true).commit();
    dialog.dismiss();
  }

  /**
   * Handle EULA being declined
   *
   * @param context
   *          the dialog's parent context, finished if it is an activity
   * @param dialog
   *          dialog being declined
   * @param which
   *          unused
   */
  private static void onEulaDeclined(final Context context, final DialogInterface dialog, final int which) {
    // With a non-Activity context nothing is finished and the dialog just closes.
    if (context instanceof Activity) {
      Activity activity = (Activity) context;
      activity.finish();
    }
  }

  /**
   * Handle attempt to escape EULA dialog by cancelling it.
   *
   * @param context
   *          the dialog's parent context, finished if it is an activity
   * @param dialog
   *          dialog being cancelled
   */
  private static void onEulaCancelled(final Context context, final DialogInterface dialog) {
    if (context instanceof Activity) {
      Activity activity = (Activity)context;
      activity.finish();
    }
  }

  /**
   * Edit category listener: renames the category given by the edit text's tag
   *
   * @param dialog
   *          the dialog being dismissed
   * @param id
   *          unused
   */
  private static void renameCategory(final DialogInterface dialog, final int id) {
    // The interface passed to the listener is the AlertDialog, so the cast gives access to its
    // inflated view.
    Dialog d = (Dialog) dialog;
    EditText et = (EditText) d.findViewById(R.id.edit_category_name);
    // -2 remains the id when the tag is neither a CategoryInfo nor an Organize.ListItem, and the
    // update below then targets that id.
    long catId = -2;
    Object tag = et.getTag();
    if (tag instanceof CategoryInfo) {
      catId = ((CategoryInfo) tag).id;
    } else if (tag instanceof Organize.ListItem) {
      catId = ((Organize.ListItem) tag).id;
    }
    // The id becomes the last path segment, e.g. id 7 gives categoriesUri/7.
    Uri catUri = ContentUris.withAppendedId(Provider.categoriesUri, catId);
    ContentValues values = new ContentValues();
    // Leading and trailing whitespace is trimmed; an empty result is still written.
    values.put("title", et.getText().toString()
        .trim());
    d.getContext().getContentResolver()
        .update(catUri, values, null, null);
    // Runs only after the resolver update has returned.
    FeedStore.markListModified(d.getContext());
  }

  /**
   * Add the category based on input to the edit text.
   *
   * @param dialog
   *          the dialog producing this
   * @param id
   *          unused
   */
  private static void addCategory(final DialogInterface dialog, final int id) {
    Dialog d = (Dialog) dialog;
    EditText et = (EditText) d.findViewById(R.id.edit_category_name);
    String name = et.getText().toString().trim();
    // The dialog must have an owner activity set; with none, getOwnerActivity returns null and the
    // next line throws.
    Activity activity = d.getOwnerActivity();
    Context context = activity.getApplicationContext();
    FeedStore.ensureCategory(activity, name, null);
    FeedStore.markListModified(context);
  }

  /**
   * Got confirmation from user that they want to delete the category
   *
   * @param dialog
   *          the confirmation dialog
   * @param id
   *          unused
   */
  private static void confirmDeleteCategory(final DialogInterface dialog, final int id) {
    Dialog d = (Dialog) dialog;
    Activity activity = d.getOwnerActivity();

    Context appContext = activity.getApplicationContext();
    // Only MainListActivity and Organize owners are handled; for any other owner the click does
    // nothing.
    if (activity instanceof MainListActivity) {
      try {
        final MainListActivity ma = (MainListActivity) activity;
        // The selected item is taken to be a CategoryInfo; any exception from the lookup or cast
        // is swallowed, and nothing is deleted.
        final CategoryInfo category = (CategoryInfo) ma.listItems.get(ma.selectedPosition);
        // The delete and the reload run on a new thread, so reloadList is called from that thread,
        // not the UI thread.
        Thread t = new Thread() {
          @Override
          public void run() {
            FeedStore.deleteCategory(category.id, true, appContext);
            ma.reloadList(true);
          }
        };
        t.start();
      } catch (Exception e) {
      }
    } else if (activity instanceof Organize) {
      final Organize organize = (Organize) activity;
      // For Organize the row at the selected position goes, and Organize deletes its category.
      organize.removeItem(organize.selectedPosition);
    }
  }

  /**
   * Convenience routine to create and show a dialog
   *
   * @param context
   *          calling context
   * @param type
   *          dialog type
   */
  public static void showDialog(final Context context, final int type) {
    // The dark theme setting is read on each call.
    createDialog(context, type, Settings.isDarkTheme(context)).show();
  }

  /**
   * Create the edit category dialog
   *
   * @param context
   *          the calling context
   * @param name
   *          existing category name
   * @param tag
   *          object identifying the category, read back when the new name is
   *          saved
   * @return the created dialog
   */
  public static Dialog createEditCategoryDialog(final Context context, final CharSequence name, final Object tag) {
    LayoutInflater inflater = LayoutInflater.from(context);
    View dialogView = inflater.inflate(R.layout.dialog_edit_category, null);
    EditText editText = (EditText) dialogView.findViewById(R.id.edit_category_name);
    editText.setText(name);
    // renameCategory reads this tag back to get the category id; it must be a CategoryInfo or an
    // Organize.ListItem.
    editText.setTag(tag);
    return new AlertDialog.Builder(context)
        .setTitle(context.getString(R.string.edit_category_name)).setView(dialogView)
        .setPositiveButton(android.R.string.ok, editOkListener)
        .setNegativeButton(android.R.string.cancel, null).create();
  }
}
