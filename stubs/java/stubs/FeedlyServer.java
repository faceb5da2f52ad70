package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for Feedly's cloud service (the v3 REST calls the app's FeedSearchClient and
 * FeedlyAuthActivity make), on 127.0.0.1, keeping one user's state in memory: subscriptions with
 * categories, read markers, the saved-entries tag. Stream contents are built by fetching and parsing
 * the feeds themselves (e.g. those of a {@link FeedServer}), paged "count" entries at a time
 * (at most MAX_COUNT), with a continuation while more remain. Its sign-in
 * part is plain: /v3/auth/token gives tokens for any authorization code except REFUSED_CODE (400)
 * and refreshes them; calls with an unknown or expired access token get 401. Feed search
 * (/v3/search/feeds, no token) looks through the known feeds' titles and descriptions.
 */
public class FeedlyServer {
    public static final String USER_ID = "c805fcbf-3acf-4302-a97e-d82f9d7c897f";
    public static final String EMAIL = "reader@example.com";
    public static final String REFUSED_CODE = "refused";
    public static final String SAVED_TAG = "user/" + USER_ID + "/tag/global.saved";
    public static final int MAX_COUNT = 1000;
    public static final int TOKEN_SECONDS = 3600;

    private final HttpServer server;
    private final Map<String, Long> accessTokens = new HashMap<>();   // token -> expiry (ms)
    private final Set<String> refreshTokens = new LinkedHashSet<>();
    private final Map<String, String[]> knownFeeds = new LinkedHashMap<>(); // url -> {title, description}
    private final Map<String, JSONObject> subscriptions = new LinkedHashMap<>(); // "feed/url" -> subscription
    private final Map<String, String> categories = new LinkedHashMap<>(); // id -> label
    private final Map<String, List<JSONObject>> feedEntries = new HashMap<>(); // url -> entries, newest first
    private final Map<String, JSONObject> entries = new HashMap<>(); // entry id -> entry
    private final Set<String> read = new LinkedHashSet<>();
    private final Map<String, Long> feedsAsOf = new LinkedHashMap<>();
    private final List<String> saved = new ArrayList<>(); // most recently saved first
    private int counter;

