/*
 * Runs TestLauncherForIntelliJ with the arguments IntelliJ IDEA passes to its JUnit starter. The
 * test bundle is chosen by test.bundle.name. The configuration comes from a relative
 * com.quadalin.osgi.config.dir, which the child JVM resolves against its working folder, the
 * installation root.
 */
package com.quadalin.osgi.launcher.intellij_support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quadalin.osgi.launcher.Installation;

/**
 * Runs the example test bundle's tests with {@link TestLauncherForIntelliJ}.
 */
public class TestLauncherForIntelliJIT {

    private static final List<String> CLASS_PATH = Arrays.asList("lib/osgi-launcher.jar", "plugins/org.eclipse.osgi.jar");

    /**
     * After the launcher class, the arguments follow the layout that JUnitStarterWrapperTest
     * checks: the runner flag, the starter's class name, then the starter's own options and the
     * test class.
     */
    private static final String[] MAIN_AND_ARGS = { TestLauncherForIntelliJ.class.getName(), "-Didea.junit.sm_runner",
            "com.intellij.rt.execution.junit.JUnitStarter", "-ideVersion5", "-junit4", "example.tests.ExampleTest" };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void runsTheTestInsideTheBundleThroughIntelliJsStarter() throws Exception {
        Installation installation = new Installation(folder.getRoot(), "host");
        assertEquals(0, installation.start(CLASS_PATH,
                Arrays.asList("-Dtest.bundle.name=example.tests", "-Dcom.quadalin.osgi.config.dir=configuration"), MAIN_AND_ARGS));
        // "OK (1 test)" shows that the one test in the example.tests bundle ran and passed.
        assertTrue(installation.output.contains("OK (1 test)"));
        assertFalse(installation.output.contains("ERROR"));
    }

    @Test
    public void missingBundleNameOrBundleEndsWith127() throws Exception {
        Installation installation = new Installation(folder.getRoot(), "host");
        // Without test.bundle.name the run ends with 127. With a name that matches no bundle it
        // also ends with 127; output then holds only this second run's text.
        assertEquals(127, installation.start(CLASS_PATH, Collections.singletonList("-Dcom.quadalin.osgi.config.dir=configuration"), MAIN_AND_ARGS));
        assertTrue(installation.output.contains("Test bundle name should be set via system property \"test.bundle.name\""));
        assertEquals(127, installation.start(CLASS_PATH,
                Arrays.asList("-Dtest.bundle.name=none", "-Dcom.quadalin.osgi.config.dir=configuration"), MAIN_AND_ARGS));
        assertTrue(installation.output.contains("The bundle \"none\" not found"));
    }
}
