/*
 * Runs FrameworkLauncher-based mains in child JVMs started from a fresh copy of the assembled
 * installation, then checks their exit codes and their combined stdout and stderr. Each test
 * builds its own Installation in the temporary folder, so nothing one run writes can reach
 * another. Class path entries are relative to the installation, except "test-classes", which
 * Installation maps to this build's test classes.
 */
package com.quadalin.osgi.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts {@link FrameworkLauncher} in a copy of the assembled installation.
 */
public class FrameworkLauncherIT {

    private static final String MAIN = FrameworkLauncher.class.getName();

    /**
     * Launcher jar, host jar and Equinox framework jar, all relative to the installation root.
     */
    private static final List<String> CLASS_PATH =
            Arrays.asList("lib/osgi-launcher.jar", "lib/host.jar", "plugins/org.eclipse.osgi.jar");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startsTheHostWithTheConfigurationFolder() throws Exception {
        Installation installation = new Installation(folder.getRoot(), "host");
        assertEquals(0, installation.start(CLASS_PATH, Collections.emptyList(), MAIN, "a", "b"));
        assertTrue(installation.output.contains("Host application arguments: [a, b]"));
        // No config dir option is given, so the expected configuration area is the URI of the
        // configuration folder inside the copied installation.
        assertTrue(installation.output.contains("Configuration area: " + new File(installation.root, "configuration").toURI()));
    }

    @Test
    public void missingConfigurationFolderExitsWith255() throws Exception {
        Installation installation = new Installation(folder.getRoot(), "host");
        // The option points at a folder that does not exist, so the launcher must exit with 255
        // and name the property in its message.
        assertEquals(255, installation.start(CLASS_PATH,
                Arrays.asList("-Dcom.quadalin.osgi.config.dir=" + new File(folder.getRoot(), "none")), MAIN));
        assertTrue(installation.output.contains("Missing or incorrect -Dcom.quadalin.osgi.config.dir"));
    }

    @Test
    public void coreExceptionIsRetriedOnceWithCleanStartAndASecondFailureExitsWith127() throws Exception {
        Installation installation = new Installation(folder.getRoot(), "host");
        // test-classes supplies RetryApplication, and the equinox.common jar supplies the
        // CoreException that it throws.
        List<String> classPath = Arrays.asList("lib/osgi-launcher.jar", "plugins/org.eclipse.osgi.jar",
                "plugins/org.eclipse.equinox.common.jar", "test-classes");
        // With "once", the first run throws and the launcher prints a notice. It then runs again
        // with osgi.clean=true, and that second run succeeds, so the exit code is 0.
        assertEquals(0, installation.start(classPath, Collections.emptyList(), RetryApplication.class.getName(), "once"));
        assertTrue(installation.output.contains("NOTICE: Failed to launch OSGI framework. Trying to enable clean startup..."));
        assertTrue(installation.output.contains("run 2 with osgi.clean=true"));
        // start replaces output on every call, so the next assertion checks only this second
        // launch. With "always", both runs throw, giving exit code 127. The message reads "run 2"
        // because runs is incremented before the message is built.
        assertEquals(127, installation.start(classPath, Collections.emptyList(), RetryApplication.class.getName(), "always"));
        assertTrue(installation.output.contains("CoreException: run 2 failed"));
    }
}