    public FeedlyServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }
    public void stop() { server.stop(0); }

    /** Makes a feed known to the search. */
    public synchronized void addFeed(String url, String title, String description) {
        knownFeeds.put(url, new String[] {title, description});
    }

    /** Makes the sample feeds of that server known, with the title and description they carry. */
    public void addFeeds(FeedServer feeds) throws Exception {
        for (String path : new String[] {"/rss2.xml", "/rss1.xml", "/atom.xml"}) {
            Element root = fetch(feeds.base() + path);
            Element channel = "feed".equals(root.getLocalName()) ? root : first(root, "channel");
            String description = text(channel, "description");
            addFeed(feeds.base() + path, text(channel, "title"), description != null ? description : "");
        }
    }

    /** Subscribes the user to the feed on "Feedly", in categories with these labels. */
    public synchronized void subscribe(String url, String title, String... categoryLabels) throws JSONException {
        JSONArray cats = new JSONArray();
        for (String label : categoryLabels)
            cats.put(new JSONObject().put("id", "user/" + USER_ID + "/category/" + label).put("label", label));
        putSubscription(new JSONObject().put("id", "feed/" + url).put("title", title).put("categories", cats));
    }

    /** Hands out tokens as for a sign-in: {access token, refresh token}. */
    public synchronized String[] issueTokens() {
        String rt = "rt-" + (++counter);
        refreshTokens.add(rt);
        return new String[] {newAccessToken(), rt};
    }

    /** Lets every access token handed out so far expire. */
    public synchronized void expireTokens() {
        accessTokens.replaceAll((token, expiry) -> 0L);
    }

    /** The entry ids of the feed, newest first, fetching it as Feedly would. */
    public synchronized List<String> entryIds(String url) {
        List<String> ids = new ArrayList<>();
        for (JSONObject entry : entries(url))
            ids.add(entry.optString("id"));
        return ids;
    }

    public synchronized Map<String, JSONObject> subscriptions() { return new LinkedHashMap<>(subscriptions); }
    public synchronized Map<String, String> categories() { return new LinkedHashMap<>(categories); }
    public synchronized Set<String> read() { return new LinkedHashSet<>(read); }
    public synchronized Map<String, Long> feedsAsOf() { return new LinkedHashMap<>(feedsAsOf); }
    public synchronized List<String> saved() { return new ArrayList<>(saved); }
    public synchronized void unsubscribe(String url) { subscriptions.remove("feed/" + url); }
    public synchronized void markRead(String... ids) { read.addAll(List.of(ids)); }
    public synchronized void save(String... ids) { for (String id : ids) { saved.remove(id); saved.add(0, id); } }

    private String newAccessToken() {
        String at = "at-" + (++counter);
        accessTokens.put(at, System.currentTimeMillis() + TOKEN_SECONDS * 1000L);
        return at;
    }

    private void putSubscription(JSONObject sub) throws JSONException {
        JSONObject old = subscriptions.get(sub.getString("id"));
        JSONArray cats = sub.optJSONArray("categories");
        if (cats == null)
            cats = old != null ? old.getJSONArray("categories") : new JSONArray();
        for (int i = 0; i < cats.length(); i++) {
            JSONObject cat = cats.getJSONObject(i);
            if (!cat.has("id"))
                cat.put("id", "user/" + USER_ID + "/category/" + cat.getString("label"));
            categories.put(cat.getString("id"), cat.optString("label", categories.get(cat.getString("id"))));
        }
        subscriptions.put(sub.getString("id"), sub.put("categories", cats));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String[] path = ex.getRequestURI().getRawPath().split("/");
        for (int i = 0; i < path.length; i++)
            path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String call = path.length > 2 ? path[2] : "", arg = path.length > 3 ? path[3] : "";
        Object out;
        int status = 200;
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Long expiry = auth != null ? accessTokens.get(auth.replaceFirst("^(OAuth|Bearer) ", "")) : null;
            if (call.equals("auth") && arg.equals("token")) {
                out = token(form(body));
                status = out != null ? 200 : 400;
            } else if (call.equals("search") && arg.equals("feeds")) {
                out = search(q.getOrDefault("query", "").toLowerCase());
            } else if (expiry == null || expiry <= System.currentTimeMillis()) {
                status = 401; out = null;
            } else if (call.equals("profile")) {
                // The profile holds only id and email, while Feedly's real profile carries many
                // more fields, so any other field a client reads is missing here.
                out = new JSONObject().put("id", USER_ID).put("email", EMAIL);
            } else if (call.equals("subscriptions") && method.equals("GET")) {
                out = new JSONArray(subscriptions.values());
            } else if (call.equals("subscriptions") && method.equals("POST")) {
                putSubscription(new JSONObject(body));
                out = new JSONArray(subscriptions.values());
            } else if (call.equals("subscriptions") && method.equals("DELETE")) {
                out = subscriptions.remove(arg) != null ? new JSONObject() : null;
                status = out != null ? 200 : 404;
            } else if (call.equals("categories") && method.equals("GET")) {
                JSONArray cats = new JSONArray();
                for (Map.Entry<String, String> cat : categories.entrySet())
                    cats.put(new JSONObject().put("id", cat.getKey()).put("label", cat.getValue()));
                out = cats;
            } else if (call.equals("categories") && method.equals("POST")) {
                out = rename(arg, new JSONObject(body).getString("label"));
                status = out != null ? 200 : 404;
            } else if (call.equals("streams") && arg.equals("contents")) {
                out = stream(q);
            } else if (call.equals("markers") && arg.equals("reads")) {
                // Every entry ever marked read is returned, and the newerThan parameter that
                // Feedly takes for this call is ignored, so the list only grows.
                JSONArray feeds = new JSONArray();
                for (Map.Entry<String, Long> feed : feedsAsOf.entrySet())
                    feeds.put(new JSONObject().put("id", feed.getKey()).put("asOf", feed.getValue()));
                out = new JSONObject().put("entries", new JSONArray(read)).put("feeds", feeds);
            } else if (call.equals("markers") && method.equals("POST")) {
                markers(new JSONObject(body));
                out = new JSONObject();
            } else if (call.equals("tags") && arg.equals(SAVED_TAG)) {
                if (method.equals("PUT")) {
                    JSONArray ids = new JSONObject(body).getJSONArray("entryIds");
                    for (int i = 0; i < ids.length(); i++)
                        if (entries.containsKey(ids.getString(i)))
                            save(ids.getString(i));
                } else if (method.equals("DELETE") && path.length == 5) {
                    for (String id : ex.getRequestURI().getRawPath().substring(ex.getRequestURI().getRawPath().lastIndexOf('/') + 1).split(","))
                        saved.remove(URLDecoder.decode(id, StandardCharsets.UTF_8));
                }
                out = new JSONObject();
            } else {
                // Deleting a category, which Feedly supports, falls through to this 404, as does
                // any call not handled above.
                status = 404; out = null;
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            out = new JSONObject(Map.of("errorCode", 400, "errorMessage", String.valueOf(e.getMessage())));
        }
        if (out == null)
            out = new JSONObject(Map.of("errorCode", status, "errorMessage", status == 401 ? "token expired" : status == 400 ? "bad request" : "not found"));
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private JSONObject token(Map<String, String> form) throws JSONException {
        JSONObject json = new JSONObject().put("id", USER_ID).put("expires_in", TOKEN_SECONDS);
        if ("authorization_code".equals(form.get("grant_type")) && form.get("code") != null && !REFUSED_CODE.equals(form.get("code"))) {
            String[] tokens = issueTokens();
            return json.put("access_token", tokens[0]).put("refresh_token", tokens[1]).put("state", form.get("state"));
        }
        if ("refresh_token".equals(form.get("grant_type")) && refreshTokens.contains(form.get("refresh_token")))
            return json.put("access_token", newAccessToken());
        return null;
    }

    private JSONObject search(String query) throws JSONException {
        JSONArray results = new JSONArray();
        for (Map.Entry<String, String[]> feed : knownFeeds.entrySet()) {
            String[] info = feed.getValue();
            // Only titles and descriptions are matched, as a lowercase substring, and an empty
            // query gives no results. Feedly also finds a feed by its feed or site URL, but such a
            // query finds nothing here unless the title or description contains it.
            if (!query.isEmpty() && (info[0] + " " + info[1]).toLowerCase().contains(query))
                results.put(new JSONObject().put("feedId", "feed/" + feed.getKey()).put("title", info[0]).put("description", info[1]));
        }
        return new JSONObject().put("results", results);
    }

    private JSONObject rename(String categoryId, String label) throws JSONException {
        if (!categories.containsKey(categoryId))
            return null;
        categories.put(categoryId, label);
        for (JSONObject sub : subscriptions.values()) {
            JSONArray cats = sub.getJSONArray("categories");
            for (int i = 0; i < cats.length(); i++)
                if (categoryId.equals(cats.getJSONObject(i).getString("id")))
                    cats.getJSONObject(i).put("label", label);
        }
        return new JSONObject();
    }

    private void markers(JSONObject body) throws JSONException {
        String action = body.getString("action");
        if (body.getString("type").equals("entries")) {
            JSONArray ids = body.getJSONArray("entryIds");
            for (int i = 0; i < ids.length(); i++) {
                if (action.equals("markAsRead"))
                    read.add(ids.getString(i));
                else
                    read.remove(ids.getString(i));
            }
            return;
        }
        // Only entries and feeds are handled. A categories marker, which Feedly supports, has no
        // feedIds and ends in 400. For feeds the action is never read, so undoMarkAsRead still
        // marks the feed's entries as read.
        JSONArray feedIds = body.getJSONArray("feedIds");
        for (int i = 0; i < feedIds.length(); i++) {
            String feedId = feedIds.getString(i);
            JSONObject last = entries.get(body.optString("lastReadEntryId"));
            long asOf = body.has("asOf") ? body.getLong("asOf") : last != null ? last.getLong("published") : System.currentTimeMillis();
            feedsAsOf.put(feedId, asOf);
            for (JSONObject entry : entries(feedId.substring(5)))
                if (entry.optLong("published") <= asOf)
                    read.add(entry.getString("id"));
        }
    }

    private JSONObject stream(Map<String, String> q) throws JSONException {
        String streamId = q.get("streamId");
        List<JSONObject> all = new ArrayList<>();
        String title = "Saved for later";
        // Only the saved tag and feed/ ids are served. A category or global.all stream, which
        // Feedly serves, has its first five characters cut off and is fetched as if it were a URL.
        // That fetch fails, so the result is an empty stream titled with the stream id.
        if (streamId.equals(SAVED_TAG)) {
            for (String id : saved)
                all.add(entries.get(id));
        } else {
            all = entries(streamId.substring(5));
            title = knownFeeds.containsKey(streamId.substring(5)) ? knownFeeds.get(streamId.substring(5))[0] : streamId;
        }
        boolean unreadOnly = "true".equals(q.get("unreadOnly"));
        long newerThan = Long.parseLong(q.getOrDefault("newerThan", "0"));
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject entry : all) {
            boolean unread = !read.contains(entry.getString("id"));
            JSONObject sub = subscriptions.get(entry.getJSONObject("origin").getString("streamId"));
            if ((unread || !unreadOnly) && entry.getLong("crawled") > newerThan)
                items.add(new JSONObject(entry.toString()).put("unread", unread)
                        .put("categories", sub != null ? sub.getJSONArray("categories") : new JSONArray()));
        }
        int from = Integer.parseInt(q.getOrDefault("continuation", "0"));
        int to = Math.min(items.size(), from + Math.min(MAX_COUNT, Integer.parseInt(q.getOrDefault("count", "20"))));
        JSONObject json = new JSONObject().put("id", streamId).put("title", title).put("items", new JSONArray(items.subList(from, to)));
        return to < items.size() ? json.put("continuation", String.valueOf(to)) : json;
    }

    /** The feed's entries, newest first: fetched and parsed now, merged with those known before. */
    private List<JSONObject> entries(String url) {
        List<JSONObject> list = feedEntries.computeIfAbsent(url, u -> new ArrayList<>());
        try {
            Element root = fetch(url);
            boolean atom = "feed".equals(root.getLocalName());
            Element channel = atom ? root : first(root, "channel");
            String feedTitle = text(channel, "title");
            NodeList items = root.getElementsByTagNameNS("*", atom ? "entry" : "item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                String guid = first(text(item, atom ? "id" : "guid"),
                        item.getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "about"), text(item, "link"));
                String key = url + "\n" + guid;
                if (entries.containsKey(key))
                    continue;
                JSONObject entry = parse(item, atom).put("id", "entry-" + (++counter)).put("originId", guid)
                        .put("crawled", System.currentTimeMillis())
                        .put("origin", new JSONObject().put("streamId", "feed/" + url).put("title", feedTitle));
                entries.put(key, entry);
                entries.put(entry.getString("id"), entry);
                list.add(entry);
            }
            list.sort((a, b) -> Long.compare(b.optLong("published"), a.optLong("published")));
        } catch (Exception e) {
            System.err.println("FeedlyServer: cannot fetch " + url + ": " + e);
        }
        return list;
    }

    private static JSONObject parse(Element item, boolean atom) throws JSONException {
        JSONObject entry = new JSONObject().put("title", text(item, "title"));
        String link = text(item, "link");
        NodeList links = item.getElementsByTagNameNS("*", "link");
        for (int i = 0; atom && i < links.getLength(); i++) {
            Element l = (Element) links.item(i);
            if (l.getAttribute("rel").isEmpty() || l.getAttribute("rel").equals("alternate"))
                link = l.getAttribute("href");
        }
        if (link != null)
            entry.put("alternate", new JSONArray().put(new JSONObject().put("href", link))).put("canonicalUrl", link);
        Element author = first(item, "author");
        String name = first(text(item, "creator"), author != null && atom ? text(author, "name") : text(item, "author"));
        if (name != null)
            entry.put("author", name);
        String content = first(text(item, "encoded"), atom ? text(item, "content") : null);
        String summary = text(item, atom ? "summary" : "description");
        if (content != null)
            entry.put("content", new JSONObject().put("content", content));
        if (summary != null)
            entry.put("summary", new JSONObject().put("content", summary));
        String date = first(text(item, "pubDate"), text(item, "date"), text(item, "published"), text(item, "updated"));
        if (date != null)
            entry.put("published", (date.matches("^\\d{4}-.*") ? OffsetDateTime.parse(date).toInstant()
                    : ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()).toEpochMilli());
        Element enclosure = first(item, "enclosure");
        if (enclosure != null)
            entry.put("enclosure", new JSONArray().put(new JSONObject().put("href", enclosure.getAttribute("url"))
                    .put("type", enclosure.getAttribute("type")).put("length", Long.parseLong(enclosure.getAttribute("length")))));
        return entry;
    }

    private static Element fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        try (InputStream in = conn.getInputStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(in).getDocumentElement();
        } finally {
            conn.disconnect();
        }
    }

    /** The first child element (any namespace) with that local name. */
    private static Element first(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && name.equals(n.getLocalName()))
                return (Element) n;
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = first(parent, name);
        return e != null ? e.getTextContent().trim() : null;
    }

    private static String first(String... values) {
        for (String value : values)
            if (value != null && !value.isEmpty())
                return value;
        return null;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
