/*
 * Adapts the shared Playlist to a RecyclerView, reading items, the current index and playerState
 * from it directly on every bind. Rows are therefore only as fresh as the last notify call.
 * setPlaylist swaps the list and repaints all rows, and nothing else in the adapter triggers a
 * refresh, so a caller that changes the current track or the player state must notify it. Both
 * listeners are fixed at construction and may be null, in which case taps and long-presses do
 * nothing.
 */
package com.miletia.burpsounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of a playlist (layout audio_track_row): the track's title, and a mark on the
 * current track, a play icon while the list plays and a pause icon otherwise. A tap reports the
 * row's position to the click listener; a long-press opens the row's context menu, which the
 * context-menu listener fills, and the activity's onContextItemSelected receives the choice.
 */
public class AudioTrackAdapter extends RecyclerView.Adapter<AudioTrackAdapter.TrackViewHolder> {

    /**
     * Receives a tap on a row.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Fills the context menu of a long-pressed row.
     */
    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Holds a row's views and forwards its tap and context menu with the row's current position.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final ImageView stateView;

        TrackViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.track_row_title);
            stateView = (ImageView) itemView.findViewById(R.id.track_row_state);

            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be NO_POSITION (-1) while the layout is updating, and it
                // is passed on as is.
                clickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                // The position is read at long-press time, so it matches the row even after rows
                // above it have moved.
                contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Replaced by setPlaylist; null shows an empty list.
     */
    private Playlist playlist;

    public AudioTrackAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist (or none, for null) and repaints every row.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, or null without a playlist or for an invalid position.
     */
    public Object getItem(int position) {
        // Returned as Object; onBindViewHolder casts it back to AudioItem.
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.getItemCount() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself, while parent still
        // supplies the layout params.
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    /**
     * The mark is hidden on all but the current track, and the current row is selected.
     */
    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);

        holder.titleView.setText((item != null) ? item.title : "");

        // playerState is the state AudioService mirrors onto the list; only the current row can
        // show the play icon.
        boolean current = (playlist != null) && playlist.isCurrentIndex(position);
        boolean plays = current && (playlist.playerState == AudioService.State.Playing);

        // Example: the current row shows the pause icon while Paused or Preparing. Other rows also
        // get the pause icon, but INVISIBLE hides it and keeps its space.
        holder.stateView.setImageResource(plays ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
        holder.stateView.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setSelected(current);
    }
}
