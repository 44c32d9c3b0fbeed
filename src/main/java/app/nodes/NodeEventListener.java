/*
 * Receives the results of a NodeLoader: progress with the current generation, changed and updated
 * nodes, child table entries, found elements and load errors.
 */
package app.nodes;

import app.access.ElementKey;
import app.access.ElementMetadata;

import app.entity2.BaseEntry;
import app.entity2.FileNode;

import filefilter.NamedFilterRecord;

import errors.ElementException;

/**
 * Listen to node load events
 */
public interface NodeEventListener {
    /**
     * The generation may be -1, its starting value and the value stored when the stamp callback
     * completes.
     */
    void onProgress(int generation);

    void onElementFound(ElementKey elem);
    
    void onChildAdded(ElementMetadata key, FileNode parent);
    
    void onNodeChanged(BaseEntry node);
    
    void onNodeUpdated(BaseEntry node, NamedFilterRecord entry);
    
    public void onLoadError(ElementException exception);
}
