package com.bribera.topringtonenokiajadul;

/**
 * The largest bitmap that the hardware-accelerated canvas takes, as MaxTextureSizeLinearLayout
 * records it; 0 until then.
 */
final class TextureLimits {

	private TextureLimits() {
	}

	static int maxWidth;
	static int maxHeight;
}
