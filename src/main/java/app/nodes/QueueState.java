/*
 * Lifecycle of a TaskQueue: idle with no slots, running, or aborting.
 */
package app.nodes;

enum QueueState {
    IDLE,
    RUNNING,
    ABORTING
}
