/*
 * Six stages; GO, EXECUTE and COMMIT each also have a BLOCKING_ variant.
 */
package app.event;

public enum Stage {

    GO,
    BLOCKING_GO,
    EXECUTE,
    BLOCKING_EXECUTE,
    COMMIT,
    BLOCKING_COMMIT;
	
}
