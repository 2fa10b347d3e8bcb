/*
 * WebChromeClient that answers every JavaScript alert, confirm, prompt and before-unload dialog by
 * confirming it, so none of them is shown to the user.
 */
package com.duapps.ad;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;

/**
 * Custom WebChromeClient that confirms every JavaScript dialog instead of showing it.
 */

final class ConfirmingChromeClient extends WebChromeClient {

    /**
     * Confirms an alert dialog.
     */
    @Override
    public final boolean onJsAlert(@NonNull WebView view,
                                   @NonNull String url,
                                   @NonNull String message,
                                   @NonNull JsResult result) {
        result.confirm();
        // Returning true tells the WebView the dialog was handled, so it shows no dialog of its
        // own.
        return true;
    }

    /**
     * Confirms a confirm dialog.
     */
    @Override
    public final boolean onJsConfirm(@NonNull WebView view,
                                     @NonNull String url,
                                     @NonNull String message,
                                     @NonNull JsResult result) {
        result.confirm();
        // The page's confirm call sees an accept, as if the user chose OK.
        return true;
    }

    /**
     * Confirms a prompt dialog.
     */
    @Override
    public final boolean onJsPrompt(@NonNull WebView view,
                                    @NonNull String url,
                                    @NonNull String message,
                                    @NonNull String defaultValue,
                                    @NonNull JsPromptResult result) {
        // Uses the no-argument confirm, so neither the default value nor any typed text is passed
        // back explicitly.
        result.confirm();
        return true;
    }

    /**
     * Confirm dialog to show on leaving the page.
     */
    @Override
    public final boolean onJsBeforeUnload(@NonNull WebView view,
                                          @NonNull String url,
                                          @NonNull String message,
                                          @NonNull JsResult result) {
        // Confirming lets the page leave without asking the user.
        result.confirm();
        return true;
    }
}
