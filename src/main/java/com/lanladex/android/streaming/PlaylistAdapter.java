package com.lanladex.android.streaming;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanladex.android.R;
import com.lanladex.android.view.PlaylistItemView;
import torrent.DownloadableTorrent;

/**
 * Rows of the music service's playlist; the track playing is shown in bold.
 */
final class PlaylistAdapter extends BaseAdapter {

    private final BgAudioPlayerActivity activity;
    private final MusicService service;

    PlaylistAdapter(BgAudioPlayerActivity activity, MusicService service) {
        this.activity = activity;
        this.service = service;
    }

    @Override
    public final int getCount() {
        return service.playlist.size();
    }

    /** The track at the position, or null outside the playlist. */
    final DownloadableTorrent getTrack(int position) {
        return position >= 0 && position < service.playlist.size() ? service.playlist.get(position) : null;
    }

    @Override
    public final Object getItem(int position) {
        return getTrack(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        PlaylistItemView view = convertView instanceof PlaylistItemView ? (PlaylistItemView) convertView
                : (PlaylistItemView) LayoutInflater.from(activity).inflate(R.layout.playlist_item, parent, false);
        view.bind(getTrack(position), position);
        view.setBoldText(position == service.filePlaying);
        return view;
    }
}
