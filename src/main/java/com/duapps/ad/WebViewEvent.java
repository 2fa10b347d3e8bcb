/*
 * Two web view lifecycle events, each holding its script call text in value.
 */
package com.duapps.ad;

public enum WebViewEvent {
    WEB_VIEW_DID_APPEAR("webviewDidAppear();"),
    WEB_VIEW_DID_CLOSE("webviewDidClose();");

    public String value;

    WebViewEvent(String _value) {
        value = _value;
    }

}
