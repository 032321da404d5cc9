/*
 * Classifies a portal URL as a printable marksheet or certificate page, and builds a download file
 * name that must carry the matching prefix.
 */
package in.bravaro.exam;

import java.net.URI;

final class PrintPolicy {
    static String kind(String value) {
        try {
            URI uri = new URI(value);
            // Requires https on the exact host, with no user info and either no port or 443;
            // anything else yields "".
            if (!"https".equals(uri.getScheme()) || !"portal.example".equals(uri.getHost())
                    || uri.getRawUserInfo() != null || uri.getPort() != -1 && uri.getPort() != 443) return "";
            String path = uri.getRawPath();
            String query = uri.getRawQuery();
            // The id parameter must fill a whole segment with a positive integer: "a=1&id=42"
            // passes, "xid=5" and "id=07" fail.
            if (query == null || !query.matches("(?:[^&]*&)*id=[1-9][0-9]*(?:&[^&]*)*")) return "";
            if ("/admin/results/marksheet.php".equals(path)) return "Marksheet";
            if ("/admin/certificates/print.php".equals(path)) return "Certificate";
        } catch (Exception ignored) {}
        return "";
    }

    static String name(String header, String prefix) {
        String name = header == null ? ""
            : header.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}\\u202A-\\u202E\\u2066-\\u2069]", "-").trim();
        // A header without the prefix and dash, such as "Report.pdf" with prefix "Marksheet",
        // becomes "Marksheet-Student".
        if (!name.startsWith(prefix + "-")) name = prefix + "-Student";
        return name.length() > 120 ? name.substring(0, 120) : name;
    }
}
