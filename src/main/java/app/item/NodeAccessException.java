/*
 * A checked exception with no fields and only the default constructor.
 */
package app.item;

public final class NodeAccessException extends Exception {
}
