package com.pelbetia.ninjaopovespa.nellakharisma;

import android.content.Context;
import android.widget.Toast;

public class Market150395 {


    public void runIntent(Context context)
    {
        String link= context.getApplicationContext().getResources().getString(R.string.Market150395_sublink);
        if (MarketLinks.isAmazon())
        {
            String targetPackage = MarketLinks.extractPackage(link);
            // An empty package means the link could not be parsed, so a toast reports it and
            // nothing is opened.
            if (targetPackage.length() > 0) {
                MarketLinks.openMarket(context, "amzn://apps/"+targetPackage, "http://www.amazon.com/gp/mas/dl/" + targetPackage);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketLinks.isAlternativeMarket())
        {
            String chinaUrl = MarketLinks.getAlternativeMarketUrl(context, link);
            // A null or empty alternative URL opens nothing and shows no message.
            if (chinaUrl != null && !chinaUrl.equals(""))
            {
                MarketLinks.openMarket(context, chinaUrl, chinaUrl);
            }
        }
        else
        {
            String marketPlay = "market://";
            String htmlPlayStore = "http://play.google.com/store/";

            if (link.startsWith("details?"))
            {
                htmlPlayStore += "apps/" + link;
            }
            else if (link.startsWith("developer?"))
            {
                htmlPlayStore += "apps/" + link;
            }
            else if (link.startsWith("dev?"))
            {
                htmlPlayStore = "https://play.google.com/store/apps/" + link;
            }
            else
            {
                htmlPlayStore += link;
            }

            MarketLinks.openMarket(context, marketPlay+link, htmlPlayStore);

        }
    }

}
