/*
 * Runs a waterfall of ad channels for one ad type and scene. The constructor picks and builds the
 * ordered channels. After its checks, startLoad either hands out a pending cached ad or resets
 * every channel and posts a poll to a background handler thread. The poll walks the channels in
 * order, pausing about 10 ms per step, and delivers the first held ad whose time window has
 * opened; otherwise it reports an error once every channel is ready or the total timeout passes.
 * Per-channel failures and timeouts pass their unfilled capacity to later channels through
 * fillChannels. Results reach the listener on the main thread, where loading is cleared so the
 * next startLoad can run.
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

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AdChannelManager implements Handler.Callback, AdItem {
    private static final String TAG = "ch";
    private final String scene;
    private Context context;
    /**
     * Channel names in waterfall order after filtering. fillChannels treats a channel's
     * channelIndex as its position here, and the window setup walks this list by index. It is a
     * synchronized list and also the monitor the poll waits on.
     */
    private List<String> channelNames;
    /**
     * Channel objects keyed by name, filled by ChannelUtils.initChannels. The poll compares
     * loadedChannels against this map's size, not against channelNames.
     */
    ConcurrentHashMap<String, BaseAd<NativeAd2>> adChannels;
    private ChannelConfig channelConfig;
    /**
     * Channels the current poll has counted as ready. It is cleared at each fresh startLoad and
     * grown on the request thread.
     */
    private List<String> loadedChannels;
    /**
     * Total timeout of the channels
     */
    private long timeout;
    /**
     * Background thread whose looper runs handleMessage, so the poll loop and per-channel timeouts
     * do not block the thread that calls startLoad.
     */
    private HandlerThread requestThread;
    private Handler requestHandler;

    /**
     * Global listener to receive the callback
     */
    AdListener2 listener;

    /**
     * The message when the ad is timeout
     */
    private static final int MSG_TIMEOUT = 101;
    /**
     * Written by stop and startLoad and read inside the poll loop on the request thread; volatile
     * so the loop sees the change.
     */
    private volatile boolean stopped;
    /**
     * True from startLoad until a result reaches the listener on the main thread or stop is
     * called; a startLoad while it is true does nothing past its error checks.
     */
    private volatile boolean loading;

    /**
     * onAdLoaded hands a loaded ad to the listener's onAdLoaded, and onAdError with EmptyAd hands a
     * failure to its onAdError. Both switch to the main thread when needed and clear loading there.
     */
    private AdCallback channelListener = new AdCallback() {
        @Override
        public final void onAdLoaded(final NativeAd2 ad) {
            if (TaskScheduler.isMainThread()) {
                if (listener != null) {
                    listener.onAdLoaded(ad);
                }
                loading = false;
            } else {
                TaskScheduler.runOnMainThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (listener != null) {
                            listener.onAdLoaded(ad);
                        }
                        loading = false;
                    }
                });
            }
        }

        @Override
        public final void onAdError(final BaseAd ad, final AdError2 cause) {
            // EmptyAd marks a final error for the whole load. Any other ad is one channel's
            // failure, handled by passing its shortfall on.
            if (EmptyAd.INSTANCE.equals(ad)) {
                if (TaskScheduler.isMainThread()) {
                    if (listener != null) {
                        listener.onAdError(cause);
                    }
                    loading = false;
                } else {
                    TaskScheduler.runOnMainThread(new Runnable() {
                        @Override
                        public final void run() {
                            if (listener != null) {
                                listener.onAdError(cause);
                            }
                            loading = false;
                        }
                    });
                }
                return;
            }
            // getCapacity() minus getWeight(). A positive shortfall, for example 3 - 1 = 2, is
            // passed on to the channels that follow.
            int availCount = ad.getCapacity() - ad.getWeight();
            if (availCount > 0) {
                fillChannels(availCount, ad);
            }
        }

        // Unlike the other callbacks, opened is always posted to the main thread, even when
        // already on it, and does not touch loading.
        @Override
        public final void onOpened() {
            TaskScheduler.runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    if (listener != null) {
                        listener.onOpened();
                    }
                }
            });
        }
    };

    private int adType;
    private int loadType;
    /**
     * When set, the next startLoad tries dispatchCached first and skips the poll if a held ad is
     * delivered.
     */
    private boolean hasPendingCache;

    public AdChannelManager(Context cxt, int adType, int loadType, String scene) {
        adChannels = new ConcurrentHashMap<>();
        channelNames = Collections.synchronizedList(new ArrayList<String>());
        loadedChannels = Collections.synchronizedList(new ArrayList<String>());
        context = cxt;
        this.adType = adType;
        this.loadType = loadType;
        this.scene = scene;
        // The last flag is true only for the offerwall scene.
        channelConfig = ChannelConfigManager.getInstance(context).getChannelConfig(this.adType, true,
                TextUtils.equals(this.scene, "offerwall"));
        List<String> configChannelNames = channelConfig.channelNames;
        // A page config for this ad type selects plain filtering; otherwise channels are also
        // filtered by scene.
        if (PageConfigManager.getInstance(context).hasKey(this.adType)) {
            channelNames.addAll(ChannelUtils.filterChannels(configChannelNames, context, this.adType));
        } else {
            channelNames.addAll(ChannelUtils.filterChannelsByScene(configChannelNames, context, this.adType, this.scene));
        }
        // initChannels fills adChannels for the chosen names and returns the total timeout. The
        // poll uses it as its overall budget, and startLoad uses it to lay out each channel's
        // window.
        this.timeout = ChannelUtils.initChannels(context, this.adType, loadType, channelNames, adChannels, this.scene);
        // init listeners.
        loadChannels();
        requestThread = new HandlerThread("adRequest", Process.THREAD_PRIORITY_BACKGROUND);
        requestThread.start();
        requestHandler = new Handler(requestThread.getLooper(), this);
    }

    /**
     * Registers the channel listener on every configured channel
     */
    private void loadChannels() {
        // Iterating a synchronized list needs its lock held by hand. Names without a built channel
        // are skipped.
        synchronized (channelNames) {
            for (String channelName : channelNames) {
                if (hasChannel(channelName)) {
                    adChannels.get(channelName).setListener(channelListener);
                }
            }
        }
    }

    /**
     * Schedules a timeout event after ms delay.
     *
     * @param channelName
     */
    private void scheduleTimeout(final String channelName) {
        // Each channel has its own timeout from the config; when it fires, handleMessage passes
        // any shortfall on. The name is the message obj so the timeout can be matched back to its
        // channel.
        final long timeOut = channelConfig.getTimeout(channelName);
        Message msg = requestHandler.obtainMessage();
        msg.what = MSG_TIMEOUT;
        msg.obj = channelName;
        requestHandler.sendMessageDelayed(msg, timeOut);
    }

    /**
     * 填充下一个channel, 只填充需要剩下的缓存数目
     *
     * @param availCount
     * @param source     notify 的channel
     */
    private void fillChannels(int availCount, BaseAd source) {
        //顺序填充
        while (availCount > 0) {
            // The source's channelIndex is read as its position in channelNames. At the last
            // channel there is nowhere to pass the shortfall.
            int index = source.channelIndex;
            if (index == channelNames.size() - 1) {
                return;
            }
            String channelName = channelNames.get(index + 1);
            if (TextUtils.isEmpty(channelName)) {
                return;
            }
            BaseAd currentChannel = adChannels.get(channelName);
            if (currentChannel == null) {
                return;
            }
            // Only a channel not yet requested is switched on and counted; one already requested
            // is stepped over without reducing the shortfall. Example: a shortfall of 2 and a next
            // capacity of 1 leave 1, so the channel after it is enabled too; a capacity of 2 or
            // more ends the walk.
            if (!currentChannel.requested) {
                currentChannel.setNotifyEnabled(true);
                scheduleTimeout(channelName);
                availCount -= currentChannel.getCapacity();
                if (availCount <= 0) {
                    return;
                }
            }
            // The next round starts from the channel just visited.
            source = currentChannel;
        }
    }

    /**
     * Starts one load round. Every outcome, including the network and empty-list errors, reaches
     * the listener through channelListener with EmptyAd, which also clears loading on the main
     * thread.
     */
    public void startLoad() {
        // check network availability
        if (!CommonUtils.isNetworkAvailable(context)) {
            if (AdConfig.hasNoNetworkFlag(context)) {
                channelListener.onAdError(EmptyAd.INSTANCE, AdError2.NO_NETWORK_FLAGGED);
                return;
            } else {
                channelListener.onAdError(EmptyAd.INSTANCE, AdError2.NO_NETWORK);
                return;
            }
        }

        if (this.channelNames.size() == 0) {
            channelListener.onAdError(EmptyAd.INSTANCE, AdError2.NO_CHANNEL);
            return;
        }

        if (loading) {
            return;
        }
        // stopped is cleared before the poll is posted so a stop from an earlier round does not
        // end this one at once.
        stopped = false;
        loading = true;

        // A delivered pending ad ends the round here with no poll; loading is cleared when that
        // delivery reaches the main thread.
        if (!dispatchCached()) {
            // Per-round reset: ready, requested and expired are cleared on each built channel
            // while its window is laid out below.
            loadedChannels.clear();
            long currentTimeout = timeout;
            synchronized (channelNames) {
                // Sets, counting back from timeout, the elapsed time after which each channel's
                // cached ad may be used. Example: timeout 3000 and waitTime 1000 on three
                // channels gives 0, 1000, 2000 by index. The first channel always gets 0.
                for (int i = channelNames.size() - 1; i >= 0; i--) {
                    String channelName = channelNames.get(i);
                    if (hasChannel(channelName)) {
                        BaseAd currentChannel = adChannels.get(channelName);
                        currentChannel.ready = false;
                        currentChannel.requested = false;
                        currentChannel.expired = false;
                        if (i != 0) {
                            currentTimeout -= currentChannel.waitTime;
                            currentChannel.windowStart = currentTimeout;
                        } else {
                            currentChannel.windowStart = 0;
                        }
                    }
                }
            }

            // The poll runs on the request thread, and handleMessage drops any duplicate load
            // message first.
            requestHandler.sendEmptyMessage(MSG_LOAD_CHANNEL);
        }
    }

    /**
     * Returns true only when the pending flag was set and, in list order, a channel has weight
     * above zero and a non-null ad; that one ad is delivered.
     */
    private boolean dispatchCached() {
        if (!hasPendingCache) {
            return false;
        }
        // The flag is one-shot: it is cleared before the search, so a failed search leaves the
        // next startLoad to poll.
        hasPendingCache = false;

        synchronized (channelNames) {
            for (String channel : channelNames) {
                if (hasChannel(channel)) {
                    BaseAd<NativeAd2> channelCache = adChannels.get(channel);
                    if (channelCache.getWeight() > 0) {
                        NativeAd2 adCached = channelCache.getAd();
                        if (adCached != null) {
                            channelListener.onAdLoaded(adCached);
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    private static final int MSG_LOAD_CHANNEL = 100;

    @Override
    public boolean handleMessage(Message msg) {
        // Both messages run one at a time on the request thread, so a channel timeout queued
        // during a poll is handled only after that poll ends.
        switch (msg.what) {
            // Handler matches obj by identity, so only pending timeouts carrying this same name
            // String are dropped.
            case MSG_TIMEOUT:
                // Remove this channel's time out msg
                requestHandler.removeMessages(MSG_TIMEOUT, msg.obj);

                // Channel is time out. Notify the channel is down and fill the channel.
                String channelName = (String) msg.obj;
                // This channel is marked expired and passed on only while it is still short.
                if (hasChannel(channelName)) {
                    BaseAd currentChannel = adChannels.get(channelName);
                    // Weight is taken as the ads held and capacity as the target. Example:
                    // capacity 2 and weight 0 give a shortfall of 2 for the following channels,
                    // while a full channel stays unexpired.
                    int validCount = currentChannel.getWeight();
                    final int availCount = currentChannel.getCapacity() - validCount;
                    if (availCount > 0) {
                        currentChannel.expired = true;
                        fillChannels(availCount, currentChannel);
                    }
                }
                break;
            case MSG_LOAD_CHANNEL:
                // Removes queued duplicate load messages so they do not start another poll after
                // this one.
                requestHandler.removeMessages(MSG_LOAD_CHANNEL);
                try {
                    //totalTimeout
                    final long startTime = SystemClock.elapsedRealtime();
                    // The poll ends when a result sets finished or when stopped is set; each pass
                    // walks all channels in order, then starts again from the first.
                    boolean finished = false;
                    while (!finished && !stopped) {
                        synchronized (channelNames) {
                            for (String channel : channelNames) {

                                // A stop seen mid-pass reports NO_FILL; a stop seen only by the
                                // while test ends the poll without any report.
                                if (stopped) {
                                    // final notify ad was not ready
                                    channelListener.onAdError(EmptyAd.INSTANCE, AdError2.NO_FILL);
                                    break;
                                }

                                // Paces the poll at about 10 ms per channel step. wait releases
                                // the lock on channelNames meanwhile, and an early wake only
                                // shortens the pause.
                                channelNames.wait(10);
                                long elapsed = SystemClock.elapsedRealtime() - startTime;
                                // Past the total timeout, the next channel reached reports TIMEOUT
                                // and ends the poll.
                                if (elapsed <= timeout) {
                                    // Channels already counted as ready, and names with no built
                                    // channel, are skipped.
                                    if (loadedChannels.contains(channel) || !adChannels.containsKey(channel)
                                            && adChannels.get(channel) == null) {
                                        continue;
                                    }
                                    BaseAd currentChannel = adChannels.get(channel);
                                    // A ready channel is only counted here, never delivered; once
                                    // the count equals the map's size, the poll ends with an
                                    // error.
                                    if (currentChannel.ready) {
                                        // realTimeout
                                        linkChannelTime(channel);
                                        if (!loadedChannels.contains(channel)) {
                                            loadedChannels.add(channel);
                                        }
                                        if (loadedChannels.size() != ((AbstractMap<String, BaseAd<NativeAd2>>) adChannels)
                                                .keySet().size()) {
                                            continue;
                                        }
                                        // NO_FILL unless every channel is download or dlh and the
                                        // download channel is ready with a lastError. Example:
                                        // channels download and dlh report that lastError, but
                                        // adding any other channel reports NO_FILL.
                                        AdError2 error = AdError2.NO_FILL;
                                        int realSize = 0;
                                        // filter the download\dlh type error
                                        for (String realChannel : ((AbstractMap<String, BaseAd<NativeAd2>>) adChannels)
                                                .keySet()) {
                                            if (TextUtils.equals(realChannel, "download")) {
                                                AdDownLoader downloadAdLoader = (AdDownLoader) adChannels.get(realChannel);
                                                if (downloadAdLoader.ready && downloadAdLoader.lastError != null) {
                                                    error = downloadAdLoader.lastError;
                                                }
                                            }
                                            if (!TextUtils.equals(realChannel, "download")
                                                    && !TextUtils.equals(realChannel, "dlh")) {
                                                realSize++;
                                            }
                                        }
                                        if (realSize == 0) {
                                            channelListener.onAdError(EmptyAd.INSTANCE, error);
                                        } else {
                                            channelListener.onAdError(EmptyAd.INSTANCE, AdError2.NO_FILL);
                                        }
                                    } else if (currentChannel.getWeight() <= 0) {
                                        if (!currentChannel.loading && !currentChannel.requested) {
                                            currentChannel.setNotifyEnabled(false);
                                        }
                                        continue;
                                    } else {
                                        // Example with windows 0, 1000 and 2000: at 500 ms only
                                        // the first channel's held ad can go out; at 1500 ms the
                                        // second's can too, but list order still puts the first
                                        // one ahead.
                                        long windowStart = adChannels.get(channel).windowStart;
                                        // A cached ad is used only when elapsed lies strictly
                                        // between the channel's windowStart and timeout.
                                        if (!(elapsed > windowStart && elapsed < timeout)) {
                                            continue;
                                        }
                                        // use the old ad
                                        NativeAd2 adIfAvailable = (NativeAd2) currentChannel.getAd();
                                        if (adIfAvailable == null) {
                                            continue;
                                        }
                                        // Delivery ends the poll; the listener gets the ad on the
                                        // main thread.
                                        channelListener.onAdLoaded(adIfAvailable);
                                    }
                                } else {
                                    channelListener.onAdError(EmptyAd.INSTANCE, AdError2.TIMEOUT);
                                }
                                // Reached only after an ad, an all-ready error or a timeout error;
                                // every skip above uses continue instead.
                                finished = true;
                                break;
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                break;
        }
        // Returning false lets Handler's own handleMessage run as well, which for a plain Handler
        // does nothing.
        return false;
    }

    /**
     * Shifts windowStart one slot toward the end for every channel after the ready one. It walks
     * backwards so each channel reads its neighbour's old value. Example: 0, 1000, 2000 with
     * channel 0 ready becomes 0, 0, 1000.
     */
    private void linkChannelTime(String channel) {
        // Runs while the poll holds the lock on channelNames. The last channel has no later ones,
        // so nothing shifts.
        int index = channelNames.indexOf(channel);
        int count = channelNames.size() - 1;
        if (index != count) {
            for (int i = count; i > index; i--) {
                if (i - 1 >= 0) {
                    String refChannelName = channelNames.get(i);
                    String targetChannelName = channelNames.get(i - 1);
                    BaseAd refChannel = adChannels.get(refChannelName);
                    BaseAd targetChannel = adChannels.get(targetChannelName);
                    if (refChannel != null && targetChannel != null) {
                        // A pair with a missing channel is skipped, so that window keeps its
                        // value.
                        refChannel.windowStart = targetChannel.windowStart;
                    }
                }
            }
        }

    }

    private boolean hasChannel(String channel) {
        return adChannels.containsKey(channel) && adChannels.get(channel) != null;
    }

    /**
     * Sets the listener that receives the loaded ad, the error and the opened event.
     */
    public void setAdListener(AdListener2 listener) {
        this.listener = listener;
    }

    /**
     * Pending messages are not cancelled. A running poll ends at its next check of stopped, and a
     * result already posted to the main thread still arrives.
     */
    public void stop() {
        loading = false;
        stopped = true;
    }

    /**
     * Only a FacebookNativeChannel accepts placement IDs. Any other "facebook" channel is
     * left unchanged and the call is logged.
     */
    public final void setPlacementIds(List<String> placementIds) {
        if (hasChannel("facebook")) {
            BaseAd baseAd = adChannels.get("facebook");
            if (baseAd != null && baseAd instanceof FacebookNativeChannel) {
                FacebookNativeChannel facebookChannel = (FacebookNativeChannel) baseAd;
                facebookChannel.setPlacementIds(placementIds);
            } else {
                AdLog.d(TAG, "Facebook Interstitial Ad doesn't support set placement ID dynamically.");
            }
        }
    }
}
