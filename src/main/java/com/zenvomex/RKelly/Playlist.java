package com.zenvomex.RKelly;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with the current track, the play modes and the state the player shows. Made by
 * Playlist.Builder, by Playlist.PlaylistExpander from the track resource arrays, or from a saved
 * Playlist.PlaylistFile.
 */
public class Playlist {

	/** Name of the private file the player screen's playlist is saved in. */
	private static final String PERSISTED_FILE_NAME = Audio136028.class.getSimpleName() + "_playlist.json";

	public enum StartMode {
		AUTOMATIC
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/**
	 * MANUAL: the user asked for the next track. AUTOMATIC: the current track completed.
	 */
	public enum AdvanceType {
		MANUAL,
		AUTOMATIC
	}

	/** Identifies the playlist; the playlist manager reads the same value as title. */
	public final String key;
	public final String title;
	/** Class name of the screen the playlist belongs to; the playlist manager reads it as source. */
	public final String sourceClass;
	public final String source;

	/** Playback values carried over when a playlist is rebuilt by PlaylistExpander. */
	public int startIndex;
	public int position;
	public int flags;
	public int mode;

	public StartMode startMode;
	/** Asset folder the ASSET tracks are relative to; null is the assets root. */
	public String folder;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	/** The state of the Builder that made this playlist. */
	public Builder.State expanderState;
	public long createdAtMillis;
	public final List<AudioItem> items;
	/** Under SHUFFLE, the track indexes in playing order. */
	public List<Integer> shuffleOrder;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private int currentIndex;

	private Playlist(Builder builder) {
		// title and source always equal key and sourceClass, so matches compares the values the
		// playlist manager reads.
		key = title = builder.key;
		sourceClass = source = builder.sourceClass;
		// Copied, so later changes to the builder's list do not reach the playlist; a null list
		// gives no tracks.
		items = builder.items != null ? new ArrayList<AudioItem>(builder.items) : new ArrayList<AudioItem>();
		createdAtMillis = builder.createdAtMillis;
		startMode = builder.startMode;
		shuffleMode = builder.shuffleMode;
		repeatMode = builder.repeatMode;
		expanderState = builder.state;
		// -1 unless a read file or the builder set another index.
		currentIndex = builder.currentIndex;
	}

	/**
	 * The playlist a successful PlaylistFile.read found.
	 */
	public Playlist(PlaylistFile file, Context context) {
		// Call only after read finished with state DONE; a failed or cancelled read may leave
		// file.builder null.
		this(file.builder);
	}

	/**
	 * Whether the player screen's playlist has been saved.
	 */
	public static boolean exists(Context context) {
		// Looks in the app's private files directory.
		return context.getFileStreamPath(PERSISTED_FILE_NAME).exists();
	}

	/**
	 * Playlist keeps no state shared between instances, so there is nothing to reset.
	 */
	public static void reset() {
	}

