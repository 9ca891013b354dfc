/*
 * Fetches launcher descriptors, shortcut files and other resources over HTTP through one
 * QHttpClient whose proxy setting is fixed when the toolkit is built. writeUrlToStream does the
 * actual request: it encodes spaces, appends a timestamp query, streams the body into an optional
 * sink and returns the request URL, ETag and a server flag. writeUrlToFile, getResourceMetadata
 * and readUrlToString all go through it, and getResourceMetadata passes no sink when only metadata
 * is wanted. downloadDescriptor and downloadShortcut parse text from readUrlToString, and
 * downloadShortcut either falls back to the cached shortcut or exits, depending on the user's
 * answer.
 */
package com.galravo.qjlauncher.common;

import com.galravo.qjlauncher.common.httpconnection.QHttpClient;
import com.galravo.qjlauncher.common.v1.QJDescriptorType;
import com.galravo.qjlauncher.common.v2.QJDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.hc.core5.http.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QJDownloadToolkit {
	private static final Logger sLogger = LoggerFactory.getLogger(QJDownloadToolkit.class);
	private static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

	private final QHttpClient mHttpClient;

	public QJDownloadToolkit(boolean appIgnoreSystemProxies) {
		// System proxies are used only if the caller does not ask to ignore them and the property
		// is not exactly "false", so an unset property counts as enabled.
		final boolean useSystemProxies = !appIgnoreSystemProxies
				&& !"false".equals(System.getProperty("java.net.useSystemProxies"));
		mHttpClient = new QHttpClient(useSystemProxies);
	}

	/**
	 * The no-argument form always ignores system proxies.
	 */
	public QJDownloadToolkit() {
		this(true);
	}

	/**
	 * Ignores system proxies when any JVM argument contains the flag, so
	 * "-Djava.net.useSystemProxies=false" gives true here.
	 */
	public QJDownloadToolkit(List<String> jvmArgs) {
		this(jvmArgs.stream()
			.anyMatch(jvmArg -> jvmArg.contains("-Djava.net.useSystemProxies=false")));
	}

	private URI createShortcutDownloadUrl(QJDescriptor shortcut)
			throws URISyntaxException {
		String appConfigZipUrl = shortcut.getAppConfigZipUrl();
		if (appConfigZipUrl.contains("/")) {
			appConfigZipUrl = appConfigZipUrl.substring(appConfigZipUrl.lastIndexOf("/") + 1);
		}
		appConfigZipUrl = appConfigZipUrl.replace(" ", "%20");
		return new URI(shortcut.getDownloadUrl())
			.resolve(appConfigZipUrl.replace(".zip", ".qjlauncher"));
	}

	public com.galravo.qjlauncher.common.v1.QJDescriptor downloadDescriptor(
			QJDescriptorType descriptorType,
			String downloadUrl) throws QJLauncherException {
		sLogger.info("Getting {} descriptor for URL: {}", descriptorType.name(), downloadUrl);

		sLogger.info("Downloading original descriptor from: {}", downloadUrl);
		final String descriptorString = readUrlToString(downloadUrl);
		sLogger.info("Downloaded descriptor is: {}", descriptorString);

		final com.galravo.qjlauncher.common.v1.QJDescriptor descriptor = QJLauncherToolkit
				.readDescriptor(descriptorType, descriptorString);

		sLogger.info("Adding DownloadUrl to downloaded descriptor: {}", downloadUrl);
		// Stores the URL as the caller gave it, without the timestamp query added during the
		// request.
		descriptor.setDownloadUrl(downloadUrl);
		return descriptor;
	}

	public QJDescriptor downloadShortcut(QJDescriptor shortcut) {
		// Declared outside the try so the catch can report it; it is still null if building the
		// URL failed.
		URI shortCutUrl = null;
		try {
			shortCutUrl = createShortcutDownloadUrl(shortcut);
			QJDescriptor downloadedShortcut = QJLauncherToolkit
					.readJson(readUrlToString(shortCutUrl.toString()), QJDescriptor.class);
			// The downloaded copy takes its app arguments from the local shortcut.
			downloadedShortcut.setAppArgs(shortcut.getAppArgs());
			return downloadedShortcut;
		} catch(QJLauncherException | URISyntaxException e) {
			int answer = QJLauncherToolkit.showOptionDialog("Download warning", "Cannot download the shortcut from "
					+ shortCutUrl
					+ "\nRedownloading is more secure and redeployments of QJLauncher will be picked up.\n\n"
					+ "Do you want to continue with the cached qjlauncher descriptor?");
			// Only an explicit NO answer exits with status 1; any other answer value returns the
			// cached shortcut unchanged.
			if(answer == JOptionPane.NO_OPTION ) {
				sLogger.error("Can't download the descriptor from URL {}. Exit application", shortCutUrl);
				System.exit(1);
			}
			sLogger.error("Can't download the descriptor from URL {}. Continue using the downloaded descriptor", shortCutUrl);
			return shortcut;
		}
	}

	/**
	 * Immutable result of one request; url is the string that was actually requested, including
	 * the timestamp query.
	 */
	public static class ResourceMetadata {
		public final String url;
		public final String eTag;
		public final boolean isGalravoWebServer;

		ResourceMetadata(String url, String eTag, boolean isGalravoWebServer) {
			this.url = url;
			this.eTag = eTag;
			this.isGalravoWebServer = isGalravoWebServer;
		}
	}

	public ResourceMetadata getResourceMetadata(String url) throws QJLauncherException {
		return writeUrlToFile(url, null);
	}

	public ResourceMetadata writeUrlToFile(String url, File file) throws QJLauncherException {
		// The file is opened in overwrite mode and closed after the transfer; a null file means no
		// stream is opened.
		try (OutputStream outputStream = (file == null ? null : FileUtils.newOutputStream(file, false))) {
			return writeUrlToStream(url, outputStream);
		} catch(IOException e) {
			throw new QJLauncherException(e);
		}
	}

	public ResourceMetadata writeUrlToStream(String url, OutputStream outputStream)
			throws QJLauncherException {
		try {
			// Appending the current time makes each request URL unique, so "a b.zip" at time 42
			// becomes "a%20b.zip?t=42".
			url = url.replace(" ", "%20") + "?t=" + System.currentTimeMillis();
			final Header[] headers = mHttpClient.getFile(url, outputStream);
			return new ResourceMetadata(url, getETag(headers), isGalravoWebserver(headers));
		} catch(IOException | URISyntaxException | RuntimeException e) {
			throw new QJLauncherException(e);
		}
	}

	private static boolean isGalravoWebserver(Header[] responseHeaders) {
		String serverHeader = QHttpClient.getHeader(responseHeaders, "Server");
		// A missing Server header counts as false.
		return serverHeader != null && serverHeader.startsWith("Galravo");
	}

	private static String getETag(Header[] responseHeaders) {
		return QHttpClient.getHeader(responseHeaders, "ETag");
	}

	public String readUrlToString(String url) throws QJLauncherException {
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			writeUrlToStream(url, outputStream);
			// The body is always decoded as UTF-8, whatever charset the response declares.
			return outputStream.toString(DEFAULT_CHARSET.name());
		} catch (IOException e) {
			throw new QJLauncherException(e);
		}
	}

}
