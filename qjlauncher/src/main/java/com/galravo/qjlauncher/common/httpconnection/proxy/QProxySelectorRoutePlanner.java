/*
 * Chooses the proxy for each request sent through an Apache HttpClient 5 client by overriding the
 * route planner's proxy lookup. The constructor reads the current Windows user's IE proxy settings
 * through WinHttp once and keeps only their bypass list, wrapped in a ProxyByPassFilter. For each
 * target, determineProxy returns null (no proxy) when the filter matches. Otherwise it tries the
 * https.proxy* system properties, then the http.proxy* ones, and finally the first HTTP proxy
 * reported by the JVM's default ProxySelector.
 */
package com.galravo.qjlauncher.common.httpconnection.proxy;

import com.galravo.qjlauncher.common.httpconnection.proxy.winhttp.WINHTTP_CURRENT_USER_IE_PROXY_CONFIG;
import com.galravo.qjlauncher.common.httpconnection.proxy.winhttp.WinHttp;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

import org.apache.hc.client5.http.impl.routing.DefaultRoutePlanner;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of an HttpRoutePlanner that derives the proxy settings
 * from proxy environment settings.
 */
public class QProxySelectorRoutePlanner extends DefaultRoutePlanner {
    private static final Logger sLogger = LoggerFactory.getLogger(QProxySelectorRoutePlanner.class);
    static final String HTTPS_PROXY_PORT = "https.proxyPort";
    static final String HTTPS_PROXY_HOST = "https.proxyHost";
    static final String HTTP_PROXY_PORT = "http.proxyPort";
    static final String HTTP_PROXY_HOST = "http.proxyHost";

    private final ProxyByPassFilter mProxyByPassFilter;

    public QProxySelectorRoutePlanner() {
        super(null);

        WINHTTP_CURRENT_USER_IE_PROXY_CONFIG ieProxyConfig = new WINHTTP_CURRENT_USER_IE_PROXY_CONFIG();
        // The call fills ieProxyConfig in place. Only its bypass string is read afterwards; the
        // proxy-server fields are not used by this class.
        WinHttp.INSTANCE.WinHttpGetIEProxyConfigForCurrentUser(ieProxyConfig);

        mProxyByPassFilter = new ProxyByPassFilter(ieProxyConfig.getLpszProxyBypass());
    }

    @Override
    protected HttpHost determineProxy(final HttpHost target, final HttpContext context) {
        URI uri = URI.create(target.toURI());

        if (mProxyByPassFilter.filterEntry(uri))
            return null;

        // The https properties win over the http ones whatever the target scheme, and in both
        // cases the proxy itself is addressed with the http scheme.
        HttpHost proxy = createHttpHost(HTTPS_PROXY_HOST, HTTPS_PROXY_PORT, "http");

        if (proxy != null) {
            sLogger.debug("using https configured proxy: " + proxy);
            return proxy;
        }

        proxy = createHttpHost(HTTP_PROXY_HOST, HTTP_PROXY_PORT, "http");

        if (proxy != null) {
            sLogger.debug("using http configured proxy: " + proxy);
            return proxy;
        }

        // SOCKS and DIRECT entries are dropped here, as are addresses that are not
        // InetSocketAddress, so an empty selector result yields null.
        proxy = ProxySelector
                // get proxies
                .getDefault().select(uri).stream()
                // only take HTTP proxies
                .filter(p -> p.type().equals(Proxy.Type.HTTP) && p.address() instanceof InetSocketAddress)
                // convert proxy to HttpHost
                .map(p -> {
                    var isa = (InetSocketAddress) p.address();
                    return new HttpHost(isa.getHostString(), isa.getPort());
                })
                // we'll take the first and only if that exists
                .findFirst().orElse(null);

        if (proxy != null) {
            sLogger.debug("Proxy search results: {}", proxy);
        } else {
            sLogger.debug("No proxy found.");
        }

        return proxy;
    }

    private HttpHost createHttpHost(String propertyHost, String propertyPort, String scheme) {
        var proxyHost = System.getProperty(propertyHost);
        var proxyPort = getProxyPort(propertyPort);

        // Both properties must be present and the port must be positive; a host with port "0" or
        // no port property gives null, so the next source is tried.
        if (proxyHost != null && proxyPort > 0)
            return new HttpHost(scheme, proxyHost, proxyPort);
        return null;
    }

    private int getProxyPort(String proxyPort) {
        // An unset property maps to -1. A non-numeric value makes parseInt throw
        // NumberFormatException, which propagates out of determineProxy.
        return System.getProperty(proxyPort) != null ? Integer.parseInt(System.getProperty(proxyPort)) : -1;
    }
}
