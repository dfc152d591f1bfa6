/*
 * Captures everything printStackTrace writes for a throwable, including its cause chain, in a
 * string, by printing through a PrintWriter onto a StringWriter.
 */
package report2;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The whole stack trace of an exception with its causes: the first line is the exception, the rest the frames.
 */
public abstract class StackTraceFormatter {
    public static String format(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
