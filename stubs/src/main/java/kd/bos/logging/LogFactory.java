/* Stand-in for the host platform class kd.bos.logging.LogFactory: gives the logger of a class. */
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
