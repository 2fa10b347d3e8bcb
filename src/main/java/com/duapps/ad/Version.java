/*
 * Exposes the SDK version as the text after the hyphen, "1.2.7".
 */
package com.duapps.ad;

/**
 * SDK版本号.
 */
public interface Version {
    public static final String VERSION = "CW-1.2.7".split("-")[1];
}
