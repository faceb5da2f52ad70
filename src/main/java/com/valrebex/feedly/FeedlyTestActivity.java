/*
 * Gives a developer screen whose menu entries each call one sync client method and show what comes
 * back. Each tap runs its call on a new background thread. Results reach the scrolling text view
 * through showResult and appendResult, which post to the UI thread. Some entries depend on earlier
 * ones through shared fields: getFeedlyFeedContent needs getSubscriptions, markAsRead needs
 * getFeedlyFeedContent, renameCategory needs getCategories, and subscribe only adds categories
 * after getProfile.
 */
package com.valrebex.feedly;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valrebex.CommonUtil;
import com.valrebex.R;
import com.valrebex.Settings;
import com.valrebex.SetupActivity;

import model.FeedEntry;
import model.FeedlyCategory;
import model.FeedlyProfile;
import model.FeedlyStream;
import model.FeedlySubscription;

import java.util.ArrayList;
import java.util.List;


// support for devs to test the current Feedly implementation
public class FeedlyTestActivity extends Activity {
	
	/**
	 * These fields hold the results of earlier menu actions so that later actions can reuse them;
	 * each is written from a background thread.
	 */
	TextView resultView;
	FeedSearchClient feedlyClient;
	List<FeedlySubscription> subscriptions;
	List<FeedlyCategory> categories;
	FeedlyStream feedContent;
	FeedlyProfile profile;

