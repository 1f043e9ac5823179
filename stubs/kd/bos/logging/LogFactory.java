// Stand-in for the host platform: gives loggers that write errors to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            // Info messages are dropped here, unlike the platform's logger, which records them.
            public void info(String message) {
            }

            public void info(String message, Object... args) {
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
