package com.duapps.ad;

/**
 * AdFactory 创建的广告对象的公共接口
 */
public interface AdItem {
    /**
     * Sets the listener that receives the loaded ad or the error, on the main thread.
     */
    void setAdListener(AdListener2 listener);

    /**
     * Starts loading one ad.
     */
    void startLoad();

    /**
     * Stops the load in progress.
     */
    void stop();

}
