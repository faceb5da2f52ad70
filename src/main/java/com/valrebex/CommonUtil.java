/*
 * Static helpers shared across a feed reader: fetching feeds over HTTP, parsing feed dates,
 * cleaning and assembling HTML for WebView display, formatting values for the UI, and a few
 * Android actions. createHttpClient installs interceptors that call addRequestHeaders and
 * unwrapGzipResponse on every exchange, so requests made through openUrl with that client carry
 * the gzip, Accept and User-Agent headers and get decompressed bodies. getUserAgent and
 * getWebViewUserAgent cache their results in two static fields shared for the life of the process,
 * with the WebView value also kept in preferences. The HTML builders return fragments that callers
 * join into one page.
 */
package com.valrebex;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParamBean;
import org.apache.http.protocol.HttpContext;

/**
 * Holds only static members and two static caches; nothing here needs an instance.
 */
@SuppressLint("DefaultLocale") 
public class CommonUtil {

	/**
	 * parseDate tries these in array order and keeps the first that parses. Indexes 4 and 5 are
	 * the numeric-offset formats that get the colon-offset repair, so reordering the array breaks
	 * that index check.
	 */
	public static final SimpleDateFormat[] DATE_FORMATS = {
		new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US),
		new SimpleDateFormat("EEE, d MMM yyyy HH:mm z", Locale.US),
		new SimpleDateFormat("d MMM yyyy HH:mm z", Locale.US),
		new SimpleDateFormat("d MMM yyyy HH:mm:ss z", Locale.US),
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US),
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSSSZ", Locale.US),
		new SimpleDateFormat("EEE, d MMM yyyy hh:mm:ss a z", Locale.US),
		new SimpleDateFormat("EEE, d MMM yyyy hh:mm a z", Locale.US)
	};

	/**
	 * Lazily built by getUserAgent and then reused for every later request.
	 */
	static String userAgent = null;
	/**
	 * Filled only when a WebView is created in getWebViewUserAgent.
	 */
	static String browserUserAgent = null;

	/**
	 * Returns false when there is no active network. With wifiOnly, an active mobile connection
	 * also gives false.
	 */
	public static boolean isNetworkAvailable(Context context, boolean wifiOnly) {
		ConnectivityManager conn = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo network = conn.getActiveNetworkInfo();

		if(network != null) {

			if(wifiOnly) {
				if(ConnectivityManager.TYPE_WIFI != network.getType())
					return false;
			}

			return network.isAvailable();
		}

		return false;
	}

	/**
	 * publishedTime is in epoch milliseconds. For 7 days, the cutoff is now minus 7 calendar days,
	 * and anything published before it counts as expired. A setting of 0 turns expiry off.
	 */
	public static boolean isCacheExpired(Context context, long publishedTime) {

		int days = Settings.getDeleteOlderThan(context);

		if(days == 0) return false;

		GregorianCalendar gc = new GregorianCalendar();

		gc.add(Calendar.DATE, -days);

		return publishedTime < gc.getTimeInMillis();
	}

	public static String hashString(String string) {

		// Gives a short key, not a unique one, since different strings can share a hashCode.
		// Negative codes print as eight hex digits, e.g. -1 gives "ffffffff".
		return Integer.toHexString(string.hashCode());
	}

	private static void addRequestHeaders(Context context, HttpRequest request,
			HttpContext http_context) {

		// only add the header if it is not already set
		if(!request.containsHeader("Accept-Encoding")) {

			// indicate to server that this client can understand
			// gzipped data
			request.addHeader("Accept-Encoding", "gzip");
		}

		// Unlike Accept-Encoding, Accept and User-Agent replace any value already on the request.
		request.setHeader("Accept", "application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

		request.setHeader("User-Agent", getUserAgent(context));
	}

	/**
	 * Wraps the entity at most once: it returns on the first gzip element, so the body is never
	 * decompressed twice.
	 */
	private static void unwrapGzipResponse(HttpResponse response, HttpContext http_context) {

		// see if response is gzipped; a response such as 304 Not Modified has no entity
		Header header = response.getEntity() == null ? null : response.getEntity().getContentEncoding();
		if(header != null) {
			HeaderElement[] codecs = header.getElements();
			for(int i = 0; i < codecs.length; ++i) {
				if(codecs[i].getName().equalsIgnoreCase("gzip")) {
					response.setEntity(new GzipEntity(response.getEntity()));

					return;
				}
			}
		}

		int code = response.getStatusLine().getStatusCode();

		if(code >= 300 && code < 400) {
			header = response.getFirstHeader("Location");
		}
	}

	/**
	 * Uri.encode escapes characters such as ? and & so the whole target address travels as a
	 * single query parameter of the lightweight-page service. The result is opened by whatever
	 * activity handles ACTION_VIEW.
	 */
	public static void openInWebLight(Context context, String uri) {

		String webLightUri =
				"https://googleweblight.com/?lite_url="
						+ Uri.encode(uri);

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(webLightUri));
		context.startActivity(i);
	}

	/**
	 * Fetches url and returns its status, body stream and charset. The first attempt uses https
	 * unless the feed's meta forces http. If that attempt throws, it retries once with the
	 * unchanged url and noHttpRedirect set, and that retry can never recurse again. On a 304
	 * answer to an If-Modified-Since request, stream and charset stay null. The caller owns and
	 * must close the returned stream.
	 */
	public static final HttpResult openUrl(Context context, HttpClient httpClient, String url,
			String username, String password, Date ifModifiedSince, boolean noHttpRedirect)
			throws HttpException {

		final HttpGet get;

		// Loaded on every call, including the retry, so forceHttp reflects the stored meta each
		// time.
		FeedMeta meta = FeedMeta.loadMeta(context, url);

		// Prefer https unless plain http is forced or this is the retry
		String httpsUrl = url.replaceFirst("^http:", "https:");

		String resultingUrl = httpsUrl;

		if(meta.forceHttp || noHttpRedirect) {
			resultingUrl = url;
		}

		get = new HttpGet(resultingUrl);

		if(ifModifiedSince != null) {
			// HTTP dates are written in English with a GMT zone, hence Locale.US and the explicit
			// zone instead of the device defaults.
			SimpleDateFormat dateFormat =
					new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

			get.setHeader("if-modified-since", dateFormat.format(ifModifiedSince));
		}

		if(username != null && password != null) {
			if(httpClient instanceof DefaultHttpClient) {
				Uri httpLink = Uri.parse(noHttpRedirect ? url : httpsUrl);

				String host = httpLink.getHost();
				// getPort is -1 when the url names no port, and AuthScope treats -1 as matching
				// any port.
				int port = httpLink.getPort();

				AuthScope authScope = new AuthScope(host, port);

				UsernamePasswordCredentials creds =
						new UsernamePasswordCredentials(username, password);

				((DefaultHttpClient)httpClient).getCredentialsProvider()
						.setCredentials(authScope, creds);
			}
		}

		try {
			Log.d("CommonUtil", "openUrl: " + get.getURI());
			HttpResponse res = httpClient.execute(get);

			HttpResult result = new HttpResult();

			result.statusCode = res.getStatusLine().getStatusCode();
			if(ifModifiedSince == null ||
					HttpStatus.SC_NOT_MODIFIED != res.getStatusLine().getStatusCode()) {

				result.stream = res.getEntity().getContent();
				result.charset = getCharset(res);
			}

			return result;
		}
		catch(Exception ex) {
			// Aborting frees the connection held by the failed request before another attempt
			// reuses the client.
			get.abort();

			// Retry once with the original URL unless it was already the one requested
			if(!meta.forceHttp && !noHttpRedirect && !"http".equals(get.getURI().getScheme())) {
				return openUrl(
						context,
						httpClient,
						url,
						username,
						password,
						ifModifiedSince,
						true);
			}
			else {
				throw new HttpException("Http request failed", ex);
			}
		}
	}

	/**
	 * Returns null for null input or when no format matches. A trailing "UT" or "Z" becomes "GMT"
	 * so the z patterns can read it.
	 */
	public static Date parseDate(String source) {
		if(source == null) return null;

		if(source.endsWith("UT")) source = source.replace("UT", "GMT");
		else if(source.endsWith("Z"))
			source = source.substring(0, source.length() - 1) + "GMT";

		Date result = null;
		for(int i = 0; i < DATE_FORMATS.length; ++i) {
			try {
				result = DATE_FORMATS[i].parse(source);
			}
			catch(ParseException ex) {
				// Formats 4 and 5 expect an offset like +0100. If the text ends with +01:00,
				// dropping the colon at length minus 3 gives +0100, and the same format is tried
				// again.
				if(i == 4 || i == 5) {
					// try to fix problem with time zone set as 00:00
					// instead of 0000

					if(source.length() > 3 &&
							source.charAt(source.length() - 3) == ':') {
						String fixedSource =
								source.substring(0, source
										.length() -
										3)
										+
										source.substring(source
												.length() -
												2);
						try {
							result = DATE_FORMATS[i].parse(fixedSource);
						}
						catch(ParseException ex2) {
						}
					}
				}
			}

			// We have successfully parsed the date -> return
			if(result != null) {
				break;
			}
		}

		return result;
	}

	/**
	 * Any reflection failure, or an exception thrown inside onPause, is swallowed, so the caller
	 * never sees an error.
	 */
	public static void pauseWebView(WebView view) {
		// onPause is invoked via reflection, failures are ignored
		try {
			view.getClass().getMethod("onPause", (Class[])null)
					.invoke(view, (Object[])null);
		}
		catch(Exception ex) {
		}
	}

	/**
	 * Builds an SQL IN list with every element quoted and single quotes doubled, e.g. {"a",
	 * "O'Neil"} gives IN ('a','O''Neil'). A null element becomes 'null' through String.valueOf,
	 * and an empty set gives IN ().
	 */
	public static String buildInClauseFromSet(Set<?> strings) {
		StringBuilder builder = new StringBuilder();

		builder.append("IN (");

		int i = 0;
		for(Object string : strings) {

			builder.append("'");
			builder.append(String.valueOf(string).replace("'", "''"));
			builder.append("'");

			if(++i < strings.size()) {
				builder.append(",");
			}
		}

		builder.append(")");

		return builder.toString();
	}

	/**
	 * Each number is written as a quoted literal, e.g. 3 and 7 give IN ('3','7'), and no arguments
	 * give IN ().
	 */
	public static String buildInClauseFromLongs(long... longs) {
		StringBuilder builder = new StringBuilder();

		builder.append("IN (");

		int i = 0;
		for(long l : longs) {

			builder.append("'");
			builder.append(String.valueOf(l));
			builder.append("'");

			if(++i < longs.length) {
				builder.append(",");
			}
		}

		builder.append(")");

		return builder.toString();
	}

	/**
	 * Same quoting as buildInClauseFromSet; a null element becomes 'null'.
	 */
	public static String buildInClauseFromStrings(String... strings) {
		StringBuilder builder = new StringBuilder();

		builder.append("IN (");

		int i = 0;
		for(String string : strings) {

			builder.append("'");
			builder.append(String.valueOf(string).replace("'", "''"));
			builder.append("'");

			if(++i < strings.length) {
				builder.append(",");
			}
		}

		builder.append(")");

		return builder.toString();
	}

	public static String removeHeightStyles(String html) {
		// Removes declarations with a plain number and an optional px, em or pt unit, e.g.
		// "height: 200px;". Values such as "height:auto" are left alone.
		return html.replaceAll("height:(\\s)*[0-9]+((px)|(em)|(pt))?;?", "");
	}

	public static String removeWidthStyles(String html) {
		return html.replaceAll("width:(\\s)*[0-9]+((px)|(em)|(pt))?;?", "");
	}

	/**
	 * Makes the relative src and href links of html absolute against baseUrl (the feed's address).
	 * Links that are already absolute, or that cannot be parsed, stay as they are.
	 */
	public static String resolveUrls(String html, String baseUrl) {
		// The backreference \2 makes the closing quote match the opening one, and the lazy (.*?)
		// stops at the first such quote, so each attribute value is captured alone.
		java.util.regex.Matcher m = java.util.regex.Pattern
				.compile("(?i)\\b(src|href)\\s*=\\s*(['\"])(.*?)\\2").matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String link = m.group(3);
			try {
				// A base path ending /feed/rss with link img/a.png gives /feed/img/a.png on the
				// same host. A malformed base or link throws a RuntimeException, and the link is
				// then kept.
				link = java.net.URI.create(baseUrl).resolve(link.trim()).toString();
			} catch (RuntimeException e) {
				// unparsable: keep the link
			}
			// quoteReplacement stops $ or \ inside a link from being read as group references. The
			// attribute is rebuilt without spaces around "=".
			m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(
					m.group(1) + "=" + m.group(2) + link + m.group(2)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public static void resumeWebView(WebView view) {
		// same reflective call as in pauseWebView
		try {
			view.getClass().getMethod("onResume", (Class[])null)
					.invoke(view, (Object[])null);
		}
		catch(Exception ex) {
		}
	}

	/**
	 * When the icon is already cached the callback runs at once on the caller's thread; otherwise
	 * the callback is handed to the async fetch.
	 */
	public static void fetchIfAbsent(Context context, String feedUrl,
			FaviconCache.IconCallback callback) {

		if(FaviconCache.getCachedIcon(context, feedUrl) == null) {
			FaviconCache.fetchIconAsync(context, feedUrl, callback);
		}
		else {
			if(callback != null) callback.onIconLoaded(feedUrl);
		}
	}

	public static void clearSearchHistory(Context context) {
		// The authority string picks which suggestion provider's stored queries are cleared.
		SearchRecentSuggestions recentSuggestions =
				new SearchRecentSuggestions(context,
						"com.valrebex.SuggestionProvider",
						SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);

		recentSuggestions.clearHistory();

		Toast.makeText(context,
				R.string.message_search_history_deleted,
				Toast.LENGTH_LONG).show();
	}

	public static String getColorHexString(Context context, int id) {
		return toHexColor(ContextCompat.getColor(context, id));
	}

	public static String toHexColor(int color) {
		// The mask drops the alpha byte, e.g. 0xFF336699 gives "#336699".
		return String.format("#%06X", 0xFFFFFF & color);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public static void applyFontSize(int fontSize, WebView webView) {

		WebSettings webSettings = webView.getSettings();

		// A size of zero means no font size is to be set
		if(fontSize != 0) {
			webSettings.setDefaultFontSize(fontSize);
			webSettings.setDefaultFixedFontSize(fontSize);
		}

		// Settings are only ever switched on here, never off, so a reused WebView keeps serif,
		// JavaScript or plugins from an earlier call.
		if(Settings.isUseSerifFont(webView.getContext())) {
			webSettings.setStandardFontFamily("serif");
		}

		if(Settings.isAllowPlugins(webView.getContext())) {
			webSettings.setJavaScriptEnabled(true);
			webSettings.setPluginState(WebSettings.PluginState.ON);

			webView.setWebChromeClient(new WebChromeClient());
		}
	}

	/**
	 * Failures are logged and swallowed, and a missing clipboard service is skipped, so callers
	 * get no signal that the copy failed.
	 */
	public static void copyToClipboard(Context context, CharSequence text) {
		try {
			ClipboardManager clipboard =
					(ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			if(clipboard != null) {
				clipboard.setText(text);
			}
		}
		catch(Exception ex) {
			Log.e("ValreBex", "Copy to clipboard failed", ex);
		}
	}

	public static DefaultHttpClient createHttpClient(final Context context) {

		DefaultHttpClient httpClient = new DefaultHttpClient();

		HttpConnectionParamBean params =
				new HttpConnectionParamBean(httpClient.getParams());

		// Read timeout 30 s, connect timeout 10 s.
		params.setSoTimeout(30000);
		params.setConnectionTimeout(10000);

		// The context is captured so every request can look up the cached user agent.
		httpClient.addRequestInterceptor(new HttpRequestInterceptor() {

			public void process(HttpRequest request, HttpContext http_context) {

				addRequestHeaders(context, request, http_context);
			}
		});

		httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
			public void process(HttpResponse response, HttpContext http_context) {

				unwrapGzipResponse(response, http_context);
			}
		});

		return httpClient;
	}

	/**
	 * Uses the first occurrence of each tag and removes from the start tag through the end tag,
	 * e.g. "a<object x>b</object>c" gives "ac". When the first end tag comes before the first
	 * start tag, the html is returned unchanged. Matching is case-sensitive.
	 */
	public static String removeTagSection(String html, String startTag, String endTag) {

		String result = html;

		int spos = html.indexOf(startTag);
		int epos = html.indexOf(endTag);

		if(spos != -1 && epos != -1 && spos < epos) {

			String firstPart = html.substring(0, spos);
			String lastPart = html.substring(epos + endTag.length());

			result = firstPart + lastPart;
		}

		return result;
	}

	/**
	 * Each pass removes at most one object, embed and iframe section. The loop repeats while a
	 * pass shortens the text, so it stops once a pass makes no progress, including when a tag has
	 * no usable closing tag.
	 */
	public static String removeEmbeddedObjects(String html) {
		int prevLength = 0;

		String result = html;
		do {

			prevLength = result.length();

			if(result.contains("<object")) {

				result = removeTagSection(result, "<object", "</object>");
			}
			if(result.contains("<embed")) {

				result = removeTagSection(result, "<embed", "</embed>");
			}
			if(result.contains("<iframe")) {

				result = removeTagSection(result, "<iframe", "</iframe>");
			}

		}
		while(prevLength > result.length());

		return result;
	}

	public static String formatDateTime(Date date, Context context) {
		// These formats follow the device's locale and 12/24-hour setting rather than a fixed
		// pattern.
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

		return dateFormat.format(date) + " " + timeFormat.format(date);
	}

	/**
	 * @param date The date to be shown
	 * @param isShowDateAndTime true if the full date and time should appear next to the relative date
	 * @param context The activity context
	 * @see DateUtils
	 */
	public static CharSequence formatRelativeDate(Date date, boolean isShowDateAndTime,
			Context context) {
		// A null date gives an empty string, so callers can append the result without a check.
		if(date == null) return "";

		// Minute resolution: differences under a minute are not shown in seconds.
		CharSequence relativeDateString =
				DateUtils.getRelativeTimeSpanString(date.getTime(),
						System.currentTimeMillis(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE);

		if(isShowDateAndTime) {

			String dateTimeString = formatDateTime(date, context);

			return dateTimeString + " (" + relativeDateString + ")";
		}
		else {
			return relativeDateString;
		}
	}

	/**
	 * Strict comparisons: 3,900,000 ms is over one hour, so hours = 1 and mins = 5, giving "1 hour
	 * 5 min". Any value up to and including 1000 ms gives "0 s", and more than one day shows whole
	 * days only.
	 */
	public static String formatDuration(long durationMs) {
		if(durationMs > 1000 * 60 * 60 * 24) {
			long days = durationMs / (1000 * 60 * 60 * 24);

			return days + (days == 1 ? " day" : " days");
		}
		else if(durationMs > 1000 * 60 * 60) {
			long hours = ((durationMs % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60));
			long mins = ((durationMs % (1000 * 60 * 60)) / (1000 * 60));

			return hours + (hours == 1 ? " hour " : " hours ") + mins + " min";
		}
		else if(durationMs > 1000 * 60) {
			long mins = durationMs / (1000 * 60);
			return mins + " min";
		}
		else if(durationMs > 1000) {
			long secs = durationMs / 1000;
			return secs + " s";
		}
		else {
			return "0 s";
		}
	}

	public static String formatFileSize(long fileSize) {
		String result;

		// Uses the default locale, so the decimal separator varies, e.g. 1,572,864 bytes gives
		// "1.5 MB" in English. Exactly 1024 stays "1024 bytes".
		NumberFormat format = NumberFormat.getInstance();
		format.setMaximumFractionDigits(1);

		if(fileSize > 1024 * 1024) {
			result = format.format(fileSize / (1024.0 * 1024.0)) + " MB";
		}
		else if(fileSize > 1024) {
			result = format.format(fileSize / 1024.0) + " KB";
		}
		else {
			result = fileSize + " bytes";
		}

		return result;
	}

	public static String buildAuthorHtml(final FeedItem item) {
		// The author is HTML-escaped, and a missing or empty author gives an empty string.
		String author = item.getProperty("author");
		if(author != null && author.length() > 0) {
			return "<div style='color: #999999; font-size: small'><i>" +
					"by" + " " + TextUtils.htmlEncode(author) + "</i></div>";
		}

		return "";

	}

	public static String buildSourceHtml(final String author, final String feedTitle) {
		String head = "<div style='color: #999999; font-size: small; margin: 20px 0px 20px 0px;'>";

		// The " | " separator appears only when the author is non-empty and a title exists, e.g.
		// author A with title "Tech" gives "<i>A</i> | TECH". The title is upper-cased with the
		// default locale.
		return head + (author != null ? "<i>" + TextUtils.htmlEncode(author) + "</i>" : "") + ((author != null) &&
				(author.length() > 0) && (feedTitle != null) ? " | " : "") +
				(feedTitle != null ? TextUtils.htmlEncode(feedTitle.toUpperCase()) : "") +
				"</div>";

	}

	/**
	 * Checks the static cache, then the "browser_ua" preference, and only then creates a throwaway
	 * WebView. A value read from preferences does not fill browserUserAgent, so later calls read
	 * preferences again. Returns null if the WebView cannot be built or queried.
	 */
	public static String getWebViewUserAgent(Context context) {
		if(browserUserAgent != null) {
			return browserUserAgent;
		}

		SharedPreferences prefs = CommonUtil.getPreferences(context);

		String userAgentString = prefs.getString("browser_ua", null);

		if(userAgentString == null) {

			WebView view;
			try {
				view = new WebView(context);
				try {
					userAgentString = view.getSettings().getUserAgentString();
					browserUserAgent = userAgentString;

					prefs.edit().putString("browser_ua", userAgentString).apply();
				}
				catch(Exception ex) {
					Log.e("CommonUtil", "Error reading WebKit user-agent", ex);
				}
				finally {
					// The temporary WebView is destroyed whether or not reading its settings
					// succeeded.
					view.destroy();
				}
			}
			catch(RuntimeException ex) {
				Log.e("CommonUtil", "Cannot get Browser UA");
			}
		}

		return userAgentString;
	}

	public static String buildBodyTag(final Context context, final boolean hasMargin) {

		// Converts the pixel dimension back to density-independent units, e.g. 32 px at density
		// 2.0 gives 16 for the CSS padding.
		int margin = hasMargin ? (int)(context.getResources()
				.getDimensionPixelSize(R.dimen.content_padding) /
				context.getResources().getDisplayMetrics().density) : 0;

		int lineHeightPercent = Settings.getLineSpacing(context);

		boolean isLight = !Settings.isDarkTheme(context);

		String textColor = CommonUtil.getColorHexString(context,
				isLight ? R.color.text : R.color.text_dark);

		// %% writes a literal percent sign, so a spacing of 150 becomes line-height:150%.
		return String
				.format("<body link='%s' visited='%s' text='%s' style='padding: %dpx; line-height:%d%%;'>",

						CommonUtil.getColorHexString(context,
								isLight ? R.color.link_light : R.color.link),
						CommonUtil.getColorHexString(context,
								isLight ? R.color.link_visited_light : R.color.link_visited),
						textColor, margin, lineHeightPercent);
	}

	public static String buildDateHtml(final Date date, final boolean isShowDateAndTime,
			final Context context) {
		return "<div style='font-size: medium'>" + formatRelativeDate(date,
				isShowDateAndTime, context) + "</div>";

	}

	/**
	 * Returns the image urls found in html source code
	 *
	 * @param htmlSourceCode The html source code
	 * @return the image urls found or empty set
	 */
	public static HashSet<String> extractImageSources(String htmlSourceCode) {

		// Html.fromHtml calls the collector's image getter for every img tag, which is how the
		// sources are gathered. The collector's own set is returned.
		FeedItem.ImageCollector imageCollector = new FeedItem.ImageCollector();

		if(htmlSourceCode != null) {
			// the image getter collects the img src urls while parsing
			Html.fromHtml(htmlSourceCode, imageCollector, null);

			if(imageCollector.images != null) {
				return imageCollector.images;
			}
		}

		return new HashSet<String>();
	}

	public static String buildPageIndicatorHtml(int page, int pages, boolean isDarkTheme) {

		// The colors keep a trailing semicolon because the concatenation below relies on it to
		// close the CSS declaration.
		String bgColor = isDarkTheme ? "#333333;" : "#FEFEFE;";

		return
				"<div style='position:fixed;top:8px;start:8px;font-size:small;background-color:" + bgColor
						+ "opacity:0.8;border-radius:3px;padding:3px;'>"
						+ page + "/" + pages + "</div>";
	}

	public static String getStyleHeadHtml() {
		// Caps divs, images and iframes at the viewport width so wide content does not force
		// horizontal scrolling.
		return "<head>" +
				"<style>" +
				"div {max-width:100%;}"
				+ "img {max-width:100%; height:auto;}"
				+ "iframe {max-width:100%;}" +
				"</style>" +
				"</head>";
	}

	public static String getCharset(HttpResponse response) {
		String charset = null;

		Header contentTypeHeader = response.getFirstHeader("content-type");
		if(contentTypeHeader != null) {
			// The header is lower-cased first, so the charset is always returned in lower case.
			// For text/html; charset="UTF-8" the text after charset= up to any ; is taken and
			// quotes are stripped, giving utf-8. Returns null when there is no content-type or no
			// charset parameter.
			String contentType = contentTypeHeader.getValue().toLowerCase(
					Locale.US);
			final String find = "charset=";
			int charsetIndex = contentType.indexOf(find);

			if(charsetIndex > 0) {
				charsetIndex += find.length();

				int semicolonIndex = contentType.indexOf(";", charsetIndex);

				if(semicolonIndex > 0) {
					charset = contentType.substring(charsetIndex, semicolonIndex);
				}
				else {
					charset = contentType.substring(charsetIndex);
				}

				charset = charset.replaceAll("(\\\")|(\\')", "");
			}
		}

		return charset;
	}

	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getUserAgent(Context context) {
		if(userAgent != null) {
			return userAgent;
		}

		// The base is stored before the WebView lookup. If that lookup returns null, this bare
		// string is cached and returned from then on.
		userAgent = "ValreBex/4.0";

		String browserUA = getWebViewUserAgent(context);

		if(browserUA != null) {
			int s = browserUA.indexOf('(');
			int e = browserUA.indexOf(')');
			// Only the first parenthesised part of the browser string is appended, e.g.
			// "Mozilla/5.0 (Linux; Android) ..." gives "ValreBex/4.0; (Linux; Android)".
			if(s >= 0 && e > s) {
				userAgent += "; " + browserUA.substring(s, e + 1);
			}
		}

		return userAgent;
	}

	public static void startSearch(Context context, String queryString) {
		// An explicit class sends the search straight to SearchActivity instead of resolving it
		// through intent filters.
		Intent intent = new Intent(Intent.ACTION_SEARCH);
		intent.setClass(context, SearchActivity.class);
		intent.putExtra(SearchManager.QUERY, queryString);

		context.startActivity(intent);
	}

	/**
	 * statusCode is always set. stream and charset stay null on a 304 answer to a conditional
	 * request, and charset is also null when the response names none.
	 */
	public static class HttpResult {

		public int statusCode;

		public InputStream stream;

		public String charset;

	}

	/**
	 * Installed by unwrapGzipResponse so that callers read decompressed bytes transparently.
	 */
	static class GzipEntity extends HttpEntityWrapper {

		public GzipEntity(HttpEntity wrapped) {
			super(wrapped);
		}

		@Override
		public InputStream getContent() throws IOException {
			// Each call wraps a fresh content stream from the underlying entity in a new
			// decompressor.
			return new GZIPInputStream(wrappedEntity.getContent());
		}

		public long getContentLength() {
			// -1 means unknown length: the decompressed size cannot be known from the compressed
			// entity.
			return -1;
		}
	}
}
