package com.duapps.ad;

/**
 * Told of a finished download: the package it holds (may be empty), the ad source and its title.
 */
public interface ResultCallback {
    void onResult(String packageName, String adSource, String title);
}
