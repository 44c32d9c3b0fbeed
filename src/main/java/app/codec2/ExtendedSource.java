package app.codec2;

/**
 * Marker extension of {@link NextReceiver}.
 */
public interface ExtendedSource extends NextReceiver {
}
