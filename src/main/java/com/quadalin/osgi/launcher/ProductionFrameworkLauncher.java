/*
 * Prepares system properties and then hands off to the base launcher's run. It checks that the
 * installation jar path survives a URL round trip, and it copies entries from config.ini in the
 * shared configuration directory into any system properties that are still unset. It then asks a
 * LaunchEnvironment for the local configuration location. When that location differs from the
 * shared directory, it first removes the shared org.eclipse.osgi subdirectory and then sets both
 * the shared and the local configuration area properties; otherwise it sets only the local one.
 */
package com.quadalin.osgi.launcher;

import com.quadalin.annotation.OpenApiAll;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.Properties;

/**
 * FrameworkLauncher for the production environment.
 *
 */
@OpenApiAll
public class ProductionFrameworkLauncher extends FrameworkLauncher {
    private static final String PROP_CONFIG_AREA = "osgi.configuration.area";
    private static final String PROP_SHARED_CONFIG_AREA = "osgi.sharedConfiguration.area";
    private static final String PROP_LAUNCH_ENVIRONMENT_IMPL = "com.quadalin.osgi.launch.environment.impl";
    private static final String CONFIG_FILE = "config.ini";
    private static final String OSGI_BUNDLE_RESOURCE = "/systembundle.properties";
    private static final String JAR_PROTOCOL = "jar";
    private static final String FILE_PROTOCOL = "file";
    /**
     * The ending of a jar resource URL's file portion when the resource sits at the jar root, e.g.
     * "file:/opt/app/lib/launcher.jar!/systembundle.properties".
     */
    private static final String OSGI_URL_SUFFIX = "!" + OSGI_BUNDLE_RESOURCE;
    private static final int OSGI_URL_SUFFIX_LENGTH = OSGI_URL_SUFFIX.length();
    private static final String ORG_ECLIPSE_OSGI_SUBDIR = "org.eclipse.osgi";
    
    /**
     * Returned by the override of getLaunchParameters, so the base default application passes
     * these to EclipseStarter.startup instead of the base defaults. They carry no -configuration
     * or -dev; configure sets the configuration area through properties instead.
     */
    private static final String[] launchParameters = new String[]{
        "-clean",
        "-consoleLog",
        "-application", "com.quadalin.magicdraw.application"};

    /**
     * The entry point goes through the overridden run, so configure always runs before the
     * framework starts.
     */
    public static void main(String[] args) throws Exception
    {
        new ProductionFrameworkLauncher().run(args);
    }

    @Override
    public void run(String[] args) throws Exception
    {
        // configure sets the configuration area properties before super.run starts the framework,
        // and it may end the JVM first if checkOsgiPath rejects the installation path.
        configure();
        super.run(args);
    }

    /**
     * The order matters: loadSharedConfiguration runs before getLocalConfigurationLocation, so a
     * launch environment class named only in the shared config.ini is already a system property
     * when getLaunchEnvironment reads it.
     */
    private void configure()
    {
        // 1. check installation path for invalid symbols
        checkOsgiPath();
        // 2. read shared config.ini into missing system properties
        loadSharedConfiguration();
        
        String localConfigurationLocation = getLocalConfigurationLocation();
        
        // 3. configure MD locations/synchronization
        // if localConfigurationLocation is not the shared one, use shared dir for osgi.sharedConfiguration.area and
        //   set osgi.configuration.area to localConfigurationLocation
        if (isLocalConfigLocationDistinctFromSharedLocation(localConfigurationLocation)) {
            // Deletion happens only on this branch, where the framework gets a separate local area
            // and the shared directory serves as the shared area.
            tryCleanSharedConfigLocation();
            // With the default path this becomes "file:configuration/", the same URL form the base
            // default parameters use.
            System.setProperty(PROP_SHARED_CONFIG_AREA, "file:" + OSGI_CONFIG_PATH + "/");
            System.setProperty(PROP_CONFIG_AREA, localConfigurationLocation);
        } else {
            System.setProperty(PROP_CONFIG_AREA, localConfigurationLocation);
        }
    }
    
