package com.lanladex.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lanladex.android.R;

import app.event2.EventType;
import app.event2.EventListener;
import torrent.DownloadableTorrent;

/**
 * Shows one playlist entry as its 1-based position and display name, optionally in bold. bind
 * stores the item and position and fills the title. Events only post a PlaylistItemUpdater to a
 * Handler bound to the thread that built the view. The title view is looked up once and cached in
 * the view's tag.
 */
public class PlaylistItemView extends RelativeLayout implements EventListener {
  private final Handler     handler;
  DownloadableTorrent       item;
  private boolean           boldText = false;
  private int               position;

  @SuppressWarnings({"UnusedDeclaration"})
  public PlaylistItemView(Context context) {
    super(context);
    this.handler = new Handler();
  }

  @SuppressWarnings({"UnusedDeclaration"})
  public PlaylistItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.handler = new Handler();
  }

  public void setBoldText(boolean bold) {
    // The typeface is only set when the bold state changes, so repeated calls with the same value
    // cost nothing.
    if (boldText != bold) {
      if (bold) {
        getViewHolder().titleView.setTypeface(Typeface.DEFAULT_BOLD);
      }
      else {
        getViewHolder().titleView.setTypeface(Typeface.DEFAULT);
      }
      boldText = bold;
    }
  }

  final void updateViews() {
    TitleHolder holder = this.getViewHolder();
    // Positions are 0-based, so position 0 shows as "1: " followed by the name.
    holder.titleView.setText((position + 1) + ": " + item.getDisplayName());
    holder.titleView.setBackgroundColor(Color.TRANSPARENT);
    holder.titleView.setTextColor(Color.DKGRAY);
  }

  private TitleHolder getViewHolder() {
    final TitleHolder holder;
    if (getTag() == null) {
      holder = new TitleHolder();
      holder.titleView = findViewById(R.id.item_title);
      setTag(holder);
    }
    else {
      holder = (TitleHolder) getTag();
    }
    return holder;
  }

  public final void bind(DownloadableTorrent item, int position) {
    this.item = item;
    this.position = position;
    // A null item leaves the title as it was.
    if (this.item != null) {
      updateViews();
    }
  }

  @Override
  public final void onEvent(EventType eventType, Object eventData) {
    // Posts to the handler's thread instead of touching views here, because events may arrive on
    // another thread.
    handler.post(new PlaylistItemUpdater(this));
  }
}
