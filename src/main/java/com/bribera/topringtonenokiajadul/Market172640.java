/*
 * Opens the store page named by the Market172640_sublink string resource in whichever store
 * MarketHelper reports, passing openMarketLink both a store-app link and a web link built from the
 * sublink.
 */
package com.bribera.topringtonenokiajadul;

import android.content.Context;
import android.widget.Toast;

public class Market172640 {

    public void runIntent(Context context) {
        final Context applicationContext = context.getApplicationContext();
        final String sublink = applicationContext.getResources().getString(R.string.Market172640_sublink);
        if (MarketHelper.isAmazonMarket()) {
            final String appName = MarketHelper.getAmazonAppName(sublink);
            // An empty app name shows a short toast instead of opening a link.
            if (appName.length() > 0) {
                String amazonMarketPrefix = "amzn://apps/";
                String amazonWebPrefix = "http://www.amazon.com/gp/mas/dl/";
                MarketHelper.openMarketLink(context, amazonMarketPrefix + appName, amazonWebPrefix + appName);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketHelper.isOtherMarket()) {
            final String appLink = MarketHelper.getOtherMarketLink(context, sublink);
            // With a null or empty link nothing opens and no message is shown.
            if (appLink != null && !appLink.equals("")) {
                MarketHelper.openMarketLink(context, appLink, appLink);
            }
        } else {
            String googlePlayMarketPrefix = "market://";
            String googlePlayWebPrefix = "http://play.google.com/store/";
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                googlePlayWebPrefix = "http://play.google.com/store/apps/";
            } else if (sublink.startsWith("dev?")) {
                googlePlayWebPrefix = "https://play.google.com/store/apps/";
            }
            MarketHelper.openMarketLink(context, googlePlayMarketPrefix + sublink, googlePlayWebPrefix + sublink);
        }
    }

}
