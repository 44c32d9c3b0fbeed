/*
 * Callback that receives a task observer for progress events.
 */
package app.blob;

import app.events.TaskObserver;

public interface UploadCallback {
    void accept(TaskObserver events);
}
