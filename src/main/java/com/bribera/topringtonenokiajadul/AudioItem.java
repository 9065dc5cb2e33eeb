/*
 * A playlist track that goes as a Parcelable to AudioService and in broadcasts, and is also
 * Serializable. Its parcel holds title, description, path and duration in that order, and CREATOR
 * reads them back in the same order.
 */
package com.bribera.topringtonenokiajadul;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One track of a playlist: its title, description, URL and duration.
 */
public class AudioItem implements Parcelable, Serializable {

	String title;
	String description;
	/** The track's URL, resolved against its playlist's root URL. */
	String path;
	/**
	 * Milliseconds; readTrackInfo may set it from the file's tags.
	 */
	long duration;

	AudioItem(final String title, final String description, final String path, final long duration) {
		this.title = title;
		this.description = description;
		this.path = path;
		this.duration = duration;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(path);
		// The order of these writes must match the reads in createFromParcel.
		dest.writeLong(duration);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readLong());
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
