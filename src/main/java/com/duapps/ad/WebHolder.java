/*
 * Holds a single WebView reference in a public mutable field.
 */
package com.duapps.ad;

import android.webkit.WebView;

public final class WebHolder {
    public WebView      webView;
}
