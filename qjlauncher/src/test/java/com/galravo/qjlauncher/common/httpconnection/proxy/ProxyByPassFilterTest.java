/*
 * Tests ProxyByPassFilter with a bypass list that mixes wildcard patterns, a plain host name and
 * the local marker, and with lists under which nothing should bypass the proxy.
 */
package com.galravo.qjlauncher.common.httpconnection.proxy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;

import org.junit.jupiter.api.Test;

class ProxyByPassFilterTest {

	@Test
	void hostsOnTheByPassListAreFiltered() {
		// Entries are split on ';' and on white space, so "intranet.example.org <local>" yields
		// two entries.
		ProxyByPassFilter filter = new ProxyByPassFilter("*.galravo.com; 10.1.*;intranet.example.org <local>");
		assertTrue(filter.filterEntry(URI.create("https://downloads.galravo.com/app.qjlauncher")));
		assertTrue(filter.filterEntry(URI.create("http://10.1.2.3:8080/x")));
		assertTrue(filter.filterEntry(URI.create("http://INTRANET.example.org/")));
		// "fileserver" has no dot, so only the local marker lets it bypass the proxy.
		assertTrue(filter.filterEntry(URI.create("http://fileserver/dist/")));
		// A pattern must match the whole host, so the wildcard domain pattern does not match a
		// host that merely continues past that domain with more labels.
		assertFalse(filter.filterEntry(URI.create("https://galravo.com.evil.net/")));
		assertFalse(filter.filterEntry(URI.create("http://10.2.1.1/")));
		assertFalse(filter.filterEntry(URI.create("http://www.example.org/")));
	}

	@Test
	void withoutLocalOrWithoutAListNothingIsFiltered() {
		assertFalse(new ProxyByPassFilter("*.galravo.com").filterEntry(URI.create("http://fileserver/")));
		// The string "null" counts as no list at all, so even a dotless host is not filtered.
		assertFalse(new ProxyByPassFilter("null").filterEntry(URI.create("http://fileserver/")));
		assertFalse(new ProxyByPassFilter("null").filterEntry(URI.create("https://www.galravo.com/")));
	}
}
