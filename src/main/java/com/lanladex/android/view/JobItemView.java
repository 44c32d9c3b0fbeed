package com.lanladex.android.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lanladex.android.R;
import com.lanladex.android.service.jobs.uploads.UploadJob;

import app.event2.EventType;
import app.event2.EventManager;
import app.event2.EventListener;
import app.codec2.Formats;

import java.util.EnumSet;

/**
 * Shows one upload job as a list row: its name and size, plus either a progress bar or a state
 * description. bind registers the view on an event bus for job progress and completion events, and
 * unregisters it when the job changes or the view leaves the window. Each event only posts a
 * JobItemUpdater to a Handler bound to the thread that built the view. View lookups are cached in
 * the view's tag by getViewHolder.
 */
public class JobItemView extends RelativeLayout implements EventListener {
  private final Handler handler;
  UploadJob job;
  private EventManager eventBus;

  @SuppressWarnings({"UnusedDeclaration"})
  public JobItemView(Context context) {
    super(context);
    // A Handler created with no arguments binds to the looper of the constructing thread, where
    // event work is later posted.
    handler = new Handler();
  }

  @SuppressWarnings({"UnusedDeclaration"})
  public JobItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
    handler = new Handler();
  }

  final void updateViews() {
    ItemViewHolder holder = this.getViewHolder();
    holder.titleView.setText(job.getName() + " (" + Formats.formatBytes((double) job.getSize()) + ")");
    holder.titleView.setBackgroundColor(Color.TRANSPARENT);
    holder.titleView.setTextColor(Color.DKGRAY);
    holder.subtitleView.setTextColor(Color.DKGRAY);
    // While active, a progress of -1 shows an indeterminate bar. A positive value also appends the
    // percentage to the title, for example " -  42%" for 42.
    if (job.getState().isActive()) {
      int progress = job.getProgress();
      holder.subtitleView.setVisibility(GONE);
      holder.progressBar.setVisibility(VISIBLE);
      holder.progressBar.setIndeterminate(progress == -1);
      holder.progressBar.setProgress(progress);
      if (progress > 0) {
        holder.titleView.setText(job.getName() + " (" + Formats.formatBytes((double) job.getSize()) + " -  " + progress + "%)");
      }
    }
    else if (job.getState().isFailed()) {
      holder.progressBar.setVisibility(GONE);
      holder.subtitleView.setVisibility(VISIBLE);
      holder.subtitleView.setText(job.getState().describe(getContext(), job.getProgress()));
      // Always true inside this branch, so failed jobs always get a red subtitle.
      if (job.getState().isFailed()) {
        holder.subtitleView.setTextColor(getResources().getColor(R.color.red));
      }
    }
    else {
      holder.subtitleView.setVisibility(VISIBLE);
      holder.subtitleView.setText(job.getState().describe(getContext(), job.getProgress()));
      holder.progressBar.setVisibility(GONE);
      holder.progressBar.setIndeterminate(true);
    }
  }

  private ItemViewHolder getViewHolder() {
    final ItemViewHolder holder;
    // Only the first call does the findViewById lookups; later calls reuse the holder stored in
    // the tag.
    if (getTag() == null) {
      holder = new ItemViewHolder();
      holder.titleView = findViewById(R.id.item_title);
      holder.subtitleView = findViewById(R.id.item_progress_size_text);
      holder.progressBar = findViewById(R.id.item_progress);
      setTag(holder);
    }
    else {
      holder = (ItemViewHolder) getTag();
    }
    return holder;
  }

  public final void bind(EventManager bus, UploadJob job) {
    eventBus = bus;
    // Unregisters the previous job's listener before switching jobs, so a reused row does not keep
    // receiving events for the old job.
    if (this.job != null) {
      eventBus.unregister(this, EnumSet.of(EventType.JOB_PROGRESS, EventType.JOB_DONE));
    }
    this.job = job;
    // A null job leaves the row unregistered and its views unchanged.
    if (this.job != null) {
      eventBus.register(this, EnumSet.of(EventType.JOB_PROGRESS, EventType.JOB_DONE));
      updateViews();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Clearing job after unregistering means a later bind does not unregister a second time.
    if (job != null && eventBus != null) {
      eventBus.unregister(this, EnumSet.of(EventType.JOB_PROGRESS, EventType.JOB_DONE));
      job = null;
    }
  }

  @Override
  public final void onEvent(EventType eventType, Object eventData) {
    // Events may arrive on any thread, so the view work is posted to the handler's thread instead
    // of being done here.
    handler.post(new JobItemUpdater(this));
  }
}
