/*
 * Exercises the system-property helpers of FrameworkUtilities inside the test JVM itself. The
 * anonymous FrameworkConfig fixes the folder and file names that the helpers look up. The @After
 * method clears every property these tests set, because system properties outlive a test and would
 * otherwise change the outcome of the next one.
 */
package com.quadalin.osgi.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests {@link FrameworkUtilities} rules that need no running framework.
 */
public class FrameworkUtilitiesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Names the folder and file that the tests create themselves: configuration and config.ini.
     */
    private final FrameworkConfig config = new FrameworkConfig() {
        public String getConfigDirectoryName() {
            return "configuration";
        }

        public String getConfigFileName() {
            return "config.ini";
        }

        public String getBundleResourceFileName() {
            return "/systembundle.properties";
        }
    };

    @After
    public void clearProperties() {
        System.clearProperty("test.present");
        System.clearProperty("test.missing");
        System.clearProperty(FrameworkConfig.PROP_OSGI_CONFIG_LOCATION);
        System.clearProperty(FrameworkConfig.PROP_OSGI_BUNDLES);
    }

    @Test
    public void setPropertyIfMissingKeepsAPresentValueEvenAnEmptyOne() {
        // An empty value still counts as present, so the default must leave it alone; only the
        // unset property receives "default".
        System.setProperty("test.present", "");
        FrameworkUtilities.setPropertyIfMissing("test.present", "default");
        FrameworkUtilities.setPropertyIfMissing("test.missing", "default");
        assertEquals("", System.getProperty("test.present"));
        assertEquals("default", System.getProperty("test.missing"));
    }

    @Test
    public void osgiBundlesTakesThePrependListOfTheConfigurationFolder() throws Exception {
        File configDir = folder.newFolder("configuration");
        // The prepend list is copied into osgi.bundles unchanged, start markers included:
        // "a@start,b".
        Files.writeString(new File(configDir, "config.ini").toPath(), "osgi.bundles.prepend=a@start,b\n");
        System.setProperty(FrameworkConfig.PROP_OSGI_CONFIG_LOCATION, configDir.getPath());
        FrameworkUtilities.setOsgiBundlesProperty(config);
        assertEquals("a@start,b", System.getProperty(FrameworkConfig.PROP_OSGI_BUNDLES));
    }

    @Test
    public void osgiBundlesIsUntouchedWhenTheConfigurationFolderIsMissing() throws Exception {
        // The config location points at a folder that does not exist. This is reported at INFO on
        // stdout, which is captured and restored in finally, and osgi.bundles must stay unset.
        System.setProperty(FrameworkConfig.PROP_OSGI_CONFIG_LOCATION, new File(folder.getRoot(), "none").getPath());
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            FrameworkUtilities.setOsgiBundlesProperty(config);
        } finally {
            System.setOut(out);
        }
        assertTrue(captured.toString().contains("INFO - Missing or incorrect -D" + FrameworkConfig.PROP_OSGI_CONFIG_LOCATION));
        assertNull(System.getProperty(FrameworkConfig.PROP_OSGI_BUNDLES));
    }
}
