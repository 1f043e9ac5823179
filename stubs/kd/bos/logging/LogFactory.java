// Stand-in for the host platform: gives loggers that write warnings and errors to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            public void info(String message) {
            }

            public void info(String message, Object... args) {
            }

            public void warn(String message) {
                System.err.println("WARN " + name + ": " + message);
            }

            public void warn(String message, Throwable t) {
                System.err.println("WARN " + name + ": " + message + " " + t);
            }

            public void debug(String message) {
            }

            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            public void error(Throwable t) {
                System.err.println("ERROR " + name + ": " + t);
            }

            public void error(String message, Throwable t) {
                System.err.println("ERROR " + name + ": " + message + " " + t);
            }

            public void error(String message, Object... args) {
                System.err.println("ERROR " + name + ": " + message);
            }
        };
    }
}