	/**
	 * Whether the other playlist is this one, perhaps rebuilt or reloaded: the same key and source
	 * class.
	 */
	public boolean matches(Playlist other) {
		return other != null && ObjectUtils.areEqual(key, other.key) && ObjectUtils.areEqual(sourceClass, other.sourceClass);
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * The track at the index, or null when the index is not valid.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * Whether there is a track with a file at the index.
	 */
	public boolean canPlayAt(int index) {
		AudioItem item = getItem(index);
		// A track with an empty file name cannot be played.
		return item != null && item.file != null && item.file.length() > 0;
	}

	/**
	 * The cache key of the track at the index (its file), or null.
	 */
	public String keyAt(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.file : null;
	}

	/**
	 * -1 when no track is current.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Makes a new random shuffleOrder over all tracks.
	 */
	public void shuffle() {
		List<Integer> order = sequence(items.size());
		// Only the order changes; currentIndex keeps pointing at the same track.
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	/**
	 * Moves to the next track as the modes say and returns true, or returns false and stays put
	 * when there is none: after the last track with repeat OFF, or with no tracks. ALL_TRACKS wraps
	 * to the first track; ONE_TRACK stays on the current track when it completed (AUTOMATIC) and
	 * wraps like ALL_TRACKS when the user asks (MANUAL). With no current track the first is next.
	 */
	public boolean advance(AdvanceType type) {
		if (items.isEmpty()) {
			return false;
		}
		// The caller replays the current track; currentIndex stays the same.
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> order = playOrder();
		// indexOf gives -1 when no track is current, so next is 0, the first in playing order.
		int next = order.indexOf(currentIndex) + 1;
		// With 3 tracks, sequential, current 2: next is 3, so ALL_TRACKS wraps to 0 and OFF stops.
		if (next >= order.size()) {
			// A null repeat mode counts as OFF.
			if (repeatMode == null || repeatMode == RepeatMode.OFF) {
				return false;
			}
			next = 0;
		}
		currentIndex = order.get(next);
		return true;
	}

	/**
	 * Moves to the previous track in playing order, from the first to the last. Returns false only
	 * when there are no tracks.
	 */
	public boolean moveToPrevious() {
		if (items.isEmpty()) {
			return false;
		}
		List<Integer> order = playOrder();
		// With 3 tracks, sequential, current 0: previous is -1, so it wraps to index 2. With none
		// current, -1 - 1 = -2 also gives the last.
		int previous = order.indexOf(currentIndex) - 1;
		currentIndex = order.get(previous >= 0 ? previous : order.size() - 1);
		return true;
	}

	/**
	 * Track indexes in playing order: shuffleOrder under SHUFFLE (made afresh when it does not fit
	 * the tracks), otherwise 0 to size - 1.
	 */
	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// An order saved for another track count is replaced, which reshuffles it.
			if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		// Built afresh on each call, so nothing done to it is kept.
		return sequence(items.size());
	}

	private static List<Integer> sequence(int size) {
		List<Integer> order = new ArrayList<Integer>(size);
		for (int i = 0; i < size; i++) {
			order.add(i);
		}
		return order;
	}

	public static class Builder {

		public enum State {
			EXPANDING,
			CANCELLED,
			EXPANDED
		}

		public String key;
		public String sourceClass;
		/** Volatile: PlaylistExpander.cancel sets CANCELLED from another thread. */
		public volatile State state;
		public List<AudioItem> items;
		public long createdAtMillis;
		public StartMode startMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		/**
		 * -1 means no current track.
		 */
		int currentIndex = -1;

		/**
		 * The context is not needed to build a playlist.
		 */
		public Builder(Context context) {
		}

		public Playlist build() {
			return new Playlist(this);
		}
	}

	/**
	 * A playlist saved as JSON text in a private file: its tracks, key, source class, creation
	 * time, modes, current track, and the time it was written (timestamp).
	 */
	public static class PlaylistFile {

		public enum FileState {
			READING,
			WRITING,
			CANCELLED,
			ERROR,
			DONE
		}

		/** Volatile: the playlist manager cancels from the main thread. */
		public volatile FileState state;
		/** When the file was written, in milliseconds since the epoch. */
		public long timestamp;
		private final Playlist playlist;
		/**
		 * Set only when read gets through parsing.
		 */
		private Builder builder;

		public PlaylistFile() {
			// Without a playlist this instance can read but not write.
			this(null);
		}

		/**
		 * A file to write the playlist to.
		 */
		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/**
		 * Reads the private file; Playlist(PlaylistFile, Context) then makes the playlist.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when it cannot be read or does not hold a playlist
		 */
		public void read(Context context, String fileName) throws IOException {
			// Setting READING here overwrites a cancel made before read started.
			state = FileState.READING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(fileName)) {
				byte[] buffer = new byte[8192];
				// Cancellation is checked after each block; bytes read so far are then dropped.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
			}
			// A cancelled read leaves builder unset and state CANCELLED.
			if (isCancelled()) {
				return;
			}
			try {
				// Decoded as UTF-8, matching write.
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				Builder b = new Builder(context);
				b.key = json.optString("key", null);
				b.sourceClass = json.optString("sourceClass", null);
				// createdAtMillis, currentIndex, items and timestamp are required; a missing one
				// throws JSONException, reported as IOException.
				b.createdAtMillis = json.getLong("createdAtMillis");
				// A name that is not a constant throws IllegalArgumentException, so renaming a
				// mode constant makes older files unreadable.
				b.startMode = toEnum(StartMode.class, json.optString("startMode", null));
				b.shuffleMode = toEnum(ShuffleMode.class, json.optString("shuffleMode", null));
				b.repeatMode = toEnum(RepeatMode.class, json.optString("repeatMode", null));
				b.currentIndex = json.getInt("currentIndex");
				JSONArray tracks = json.getJSONArray("items");
				b.items = new ArrayList<AudioItem>(tracks.length());
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem.Builder item = new AudioItem.Builder();
					item.file = track.optString("file", null);
					item.title = track.optString("title", null);
					item.description = track.optString("description", null);
					item.album = track.optString("album", null);
					item.artist = track.optString("artist", null);
					item.year = track.optString("year", null);
					item.type = toEnum(AudioItem.Type.class, track.optString("type", null));
					b.items.add(item.build());
				}
				// A read playlist counts as fully expanded.
				b.state = Builder.State.EXPANDED;
				timestamp = json.getLong("timestamp");
				builder = b;
			} catch (JSONException | IllegalArgumentException e) {
				state = FileState.ERROR;
				throw new IOException("Not a playlist file: " + fileName, e);
			}
			// A cancel during parsing leaves CANCELLED even though builder is set.
			if (!isCancelled()) {
				state = FileState.DONE;
			}
		}

