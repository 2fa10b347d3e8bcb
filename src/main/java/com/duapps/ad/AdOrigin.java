package com.duapps.ad;

/**
 * Where an ad came from: the slot id, the server's log id and the ad source.
 */
public class AdOrigin {
    public final int sid;
    public final String logId;
    public final String source;

    public AdOrigin(int sid, String logId, String source) {
        this.sid = sid;
        this.logId = logId;
        this.source = source;
    }
}
