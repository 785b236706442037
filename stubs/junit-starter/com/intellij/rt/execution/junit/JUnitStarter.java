package com.intellij.rt.execution.junit;

import java.util.ArrayList;
import java.util.List;

import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;

/**
 * Stand-in for IntelliJ IDEA's JUnit starter, which no registry serves. It runs the test classes named among
 * its arguments with JUnit, loading them through its own class loader, and prints the outcome.
 */
public class JUnitStarter {

    /**
     * Runs the named test classes.
     *
     * @param args IntelliJ's options, starting with "-", and the test class names.
     * @throws ClassNotFoundException if a named test class can not be loaded.
     */
    public static void main(String[] args) throws ClassNotFoundException {
        List<Class<?>> testClasses = new ArrayList<>();
        for (String arg : args) {
            if (!arg.startsWith("-")) {
                testClasses.add(Class.forName(arg, true, JUnitStarter.class.getClassLoader()));
            }
        }
        JUnitCore core = new JUnitCore();
        core.addListener(new TextListener(System.out));
        core.run(testClasses.toArray(new Class<?>[testClasses.size()]));
    }
}
