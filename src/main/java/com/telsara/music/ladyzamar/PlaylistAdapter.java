/*
 * Shows a Playlist in a RecyclerView: the row count and each row's title and description come from
 * the playlist, and each row is inflated from audio_list_row. setPlaylist swaps the source and
 * rebinds every row. With a null playlist the list is empty and getItem gives null. Each
 * TrackHolder passes a tap, or the building of a long-press menu, to its listener with the
 * holder's current adapter position.
 */
package com.telsara.music.ladyzamar;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of title and description, the current track in bold and
 * marked while it plays. A tap and a long press go to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onItemContextMenu(ContextMenu contextMenu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * Replaced by setPlaylist and may be null. onBindViewHolder does not check it, because with
     * null getItemCount is 0 and no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent still
        // supplies the row's layout params.
        return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        String title = item.title;
        // The marker needs both the current row and the Playing state, so a current track that is
        // not playing is only bold. For example, if index 2 is current and playing, row 2 reads "▶
        // " plus its title.
        if (current && playlist.playbackState == AudioService.PlaybackState.Playing) {
            title = "\u25B6 " + title;
        }
        holder.title.setText(title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description shrinks to its title. Null
        // and empty both count as none.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Read at tap time, so the position follows changes made after binding. It can be
            // RecyclerView.NO_POSITION (-1) while the data is changing, and that value is passed
            // on as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener fills the menu that is being built for this row's position.
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
