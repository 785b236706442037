package com.quadalin.osgi.launcher;

/**
 * <code>FrameworkConfig</code> interface is used to configure update data structure.
 * 
 */
public interface FrameworkConfig {

    /**
     * <code>JAR_PROTOCOL</code> JAR file protocol.
     */
    String JAR_PROTOCOL = "jar";

    /**
     * <code>FILE_PROTOCOL</code> FILE file protocol.
     */
    String FILE_PROTOCOL = "file";

    /**
     * <code>OSGI_URL_PREFIX</code> used to get bundle dir path.
     */
    String OSGI_URL_PREFIX = "!";

    /**
     * <code>PROP_OSGI_BUNDLES</code> OSGI property name for bundle list.
     */
    String PROP_OSGI_BUNDLES = "osgi.bundles";

    /**
     * <code>PROP_OSGI_BUNDLES_PREPEND</code> OSGI property name for bundle list prepend.
     */
    String PROP_OSGI_BUNDLES_PREPEND = "osgi.bundles.prepend";

    /**
     * <code>PROP_OSGI_BUNDLEFILE_LIMIT</code> OSGI bundle file limit
     */
    String PROP_OSGI_BUNDLEFILE_LIMIT = "osgi.bundlefile.limit";
    
    /**
     * <code>PROP_OSGI_CONFIG_LOCATION</code> OSGI config dir location
     */
    String PROP_OSGI_CONFIG_LOCATION = "com.quadalin.osgi.config.dir";

    /**
     * Gets configuration directory full name. Configuration directory holds current installation OSGI files as well as
     * user configuration files.
     * 
     * @return configuration directory full name.
     */
    String getConfigDirectoryName();

    /**
     * Gets data structure configuration file name.
     * 
     * @return data structure configuration file name.
     */
    String getConfigFileName();

    /**
     * Gets name of the resource used to determine whether application is running from file or jar.
     * 
     * @return name of the resource.
     */
    String getBundleResourceFileName();
}
