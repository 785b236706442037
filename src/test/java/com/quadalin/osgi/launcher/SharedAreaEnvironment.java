package com.quadalin.osgi.launcher;

import java.io.File;

/**
 * <code>SharedAreaEnvironment</code> is a launch environment whose writable configuration is the shared one.
 */
public class SharedAreaEnvironment implements LaunchEnvironment {

    @Override
    public String getConfigPathForWriting(String relativePath) {
        return new File(relativePath).getAbsolutePath();
    }
}
