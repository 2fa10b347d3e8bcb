/*
 * Keeps a pool of up to maxCount AdMob native ads for one ad slot, refilled on a private
 * background HandlerThread. load or setNotifyEnabled posts a cache check. The check counts the
 * valid pooled ads and, if there are too few, starts a chain of single requests; each request's
 * finishing callback posts the next one with a count one lower, until the count is used up and the
 * inherited loading flag is cleared. Loaded ads land in pendingAds from the AdLoader content or
 * app-install callbacks, and getAd or getCachedAd take them from the head, skipping invalid ones.
 * pendingAds is shared across threads, and its multi-step uses lock on it.
 */
package com.duapps.ad;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.duapps.ad.nativead.NativeAd2;
import com.duapps.ad.stats.StatsReporter;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import org.json.JSONStringer;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Native Ad
 *
 */
public class NativeAdLoader extends BaseAd implements Handler.Callback {
    static final String TAG = "dx";

    private static final int MSG_CHECK_ADCACHE = 0;
    private static final int MSG_LOAD_ADS = 2;

    private String adUnitId;
    private int maxCount;
    private NativeAdOptions.Builder optionsBuilder;

    /**
     * The list is synchronized, but iteration and multi-step removal still lock on it explicitly,
     * as pollLoadedAd and getWeight do.
     */
    final List<AdMobNativeAd> pendingAds = Collections.synchronizedList(new LinkedList<AdMobNativeAd>());

    /**
     * Bound to the loader's own HandlerThread, so handleMessage and every step of the load chain
     * run on that one thread.
     */
    Handler handler;

    /**
     * Told when a requested ad arrives or fails, for callers that wait on this loader alone.
     */
    private NativeAdListener nativeListener;

    @Override
    public final Object getAd() {
        // Each call consumes an ad: it is removed from the pool, and a fetch OK or FAIL stat is
        // reported.
        return pollLoadedAd();
    }

    public NativeAdLoader(Context context, int adSlot, long interval, int maxCount, String adUnitId, String placementInfo) {
        super(context, adSlot, interval, placementInfo);
        this.maxCount = maxCount;
        this.adUnitId = adUnitId;
        optionsBuilder = new NativeAdOptions.Builder();
        optionsBuilder.setReturnUrlsForImageAssets(false);
        optionsBuilder.setImageOrientation(NativeAdOptions.ORIENTATION_LANDSCAPE);
        // Each loader starts its own thread at background priority; destroy is what quits it.
        HandlerThread hthread = new HandlerThread("adnative", Process.THREAD_PRIORITY_BACKGROUND);
        hthread.start();
        handler = new Handler(hthread.getLooper(), this);
    }

    public final void setListener(NativeAdListener listener) {
        this.nativeListener = listener;
    }

    /**
     * Hands out one cached ad, or null.
     */
    public final NativeAd2 getCachedAd() {
        return (NativeAd2) getAd();
    }

    /**
     * Starts a refill of the pool.
     */
    public final void load() {
        // Goes through setNotifyEnabled, which also performs the network check and posts the cache
        // check.
        setNotifyEnabled(true);
    }

    /**
     * Drops the listener and the cached ads and ends the loader's thread.
     */
    public final void destroy() {
        nativeListener = null;
        pendingAds.clear();
        // Once the looper has quit, messages posted by later load calls or by in-flight ad
        // callbacks are not handled.
        handler.getLooper().quit();
    }

    @Override
    public final void setNotifyEnabled(boolean enabled) {
        super.setNotifyEnabled(enabled);
        // Without network nothing is posted, and requested keeps its previous value.
        if (!CommonUtils.isNetworkAvailable(context)) {
            return;
        }
        requested = true;
        handler.obtainMessage(MSG_CHECK_ADCACHE).sendToTarget();
    }

    private NativeAd2 pollLoadedAd() {
        AdMobNativeAd nad = null;
        synchronized (pendingAds) {
            // Drains from the head until a valid ad is found; any null or invalid entries met on
            // the way are dropped for good. Example: the pool [expired, valid A, valid B] returns
            // A and leaves [B].
            while (pendingAds.size() > 0) {
                nad = pendingAds.remove(0);
                if (nad != null && nad.isValid()) {
                    break;
                }
                nad = null;
            }
        }

        String action = (nad == null) ? "FAIL" : "OK";
        AdStatsReporter.reportFetch(context, action, adSlot);
        return nad;
    }

    @Override
    public final int getCapacity() {
        return maxCount;
    }

    /**
     * Counts the valid ads and, as a side effect, removes null or invalid ones, so the count
     * equals the pool size afterwards.
     */
    @Override
    public final int getWeight() {
        int weight = 0;
        synchronized (pendingAds) {
            Iterator<AdMobNativeAd> iterator = pendingAds.iterator();
            while (iterator.hasNext()) {
                AdMobNativeAd nad = iterator.next();
                if (nad == null || !nad.isValid()) {
                    iterator.remove();
                    continue;
                } else {
                    weight++;
                }
            }
            return weight;
        }
    }

