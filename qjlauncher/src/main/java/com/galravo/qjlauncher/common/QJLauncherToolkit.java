package com.galravo.qjlauncher.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galravo.qjlauncher.common.v1.QJDescriptor;
import com.galravo.qjlauncher.common.v1.QJDescriptorAppConfig;
import com.galravo.qjlauncher.common.v1.QJDescriptorQRuntime;
import com.galravo.qjlauncher.common.v1.QJDescriptorType;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for file IO, JSON, digests, property and argument parsing, dialogs and zips. The
 * class cannot be instantiated.
 */
public class QJLauncherToolkit {
	private static final Logger sLogger = LoggerFactory.getLogger(QJLauncherToolkit.class);

	public static final String PARSING_ERROR_DUPLICATE_KEY = "'%s' seems to be a duplicate key, skipping.";
	public static final String PARSING_ERROR_NO_DELIMITER = "The key-value separator '=' must appear at least once. '%s' is invalid.";
	public static final String PARSING_ERROR_NO_KEY = "A non-empty key must be set before the separator '='. '%s' is invalid.";
	public static final String PARSING_ERROR_WHITESPACES = "Whitespaces are not allowed in the middle of a key; '%s' is invalid.";

	private static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

	/**
	 * Created once in the static block. A missing SHA-256 provider makes class initialisation
	 * fail.
	 */
	private static final MessageDigest MESSAGE_DIGEST_SHA256;

	static {
		final String algorithm = "SHA-256";
		try {
			MESSAGE_DIGEST_SHA256 = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Hashing algorithm " + algorithm + " unavailable: " + e, e);
		}
	}

	private QJLauncherToolkit() {
	}

	/**
	 * A public method to read the string content of a file.
	 *
	 * @param filePath
	 *            Path of the file to read.
	 * @return A string with the file content.
	 */
	public static String readFileToString(final Path filePath) throws QJLauncherException {
		try {
			// Reads the whole file into memory and decodes it as UTF-8.
			return new String(Files.readAllBytes(filePath), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new QJLauncherException(e);
		}
	}

	/**
	 * A public method to write a file with string content.
	 *
	 * @param string
	 *            The content to write.
	 * @param filePath
	 *            Path of the file to write.
	 */
	public static void writeStringToFile(final String string, final Path filePath) throws QJLauncherException {
		try {
			// Overwrites rather than appends, and creates missing parent directories.
			FileUtils.writeStringToFile(filePath.toFile(), string, "UTF-8", false);
		} catch (IOException e) {
			throw new QJLauncherException(e);
		}
	}

	/**
	 * Utility method to read a string reprensenting a json file into a json node.
	 *
	 * @param fileContents
	 *            The file content
	 * @return The json node representing the file content.
	 */
	public static JsonNode readJsonTree(String fileContents) throws QJLauncherException {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			return objectMapper.readTree(fileContents);
		} catch (IOException e) {
			throw new QJLauncherException(e);
		}
	}

	/**
	 * Utility method to read a file into the given type.
	 *
	 * @return an object representing the file content with given type.
	 */
	public static <T> T readJson(final Path shortcutFilePath, final Class<T> type)
			throws QJLauncherException {
		final String shortcutContents = readFileToString(shortcutFilePath);
		return readJson(shortcutContents, type);
	}

	/**
	 * Utility method to read a {@link String} containing json data into the given
	 * type.
	 *
	 * @return an object representing the file content with given type.
	 */
	public static <T> T readJson(final String fileContents, final Class<T> type)
			throws QJLauncherException {
		final ObjectMapper objectMapper = new ObjectMapper();
		try {
			return objectMapper.readValue(fileContents, type);
		} catch (IOException e) {
			throw new QJLauncherException(e);
		}
	}

	/**
	 * Utility method to read a string containing json into a
	 * {@link QJDescriptorAppConfig} object.
	 *
	 * @return object representing the file content.
	 */
	public static QJDescriptorAppConfig readAppConfig(final String fileContent)
			throws QJLauncherException {

		QJDescriptorAppConfig result = readJson(fileContent, QJDescriptorAppConfig.class);
		// The hash covers the raw text, so JSON that differs only in formatting gets a different
		// hash.
		result.setDescriptorSha256(getSha256(fileContent));
		sLogger.info("Downloaded and parsed appconfig descriptor: {}", result);
		return result;
	}

