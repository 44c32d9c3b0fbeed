/*
 * States a StampedIndex moves between: idle, incremental update, or full rebuild.
 */
package app.index;

enum IndexState {
    Idle, IncrementalUpdate, Rebuild
}
