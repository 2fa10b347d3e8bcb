/*
 * Reports a load outcome for an ad slot: either a result or an error message.
 */
package com.duapps.ad;

interface LoadCallback<T> {
    void onResult(int adSlot, T rst);

    void onError(int adSlot, String errMsg);
}
