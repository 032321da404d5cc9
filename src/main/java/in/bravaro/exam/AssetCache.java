package in.bravaro.exam;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

final class AssetCache {
    private final StaticAssetStore store;

    AssetCache(Context context) {
        store = new StaticAssetStore(new File(context.getCacheDir(), "public-assets-v318"),
                AssetCache::fetch);
    }

    WebResourceResponse intercept(WebResourceRequest request) {
        // Only GET subresources go through the cache; returning null lets WebView load the request
        // itself.
        if (request.isForMainFrame() || !"GET".equals(request.getMethod())) return null;
        Uri uri = request.getUrl();
        if (!StaticAssetStore.allowed(uri.toString())) return null;
        // Requests carrying credentials or asking for a byte range bypass the cache, which holds
        // only whole bodies.
        for (String name : request.getRequestHeaders().keySet()) {
            if (name.equalsIgnoreCase("Authorization") || name.equalsIgnoreCase("Range")) return null;
        }
        StaticAssetStore.Result result = store.get(uri.toString(), System.currentTimeMillis());
        if (result == null) return null;
        Map<String, String> headers = new HashMap<>();
        // The WebView is told not to store its own copy and not to guess a different content type.
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        return new WebResourceResponse(result.mime, "UTF-8", 200, "OK", headers,
                new ByteArrayInputStream(result.bytes));
    }

    private static StaticAssetStore.Result fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(3_500);
        connection.setReadTimeout(3_500);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            // Any reply that sets a cookie is never stored.
            if (connection.getResponseCode() != 200 || connection.getHeaderField("Set-Cookie") != null) return null;
            String mime = connection.getContentType();
            long ttl = StaticAssetStore.cacheTtl(connection.getHeaderField("Cache-Control"));
            // A TTL of zero or less means not cacheable. A declared length over 2 MiB is rejected
            // up front; an unknown length (-1) passes and is capped while reading.
            if (ttl <= 0 || !StaticAssetStore.mimeAllowed(url, mime)
                    || connection.getContentLengthLong() > 2_097_152L) return null;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // The cap is checked before each write, so the buffer never exceeds 2,097,152
                    // bytes.
                    if (buffer.size() + read > 2_097_152) return null;
                    buffer.write(chunk, 0, read);
                }
            }
            // Parameters are dropped, e.g. "text/css; charset=utf-8" is stored as "text/css".
            return new StaticAssetStore.Result(buffer.toByteArray(), mime.split(";")[0].trim(), ttl);
        } finally {
            connection.disconnect();
        }
    }
}
