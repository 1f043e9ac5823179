/*
 * Renders a throwable with its full stack trace, as printStackTrace prints it, into a String.
 */
package kd.taxc.bdtaxr.common.util.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常的文字
 */
public class ThrowableHelper {
    private ThrowableHelper() {
    }

    /** 异常及其堆栈 */
    public static String toString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
