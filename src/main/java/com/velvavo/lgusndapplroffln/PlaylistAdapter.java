/*
 * Holds a Playlist reference that can be null or swapped through setPlaylist, and derives the row
 * count, each row's item and its activated state from it at bind time. Click and context-menu
 * listeners are attached once per holder when it is created, not on every bind. Each listener
 * looks up the holder's current adapter position when the event fires, so a recycled row always
 * reports the item it shows now.
 */
package com.velvavo.lgusndapplroffln;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, each from the screen's row layout (audio_list_row_audioNNN,
 * with the TextViews android:id/text1 for the title and android:id/text2 for the description). A tap on a row goes to the ItemClickListener,
 * a long press opens the item context menu that the ItemContextMenuListener fills. The current
 * track's row is shown activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView titleView;
		final TextView descriptionView;

		ViewHolder(final View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(android.R.id.text1);
			descriptionView = (TextView) itemView.findViewById(android.R.id.text2);
		}
	}

	/**
	 * The playlist is the only mutable field. While it is null the list shows zero rows and
	 * getItem returns null.
	 */
	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	private Playlist playlist;

	/**
	 * Either listener may be null; taps or long presses are then ignored.
	 */
	public PlaylistAdapter(final Context context, final ItemClickListener clickListener,
			final ItemContextMenuListener contextMenuListener, final Playlist playlist, final int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	/**
	 * Replaces the whole list at once, so every row is rebound and none are animated.
	 */
	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(final int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		// Passing false lets the parent supply layout params while RecyclerView attaches the view
		// itself; attaching it here as well would add it twice.
		final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The holder is reused for other rows, so the position is read now. It is
				// NO_POSITION while the row is being removed or the adapter is mid-update.
				final int position = holder.getAdapterPosition();
				if (clickListener != null && position != RecyclerView.NO_POSITION) {
					clickListener.onItemClick(position);
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
				final int position = holder.getAdapterPosition();
				if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
					contextMenuListener.onCreateItemContextMenu(menu, position);
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		final AudioItem item = getItem(position);
		// Guards row layouts that lack text1 or text2.
		if (holder.titleView != null) {
			holder.titleView.setText(item != null ? item.title : "");
		}
		if (holder.descriptionView != null) {
			// A null or empty description clears the text and hides the view with GONE, so only
			// the title takes up space.
			final String description = (item != null ? item.description : null);
			holder.descriptionView.setText(description != null ? description : "");
			holder.descriptionView.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		}
		// Set on every bind because a recycled view keeps the activated state of the row it showed
		// before.
		holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
	}
}
