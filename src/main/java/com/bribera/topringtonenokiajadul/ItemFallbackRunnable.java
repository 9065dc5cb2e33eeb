package com.bribera.topringtonenokiajadul;

/**
 * {@link Runnable} that displays the currently playing item's
 * info on the screen without further track info.
 */
final class ItemFallbackRunnable implements Runnable {

	/** Audio227707 activity that posted this {@link Runnable}. */
	Audio227707 outer;

	/** Currently playing audio item. */
	AudioItem item;

	ItemFallbackRunnable(Audio227707 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	/**
	 * Runs the action of this {@link Runnable},
	 * i.e. display the currently playing item's
	 * info on the screen.
	 */
	@Override
	public final void run() {
		// Same outcome as ItemInfoCallback with null track info. Here delayEnablingButtons runs
		// before displayInfo instead of after.
		outer.removeDialog(3);

		outer.cancelHandlers();
		outer.delayEnablingButtons();

		// Artist, album, year and comment are blank strings, not null.
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;

		outer.displayInfo();

		outer.infoReady = true;
		outer.showDialog(2);
	}

}
