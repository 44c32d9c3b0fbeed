package task;

/**
 * Outcome of a rename: SUCCESS when the item was renamed, REDO when the name dialog must be shown
 * again with the error the work left in the arguments.
 */
public enum RenameResult {
    SUCCESS,
    REDO
}
