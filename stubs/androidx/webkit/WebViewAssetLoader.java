/*
 * Stand-in for androidx.webkit's WebViewAssetLoader, which no registry reachable here serves. It
 * holds only the members MainActivity calls: it answers https://appassets.androidplatform.net/
 * URLs, /assets/... from the app's assets and every other registered path through its handler,
 * and null for anything else, so the WebView loads that itself.
 */
package androidx.webkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class WebViewAssetLoader {

  private static final String DEFAULT_DOMAIN = "appassets.androidplatform.net";

  /** Answers the part of a path after its registered prefix. */
  public interface PathHandler {
    WebResourceResponse handle(String path);
  }

  /** Serves the app's assets folder. */
  public static final class AssetsPathHandler implements PathHandler {
    private final Context context;

    public AssetsPathHandler(Context context) { this.context = context; }

    @Override public WebResourceResponse handle(String path) {
      try {
        return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), null, 200, "OK",
            null, context.getAssets().open(path));
      } catch (IOException e) {
        return new WebResourceResponse("text/plain", null, 404, "Not Found", null, null);
      }
    }
  }

  public static final class Builder {
    private final Map<String, PathHandler> handlers = new LinkedHashMap<String, PathHandler>();

    public Builder addPathHandler(String path, PathHandler handler) {
      handlers.put(path, handler);
      return this;
    }

    public WebViewAssetLoader build() { return new WebViewAssetLoader(handlers); }
  }

  private final Map<String, PathHandler> handlers;

  private WebViewAssetLoader(Map<String, PathHandler> handlers) { this.handlers = handlers; }

  /** The handler's answer for a URL of the virtual origin, or null when no handler takes it. */
  public WebResourceResponse shouldInterceptRequest(Uri url) {
    if (url == null || !"https".equals(url.getScheme()) || !DEFAULT_DOMAIN.equals(url.getAuthority())) return null;
    String path = url.getPath() == null ? "" : url.getPath();
    for (Map.Entry<String, PathHandler> e : handlers.entrySet()) {
      if (path.startsWith(e.getKey())) return e.getValue().handle(path.substring(e.getKey().length()));
    }
    return null;
  }
}
