/*
 * Interface for a source of an SLF4J Logger, the type held globally by LoggerHolder.
 */
package logging;

public interface LoggerProvider {

    org.slf4j.Logger getLogger();
}
