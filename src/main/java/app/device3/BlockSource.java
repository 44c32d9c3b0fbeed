package app.device3;

/**
 * Marks the discovery client as a source of device content for the rest of the program.
 */
public interface BlockSource {
}
