/*
 * A checked IOException subclass with no fields and only the default constructor.
 */
package app.item;

import java.io.IOException;

public final class StorageException extends IOException {
}
