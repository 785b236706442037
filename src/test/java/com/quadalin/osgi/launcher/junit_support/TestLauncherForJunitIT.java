/*
 * Runs TestLauncherForJunit in child JVMs, which needs two system properties: test.bundle.name
 * picks the bundle holding the test, and org.apache.ant.junit.runner.class names Ant's
 * JUnitTestRunner. The arguments after the main are the test class and a formatter= entry, in the
 * form that Ant's runner takes.
 */
package com.quadalin.osgi.launcher.junit_support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quadalin.osgi.launcher.Installation;

/**
 * Runs the example test bundle's tests with {@link TestLauncherForJunit} and Ant's JUnit runner.
 */
public class TestLauncherForJunitIT {

    private static final List<String> CLASS_PATH = Arrays.asList("lib/osgi-launcher.jar", "plugins/org.eclipse.osgi.jar");

    private static final String BUNDLE = "-Dtest.bundle.name=example.tests";

    private static final String RUNNER =
            "-Dorg.apache.ant.junit.runner.class=org.apache.tools.ant.taskdefs.optional.junit.JUnitTestRunner";

    private static final String[] MAIN_AND_ARGS = { TestLauncherForJunit.class.getName(), "example.tests.ExampleTest",
            "formatter=org.apache.tools.ant.taskdefs.optional.junit.PlainJUnitResultFormatter" };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void runsTheTestInsideTheBundleThroughAntsRunner() throws Exception {
        Installation installation = new Installation(folder.getRoot(), "host");
        assertEquals(0, installation.start(CLASS_PATH, Arrays.asList(BUNDLE, RUNNER), MAIN_AND_ARGS));
        // These two lines are the text of the plain formatter named in the arguments, showing that
        // the single test passed.
        assertTrue(installation.output.contains("Testsuite: example.tests.ExampleTest"));
        assertTrue(installation.output.contains("Tests run: 1, Failures: 0, Errors: 0"));
    }

    @Test
    public void missingPropertyEndsWithItsMessage() throws Exception {
        Installation installation = new Installation(folder.getRoot(), "host");
        // Each missing property ends the run with 127 and its own message. Each check leaves out
        // one property and supplies the other. Because start replaces output, each assertion reads
        // only the run just before it.
        assertEquals(127, installation.start(CLASS_PATH, Collections.singletonList(BUNDLE), MAIN_AND_ARGS));
        assertTrue(installation.output.contains("Runner class should be defined by system property org.apache.ant.junit.runner.class"));
        assertEquals(127, installation.start(CLASS_PATH, Collections.singletonList(RUNNER), MAIN_AND_ARGS));
        assertTrue(installation.output.contains("Test bundle name should be set via system property \"test.bundle.name\""));
    }
}
