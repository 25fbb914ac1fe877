package com.elveren.utils;

import android.net.Uri;

/**
 * Class to handle filtering commands used to deal with URLs
 */
public class CommandFilter {

    /* URL schemes */
    public final static String COMMAND_PREFIX = "app://";
    public final static String COMMAND_DISMISS = COMMAND_PREFIX + "dismiss";
    public final static String SCHEME_SMS = "sms:";
    public final static String SCHEME_MAPS = "maps:";

    /*
        Convert iOS domain into Android version
     */
    public static String sanitiseURL(String url, String[] whiteList)
    {
        String returnvalue = null;

        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();

        for (String domain : whiteList)
        {
            if (hostMatchesDomain(host, domain))
            {
                String replacementHost = host.replace("osx", "android");
                if (!replacementHost.contains(".android.") && !replacementHost.startsWith("android."))
                    returnvalue = "https://" + replacementHost.replace(domain, "android." + domain + path);
                else
                    returnvalue = "https://" + replacementHost + path;
                // The first matching whitelist entry wins.
                break;
            }
        }

        return returnvalue;
    }

    public static boolean checkKnownExternalSchemes(String url)
    {
        // Plain prefix checks; a maps query must begin exactly "geo:0,0?q=".
        return  url.startsWith("tel:")
                || url.startsWith("sms:")
                || url.startsWith("mailto:")
                || url.startsWith("geo:0,0?q=")
                || url.startsWith("maps:");
    }

    public static boolean checkKnownInternalSchemes(String url)
    {
        return url.startsWith(COMMAND_PREFIX);
    }

    public static boolean checkKnownInternalHosts(String urlString, String[] whiteList)
    {
        Uri url = Uri.parse(urlString);
        String host = url.getHost();

        if (null == host)
            return false;

        for (String domain : whiteList) {
            if (hostMatchesDomain(host, domain)) {
                return true;
            }
        }

        return false;
    }

    /**
     * "example.com" matches "example.com" and "a.example.com" but not "badexample.com";
     * ".example.com" matches only subdomains.
     */
    private static boolean hostMatchesDomain(String host, String domain)
    {
        if (domain.startsWith("."))
            return host.endsWith(domain);

        return host.equals(domain) || host.endsWith("." + domain);
    }
}
