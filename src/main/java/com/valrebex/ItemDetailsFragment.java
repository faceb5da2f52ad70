/*
 * Shows one feed item as HTML in a fragment's WebView. setItemData stores the item's fields and,
 * if onCreateView has already found the WebView, installs a PageWebViewClient for the base URL and
 * renders at once; otherwise it sets pendingRender so onViewCreated renders once the views exist.
 * renderContent assembles the page, loads it, notifies the ReadyListener and tints the divider for
 * the theme. onPause and onResume go through pauseWebView and resumeWebView, which share the
 * webViewPaused flag.
 */
package com.valrebex;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

public class ItemDetailsFragment extends Fragment {

    public interface ReadyListener {
        void onReady(ItemDetailsFragment fragment);
    }

    /**
     * Set only by newInstance; when it is null, renderContent skips the ready call.
     */
    ReadyListener readyListener;
    WebView webView;
    ImageView dividerView;
    Handler handler;

    String author;
    String body;
    FeedInfo feedInfo;
    FeedMeta feedMeta;
    boolean styled;
    boolean darkTheme;
    long itemId;
    String entryId;
    String mimeType;
    String imageUrl;
    String baseUrl;
    boolean pendingRender;
    boolean webViewPaused;

    public String getEntryId() { return entryId; }

    public long getItemId() { return itemId; }

    public static ItemDetailsFragment newInstance(ReadyListener readyListener) {
        ItemDetailsFragment f = new ItemDetailsFragment();
        f.readyListener = readyListener;
        return f;
    }

    public void pauseWebView() {
        if (webView != null) {
            // webViewPaused marks a pause made here, so resumeWebView only undoes this pause.
            webViewPaused = true;
            CommonUtil.pauseWebView(webView);
        }
    }

    void renderContent() {
        String body = this.body;
        // When the body holds no image of its own but the item carries an image URL with a MIME
        // type such as "image/jpeg", that image is put in front of the body so it still shows; an
        // "audio/mpeg" item or a null imageUrl leaves the body as it is.
        if (CommonUtil.extractImageSources(body).isEmpty() && imageUrl != null && mimeType != null && mimeType.startsWith("image")) {
            body = "<img src='" + imageUrl + "'/><br/>" + body;
        }

        // With styled on, the style head comes before the body tag and height styles are stripped
        // from the body; with it off, only the body tag is used and the body is loaded unchanged.
        String styleHead = styled ? CommonUtil.getStyleHeadHtml() : "";
        String bodyTag = CommonUtil.buildBodyTag(getContext(), true);

        // The fragment is stored as the WebView's tag, so it can be reached from the view alone.
        webView.setTag(this);
        webView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        webView.loadDataWithBaseURL(null, "<html>"
                + (styled ? styleHead + bodyTag : bodyTag)
                + CommonUtil.buildSourceHtml(author, feedInfo != null ? feedInfo.title : null)
                + (styled ? CommonUtil.removeHeightStyles(body) : body)
                + "</body></html>" , "text/html", "utf-8", null);
        // The listener runs as soon as the load has been requested, before the page has finished
        // loading.
        if (readyListener != null) { readyListener.onReady(this); }
        dividerView.setBackgroundColor(Color.parseColor(darkTheme ? "#333333" : "#cccccc"));
    }

    public void resumeWebView() {
        if (webView != null && webViewPaused) {
            webViewPaused = false;
            CommonUtil.resumeWebView(webView);
        }
    }

    public void setItemData(String author, CharSequence content, FeedInfo feedInfo, FeedMeta feedMeta, boolean styled, boolean darkTheme, String imageUrl, String mimeType, long itemId, String entryId, String baseUrl) {
        this.author = author;
        // A null content becomes an empty body, so renderContent never works on null.
        this.body = content == null ? "" : content.toString();
        this.feedInfo = feedInfo;
        this.feedMeta = feedMeta;
        this.styled = styled;
        this.darkTheme = darkTheme;
        this.itemId = itemId;
        this.entryId = entryId;
        this.mimeType = mimeType;
        this.imageUrl = imageUrl;
        this.baseUrl = baseUrl;

        if (webView != null) {
            webView.setWebViewClient(new PageWebViewClient(baseUrl, null));
            renderContent();
        } else {
            pendingRender = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        handler = new Handler();
        View view = inflater.inflate(R.layout.item_details_fragment, container, false);
        webView = (WebView) view.findViewById(R.id.webview_item_details);
        CommonUtil.applyFontSize(Settings.getFontSize(getActivity()), webView);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // The client is set here only when setItemData ran before the view existed; otherwise
        // setItemData installs the client itself.
        if (baseUrl != null) {
            webView.setWebViewClient(new PageWebViewClient(baseUrl, null));
        }
        dividerView = (ImageView) view.findViewById(R.id.view_vertical_divider);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseWebView();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeWebView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (pendingRender) {
            renderContent();
        }
    }
}