	/**
	 * Utility method to read a string containing json into a
	 * {@link QJDescriptorQRuntime} object.
	 *
	 * @return object representing the file content.
	 */
	private static QJDescriptorQRuntime readGalravoRuntime(final String fileContent)
			throws QJLauncherException {
		QJDescriptorQRuntime result = readJson(fileContent, QJDescriptorQRuntime.class);

		// A hash already present in the descriptor is kept; only an empty one is replaced by the
		// text's own hash. The getter must not return null here.
		if (result.getDescriptorSha256().isEmpty()) {
			result.setDescriptorSha256(getSha256(fileContent));
		}

		sLogger.info("Downloaded and parsed runtime descriptor: {}", result);
		return result;
	}

	public static void copyDir(File sourceDir, File targetDir)
			throws QJLauncherException {
		try {
			FileUtils.copyDirectory(sourceDir, targetDir);
		} catch (IOException e) {
			throw new QJLauncherException(e);
		}
	}

	public static void copyFileToDir(File sourceFile, File targetDir) throws QJLauncherException {
		try {
			FileUtils.copyFileToDirectory(sourceFile, targetDir);
		} catch (IOException e) {
			throw new QJLauncherException(e);
		}
	}

	public static void copyFileToFile(File sourceFile, File targetFile) throws QJLauncherException {
		try {
			FileUtils.copyFile(sourceFile, targetFile);
		} catch (IOException e) {
			throw new QJLauncherException(e);
		}
	}

	/**
	 * A missing path is a no-op. Directories are removed with their contents.
	 */
	public static void deleteFileOrDir(File dir) throws QJLauncherException {
		if (dir.exists()) {
			try {
				FileUtils.forceDelete(dir);
			} catch (IOException e) {
				throw new QJLauncherException(e);
			}
		}
	}

	/**
	 * Only schedules deletion for JVM exit. Nothing is scheduled if the path is missing now.
	 */
	public static void deleteDirOnExit(File dir) throws QJLauncherException {
		if (dir.exists()) {
			try {
				FileUtils.forceDeleteOnExit(dir);
			} catch (IOException e) {
				throw new QJLauncherException(e);
			}
		}
	}

	/**
	 * Calculates the hash of the resource, then concatenates it with the etag and
	 * calculates a hash of the result.
	 * 
	 */
	public static String computeDigest(final String etag, final byte[] resource) {
		// The inner hash is 64 upper-case hex characters, and the etag is appended as-is, e.g. H +
		// "abc", before hashing again. The concatenation is encoded with the platform default
		// charset.
		String innerHash = getSha256(resource);
		return getSha256((innerHash + etag).getBytes());
	}

	/**
	 * This calculates the digest using the etag and the resource and compares it to
	 * the digest param.
	 */
	public static Boolean validateDigest(final String etag, final byte[] resource, final String digest) {
		// A null etag always fails. The comparison is case-sensitive, so the stored digest must be
		// upper-case hex like getSha256 produces.
		return etag != null && computeDigest(etag, resource).equals(digest);
	}

	/**
	 * Compute and return the digest of the bundled JRE, returned as a hexadecimal,
	 * upper case string.<br>
	 * This digest is computed on the JRE directory as zipped by
	 * {@link #zipTo(Path, OutputStream)}. The digest can be persisted and
	 * used to detect whether the bundled JRE has changed.
	 * 
	 * @return The Hex, upper case, string representing the computed digest.
	 * @throws QJLauncherException
	 *             thrown if the digest could not be computed
	 */
	public static String computeBundledJreDigest()
			throws QJLauncherException {
		sLogger.info("Computing the bundled JRE digest.");

		// The zip is built in memory. Fixed entry times and sorted entry names keep the bytes, and
		// so the digest, independent of file timestamps and walk order.
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		QJLauncherToolkit.zipTo(QJLauncherSettings.getBundledJreDir(), outputStream);
		String computedDigest = QJLauncherToolkit.getSha256(outputStream.toByteArray());
		return computedDigest;
	}

	/**
	 * @return The previously computed, valid, bundled JRE digest, as a hexadecimal
	 *         string. If this cannot be found or if it is invalid, returns {@code null}.
	 * @see #computeBundledJreDigest()
	 */
	public static String getCachedBundledJreDigest() {
		try {
			String cachedDigest = QJLauncherToolkit.readFileToString(QJLauncherSettings.getBundledJreDigestFile());
			// Any read failure, or text that is not exactly one SHA-256 hex string with no
			// surrounding whitespace, gives null.
			if (isDigestValid(cachedDigest)) {
				return cachedDigest;
			}
		} catch (QJLauncherException e) {
			// the digest could not be read
		}
		return null;
	}
	
