/*
 * Unit tests for the static helpers of QJLauncherToolkit: parsing property lines and files,
 * turning slash options into a map, reading boolean option values, joining URLs, unpacking a zip
 * into a directory, and SHA-256 digests tied to an ETag. Most tests call the helpers directly with
 * in-memory input. Only the unzip tests touch the disk, inside a temporary directory that JUnit
 * creates for each test. The private zip builder turns name/content pairs into zip bytes, so those
 * tests need no input files.
 */
package com.galravo.qjlauncher.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QJLauncherToolkitTest {

	/**
	 * JUnit creates this directory before each test and deletes it afterwards, so every unzip test
	 * starts from an empty tree.
	 */
	@TempDir
	Path mTempDir;

	@Test
	void parsePropertyFileLineSplitsAtTheFirstSeparatorAndRejectsMalformedLines() throws ParseException {
		// The line holds two '=' characters. The expected key and value show that the split
		// happens at the first one, that both sides are trimmed, and that the value keeps its
		// inner " = x".
		var entry = QJLauncherToolkit.parsePropertyFileLine("  etc =  C:\\galravo\\etc = x ");
		assertEquals("etc", entry.getKey());
		assertEquals("C:\\galravo\\etc = x", entry.getValue());
		// Comment lines and blank lines give null rather than an entry, so callers can skip them
		// without an error.
		assertNull(QJLauncherToolkit.parsePropertyFileLine("  # comment"));
		assertNull(QJLauncherToolkit.parsePropertyFileLine("   "));

		// Each of these three lines throws ParseException: a line with no '=', a line with an
		// empty key, and a line whose key contains a space.
		assertThrows(ParseException.class, () -> QJLauncherToolkit.parsePropertyFileLine("no separator"));
		assertThrows(ParseException.class, () -> QJLauncherToolkit.parsePropertyFileLine(" = value"));
		assertThrows(ParseException.class, () -> QJLauncherToolkit.parsePropertyFileLine("two words = value"));
	}

	@Test
	void parsePropertyFileKeepsTheFirstOfDuplicateKeysAndReportsEveryError() {
		// Errors go to a callback rather than being thrown, so one pass reports every bad line and
		// still returns the good entries.
		List<String> errors = new ArrayList<>();
		Map<String, String> map = QJLauncherToolkit.parsePropertyFile(
				Arrays.asList("bin = first", "etc = e", "bin = second", "broken line"), errors::add);
		// When a key repeats, the first value wins and the second "bin" is dropped, not merged.
		assertEquals(Map.of("bin", "first", "etc", "e"), map);
		// The errors arrive in input order, each built from the toolkit's message template with
		// the offending key or line filled in.
		assertEquals(List.of(String.format(QJLauncherToolkit.PARSING_ERROR_DUPLICATE_KEY, "bin"),
				String.format(QJLauncherToolkit.PARSING_ERROR_NO_DELIMITER, "broken line")), errors);
	}

	@Test
	void argsAsMapAcceptsOnlySupportedSlashOptions() {
		HashSet<String> supported = new HashSet<>(Arrays.asList("base.url", "packjre"));
		// Only the first '=' splits an argument, so the URL keeps its own "a=b". An option given
		// without '=' is stored with a null value.
		Map<String, String> map = QJLauncherToolkit.argsAsMap(
				new String[] { "/base.url=http://host/a=b", "/packjre" }, supported);
		assertEquals("http://host/a=b", map.get("base.url"));
		assertTrue(map.containsKey("packjre"));
		assertNull(map.get("packjre"));

		// An argument without the leading '/' and an option name outside the supported set are
		// both refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> QJLauncherToolkit.argsAsMap(new String[] { "base.url=http://host" }, supported));
		assertThrows(IllegalArgumentException.class,
				() -> QJLauncherToolkit.argsAsMap(new String[] { "/dist.dir=x" }, supported));
	}

	@Test
	void parseBooleanOptionArgumentReadsTrueFalseOrNothingAndRejectsOtherValues() {
		// A missing option gives null, so callers can tell "not given" apart from false.
		assertNull(QJLauncherToolkit.parseBooleanOptionArgument(Map.of(), "packjre"));
		// "TRUE" is accepted regardless of case. Any other value, such as a path, raises the
		// dedicated exception, which carries both the option name and the rejected value.
		assertTrue(QJLauncherToolkit.parseBooleanOptionArgument(Map.of("packjre", "TRUE"), "packjre"));
		assertFalse(QJLauncherToolkit.parseBooleanOptionArgument(Map.of("packjre", "false"), "packjre"));
		QJLauncherIllegalOptionArgumentException e = assertThrows(QJLauncherIllegalOptionArgumentException.class,
				() -> QJLauncherToolkit.parseBooleanOptionArgument(Map.of("packjre", "/opt/jre"), "packjre"));
		assertEquals("packjre", e.getOption());
		assertEquals("/opt/jre", e.getOptionArgument());
	}

	@Test
	void getAbsoluteURLJoinsRelativeUrlsToTheDownloadUrl() {
		// An absolute URL is returned unchanged. A relative one is joined to the download URL with
		// exactly one slash between them, whether the slash comes from the base, from the relative
		// part, or from neither.
		assertEquals("https://cdn/x.zip", QJLauncherToolkit.getAbsoluteURL("https://cdn/x.zip", "http://host/dist/"));
		assertEquals("http://host/dist/x.zip", QJLauncherToolkit.getAbsoluteURL("/x.zip", "http://host/dist"));
		assertEquals("http://host/dist/x.zip", QJLauncherToolkit.getAbsoluteURL("x.zip", "http://host/dist/"));
		// With the extra flag set to true, a "resources/" segment is inserted. It is not added a
		// second time when the base already ends with it.
		assertEquals("http://host/dist/resources/x.zip",
				QJLauncherToolkit.getAbsoluteURL("x.zip", "http://host/dist", true));
		assertEquals("http://host/dist/resources/x.zip",
				QJLauncherToolkit.getAbsoluteURL("x.zip", "http://host/dist/resources/", true));
	}

	@Test
	void unzipToRefusesAnEntryOutsideTheTarget() throws IOException {
		// The only entry's name starts with "../", so it would resolve to a file beside the target
		// directory rather than inside it.
		byte[] zip = zip("../evil.txt", "x");
		Path target = mTempDir.resolve("target");
		assertThrows(QJLauncherException.class, () -> QJLauncherToolkit.unzipTo(
				new ZipInputStream(new ByteArrayInputStream(zip)), "evil.zip", target.toFile()));
		// This shows that the refusal comes before anything is written outside the target.
		assertFalse(Files.exists(mTempDir.resolve("evil.txt")));
	}

	@Test
	void unzipToKeepsUnchangedFilesRewritesChangedOnesAndRemovesTheRest() throws Exception {
		Path target = mTempDir.resolve("target");
		// Sets up an existing tree with three files: one whose content equals its zip entry, one
		// with different content, and one that is absent from the zip.
		Files.createDirectories(target.resolve("bin"));
		Path same = Files.writeString(target.resolve("bin/same.txt"), "same");
		Path changed = Files.writeString(target.resolve("bin/changed.txt"), "old");
		Path stale = Files.writeString(target.resolve("stale.txt"), "stale");
		// The old timestamp on the unchanged file lets the test detect a rewrite, since writing
		// the file again would change its modification time.
		FileTime oldTime = FileTime.fromMillis(1_000_000_000L);
		Files.setLastModifiedTime(same, oldTime);

		byte[] zip = zip("bin/same.txt", "same", "bin/changed.txt", "new", "etc/new.txt", "added");
		QJLauncherToolkit.unzipTo(new ZipInputStream(new ByteArrayInputStream(zip)), "r.zip", target.toFile());

		// A file with the same content is left untouched, a file with different content is
		// replaced, a new entry is created, and a file not in the zip is deleted, so the target
		// ends up matching the zip.
		assertEquals(oldTime, Files.getLastModifiedTime(same));
		assertEquals("new", Files.readString(changed));
		assertEquals("added", Files.readString(target.resolve("etc/new.txt")));
		assertFalse(Files.exists(stale));
	}

	@Test
	void digestsDependOnTheETagAndTheResource() {
		byte[] resource = "resource".getBytes(StandardCharsets.UTF_8);
		// The expected value is built by hand: the hex SHA-256 of the resource, with the ETag
		// (quotes included) appended, then the SHA-256 of that string's UTF-8 bytes.
		String digest = QJLauncherToolkit.computeDigest("\"etag-1\"", resource);
		assertEquals(QJLauncherToolkit.getSha256(
				(QJLauncherToolkit.getSha256(resource) + "\"etag-1\"").getBytes(StandardCharsets.UTF_8)), digest);
		// A different ETag over the same bytes must give a different digest.
		assertNotEquals(digest, QJLauncherToolkit.computeDigest("\"etag-2\"", resource));

		// Validation fails when either the ETag or the resource differs, and also when the ETag is
		// null.
		assertTrue(QJLauncherToolkit.validateDigest("\"etag-1\"", resource, digest));
		assertFalse(QJLauncherToolkit.validateDigest("\"etag-2\"", resource, digest));
		assertFalse(QJLauncherToolkit.validateDigest("\"etag-1\"", "other".getBytes(StandardCharsets.UTF_8), digest));
		assertFalse(QJLauncherToolkit.validateDigest(null, resource, digest));
	}

	/**
	 * The arguments alternate name, content, name, content. An odd count fails with an index error
	 * when the last content is read.
	 */
	private static byte[] zip(String... namesAndContents) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream writes the zip's central directory, so the byte array is complete
		// only after this block ends.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[i]));
				zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
