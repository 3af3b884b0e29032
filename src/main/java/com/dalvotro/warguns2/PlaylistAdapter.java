/*
 * Adapts a Playlist to a list view, one TextView row per item. setPlaylist swaps the source and
 * refreshes the list, and each row reads the playlist's current index when it is drawn, so moving
 * the cursor shows only after the list is refreshed.
 */
package com.dalvotro.warguns2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per playlist item showing its title; the current item's row starts with "▶ ".
 */
public final class PlaylistAdapter extends BaseAdapter {
    /**
     * U+25B6 followed by a space.
     */
    static final String CURRENT_MARK = "\u25B6 ";
    private final Context context;
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final Playlist playlist) {
        this.context = context;
        this.playlist = playlist;
    }

    public final void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        this.notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        // Without a playlist the list shows no rows.
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public final AudioItem getItem(final int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public final long getItemId(final int position) {
        // Uses the row position as the id, so ids follow position, not item, when the playlist
        // changes.
        return position;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        // A recycled view can be cast because this adapter only ever inflates simple_list_item_1,
        // whose root is a TextView.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(this.context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        final AudioItem item = this.getItem(position);
        final String title = item != null ? item.getTitle() : "";
        // playlist is not null here: without one getCount is 0 and the list asks for no rows. For
        // example, the current item titled "Boom" shows as "▶ Boom".
        view.setText(this.playlist.isCurrentIndex(position) ? PlaylistAdapter.CURRENT_MARK + title : title);
        return view;
    }
}
