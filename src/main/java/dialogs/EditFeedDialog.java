/*
 * Edits one feed's title, URL, category, login and per-feed options in an alert dialog. The feed
 * arrives as a serialized FeedInfo in the fragment arguments. onStart calls populateFields, which
 * fills the views from that FeedInfo and from the FeedMeta loaded by its URL. The Save button
 * calls saveFeed to read the views back. saveFeed writes changed options through FeedMeta.saveMeta
 * and changed feed fields through FeedStore, then refreshes widgets and, with Feedly sync on,
 * updates Feedly.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.valrebex.CategoryInfo;
import com.valrebex.FeedInfo;
import com.valrebex.FeedMeta;
import com.valrebex.R;
import com.valrebex.Settings;
import cache.ImageCache;
import com.valrebex.feedly.FeedlyService;
import com.valrebex.widget.WidgetProvider;
import app.feeds.FeedStore;

import java.util.ArrayList;
import java.util.Map;

public class EditFeedDialog extends DialogFragment {

    /**
     * Theme flag and feed go through the arguments bundle, which the fragment keeps when the
     * system recreates it.
     */
    public static EditFeedDialog newInstance(boolean isDark, FeedInfo feedInfo) {
		EditFeedDialog dialog = new EditFeedDialog();
		Bundle args = new Bundle();
		args.putBoolean("isDark", isDark);
		args.putSerializable("feedInfo", feedInfo);
		dialog.setArguments(args);
		return dialog;
	}

    /**
     * Compares each view against the stored FeedInfo and FeedMeta and copies only differing
     * values. It returns true only when the feed record itself changed (title, URL or category);
     * edits that touch only meta data are still saved but return false.
     */
    boolean saveFeed() {
        Dialog dialog = getDialog();
        final EditText newCategoryName = (EditText) dialog.findViewById(R.id.new_category_name);

        final EditText titleEdit = (EditText) dialog.findViewById(R.id.title_edit);
        final EditText urlEdit = (EditText) dialog.findViewById(R.id.url_edit);

        final EditText usernameEdit = (EditText) dialog.findViewById(R.id.username_edit);
        final EditText passwordEdit = (EditText) dialog.findViewById(R.id.password_edit);

        final CheckBox forceHttp = (CheckBox) dialog.findViewById(R.id.checkbox_force_http);
        final CheckBox cacheImages = (CheckBox) dialog.findViewById(R.id.checkbox_cache_images);
        final CheckBox expandOnOpen = (CheckBox) dialog.findViewById(R.id.checkbox_open_expanded);

        final CheckBox useIndirect = (CheckBox) dialog.findViewById(R.id.checkbox_use_indirect);
        final CheckBox bypassGoogleReader = (CheckBox) dialog.findViewById(R.id.checkbox_bypass_google_reader);

        final CheckBox noAutoUpdate = (CheckBox) dialog.findViewById(R.id.checkbox_no_auto);
        final CheckBox neverHide = (CheckBox) dialog.findViewById(R.id.checkbox_never_hide_read);
        final CheckBox noHistory = (CheckBox) dialog.findViewById(R.id.checkbox_no_history);

        // This FeedInfo is edited in place below; its meta is loaded by the URL as it was before
        // any edit.
        FeedInfo feedInfo = (FeedInfo) getArguments().getSerializable("feedInfo");
        FeedMeta feedMeta = FeedMeta.loadMeta(getActivity(), feedInfo.url);

        // save: the feed itself changed; metaChanged: its meta data changed
        boolean save = false;
        boolean metaChanged = false;

        String oldTitle = feedInfo.title;
        String oldUrl = feedInfo.url;

        String newTitle = null;
        // The null checks let layouts without this field skip it; newTitle then stays null.
        if (titleEdit != null) {
            newTitle = titleEdit.getText().toString().trim();
            if (!newTitle.equals(feedInfo.title)) {
                save = true;
                feedInfo.title = newTitle;
            }

            // The title is mirrored into the meta data as well, so both copies stay equal.
            if (feedMeta != null && !newTitle.equals(feedMeta.title)) {
                feedMeta.title = newTitle;
                metaChanged = true;
            }
        }

        String newUrl = null;
        if (urlEdit != null) {
            newUrl = urlEdit.getText().toString().trim();
            if (!newUrl.equals(feedInfo.url)) {
                save = true;
                feedInfo.url = newUrl;
            }
        }

        // Save new credentials
        String oldUsername = feedMeta.getUsername();
        // Compared with the stored value via equals, so an empty field against a stored null
        // username counts as a change.
        String newUsername = usernameEdit.getText().toString();
        if (!newUsername.equals(oldUsername)) {
            metaChanged = true;
            feedMeta.setUsername(newUsername);

            // Override Google reader detection for user-provided credentials
            if (!feedMeta.bypassGoogleReader) {
                feedMeta.bypassGoogleReader = true;
            }
        }

        String oldPassword = feedMeta.getPassword();
        String newPassword = passwordEdit.getText().toString();
        if (!newPassword.equals(oldPassword)) {
            metaChanged = true;
            feedMeta.setPassword(newPassword);
        }

        // Each option below is copied only when its checkbox exists and differs from the meta, so
        // metaChanged stays false when nothing was toggled.
        if (useIndirect != null && useIndirect.isChecked() != feedMeta.useV2Loader) {
            metaChanged = true;
            feedMeta.useV2Loader = useIndirect.isChecked();
        }

        // Runs after the credential step, so this checkbox's state decides the final bypass flag
        // even when a new username has just set it.
        if (bypassGoogleReader.isChecked() != feedMeta.bypassGoogleReader) {
            metaChanged = true;
            feedMeta.bypassGoogleReader = bypassGoogleReader.isChecked();
        }

        if (expandOnOpen != null && expandOnOpen.isChecked() != feedMeta.expandOnOpen) {
            metaChanged = true;
            feedMeta.expandOnOpen = expandOnOpen.isChecked();
        }

        if (noAutoUpdate != null && noAutoUpdate.isChecked() != feedMeta.noAutoUpdate) {
            metaChanged = true;
            feedMeta.noAutoUpdate = noAutoUpdate.isChecked();
        }

        if (noHistory != null && noHistory.isChecked() != feedMeta.noHistory) {
            metaChanged = true;
            feedMeta.noHistory = noHistory.isChecked();
        }

        if (neverHide != null && neverHide.isChecked() != feedMeta.neverHide) {
            metaChanged = true;
            feedMeta.neverHide = neverHide.isChecked();
        }

        if (forceHttp != null && forceHttp.isChecked() != feedMeta.forceHttp) {
            metaChanged = true;
            feedMeta.forceHttp = forceHttp.isChecked();
        }

        if (cacheImages != null && cacheImages.isChecked() != feedMeta.cacheImages) {
            metaChanged = true;
            feedMeta.cacheImages = cacheImages.isChecked();
            // Turning caching off deletes the old URL's cached images on a background thread; the
            // other branch, taken when caching is turned on or there is no old URL, prunes images
            // under the new URL.
            if (!feedMeta.cacheImages && oldUrl != null) {
                new Thread() {
                    @Override
                    public void run() {
                        ImageCache.deleteFeedCache(oldUrl);
                    }
                }.start();
            } else {
                ImageCache.pruneImages(newUrl);
            }
        }

        Spinner maxMessagesSpinner = (Spinner) dialog.findViewById(R.id.max_msg_spinner);
        String[] overrides = getResources().getStringArray(R.array.max_msg_override_list);

        // Position 0 means no override and stores 0; any other position parses that entry, and
        // text that fails to parse also leaves 0. For example, a selected entry "50" stores 50.
        int sel = maxMessagesSpinner.getSelectedItemPosition();
        int newMax = 0;
        if (sel != 0) {
            try {
                newMax = Integer.parseInt(overrides[sel]);
            } catch (NumberFormatException e) {
            }
        }

        if (newMax != feedMeta.maxMessages) {
            feedMeta.maxMessages = newMax;
            metaChanged = true;
        }

        if (metaChanged) {
            // Keyed by feedInfo.url, which already holds the new URL if it was edited, so the meta
            // data is saved under the new key.
            FeedMeta.saveMeta(getActivity(), feedInfo.url, feedMeta);
        }

        // Category
        Spinner categorySpinner = (Spinner) dialog.findViewById(R.id.spinner_category);
        CategoryInfo category = (CategoryInfo) categorySpinner.getSelectedItem();

        long oldCategoryId = feedInfo.categoryId;
        String categoryName = category.name;
        if (oldCategoryId != category.id) {
            save = true;
            feedInfo.categoryId = category.id;

            // -2 marks the "add new category" entry
            if (feedInfo.categoryId == -2L) {
                String newCategory = newCategoryName.getText().toString().trim();
                // ensureCategory returns the id stored in place of -2, and the typed name replaces
                // the spinner label for Feedly.
                feedInfo.categoryId = FeedStore.ensureCategory(getActivity(), newCategory, null);

                categoryName = newCategory;
            }
        }

        if (save) {
            // Only changes to the record reach the store, the widgets and Feedly; option-only
            // edits stop after saveMeta.
            FeedStore.updateFeedRecord(feedInfo, getContext());

            WidgetProvider.updateWidgetsForFeed(getActivity(), feedInfo.url, false);

            if (Settings.isFeedlySync(getActivity())) {
                // A changed URL is unsubscribed first, because updateFeed below is sent for the
                // new URL.
                if (!oldUrl.equals(newUrl)) {
                    FeedlyService.unsubscribe(getActivity(), oldUrl);
                }

                // Update the Feedly server if category, title or URL changed; a new URL is
                // subscribed under its title and category
                if (oldCategoryId != feedInfo.categoryId || !newTitle.equals(oldTitle) || !oldUrl.equals(newUrl)) {
                    // Sent only when category, title or URL differs from the values read before
                    // editing.
                    Map<Long, CategoryInfo> categories = FeedStore.getCategoriesById(getActivity(), false);
                    CategoryInfo oldCat = categories.get(oldCategoryId);

                    FeedlyService.updateFeed(getActivity(), feedInfo.url, newTitle, categoryName);
                }
            }
        }
        return save;
    }

	/**
	 * Fills the views from the arguments' FeedInfo and its FeedMeta, wires the add-login and
	 * category listeners, and selects the current max-messages and category entries. When the
	 * arguments hold no feed it returns before touching any view.
	 */
	void populateFields() {
		FeedInfo feedInfo = (FeedInfo) (getArguments().getSerializable("feedInfo"));
		if (feedInfo == null) return;

        Dialog dialog = getDialog();

		final EditText titleEdit = (EditText) dialog.findViewById(R.id.title_edit);
		final EditText urlEdit = (EditText) dialog.findViewById(R.id.url_edit);

        final EditText usernameEdit = (EditText) dialog.findViewById(R.id.username_edit);
        final EditText passwordEdit = (EditText) dialog.findViewById(R.id.password_edit);

		final CheckBox forceHttp = (CheckBox) dialog.findViewById(R.id.checkbox_force_http);
		final CheckBox cacheImages = (CheckBox) dialog.findViewById(R.id.checkbox_cache_images);
		final CheckBox expandOnOpen = (CheckBox) dialog.findViewById(R.id.checkbox_open_expanded);

		final CheckBox useIndirect = (CheckBox) dialog.findViewById(R.id.checkbox_use_indirect);
        final CheckBox bypassGoogleReader = (CheckBox) dialog.findViewById(R.id.checkbox_bypass_google_reader);

		final CheckBox noAutoUpdate = (CheckBox) dialog.findViewById(R.id.checkbox_no_auto);
		final CheckBox noHistory = (CheckBox) dialog.findViewById(R.id.checkbox_no_history);
		final CheckBox neverHide = (CheckBox) dialog.findViewById(R.id.checkbox_never_hide_read);

        final View loginContainer = dialog.findViewById(R.id.container_login_info);
        final View addLoginButton = dialog.findViewById(R.id.button_add_login);
        // The login fields stay hidden until this button is tapped; the tap swaps the button for
        // the login container.
        addLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
                loginContainer.setVisibility(View.VISIBLE);
            }
        });

		if (titleEdit != null) {
			titleEdit.setText(feedInfo.title);
		}

		if (urlEdit != null) {
			urlEdit.setText(feedInfo.url);
		}

		FeedMeta feedMeta = FeedMeta.loadMeta(getActivity(), feedInfo.url);
		if (feedMeta != null) {
			expandOnOpen.setChecked(feedMeta.expandOnOpen);
			useIndirect.setChecked(feedMeta.useV2Loader);
			noAutoUpdate.setChecked(feedMeta.noAutoUpdate);
			noHistory.setChecked(feedMeta.noHistory);
			neverHide.setChecked(feedMeta.neverHide);

			forceHttp.setChecked(feedMeta.forceHttp);
			cacheImages.setChecked(feedMeta.cacheImages);
            bypassGoogleReader.setChecked(feedMeta.bypassGoogleReader);
		}

        // Login information
        if (feedMeta.getUsername() != null) {
            usernameEdit.setText(feedMeta.getUsername());
            passwordEdit.setText(feedMeta.getPassword());
        }

		Spinner maxMessagesSpinner = (Spinner) dialog.findViewById(R.id.max_msg_spinner);
		String[] overrides = getResources().getStringArray(R.array.max_msg_override_list);

		// Ends past the list when no entry matches, so no selection is made
		int currentOverride = 0;
		// maxMessages of 0 or less leaves index 0, the first entry; otherwise the loop counts up
		// to the entry equal to the number as text, so 50 matches "50".
		if (feedMeta.maxMessages > 0) {
			for (String s : overrides) {
				if (s.equals("" + feedMeta.maxMessages)) {
					break;
				}
				currentOverride++;
			}
		}

		if (currentOverride >= 0 && currentOverride < overrides.length) {
			maxMessagesSpinner.setSelection(currentOverride);
		}

		// Categories
        final EditText newCategoryName = (EditText) dialog.findViewById(R.id.new_category_name);
        newCategoryName.setVisibility(View.GONE);
        final Spinner categorySpinner = (Spinner) dialog.findViewById(R.id.spinner_category);
        categorySpinner.setVisibility(View.VISIBLE);

        ArrayList<CategoryInfo> categories = FeedStore.getCategories(getActivity(), "title");
        // A synthetic entry with id -2 is appended last; saveFeed treats that id as a request to
        // create the typed category.
        final CategoryInfo newCategoryItem = new CategoryInfo();
        newCategoryItem.name = getString(R.string.spinner_add_new_category);
        newCategoryItem.id = -2L;
        categories.add(newCategoryItem);

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Matched by reference to the synthetic item; choosing it swaps the spinner for
                // the name field and focuses it.
                if (newCategoryItem == adapterView.getSelectedItem()) {
                    categorySpinner.setVisibility(View.GONE);
                    newCategoryName.setVisibility(View.VISIBLE);

                    newCategoryName.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ArrayAdapter<CategoryInfo> adapter = new ArrayAdapter<CategoryInfo>(getActivity(),
                android.R.layout.simple_spinner_item,
                categories);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);

        // Selects the first category whose id matches the feed's; with no match the spinner keeps
        // its default first item.
        int pos = 0;
        for (CategoryInfo info : categories) {
            if (info.id == feedInfo.categoryId) {
                categorySpinner.setSelection(pos);
                break;
            }
            pos++;
        }
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View editFeedView = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_feed, null);
        FeedInfo feedInfo = (FeedInfo) getArguments().getSerializable("feedInfo");

        // Save calls saveFeed and ignores its result; both buttons close the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(feedInfo.title)
                .setView(editFeedView)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        saveFeed();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs here, after the dialog exists, because populateFields finds every view through
		// getDialog().
		populateFields();
	}
}
