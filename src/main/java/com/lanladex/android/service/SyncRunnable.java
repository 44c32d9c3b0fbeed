package com.lanladex.android.service;

final class SyncRunnable implements Runnable {
    final LanladexService service;

    SyncRunnable(LanladexService service) {
        this.service = service;
    }

    /**
     * Closes whichever index syncTask holds when this runs, not when it was submitted.
     */
    public final void run() {
        if (service.syncTask != null) {
            service.syncTask.close();

        }
    }



}