	/**
	 * @return true if the given digest is a valid SHA256 digest.
	 */
	private static boolean isDigestValid(String digest) {
		try {
			// Hex letters of either case are accepted. SHA-256 is 32 bytes, so only 64 hex
			// characters pass.
			return Hex.decodeHex(digest).length == MESSAGE_DIGEST_SHA256.getDigestLength();
		} catch (DecoderException e) {
			// Invalid string or no string
			return false;
		}
	}

	/**
	 * @return The digest of the (upstream) archive defined in this build for the
	 *         JRE embedded.
	 */
	public static String getBundledJreArchiveDigest() {
		return QJLauncherVersion.getBundledJreArchiveDigest();
	}

	/**
	 * Parses a property line. Returns a {@link AbstractMap.SimpleEntry} for a
	 * not-empty and non-comment line. The key and value are extracted by splitting
	 * the input {@code line} using the '{@code =}' separator (leading whitespaces
	 * before the separator and trailing whitespaces after the separator will be
	 * trimmed if any).
	 * 
	 * @param line
	 *            The line to parse.
	 * @return {@link AbstractMap.SimpleEntry} for a "{@code key=value}" property
	 *         line, or {@code null} if the given line is either empty or the first
	 *         non-blank character is the '{@code #}' character.
	 * @throws ParseException
	 *             Thrown if the line does not contain any separator or the part
	 *             before '{@code =}' is empty.
	 */
	public static AbstractMap.SimpleEntry<String, String> parsePropertyFileLine(String line)
			throws ParseException {
		String stripped = line.trim();
		// A '#' counts as a comment only at the first non-blank character. A later '#' stays in
		// the value.
		if (stripped.startsWith("#") || stripped.isEmpty()) {
			return null; // comment or empty
		}

		// Splits at the first '=' only and drops spaces around it, so values may contain '='.
		// Example: " a = b=c " gives key "a" and value "b=c"; "=x" gives an empty key.
		String[] split = stripped.split("\\s*=\\s*", 2);
		if (split.length != 2) {
			throw new ParseException(String.format(PARSING_ERROR_NO_DELIMITER, line), 0);
		}

		String key = split[0].trim();
		String value = split[1].trim();

		if (key.isEmpty()) {
			throw new ParseException(String.format(PARSING_ERROR_NO_KEY, line), 0);
		}

		// Only the space character is checked, e.g. "my key=1" is rejected.
		if (key.indexOf(' ') != -1) {
			throw new ParseException(String.format(PARSING_ERROR_WHITESPACES, key), 0);
		}

		return new AbstractMap.SimpleEntry<>(key, value);
	}

	/**
	 * Extracts {@code key=value} entries from a property file. Blank lines or lines
	 * starting with the '{@code #}' character (after leading spaces) are ignored.
	 * Issues detected while parsing the entries (either duplicate keys, or invalid
	 * syntax) are reported on {@code errorAction} and then handled; duplicate keys
	 * result in a warning and the first defined value is kept and other issues are
	 * considered fatal and the entry is ignored.
	 * 
	 * @param fileLines
	 *            The list of lines representing a valid property file.
	 * @param errorAction
	 *            The function in charge of handling any parsing error or warning.
	 * @return An ordered map of property keys and their value.
	 */
	public static Map<String, String> parsePropertyFile(List<String> fileLines, Consumer<String> errorAction) {
		// A TreeMap keeps keys sorted and case-sensitive. Each bad line is reported to errorAction
		// and parsing goes on with the next line.
		TreeMap<String, String> result = new TreeMap<>();

		for (String line : fileLines) {
			try {
				AbstractMap.SimpleEntry<String, String> entry = parsePropertyFileLine(line);
				// putIfAbsent keeps the first value. A later duplicate only produces a warning.
				if (entry != null && result.putIfAbsent(entry.getKey(), entry.getValue()) != null) {
					// duplicate key -> warning (the first entry is retained)
					errorAction.accept(String.format(PARSING_ERROR_DUPLICATE_KEY, entry.getKey()));
				}
			} catch (ParseException exception) {
				errorAction.accept(exception.getMessage());
			}
		}

		return result;
	}

