/*
 * Starts the Equinox framework for the MagicDraw application through FrameworkLauncher. setup
 * stores the configuration and sets OSGi properties, getRunParameters derives Equinox arguments
 * from that stored configuration, and run hands the command line to EclipseStarter.
 */
package com.quadalin.osgi.launcher.intellij_support;

import com.quadalin.osgi.launcher.FrameworkApplication;
import com.quadalin.osgi.launcher.FrameworkConfig;
import com.quadalin.osgi.launcher.FrameworkLauncher;
import com.quadalin.osgi.launcher.FrameworkUtilities;

import javax.annotation.CheckForNull;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Launcher for the MagicDraw application in the OSGi framework on IntelliJ IDEA.
 */
@SuppressWarnings("unused")
public class MDLauncherForIntelliJ implements FrameworkApplication {
  private FrameworkConfig frameworkConfig;

  public static void main(String[] args) throws Exception {
    new FrameworkLauncher().run(args, new MDLauncherForIntelliJ());
  }

  @Override
  @CheckForNull
  public String[] getRunParameters() {
    // Null until setup has stored a configuration.
    return this.frameworkConfig != null ? createRunParameters(this.frameworkConfig) : null;
  }

  @Override
  public void setup( FrameworkConfig config ) throws Exception {
    this.frameworkConfig = config;

    // Setup OSGi properties used by the FW
    FrameworkUtilities.setOsgiBundlesProperty( config );

    // These are only set when absent, so values given on the command line win.
    FrameworkUtilities.setPropertyIfMissing( "osgi.clean", "true" );
    FrameworkUtilities.setPropertyIfMissing( "osgi.console", "true" );
  }

  @Override
  public Object run(String[] commandLineArgs) throws Exception {
    // ApplicationLauncher forwards its full argument array, whose first element is this class's
    // name. That element is dropped before Equinox sees the rest.
    if (commandLineArgs[0].equals(getClass().getName())) {
      // Creating a copy omitting first argument
      String[] argsWithoutThisClass = new String[commandLineArgs.length - 1];
      System.arraycopy(commandLineArgs, 1, argsWithoutThisClass, 0, argsWithoutThisClass.length);
      return EclipseStarter.run(argsWithoutThisClass);
    }
    return EclipseStarter.run(commandLineArgs);
  }

  private static String[] createRunParameters( FrameworkConfig config ) {
    // The config location system property overrides the configuration's directory name. With a
    // directory of cfg, the arguments hold file:cfg/ and file:cfg/dev.properties.
    String osgiConfigDir = System.getProperty( FrameworkConfig.PROP_OSGI_CONFIG_LOCATION, config.getConfigDirectoryName() );
    return new String[]{
      "-consoleLog",
      "-application",
      "com.quadalin.magicdraw.application",
      "-configuration",
      "file:" + osgiConfigDir + "/",
      "-dev",
      "file:" + osgiConfigDir + "/dev.properties"
    };
  }
}
