package com.duapps.ad;

/**
 * Results of parsing an ad URL in an AdWebView. On success onSuccess and then onResult are called.
 */
public interface ParseResultHandler {
    void onSuccess(AdInfo info, ParseResult result);

    void onResult(AdInfo info, ParseResult result);

    void onFailure(AdInfo info, ParseResult result);
}
