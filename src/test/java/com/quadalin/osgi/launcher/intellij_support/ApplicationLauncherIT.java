/*
 * Runs ApplicationLauncher as the child JVM's main with only the launcher jar on its class path.
 * It reads a class path file in IntelliJ IDEA's format and starts the named main class with the
 * classes listed there. classPathFile writes that file, and MDLauncherForIntelliJIT reuses both it
 * and OPTIONS.
 */
package com.quadalin.osgi.launcher.intellij_support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quadalin.osgi.launcher.Installation;
import com.quadalin.osgi.launcher.ProductionFrameworkLauncher;

/**
 * Starts mains through {@link ApplicationLauncher} in a copy of the assembled installation.
 */
public class ApplicationLauncherIT {

    /**
     * <code>OPTIONS</code> lets Equinox add the framework extension to the launcher's URLClassLoader.
     */
    static final List<String> OPTIONS = Arrays.asList("--add-opens", "java.base/java.net=ALL-UNNAMED");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes an IntelliJ IDEA class path file listing the launcher, Equinox and the given host jar.
     */
    static File classPathFile(Installation installation, String hostJar) throws Exception {
        // The file sits beside the installation, one absolute path per line, and its name matches
        // the classpath\d+.tmp form that ApplicationLauncherTest uses.
        File file = new File(installation.root.getParentFile(), "classpath1.tmp");
        Files.write(file.toPath(), Arrays.asList(installation.path("lib/osgi-launcher.jar"),
                installation.path("plugins/org.eclipse.osgi.jar"), installation.path(hostJar)));
        return file;
    }

    @Test
    public void startsTheClassWithTheClassPathFileLessTheDroppedEntries() throws Exception {
        Installation installation = new Installation(folder.getRoot(), "host");
        // The host jar is listed only under an org.scala- name. The "Failed to load Application
        // class" line asserted below shows that ApplicationLauncher dropped that entry from the
        // class path.
        Files.copy(new File(installation.root, "lib/host.jar").toPath(), new File(installation.root, "lib/org.scala-host.jar").toPath());
        File classPathFile = classPathFile(installation, "lib/org.scala-host.jar");
        String main = ProductionFrameworkLauncher.class.getName();
        assertEquals(0, installation.start(Arrays.asList("lib/osgi-launcher.jar"), OPTIONS,
                ApplicationLauncher.class.getName(), main, classPathFile.getPath(), "a"));
        // ProductionFrameworkLauncher passes on all of ApplicationLauncher's arguments, the main
        // class name and the class path file included.
        assertTrue(installation.output.contains("Host application arguments: [" + main + ", " + classPathFile + ", a]"));
        assertTrue(installation.output.contains("Failed to load Application class"));
    }

    @Test
    public void missingClassPathFileExitsWith255() throws Exception {
        Installation installation = new Installation(folder.getRoot(), "host");
        // No class path file is named at all, so the launch must end with 255 before any main
        // runs.
        assertEquals(255, installation.start(Arrays.asList("lib/osgi-launcher.jar"), OPTIONS,
                ApplicationLauncher.class.getName(), ProductionFrameworkLauncher.class.getName()));
        assertTrue(installation.output.contains("IntelliJ IDEA generated class path file not found"));
    }
}
