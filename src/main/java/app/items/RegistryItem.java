package app.items;

/**
 * An entry of the status registry: a title and the text shown under it.
 */
public interface RegistryItem {

    String getTitle();

    String getText();
}
