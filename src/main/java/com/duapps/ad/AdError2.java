/*
 * Fixed error values shared across the SDK, each pairing a code with a message. Instances cannot
 * change, so the same constant can be handed to any listener. Other codes, such as an HTTP status,
 * are wrapped with the constructor.
 */
package com.duapps.ad;

/**
 * An error of the ad SDK: a code and a message.
 */
public class AdError2 {
    public static final AdError2 NO_NETWORK = new AdError2(1000, "Network Error");
    public static final AdError2 NO_FILL = new AdError2(1001, "No Fill");
    /**
     * Its code is also what AdRequestManager passes to onError when a request fails or has no
     * server address.
     */
    public static final AdError2 SERVER_ERROR = new AdError2(2000, "Server Error");
    public static final AdError2 TIMEOUT = new AdError2(3000, "Time Out");
    public static final AdError2 NO_CHANNEL = new AdError2(3001, "No Channel");
    public static final AdError2 NO_NETWORK_FLAGGED = new AdError2(3002, "Network Error, loading is paused");
    public static final AdError2 CACHE_DISABLED = new AdError2(3003, "Cache Disabled");
    public static final AdError2 SOURCE_DISABLED = new AdError2(3004, "Source Disabled");

    private final int errorCode;
    private final String errorMessage;

    public AdError2(int code, String msg) {
        this.errorCode = code;
        this.errorMessage = msg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "AdError2{" + errorCode + ", " + errorMessage + "}";
    }
}
