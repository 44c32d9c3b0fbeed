/*
 * Lists the upload manager's ready jobs as JobItemView rows and keeps the list current through
 * notifyDataSetChanged on the UI thread. It registers for job created, removed and done events on
 * construction, and each such event triggers a refresh. unregisterListener, using the same event
 * set, stops them. getCount also triggers a refresh whenever the ready-job count differs from the
 * last one it saw.
 */
package ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lanladex.android.R;
import com.lanladex.android.service.LanladexService;
import com.lanladex.android.service.jobs.uploads.UploadJob;
import com.lanladex.android.view.JobItemView;

import app.event2.EventListener;
import app.event2.EventType;

import java.util.EnumSet;

public final class JobListAdapter extends ArrayAdapter implements EventListener {
    private final Activity activity;
    private final LanladexService service;
    /**
     * -1 means no count has been seen yet.
     */
    private int cachedCount = -1;

    @Override
    public final Object getItem(int index) {
        return this.getJob(index);
    }

    public JobListAdapter(Activity activity, LanladexService service) {
        super(activity, R.id.item_title);
        this.activity = activity;
        this.service = service;
        this.registerListener();
    }

    @Override
    public final int getCount() {
        int count = service.getUploadManager().jobList.countReadyJobs();

        if (cachedCount == -1) {
            cachedCount = count;
        }
        // Example: with 3 cached and 4 now ready, 4 is stored and returned, and a refresh runs on
        // the UI thread.
        if (cachedCount != count) {
            cachedCount = count;
            activity.runOnUiThread(new RefreshOnCountChange(this));
        }

        return cachedCount;
    }

    public final UploadJob getJob(int index) {
        return this.service.getUploadManager().jobList.getReadyJob(index);
    }

    @Override
    public final long getItemId(int position) {
        UploadJob job = this.getJob(position);
        // A missing job gets id 0.
        return job != null ? job.hashCode() : 0L;
    }

    @Override
    public final View getView(int index, View view, ViewGroup vg) {
        JobItemView itemView = null;
        // Only a recycled JobItemView is reused; any other view is replaced by a fresh job_item
        // row.
        if (view instanceof JobItemView) {
            itemView = (JobItemView) view;
        } else {
            itemView = (JobItemView) ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.job_item, vg, false);
        }
        itemView.bind(service.getApp().getEventManager(), this.getJob(index));
        return itemView;
    }

    public final void unregisterListener() {
        service.getApp().getEventManager().unregister(this, EnumSet.of(EventType.JOB_CREATED, EventType.JOB_REMOVED, EventType.JOB_DONE));
    }

    @Override
    public final void onEvent(EventType type, Object param) {
        activity.runOnUiThread(new RefreshOnJobEvent(this));
    }

    public final void registerListener() {
        service.getApp().getEventManager().register(this, EnumSet.of(EventType.JOB_CREATED, EventType.JOB_REMOVED, EventType.JOB_DONE));
        // Refreshes right after subscribing, so jobs that became ready before registration are
        // shown.
        this.notifyDataSetChanged();
    }
}
