package in.bravaro.exam;

import java.net.URI;

final class LocationPolicy {
    static boolean trusted(String value) {
        try {
            URI u = new URI(value);
            // Accepts only https on portal.example with the default port or 443 and no user
            // info; an unparseable value is untrusted.
            return "https".equals(u.getScheme()) && "portal.example".equalsIgnoreCase(u.getHost()) &&
                u.getRawUserInfo() == null && (u.getPort() == -1 || u.getPort() == 443);
        } catch (Exception ignored) { return false; }
    }
    static boolean allowed(String origin, String currentUrl, String expectedPage, boolean ready) {
        // The current URL must equal the expected page string exactly.
        return ready && trusted(origin) && trusted(currentUrl) && currentUrl.equals(expectedPage);
    }
}
