package com.quadalin.magicdraw.core;

import java.io.File;

/**
 * Stand-in for the host application's class that <code>RuntimeEnvironmentShim</code> looks up by name. It is
 * its own runtime environment and resolves configuration paths under a per-user folder of its own.
 */
public class Application {

    /**
     * Gives the runtime environment of the running host.
     */
    public static class RuntimeEnvironmentHolder {

        /**
         * Gets the runtime environment.
         *
         * @return the runtime environment.
         */
        public static Application getRuntimeEnvironment() {
            return new Application();
        }
    }

    /**
     * Resolves a relative path against the host's per-user folder.
     *
     * @param relativePath path to resolve.
     * @return absolute path under <code>${user.home}/.host-stand-in</code>.
     */
    public String getConfigPathForWriting(String relativePath) {
        return new File(new File(System.getProperty("user.home"), ".host-stand-in"), relativePath).getAbsolutePath();
    }
}
