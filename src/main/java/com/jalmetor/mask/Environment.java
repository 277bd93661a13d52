package com.jalmetor.mask;

/**
 * Tells whether the app talks to the production server.
 */
public class Environment {

    public static String BASE_URL_PRODUCTION = "https://service-host.example/mask/";

    /**
     * Exact string comparison, so a difference in scheme or trailing slash counts as
     * non-production. BASE_URL_PRODUCTION is not final, so reassigning it changes the result.
     */
    public static boolean isProduction() {
        return Constants.BASE_URL.equals(BASE_URL_PRODUCTION);
    }
}
