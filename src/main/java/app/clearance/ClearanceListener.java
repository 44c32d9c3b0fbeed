/*
 * Callbacks an activator uses to report a clearance result, readiness or a pending state to its
 * caller.
 */
package app.clearance;

import app.entity2.FileNode;

public interface ClearanceListener 
   {public void onUpdate(FileNode e,boolean ready);
    public void onReady(final FileNode entry);
    public void onPending(final FileNode entry,final boolean hasClearanceError);}
