package cache;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.InputStream;

public class WebImageInterceptor implements WebRequestInterceptor {
    private final String feedUrl;

    public WebImageInterceptor(String str) {
        this.feedUrl = str;
    }

    @Override // cache.WebRequestInterceptor
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest webResourceRequest) {
        // Serves the cached copy of the requested URL for this feed. Returning null lets the
        // WebView load the URL from the network.
        InputStream inputStreamOpenImage = ImageCache.openImage(this.feedUrl, webResourceRequest.getUrl().toString());
        if (inputStreamOpenImage != null) {
            return new WebResourceResponse("image/*", null, inputStreamOpenImage);
        }
        return null;
    }
}
