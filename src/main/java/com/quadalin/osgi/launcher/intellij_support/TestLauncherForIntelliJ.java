/*
 * Runs IntelliJ JUnit tests inside an Equinox framework. setup stores the configuration and sets
 * OSGi, logging and esi properties, and getRunParameters gives the Equinox arguments. run finds
 * the bundle named by test.bundle.name in the running framework and hands the command line to
 * JUnitStarterWrapper with that bundle's class loader. Unlike MDLauncherForIntelliJ, it passes no
 * -application argument and adds the MagicDraw fragment as a framework extension.
 */
package com.quadalin.osgi.launcher.intellij_support;

import com.quadalin.osgi.launcher.FrameworkApplication;
import com.quadalin.osgi.launcher.FrameworkConfig;
import com.quadalin.osgi.launcher.FrameworkLauncher;
import com.quadalin.osgi.launcher.FrameworkUtilities;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Launcher for bundle tests on IntelliJ IDEA
 * Launcher for tests which uses MagicDraw bundle as a fragment.
 */
@SuppressWarnings("unused")
public class TestLauncherForIntelliJ implements FrameworkApplication {
  private static final String TEST_BUNDLE_NAME_PROPERTY = "test.bundle.name";
  private static final String MAGICDRAW_BUNDLE_FRAGMENT = "com.quadalin.magicdraw.osgi.fragment";
  private static final String DEFAULT_ESI_SYSTEM_CONFIG = "data/application.conf";
  private static final String DEFAULT_LOGBACK_CONFIGURATION_FILE = "data/logback.xml";
  private static final String ESI_SYSTEM_CONFIG = "esi.system.config";
  private static final String LOGBACK_CONFIGURATION_FILE = "logback.configurationFile";
  private FrameworkConfig frameworkConfig;

    public static void main(String[] args) throws Exception {
        new FrameworkLauncher().run(args, new TestLauncherForIntelliJ());
    }

    @Override
    public String[] getRunParameters() {
        // Null until setup has stored a configuration.
        return this.frameworkConfig != null ? createRunParameters( this.frameworkConfig ) : null;
    }

    @Override
    public void setup(FrameworkConfig config) throws Exception {
        this.frameworkConfig = config;
        // Boot delegation is forced on unconditionally, while the settings below are only filled
        // in when absent.
        System.setProperty( "osgi.compatibility.bootdelegation", "true" );
        FrameworkUtilities.setPropertyIfMissing( "osgi.framework.extensions", MAGICDRAW_BUNDLE_FRAGMENT );
        FrameworkUtilities.setPropertyIfMissing( "osgi.checkConfiguration", "true" );
        FrameworkUtilities.setPropertyIfMissing( "osgi.clean", "true" );
        FrameworkUtilities.setPropertyIfMissing( "osgi.console", "true" );
        FrameworkUtilities.setPropertyIfMissing( ESI_SYSTEM_CONFIG, DEFAULT_ESI_SYSTEM_CONFIG );
        FrameworkUtilities.setPropertyIfMissing( LOGBACK_CONFIGURATION_FILE, DEFAULT_LOGBACK_CONFIGURATION_FILE );
        // Setup OSGi properties used by the FW
        FrameworkUtilities.setOsgiBundlesProperty( config );
    }

    @Override
    public Object run(String[] commandLineArgs) throws Exception {
        // test.bundle.name is required, and run fails before touching the framework when it is
        // unset.
        String bundleName = System.getProperty(TEST_BUNDLE_NAME_PROPERTY);
        if (bundleName == null) {
            throw new RuntimeException("Test bundle name should be set via system property \"" +
                    TEST_BUNDLE_NAME_PROPERTY + "\"");
        }
        // The bundle is looked up through the system bundle context, so EclipseStarter must
        // already have started the framework.
        Bundle testBundle = FrameworkUtilities.getBundle(EclipseStarter.getSystemBundleContext(), bundleName);
        if (testBundle == null) {
            throw new RuntimeException("The bundle \"" + bundleName + "\" not found");
        }
        // The bundle's wiring gives its class loader, so JUnitStarter and the test classes resolve
        // with the bundle's imports. The test outcome is not reflected in the returned 0.
        ClassLoader testBundleClassLoader = testBundle.adapt(BundleWiring.class).getClassLoader();
        JUnitStarterWrapper.launch( commandLineArgs, testBundleClassLoader );
        return 0;
    }

  private static String[] createRunParameters( FrameworkConfig config ) {
    // This uses the same location rule as MDLauncherForIntelliJ: a directory of cfg gives
    // file:cfg/ and file:cfg/dev.properties.
    String osgiConfigDir = System.getProperty( FrameworkConfig.PROP_OSGI_CONFIG_LOCATION, config.getConfigDirectoryName() );
    return new String[] {
            "-consoleLog",
            "-configuration", "file:" + osgiConfigDir + "/", "-dev", "file:" + osgiConfigDir + "/dev.properties",
    };
  }
}
