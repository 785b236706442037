package example.tests;

import junit.framework.TestCase;

import org.osgi.framework.FrameworkUtil;

/**
 * Example of a plug-in bundle's test: it passes when it runs inside its bundle.
 */
public class ExampleTest extends TestCase {

    /**
     * Checks that this class was loaded by its bundle.
     */
    public void testRunsInsideItsBundle() {
        assertEquals("example.tests", FrameworkUtil.getBundle(getClass()).getSymbolicName());
    }
}
