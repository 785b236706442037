package com.quadalin.osgi.launcher;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * <code>RetryApplication</code> throws a CoreException on its first run, or on every run with the argument
 * "always", and otherwise prints the osgi.clean it runs with.
 */
public class RetryApplication implements FrameworkApplication {

    private int runs;

    /**
     * Runs this application through {@link FrameworkLauncher}.
     *
     * @param args "once" or "always".
     * @throws Exception in case of a launch error.
     */
    public static void main(String[] args) throws Exception {
        new FrameworkLauncher().run(args, new RetryApplication());
    }

    @Override
    public String[] getRunParameters() {
        return new String[] { "-configuration", "file:configuration/" };
    }

    @Override
    public void setup(FrameworkConfig config) {
        // nothing to set up
    }

    @Override
    public Object run(String[] args) throws Exception {
        if (runs++ == 0 || "always".equals(args[0])) {
            throw new CoreException(new Status(IStatus.ERROR, "test", "run " + runs + " failed"));
        }
        System.out.println("run " + runs + " with osgi.clean=" + System.getProperty("osgi.clean"));
        return null;
    }
}
