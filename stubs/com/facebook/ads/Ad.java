// Stand-in for Facebook Audience Network's Ad (the network is not served here): an ad that carries
// the placement id it was loaded for.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    void loadAd();

    void destroy();
}
