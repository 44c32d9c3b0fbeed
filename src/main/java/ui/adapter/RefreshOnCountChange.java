/*
 * Runnable that tells a JobListAdapter its ready-job count changed by notifying its observers.
 */
package ui.adapter;

final class RefreshOnCountChange implements Runnable {
    final JobListAdapter adapter;

    RefreshOnCountChange(JobListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        adapter.notifyDataSetChanged();
    }
}
