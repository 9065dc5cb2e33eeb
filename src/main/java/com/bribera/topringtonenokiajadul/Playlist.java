package com.bribera.topringtonenokiajadul;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, tracks and the metadata that the playlist managers carry over when
 * they expand it.
 */
public class Playlist implements Serializable {

	String id;
	String title;
	/** The tracks that a screen shows. */
	List<AudioItem> tracks = new ArrayList<AudioItem>();
	/** The URL that the tracks' file names are resolved against. */
	String rootUrl;

	// Metadata that the playlist managers copy onto the expander
	long defTrackDuration;
	String defTrackType;
	int defTrackBitRate;
	String defaultTitle;
	String defaultDescription;
	String defaultTrackType;
	String description;
	String author;
	String creator;
	String genre;
	String artwork;
	String image;
	String icon;
	String info;
	String annotation;
	String notes;
	String source;
	String version;
	String language;
	String category;
	String categories;
	String metadata;
	String date;
	String created;
	String dateAdded;
	String dateModified;
	List<AudioItem> items;
	String[] trackFiles;
	String[] trackTitles;
	String[] trackDescriptions;
	String[] trackTypes;

	Playlist(final String id, final String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Reads and writes a playlist file in the app's files: the time it was saved, then the
	 * playlist. Another thread may set its state to CANCELLED to stop it.
	 */
	static class PlaylistLoader {

		enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		volatile LoaderState state = LoaderState.PENDING;
		/** The time the file was saved, in milliseconds. */
		long timestamp;

		private Playlist playlist;
		private String fileName;

		PlaylistLoader() {
		}

		PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file's header; FileNotFoundException when there is no such file. */
		void load(final Context context, final String fileName) throws IOException {
			if (!start()) {
				return;
			}
			this.fileName = fileName;
			try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
				timestamp = in.readLong();
			} catch (final IOException e) {
				fail();
				throw e;
			}
			finish();
		}

		/** Reads the playlist that follows the header; null when cancelled, IOException when unreadable. */
		Playlist getPlaylist(final Context context) throws IOException {
			if (playlist == null && fileName != null && !isCancelled()) {
				try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
					in.readLong();
					playlist = (Playlist) in.readObject();
				} catch (final IOException | ClassNotFoundException e) {
					fail();
					throw e instanceof IOException ? (IOException) e : new IOException(e);
				}
			}
			return isCancelled() ? null : playlist;
		}

		/** Writes the time now and the playlist to the named file. */
		void save(final Context context, final String fileName) throws IOException {
			if (!start()) {
				return;
			}
			timestamp = System.currentTimeMillis();
			try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
				out.writeLong(timestamp);
				out.writeObject(playlist);
			} catch (final IOException e) {
				fail();
				throw e;
			}
			finish();
		}

		private boolean start() {
			if (isCancelled()) {
				return false;
			}
			state = LoaderState.RUNNING;
			return true;
		}

		private void finish() {
			if (state == LoaderState.RUNNING) {
				state = LoaderState.FINISHED;
			}
		}

		private void fail() {
			if (state != LoaderState.CANCELLED) {
				state = LoaderState.FAILED;
			}
		}

		boolean isPending() { return state == LoaderState.PENDING; }
		boolean isRunning() { return state == LoaderState.RUNNING; }
		boolean isCancelled() { return state == LoaderState.CANCELLED; }
		boolean isFailed() { return state == LoaderState.FAILED; }
	}

	/**
	 * Expands a playlist with one track per entry of four parallel arrays. It is a playlist
	 * itself, so the metadata set on it stays with the result.
	 */
	static class PlaylistExpander extends Playlist {

		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		PlaylistExpander(final String id, final String title) {
			super(id, title);
		}

		/** Appends one track per file, its path resolved against rootUrl. */
		PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
			if (!isCancelled()) {
				state = PlaylistLoader.LoaderState.RUNNING;
				final List<AudioItem> expanded = new ArrayList<AudioItem>(tracks != null ? tracks : new ArrayList<AudioItem>());
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					final String path = rootUrl != null ? URI.create(rootUrl).resolve(files[i]).toString() : files[i];
					expanded.add(new AudioItem(titles[i], descriptions[i], path, defTrackDuration));
				}
				tracks = expanded;
			}
			return this;
		}

		/** The expanded playlist, null once cancelled. */
		Playlist build() {
			if (isCancelled()) {
				return null;
			}
			state = PlaylistLoader.LoaderState.FINISHED;
			return this;
		}

		void cancel() { state = PlaylistLoader.LoaderState.CANCELLED; }
		boolean isPending() { return state == PlaylistLoader.LoaderState.PENDING; }
		boolean isRunning() { return state == PlaylistLoader.LoaderState.RUNNING; }
		boolean isCancelled() { return state == PlaylistLoader.LoaderState.CANCELLED; }
	}
}