		/**
		 * Writes the playlist as JSON text, stamped with the current time.
		 */
		public void write(DataOutputStream out) throws IOException {
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject()
							.put("file", item.file)
							.put("title", item.title)
							.put("description", item.description)
							.put("album", item.album)
							.put("artist", item.artist)
							.put("year", item.year)
							.put("type", nameOf(item.type)));
				}
				// The write time, separate from the playlist's createdAtMillis.
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject()
						.put("timestamp", timestamp)
						.put("key", playlist.key)
						.put("sourceClass", playlist.sourceClass)
						.put("createdAtMillis", playlist.createdAtMillis)
						.put("startMode", nameOf(playlist.startMode))
						.put("shuffleMode", nameOf(playlist.shuffleMode))
						.put("repeatMode", nameOf(playlist.repeatMode))
						.put("currentIndex", playlist.currentIndex)
						.put("items", tracks);
				// Only the JSON bytes, with no length prefix; read expects the file to hold just
				// this text.
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/** A null value leaves the name out of the JSON object. */
		private static String nameOf(Enum<?> value) {
			return value != null ? value.name() : null;
		}

		private static <E extends Enum<E>> E toEnum(Class<E> type, String name) {
			// Enum.valueOf rejects unknown names with IllegalArgumentException, which read turns
			// into IOException.
			return name != null ? Enum.valueOf(type, name) : null;
		}
	}

	/**
	 * Rebuilds a playlist from the track resource arrays on the playlist manager's worker thread.
	 * The result keeps the title and source (the key and source class of the playlist it
	 * replaces) and the copied playback values, so it still matches that playlist.
	 */
	public static class PlaylistExpander {

		public enum ExpanderState {
			PENDING,
			RUNNING,
			DONE
		}

		public volatile ExpanderState state = ExpanderState.PENDING;
		public int startIndex;
		public int position;
		public int flags;
		public int mode;
		/**
		 * The builder ignores its context, so null is accepted.
		 */
		private final Builder builder = new Builder(null);

		public PlaylistExpander(String title, String source) {
			builder.key = title;
			builder.sourceClass = source;
			// Stays EXPANDING until build or cancel changes it.
			builder.state = Builder.State.EXPANDING;
		}

		public void cancel() {
			// May be called from another thread; state is volatile, so the addTracks loop sees it
			// at the next track.
			builder.state = Builder.State.CANCELLED;
		}

		public boolean isCancelled() {
			return builder.state == Builder.State.CANCELLED;
		}

		/**
		 * Adds a track per entry of the arrays, which must be of one length (else build gives
		 * null). Each type must be an AudioItem.Type name. Stops early when cancelled.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = ExpanderState.RUNNING;
			// Mismatched lengths leave items null, and build then returns null.
			if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
				builder.items = new ArrayList<AudioItem>(files.length);
				// Cancellation is checked before each track.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem.Builder item = new AudioItem.Builder();
					item.file = files[i];
					item.title = titles[i];
					item.description = descriptions[i];
					// Throws IllegalArgumentException for a name that is not a Type constant.
					item.type = AudioItem.Type.valueOf(types[i]);
					builder.items.add(item.build());
				}
			}
			return this;
		}

		/**
		 * The expanded playlist, or null when cancelled or the arrays did not agree.
		 */
		public Playlist build() {
			// DONE even when the result is null.
			state = ExpanderState.DONE;
			if (isCancelled() || builder.items == null) {
				return null;
			}
			// The creation time is when build runs, not when expanding started.
			builder.createdAtMillis = System.currentTimeMillis();
			builder.state = Builder.State.EXPANDED;
			Playlist playlist = builder.build();
			// Copied so the rebuilt playlist keeps the caller's start point and modes.
			playlist.startIndex = startIndex;
			playlist.position = position;
			playlist.flags = flags;
			playlist.mode = mode;
			return playlist;
		}
	}
}
