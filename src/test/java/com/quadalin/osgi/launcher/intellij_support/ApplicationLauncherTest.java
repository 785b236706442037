/*
 * Tests two static helpers of ApplicationLauncher in process. getClassPathFilePath picks the class
 * path file out of the arguments using two regular expressions. buildClassPath turns that file
 * into URLs and also rewrites java.class.path. Because of that rewrite, the original value is read
 * when the test instance is created and written back after each test.
 */
package com.quadalin.osgi.launcher.intellij_support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests how {@link ApplicationLauncher} finds and reads IntelliJ IDEA's class path file.
 */
public class ApplicationLauncherTest {

    /**
     * TMP needs at least one digit (\d+), while JAR allows none (\d*), so classpath.jar matches
     * JAR but classpath.tmp matches neither.
     */
    private static final String TMP = "classpath\\d+.tmp";
    private static final String JAR = "classpath\\d*.jar";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final String classPath = System.getProperty("java.class.path");

    @After
    public void restoreClassPath() {
        System.setProperty("java.class.path", classPath);
    }

    @Test
    public void classPathFilePathPrefersTheFirstTmpThenTheLastJar() {
        // A matching tmp wins over the jar listed before it, and the first tmp wins over later
        // ones. In the second array, classpath.tmp has no digit, so the last matching jar,
        // classpath2.jar, is chosen.
        assertEquals("/t/classpath1.tmp", ApplicationLauncher.getClassPathFilePath(
                new String[] { "/t/classpath.jar", "/t/classpath1.tmp", "/t/classpath2.tmp" }, TMP, JAR));
        assertEquals("/t/classpath2.jar", ApplicationLauncher.getClassPathFilePath(
                new String[] { "/t/classpath.jar", "/t/classpath.tmp", "/t/classpath2.jar", "Main" }, TMP, JAR));
        // Nothing matches either pattern, so the result is null rather than an exception.
        assertNull(ApplicationLauncher.getClassPathFilePath(new String[] { "Main", "a.jar" }, TMP, JAR));
    }

    @Test
    public void tmpFileGivesOneUrlALineAndRewritesTheClassPath() throws Exception {
        File a = folder.newFile("a.jar");
        File b = folder.newFolder("b");
        File list = folder.newFile("classpath7.tmp");
        // Each line of a tmp file becomes one URL. The expected java.class.path puts a separator
        // after every entry, the last one included.
        Files.writeString(list.toPath(), a.getPath() + "\n" + b.getPath() + "\n");
        List<URL> urls = ApplicationLauncher.buildClassPath(list.getPath());
        assertEquals(Arrays.asList(a.toURI().toURL(), b.toURI().toURL()), urls);
        assertEquals(a.getPath() + File.pathSeparator + b.getPath() + File.pathSeparator,
                System.getProperty("java.class.path"));
    }

    @Test
    public void jarFileGivesTheFileUrisOfItsManifestClassPath() throws Exception {
        File a = folder.newFile("a.jar");
        File b = folder.newFile("b.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The manifest's Class-Path holds space-separated file URIs. The rewritten java.class.path
        // is expected to hold the matching absolute file paths, not the URIs.
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, a.toURI() + " " + b.toURI());
        File jar = new File(folder.getRoot(), "classpath.jar");
        // The jar holds nothing but the manifest; only its Class-Path attribute is read.
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        List<URL> urls = ApplicationLauncher.buildClassPath(jar.getPath());
        assertEquals(Arrays.asList(a.toURI().toURL(), b.toURI().toURL()), urls);
        assertEquals(a.getAbsolutePath() + File.pathSeparator + b.getAbsolutePath() + File.pathSeparator,
                System.getProperty("java.class.path"));
    }
}
