/*
 * Returns https when the secure flag is set and http otherwise; the flag starts false.
 */
package com.duapps.ad;

public class Protocol {
    private static final String userAgent = System.getProperty("http.agent");

    /**
     * 默认情况下，采用http
     **/
    private static boolean secure = false;

    public static String getScheme() {
        if (secure) {
            return "https";
        }
        return "http";
    }
}
