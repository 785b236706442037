/*
 * Starts MDLauncherForIntelliJ through ApplicationLauncher against a development configuration
 * folder outside the installation. It reuses the class path file and JVM options from
 * ApplicationLauncherIT and checks the host's arguments, bundle list and configuration area.
 */
package com.quadalin.osgi.launcher.intellij_support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quadalin.osgi.launcher.Installation;

/**
 * Starts {@link MDLauncherForIntelliJ} through {@link ApplicationLauncher} with a development configuration.
 */
public class MDLauncherForIntelliJIT {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startsTheHostWithThePrependedBundlesAndWithoutTheLeadingClassName() throws Exception {
        Installation installation = new Installation(folder.getRoot(), "host");
        File dev = folder.newFolder("dev");
        Files.writeString(new File(dev, "config.ini").toPath(), "osgi.bundles.prepend=example.tests@start\n");
        // The development folder holds a config.ini that prepends one bundle, plus an empty
        // dev.properties.
        Files.createFile(new File(dev, "dev.properties").toPath());
        File classPathFile = ApplicationLauncherIT.classPathFile(installation, "lib/host.jar");
        List<String> options = new ArrayList<>(ApplicationLauncherIT.OPTIONS);
        options.add("-Dcom.quadalin.osgi.config.dir=" + dev);
        assertEquals(0, installation.start(Arrays.asList("lib/osgi-launcher.jar"), options,
                ApplicationLauncher.class.getName(), MDLauncherForIntelliJ.class.getName(), classPathFile.getPath(), "a"));
        // Unlike ProductionFrameworkLauncher, this launcher does not pass on its own class name,
        // so the host's arguments start with the class path file.
        assertTrue(installation.output.contains("Host application arguments: [" + classPathFile + ", a]"));
        // The prepended bundle comes first in osgi.bundles, ahead of the equinox.common entry.
        assertTrue(installation.output.contains("example.tests@start,org.eclipse.equinox.common@2:start,"));
        // The configuration area is the development folder given by the -D option, not the one in
        // the installation.
        assertTrue(installation.output.contains("Configuration area: " + dev.toURI()));
        assertFalse(installation.output.contains("ERROR"));
    }
}
