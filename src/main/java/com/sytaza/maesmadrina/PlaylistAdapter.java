/*
 * Shows a playlist in a RecyclerView. Each row is inflated once with its click and long-press
 * handlers, and binding fills it from the playlist item at that position, in bold with a visible
 * marker when it is the current track. Clicks and context menus reach the two listeners with the
 * row's current adapter position, not the position it was bound with.
 */
package com.sytaza.maesmadrina;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item with its title and description; the current track's row is marked.
 * A tap plays the row's track through the click listener, a long press opens the row's context
 * menu, which the context menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Assigning this field directly does not refresh the rows; setPlaylist does.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also moves the current-track marker.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // No list means no rows.
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(this.inflater.inflate(R.layout.audio_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being
                // removed; the listeners receive that value as is.
                PlaylistAdapter.this.clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                PlaylistAdapter.this.contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = this.playlist.getItem(position);
        boolean current = this.playlist.isCurrent(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // An empty description is removed from the layout (GONE). The marker of a non-current row
        // is only hidden (INVISIBLE) and keeps its space, so titles stay aligned.
        holder.description.setVisibility(item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);
        holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Looks up the row's views once when the row is created, so binding only sets text, typeface
     * and visibility.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View marker;

        ViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.track_item_title);
            this.description = (TextView) itemView.findViewById(R.id.track_item_description);
            this.marker = itemView.findViewById(R.id.track_item_marker);
        }
    }
}