	/**
	 * Extracts the module mapping properties from a file to a map. The mapping file
	 * must be a Java "Properties" file format. Blank lines or lines starting with
	 * the '{@code #}' character (after leading spaces) are ignored. Issues detected
	 * while parsing the file (either duplicate keys, or invalid syntax) are
	 * reported on {@code errorAction} and then handled; duplicate keys result in a
	 * warning and the first defined value is kept and other issues are considered
	 * fatal and the entry is ignored.
	 * 
	 * @param workspaceFilePath
	 *            The path to the workspace file to read.
	 * @param errorAction
	 *            The function in charge of handling any parsing error or warning.
	 * @return An ordered map of module name and its optional location; if this
	 *         optional location is not set, it means the user needs to indicate it
	 *         upon starting this module.
	 */
	public static Map<String, String> parseWorkspaceFileMappings(Path workspaceFilePath, Consumer<String> errorAction)
			throws QJLauncherException {
		File workspaceFile = workspaceFilePath.toFile();
		// A missing workspace file is not an error and gives an empty map.
		if (!workspaceFile.exists()) {
			return new TreeMap<>();
		}
		List<String> fileLines = getFileLines(workspaceFilePath);
		return parsePropertyFile(fileLines, errorAction);
	}

	/**
	 * A strict reading of the module mapping props.
	 * <ul>
	 * <li>If the file does not exist returns an empty map
	 * <li>If the file is not a valid module mappings file throws an exception
	 * </ul>
	 */
	public static Map<String, String> readWorkspaceFileMappings(Path workspaceFilePath) throws QJLauncherException {
		List<String> errors = new ArrayList<>();
		// Every message is collected, including duplicate-key warnings, so even a warning makes
		// this strict read fail.
		Map<String, String> mappings = parseWorkspaceFileMappings(workspaceFilePath, errors::add);
		if (!errors.isEmpty()) {
			String errorMessage = "Error(s) were found while parsing workspace file." + System.lineSeparator()
					+ "Error(s):" + System.lineSeparator() + String.join(System.lineSeparator(), errors);
			throw new QJLauncherException(errorMessage);
		}

		return mappings;
	}

	/**
	 * Given a path to a file, returns a list with the lines of the file.
	 *
	 * @param path
	 *            Path of the file to read.
	 * @return A list with all the lines from the given file.
	 */
	public static List<String> getFileLines(Path path) throws QJLauncherException {
		try {
			return FileUtils.readLines(path.toFile(), DEFAULT_CHARSET);
		} catch (IOException e) {
			throw new QJLauncherException(e);
		}
	}

	/**
	 * List the children of the given parent.
	 * <p>
	 * Notes:
	 * <ul>
	 * <li>If the <code>parentPath</code> is not a directory then the results are
	 * undefined.
	 * <li>If filters are provided such that <code>includeFiles</code> and
	 * <code>includeSubDirs</code> are both false then no children will be included
	 * in the results.
	 * </ul>
	 *
	 * @param parentPath
	 *            the parent path
	 * @param includeFiles
	 *            should include files
	 * @param includeSubDirs
	 *            should include sub-directories
	 * @return the children
	 * @throws QJLauncherException
	 *             if there was a problem listing the children
	 */
	public static List<File> list(final Path parentPath, final boolean includeFiles, final boolean includeSubDirs)
			throws QJLauncherException {
		final ArrayList<File> children = new ArrayList<>();

		// A missing parent gives an empty list instead of an exception.
		if (!parentPath.toFile().exists()) {
			return children;
		}

		try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(parentPath)) {
			for (final Path childPath : directoryStream) {
				final File childFile = childPath.toFile();
				// With both flags set every entry is kept, even one that is neither a regular file
				// nor a directory.
				if ((includeFiles && includeSubDirs) || (includeFiles && childFile.isFile())
						|| (includeSubDirs && childFile.isDirectory())) {
					children.add(childFile);
				}
			}
		} catch (IOException e) {
			throw new QJLauncherException(e);
		}

