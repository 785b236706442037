/*
 * Starts an OSGi framework through FrameworkLauncher, then invokes a JUnit runner class loaded
 * from a named test bundle. The launcher is given this instance. setup stores the config and sets
 * system properties, and getRunParameters turns the stored config into framework arguments. run
 * finds the bundle and the runner class from system properties and calls the runner's static main
 * with the arguments passed to run.
 */
package com.quadalin.osgi.launcher.junit_support;

import com.quadalin.osgi.launcher.FrameworkApplication;
import com.quadalin.osgi.launcher.FrameworkConfig;
import com.quadalin.osgi.launcher.FrameworkLauncher;
import com.quadalin.osgi.launcher.FrameworkUtilities;

import java.lang.reflect.Method;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;

public class TestLauncherForJunit implements FrameworkApplication {
  private static final String DEFAULT_MD_CLASS_PATH = "$java.class.path";
  private static final String DEFAULT_ESI_SYSTEM_CONFIG = "data/application.conf";
  private static final String DEFAULT_LOGBACK_CONFIGURATION_FILE = "data/logback.xml";

  private static final String TEST_BUNDLE_NAME_PROPERTY = "test.bundle.name";
  private static final String JUNIT_RUNNER_CLASS = "org.apache.ant.junit.runner.class";

  private static final String MD_CLASS_PATH = "md.class.path";
  private static final String ESI_SYSTEM_CONFIG = "esi.system.config";
  private static final String LOGBACK_CONFIGURATION_FILE = "logback.configurationFile";

  private static final String MAGICDRAW_BUNDLE_FRAGMENT = "com.quadalin.magicdraw.osgi.fragment";

  private FrameworkConfig frameworkConfig;

  /**
   * Usage:<BR>
   * 
   * <PRE>
   *   java -Dtest.bundle.name=YOUR_BUNDLE_NAME -Dorg.apache.ant.junit.runner.class=CLASS_FOR_JUNIT_RUNNER ... [ARG [ARG ...]]
   *  </PRE>
   */
  public static void main(final String[] args) throws Exception {
    new FrameworkLauncher().run(args, new TestLauncherForJunit());
  }

  @Override
  public String[] getRunParameters() {
    // Returns null until setup has stored a config.
    return frameworkConfig != null ? createRunParameters(frameworkConfig) : null;
  }

  @Override
  public void setup(final FrameworkConfig config) throws Exception {
    this.frameworkConfig = config;

    // Set unconditionally, so it overrides any value given on the command line, unlike the
    // defaults below.
    System.setProperty("osgi.compatibility.bootdelegation", "true");

    // Default framework and application properties, unless already given
    FrameworkUtilities.setPropertyIfMissing("osgi.framework.extensions", MAGICDRAW_BUNDLE_FRAGMENT);
    FrameworkUtilities.setPropertyIfMissing("osgi.checkConfiguration", "true");
    FrameworkUtilities.setPropertyIfMissing("osgi.clean", "true");
    FrameworkUtilities.setPropertyIfMissing("osgi.console", "true");
    FrameworkUtilities.setPropertyIfMissing(MD_CLASS_PATH, DEFAULT_MD_CLASS_PATH);
    FrameworkUtilities.setPropertyIfMissing(ESI_SYSTEM_CONFIG, DEFAULT_ESI_SYSTEM_CONFIG);
    FrameworkUtilities.setPropertyIfMissing(LOGBACK_CONFIGURATION_FILE, DEFAULT_LOGBACK_CONFIGURATION_FILE);
  }

  @Override
  public Object run(String[] args) throws Exception {
    // Run Junit
    String bundleName = System.getProperty(TEST_BUNDLE_NAME_PROPERTY);
    if (bundleName == null) {
      throw new RuntimeException("Test bundle name should be set via system property \"" + TEST_BUNDLE_NAME_PROPERTY + '"');
    }

    // Looks the bundle up by name through the system bundle context; null means no matching bundle
    // was found.
    Bundle testBundle = FrameworkUtilities.getBundle(EclipseStarter.getSystemBundleContext(), bundleName);

    if (testBundle == null) {
      throw new RuntimeException("The bundle \"" + bundleName + "\" not found");
    }

    final String runnerClassName = System.getProperty(JUNIT_RUNNER_CLASS);
    if (runnerClassName == null) {
      throw new RuntimeException("Runner class should be defined by system property " + JUNIT_RUNNER_CLASS);
    }
    // Loading through the test bundle resolves the runner in that bundle's class space, so it can
    // see the bundle's test classes.
    Class<?> runnerClass = testBundle.loadClass(runnerClassName);
    Method runnerMainMethod = runnerClass.getMethod("main", String[].class);

    // The array is wrapped so it is passed as main's single String[] argument rather than spread
    // as varargs; an exception thrown by main surfaces wrapped in InvocationTargetException.
    runnerMainMethod.invoke(null, new Object[] { args });
    // The result is 0 whenever main returns normally, whatever the tests reported.
    return 0;
  }

  private static String[] createRunParameters(final FrameworkConfig config) {
    // If PROP_OSGI_CONFIG_LOCATION is unset and the config directory is "cfg", the result is
    // {"-consoleLog", "-configuration", "file:cfg/"}.
    final String osgiConfigDir = System.getProperty(FrameworkConfig.PROP_OSGI_CONFIG_LOCATION, config.getConfigDirectoryName());
    return new String[] { "-consoleLog", "-configuration", "file:" + osgiConfigDir + "/" };
  }
}
