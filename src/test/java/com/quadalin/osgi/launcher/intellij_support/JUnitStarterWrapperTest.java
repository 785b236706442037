/*
 * Calls JUnitStarterWrapper.launch with this test's class loader, so that the recording
 * JUnitStarter in the test classes receives the call. The test then compares what that class kept
 * with the arguments passed in.
 */
package com.quadalin.osgi.launcher.intellij_support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import com.intellij.rt.execution.junit.JUnitStarter;

/**
 * Tests which arguments {@link JUnitStarterWrapper} hands to IntelliJ IDEA's JUnit starter.
 */
public class JUnitStarterWrapperTest {

    private static final String STARTER = "com.intellij.rt.execution.junit.JUnitStarter";

    @After
    public void clearProperty() {
        System.clearProperty("idea.junit.sm_runner");
    }

    @Test
    public void onlyArgumentsAfterTheStarterNameReachItAndTheRunnerFlagBeforeItSetsTheProperty() throws Exception {
        // Arguments before the starter's class name are not passed to it. The
        // -Didea.junit.sm_runner flag among them becomes an empty system property, which the
        // @After method clears. Only the arguments after the name reach the starter.
        JUnitStarterWrapper.launch(new String[] { "-Didea.junit.sm_runner", STARTER, "-ideVersion5", "-junit4", "a.Test" },
                getClass().getClassLoader());
        assertArrayEquals(new String[] { "-ideVersion5", "-junit4", "a.Test" }, JUnitStarter.args);
        assertEquals("", System.getProperty("idea.junit.sm_runner"));
    }
}