		return children;
	}

	/**
	 * Checks whether the given file is a property file which contains the
	 * _meta.application=thinclient property.
	 *
	 * @param path
	 *            the path to the thin client property file.
	 * @return true if the file is a thin client properties file
	 * @throws QJLauncherException
	 *             if the file could not be read.
	 */
	public static boolean isThinClientPropertiesFile(Path path) throws QJLauncherException {
		boolean result = false;

		if (path.toFile().isFile() && path.toFile().getName().endsWith(".properties")) {
			for (String line : getFileLines(path)) {
				// A plain substring test. The text may appear anywhere in a line, but spaces
				// around '=' stop it matching.
				if (line.contains("_meta.application=thinclient")) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * This method will parse the argument string array into a map structure passing
	 * through supported command line options.<br>
	 * To be supported the command line argument requires to begin with {@code /}
	 *
	 * @param args
	 *            the array of arguments.
	 * @param supportedOptions
	 *            a set of strings containing the supported options
	 *
	 * @return the map containing the option as key, and its argument as value or
	 *         null if there is no argument.
	 */
	public static Map<String, String> argsAsMap(String[] args, HashSet<String> supportedOptions) {
		TreeMap<String, String> map = new TreeMap<>();
		for (String arg : args) {
			final int indexOfEquals = arg.indexOf("=");

			// Each argument must start with '/'. The option name runs up to the first '=' and the
			// rest is the value, which may contain '='. Example: "/url=a=b" gives option "url" and
			// value "a=b"; "/debug" gives null.
			if (!arg.startsWith("/")) {
				throw new IllegalArgumentException(
						String.format("Command line option does not have the format /option or /option=argument: '%s'",
								arg));
			}

			String option = indexOfEquals < 0 ? arg.substring(1) : arg.substring(1, indexOfEquals);
			String optionArg = indexOfEquals < 0 ? null : arg.substring(1 + indexOfEquals);
			if (!supportedOptions.contains(option)) {
				throw new IllegalArgumentException(String.format("Command line option not supported: '%s'", arg));
			}

			// A repeated option keeps its last value.
			map.put(option, optionArg);
		}
		return map;
	}

	/**
	 * Parses any given Boolean-typed option.
	 *
	 * @param option
	 *            The option name.
	 * @return A {@code null} value is this option is absent or has no value, TRUE
	 *         if option value is the string literal "true"(case insensitive), FALSE
	 *         if option value is the string literal "false" (case insensitive)
	 *
	 * @throws QJLauncherIllegalOptionArgumentException
	 *             if option is found, but value is not among the next literals:
	 *             true/false (case insensitive)
	 */
	public static Boolean parseBooleanOptionArgument(final Map<String, String> argsMap, final String option) {
		if (!argsMap.containsKey(option)) {
			return null;
		}

		final String arg = argsMap.get(option);

		// An option given without '=' maps to null and is treated like an absent one.
		if (arg == null) {
			return null;
		}

		if ("true".equalsIgnoreCase(arg)) {
			return true;
		} else if ("false".equalsIgnoreCase(arg)) {
			return false;
		}

		// Any other value, including the empty one from "/opt=", throws an unchecked exception.
		throw new QJLauncherIllegalOptionArgumentException(option, arg);
	}

	/**
	 * Provides a standard translation process between a throwable and a string so
	 * that the stack trace of the former can be used on the latter.
	 *
	 * @param throwable
	 *            the throwable from which the stack trace should be obtained.
	 * @return the actual stack trace string.
	 */
	public static String stackTraceToString(Throwable throwable) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Both printing and toString use the platform default charset.
		throwable.printStackTrace(new PrintStream(baos));

		return baos.toString();
	}

	/**
	 * Shows an error dialog containing additional details.
	 *
	 * @param title
	 *            The error dialog title
	 * @param subject
	 *            The error dialog subject
	 * @param details
	 *            The error details
	 */
	public static void showErrorDialog(String title, String subject, String details) {
		JPanel panel = new JPanel(new BorderLayout(0, 10));

		JTextArea subjectTextArea = new JTextArea(subject);
		// The subject is capped at 800x160 and uses the panel background so it reads like a label.
		// The details scroll in an 800x480 pane.
		subjectTextArea
				.setMaximumSize(new Dimension(800, 160));
		subjectTextArea.setEditable(false);
		subjectTextArea.setLineWrap(true);
		subjectTextArea.setBackground(panel.getBackground());

		JTextArea detailsTextArea = new JTextArea(details);
		detailsTextArea.setEditable(false);
		detailsTextArea.setLineWrap(true);
		JScrollPane detailsScrollPane = new JScrollPane(detailsTextArea);
		detailsScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		detailsScrollPane.setPreferredSize(
				new Dimension(800, 480));

		panel.add(subjectTextArea, BorderLayout.NORTH);
		panel.add(detailsScrollPane, BorderLayout.CENTER);

		// Blocks until dismissed. With a null parent the dialog is not tied to any window.
		JOptionPane.showMessageDialog(null, panel, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Shows a yes-no option dialog containing a title and a message.
	 *
	 * @param title
	 *            The dialog title
	 * @param message
	 *            The message to display on the dialog
	 * @return The option selected by the user
	 */
	public static int showOptionDialog(String title, String message) {
		// Returns YES_OPTION, NO_OPTION, or CLOSED_OPTION when the window is closed.
		return JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Calculate the SHA256 digest of the content.
	 * 
	 * @param content
	 *            The byte representation of the content to process.
	 * @return The hex digest
	 */
	public static String getSha256(byte[] content) {
		// Always 64 upper-case hex characters.
		return Hex.encodeHexString(MESSAGE_DIGEST_SHA256.digest(content)).toUpperCase();
	}

	/**
	 * Calculate the SHA256 digest of the content.
	 * 
	 * @param content
	 *            The content to process.
	 * @return The hex digest
	 */
	private static String getSha256(String content) {
		// Strings are hashed as their UTF-8 bytes.
		return getSha256(content.getBytes(DEFAULT_CHARSET));
	}

	/**
	 * Calculate the SHA256 digest of the file content.
	 * 
	 * @param path
	 *            The path to the file to process.
	 * @return The hex digest
	 * @throws QJLauncherException
	 *             Exception thrown if an error occurs while calculating the digest.
	 */
	public static String getSha256(Path path) throws QJLauncherException {
		try {
			return getSha256(Files.readAllBytes(path));
		} catch (IOException e) {
			// A file that cannot be read is deleted before the exception is thrown.
			deleteFileOrDir(path.toFile());
			throw new QJLauncherException(e);
		}
	}

	/**
	 * Promp the user with a yes-no question.
	 *
	 * @param text
	 *            The question to ask the user.
	 */
	public static boolean requestYesNo(String text) {
		List<String> validOptions = Arrays.asList("Yes", "No", "Y", "N");
		// Reads whitespace-separated tokens from System.in. The scanner is left open, so System.in
		// is not closed. At end of input, next() throws NoSuchElementException.
		Scanner scanner = new Scanner(System.in);
		System.out.print(text);
		String input = scanner.next();

		// Loops until the token is Yes, No, Y or N in any letter case.
		while (!isValid(validOptions, input)) {
			System.out.println("Not a valid option");
			input = scanner.next();
		}

		return input.equalsIgnoreCase("yes") || input.equalsIgnoreCase("y");
	}

	/**
	 * Helper method to check if the given input matches any of the valid options
	 *
	 * @param validOptions
	 *            The valid options.
	 * @param input
	 *            The option to try to match.
	 */
	private static boolean isValid(List<String> validOptions, String input) {
		for (String validOption : validOptions) {
			if (validOption.equalsIgnoreCase(input)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Method to read the input string as the indicated descriptor type.
	 * 
	 * @param type
	 *            the type of descriptor to read.
	 * @param descriptorString
	 *            the descriptor string.
	 * @return the descriptor element.
	 * @throws QJLauncherException
	 *             if there is a problem reading the descriptor string.
	 */
	public static QJDescriptor readDescriptor(QJDescriptorType type, String descriptorString)
			throws QJLauncherException {
		QJDescriptor result;
		// JAVA_RUNTIME, QJLAUNCHER_DISTRIBUTION and unknown types throw an unchecked exception,
		// not QJLauncherException.
		switch (type) {
		case APP_CONFIG:
			result = readAppConfig(descriptorString);
			break;
		case GALRAVO_RUNTIME:
			result = readGalravoRuntime(descriptorString);
			break;
		case JAVA_RUNTIME:
			throw new RuntimeException("Descriptor " + QJDescriptorType.JAVA_RUNTIME + " not supported");
		case QJLAUNCHER_DISTRIBUTION:
			throw new RuntimeException("Descriptor " + QJDescriptorType.QJLAUNCHER_DISTRIBUTION + " not supported");
		default:
			throw new RuntimeException("Descriptor " + type + " not supported");
		}
		return result;
	}

	/**
	 * Helper method to write the given object to the given filepath as a Json file.
	 * 
	 * @param objectToWrite
	 *            the Object to write.
	 * @param filePath
	 *            the destination Path.
	 */
	public static void writeJsonToDisk(Object objectToWrite, Path filePath) throws QJLauncherException {
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			// Pretty-printed and written as UTF-8, replacing any existing file.
			String valueAsString = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(objectToWrite);
			writeStringToFile(valueAsString, filePath);
		} catch (JsonProcessingException e) {
			throw new QJLauncherException(e);
		}
	}

	/**
	 * Given a base download, the relative folder inside a resources folder and the
	 * downloaded url of the META-INF folder build the full URL of the file.
	 *
	 * @param resourcesZipUrl
	 *            The URL of the relative file inside resources folder
	 * @param downloadUrl
	 *            The downloaded URL of the META-INF folder
	 * @return String representing the file's URL.
	 */
	public static String getAbsoluteURL(String resourcesZipUrl, String downloadUrl) {
		return getAbsoluteURL(resourcesZipUrl, downloadUrl, false);
	}

	/**
	 * Given a base download, the relative folder and the downloaded url of the
	 * META-INF folder build the full URL of the file.
	 *
	 * @param resourcesZipUrl
	 *            The URL of the relative file inside resources folder
	 * @param downloadUrl
	 *            The downloaded URL of the META-INF folder
	 * @param resourcesPrefix
	 *            Boolean indicating if the URL should have the resources prefix
	 * @return String representing the file's URL.
	 */
	public static String getAbsoluteURL(String resourcesZipUrl, String downloadUrl, boolean resourcesPrefix) {
		// sometimes the "full" urls are passed as configurations
		if (resourcesZipUrl.startsWith("http")) {
			// Any value starting with "http", https included, is used unchanged.
			return resourcesZipUrl;
		}

		// normalized resourcesZipUrl
		// --> it does not start with a /
		String normalizedResourcesZipUrl = resourcesZipUrl.startsWith("/") ? resourcesZipUrl.substring(1)
				: resourcesZipUrl;
		String normalizedDownloadUrl = downloadUrl.endsWith("/") ? downloadUrl : downloadUrl + "/";
		// this case is needed for older qdl versions
		// --> it ends with /resources/
		if (resourcesPrefix && !normalizedDownloadUrl.endsWith("resources/")) {
			normalizedDownloadUrl = normalizedDownloadUrl + "resources/";
		}

		return normalizedDownloadUrl + normalizedResourcesZipUrl;
	}

	/**
	 * Method that writes the contents of the given zip input stream into the input
	 * unzipdir.
	 *
	 * @param zipInputStream
	 *            The zip input stream which could contain one or more files.
	 * @param fileName
	 *            The name of the input zip file
	 * @param unzipDir
	 *            The directory to where unzip the files to.
	 */
	public static void unzipTo(ZipInputStream zipInputStream, String fileName, File unzipDir)
			throws QJLauncherException {
		try {
			// The file name is only used for logging.
			final boolean fromFile = fileName != null;
			if (fromFile) {
				sLogger.info("Unzipping {} to {}", fileName, unzipDir);
			} else {
				sLogger.info("Unzipping to {}", unzipDir);
			}

			// set up map of existing, local files with their checksums
			final HashMap<Path, String> catalog = new HashMap<>();
			// The canonical path gives the escape check and the catalog keys the same base to
			// compare against.
			Path unzipDirPath = Paths.get(unzipDir.getCanonicalPath());
			Files.createDirectories(unzipDirPath);
			try (Stream<Path> files = Files.walk(unzipDirPath).filter(Files::isRegularFile)) {
				files.forEach(path -> {
					try {
						// One unreadable local file aborts the whole unzip with an unchecked
						// exception before any entry is read.
						catalog.put(path, getSha256(Files.readAllBytes(path)));
					} catch (IOException e) {
						// should typically not happen, break early if it does
						throw new RuntimeException("Failed to read bytes from file " + path);
					}
				});
			}

			ZipEntry zipEntry;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				// reject entries that would be written outside the target directory
				if (!unzipDirPath.resolve(zipEntry.getName()).normalize().startsWith(unzipDirPath)) {
					throw new IOException("Zip entry outside of target directory: " + zipEntry.getName());
				}

				// For a ZipInputStream the end of stream is the end of the current entry, so only
				// that entry's bytes are read.
				byte[] bytes = readAllBytes(zipInputStream);

				// hash zip file bytes
				String calculatedHash = getSha256(bytes);
				// compare to local file
				String storedHash = catalog.remove(Paths.get(unzipDirPath.toString(), zipEntry.getName()));

				sLogger.debug("Entry: {} has cached hash: {} and zip hash: {}", zipEntry.getName(), storedHash,
						calculatedHash);

				// Directory entries are never in the catalog, so they always reach createFileFor.
				// They are created there and get no bytes written.
				if (storedHash == null || !storedHash.equals(calculatedHash)) {
					// overwrite local file
					File file = createFileFor(unzipDir, zipEntry);
					if (!file.isDirectory()) {
						Files.write(file.toPath(), bytes);
					}
				}
			}

			// delete now leftover files on the local file system not in the zip
			for (Path path : catalog.keySet()) {
				Files.delete(path);
			}
		} catch (IOException e) {
			throw new QJLauncherException(e);
		}
	}

	/**
	 * Creates files from zip entries.
	 *
	 * @param outputDirectory
	 *            The output directory where the unzipped entries will be added.
	 * @param zipEntry
	 *            The {@link ZipEntry} object content.
	 * @return returns a {@link File} object from a {@link ZipEntry} object.
	 */
	public static File createFileFor(File outputDirectory, ZipEntry zipEntry) throws IOException {
		// Parent directories are created first. createNewFile leaves an existing file alone, and
		// every file is marked executable whatever its type.
		File output = new File(outputDirectory, zipEntry.getName());
		if (zipEntry.isDirectory()) {
			output.mkdirs();
		} else {
			output.getParentFile().mkdirs();
			output.createNewFile();
			output.setExecutable(true);
		}
		return output;
	}

	/**
	 * Wrapper method to zip the contents of a given source directory to a given
	 * destination zip file.
	 *
	 * @param sourceDir
	 *            The path to the file
	 * @param destFile
	 *            The output zip file path
	 */
	public static void zipTo(Path sourceDir, Path destFile) throws QJLauncherException {
		sLogger.debug("zipping to: {}", destFile);
		try {
			// The overload below closes this stream when it closes the ZipOutputStream wrapped
			// around it.
			zipTo(sourceDir, new BufferedOutputStream(Files.newOutputStream(destFile)));
		} catch (IOException e) {
			throw new QJLauncherException(e);
		}
	}

	/**
	 * Method that compress the contents of a given source directory to a given
	 * (generic) output stream.
	 *
	 * @param sourceDir
	 *            The path to the file
	 * @param destStream
	 *            The output stream
	 */
	public static void zipTo(Path sourceDir, OutputStream destStream) throws QJLauncherException {
		sLogger.debug("zipping from: {}", sourceDir);

		try (ZipOutputStream zipOutputStream = new ZipOutputStream(destStream)) {
			zipOutputStream.setLevel(Deflater.BEST_COMPRESSION);
			try (Stream<Path> stream = Files.walk(sourceDir)) {
				// Symlinks are not followed, so linked files are left out. Sorting by path string
				// fixes the entry order.
				stream.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
						.sorted(Comparator.comparing(Path::toString)).forEach(path -> {
							// Entry names use the platform separator, e.g. backslashes on Windows.
							ZipEntry zipEntry = new ZipEntry(sourceDir.relativize(path).toString());
							// Every time field is set to the epoch so the archive depends only on
							// names and contents, which keeps computeBundledJreDigest stable.
							zipEntry.setTime(0L);
							FileTime fixedTime = FileTime.fromMillis(0);
							zipEntry.setLastModifiedTime(fixedTime);
							zipEntry.setCreationTime(fixedTime);
							zipEntry.setLastAccessTime(fixedTime);
							try {
								zipOutputStream.putNextEntry(zipEntry);
								Files.copy(path, zipOutputStream);
								zipOutputStream.closeEntry();
							} catch (IOException e) {
								// The lambda cannot throw IOException, so it is wrapped. This
								// unchecked exception escapes the method without being turned into
								// QJLauncherException.
								throw new RuntimeException("Failed to add zip entry: " + path);
							}
						});
			} catch (IOException e) {
				throw new QJLauncherException(e);
			}
		} catch (IOException e) {
			throw new QJLauncherException(e);
		}
	}
	
	// Java 8 compatible readAllBytes method
	private static byte[] readAllBytes(InputStream in) throws IOException {
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    byte[] data = new byte[8192];
	    int read;
	    while ((read = in.read(data, 0, data.length)) != -1) {
	        bos.write(data, 0, read);
	    }
	    return bos.toByteArray();
	}
}
