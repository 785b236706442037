package com.intellij.rt.execution.junit;

/**
 * Test stand-in for IntelliJ IDEA's JUnit starter: it keeps the arguments it is handed.
 */
public class JUnitStarter {

    /**
     * <code>args</code> the arguments of the last call.
     */
    public static String[] args;

    /**
     * Keeps the arguments.
     *
     * @param args the starter's arguments.
     */
    public static void main(String[] args) {
        JUnitStarter.args = args;
    }
}
