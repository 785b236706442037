package com.quadalin.osgi.launcher;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * <code>ErrorReporter</code> is used to report user level errors. It can be reporter errors using System.err or
 * using Swing JOptionPane error, depending on application mode (gui or headless).
 *
 */
public abstract class ErrorReporter {

    /**
     * <code>APPLICATION</code> name used to distinguish GUI and Headless mode.
     */
    private static final String APPLICATION = "com.quadalin.magicdraw.launcher";

    /**
     * <code>instance</code> holds default error reporters for specific mode.
     */
    private static final ErrorReporter instance = isGUI() ? new SwingMessageReporter() : new SystemErrReporter();

    /**
     * Singleton no need to call constructor.
     */
    private ErrorReporter() {
    }

    /**
     * Returns existing error reporter instance.
     *
     * @return ErrorReporter instance depending on mode.
     */
    public static ErrorReporter getInstance() {
        return instance;
    }

    /**
     * Method used to report an error to user.
     *
     * @param message to report.
     */
    public abstract void error(String message);

    /**
     * Private method used to check whether application is working in GUI or headless mode.
     *
     * @return <code>true</code> if in GUI mode, <code>false</code> otherwise.
     */
    private static boolean isGUI() {
        // GUI mode is assumed whenever this property is absent. Its value is never read, so any
        // value, even an empty one, selects stderr-only reporting.
        if (System.getProperty(APPLICATION) == null) {
            return true;
        }
        return false;
    }

    /**
     * <code>SwingMessageReporter</code> JOptionPane error reported.
     */
    private static class SwingMessageReporter extends ErrorReporter {

        /**
         * Constructs Swing error reporter.
         */
        private SwingMessageReporter() {
            super();
        }

        @Override
        public void error(String message) {
            printlnIndentedToErr("ERROR: ", message);
            // The message always goes to stderr first. The dialog is skipped when AWT is headless,
            // where JOptionPane would throw HeadlessException.
            if (!GraphicsEnvironment.isHeadless()) {
                JFrame frame = new JFrame();
                JOptionPane.showMessageDialog(frame, message, "ERROR", JOptionPane.ERROR_MESSAGE);
                frame.dispose();
            }
        }

    }

    /**
     * <code>SystemErrReporter</code> System.err error reporter.
     */
    private static class SystemErrReporter extends ErrorReporter {

        /**
         * Constructs System.err error reporter.
         */
        private SystemErrReporter() {
            super();
        }

        @Override
        public void error(String message) {
            printlnIndentedToErr("ERROR: ", message);
        }

    }
    
    /**
     * Prints error message to stderr indenting 2+ lines to make following lines align with the first line.
     * @param firstLinePrefix string to use when printing 1st line
     * @param message message text based on which to decide what to text to print
     */
    private static void printlnIndentedToErr(String firstLinePrefix, String message) {
        // Continuation lines get one space per prefix character, e.g. "ERROR: " (7 chars) gives 7
        // spaces, so their text lines up under the first line's text.
        char[] indentPrefix = new char[firstLinePrefix.length()];
        Arrays.fill(indentPrefix, ' ');
        try (LineNumberReader messageReader = new LineNumberReader(new StringReader(message))) {
            boolean firstLine = true;
            String messageLine;
            // readLine splits on \n, \r or \r\n and drops the terminators. An empty message prints
            // nothing, not even the prefix.
            while ((messageLine = messageReader.readLine()) != null) {
                if (firstLine) {
                    System.err.print(firstLinePrefix);
                } else {
                    System.err.print(indentPrefix);
                }
                System.err.println(messageLine);
                firstLine = false;
            }
        } catch (IOException e){
            // IOException is only declared by the reader API; the source here is an in-memory
            // string.
            ; // ignore
        }
    }
    
}
