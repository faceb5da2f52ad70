/*
 * Turns a feed URL into parsed items. load fetches the document with the stored credentials,
 * checks the status and hands a namespace-aware pull parser to parse. parse tracks a stack of open
 * element names, diverting each item or entry to readItem and the channel title to readInner. Each
 * reader starts on a start tag and returns with the parser on its matching end tag, so the
 * caller's loop resumes cleanly.
 */
package feed.store;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.valrebex.CommonUtil;
import com.valrebex.Feed;
import com.valrebex.FeedItem;
import com.valrebex.FeedMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;

/**
 * Fetches a feed over HTTP (with the credentials kept in its FeedMeta) and parses RSS 2.0,
 * RSS 1.0 (RDF) or Atom into FeedItem properties. The items and the feed title are set on the
 * Feed; when saving, the items go to the database through FeedItemStore.
 */
public class FeedLoader {
    static final String TAG = "FeedLoader";

    /**
     * Never throws. A non-200 status sets errorCode to the negated status, and any exception sets
     * -1 and is recorded on the feed. The title and items are set only after a complete parse, and
     * the database is written only when save is true.
     */
    public static LoadResult load(Context context, String url, DefaultHttpClient client, Feed feed,
            boolean save) {
        LoadResult result = new LoadResult();
        FeedMeta meta = FeedMeta.loadMeta(context, url);
        CommonUtil.HttpResult http = null;
        try {
            http = CommonUtil.openUrl(context, client, url, meta.getUsername(), meta.getPassword(),
                    null, false);
            if (http.statusCode != HttpStatus.SC_OK) {
                // The status is negated, so -401 tells the caller to ask for a login.
                Log.e(TAG, "HTTP " + http.statusCode + " for " + url);
                result.error = true;
                // Example: a 404 response gives errorCode -404, total 0 and an unchanged feed.
                result.errorCode = -http.statusCode;
                return result;
            }

            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing lets propertyName tell module elements apart by URI rather than
            // by whatever prefix the feed declares.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // Per the pull parser contract, a null charset lets the parser detect the encoding
            // itself.
            parser.setInput(http.stream, http.charset);
            List<FeedItem> items = new ArrayList<>();
            String title = parse(parser, items);

            feed.setTitle(title);
            feed.setContentItems(items);
            result.total = items.size();

            if (save) {
                result.newItemCount = new FeedItemStore(context).insertFeedItems(title, url, items);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load " + url, e);
            feed.setError(e);
            result.error = true;
            result.errorCode = -1;
        } finally {
            // Runs after success, after the early status return and after an exception; a close
            // failure is only logged.
            if (http != null && http.stream != null) {
                try {
                    http.stream.close();
                } catch (IOException e) {
                    Log.w(TAG, "close", e);
                }
            }
        }
        return result;
    }

    /**
     * Reads the whole document; items are RSS "item" and Atom "entry" elements wherever they sit
     * (RSS 1.0 puts them beside the channel). Returns the channel or feed title; a root element
     * other than rss, RDF or feed throws.
     */
    static String parse(XmlPullParser parser, List<FeedItem> items) throws Exception {
        String feedTitle = null;
        // Names of the open elements that were neither items nor the feed title, innermost on top.
        // Items and titles are consumed whole, so they are never pushed.
        Deque<String> path = new ArrayDeque<>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.END_TAG) {
                // Every end tag seen here belongs to a pushed element, because consumed elements
                // leave the parser on their own end tag, which next steps past.
                path.pop();
            } else if (event == XmlPullParser.START_TAG) {
                String name = propertyName(parser);
                // An empty path means this is the root element. Its local name is tested, so a
                // prefixed rdf:RDF root passes too.
                if (path.isEmpty() && !parser.getName().matches("rss|RDF|feed")) {
                    // Any other document (a web page, say) is no feed.
                    throw new IOException("Not a feed: <" + parser.getName() + ">");
                }
                if ("item".equals(name) || "entry".equals(name)) {
                    items.add(readItem(parser));
                } else if ("title".equals(name) && feedTitle == null
                        && ("channel".equals(path.peek()) || "feed".equals(path.peek()))) {
                    // Only the first title whose parent is channel or feed is kept, so an image or
                    // textInput title, whose parent is image or textInput, is skipped.
                    feedTitle = readInner(parser).trim();
                } else {
                    path.push(name);
                }
            }
        }
        return feedTitle;
    }

    /** Reads one item or entry, the parser on its start tag, up to its end tag. */
    static FeedItem readItem(XmlPullParser parser) throws Exception {
        FeedItem item = new FeedItem();
        // Depth of the item's own start tag. Only the end tag at this depth stops the loop, so
        // nested end tags do not stop it early.
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = propertyName(parser);
            // Read for every child but used only for Atom links. An RSS link has no href and falls
            // through to the plain-text branch.
            String href = parser.getAttributeValue(null, "href");
            if ("link".equals(name) && href != null) {
                // Atom link: the rel picks the property.
                String rel = parser.getAttributeValue(null, "rel");
                String type = parser.getAttributeValue(null, "type");
                if (rel == null || "alternate".equals(rel)) {
                    item.setProperty("link", href);
                } else if ("related".equals(rel)) {
                    item.setProperty("link_related", href);
                } else if ("enclosure".equals(rel)) {
                    setEnclosure(item, href, type, parser.getAttributeValue(null, "length"));
                } else if ("replies".equals(rel) && type != null && type.contains("xml")) {
                    item.setProperty("commentRss", href);
                }
                readInner(parser);
            } else if ("enclosure".equals(name)) {
                setEnclosure(item, parser.getAttributeValue(null, "url"),
                        parser.getAttributeValue(null, "type"), parser.getAttributeValue(null, "length"));
                readInner(parser);
            } else if ("category".equals(name) && parser.getAttributeValue(null, "term") != null) {
                // Atom category
                String label = parser.getAttributeValue(null, "label");
                item.setProperty("category", label != null ? label : parser.getAttributeValue(null, "term"));
                readInner(parser);
            } else if ("author".equals(name)) {
                item.setProperty("author", readAuthor(parser));
            } else if ("content".equals(name) || "summary".equals(name)) {
                // Atom text constructs: plain text is escaped so it shows as written.
                String type = parser.getAttributeValue(null, "type");
                String value = readInner(parser);
                // Example: type text with value a<b is stored as a&lt;b, while type html or xhtml
                // is stored unchanged.
                item.setProperty(name, type == null || "text".equals(type) ? TextUtils.htmlEncode(value) : value);
            } else {
                item.setProperty(name, readInner(parser).trim());
            }
        }
        return item;
    }

    /**
     * The element's name as FeedItem knows it: plain for RSS and Atom elements, with the usual
     * prefix for the content, Dublin Core and comment modules (content:encoded, dc:creator,
     * dc:date, wfw:commentRss) whatever prefix the feed gives them, and with the feed's own
     * prefix for any other namespace.
     */
    static String propertyName(XmlPullParser parser) {
        String ns = parser.getNamespace();
        String name = parser.getName();
        // Module namespaces get a fixed prefix, so a feed that binds Dublin Core to x still yields
        // dc:date.
        if ("http://purl.org/rss/1.0/modules/content/".equals(ns)) return "content:" + name;
        if ("http://purl.org/dc/elements/1.1/".equals(ns)) return "dc:" + name;
        if ("http://wellformedweb.org/CommentAPI/".equals(ns)) return "wfw:" + name;
        // Unprefixed, Atom and RSS 1.0 elements keep the bare name, so an RSS 1.0 title is just
        // title.
        if (ns == null || ns.length() == 0 || "http://www.w3.org/2005/Atom".equals(ns)
                || "http://purl.org/rss/1.0/".equals(ns) || parser.getPrefix() == null) {
            return name;
        }
        return parser.getPrefix() + ":" + name;
    }

    private static void setEnclosure(FeedItem item, String url, String type, String length) {
        // An enclosure without a URL sets none of the three properties; type and length may still
        // be null.
        if (url == null) return;
        item.setProperty("enclosure_url", url);
        item.setProperty("enclosure_type", type);
        item.setProperty("enclosure_length", length);
    }

    /**
     * RSS author is text; an Atom author holds name (and email) elements, of which the name is
     * kept.
     */
    private static String readAuthor(XmlPullParser parser) throws Exception {
        int depth = parser.getDepth();
        StringBuilder text = new StringBuilder();
        String name = null;
        // Text directly inside author is collected, while child elements other than name are
        // consumed by readInner, so their text never reaches the builder.
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            int event = parser.getEventType();
            if (event == XmlPullParser.START_TAG) {
                if ("name".equals(parser.getName())) {
                    name = readInner(parser).trim();
                } else {
                    readInner(parser);
                }
            } else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT
                    || event == XmlPullParser.ENTITY_REF) {
                text.append(parser.getText());
            }
        }
        // Example: an author holding a name child Editor and an email child gives Editor; an
        // author with only text gives that text trimmed.
        return name != null ? name : text.toString().trim();
    }

    /**
     * Returns the element's content, the parser on its start tag, and leaves the parser on its end
     * tag. Text is unescaped; nested elements (XHTML content) are written back as markup.
     */
    static String readInner(XmlPullParser parser) throws Exception {
        StringBuilder sb = new StringBuilder();
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            switch (parser.getEventType()) {
                case XmlPullParser.START_TAG:
                    sb.append('<').append(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        // Attribute values are escaped again. With namespace processing, attribute
                        // and element names are local, so their prefixes are dropped.
                        sb.append(' ').append(parser.getAttributeName(i)).append("=\"")
                                .append(TextUtils.htmlEncode(parser.getAttributeValue(i))).append('"');
                    }
                    sb.append('>');
                    break;
                case XmlPullParser.END_TAG:
                    sb.append("</").append(parser.getName()).append('>');
                    break;
                case XmlPullParser.TEXT:
                case XmlPullParser.CDSECT:
                case XmlPullParser.ENTITY_REF:
                    String text = parser.getText();
                    // Text inside nested markup stays escaped, so the markup stays valid.
                    sb.append(parser.getDepth() > depth ? TextUtils.htmlEncode(text) : text);
                    break;
                default:
                    break;
            }
        }
        return sb.toString();
    }
}
