/*
 * Binds each position of a Playlist to an inflated audio_playlist_item row: its title, bold when
 * the position equals the playlist's current index, and its description, hidden when null or
 * empty. Taps and context-menu requests go to the two listeners with the row's position. A null
 * playlist gives zero rows, and the bold title follows the current index only when rows are bound
 * again, as setPlaylist causes for all of them.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title and description, the current track's title in bold. A tap plays
 * the track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_title);
            description = itemView.findViewById(R.id.item_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * May be null; getItemCount then reports zero, so onBindViewHolder is not reached without a
     * playlist.
     */
    public Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, final int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Both styles are set on each bind because rows are reused; otherwise a reused row would
        // keep a previous row's bold.
        holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // GONE, not INVISIBLE, so an empty description takes no space in the row.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is the one captured at bind time; rows are bound again after
                // setPlaylist, which renews it.
                itemClickListener.onItemClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}
