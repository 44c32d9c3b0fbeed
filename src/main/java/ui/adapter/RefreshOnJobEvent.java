/*
 * Runnable that notifies a JobListAdapter's observers after a job event arrives.
 */
package ui.adapter;

final class RefreshOnJobEvent implements Runnable {
    final JobListAdapter adapter;

    RefreshOnJobEvent(JobListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        adapter.notifyDataSetChanged();
    }
}
