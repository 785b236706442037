/*
 * Implements LaunchEnvironment by reflection. The static initializer looks up
 * getRuntimeEnvironment on a holder class loaded by name, and each new instance invokes it to
 * obtain an environment object and that object's getConfigPathForWriting(String). Calls delegate
 * to that object when both were found; otherwise, or when the call fails, they return an absolute
 * path under a fixed dot-folder in user.home.
 */
package com.quadalin.osgi.launcher;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RuntimeEnvironmentShim implements LaunchEnvironment {
    private static final Method getRuntimeEnvironmentMethod;
    private static final RuntimeEnvironmentShim instance;
    private final Object mdRuntimeEnvironment;
    private final Method getConfigPathForWritingMethod;
    
    static {
        // If the lookup fails, this stays null, the error is printed, and every instance falls
        // back.
        Method localGetRuntimeEnvironmentMethod = null;
        try {
            Class<?> applicationClazz = Class.forName("com.quadalin.magicdraw.core.Application$RuntimeEnvironmentHolder");
            localGetRuntimeEnvironmentMethod = applicationClazz.getMethod("getRuntimeEnvironment");
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
            System.err.println("Failed to load Application class");
            e.printStackTrace();
        }
        getRuntimeEnvironmentMethod = localGetRuntimeEnvironmentMethod;
        
        // This must come after the assignment above, because the constructor reads
        // getRuntimeEnvironmentMethod.
        instance = new RuntimeEnvironmentShim();
    }
    
    
    public RuntimeEnvironmentShim() {
        Object localEnvironment = null;
        Method localGetConfigPathForWritingMethod = null;
        if (getRuntimeEnvironmentMethod != null) {
            try {
                localEnvironment = getRuntimeEnvironmentMethod.invoke(null);
                localGetConfigPathForWritingMethod = localEnvironment.getClass().getMethod("getConfigPathForWriting", String.class);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
                    | NoSuchMethodException | SecurityException e) {
                System.err.println("Failed to access getConfigPathForWriting() method");
                e.printStackTrace();
            }
        }
        // The two fields are set together or are both null, so getConfigPathForWriting tests only
        // one of them.
        if (localEnvironment == null || localGetConfigPathForWritingMethod == null) {
            mdRuntimeEnvironment = null;
            getConfigPathForWritingMethod = null;
        } else {
            mdRuntimeEnvironment = localEnvironment;
            getConfigPathForWritingMethod = localGetConfigPathForWritingMethod;
        }
    }

    public static RuntimeEnvironmentShim getInstance() {
        return instance;
    }
    
    @Override
    public String getConfigPathForWriting(String relativePath)
    {
        if (mdRuntimeEnvironment != null) {
            try {
                return (String)getConfigPathForWritingMethod.invoke(mdRuntimeEnvironment, relativePath);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                System.err.println("Fallbacking to ${user.home}/.magicdraw/" + relativePath);
                e.printStackTrace();
            }
        }
        
        // For relativePath "configuration", this returns that folder inside the fixed dot-folder
        // of user.home, made absolute.
        return (new File(System.getProperty("user.home"), new File(".magicdraw", relativePath).getPath())).getAbsolutePath();
    }
}
