/*
 * Maps a relative configuration path to a location for writing.
 */
package com.quadalin.osgi.launcher;

public interface LaunchEnvironment {
    public static final String OSGI_CONFIGURATION_DIR = "configuration";
    public String getConfigPathForWriting(String relativePath);
}
