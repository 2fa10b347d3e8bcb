package com.duapps.ad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The channels that load for an ad type, in order of preference, and how long each may take.
 */
public class ChannelConfig {
    static final long DEFAULT_TIMEOUT = 2000L;

    public List<String> channelNames = new ArrayList<>();
    final Map<String, Long> timeouts = new HashMap<>();

    /**
     * The time a channel has to fill before the next one is asked, in ms.
     */
    public long getTimeout(String channel) {
        Long timeout = timeouts.get(channel);
        return timeout != null ? timeout : DEFAULT_TIMEOUT;
    }
}
