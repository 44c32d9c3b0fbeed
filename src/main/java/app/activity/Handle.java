package app.activity;

/**
 * Marks the elements a record may name as the one a request acts on: roles, folders and company
 * elements.
 */
public interface Handle {
}
