/*
 * Keeps no copy of the tracks: getItemCount and onBindViewHolder read the current Playlist on
 * every call. After the playlist or its current track changes, the owner must call setPlaylist or
 * one of the notify methods for the rows to redraw. Each TrackViewHolder listens to its own row
 * and turns a tap or long press into the row's current adapter position before calling the
 * listeners.
 */
package com.obrator.supercarsoundboardfree;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (TextViews title and description of the row layout).
 * A tap reports the row to the TrackClickListener, a long press lets the TrackMenuListener fill
 * the context menu. The playlist's current track is marked: its row is selected and its title
 * bold.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, TrackClickListener clickListener,
                            TrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        // Rows are inflated with the given context, so they take its theme.
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist (or none) and redraws the list. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, without per-item change animations.
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself, while the parent is
        // still passed so the row's layout parameters apply.
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // The current mark is worked out on each bind, so moving the current track needs both the
        // old row and the new row to be rebound.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        // findViewById returns null for a row layout without that id, and then that view is simply
        // skipped.
        if (holder.titleView != null) {
            holder.titleView.setText((item != null) ? item.title : "");
            holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.descriptionView != null) {
            String description = (item != null) ? item.description : null;
            // Holders are reused, so the text is always reset. An empty description also hides its
            // view entirely, which collapses the row.
            if (description != null && description.length() > 0) {
                holder.descriptionView.setText(description);
                holder.descriptionView.setVisibility(View.VISIBLE);
            } else {
                holder.descriptionView.setText("");
                holder.descriptionView.setVisibility(View.GONE);
            }
        }
        // The selected state is what selector backgrounds in the row layout react to.
        holder.itemView.setSelected(current);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
            // Registering a context-menu listener also makes the row long-clickable.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION shows up while a row is being removed or the data changed before the
            // next layout pass, and such taps are ignored.
            int position = getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onTrackSelected(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (menuListener != null && position != RecyclerView.NO_POSITION) {
                menuListener.onCreateTrackContextMenu(menu, position);
            }
        }
    }
}
