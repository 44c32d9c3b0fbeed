/*
 * Final class implementing StreamPreparer and ApiServiceImpl, declaring no members itself.
 */
package app.codec2;

public final class FileServer implements StreamPreparer, ApiServiceImpl {
}
