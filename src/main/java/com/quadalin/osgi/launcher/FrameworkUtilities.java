package com.quadalin.osgi.launcher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import javax.annotation.CheckForNull;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * <code>FrameworkUtilities</code> holds misc utility methods to use with System OSGI dat structure.
 * 
 */
public class FrameworkUtilities
{

        /**
         * Sets "osgi.bundles" property - it is read from the configuration directory "config.ini" (prepend part)
         * and from the platform "config.ini" located via the system bundle resource, then merged and set in the
         * "System.setProperty()".
		 * @throws IOException
		 * @throws URISyntaxException
         */
        public static void setOsgiBundlesProperty(FrameworkConfig config) throws IOException, URISyntaxException
        {
			// An unset property or a value that is not a directory only logs a message and
			// leaves osgi.bundles untouched.
			String osgiConfigDir = System.getProperty(FrameworkConfig.PROP_OSGI_CONFIG_LOCATION);
			File osgiConfigDirFile = osgiConfigDir == null ? null : new File(osgiConfigDir);
			if (osgiConfigDirFile == null || !osgiConfigDirFile.isDirectory()) {
				System.out.println("[" + FrameworkUtilities.class.getSimpleName() + "] INFO - Missing or incorrect -D" + FrameworkConfig.PROP_OSGI_CONFIG_LOCATION);
				return;
			}
    		
            // The prepend list goes first, e.g. prepend "a@start" and platform "b,c" give
            // "a@start,b,c". If both are null, osgi.bundles is not changed.
            String osgiBundlesPrepend = readOsgiBundlesPrependFromConfig(osgiConfigDirFile, config);
            String osgiBundles = readOsgiBundlesFromPlatform(config);
            if (osgiBundles != null) {
            	if (osgiBundlesPrepend != null) {
            		System.setProperty(FrameworkConfig.PROP_OSGI_BUNDLES, osgiBundlesPrepend + ',' + osgiBundles);
            	} else {
            		System.setProperty(FrameworkConfig.PROP_OSGI_BUNDLES, osgiBundles);
            	}
        	} else {
        		if (osgiBundlesPrepend != null) {
        			System.setProperty(FrameworkConfig.PROP_OSGI_BUNDLES, osgiBundlesPrepend);
        		}
        	}
        }

		@CheckForNull
		private static String readOsgiBundlesFromPlatform(FrameworkConfig config) throws IOException, URISyntaxException {
			String osgiResource = config.getBundleResourceFileName();
	        // E.g. "/systembundle.properties" gives "!/systembundle.properties", the tail of a jar
	        // URL's path such as "file:/x/plugins/a.jar!/systembundle.properties".
	        String resourceSuffix = FrameworkConfig.OSGI_URL_PREFIX + osgiResource;
			URL osgiUrl = FrameworkUtilities.class.getResource(osgiResource);
			if (!FrameworkConfig.JAR_PROTOCOL.equals(osgiUrl.getProtocol())) {
				return null;
			} else if (!osgiUrl.getPath().endsWith(resourceSuffix)) {
				return null;
			} else {
				// Stripping the suffix leaves the jar's own URL, e.g. "file:/x/plugins/a.jar".
				String osgiJarUrlString = osgiUrl.getPath().substring(0, osgiUrl.getPath().length() - resourceSuffix.length());
				URL osgiJarUrl = new URL(osgiJarUrlString);
				
				if (!FrameworkConfig.FILE_PROTOCOL.equals(osgiJarUrl.getProtocol())) {
					return null;
				} else {
					// Going through URI decodes percent escapes before the File is built.
					File osgiJarFile = new File(new URI(osgiJarUrl.toString()));
					// The configuration dir sits two levels above the jar, e.g. /x/plugins/a.jar
					// gives /x/configuration/config.ini.
					File platformConfigurationDir = new File(osgiJarFile.getParentFile().getParentFile(), config.getConfigDirectoryName());
					File platformConfigIniFile = new File(platformConfigurationDir, config.getConfigFileName());
					
					// A missing or unreadable file yields null rather than an exception.
					if (!platformConfigIniFile.canRead()) {
						return null;
					} else {
						Properties platformConfigIni = new Properties();
						try (InputStream platformConfigIniIn = new BufferedInputStream(new FileInputStream(platformConfigIniFile))) {
							platformConfigIni.load(platformConfigIniIn);
						}
						return platformConfigIni.getProperty(FrameworkConfig.PROP_OSGI_BUNDLES);
					}
				}
			}
		}

		@CheckForNull
		private static String readOsgiBundlesPrependFromConfig(File osgiConfigDirFile, FrameworkConfig config) throws IOException {
            Properties configIni = new Properties();
            File configIniFile = new File(osgiConfigDirFile, config.getConfigFileName());
			if (!configIniFile.canRead()) {
				return null;
			}
			try (InputStream configIniIn = new BufferedInputStream(new FileInputStream(configIniFile))) {
				configIni.load(configIniIn);
			}
            return configIni.getProperty(FrameworkConfig.PROP_OSGI_BUNDLES_PREPEND);
		}

        /**
         * Sets system property only if it is missing.
         * 
         * @param name property name to set
         * @param value property default value to set. Will be used only if system property with the same name is not set.
         */
        public static void setPropertyIfMissing(String name, String value)
        {
            // containsKey tests presence, so an existing empty value is kept.
            if (!System.getProperties().containsKey(name))
                System.setProperty(name, value);
        }

        /**
         * Gets bundle using specified context.
         * 
         * @param bundleContext bundle to fing
         * @param symbolicName symbolic name of the bundle to look for
         * @return searched bundle
         */
        public static Bundle getBundle(BundleContext bundleContext,
                String symbolicName)
        {
            Bundle result = null;
            for (Bundle candidate : bundleContext.getBundles())
            {
                // Keeps the highest version among matching bundles. Returns null when none match.
                if (symbolicName.equals(candidate.getSymbolicName())
                        && (result == null || result.getVersion().compareTo(
                                candidate.getVersion()) < 0))
                    result = candidate;

            }
            return result;
        }

        /**
         * Prints System properties. For debugging.
         */
        public static void printSystemProperties()
        {
            Properties sysProps = System.getProperties();

            for (Map.Entry<Object,Object> propEntry : sysProps.entrySet())
            {
                String propName = (String) propEntry.getKey();
                // Matches "osgi" anywhere in the name. The cast expects String keys.
                if (propName.contains("osgi"))
                    System.err.println("-D" + propName + "="
                            + propEntry.getValue());
            }
        }
}
