/*
 * IntentService that deserializes a HashMap of CacheItem from the file named in EXTRA_FILENAME and
 * broadcasts LOADED with it wrapped in an AudioCacheMap. A missing file loads as an empty map. An
 * unreadable file, or one holding another type, gives ERROR. Every broadcast carries the file name
 * and the cache category.
 */
package com.bribera.topringtonenokiajadul;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the audio cache from the named file in the app's files and broadcasts it. A file that does
 * not exist yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {

	static final String BROADCAST_PREFIX = "com.bribera.topringtonenokiajadul.AudioCacheLoader.broadcast.";
	static final String EXTRA_AUDIO_CACHE = "com.bribera.topringtonenokiajadul.extra.AUDIO_CACHE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final Intent broadcast = new Intent(BROADCAST_PREFIX + "LOADED");
		try (ObjectInputStream in = new ObjectInputStream(openFileInput(fileName))) {
			broadcast.putExtra(EXTRA_AUDIO_CACHE, new AudioCacheMap((HashMap<String, CacheItem>) in.readObject()));
		} catch (final FileNotFoundException e) {
			broadcast.putExtra(EXTRA_AUDIO_CACHE, new AudioCacheMap());
		} catch (final IOException | ClassNotFoundException | ClassCastException e) {
			e.printStackTrace();
			// Only the action is swapped on the same intent, and no cache extra is attached.
			broadcast.setAction(BROADCAST_PREFIX + "ERROR");
		}
		broadcast.addCategory(AudioCacheService.INTENT_FILTER_CATEGORY);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		sendBroadcast(broadcast);
	}
}
