/*
 * Serves portal static files from disk and fetches through the injected Fetcher when an entry is
 * missing, unreadable or expired. allowed(), cacheTtl() and mimeAllowed() are static checks a
 * caller applies before and during a fetch, all keyed on the URL's extension in TYPES. get() reads
 * a file named by the SHA-256 of the URL and, on a miss, stores what the fetcher returns with an
 * absolute expiry.
 */
package in.bravaro.exam;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Disk cache of the portal's public static files; each entry keeps its bytes, MIME type and expiry. */
final class StaticAssetStore {
    /**
     * A null return means the reply must not be stored; an IOException makes get() return null.
     */
    interface Fetcher { Result fetch(String url) throws IOException; }

    static final class Result {
        /**
         * ttl is in milliseconds; on a disk hit it is the time left, not the original lifetime.
         */
        final byte[] bytes; final String mime; final long ttl;
        Result(byte[] bytes, String mime, long ttl) { this.bytes = bytes; this.mime = mime; this.ttl = ttl; }
    }

    /** Static file types by extension, with the MIME types each may be served as. */
    private static final Map<String, List<String>> TYPES = Map.ofEntries(
        Map.entry("css", List.of("text/css")),
        Map.entry("js", List.of("application/javascript", "text/javascript")),
        Map.entry("mjs", List.of("application/javascript", "text/javascript")),
        Map.entry("png", List.of("image/png")),
        Map.entry("jpg", List.of("image/jpeg")),
        Map.entry("jpeg", List.of("image/jpeg")),
        Map.entry("gif", List.of("image/gif")),
        Map.entry("webp", List.of("image/webp")),
        Map.entry("svg", List.of("image/svg+xml")),
        Map.entry("ico", List.of("image/x-icon", "image/vnd.microsoft.icon")),
        Map.entry("woff", List.of("font/woff", "application/font-woff")),
        Map.entry("woff2", List.of("font/woff2")),
        Map.entry("ttf", List.of("font/ttf")),
        Map.entry("otf", List.of("font/otf")));

    private final File dir;
    private final Fetcher fetcher;

    StaticAssetStore(File dir, Fetcher fetcher) { this.dir = dir; this.fetcher = fetcher; }

    private static String extension(String url) {
        try {
            String path = new URI(url).getPath();
            if (path == null) return "";
            String name = path.substring(path.lastIndexOf('/') + 1);
            // Only the last path segment counts, e.g. "/a.b/App.CSS" gives "css"; "/assets/" or a
            // name with no dot gives "".
            return name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        } catch (Exception e) { return ""; }
    }

    static boolean allowed(String url) {
        return PortalPolicy.trusted(url) && TYPES.containsKey(extension(url));
    }

    static long cacheTtl(String cacheControl) {
        if (cacheControl == null) return 0;
        long ttl = 0;
        for (String part : cacheControl.toLowerCase(Locale.ROOT).split(",")) {
            String directive = part.trim();
            // Any of these directives wins over max-age wherever it appears; "no-store" must match
            // exactly, while "no-cache" and "private" are matched as prefixes.
            if (directive.equals("no-store") || directive.startsWith("no-cache") || directive.startsWith("private")) return 0;
            if (directive.startsWith("max-age=")) {
                // Seconds become milliseconds, e.g. "public, max-age=600" gives 600000; a later
                // max-age overrides an earlier one, and a non-numeric value gives 0.
                try { ttl = Long.parseLong(directive.substring(8).trim()) * 1000L; } catch (NumberFormatException e) { return 0; }
            }
        }
        return ttl;
    }

    static boolean mimeAllowed(String url, String mime) {
        List<String> types = TYPES.get(extension(url));
        // Parameters and case are ignored, e.g. "Text/CSS; charset=utf-8" for a .css URL compares
        // as "text/css"; a null type or an unlisted extension is refused.
        return mime != null && types != null && types.contains(mime.split(";")[0].trim().toLowerCase(Locale.ROOT));
    }

    Result get(String url, long now) {
        File file = new File(dir, name(url));
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // Entry layout, shared with the writer below: expiry as epoch milliseconds, MIME via
            // writeUTF, body length as an int, then the body.
            long expires = in.readLong(); String mime = in.readUTF();
            // An expired entry is never served; it is replaced by a fresh fetch, and if that fetch
            // fails the result is null.
            if (now < expires) {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return new Result(bytes, mime, expires - now);
            }
        } catch (IOException missingOrDamaged) {
            // Fetched again below.
        }
        Result fresh;
        try { fresh = fetcher.fetch(url); } catch (IOException e) { return null; }
        if (fresh == null) return null;
        // A failed write deletes the partial file so a damaged entry is not read later; the
        // fetched result is returned either way.
        if (dir.isDirectory() || dir.mkdirs()) {
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
                out.writeLong(now + fresh.ttl); out.writeUTF(fresh.mime);
                out.writeInt(fresh.bytes.length); out.write(fresh.bytes);
            } catch (IOException e) { file.delete(); }
        }
        return fresh;
    }

    private static String name(String url) {
        try {
            StringBuilder out = new StringBuilder();
            // Masking with 255 turns each signed byte into 0..255, so every byte becomes two hex
            // digits and the name is 64 characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8"))) out.append(String.format("%02x", b & 255));
            return out.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
