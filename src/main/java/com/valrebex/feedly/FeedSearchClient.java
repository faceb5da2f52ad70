/*
 * Talks to the Feedly v3 API over the given HttpClient and turns its JSON into the app's model
 * objects. Each call goes through execute, which refreshes an expired access token, adds the OAuth
 * header and passes the request to send, which keeps only the body of a 200 response. getJson and
 * getJsonArray parse that body, and the parse methods map it to profiles, subscriptions,
 * categories, stream entries and search results. Writes build a JSONObject and report only whether
 * the server answered 200. The token and its expiry are read from and written to Settings, so
 * every instance shares them.
 */
package com.valrebex.feedly;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import com.valrebex.Settings;

import data.SyncRecord;

import model.FeedEntry;
import model.FeedlyCategory;
import model.FeedlyProfile;
import model.FeedlyStream;
import model.FeedlySubscription;

import search.SearchEntry;
import search.SearchResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for Feedly's v3 REST API at Settings.getFeedlyBaseUrl. Requests carry the access token
 * Settings keeps, refreshed first with the refresh token once it has expired. A failed call
 * returns null or false.
 */
public class FeedSearchClient {

	static final String TAG = "ValreBex.FeedSearchClient";

	Context context;
	/**
	 * Every request runs on this client, and each call blocks until the server answers or fails.
	 */
	HttpClient httpClient;

	public FeedSearchClient(Context context, HttpClient httpClient) {
		this.context = context;
		this.httpClient = httpClient;
	}

	public static JSONObject parseJsonResponse(HttpResponse response) throws IOException, JSONException {
		// Reads the whole entity as UTF-8 and throws on bad JSON rather than returning null.
		return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
	}

	String url(String path) {
		// Paths start with "/", for example "/v3/profile", and are appended to the base URL as
		// they are.
		return Settings.getFeedlyBaseUrl(context) + path;
	}

	/**
	 * Sends the request as it is; returns the body of a 200 response, otherwise null.
	 */
	String send(HttpRequestBase request) {
		try {
			HttpResponse response = httpClient.execute(request);
			// The body is read before the status check so the entity is consumed either way; a
			// response with no entity gives "".
			String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				return body;
			// A non-200 status is logged with the method, URI and status line, and the call
			// returns null.
			Log.e(TAG, request.getMethod() + " " + request.getURI() + ": " + response.getStatusLine());
		} catch (IOException e) {
			// abort releases the connection after an I/O error; other exceptions are not caught
			// here.
			request.abort();
			Log.e(TAG, "Error requesting " + request.getURI(), e);
		}
		return null;
	}

	/**
	 * Sends the request with the access token, refreshing an expired one first.
	 */
	String execute(HttpRequestBase request) {
		// A refresh happens only when an access token exists and its expiry time is at or before
		// now.
		if (Settings.getFeedlyAt(context) != null && Settings.getFeedlyAtEx(context) <= System.currentTimeMillis())
			refreshToken();
		// Read again after refreshToken, which may have stored a new token; if the refresh failed,
		// the old token is still sent, and with no token at all the request goes out without the
		// header.
		String token = Settings.getFeedlyAt(context);
		if (token != null)
			request.setHeader("Authorization", "OAuth " + token);
		return send(request);
	}

	boolean execute(HttpEntityEnclosingRequestBase request, JSONObject body) {
		// The JSON goes out with the application/json content type; true means the server answered
		// 200.
		request.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
		return execute(request) != null;
	}

	JSONObject getJson(String url) {
		String body = execute(new HttpGet(url));
		try {
			// A null from execute and JSON that does not parse both give null, so callers test
			// only for null.
			return body != null ? new JSONObject(body) : null;
		} catch (JSONException e) {
			Log.e(TAG, "Bad JSON from " + url, e);
			return null;
		}
	}

	JSONArray getJsonArray(String url) {
		String body = execute(new HttpGet(url));
		try {
			return body != null ? new JSONArray(body) : null;
		} catch (JSONException e) {
			Log.e(TAG, "Bad JSON from " + url, e);
			return null;
		}
	}

	/**
	 * Keeps the values in order: toJson("a", "b") gives ["a","b"].
	 */
	static JSONArray toJson(String... values) {
		JSONArray array = new JSONArray();
		for (String value : values)
			array.put(value);
		return array;
	}

