/*
 * Answers web resource requests for one feed from the image cache, keyed by each request's URL.
 */
package cache;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.InputStream;

public class WebImageInterceptor implements WebRequestInterceptor {
    private final String feedUrl;

    public WebImageInterceptor(String feedUrl) {
        this.feedUrl = feedUrl;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest webResourceRequest) {
        InputStream imageStream = ImageCache.openImage(this.feedUrl, webResourceRequest.getUrl().toString());
        if (imageStream != null) {
            return new WebResourceResponse("image/*", null, imageStream);
        }
        return null;
    }
}
