package com.galravo.qjlauncher.common.httpconnection.proxy;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Tells which hosts bypass the proxy, from the Internet Explorer proxy-bypass list: entries separated by
 * ';' or white space, '*' as a wildcard, and '&lt;local&gt;' for any host name without a dot.
 */
public class ProxyByPassFilter {
    private static final String LOCAL = "<local>";

    private final List<Pattern> mByPassPatterns = new ArrayList<>();
    private boolean mByPassLocal;

    /**
     * @param proxyByPass the proxy-bypass list, or "null" where there is none
     */
    public ProxyByPassFilter(String proxyByPass) {
        if (proxyByPass == null || "null".equals(proxyByPass)) {
            return;
        }
        // Leading white space is trimmed, but a leading ';' still yields an empty first entry,
        // which is skipped below.
        for (String entry : proxyByPass.trim().split("[;\\s]+")) {
            if (entry.isEmpty()) {
                continue;
            }
            if (LOCAL.equalsIgnoreCase(entry)) {
                mByPassLocal = true;
            } else {
                // Each entry is quoted literally and every '*' closes and reopens the quote around
                // ".*"; for example "*.corp" becomes \Q\E.*\Q.corp\E.
                String regex = ("\\Q" + entry + "\\E").replace("*", "\\E.*\\Q");
                mByPassPatterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
            }
        }
    }

    /**
     * @return true if the host of the given URI bypasses the proxy
     */
    public boolean filterEntry(URI uri) {
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        if (mByPassLocal && !host.contains(".")) {
            return true;
        }
        // matches() requires the whole host to match, so an entry "corp" does not bypass host
        // "a.corp".
        return mByPassPatterns.stream().anyMatch(pattern -> pattern.matcher(host).matches());
    }
}