    /**
     * Strips the system bundle resource URL down to the jar's file URI and turns it into a File.
     * It then round-trips that File through File.toURL, which does not escape characters, and then
     * through toURI, toURL and getFile. A folder name containing '#' is reparsed as the start of a
     * fragment and dropped, so the two Files differ and the launcher exits. Any exception along
     * the round trip skips the check instead.
     */
    private void checkOsgiPath()
    {
        // A missing resource, or one loaded from a plain directory with the file protocol, means
        // there is no jar path to check.
        URL systemBundleUrl = ProductionFrameworkLauncher.class.getResource(OSGI_BUNDLE_RESOURCE);
        
        // if OSGI_BUNDLE_RESOURCE is not in jar, skip this check
        if (systemBundleUrl == null || !JAR_PROTOCOL.equals(systemBundleUrl.getProtocol())) {
            return ;
        }
        
        // check troublesome symbols like # and ? that can not be used in URI
        String systemBundleFilePortion = systemBundleUrl.getFile();
        if (!systemBundleFilePortion.endsWith(OSGI_URL_SUFFIX)) {
            return ;
        }
        
        URI osgiUri;
        try {
            // Removing the suffix turns "file:/opt/app/lib/launcher.jar!/systembundle.properties"
            // into "file:/opt/app/lib/launcher.jar".
            osgiUri = new URI(systemBundleFilePortion.substring(0, systemBundleFilePortion.length() - OSGI_URL_SUFFIX_LENGTH));
        } catch (URISyntaxException e) {
            // skip as it is a somewhat exotic setup
            return ;
        }
        // skip if not a file
        if (!FILE_PROTOCOL.equals(osgiUri.getScheme())) {
            return ;
        }
        // skip if has any authority for file (should not be)
        if (osgiUri.getAuthority() != null) {
            // new File(URI) throws IllegalArgumentException for a URI with an authority, so this
            // return guards the File constructions below.
            return ;
        }
        
        File transformedOsgiFile;
        try {
            URI transformedOsgiUri = new File(osgiUri).toURL().toURI();
            transformedOsgiFile = new File(transformedOsgiUri.toURL().getFile());
        } catch (MalformedURLException | URISyntaxException e) {
            // somewhat exotic
            return ;
        }
        // Equal Files mean the path survived the unescaped round trip unchanged.
        if (transformedOsgiFile.equals(new File(osgiUri))) {
            // same for both URIs
            return ;
        }
        
        // decode problems - better report them and finish application
        ErrorReporter.getInstance().error("Invalid path to MagicDraw installation." +
                "\nSome of path folders contain illegal characters such as # or ?." +
                "\nCan not start application.");
        // This exit code comes after the error has been printed to stderr and, in GUI mode, shown
        // in a dialog, and before any framework is started.
        System.exit(126);
    }
    
    /**
     * A missing or unreadable config.ini throws IOException, which is swallowed, leaving the set
     * empty so nothing is copied. Keys already present, such as -D options, keep their values.
     */
    private void loadSharedConfiguration()
    {
        Properties sharedProperties = new Properties();
        try (InputStream in = new BufferedInputStream(new FileInputStream(new File(OSGI_CONFIG_PATH, CONFIG_FILE)))) {
            sharedProperties.load(in);
        } catch (IOException e) {
        }
        for (Map.Entry<Object, Object> entry : sharedProperties.entrySet()) {
            String key = (String) entry.getKey();
            if (System.getProperty(key) != null) {
                continue;
            }
            System.setProperty(key, (String) entry.getValue());
        }
    }
    
    private String getLocalConfigurationLocation()
    {
        // Resolves "configuration" through the chosen environment, which yields the shim's
        // home-directory fallback when nothing else is available.
        return getLaunchEnvironment().getConfigPathForWriting(LaunchEnvironment.OSGI_CONFIGURATION_DIR);
    }
    
    private LaunchEnvironment getLaunchEnvironment() {
        String launchEnvironmentImplClassName = System.getProperty(PROP_LAUNCH_ENVIRONMENT_IMPL);
        if (launchEnvironmentImplClassName != null) {
            try {
                // The unchecked cast is enforced on return below, so a class not implementing
                // LaunchEnvironment raises ClassCastException. The class needs an accessible
                // no-arg constructor. Any listed failure falls back to the shim.
                Class<LaunchEnvironment> launchEnvironmentImpl = (Class<LaunchEnvironment>)Class.forName(launchEnvironmentImplClassName);
                return launchEnvironmentImpl.newInstance();
            } catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                System.err.println("Failed to load launch environment class " + launchEnvironmentImplClassName);
                e.printStackTrace();
            }
        }
        // This return is also the path taken when the property is unset.
        return RuntimeEnvironmentShim.getInstance();
    }

    /**
     * Canonical forms let a relative path and an absolute path to the same folder compare equal,
     * e.g. "configuration" against its absolute form in the working directory.
     */
    private boolean isLocalConfigLocationDistinctFromSharedLocation(String localConfigurationLocation)
    {
        try {
            return !(new File(localConfigurationLocation).getCanonicalFile()
                    .equals(new File(OSGI_CONFIG_PATH).getCanonicalFile()));
        } catch (IOException e) {
            // consider that these paths are not the same if any of them is broken
            return true;
        }
    }
    
    private void tryCleanSharedConfigLocation()
    {
        // just removes org.eclipse.osgi directory
        Path orgEclipseOsgiPath = Paths.get(OSGI_CONFIG_PATH, ORG_ECLIPSE_OSGI_SUBDIR);
        // isWritable reports false for a missing path, so a shared area without that subdirectory
        // is left as it is.
        if (!Files.isWritable(orgEclipseOsgiPath)) {
            return ;
        }
        deleteRecursively(orgEclipseOsgiPath);
    }
    
    /**
     * Files are deleted as they are visited, and each directory is deleted after its contents. The
     * first IOException stops the walk quietly, leaving whatever has not yet been deleted in
     * place.
     */
    private static void deleteRecursively(Path start) {
        try {
            Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException e)
                        throws IOException {
                    if (e == null) {
                        Files.delete(dir);
                        return FileVisitResult.CONTINUE;
                    } else {
                        // A directory whose listing failed is rethrown rather than deleted, which
                        // ends the walk.
                        throw e;
                    }
                }
            });
        } catch (IOException unexpected) {
            // deletion failures are ignored
        }
    }
    
    @Override
    protected String[] getLaunchParameters() {
        return launchParameters;
    }
}
