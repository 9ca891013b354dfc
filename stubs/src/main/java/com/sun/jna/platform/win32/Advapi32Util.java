/*
 * Stand-in for the Windows registry: JNA's Advapi32Util cannot load advapi32 on these machines. It shadows
 * jna-platform's class of this name (the stand-ins stand before jna-platform on every class path) with only
 * the members that QJLauncherRegistryAccessor calls. Keys and their string values are kept per hive in one
 * file in the layout of a .reg export; the system property "stubs.registry.file" sets its place
 * (by default ~/.qjlauncher-registry.reg), so that a later run sees what an earlier run wrote.
 */
package com.sun.jna.platform.win32;

import com.sun.jna.platform.win32.WinReg.HKEY;
import com.sun.jna.platform.win32.WinReg.HKEYByReference;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Advapi32Util {
	public static final String REGISTRY_FILE_PROPERTY = "stubs.registry.file";

	private static final String HEADER = "Windows Registry Editor Version 5.00";

	private Advapi32Util() {
	}

	public static boolean registryKeyExists(HKEY root, String key) {
		return load().containsKey(path(root, key));
	}

	public static boolean registryCreateKey(HKEY root, String keyName) {
		Map<String, Map<String, String>> registry = load();
		if (registry.putIfAbsent(path(root, keyName), new TreeMap<>()) != null) {
			return false;
		}
		save(registry);
		return true;
	}

	public static boolean registryValueExists(HKEY root, String key, String value) {
		Map<String, String> values = load().get(path(root, key));
		return values != null && values.containsKey(value);
	}

	/**
	 * Every value comes back as a String in this stub, whereas JNA returns Integer, byte[] or
	 * String[] according to the value's registry type.
	 */
	public static Object registryGetValue(HKEY root, String key, String value) {
		String data = values(load(), root, key).get(value);
		if (data == null) {
			throw new IllegalStateException("No value '" + value + "' in " + path(root, key));
		}
		return data;
	}

	public static void registrySetStringValue(HKEY root, String keyPath, String name, String value) {
		Map<String, Map<String, String>> registry = load();
		values(registry, root, keyPath).put(name, value);
		save(registry);
	}

	/**
	 * samDesired is ignored, and the returned reference holds the root handle rather than a newly
	 * opened key as in JNA; a missing key throws IllegalStateException, where JNA throws
	 * Win32Exception.
	 */
	public static HKEYByReference registryGetKey(HKEY root, String keyPath, int samDesired) {
		values(load(), root, keyPath);
		return new HKEYByReference(root);
	}

	/** No handle is held open: closing has nothing to release. */
	public static void registryCloseKey(HKEY hKey) {
	}

	public static void registryDeleteKey(HKEY hKey, String keyName) {
		Map<String, Map<String, String>> registry = load();
		String path = path(hKey, keyName);
		values(registry, hKey, keyName);
		if (registry.keySet().stream().anyMatch(key -> key.startsWith(path + "\\"))) {
			throw new IllegalStateException("Key has subkeys: " + path);
		}
		registry.remove(path);
		save(registry);
	}

	private static Map<String, String> values(Map<String, Map<String, String>> registry, HKEY root, String key) {
		Map<String, String> values = registry.get(path(root, key));
		if (values == null) {
			throw new IllegalStateException("Registry key not found: " + path(root, key));
		}
		return values;
	}

	/**
	 * Only HKEY_CURRENT_USER and HKEY_LOCAL_MACHINE are accepted here, while JNA's class takes any
	 * hive.
	 */
	private static String path(HKEY root, String key) {
		String hive;
		if (WinReg.HKEY_CURRENT_USER.equals(root)) {
			hive = "HKEY_CURRENT_USER";
		} else if (WinReg.HKEY_LOCAL_MACHINE.equals(root)) {
			hive = "HKEY_LOCAL_MACHINE";
		} else {
			throw new IllegalArgumentException("Unsupported root key: " + root);
		}
		return hive + "\\" + key;
	}

	private static Path file() {
		return Paths.get(System.getProperty(REGISTRY_FILE_PROPERTY,
				Paths.get(System.getProperty("user.home"), ".qjlauncher-registry.reg").toString()));
	}

	private static Map<String, Map<String, String>> load() {
		// Key and value names are compared case-sensitively in this stub, unlike in the Windows
		// registry.
		Map<String, Map<String, String>> registry = new TreeMap<>();
		if (!Files.exists(file())) {
			return registry;
		}
		try {
			Map<String, String> values = null;
			for (String line : Files.readAllLines(file(), StandardCharsets.UTF_8)) {
				if (line.startsWith("[") && line.endsWith("]")) {
					values = new TreeMap<>();
					registry.put(line.substring(1, line.length() - 1), values);
				} else if (values != null && line.contains("=")) {
					int separator = line.startsWith("@") ? 1 : line.indexOf("\"=\"") + 1;
					String name = line.startsWith("@") ? "" : unescape(line.substring(1, separator - 1));
					values.put(name, unescape(line.substring(separator + 2, line.length() - 1)));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return registry;
	}

	private static void save(Map<String, Map<String, String>> registry) {
		List<String> lines = new ArrayList<>();
		lines.add(HEADER);
		registry.forEach((key, values) -> {
			lines.add("");
			lines.add("[" + key + "]");
			values.forEach((name, data) -> lines.add(
					(name.isEmpty() ? "@" : "\"" + escape(name) + "\"") + "=\"" + escape(data) + "\""));
		});
		try {
			Files.createDirectories(file().toAbsolutePath().getParent());
			Files.write(file(), lines, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String unescape(String text) {
		return text.replaceAll("\\\\(.)", "$1");
	}
}
