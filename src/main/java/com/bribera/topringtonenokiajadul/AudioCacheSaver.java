/*
 * IntentService that serializes the items map of the AudioCacheMap passed under the loader's cache
 * extra into the named private file, replacing what was there. It then broadcasts SAVED, or ERROR
 * on an I/O failure, with the file name and the cache category.
 */
package com.bribera.topringtonenokiajadul;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the audio cache that it is handed to the named file in the app's files.
 */
public class AudioCacheSaver extends IntentService {

	static final String BROADCAST_PREFIX = "com.bribera.topringtonenokiajadul.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final AudioCacheMap cache = intent.getParcelableExtra(AudioCacheLoader.EXTRA_AUDIO_CACHE);
		final Intent broadcast = new Intent(BROADCAST_PREFIX + "SAVED");
		try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE))) {
			// Only the bare HashMap is written, the form that AudioCacheLoader reads back.
			out.writeObject(cache.items);
		} catch (final IOException e) {
			e.printStackTrace();
			broadcast.setAction(BROADCAST_PREFIX + "ERROR");
		}
		broadcast.addCategory(AudioCacheService.INTENT_FILTER_CATEGORY);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		sendBroadcast(broadcast);
	}
}
