/*
 * Holds one global LoggerProvider in a mutable static field, which is null until assigned.
 */
package logging;

public final class LoggerHolder {

    public static LoggerProvider provider;

}
