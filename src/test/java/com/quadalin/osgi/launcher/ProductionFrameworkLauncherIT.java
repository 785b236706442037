/*
 * Starts ProductionFrameworkLauncher in child JVMs from copied installations. The tests check
 * where it puts the configuration area, whether it removes the shared org.eclipse.osgi cache
 * folder, and how it treats a launch environment that cannot be loaded or an installation path
 * with illegal characters. The install helper gives each copy an empty cache folder and appends
 * one line to its config.ini, so each test can set a launcher property and then see whether the
 * cache survived.
 */
package com.quadalin.osgi.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts {@link ProductionFrameworkLauncher} from copies of the assembled installation.
 */
public class ProductionFrameworkLauncherIT {

    private static final String MAIN = ProductionFrameworkLauncher.class.getName();

    /**
     * test-classes is needed here for SharedAreaEnvironment, which one test names as the launch
     * environment.
     */
    private static final List<String> CLASS_PATH =
            Arrays.asList("lib/osgi-launcher.jar", "lib/host.jar", "plugins/org.eclipse.osgi.jar", "test-classes");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Installation install(String name, String configIniLine) throws IOException {
        Installation installation = new Installation(folder.getRoot(), name);
        // The result of mkdir is not checked; the tests assert afterwards whether this folder
        // still exists.
        new File(installation.root, "configuration/org.eclipse.osgi").mkdir();
        // The second FileWriter argument, true, appends, so the copied config.ini keeps its own
        // settings and gains only this line.
        try (FileWriter configIni = new FileWriter(new File(installation.root, "configuration/config.ini"), true)) {
            configIni.write(configIniLine + "\n");
        }
        return installation;
    }

    @Test
    public void startsTheHostInTheUserAreaThroughTheHostEnvironmentAndRemovesTheSharedCache() throws Exception {
        // The folder name contains a space, so the launch runs from a path with a space in it.
        Installation installation = install("host installation", "com.quadalin.osgi.launch.environment.impl=no.such.Environment");
        // "two words" must reach the host as a single argument, as the printed [one, two words]
        // shows.
        assertEquals(0, installation.start(CLASS_PATH, Collections.emptyList(), MAIN, "one", "two words"));
        assertTrue(installation.output.contains("Failed to load launch environment class no.such.Environment"));
        assertTrue(installation.output.contains("Host application arguments: [one, two words]"));
        assertTrue(installation.output.contains("Configuration area: " + new File(installation.userHome, ".host-stand-in/configuration").toURI()));
        assertTrue(installation.output.contains("Shared configuration area: file:configuration/"));
        // The writable area differs from the shared one, so the launcher deletes the shared cache
        // folder.
        assertFalse(new File(installation.root, "configuration/org.eclipse.osgi").exists());
        assertFalse(installation.output.contains("ERROR"));
    }

    @Test
    public void launchEnvironmentGivenWithDBeatsConfigIniAndKeepsTheSharedCacheWhenTheAreasAreTheSame() throws Exception {
        Installation installation = install("host", "com.quadalin.osgi.launch.environment.impl=no.such.Environment");
        // The -D value overrides the config.ini line. SharedAreaEnvironment returns relative paths
        // made absolute against the working folder, which is the installation root, so the
        // writable and shared areas coincide. In that case no shared area is set and the cache
        // folder is kept.
        assertEquals(0, installation.start(CLASS_PATH,
                Arrays.asList("-Dcom.quadalin.osgi.launch.environment.impl=" + SharedAreaEnvironment.class.getName()), MAIN));
        assertFalse(installation.output.contains("no.such.Environment"));
        assertTrue(installation.output.contains("Shared configuration area: null"));
        assertTrue(new File(installation.root, "configuration/org.eclipse.osgi").isDirectory());
    }

    @Test
    public void shimFallsBackToUserHomeWithoutTheHostClass() throws Exception {
        // Without lib/host.jar the host's Application class cannot be loaded. The launcher then
        // falls back to .magicdraw under user.home and still exits with 0.
        Installation installation = install("host", "");
        assertEquals(0, installation.start(Arrays.asList("lib/osgi-launcher.jar", "plugins/org.eclipse.osgi.jar"),
                Collections.emptyList(), MAIN));
        assertTrue(installation.output.contains("Failed to load Application class"));
        assertTrue(installation.output.contains("Configuration area: " + new File(installation.userHome, ".magicdraw/configuration").toURI()));
    }

    @Test
    public void installationPathWithHashIsRefusedWith126() throws Exception {
        // The '#' in the folder name must stop the launch with 126 before the host application
        // starts.
        Installation installation = install("host#1", "");
        assertEquals(126, installation.start(CLASS_PATH, Arrays.asList("-Djava.awt.headless=true"), MAIN));
        assertTrue(installation.output.contains("Some of path folders contain illegal characters such as # or ?."));
        assertFalse(installation.output.contains("Host application arguments"));
    }
}