	/**
	 * Adds to the current text, whereas showResult replaces it; both post to the UI thread because
	 * the menu actions run off it.
	 */
	void appendResult(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				resultView.append(message);
			}
		});
	}

	void showResult(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				resultView.setText(message);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrollView sv = new ScrollView(this);
		sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		resultView = new TextView(this);
		resultView.setId(R.id.text_test_results);

		sv.addView(resultView);
		setContentView(sv);

		// A single client, built with a fresh HTTP client, serves every menu action for the life
		// of the activity.
		feedlyClient = new FeedSearchClient(FeedlyTestActivity.this, CommonUtil.createHttpClient(getApplicationContext()));
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu titles double as commands: onOptionsItemSelected compares each title against
		// these exact strings.
		menu.add("welcome");
		menu.add("login");
		menu.add("getProfile");
		menu.add("getSubscriptions");
		menu.add("refreshToken");
		menu.add("getFeedlyFeedContent");
		menu.add("markAsRead");
		menu.add("getLatestReads");
		menu.add("getCategories");
		menu.add("renameCategory");
		menu.add("subscribe");
		menu.add("unsubscribe");
		menu.add("syncSubs");
		menu.add("syncStarred");
		menu.add("syncStarredNew");
		menu.add("diff");
		menu.add("syncLatestReads");
		menu.add("moveFeedToCategory");
		menu.add("getStarredItems");
		menu.add("starItem");
		menu.add("unstarItem");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final Context context = getApplicationContext();
		final CharSequence title = item.getTitle();
		// The work runs off the UI thread and the handler returns true at once, so results show up
		// later through the posting helpers.
		new Thread() {
			public void run() {
				if (title.equals("getSubscriptions")) {
					subscriptions = feedlyClient.getSubscriptions();
					// The header is posted after the fetch returns, but it is still posted before
					// the appended lines, so it shows above them.
					showResult("Getting subscriptions...");
					if (subscriptions != null) {
						for (FeedlySubscription sub : subscriptions) {
							appendResult("\n" + "\n" + sub.title + "\n");
							appendResult("id=" + sub.id + "\n" +
									"categories: " + sub.categories);
						}
					} else {
						appendResult("call FAILED :(");
					}
				} else if(title.equals("getProfile")) {
					profile = feedlyClient.getProfile();
					Log.d("FeedlyTestActivity", "profile:" + profile);
					// A null profile ends the action with only the log line and no text on screen.
					if(profile == null)
						return;
					showResult("Profile: email=" + profile.email + " id=" + profile.id);
				} else if (title.equals("refreshToken")) {
					if (feedlyClient.refreshToken()) {
						showResult("refreshToken....SUCCESS!");
					} else {
						showResult("refreshToken....FAILED :(");
					}
				} else if (title.equals("getFeedlyFeedContent")) {
					if (subscriptions == null)
						return;

					for (FeedlySubscription sub : subscriptions) {
						String feedUrl = null;
						// Only subscriptions whose id starts with "feed/" are fetched, using the
						// rest of the id as the feed URL, e.g. "feed/x" gives "x".
						if (sub.id.startsWith("feed/"))
							feedUrl = sub.id.substring("feed/".length());
						if (feedUrl == null)
							continue;

						// Asks for 10 entries per feed and stops at the first feed that returns
						// any, leaving that stream in feedContent for markAsRead.
						feedContent = feedlyClient.getStream(feedUrl, true, null, 10, 0);
						if (feedContent.items.size() > 0)
							return;
					}

				} else if (title.equals("markAsRead")) {
					if (feedContent == null)
						return;
					// Collects the id of every entry in the stored stream, in order, and marks all
					// of them read in one call.
					String[] entryIds = new String[feedContent.items.size()];
					int i = 0;
					for (FeedEntry curEntry : feedContent.items) {
						entryIds[i] = curEntry.id;
						i++;
					}
					feedlyClient.markItemsRead(entryIds);
				} else if (title.equals("login")) {
					Intent intent = new Intent("com.valrebex.action.FEEDLY_EXT_LOGIN");
					startActivity(intent);
				} else if (title.equals("getLatestReads")) {
					feedlyClient.getReadMarkers();
				}
				else if(title.equals("getCategories")) {
					showResult("Getting categories...");
					categories = feedlyClient.getCategories();
					if(categories != null) {
						for (FeedlyCategory cat : categories) {
							appendResult("\n\n" + cat.label + "\n" + cat.id);
						}
					} else {
						appendResult("Call FAILED :(");
					}
				} else if(title.equals("renameCategory")) {
					// Toggles the label: a category called "Sports" becomes "Sports_Renamed" and
					// one called "Sports_Renamed" goes back, so running getCategories again
					// between taps flips it each time.
					if(categories == null)
						return;
					for (FeedlyCategory cat : categories) {
						if(cat.label.equals("Sports"))
							feedlyClient.renameCategory(cat.id, "Sports_Renamed");
						if(cat.label.equals("Sports_Renamed"))
							feedlyClient.renameCategory(cat.id, "Sports");
					}
				} else if(title.equals("subscribe")) {
					List<FeedlyCategory> categories = new ArrayList<FeedlyCategory>();
					// Without a profile fetched first, the subscription is sent with an empty
					// category list.
					if(profile != null) {
						FeedlyCategory soccerCategory = new FeedlyCategory();
						soccerCategory.id = "user/" + profile.id + "/category/" + "Soccer";
						soccerCategory.label = "Soccer";
						categories.add(soccerCategory);

						FeedlyCategory sportsCategory = new FeedlyCategory();
						sportsCategory.id = "user/" + profile.id + "/category/" + "Sports";
						sportsCategory.label = "Sports";
						categories.add(sportsCategory);
					}

					// Subscribes to a fixed test feed; the unsubscribe entry removes the same URL.
					feedlyClient.subscribe("http://sports.yahoo.com/sow/rss.xml", "World Soccer News", categories);
				} else if(title.equals("unsubscribe")) {
					feedlyClient.unsubscribe("http://sports.yahoo.com/sow/rss.xml");
				} else if(title.equals("syncSubs")) {
					FeedlySyncManager manager = new FeedlySyncManager(getApplicationContext());
					manager.sync();
				} else if(title.equals("diff")) {
					new FeedlySyncManager(context);
					List<FeedlySubscription> subs = feedlyClient.getSubscriptions();
					// Fetches the current subscriptions and logs what updateDiffFile returns for
					// them.
					Log.d("FeedlyTestActivity", "diff=>" + FeedlySyncManager.updateDiffFile(context, subs));
				} else if(title.equals("syncLatestReads")) {
					FeedlySyncManager manager = new FeedlySyncManager(context);
					// Passing null leaves the choice of entries to markEntriesRead.
					manager.markEntriesRead(null);
				}
				else if(title.equals("moveFeedToCategory")) {
					FeedlyCategory cat = new FeedlyCategory();
					// Builds a "Foo" category from the stored user id and moves a fixed feed into
					// it through updateSubscription.
					cat.id = "user/" + Settings.getFeedlyId(context) + "/category/Foo";
					cat.label = "Foo";

					List<FeedlyCategory> cats = new ArrayList<FeedlyCategory>();
					cats.add(cat);
					feedlyClient.updateSubscription("http://rss.cnn.com/rss/cnn_topstories.rss", "CNN Top stories", cats);
				}
				else if(title.equals("welcome")) {
					Intent intent = new Intent(context, SetupActivity.class);
					startActivity(intent);
				} else if(title.equals("getStarredItems")) {
					String id = Settings.getFeedlyId(context);
					// Uses the stored user id as the stream id, asking for up to 100 entries.
					FeedlyStream stream = feedlyClient.getStream(id, false, null, 100, 0);
					showResult("Getting starred items...");
					if(stream != null) {
						for (FeedEntry curItem : stream.items) {
							Log.d("FeedlyTestActivity", curItem.id + "|" + curItem.title);
							appendResult("\n\n" + "Starred item: " + curItem.title + "\n" + "id=" + curItem.id + "\nurl=" + curItem.url + "\ncategories:" + curItem.categories);
						}
					} else {
						appendResult("Call FAILED :(");
					}
				} else if(title.equals("syncStarred")) {
					// Same call as the one in syncStarredNew, but it runs without the timestamp
					// reset.
					new FeedlySyncManager(context).syncEntries(null,true);
				} else if(title.equals("syncStarredNew")) {
					final FeedlySyncManager manager = new FeedlySyncManager(context);
					// This differs from syncStarred only by calling resetLastImportedTime before
					// syncing.
					manager.resetLastImportedTime();
					manager.syncEntries(null, true);
				} else if(title.equals("starItem")) {
					String id = Settings.getFeedlyId(context);
					// Saves and unsaves one fixed entry id, using the stored user id as the owner.
					feedlyClient.saveItems(id, "j7Ot0L1aVo47g7MxzR43S2oq/oCBMyfcX2AXBidndqY=_13448d21a40:74bb93:63685c67");
				} else if(title.equals("unstarItem")) {
					String id = Settings.getFeedlyId(context);
					feedlyClient.unsaveItems(id, "j7Ot0L1aVo47g7MxzR43S2oq/oCBMyfcX2AXBidndqY=_13448d21a40:74bb93:63685c67");
				}
			}
		}.start();
		
		return true;
	}

}
