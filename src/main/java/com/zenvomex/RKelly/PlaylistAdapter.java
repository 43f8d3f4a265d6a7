/*
 * Binds each position of a Playlist to a plain TextView row built in code, with no layout
 * resource. A row's look comes from comparing its position with the playlist's current index and
 * from reading its playbackState, so after either changes the adapter must be notified for rows to
 * update. Taps and context-menu requests are forwarded with the holder's adapter position. That
 * position is read when the event fires, not when the row was bound.
 */
package com.zenvomex.RKelly;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track showing its title. The current track's row is activated and bold; while it
 * plays (Preparing or Playing) it is also selected and tinted with the theme's colorPrimary. A tap
 * calls onItemClick; a long press opens the row's context menu through onCreateItemMenu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	/**
	 * Gets the position as read at tap time. It can be RecyclerView.NO_POSITION (-1) while the row
	 * is being removed or just after the data set was replaced, and nothing here filters it out.
	 */
	public interface PlaylistItemListener {
		void onItemClick(int position);
	}

	public interface PlaylistItemMenuListener {
		void onCreateItemMenu(ContextMenu menu, int position);
	}

	Playlist playlist;
	private final PlaylistItemListener listener;
	private final PlaylistItemMenuListener menuListener;
	private final int playingColor;

	public PlaylistAdapter(Context context, PlaylistItemListener listener, PlaylistItemMenuListener menuListener, Playlist playlist) {
		this.listener = listener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		// Keeps the RGB bits of the default colour and sets the alpha to 0x33 (51 of 255), so
		// 0xFF2196F3 becomes 0x332196F3.
		playingColor = (AppUtils.getDefaultColor(context) & 0x00FFFFFF) | 0x33000000;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list may differ, so every visible row is rebound.
		notifyDataSetChanged();
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		TextView view = new TextView(parent.getContext());
		view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, parent.getResources().getDisplayMetrics()));
		// Vertical padding is three quarters of the side padding, using integer division: 16 dp at
		// density 2 gives 32 px at the sides and 24 px at top and bottom.
		view.setPadding(padding, padding * 3 / 4, padding, padding * 3 / 4);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

		final TrackViewHolder holder = new TrackViewHolder(view);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onItemClick(holder.getAdapterPosition());
			}
		});
		view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateItemMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = position == playlist.getCurrentIndex();
		boolean playing = current && (playlist.playbackState == AudioService.PlaybackState.Playing
				|| playlist.playbackState == AudioService.PlaybackState.Preparing);

		holder.titleView.setText(item != null ? item.title : null);
		holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Each attribute is set in both cases because a recycled view keeps whatever an earlier
		// binding left on it.
		holder.itemView.setActivated(current);
		holder.itemView.setSelected(playing);
		holder.itemView.setBackgroundColor(playing ? playingColor : Color.TRANSPARENT);
	}

	@Override
	public int getItemCount() {
		// A null playlist shows as an empty list.
		return playlist != null ? playlist.size() : 0;
	}

	public static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView titleView;

		TrackViewHolder(TextView view) {
			super(view);
			titleView = view;
		}
	}
}
