/*
 * Backs up, restores, exports and imports the app's feed data through files the user picks in the
 * system document picker. Each button starts a picker, and onActivityResult sends the returned Uri
 * to a static start method. That method shows the progress overlay through the main-thread handler
 * and queues the work on a single-thread executor. The workers read or write through the
 * ContentResolver, Provider URIs, FeedMeta and the shared preferences. Each then posts a hide
 * message and a result toast back to the main looper. Restore first erases feeds, articles,
 * categories and starred items, then rebuilds them and the settings from the chosen XML document.
 */
package com.valrebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.valrebex.updates.UpdateWorker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import app.feeds.FeedStore;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class BackupRestoreActivity extends Activity {
	
	/**
	 * Preference keys listed here are skipped in both directions: writeBackup writes no setting
	 * element for them, and restoreBackup never puts them back. It is static, so all instances and
	 * both static paths share it.
	 */
	private static final HashSet<String> excludedPrefKeys = new HashSet<String>();
	
	/**
	 * With a single thread, jobs run one at a time in the order they were queued, so a backup
	 * requested during a restore waits until the restore ends.
	 */
	private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so that progressOverlay is only touched on the UI thread; worker
     * threads talk to it through messages. A what of 1 shows the overlay and 0 hides it. Any other
     * value, such as the 2 or 3 sent after a restore, goes only to the base handler.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == 1) /*show*/ showProgress();
            else if (msg.what == 0) /*hide*/ hideProgress();
            super.handleMessage(msg);
        }
    };
	/**
	 * Assigned at the end of onCreate. Show and hide messages only follow button clicks, so by
	 * then it is already set.
	 */
	private View progressOverlay;

    void showProgress() {
    	progressOverlay.setVisibility(View.VISIBLE);
    }
    
    void hideProgress() {
    	progressOverlay.setVisibility(View.GONE);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be applied before super.onCreate and setContentView, so that the inflated
		// layout picks up the dark or light style.
		final boolean isDark = Settings.isDarkTheme(this);
		
	    setTheme(isDark ? R.style.MyMaterialTheme : R.style.MyMaterialThemeLight);
	    super.onCreate(savedInstanceState);
		
		setContentView(R.layout.backup_restore);
		setTitle(R.string.backup_restore_title);
		
        final Button backupButton = (Button) findViewById(R.id.backup);
        backupButton.setOnClickListener(v -> onBackupButtonClick(v));

        final Button restoreButton = (Button) findViewById(R.id.restore);
        restoreButton.setOnClickListener(v -> onRestoreButtonClick(v));

        final Button exportButton = (Button) findViewById(R.id.export_button);
        exportButton.setOnClickListener(v -> onExportButtonClick(v));

        final Button importButton = (Button) findViewById(R.id.import_button);
        importButton.setOnClickListener(v -> onImportButtonClick(v));

        // The light theme needs explicit tints. Backup gets the accent colour, while the other
        // three get a neutral tint, and their text and compound icons take the text colour so they
        // stay readable.
        if (!isDark) {
        	backupButton.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.colorAccent_light)));
            restoreButton.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.button_tint_light)));
            restoreButton.setTextColor(getColor(R.color.text));
            restoreButton.setCompoundDrawableTintList(ColorStateList.valueOf(getColor(R.color.text)));
            exportButton.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.button_tint_light)));
            exportButton.setTextColor(getColor(R.color.text));
            exportButton.setCompoundDrawableTintList(ColorStateList.valueOf(getColor(R.color.text)));
            importButton.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.button_tint_light)));
            importButton.setTextColor(getColor(R.color.text));
            importButton.setCompoundDrawableTintList(ColorStateList.valueOf(getColor(R.color.text)));
        }

        progressOverlay = findViewById(R.id.progress_overlay);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A backup, restore, export or import already started still runs; the thread ends after it.
		backgroundExecutor.shutdown();
	}
	
	private void onBackupButtonClick(final View v) {
		launchBackupPicker();
	}
	
	private void onRestoreButtonClick(final View v) {
		launchRestorePicker();
	}

    private void onExportButtonClick(final View v) {
        launchExportPicker();
    }

    private void onImportButtonClick(final View v) {
        launchImportPicker();
    }
	
    /**
     * The dialog and which arguments come from the click listener signature and are not used. The
     * application context is passed so the background job and its toast do not depend on this
     * activity staying alive.
     */
    private void confirmRestore(final Uri uriToRestore, final DialogInterface dialog, final int which) {
        startRestore(uriToRestore, getApplicationContext(), backgroundExecutor, uiHandler);
    }
    
    /**
     * Intentionally empty: AlertDialog dismisses itself after any button is pressed, so the
     * negative button only has to skip the restore.
     */
    private static void dismissDialog(final DialogInterface dialog, final int which) {}
    
    @Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
        // Request codes and messages are matched by position in two parallel lists. For example,
        // REQUEST_EXPORT_RESULT (455) is at index 2 and shows export_canceled. A code not in the
        // list gives indexOf -1 and returns without a toast.
        if (resultCode == RESULT_CANCELED) {
            Log.d("CommonUtil", "onActivityResult: user canceled");
            final List<Integer> canceledRequestCodes = Arrays.asList(REQUEST_BACKUP_RESULT, REQUEST_RESTORE_RESULT, REQUEST_EXPORT_RESULT, REQUEST_IMPORT_RESULT);
            final int[] cancelMessages = new int[] {R.string.backup_canceled, R.string.restore_canceled, R.string.export_canceled, R.string.import_canceled};
            final int requestCodeIndex = canceledRequestCodes.indexOf(requestCode);
            if (requestCodeIndex < 0) return;
            final String message = getString(cancelMessages[requestCodeIndex]);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        
        // Any result other than canceled or OK is ignored without feedback.
        if (resultCode != RESULT_OK) return;
        
		if (requestCode == REQUEST_BACKUP_RESULT) {
			Log.d("CommonUtil", "onActivityResult: backing up to " + resultData.getData());
		    // The application context is used so the worker's later toast does not keep this
		    // activity alive.
		    startBackup(resultData.getData(), getApplicationContext(), backgroundExecutor, uiHandler);
		} else if (requestCode == REQUEST_RESTORE_RESULT) {
		    final Uri uriToRestore = resultData.getData();
			Log.d("CommonUtil", "onActivityResult: restoring from " + uriToRestore);
            // A restore erases the current feeds, articles, categories and starred items, so it
            // only starts from the dialog's positive button.
            if (uriToRestore != null) {
                final BackupRestoreActivity activity = this;
                final AlertDialog restoreConfirmDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.confirm_restore_title)
                        .setMessage(R.string.confirm_restore_message)
                        .setPositiveButton(R.string.delete_and_restore, (dialog, which) -> activity.confirmRestore(uriToRestore, dialog, which))
                        .setNegativeButton(R.string.cancel, (dialog, which) -> dismissDialog(dialog, which))
                        .create();
                restoreConfirmDialog.show();
            }
        } else if (requestCode == REQUEST_EXPORT_RESULT) {
            startOpmlExport(resultData.getData(), getApplicationContext(), backgroundExecutor, uiHandler);
        } else if (requestCode == REQUEST_IMPORT_RESULT) {
            startOpmlImport(resultData.getData(), getApplicationContext(), backgroundExecutor, uiHandler);
        }
	}
    
    /**
     * ACTION_CREATE_DOCUMENT lets the user choose where the new file goes, and EXTRA_TITLE only
     * suggests its name. The chosen Uri comes back in onActivityResult under
     * REQUEST_BACKUP_RESULT.
     */
    void launchBackupPicker() {
    	final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("text/xml");
		intent.putExtra(Intent.EXTRA_TITLE, BACKUP_FILE_NAME);
		startActivityForResult(intent, REQUEST_BACKUP_RESULT);
	}

    /**
     * ACTION_OPEN_DOCUMENT returns an existing document, which onActivityResult confirms with the
     * user before restoring.
     */
    void launchRestorePicker() {
    	final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("text/xml");
		startActivityForResult(intent, REQUEST_RESTORE_RESULT);
	}

    private void launchExportPicker() {
        final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/xml");
        intent.putExtra(Intent.EXTRA_TITLE, OPML_EXPORT_FILE_NAME);
        startActivityForResult(intent, REQUEST_EXPORT_RESULT);
    }

    private void launchImportPicker() {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/xml");
        startActivityForResult(intent, REQUEST_IMPORT_RESULT);
    }
    
	private static final String BACKUP_FILE_NAME = "ValreBex-backup.xml";
	private static final String OPML_EXPORT_FILE_NAME = "ValreBex-export.opml.xml";

	/**
	 * These four codes must stay distinct so onActivityResult can tell the operations apart. Their
	 * order in the cancel list there must match the order of the cancel messages.
	 */
	static final int REQUEST_BACKUP_RESULT = 436;
	static final int REQUEST_RESTORE_RESULT = 435;
    static final int REQUEST_EXPORT_RESULT = 455;
    static final int REQUEST_IMPORT_RESULT = 456;

    //starred items to backup
    static final String[] inclusionFields = new String[] {
        "title", "url", "content", "feedId", "pubDate", "guid", "feedUrl", "enclosureLength", "enclosureType", "enclosureUrl"
    };
	
    /**
     * The show message is sent before queuing, so the overlay appears even when the executor is
     * still busy with an earlier job. Both calls return at once.
     */
    static void startRestore(final Uri uriToRestore, final Context context, final Executor executor, final Handler handler) {
        handler.sendEmptyMessage(1); // show
        executor.execute(() -> restoreInBackground(context, uriToRestore, handler));
    }

    static void startBackup(final Uri uriToSave, final Context context, final Executor executor, final Handler handler) {
        handler.sendEmptyMessage(1); // show
        executor.execute(() -> backupInBackground(context, uriToSave, handler));
    }

    static void startOpmlExport(final Uri uriToSave, final Context context, final Executor executor, final Handler handler) {
        handler.sendEmptyMessage(1); // show
        executor.execute(() -> exportOpmlInBackground(context, uriToSave, handler));
    }

    static void startOpmlImport(final Uri uriSource, final Context context, final Executor executor, final Handler handler) {
        handler.sendEmptyMessage(1); // show
        executor.execute(() -> importOpmlInBackground(context, uriSource, handler));
    }

    /**
     * A count of -1 marks failure. It stays -1 if the stream cannot be opened, and becomes -1 when
     * restoreBackup fails. A restore of zero feeds still counts as success. The hide message is
     * sent before the result codes and the toast, and all of them run later on the main looper in
     * the order they were posted.
     */
    private static void restoreInBackground(final Context context, final Uri uriToRestore, final Handler handler) {
        int count = -1;
        try (final InputStream uriStream = context.getContentResolver().openInputStream(uriToRestore)) {
            count = BackupRestoreActivity.restoreBackup(context, uriStream);
        } catch (final IOException e) {
            Log.e("CommonUtil", "restoreInBackground: ", e);
        }
        final boolean success = (count >= 0);
        final String countString = Integer.toString(count);
        handler.sendEmptyMessage(0); // hide
        handler.sendEmptyMessage(success ? 2 : 3); // result code (success/failure)
        handler.post(() -> showRestoreResult(success, context, countString));
    }

    /**
     * Runs on the main thread. On success it marks the feed list as modified, then formats the
     * feed count, passed as a string, into restore_success.
     */
    private static void showRestoreResult(final boolean result, final Context context, final String count) {
        String message;
        if (result) {
            FeedStore.markListModified(context);
            message = String.format(context.getString(R.string.restore_success), count);
        } else message = context.getString(R.string.restore_failed);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Parses the whole document into a DOM, then replaces data in this order: articles and feeds
     * with feed metadata, then categories, settings and starred items. The format check runs
     * before any delete, so a rejected file changes nothing. Any Throwable after the deletes
     * returns -1, and steps already done stay applied. The return value is the number of feed
     * elements processed.
     */
    private static int restoreBackup(final Context context, final InputStream xmlFileStream) {
        ContentValues values = new ContentValues();
        ContentResolver resolver;
        int feedCount = 0;
        try {
            resolver = context.getContentResolver();
            final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlFileStream);
            final Element root = doc.getDocumentElement();
            // The root must be backup and the document must contain at least one category and one
            // setting element. Otherwise the exception is thrown before any data is erased.
            if (!"backup".equals(root.getTagName())
                    || doc.getElementsByTagName("category").getLength() == 0
                    || doc.getElementsByTagName("setting").getLength() == 0) throw new Exception("Unexpected document format");
            // Called before anything is deleted.
            UpdateWorker.cancelPeriodicUpdate(context);
            // erase existing data
            resolver.delete(Provider.articlesUri, null, null);
            resolver.delete(Provider.feedsUri, null, null);
            // getElementsByTagName searches the whole document in document order, whatever the
            // nesting, so only the element names matter.
            final NodeList feedNodes = doc.getElementsByTagName("feed");
            final int noOfFeeds = feedNodes.getLength();
            for (int i = 0; i < noOfFeeds; ++i) {
                final Element element = (Element) feedNodes.item(i);
                // Uri.decode reverses the Uri.encode done by writeBackup. An attribute that is
                // missing is read as an empty string, and that empty string is what gets inserted.
                String id = Uri.decode(element.getAttribute("_id"));
                String url = Uri.decode(element.getAttribute("url"));
                String title = Uri.decode(element.getAttribute("title"));
                String categoryId = Uri.decode(element.getAttribute("categoryId"));
                String sortInCategory = Uri.decode(element.getAttribute("sortInCategory"));
                String sortOrder = Uri.decode(element.getAttribute("sortOrder"));
                // The same ContentValues is reused for every row, so it is cleared first to stop
                // columns from the previous feed leaking into this one.
                values.clear();
                values.put("_id", id);
                values.put("url", url);
                values.put("title", title);
                values.put("categoryId", categoryId);
                values.put("sortInCategory", sortInCategory);
                values.put("sortOrder", sortOrder);
                resolver.insert(Provider.feedsUri, values);
                // Metadata is keyed by the feed url. The stored metadata is loaded first, so
                // fields with no attribute here keep their loaded values. Each flag becomes true
                // only when its attribute is exactly "true"; a missing attribute gives false.
                FeedMeta meta = FeedMeta.loadMeta(context, url);
                meta.cacheImages = "true".equals(element.getAttribute("cacheImages"));
                meta.expandOnOpen = "true".equals(element.getAttribute("expandOnOpen"));
                meta.neverHide = "true".equals(element.getAttribute("neverHide"));
                meta.noAutoUpdate = "true".equals(element.getAttribute("noAutoUpdate"));
                meta.bypassGoogleReader = "true".equals(element.getAttribute("bypassGoogleReader"));
                meta.useV2Loader = "true".equals(element.getAttribute("useV2Loader"));
                String sMax = element.getAttribute("maxMessages");
                meta.forceHttp = "true".equals(element.getAttribute("forceHttp"));
                // If parsing fails, the loaded value is kept. For example, a missing maxMessages
                // gives "", which throws NumberFormatException and leaves meta.maxMessages
                // unchanged.
                try { meta.maxMessages = Integer.parseInt(sMax); }
                catch (NumberFormatException nfe) {}
                meta.noHistory = "true".equals(element.getAttribute("noHistory"));
                // A password is only applied together with a username, matching writeBackup, which
                // writes password only after username.
                if (element.hasAttribute("username")) {
                    meta.setUsername(element.getAttribute("username"));
                    if (element.hasAttribute("password")) meta.setEncryptedPassword(element.getAttribute("password"));
                }
                FeedMeta.saveMeta(context, url, meta);
                feedCount++;
            }
            // Categories are erased and reinserted after the feeds. The feeds' categoryId values
            // point at the _id values restored here.
            resolver.delete(Provider.categoriesUri, null, null);
            final NodeList categoryNodes = doc.getElementsByTagName("category");
            final int noOfCategories = categoryNodes.getLength();
            for (int i = 0; i < noOfCategories; ++i) {
                final Element element = (Element) categoryNodes.item(i);
                values.clear();
                values.put("_id", Uri.decode(element.getAttribute("_id")));
                values.put("title", Uri.decode(element.getAttribute("title")));
                values.put("tag", Uri.decode(element.getAttribute("tag")));
                values.put("sortOrder", Uri.decode(element.getAttribute("sortOrder")));
                resolver.insert(Provider.categoriesUri, values);
            }
            final NodeList settingNodes = doc.getElementsByTagName("setting");
            final int noOfSettings = settingNodes.getLength();
            // Every setting is staged on one editor and written in a single commit below. An
            // exception before that commit leaves the preferences untouched.
            final SharedPreferences.Editor editor = CommonUtil.getPreferences(context).edit();
            // do not restore the last seen article ID
            editor.remove("last_seen_article_id");
            for (int i = 0; i < noOfSettings; ++i) {
                final Element element = (Element) settingNodes.item(i);
                final String key = element.getAttribute("name");
                // last_seen_article_id is removed above and skipped here, so after a restore it is
                // always unset, even if the backup holds it.
                if (excludedPrefKeys.contains(key) || "last_seen_article_id".equals(key)) continue;
                final String type = element.getAttribute("type");
                final String value = element.getAttribute("value");
                // The type attribute holds the simple class name written by writeBackup. For
                // example, an Integer 5 stored as type="Integer" value="5" becomes putInt(key, 5).
                // Types not listed are skipped. A value that does not parse throws, so the whole
                // restore returns -1.
                if ("String".equals(type)) editor.putString(key, element.getAttribute("value"));
                else if ("Integer".equals(type)) editor.putInt(key, Integer.parseInt(value));
                else if ("Boolean".equals(type)) editor.putBoolean(key, Boolean.parseBoolean(value));
                else if ("Long".equals(type)) editor.putLong(key, Long.parseLong(value));
                else if ("Float".equals(type)) editor.putFloat(key, Float.parseFloat(value));
            }
            // commit writes synchronously. A failure is only logged, and the restore goes on to
            // the starred items.
            if (!editor.commit()) Log.e("CommonUtil", "restore: commit failed");

            // replace all starred items with those in the backup
            resolver.delete(Provider.starredUri, null, null);
            // The starred table is erased just before this, so after a restore it holds exactly
            // the starred elements in the document.
            final NodeList starredNodes = doc.getElementsByTagName("starred");
            final int noOfStarred = starredNodes.getLength();
            for (int i = 0; i < noOfStarred; ++i) {
                final Element element = (Element) starredNodes.item(i);
                values.clear();

                // writeStarredItems writes a null column as the text "null" (Uri.encode of null
                // gives null, and string concatenation prints it as "null"). Each such column is
                // left out here, so the provider decides its value.
                final String content = Uri.decode(element.getAttribute("content"));
                if (!"null".equals(content)) {
                    values.put("content", content);
                }
                final String enclosureLength = Uri.decode(element.getAttribute("enclosureLength"));
                if (!"null".equals(enclosureLength)) {
                    // enclosureLength and pubDate are stored as longs. Text that is not numeric
                    // throws NumberFormatException and fails the whole restore.
                    values.put("enclosureLength", Long.parseLong(enclosureLength));
                }
                final String enclosureType = Uri.decode(element.getAttribute("enclosureType"));
                if (!"null".equals(enclosureType)) {
                    values.put("enclosureType", enclosureType);
                }
                final String encUrl = Uri.decode(element.getAttribute("enclosureUrl"));
                if (!"null".equals(encUrl)) {
                    values.put("enclosureUrl", encUrl);
                }
                final String feedId = Uri.decode(element.getAttribute("feedId"));
                if (!"null".equals(feedId)) {
                    values.put("feedId", feedId);
                }
                final String feedUrl = Uri.decode(element.getAttribute("feedUrl"));
                if (!"null".equals(feedUrl)) {
                    values.put("feedUrl", feedUrl);
                }
                final String guid = Uri.decode(element.getAttribute("guid"));
                if (!"null".equals(guid)) {
                    values.put("guid", guid);
                }
                final String pubDate = Uri.decode(element.getAttribute("pubDate"));
                if (!"null".equals(pubDate)) {
                    values.put("pubDate", Long.parseLong(pubDate));
                }
                final String title = Uri.decode(element.getAttribute("title"));
                if (!"null".equals(title)) {
                    values.put("title", title);
                }
                final String url = Uri.decode(element.getAttribute("url"));
                if (!"null".equals(url)) {
                    values.put("url", url);
                }

                resolver.insert(Provider.starredUri, values);
                Log.d("CommonUtil", "restoring starred item: " + values);
            }
        } catch (final Throwable ex) {
            Log.e("CommonUtil", "Error restoring backup", ex);
            return -1;
        }
        return feedCount;
    }
    
    /**
     * Mode "rwt" truncates an existing file so no old bytes remain after the new, shorter content.
     * The stream closes when the try block ends. Any exception, including one thrown by
     * writeStarredItems, leaves count at -1 and reports failure.
     */
    private static void backupInBackground(final Context context, final Uri uriToSave, final Handler handler) {
        int count = -1;
        try (final OutputStream stream = context.getContentResolver().openOutputStream(uriToSave, "rwt")) {
            count = BackupRestoreActivity.writeBackup(context, stream);
        } catch (final Exception e) {
            Log.e("CommonUtil", "backupInBackground: " + e.getMessage(), e);
        }
        final boolean success = (count >= 0);
        final String countString = Integer.toString(count);
        handler.sendEmptyMessage(0); // hide
        handler.post(() -> showBackupResult(success, context, countString));
    }

    /**
     * Formats the feed count from writeBackup, passed as a string, into backup_success.
     */
    private static void showBackupResult(final boolean result, final Context context, final String count) {
        String message;
        if (result) {
            message = context.getString(R.string.backup_success);
            message = String.format(message, count);
        } else message = context.getString(R.string.backup_failed);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * The toast names the exported file using the display name that DocumentFile reads from the
     * Uri. If no DocumentFile can be made for the Uri, the word "file" is used instead.
     */
    private static void showExportResult(final boolean result, final Context context, final Uri uri) {
        String message;
        if (result) {
            message = context.getString(R.string.export_success);
            DocumentFile docFile = DocumentFile.fromSingleUri(context, uri);
            String filename = "file";
            if (docFile != null) filename = docFile.getName();
            message = String.format(message, filename);
        } else message = context.getString(R.string.export_failed);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Categories, ordered by title, and their feeds are all loaded on this worker thread before
     * the output is opened. The result stays false if writeOpml returns false or any exception is
     * thrown. The stream is closed in finally, even when writing fails.
     */
    private static void exportOpmlInBackground(final Context context, final Uri uriToSave, final Handler handler) {
        List<CategoryInfo> categories = FeedStore.getCategories(context, "title");
        for (CategoryInfo category: categories) category.feeds = FeedStore.getFeedsInCategory(context, category.id);
        boolean result = false;
        try {
            final OutputStream output = context.getContentResolver().openOutputStream(uriToSave, "rwt");
            try {
                result = BackupRestoreActivity.writeOpml(categories, output);
            } finally {
                if (output != null) output.close();
            }
        } catch (Exception e) {
            Log.e("CommonUtil", "exportOpml: " + e.getMessage(), e);
        }
        final boolean success = result;
        handler.sendEmptyMessage(0); // hide
        handler.post(() -> showExportResult(success, context, uriToSave));
    }

    // escapes characters that would break a double-quoted XML attribute value
    private static String escapeXml(final String text) {
        // A null input gives null, which the callers concatenate as the text "null".
        if (text == null) return null;
        // The ampersand must be replaced first, otherwise the ampersands of the entities added
        // next would be escaped again. For example, a"b&c becomes a&quot;b&amp;c. The value always
        // sits inside double quotes, so '>' and apostrophes can stay as they are.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * Builds the backup XML by hand with a PrintWriter. Feed and category values are URL-encoded
     * so that quotes and angle brackets become %XX and the attributes stay well-formed;
     * restoreBackup decodes them again. The method does not close the stream, because the caller's
     * try-with-resources owns it. It returns the number of feed rows written.
     */
    private static int writeBackup(final Context context, final OutputStream output) {
    	final String[] columns = { "_id", "url", "title", "categoryId", "sortInCategory", "sortOrder" };
        int count = 0;
        final PrintWriter pw = new PrintWriter(output);
        pw.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        pw.println("<backup>");
        try (final Cursor cursor = context.getContentResolver().query(Provider.feedsUri, columns, null, null, null)) {
            // moveToFirst returns false on an empty table, so no feed elements are written and the
            // count stays 0.
            if (cursor.moveToFirst()) do {
                count++;
                String url = null;
                final int columnCount = cursor.getColumnCount();
                pw.print("<feed ");
                for (int i = 0; i < columnCount; ++i) {
                	final String column = cursor.getColumnName(i);
                	String value = cursor.getString(i);
                	// The raw, unencoded url is kept because FeedMeta is keyed by it.
                	if ("url".equals(column)) url = value;
                    // Only the listed characters, plus the ones Uri.encode never escapes, pass
                    // through unchanged. For example, "a b&c" becomes "a b%26c". A null column is
                    // printed as the text "null".
                    if (value != null) value = Uri.encode(value, "#:/?,.=+- ");
                    pw.print(column + "=\"" + value + "\" ");
                }
                if (url != null) {
                	FeedMeta meta = FeedMeta.loadMeta(context, url);
                	// Booleans print as "true" or "false", which restoreBackup compares with
                	// "true". maxMessages prints as a decimal int for Integer.parseInt.
                	pw.print("\n    " + "cacheImages=\"" + meta.cacheImages + "\" ");
                	pw.print("maxMessages=\"" + meta.maxMessages + "\" ");
                	pw.print("expandOnOpen=\"" + meta.expandOnOpen + "\" ");
                	pw.print("neverHide=\"" + meta.neverHide + "\" ");
                	pw.print("noAutoUpdate=\"" + meta.noAutoUpdate + "\" ");
                	pw.print("bypassGoogleReader=\"" + meta.bypassGoogleReader + "\" ");
                	pw.print("useV2Loader=\"" + meta.useV2Loader + "\" ");
                	pw.print("noHistory=\"" + meta.noHistory + "\" ");
                	pw.print("forceHttp=\"" + meta.forceHttp + "\" ");
                	if (meta.getUsername() != null) {
                		// The username is XML-escaped rather than URL-encoded. The DOM parser
                		// unescapes the entities, so restoreBackup reads it without Uri.decode.
                		pw.print("username=\"" + escapeXml(meta.getUsername()) + "\" ");
                		String password = meta.getEncryptedPassword();
                		// Written exactly as getEncryptedPassword returns it. restoreBackup passes
                		// it to setEncryptedPassword, so it is never decrypted here.
                		pw.print("password=\"" + password + "\" ");
                	}
                }
                pw.println("/>");
            } while (cursor.moveToNext());
        }
        final String[] categoryColumns = { "_id", "title", "tag", "sortOrder" };
        try (final Cursor cursor = context.getContentResolver().query(Provider.categoriesUri, categoryColumns, null, null, null)) {
            if (cursor.moveToFirst()) do {
                pw.print("<category ");
                final int columnCount = cursor.getColumnCount();
                for (int i = 0; i < columnCount; ++i) {
                	final String column = cursor.getColumnName(i);
                	String value = cursor.getString(i);
                	if (value != null) value = Uri.encode(value, "#:/?,.=+- ");
                	pw.print(column + "=\"" + value + "\" ");
                }
                pw.println("/>");
            } while (cursor.moveToNext());
        }
        // Each preference's type is recorded as its runtime simple class name, which restoreBackup
        // maps back to a typed put. For example, a Boolean true under key x is written as name="x"
        // value="true" type="Boolean".
        final Map<String,?> prefs = CommonUtil.getPreferences(context).getAll();
        final Iterator<String> prefKeys = prefs.keySet().iterator();
        while (prefKeys.hasNext()) {
            final String key = prefKeys.next();
            if (excludedPrefKeys.contains(key)) continue;
            pw.println("<setting name=\"" + key + "\" value=\"" + escapeXml(String.valueOf(prefs.get(key))) + "\" type=\"" + prefs.get(key).getClass().getSimpleName() + "\"/>");
        }
        // Starred items come after the settings. Their RuntimeException propagates out of this
        // method, so backupInBackground reports the whole backup as failed.
        writeStarredItems(context, pw);
        pw.println("</backup>");
        // PrintWriter buffers its output, so it must be flushed here, before the caller closes the
        // underlying stream. Otherwise the tail of the document would be lost.
        pw.flush();
        return count;
    }

    /**
     * Writes one starred element per row, using the columns in inclusionFields. A null cursor is
     * treated like an empty table, so no starred elements are written.
     */
    private static void writeStarredItems(final Context context, final PrintWriter pw) {
        // starred items:
        try {
            try (final Cursor c = context.getContentResolver().query(Provider.starredUri, inclusionFields, null, null, null)) {
                if (c != null && c.moveToFirst()) do {
                    pw.print("<starred ");
                    final int columnCount = c.getColumnCount();
                    for (int k = 0; k < columnCount; ++k) {
                        final String colKey = c.getColumnName(k);
                        String value = c.getString(k);
                        // Uri.encode returns null for a null column, and the concatenation below
                        // prints it as "null", which restoreBackup treats as absent.
                        value = Uri.encode(value, "#:/?,.=+- ");
                        pw.print(colKey + "=\"" + value + "\" ");
                    }
                    pw.println("/>");
                } while (c.moveToNext());
            }
        } catch (RuntimeException ex) {
            Log.e("ValreBex", "Error backing up starred items", ex);
            // A backup without its starred items fails, as a restore of it would delete them all.
            throw ex;
        }
    }
    
    /**
     * XmlSerializer escapes the attribute values itself. Each category becomes an outline element
     * with its feeds nested inside as outline elements carrying xmlUrl, the same two-level shape
     * that parseOpml reads. Only an IOException returns false; other exceptions go up to
     * exportOpmlInBackground.
     */
    static boolean writeOpml(final List<CategoryInfo> categories, final OutputStream output) {
        try {
            final XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(output, "utf-8");
            // Indenting only adds whitespace between elements and does not change what parseOpml
            // reads.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startDocument("utf-8", null);
            serializer.startTag(null, "opml").attribute(null, "version", "1.0");
            serializer.startTag(null, "head").startTag(null, "title").text("ValreBex Subscriptions").endTag(null, "title").endTag(null, "head");
            serializer.startTag(null, "body");
            for (CategoryInfo category: categories) {
                serializer.startTag(null, "outline").attribute(null, "text", category.name).attribute(null, "title", category.name);
                for (FeedInfo feed: category.feeds)
                    serializer.startTag(null, "outline")
                        .attribute(null, "text", feed.title).attribute(null, "title", feed.title).attribute(null, "xmlUrl", feed.url)
                        .endTag(null, "outline");
                serializer.endTag(null, "outline");
            }
            serializer.endTag(null, "body").endTag(null, "opml");
            serializer.flush();
            return true;
        } catch (IOException e) {
            Log.e("CommonUtil", "exportOpml: export failed with error", e);
            return false;
        }
    }
    
    /**
     * Walks the document with a pull parser, keeping depth as the current nesting level of outline
     * elements. An outline with both a title and an xmlUrl becomes a feed. A top-level outline
     * without xmlUrl sets the category for everything nested inside it until it closes. Any
     * exception returns null and throws away the feeds already collected.
     */
    static List<FeedInfo> parseOpml(final InputStream input, final Context context) {
        try {
            final List<FeedInfo> feeds = new ArrayList<>();
            XmlPullParser xpp = Xml.newPullParser();
            // With a null encoding the parser works out the encoding from the document itself.
            xpp.setInput(input, null);
            int depth = 0;
            String parentTitle = null;
            int eventType = xpp.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    final String tagName = xpp.getName();
                    if ("outline".equals(tagName)) {
                        depth++;
                        String title = xpp.getAttributeValue(null, "text");
                        // text is preferred, and title is used when text is missing or empty.
                        if (title == null || title.length() == 0) title = xpp.getAttributeValue(null, "title");
                        final String url = xpp.getAttributeValue(null, "xmlUrl");
                        if (title != null && url != null) {
                            final FeedInfo feedInfo = new FeedInfo();
                            feedInfo.title = title;
                            feedInfo.url = url;
                            // ensureCategory runs during parsing, so categories can be created
                            // even if saving the feeds later fails. For example, in <outline
                            // text="News"><outline text="A" xmlUrl="u"/></outline>, the outer
                            // element sets parentTitle to "News" at depth 1, and feed A is placed
                            // in that category at depth 2.
                            feedInfo.categoryId = (parentTitle == null) ? CategoryInfo.UNCATEGORIZED_ID : FeedStore.ensureCategory(context, parentTitle, null);
                            feeds.add(feedInfo);
                        }
                        // Only depth 1 sets a category. A non-feed outline nested deeper leaves
                        // parentTitle unchanged, so its feeds go to the top-level group's
                        // category.
                        if (url == null && depth == 1) parentTitle = title;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    final String tagName = xpp.getName();
                    if ("outline".equals(tagName)) {
                        // Closing the top-level outline returns depth to 0 and clears parentTitle,
                        // so later top-level feeds are uncategorized.
                        if (--depth == 0) parentTitle = null;
                    }
                }
                eventType = xpp.next();
            }
            return feeds;
        } catch (Exception ex) {
            Log.e("CommonUtil", "Error during OPML import", ex);
        }
        return null;
    }

    /**
     * success only depends on parseOpml returning a list, so an empty list is a success with a
     * count of 0. count includes only the feeds for which saveFeed returned true.
     */
    private static void importOpmlInBackground(final Context context, final Uri uriSource, final Handler handler) {
        int count = 0;
        boolean success = false;
        try (final InputStream input = context.getContentResolver().openInputStream(uriSource)) {
            final List<FeedInfo> feeds = BackupRestoreActivity.parseOpml(input, context);
            if (feeds != null) {
                for (FeedInfo feed: feeds) if (FeedStore.saveFeed(context, feed.title, feed.url, feed.categoryId)) count++;
                success = true;
            }
        } catch (final FileNotFoundException fnfe) {
            Log.e("CommonUtil", "importOpmlInBg: not found " + uriSource, fnfe);
        } catch (final IOException ioe) {
            Log.e("CommonUtil", "importOpmlInBg: ", ioe);
        }
        final boolean result = success;
        final String countString = Integer.toString(count);
        handler.sendEmptyMessage(0); // hide
        handler.post(() -> showImportResult(context, result, countString));
    }

    private static void showImportResult(final Context context, final boolean result, final String count) {
        String message;
        // The count string fills the format argument of opml_import_result.
        if (result) message = context.getString(R.string.opml_import_result, count);
        else message = context.getString(R.string.opml_import_failed);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

}
