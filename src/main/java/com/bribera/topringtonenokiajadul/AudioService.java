/*
 * Started service that plays one local file at a time with MediaPlayer. PLAY with a file replaces
 * any current player. PLAY without a file resumes only a paused player whose item has the same
 * path. PAUSE acts only while playing. Each state change, including completion and a failed start,
 * is broadcast with the state name and the current item.
 */
package com.bribera.topringtonenokiajadul;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Parcelable;

import java.io.IOException;

/**
 * Plays the local file of an audio item and broadcasts each change of its state with the item.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {

	enum State { Stopped, Playing, Paused }

	static final String ACTION_PLAY = "com.bribera.topringtonenokiajadul.action.PLAY";
	static final String ACTION_PAUSE = "com.bribera.topringtonenokiajadul.action.PAUSE";
	static final String BROADCAST_STATE_CHANGED = "com.bribera.topringtonenokiajadul.broadcast.STATE_CHANGED";
	static final String EXTRA_STATE = "com.bribera.topringtonenokiajadul.extra.STATE";
	static final String EXTRA_CURRENT_ITEM = "com.bribera.topringtonenokiajadul.extra.CURRENT_ITEM";
	/** The local file to play; without it PLAY resumes the paused item. */
	static final String EXTRA_FILE = "com.bribera.topringtonenokiajadul.extra.FILE";

	private MediaPlayer player;
	private AudioItem currentItem;
	/**
	 * Decides which commands act; Stopped is also the state after completion or a failed start.
	 */
	private State state = State.Stopped;

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent matches neither action and is ignored.
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			final AudioItem item = intent.getParcelableExtra(EXTRA_CURRENT_ITEM);
			final String file = intent.getStringExtra(EXTRA_FILE);
			if (file != null) {
				play(item, file);
			} else if (state == State.Paused && item != null && currentItem.path.equals(item.path)) {
				player.start();
				setState(State.Playing);
			}
		} else if (ACTION_PAUSE.equals(action) && state == State.Playing) {
			player.pause();
			setState(State.Paused);
		}
		// If the process is killed, the service is not recreated until another command arrives.
		return START_NOT_STICKY;
	}

	private void play(final AudioItem item, final String file) {
		// The old player is released before a new one is made, so at most one exists.
		release();
		currentItem = item;
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		try {
			player.setDataSource(file);
			// prepare blocks the main thread until the local file is ready.
			player.prepare();
			player.start();
			setState(State.Playing);
		} catch (final IOException | RuntimeException e) {
			e.printStackTrace();
			// A failed file leaves no player, and the state becomes Stopped, so a later PLAY
			// without a file does not resume.
			release();
			setState(State.Stopped);
		}
	}

	@Override
	public void onCompletion(final MediaPlayer mediaPlayer) {
		// The player is kept after completion; only the next play or onDestroy releases it.
		setState(State.Stopped);
	}

	private void setState(final State newState) {
		state = newState;
		final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATE, newState.name());
		// Sent as a Parcelable, so receivers read it with getParcelableExtra.
		intent.putExtra(EXTRA_CURRENT_ITEM, (Parcelable) currentItem);
		sendBroadcast(intent);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