	static List<FeedlyCategory> parseCategories(JSONArray array) {
		List<FeedlyCategory> categories = new ArrayList<FeedlyCategory>();
		// A null array, meaning the field was absent, gives an empty list rather than null.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			FeedlyCategory cat = new FeedlyCategory();
			cat.id = json.optString("id", null);
			cat.label = json.optString("label", null);
			categories.add(cat);
		}
		return categories;
	}

	static FeedEntry parseEntry(JSONObject json) {
		FeedEntry entry = new FeedEntry();
		entry.id = json.optString("id", null);
		entry.guid = json.optString("originId", null);
		entry.title = json.optString("title", null);
		entry.author = json.optString("author", null);
		JSONObject content = json.optJSONObject("content");
		// The full content is preferred; the summary is used only when there is no content object.
		if (content == null)
			content = json.optJSONObject("summary");
		if (content != null)
			entry.content = content.optString("content", null);
		JSONArray alternate = json.optJSONArray("alternate");
		if (alternate != null && alternate.length() > 0)
			entry.link = alternate.optJSONObject(0).optString("href", null);
		// canonicalUrl wins, then the first alternate link, and otherwise null.
		entry.url = json.optString("canonicalUrl", entry.link);
		// optLong and optBoolean give 0 and false when a field is missing.
		entry.published = json.optLong("published");
		entry.timestamp = json.optLong("crawled");
		entry.unread = json.optBoolean("unread");
		JSONObject origin = json.optJSONObject("origin");
		if (origin != null) {
			entry.origin = new FeedEntry.Origin();
			entry.origin.streamId = origin.optString("streamId", null);
			entry.origin.title = origin.optString("title", null);
		}
		JSONArray enclosures = json.optJSONArray("enclosure");
		// enclosures stays null without an "enclosure" array; with one, it holds one SyncRecord
		// per element.
		if (enclosures != null) {
			entry.enclosures = new ArrayList<SyncRecord>();
			for (int i = 0; i < enclosures.length(); i++) {
				JSONObject enc = enclosures.optJSONObject(i);
				SyncRecord record = new SyncRecord();
				record.url = enc.optString("href", null);
				record.type = enc.optString("type", null);
				record.length = enc.optLong("length");
				entry.enclosures.add(record);
			}
		}
		entry.categories = parseCategories(json.optJSONArray("categories"));
		return entry;
	}

	/**
	 * Trades the refresh token for a new access token and its expiry time.
	 */
	public boolean refreshToken() {
		String refreshToken = Settings.getFeedlyRt(context);
		if (refreshToken == null)
			return false;
		// Goes through send, not execute, so it carries no Authorization header and cannot loop
		// back into refreshToken.
		HttpPost post = new HttpPost(url("/v3/auth/token"));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("refresh_token", refreshToken));
		params.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
		params.add(new BasicNameValuePair("client_secret", "YOUR_CLIENT_SECRET"));
		params.add(new BasicNameValuePair("grant_type", "refresh_token"));
		try {
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			String body = send(post);
			if (body == null)
				return false;
			JSONObject json = new JSONObject(body);
			Settings.setFeedlyAt(context, json.getString("access_token"));
			// expires_in is in seconds: 3600 gives an expiry of now plus 3,600,000 ms, which
			// execute compares with the clock.
			Settings.setFeedlyAtEx(context, System.currentTimeMillis() + json.getLong("expires_in") * DateUtils.SECOND_IN_MILLIS);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Error refreshing the access token", e);
			return false;
		}
	}

	public FeedlyProfile getProfile() {
		JSONObject json = getJson(url("/v3/profile"));
		if (json == null)
			return null;
		FeedlyProfile profile = new FeedlyProfile();
		profile.id = json.optString("id", null);
		profile.email = json.optString("email", null);
		return profile;
	}

	public List<FeedlySubscription> getSubscriptions() {
		JSONArray array = getJsonArray(url("/v3/subscriptions"));
		if (array == null)
			return null;
		List<FeedlySubscription> subs = new ArrayList<FeedlySubscription>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			FeedlySubscription sub = new FeedlySubscription();
			sub.id = json.optString("id", null);
			sub.title = json.optString("title", null);
			sub.categories = parseCategories(json.optJSONArray("categories"));
			subs.add(sub);
		}
		return subs;
	}

	public List<FeedlyCategory> getCategories() {
		JSONArray array = getJsonArray(url("/v3/categories"));
		return array != null ? parseCategories(array) : null;
	}

	/**
	 * Fetches one page of a stream: a feed URL names that feed's stream, a Feedly user ID names
	 * the user's saved entries. newerThan 0 and a null continuation are left out.
	 */
	public FeedlyStream getStream(String id, boolean unreadOnly, String continuation, int count, long newerThan) {
		String streamId = id.indexOf("://") > 0 ? "feed/" + id : "user/" + id + "/tag/global.saved";
		// appendQueryParameter encodes each value, so stream IDs that contain URLs need no manual
		// escaping.
		Uri.Builder builder = Uri.parse(url("/v3/streams/contents")).buildUpon()
				.appendQueryParameter("streamId", streamId)
				.appendQueryParameter("count", count + "")
				.appendQueryParameter("unreadOnly", unreadOnly + "");
		if (newerThan > 0)
			builder.appendQueryParameter("newerThan", newerThan + "");
		if (continuation != null)
			builder.appendQueryParameter("continuation", continuation);
		JSONObject json = getJson(builder.build().toString());
		if (json == null)
			return null;
		FeedlyStream stream = new FeedlyStream();
		stream.title = json.optString("title", null);
		// Pass this back as continuation to fetch the next page; it is null when the response
		// carries none.
		stream.continuation = json.optString("continuation", null);
		JSONArray items = json.optJSONArray("items");
		// Items keep the server's order; a missing items array adds nothing.
		for (int i = 0; items != null && i < items.length(); i++)
			stream.items.add(parseEntry(items.optJSONObject(i)));
		return stream;
	}

	public JSONObject getReadMarkers() {
		return getJson(url("/v3/markers/reads"));
	}

	public boolean markItemsRead(String... entryIds) {
		return mark("markAsRead", entryIds);
	}

	public boolean keepItemsUnread(String... entryIds) {
		return mark("keepUnread", entryIds);
	}

	boolean mark(String action, String... entryIds) {
		JSONObject body = new JSONObject();
		try {
			body.put("action", action);
			body.put("type", "entries");
			// The body looks like {"action":"markAsRead","type":"entries","entryIds":["id1"]}.
			body.put("entryIds", toJson(entryIds));
		} catch (JSONException e) {
			return false;
		}
		return execute(new HttpPost(url("/v3/markers")), body);
	}

	/**
	 * Marks the feeds read up to the entry lastReadEntryId, or up to asOf when that is given.
	 */
	public boolean markFeedsRead(String lastReadEntryId, Long asOf, String... feedIds) {
		JSONObject body = new JSONObject();
		try {
			body.put("action", "markAsRead");
			body.put("type", "feeds");
			body.put("feedIds", toJson(feedIds));
			// asOf wins over lastReadEntryId. JSONObject.put with a null value drops the key, so
			// when both are null the body names only the action, the type and the feeds.
			if (asOf != null)
				body.put("asOf", asOf.longValue());
			else
				body.put("lastReadEntryId", lastReadEntryId);
		} catch (JSONException e) {
			return false;
		}
		return execute(new HttpPost(url("/v3/markers")), body);
	}

	String savedTag(String userId) {
		// The whole tag ID is encoded, slashes included, so it fills a single path segment.
		return Uri.encode("user/" + userId + "/tag/global.saved");
	}

	public boolean saveItems(String userId, String... entryIds) {
		JSONObject body = new JSONObject();
		try {
			body.put("entryIds", toJson(entryIds));
		} catch (JSONException e) {
			return false;
		}
		return execute(new HttpPut(url("/v3/tags/" + savedTag(userId))), body);
	}

	public boolean unsaveItems(String userId, String... entryIds) {
		String ids = "";
		for (String entryId : entryIds)
			ids += (ids.length() > 0 ? "," : "") + Uri.encode(entryId);
		return execute(new HttpDelete(url("/v3/tags/" + savedTag(userId) + "/" + ids))) != null;
	}

	/**
	 * Subscribes the feed, or updates its title and categories when already subscribed; null
	 * categories leave them out.
	 */
	public boolean subscribe(String feedUrl, String title, List<FeedlyCategory> categories) {
		JSONObject body = new JSONObject();
		try {
			// Feed subscriptions are identified as "feed/" plus the feed URL, the same form
			// getStream builds.
			body.put("id", "feed/" + feedUrl);
			body.put("title", title);
			// An empty list sends an empty array, while null leaves the field out.
			if (categories != null) {
				JSONArray cats = new JSONArray();
				for (FeedlyCategory cat : categories)
					cats.put(new JSONObject().put("id", cat.id).put("label", cat.label));
				body.put("categories", cats);
			}
		} catch (JSONException e) {
			return false;
		}
		return execute(new HttpPost(url("/v3/subscriptions")), body);
	}

	/**
	 * Feedly updates a subscription with the same call that creates it.
	 */
	public boolean updateSubscription(String feedUrl, String title, List<FeedlyCategory> categories) {
		return subscribe(feedUrl, title, categories);
	}

	public boolean unsubscribe(String feedUrl) {
		// The ID is encoded as one path segment, as in savedTag.
		return execute(new HttpDelete(url("/v3/subscriptions/" + Uri.encode("feed/" + feedUrl)))) != null;
	}

	public boolean renameCategory(String categoryId, String label) {
		JSONObject body = new JSONObject();
		try {
			body.put("label", label);
		} catch (JSONException e) {
			return false;
		}
		// The category ID is encoded so it stays a single path segment.
		return execute(new HttpPost(url("/v3/categories/" + Uri.encode(categoryId))), body);
	}

	public SearchResponse search(String query) {
		JSONObject json = getJson(Uri.parse(url("/v3/search/feeds")).buildUpon()
				.appendQueryParameter("query", query).build().toString());
		if (json == null)
			return null;
		SearchResponse response = new SearchResponse();
		JSONArray results = json.optJSONArray("results");
		for (int i = 0; results != null && i < results.length(); i++) {
			JSONObject result = results.optJSONObject(i);
			SearchEntry entry = new SearchEntry();
			entry.feedId = result.optString("feedId", null);
			entry.title = result.optString("title", "");
			entry.snippet = result.optString("description", "");
			// Results without a feedId are dropped, and title and snippet default to "". The
			// response is non-null even when there are no results.
			if (entry.feedId != null)
				response.entries.add(entry);
		}
		return response;
	}
}
