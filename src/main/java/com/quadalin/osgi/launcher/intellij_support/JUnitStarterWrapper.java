/*
 * Strips everything up to and including the JUnitStarter class name from the arguments, then calls
 * that class's main with the rest, loading the class through the given test class loader.
 */
package com.quadalin.osgi.launcher.intellij_support;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * JUnit runner for IntelliJ IDEA to work correctly.
 */
@SuppressWarnings("unused")
public class JUnitStarterWrapper
{
    private static final String INTELLIJ_JUNIT_STARTER = "com.intellij.rt.execution.junit.JUnitStarter";

    public static void launch( String[] args, ClassLoader testClassLoader )
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException
    {
        List<String> argsList = Arrays.asList( args );
        // If the name is absent, indexOf gives -1, so all arguments are forwarded and the flag
        // loop below does not run.
        int starterNameIndex = argsList.indexOf( INTELLIJ_JUNIT_STARTER );
        List<String> intellijJUnitStarterArgsList =
                new ArrayList<>( argsList.subList( 1 + starterNameIndex, argsList.size() ) );
        // Only arguments before the starter name are scanned, and a -Didea.junit.sm_runner among
        // them sets that system property to an empty string. Example: Main,
        // -Didea.junit.sm_runner, the starter name, -ideVersion5, MyTest forwards -ideVersion5 and
        // MyTest.
        for (int i = 0; i < starterNameIndex; i++) {
            String arg = args[ i ];
            if (arg.equals( "-Didea.junit.sm_runner" )) {
                System.setProperty( "idea.junit.sm_runner", "" );
                break;
            }
        }
        String[] intellijJUnitStarterArgs = new String[intellijJUnitStarterArgsList.size()];
        intellijJUnitStarterArgsList.toArray( intellijJUnitStarterArgs );
        Class jUnitStarterClass = testClassLoader.loadClass( INTELLIJ_JUNIT_STARTER );
        //noinspection unchecked
        Method main = jUnitStarterClass.getMethod( "main", String[].class );
        main.invoke( null, new Object[] { intellijJUnitStarterArgs } );
    }

}
