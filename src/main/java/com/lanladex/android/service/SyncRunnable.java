package com.lanladex.android.service;

import search.SearchIndex;

final class SyncRunnable implements Runnable {
    final LanladexService service;
    final SearchIndex previous;

    SyncRunnable(LanladexService service) {
        this.service = service;
        this.previous = service.syncTask;
    }

    /**
     * Closes the index syncTask held when this was submitted (the previous search's), not the new
     * search's index that syncTask holds by the time this runs.
     */
    public final void run() {
        if (previous != null) {
            previous.close();

        }
    }



}
