package com.quadalin.osgi.launcher;

import java.io.File;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * <code>FrameworkLauncher</code> is used to launch OSGI environment using provided framework configuration
 * (default system bundle resource, system config and property file in "configuration" directory) and
 * run recipe (default launches default eclipse application).
 * 
 */
public class FrameworkLauncher
{
    private static final String OSGI_BUNDLE_RESOURCE = "/systembundle.properties";

    private static final String OSGI_CONFIGURATION_DIR = "configuration";

    private static final String OSGI_CONFIG_FILE = "config.ini";

	/**
	 * Read once at class load and shared by the launch parameters and the directory check, so
	 * setting the property later has no effect. A relative value resolves against the working
	 * directory.
	 */
	public static final String OSGI_CONFIG_PATH = System.getProperty(FrameworkConfig.PROP_OSGI_CONFIG_LOCATION, OSGI_CONFIGURATION_DIR);
	
	/**
	 * With the property unset, -configuration becomes "file:configuration/" and -dev becomes
	 * "file:configuration/dev.properties".
	 */
	private static final String[] DEFAULT_LAUNCH_PARAMETERS = new String[] { "-consoleLog", "-clean", "-application",
	            "com.quadalin.magicdraw.application", "-configuration", "file:" + OSGI_CONFIG_PATH + "/", "-dev",
	            "file:" + OSGI_CONFIG_PATH + "/dev.properties" };


    /**
     * Main method used to start framework.
     *
     * @param args command line arguments.
     * @throws Exception in case of a launch error
     */
    public static void main(String[] args) throws Exception
    {
        new FrameworkLauncher().run(args);
    }

    /**
     * Default run with default system bundle resource.
     * 
     * @throws Exception in case of a launch error
     */
    public void run(String[] args) throws Exception
    {
        run(args, new DefaultApplication());
    }

    /**
     * Runs framework to launch program using OSGI framework.
     *
     * @param args command line arguments.
     * @param application application launch recipe that will be used after checking jar system bundle.
     * @throws Exception in case of a launch error
     */
    public void run(String[] args, FrameworkApplication application) throws Exception
    {
        // 1. configure OSGI "the eclipse way" 
        setupFramework();

        // 2. validate
        if (!isDirectory(OSGI_CONFIG_PATH)) {
            System.err.println("Missing or incorrect -Dcom.quadalin.osgi.config.dir");
            System.exit(-1);
            return;
        }
        
        // 3. start framework using eclipse launching
        Throwable e = runFrameworkApplication(args, application ); 

        // 4. clean startup: if failed with CoreException try cleaning osgi
        if( e != null && "org.eclipse.core.runtime.CoreException".equals( e.getClass().getName() ))
        {
            // Matches the exact class name, so subclasses of CoreException do not trigger the
            // retry. There is only one retry; a second failure of any kind goes to step 5.
            System.out.println( "NOTICE: Failed to launch OSGI framework. Trying to enable clean startup..." );
            // Must be set before the retry so the restarted framework sees it; setup() is called
            // again on the same application object.
            System.setProperty( "osgi.clean", "true" );
            e = runFrameworkApplication(args, application ); // retry launching
        }

        // 5. handle termination
        if( e != null )
        {
            // Any failure that survives the retry ends the JVM with code 127.
            e.printStackTrace();
            System.exit( 127 );
        }
    }

    /**
     * Sets various framework settings.
     */
    private void setupFramework() {
        // This is always overwritten, while the three below only supply defaults for values not
        // given with -D.
        System.setProperty("osgi.compatibility.bootdelegation", "true");

        FrameworkUtilities.setPropertyIfMissing(FrameworkConfig.PROP_OSGI_BUNDLEFILE_LIMIT, "500");
        FrameworkUtilities.setPropertyIfMissing("osgi.framework.extensions",
                "com.quadalin.magicdraw.osgi.fragment");
        FrameworkUtilities.setPropertyIfMissing("osgi.checkConfiguration", "true");
    }
    
	private boolean isDirectory(String pathToOsgiConfig) {
		File osgiConfigDirFile = new File(pathToOsgiConfig);
		// A relative path resolves against user.dir. A missing path also yields false.
		osgiConfigDirFile = !osgiConfigDirFile.isAbsolute() ? osgiConfigDirFile.getAbsoluteFile() : osgiConfigDirFile;
		return osgiConfigDirFile.isDirectory();
	}

    private Throwable runFrameworkApplication(String[] args, FrameworkApplication application) throws Exception
    {
        // 0. configure
        application.setup(new DefaultConfig());

        // 1. start adapting eclipse, that will launch OSGI framework and start eclipse application
        BundleContext systembundlecontext = EclipseStarter.startup(
                application.getRunParameters(), null );
        // Kept so the finally block can stop the framework however run() ends.
        Framework framework = systembundlecontext.getBundle()
                .adapt(Framework.class);
        
        // 2. start platform launch recipe
        Object result;
        // Only run() is guarded. Exceptions from setup() or startup() propagate to the caller and
        // are never retried.
        try
        {
            result = application.run(args);
        } catch( Throwable t )
        {
            // Returned rather than thrown, so the caller can decide on the clean-start retry.
            return t;
        } finally
        {
            // Runs on both success and failure, so a retry starts only after the previous
            // framework has fully stopped. waitForStop(0) blocks with no timeout.
            framework.stop();
            framework.waitForStop( 0/* unlimited timeout */ );
            EclipseStarter.shutdown();
        }

        // Int result of eclipse application means exit code
        if( result instanceof Integer )
        {
            // An Integer result becomes the JVM exit code after shutdown. Any other result,
            // including null, returns normally.
            System.exit((Integer)result);
        }
        return null;
    }

    /**
     * Gets parameters used to launch the OSGI platform.
     * 
     * @return platform launch parameters.
     */
    protected String[] getLaunchParameters()
    {
        // DefaultApplication reads parameters through this method, so subclasses can replace them.
        return DEFAULT_LAUNCH_PARAMETERS;
    }

    /**
     * <code>DefaultApplication</code> is used by default to start eclipse default application.
     * 
     */
    private class DefaultApplication implements FrameworkApplication
    {

        @Override
        public String[] getRunParameters()
        {
            return getLaunchParameters();
        }

        @Override
        public void setup(FrameworkConfig config)
        {
            // no setup by default
        }

        @Override
        public Object run(String[] args) throws Exception
        {
            return EclipseStarter.run(args);
        }
    }

    /**
     * <code>DefaultConfig</code> used to define default system data structure configuration.
     * 
     */
    private class DefaultConfig implements FrameworkConfig
    {

        @Override
        public String getConfigDirectoryName()
        {
            return OSGI_CONFIGURATION_DIR;
        }

        @Override
        public String getConfigFileName()
        {
            return OSGI_CONFIG_FILE;
        }

        @Override
        public String getBundleResourceFileName()
        {
            return OSGI_BUNDLE_RESOURCE;
        }

    }

}
