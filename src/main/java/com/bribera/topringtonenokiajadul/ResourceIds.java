package com.bribera.topringtonenokiajadul;

/**
 * The app's resource ids that its views read.
 */
final class ResourceIds {

	private ResourceIds() {
	}

	static final class StyleableIds {

		private StyleableIds() {
		}

		/** Indices: 0 fit, 1 heightRatio, 2 ratioParentId, 3 widthRatio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
