/*
 * Runs the splash screen's main in a separate class loader whose first entry is a temporary
 * directory holding a fake font resource. It checks that a visible frame with the expected title
 * still appears, then hides the splash through its static hide method.
 */
package com.galravo.qjlauncher.launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The splash as its main shows it.
 */
class QGalravoSplashTest {

	@TempDir
	Path mTempDir;

	@Test
	void theSplashShowsWithADefaultFontWhenAFontCannotBeLoaded() throws Exception {
		// a font resource that is no font stands before the program's own
		Path resources = Files.createDirectories(mTempDir.resolve("com/galravo/qjlauncher/resources"));
		Files.writeString(resources.resolve("OpenSans-Semibold.ttf"), "not a font");
		// The location of the compiled classes is placed after the temporary directory, so the
		// class itself still loads while the font lookup finds the fake file first.
		URL classes = QGalravoSplash.class.getProtectionDomain().getCodeSource().getLocation();
		try (URLClassLoader loader = new URLClassLoader(new URL[] { mTempDir.toUri().toURL(), classes },
				ClassLoader.getPlatformClassLoader())) {
			Class<?> splash = loader.loadClass(QGalravoSplash.class.getName());
			splash.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			// Frame.getFrames lists the frames of the whole VM, including those created by classes
			// from another loader.
			assertTrue(Arrays.stream(Frame.getFrames())
					.anyMatch(frame -> frame.isVisible() && "Galravo JLauncher".equals(frame.getTitle())));
			splash.getMethod("hide").invoke(null);
		}
	}
}
