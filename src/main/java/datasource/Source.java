package datasource;

/**
 * What an item wrapper was made from, beside its parent and key.
 */
public interface Source {
}
