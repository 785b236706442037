/*
 * Checks what ErrorReporter.error writes to stderr. The report helper swaps System.err for an
 * in-memory stream around a single call and puts the old stream back in a finally block, so a
 * throwing call cannot leave later output going into the buffer.
 */
package com.quadalin.osgi.launcher;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Tests {@link ErrorReporter} in stderr mode; the build sets its mode property for the test JVM.
 */
public class ErrorReporterTest {

    private static String report(String message) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            ErrorReporter.getInstance().error(message);
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    @Test
    public void indentsFurtherLinesUnderTheFirstAndPrintsNothingForAnEmptyMessage() {
        String n = System.lineSeparator();
        // Line breaks are split on both \n and \r\n. Each later line is indented by seven spaces,
        // the width of "ERROR: ", and every line ends with the platform separator; an empty
        // message prints nothing at all.
        assertEquals("ERROR: first" + n + "       second" + n + "       third" + n, report("first\nsecond\r\nthird"));
        assertEquals("", report(""));
    }
}
