package com.galravo.qjlauncher.common.httpconnection;

import com.galravo.qjlauncher.common.httpconnection.proxy.QProxySelectorRoutePlanner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads files over HTTP(S), through the system proxies or without a proxy.
 */
public class QHttpClient {
	private static final Logger sLogger = LoggerFactory.getLogger(QHttpClient.class);

	/** The proxy system properties that are handed on to the started application. */
	public static final List<String> PROXY_ENV_LIST = List.of("https.proxyHost", "https.proxyPort",
			"http.proxyHost", "http.proxyPort", "http.nonProxyHosts");

	private final CloseableHttpClient mHttpClient;

	/**
	 * With useSystemProxies false the builder keeps its default route planner, so every request
	 * goes straight to the target host.
	 */
	public QHttpClient(boolean useSystemProxies) {
		HttpClientBuilder builder = HttpClients.custom();
		if (useSystemProxies) {
			builder.setRoutePlanner(new QProxySelectorRoutePlanner());
		}
		mHttpClient = builder.build();
	}

	/**
	 * Gets the given URL and writes the response body to the given stream.
	 *
	 * @param url
	 *            The URL to get.
	 * @param outputStream
	 *            The stream receiving the body, or {@code null} when only the headers are wanted.
	 * @return The headers of the response.
	 * @throws IOException
	 *             if the request fails or the response status is not 2xx.
	 */
	public Header[] getFile(String url, OutputStream outputStream) throws IOException, URISyntaxException {
		sLogger.debug("GET {}", url);
		// The body must be written inside the response handler, before HttpClient releases the
		// connection; only the returned headers outlive the response. A malformed url throws
		// URISyntaxException before any request is sent.
		return mHttpClient.execute(new HttpGet(new URI(url)), response -> {
			HttpEntity entity = response.getEntity();
			// The status is checked before the body is written, so a non-2xx response never
			// reaches outputStream.
			if (response.getCode() < 200 || response.getCode() >= 300) {
				throw new IOException("HTTP status " + response.getCode() + " " + response.getReasonPhrase()
						+ " for " + url);
			}
			if (outputStream != null && entity != null) {
				entity.writeTo(outputStream);
			}
			return response.getHeaders();
		});
	}

	/**
	 * @return the value of the named header, or {@code null} if there is none.
	 */
	public static String getHeader(Header[] headers, String name) {
		// Header names are compared ignoring case, as HTTP treats them; when a header repeats, the
		// first match wins.
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase(name)) {
				return header.getValue();
			}
		}
		return null;
	}
}
