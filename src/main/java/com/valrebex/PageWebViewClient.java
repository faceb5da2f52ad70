/*
 * Handles a WebView's page events: every resource request goes through a WebImageInterceptor made
 * for the base URL, links with an http-style scheme open in an outside activity, and an optional
 * callback runs once after the first finished page.
 */
package com.valrebex;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cache.WebImageInterceptor;
import cache.WebRequestInterceptor;

public class PageWebViewClient extends WebViewClient {

    Runnable onLoaded;
    final WebRequestInterceptor requestInterceptor;

    PageWebViewClient(String baseUrl, Runnable onLoaded) {
        super();
        this.requestInterceptor = new WebImageInterceptor(baseUrl);
        this.onLoaded = onLoaded;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (onLoaded != null) {
            // Posting defers the callback to the view's queue; clearing the field makes later page
            // finishes skip it.
            view.post(onLoaded);
            onLoaded = null;
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return requestInterceptor.shouldInterceptRequest(request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            final Uri parsedUri = Uri.parse(url);
            final String scheme = parsedUri.getScheme();
            // The prefix test matches both "http" and "https"; other schemes, or an
            // ActivityNotFoundException, fall through to false so the WebView loads the URL
            // itself.
            if (scheme != null && scheme.startsWith("http")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, parsedUri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                view.getContext().startActivity(intent);
                return true;
            }
        } catch (ActivityNotFoundException e) {
            Log.e("UrlLoadingWebViewClient", "shouldOverrideUrlLoading: ", e);
        }
        return false;
    }
}
