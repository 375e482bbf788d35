/*
 * Adapts a Playlist to a RecyclerView. onCreateViewHolder inflates the row layout given to the
 * constructor, and each ViewHolder looks up its three views once. Each row sends clicks and
 * context-menu requests to the two listeners, passing its adapter position. onBindViewHolder fills
 * the title, the description and the state icon. setPlaylist swaps the data and calls
 * notifyDataSetChanged so every visible row rebinds, and a null playlist shows no rows. Both
 * listeners must be non-null, because rows call them without a check.
 */
package com.teldeto.bharatanenenumoviesong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist; the current track's row shows its play state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

  public interface TrackClickListener {
    void onTrackClick(int position);
  }

  public interface PlaylistContextMenuListener {
    void onTrackContextMenu(ContextMenu menu, int position);
  }

  public class ViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {

    final TextView title;
    final TextView description;
    final ImageView stateIcon;

    ViewHolder(final View row) {
      super(row);
      title = (TextView)row.findViewById(R.id.row_title);
      description = (TextView)row.findViewById(R.id.row_description);
      stateIcon = (ImageView)row.findViewById(R.id.row_state_icon);
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(final View view) {
      // getAdapterPosition gives the row's current place in the adapter, or NO_POSITION (-1) while
      // the row is being removed or a layout is pending, so the listener can receive -1.
      clickListener.onTrackClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(
        final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
      contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
    }
  }

  private final LayoutInflater inflater;
  private final TrackClickListener clickListener;
  private final PlaylistContextMenuListener contextMenuListener;
  private final int rowLayoutRes;
  /**
   * Not final so setPlaylist can replace it; it may be null.
   */
  private Playlist playlist;

  public PlaylistAdapter(
      final Context context,
      final TrackClickListener clickListener,
      final PlaylistContextMenuListener contextMenuListener,
      final Playlist playlist,
      final int rowLayoutRes) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.rowLayoutRes = rowLayoutRes;
  }

  public void setPlaylist(final Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /** The item at position, or null when the position is invalid. */
  public AudioItem getItem(final int position) {
    return (playlist != null) ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    // Zero rows for a null playlist means onBindViewHolder never runs then, and it relies on that
    // when it calls playlist.isCurrentIndex without a null check.
    return (playlist != null) ? playlist.size() : 0;
  }

  @Override
  public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    // attachToRoot is false because RecyclerView attaches rows itself; the parent is passed only
    // so the row's layout params are resolved.
    return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {
    final AudioItem item = getItem(position);
    // Setting empty text for a missing item keeps a recycled row from showing the text of the
    // track it last held.
    holder.title.setText((item != null) ? item.title : "");
    holder.description.setText((item != null) ? item.description : "");
    if (playlist.isCurrentIndex(position)) {
      // Current row: pause icon while paused, play icon otherwise, dimmed when stopped.
      final AudioService.PlaybackState state = playlist.playbackState;
      holder.stateIcon.setImageResource(
        (state == AudioService.PlaybackState.Paused)
          ? android.R.drawable.ic_media_pause
          : android.R.drawable.ic_media_play);
      // 96 of 255 is about 38% opacity for a stopped current track; every other state is fully
      // opaque.
      holder.stateIcon.setImageAlpha((state == AudioService.PlaybackState.Stopped) ? 96 : 255);
      holder.stateIcon.setVisibility(View.VISIBLE);
    }
    else {
      // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or not they are
      // current.
      holder.stateIcon.setVisibility(View.INVISIBLE);
    }
  }

}
