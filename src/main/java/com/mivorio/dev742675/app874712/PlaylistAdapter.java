/*
 * Rows read their text and highlight from the Playlist when they are bound, so after that
 * playlist's cursor or order changes the screen must notify the adapter, or call setPlaylist, to
 * redraw. Each holder gets its click and context-menu handlers once, when it is created, and those
 * handlers look up the row's position only when the event fires. A null playlist shows an empty
 * list.
 */
package com.mivorio.dev742675.app874712;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of an audio screen. Each row shows a track's title and description, the current
 * track is highlighted, and clicks and context-menu creation are handed to the screen with the
 * row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /** Called when a row is tapped. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Called when a row's context menu is being built. */
    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * ARGB colour whose alpha byte 0x33 (51 of 255, about 20% opaque) lets the row show through
     * the tint.
     */
    private static final int CURRENT_TRACK_BACKGROUND = 0x332196F3;

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then returns 0, so no row is ever bound against it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in length, order and current track.
        notifyDataSetChanged();
    }

    /** The track of a row, or null when there is no such row. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it stays right after rows move. It is
                // RecyclerView.NO_POSITION (-1) when the row is being removed, so the listener
                // must accept -1.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Neither listener is checked for null, so both must be supplied to the
                // constructor.
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Only positions below getItemCount are bound, so the playlist is non-null here and the
        // item exists.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Both cases set the colour because holders are recycled. Without the 0, a reused row
        // would keep the highlight of the track it showed before.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? CURRENT_TRACK_BACKGROUND : 0);
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            // The row layout must hold TextViews with ids title and description; they are looked
            // up once per holder, not on every bind.
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
        }
    }
}
