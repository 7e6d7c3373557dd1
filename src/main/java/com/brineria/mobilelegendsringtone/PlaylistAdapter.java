/*
 * Binds each track of a Playlist to a row inflated from the given layout, showing its title and
 * description and marking the current track's row as activated. A null playlist shows zero rows,
 * and setPlaylist swaps the playlist and redraws every row. Each row's holder is its own click and
 * context-menu listener and forwards the row's adapter position to the two listeners given to the
 * constructor.
 */
package com.brineria.mobilelegendsringtone;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description; the current track's row is
 * activated. A tap and a long press go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface TrackClickListener {
        void onTrackSelected(int index);
    }

    public interface AdapterContextListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final AdapterContextListener contextListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, AdapterContextListener contextListener,
                           Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this the RecyclerView keeps showing rows bound to the old playlist, because it
        // only re-queries the count and rebinds rows when it is notified.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        // Returns null when no playlist is set.
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        // A zero count while the playlist is null means onBindViewHolder is never asked for a
        // position, so it can read the playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent is still
        // passed so the row's root layout params apply.
        return new TrackHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind, not only when true, because holders are recycled and a reused row
        // would otherwise keep the activated state of the track it showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed or laid out, and the listener receives that value unchanged.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Called each time the menu is built, so the listener adds its items for the index the
            // row holds at that moment.
            contextListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
