/*
 * Binds a Playlist to RecyclerView rows inflated from a layout resource the caller passes in: each
 * row shows an item's title and description, and the row at the current index gets a bold title
 * and the activated state. Each RowHolder registers itself as its row's click and context-menu
 * listener. A tap reports the adapter position to ItemClickListener. A long press first lets
 * ItemContextListener add its entries, then the holder appends the playback and download entries.
 * setPlaylist swaps the data and redraws, and a null playlist shows no rows.
 */
package com.ixlerel.dev28802.app918679;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current track in bold. A tap plays the row;
 * a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onTrackClicked(int position);
    }

    public interface ItemContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int itemPosition);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayout;
    /**
     * May be null; onBindViewHolder and the context menu use it without a check, since rows exist
     * only when getItemCount reports them, and it reports 0 for null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every visible row is rebound, because no item-level change is reported.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Both the bold title and the activated state come from this one test, so a change of
        // current track shows only once the row is bound again.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setActivated(current);
    }

    /**
     * The playback and download entries follow the screen's own; their group ids are the ones the
     * screen's onContextItemSelected handles.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Read once, so the screen's entries and the ones below all carry the same row.
            int position = getAdapterPosition();
            contextListener.onCreateTrackContextMenu(menu, position);
            AudioItem item = playlist.getItem(position);
            // An item of null leaves only the screen's own entries in the menu.
            if (item == null) {
                return;
            }
            // The item id is the row position and the group id picks the action, so a long press
            // on row 3 adds Play as group 14, id 3.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            // Pause and Stop are offered only on the current row.
            if (playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // The rewind, download, cancel and delete entries appear only for downloadable items.
            if (item.isDownloadable()) {
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }
}
