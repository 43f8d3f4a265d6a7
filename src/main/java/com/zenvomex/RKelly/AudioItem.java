package com.zenvomex.RKelly;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. Immutable; made by AudioItem.Builder.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from. The names appear in the track type resource array.
	 */
	public enum Type {
		/** A file in the app's assets, relative to the playlist's folder. */
		ASSET,
		/** A remote file given by its address; can be cached. */
		URL,
		/** A live stream. */
		STREAM;

		public boolean isStream() {
			return this == STREAM;
		}
	}

	public final String file;
	public final String title;
	public final String description;
	public final String album;
	public final String artist;
	public final String year;
	public final Type type;

	/**
	 * Copies the builder's fields, so later changes to the builder leave built items unchanged.
	 */
	private AudioItem(Builder builder) {
		file = builder.file;
		title = builder.title;
		description = builder.description;
		album = builder.album;
		artist = builder.artist;
		year = builder.year;
		type = builder.type;
	}

	/**
	 * A remote address is worth showing (for example when sharing); an asset name is not.
	 */
	public boolean shouldShowUri() {
		// A null type, as from empty(), makes this and isCacheable and isLocalAsset all false.
		return type == Type.URL || type == Type.STREAM;
	}

	public boolean isCacheable() {
		return type == Type.URL;
	}

	public boolean isLocalAsset() {
		return type == Type.ASSET;
	}

	/**
	 * An ASSET track's path in the assets: its file within the playlist's folder, if there is one.
	 */
	public String assetPath(String folder) {
		// Example: folder "music", file "a.mp3" gives "music/a.mp3"; a null or empty folder gives
		// "a.mp3".
		return folder != null && folder.length() > 0 ? folder + "/" + file : file;
	}

	/**
	 * Both items exist and name the same file.
	 */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// Only the file counts, so the same file with other tags is the same track.
		return a != null && b != null && ObjectUtils.areEqual(a.file, b.file);
	}

	/**
	 * The file name as a cache key: trimmed, and "" for null.
	 */
	public static String normalizeKey(String key) {
		// Example: " a.mp3 " gives "a.mp3".
		return key == null ? "" : key.trim();
	}

	/**
	 * An item with no file, matching no track.
	 */
	public static AudioItem empty() {
		return new Builder().build();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem)o;
		// All fields count, so this is stricter than isSameTrack; AudioService uses it to tell
		// whether a track is already loaded.
		return Objects.equals(file, other.file) && Objects.equals(title, other.title)
				&& Objects.equals(description, other.description) && Objects.equals(album, other.album)
				&& Objects.equals(artist, other.artist) && Objects.equals(year, other.year) && type == other.type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(file, title, description, album, artist, year, type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(file);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		// A null type travels as null and reads back as null.
		dest.writeString(type != null ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			Builder builder = new Builder();
			builder.file = in.readString();
			builder.title = in.readString();
			builder.description = in.readString();
			builder.album = in.readString();
			builder.artist = in.readString();
			builder.year = in.readString();
			String type = in.readString();
			// valueOf throws IllegalArgumentException for a name not in Type.
			builder.type = type != null ? Type.valueOf(type) : null;
			return builder.build();
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	public static class Builder {
		public String file;
		public String title;
		public String description;
		public String album;
		public String artist;
		public String year;
		public Type type;

		public AudioItem build() {
			return new AudioItem(this);
		}
	}
}
