/*
 * Builds ad-list requests as a URL under /adlist with shared parameters (slot, page, size, mark,
 * SDK version and, when one is set, the license) and runs each one on TaskExecutor. The response
 * body is parsed as JSON, and its "settings" object is stored through AdConfig before the page
 * reaches the callback, so later config reads see the new values. One shared instance holds the
 * application context.
 */
package com.duapps.ad;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of the ad server: asks for a page of ads over HTTP (scheme from Protocol, address from
 * AdConfig) and answers through RequestCallback: onFinish() as the request starts, then onSuccess
 * with the HTTP status, or onError when the server cannot be reached or answers nonsense.
 */
public class AdRequestManager {
    private static final String TAG = "req";
    /**
     * Mark sent with requests that fill a channel's cache.
     */
    public static String requestMark = "cache_";
    /**
     * The server's default way of choosing ads.
     */
    public static final int defaultType = 0;

    private static AdRequestManager instance;
    private final Context context;

    private AdRequestManager(Context context) {
        this.context = context;
    }

    public static synchronized AdRequestManager getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context stops the singleton from holding an Activity.
            instance = new AdRequestManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Asks for the first page of size ads for a slot.
     */
    public void loadAds(int pos, String status, int os, int size, String mark,
                        RequestCallback<AdListResponse> callback) {
        // loadAds always asks for page 1 and adds status and os; requestAds takes the page as a
        // parameter and adds scene, mode and type instead.
        Uri.Builder builder = newRequest(pos, 1, size, mark)
                .appendQueryParameter("status", status)
                .appendQueryParameter("os", String.valueOf(os));
        send(pos, builder, callback);
    }

    /**
     * Asks for page pageIndex of size ads for a placement in a scene.
     */
    public void requestAds(int pid, String scene, int pageIndex, int mode, String mark,
                           RequestCallback<AdListResponse> callback, String adType, int size) {
        Uri.Builder builder = newRequest(pid, pageIndex, size, mark)
                .appendQueryParameter("scene", scene)
                .appendQueryParameter("mode", String.valueOf(mode))
                .appendQueryParameter("type", adType);
        send(pid, builder, callback);
    }

    private Uri.Builder newRequest(int pid, int page, int size, String mark) {
        Uri.Builder builder = new Uri.Builder().scheme(Protocol.getScheme())
                .encodedAuthority(AdConfig.getServerAddress(context))
                .path("/adlist")
                .appendQueryParameter("pid", String.valueOf(pid))
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("size", String.valueOf(size))
                .appendQueryParameter("mark", mark)
                .appendQueryParameter("sdk", Version.VERSION);
        // The license is read each time a request is built, so a license set later applies to the
        // next request.
        String license = PageConfigManager.license;
        if (!TextUtils.isEmpty(license)) {
            builder.appendQueryParameter("license", license);
        }
        return builder;
    }

    private void send(final int pid, final Uri.Builder builder, final RequestCallback<AdListResponse> callback) {
        // onFinish runs on the caller's thread before any check, so it fires even when the request
        // is refused just below.
        callback.onFinish();
        // With no address set, the request fails at once on the caller's thread without any
        // network call.
        if (TextUtils.isEmpty(AdConfig.getServerAddress(context))) {
            callback.onError(AdError2.SERVER_ERROR.getErrorCode(), "no ad server address");
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
                    // Connecting and reading each time out after 10 s; a timeout lands in the
                    // catch block and reaches the callback through onError.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    int status = connection.getResponseCode();
                    if (status != 200) {
                        // A non-200 status goes to onSuccess with a null body, so callers must
                        // check the status before reading the response.
                        callback.onSuccess(status, null);
                        return;
                    }
                    JSONObject json = new JSONObject(readAll(connection.getInputStream()));
                    // Settings are stored before the ads are parsed, so they are kept even if
                    // parsing the ads then throws.
                    AdConfig.update(context, json.optJSONObject("settings"));
                    callback.onSuccess(status, AdListResponse.fromJson(json));
                } catch (Exception e) {
                    AdLog.error(TAG, "request for " + pid + " failed", e);
                    // Some exceptions carry no message; String.valueOf turns a null message into
                    // the text "null".
                    callback.onError(AdError2.SERVER_ERROR.getErrorCode(), String.valueOf(e.getMessage()));
                } finally {
                    if (connection != null) {
                        // Runs on every path, including the early return for a non-200 status.
                        connection.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Reads the stream to its end in 4 KB chunks and decodes the collected bytes as UTF-8.
     */
    static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
