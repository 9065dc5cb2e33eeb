package com.bribera.topringtonenokiajadul;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens this app's page in the app store that the build targets.
 */
final class MarketHelper {

	static final int GOOGLE_PLAY = 0;
	static final int AMAZON = 1;
	static final int OTHER = 2;

	/** The store that the build targets. */
	static int targetStore = GOOGLE_PLAY;

	private MarketHelper() {
	}

	static boolean isAmazonMarket() {
		return targetStore == AMAZON;
	}

	static boolean isOtherMarket() {
		return targetStore == OTHER;
	}

	/** The Amazon link's "android?p=" part for the app id of a "details?id=" sublink, else "". */
	static String getAmazonAppName(final String sublink) {
		final Uri uri = Uri.parse("market://" + sublink);
		final String id = "details".equals(uri.getHost()) ? uri.getQueryParameter("id") : null;
		return id != null ? "android?p=" + id : "";
	}

	/** The sublink in the market scheme that other Android stores take. */
	static String getOtherMarketLink(final Context context, final String sublink) {
		return "market://" + sublink;
	}

	/** Views the market link; when no app takes it, the web link; else tells the user. */
	static void openMarketLink(final Context context, final String marketUri, final String webUri) {
		for (final String link : new String[] {marketUri, webUri}) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				return;
			} catch (final ActivityNotFoundException e) {
				// try the next link
			}
		}
		Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
	}
}
