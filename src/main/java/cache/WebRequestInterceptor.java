/*
 * One hook that may answer a web resource request.
 */
package cache;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

public interface WebRequestInterceptor {
    WebResourceResponse shouldInterceptRequest(WebResourceRequest webResourceRequest);
}