    /**
     * Set when a request is issued, and read by the callbacks to report the load duration in
     * milliseconds of elapsed real time.
     */
    long requestStartTime;

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_CHECK_ADCACHE) {
            // Collapses queued duplicate checks, since one check covers them all.
            handler.removeMessages(MSG_CHECK_ADCACHE);
            // A chain that is already running refills the pool itself, so no second chain is
            // started alongside it.
            if (loading) {
                return true;
            }
            loading = true;
            // Example: maxCount 5 with 2 valid ads gives a diff of 3, so three requests run one
            // after another.
            int diff = maxCount - getWeight();
            if (diff > 0) {
                handler.obtainMessage(MSG_LOAD_ADS, diff, 0).sendToTarget();
            } else {
                loading = false;
            }
            return true;
        } else if (msg.what == MSG_LOAD_ADS) {
            final int count = msg.arg1;
            if (count > 0) {
                // A fresh wrapper is created for each request; it is registered as the AdLoader's
                // ad listener and carries the callback below.
                final AdMobNativeAd nad = new AdMobNativeAd(context, adSlot, placementId);
                nad.setAdListener(innerListener);
                nad.callback = new AdMobRequestListener() {
                    @Override
                    public void onAdLoaded() {
                        AdStatsReporter.reportLoad(context, adSlot, 200, SystemClock.elapsedRealtime() - requestStartTime);

                        // The next request is posted only after this one finishes, so requests run
                        // sequentially; the last one clears loading.
                        if (count > 1) {
                            handler.obtainMessage(MSG_LOAD_ADS, count - 1, 0).sendToTarget();
                        } else {
                            loading = false;
                        }
                        if (nativeListener != null) {
                            nativeListener.onAdLoaded(NativeAdLoader.this);
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        if (nativeListener != null) {
                            nativeListener.onAdClick(NativeAdLoader.this);
                        }
                    }

                    @Override
                    public void onAdImpression() {
                        // Upload admob impression
                        if (1 <= AdConfig.getReportLevel(context)) {
                            // Impression stats are sent only at report level 1 or higher, and
                            // itype is included only when placementId is set.
                            StatsReporter reporter = StatsReporter.getInstance(context);
                            try {
                                JSONStringer stringer = new JSONStringer().object().key("key").value("tctc")
                                        .key("sid").value(adSlot)
                                        .key("ts").value(System.currentTimeMillis());
                                if (!TextUtils.isEmpty(placementId)) {
                                    stringer.key("itype").value(placementId);
                                }
                                stringer.endObject();
                                reporter.report("admob", stringer.toString(), 0);
                            } catch (Exception e) {
                                // stats failures are ignored
                            }
                        }
                        if (innerListener != null) {
                            innerListener.onImpression();
                        }
                    }

                    @Override
                    public void onAdFailed(int code) {
                        AdStatsReporter.reportLoad(context, adSlot, code, SystemClock.elapsedRealtime() - requestStartTime);
                        if (count > 1) {
                            handler.obtainMessage(MSG_LOAD_ADS, count - 1, 0).sendToTarget();
                        } else {
                            // Only the last failure in a chain clears loading; ready is set when
                            // that failure's code is not 200.
                            loading = false;
                            if (code != 200) {
                                ready = true;
                            }
                        }
                        // The inner listener is skipped once the ad has expired, but
                        // nativeListener, if set, is told regardless.
                        if (!expired && innerListener != null) {
                            innerListener.onAdError(new AdError2(code, "No details msg from Admob"));
                        }
                        if (nativeListener != null) {
                            nativeListener.onAdError(NativeAdLoader.this, new AdError2(code, "No details msg from Admob"));
                        }
                    }
                };
                AdLoader.Builder bd = new AdLoader.Builder(context, adUnitId);
                bd.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                        // Either ad format sets its holder on nad and adds it to the pool under
                        // the pendingAds lock, so pollLoadedAd and getWeight never see a
                        // half-added ad.
                        if (appInstallAd != null) {
                            synchronized (pendingAds) {
                                nad.setAdWrapper(new NativeAdHolder(appInstallAd));
                                pendingAds.add(nad);
                            }
                        }
                    }
                });
                bd.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd contentAd) {
                        if (contentAd != null) {
                            synchronized (pendingAds) {
                                nad.setAdWrapper(new NativeAdHolder(contentAd));
                                pendingAds.add(nad);
                            }
                        }
                    }
                });
                // nad is registered as the AdLoader's ad listener, and the options request
                // landscape images without returning image URLs.
                AdLoader loader = bd.withAdListener(nad).withNativeAdOptions(optionsBuilder.build()).build();

                if (loader != null) {
                    AdRequest.Builder builder = new AdRequest.Builder();
                    // loading is set again here, and requestStartTime is taken after loadAd
                    // returns.
                    loading = true;
                    loader.loadAd(builder.build());
                    requestStartTime = SystemClock.elapsedRealtime();
                }
            } else {
                // A count of zero or less ends the chain.
                loading = false;
            }
            return true;
        }
        return false;
    }
}
