/*
 * Holds the five tags read off one audio file; every field is final and set only by the
 * constructor.
 */
package com.bribera.topringtonenokiajadul;

/**
 * The tags read off an audio file.
 */
final class TrackInfo {

	final String title;
	final String artist;
	final String album;
	final String genre;
	final String year;

	TrackInfo(final String title, final String artist, final String album, final String genre, final String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.genre = genre;
		this.year = year;
	}
}
