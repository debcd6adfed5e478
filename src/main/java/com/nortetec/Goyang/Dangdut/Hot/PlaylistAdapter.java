/*
 * Binds a Playlist's tracks to RecyclerView rows inflated from the layout id passed in. Each row's
 * tap and long-press menu go to the two listeners, along with the row's position. getItemCount and
 * getItem treat a null playlist as empty, and setPlaylist swaps the list and redraws all rows.
 * Each bind reads the item text, whether the row is the current index and the playlist's
 * playbackState, so the highlight and playing mark reflect the playlist as it stands at bind time.
 */
package com.nortetec.Goyang.Dangdut.Hot;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the row layout it is given: title and description, the current
 * row highlighted and a mark on it while it plays. A tap selects a row, a long press opens its
 * context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/**
	 * Gets the adapter position read when the tap happens, which RecyclerView reports as
	 * NO_POSITION for a row that is being removed.
	 */
	public interface OnItemClickListener {
		void onItemSelected(int index);
	}

	public interface OnItemContextMenuListener {
		void populateContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener menuListener;
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener menuListener,
			Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list is redrawn because the new playlist may differ in every row and in its
		// count.
		notifyDataSetChanged();
	}

	/**
	 * @return The item of a row, null for a row that does not exist.
	 */
	public AudioItem getItem(int index) {
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.getCount() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
		// is passed only so the row's layout params are resolved.
		return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Two separate conditions: the current row is always activated (highlighted), but the mark
		// shows only while the state is Playing, so a paused current row is highlighted with its
		// mark hidden.
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		// INVISIBLE rather than GONE keeps the mark's space, so the row's text does not shift when
		// playback starts or stops.
		holder.playing.setVisibility(current && playlist.playbackState == AudioService.PlaybackState.Playing ?
				View.VISIBLE : View.INVISIBLE);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final View playing;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			playing = row.findViewById(R.id.playing);
			// The holder listens to its own row once, at creation; since holders are recycled
			// across positions, the handlers look up the position when the event happens instead
			// of storing one.
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			clickListener.onItemSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.populateContextMenu(menu, getAdapterPosition());
		}
	}
}
