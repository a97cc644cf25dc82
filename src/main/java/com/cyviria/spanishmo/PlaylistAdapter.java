/*
 * Shows each track of a Playlist as a RecyclerView row with its title and description, and marks
 * the current track as activated. Row clicks and context-menu requests go to the two listeners
 * with the row's adapter position. setPlaylist swaps the data and rebinds every row. Because the
 * highlight is only set during binding, a change of current index moves it only after the adapter
 * is notified.
 */
package com.cyviria.spanishmo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
    public interface TrackClickListener
    {
        void onTrackClicked(int position);
    }

    public interface TrackContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int trackNum);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        // A null playlist shows an empty list.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The position is read at click time rather than bind time, so it follows moved
                // rows; after notifyDataSetChanged it is NO_POSITION (-1) until the next layout
                // pass.
                clickListener.onTrackClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                // Uses the same lookup as clicks, so trackNum can also be -1.
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Activation is set on every bind, so a recycled row loses the highlight of the track it
        // showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView)
        {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            description = (TextView) itemView.findViewById(R.id.item_description);
        }
    }
}
