/*
 * Loads, caches and renders Facebook and AdMob interstitial, native and banner ads for named
 * placements. Each placement is configured by a JSON array of entries with ad_type, ad_source,
 * ad_id and p. The singleton's constructor starts a background thread that parses each remote
 * config string into adConfigs and saves the raw string in PrefsStore, so later calls can re-parse
 * from preferences when adConfigs lacks a key. Load paths fire one request per config entry in
 * parallel: for interstitials and natives the first ad to load may go to the caller and the rest
 * queue per placement in loadedAds, while banners keep the lowest p that has loaded. pollLoadedAd
 * hands out the oldest queued ad and starts a replacement load, and a Handler loop drops and
 * reloads expired entries.
 */
package garmerio.vpn.ad

import android.content.Context
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeAdView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import garmerio.vpn.activity.MainApplication
import garmerio.vpn.firebase.FirebaseConfig
import garmerio.vpn.utils.MessageLogger
import garmerio.vpn.utils.PrefsStore
import net.marsvpn.vpn.R
import org.json.JSONArray
import org.json.JSONException
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Process-wide singleton built only through obtain. Most state lives in two maps keyed by
 * placement name: adConfigs, which holds what to request, and loadedAds, which holds what has
 * already loaded.
 */
class AdManager private constructor(private val context: Context) {
    /**
     * Held weakly so the manager does not keep a listener alive; it is checked for a live referent
     * before each use.
     */
    private var configListener: WeakReference<ConfigListener>? = null
    /**
     * FIFO queue of ready ads per placement. Entries are appended by addLoadedAd from SDK
     * callbacks and removed from the front by pollLoadedAd, or dropped by purgeExpiredAds and
     * destroyAds.
     */
    private val loadedAds: HashMap<String, MutableList<AdEntry>> = HashMap()
    /**
     * Looked up by placement key after each cached ad is added, so a registered listener learns
     * that the queue for that placement has grown.
     */
    private val reloadListeners: WeakHashMap<String, PlacementReloadListener>? = WeakHashMap()
    private val preferences: PrefsStore?
    private var initialized = false
    /**
     * Application context used for every SDK ad object and for layout inflation, so no ad holds on
     * to an Activity.
     */
    private var appContext: Context
    /**
     * Set to true when the splash native ad is clicked and reset to false each time loadNativeAd
     * is called for the splash placement.
     */
    var splashAdPending: Boolean = false
    /**
     * A concurrent map because fetchAdConfigs writes it from its own thread while the load methods
     * read it from the caller's thread.
     */
    private val adConfigs: MutableMap<String, MutableList<AdInfo>> = ConcurrentHashMap()
    private val executor: ExecutorService?
    private val refreshHandler: Handler

    /**
     * preferences and refreshHandler must be assigned before fetchAdConfigs runs, because it posts
     * to the handler at once and its background thread writes through preferences.
     */
    init {
        this.preferences = PrefsStore.obtain(context.applicationContext)
        this.appContext = context.applicationContext
        // Purges and refreshes cached ads every 40 minutes
        this.refreshHandler = object : Handler() {
            override fun handleMessage(msg: Message?) {
                super.handleMessage(msg)
                // Message 0 is the only message used. Each run re-posts itself after handling,
                // which keeps the purge loop going for as long as the process lives.
                if (msg?.what == 0) {
                    purgeExpiredAds()
                    this.sendEmptyMessageDelayed(0, 2400000)
                }
            }
        }
        this.executor = Executors.newCachedThreadPool()
        fetchAdConfigs()
    }

    /**
     * Runs only once per instance, because the initialized flag is never reset, and later calls
     * return at once. It is first called from init, so calling it again has no effect unless the
     * constructor path changes.
     */
    fun fetchAdConfigs() {
        if (this.initialized) {
            return
        }
        // The purge loop is started before the premium check, so it is scheduled even when no
        // configs are fetched.
        this.refreshHandler.sendEmptyMessageDelayed(0, 2400000)
        this.initialized = true
        if (AdManager2.getInstance()!!.isPremium()) {
            return
        }
        // Config strings are parsed off the calling thread. Until this thread finishes, load calls
        // fall back to whatever the previous run saved in preferences.
        Thread(object : Runnable {
            override fun run() {
                updateConfig("vpn_connect_fullscreen_ad_config", FirebaseConfig.instance.vpnConnectFullscreenAdConfig)
                updateConfig("daily_checkin_ok_result_ad_config", FirebaseConfig.instance.dailyCheckinOkResultAdConfig)
                updateConfig("input_invitation_code_result_ok_ad_config", FirebaseConfig.instance.inputInvitationCodeResultOkAdConfig)
                updateConfig("disconnect_vpn_ad_config", FirebaseConfig.instance.disconnectVpnAdConfig)
                updateConfig("country_list_interstial_ad_config", FirebaseConfig.instance.countryListInterstialAdConfig)
                updateConfig("free_data_interstilad_config", FirebaseConfig.instance.freeDataInterstilAdConfig)
                updateConfig("input_invitation_interstial_ad_config", FirebaseConfig.instance.inputInvitationInterstialAdConfig)
                updateConfig("change_vpn_mode_interstital_ad_config", FirebaseConfig.instance.changeVpnModeInterstitalAdConfig)
                updateConfig("vpn_mode_change_native_ad_config", FirebaseConfig.instance.vpnModeChangeNativeAdConfig)
                updateConfig("app_manager_item_app_config", FirebaseConfig.instance.appManagerItemAppConfig)
                updateConfig("disconnect_native_ad_config", FirebaseConfig.instance.disconnectNativeAdConfig)
                updateConfig("input_invitation_code_ad_config", FirebaseConfig.instance.inputInvitationCodeAdConfig)
                updateConfig("show_invitation_code_ad_config", FirebaseConfig.instance.showInvitationCodeAdConfig)
                updateConfig("splash_native_ad_config", FirebaseConfig.instance.splashNativeAdConfig)
                updateConfig("country_list_banner_ad_config", FirebaseConfig.instance.countryListBannerAdConfig)
                // Notifies after all fifteen placements are processed, so a listener sees a
                // complete adConfigs rather than a partial one.
                if ((configListener != null) && configListener!!.get() != null) {
                    configListener!!.get()!!.onConfigUpdated()
                }
            }
        }).start()
    }

    /**
     * Parses first, so a string that parses updates memory at once. The raw string is then saved
     * whether or not it parsed, for the fallback reads in the load methods.
     */
    private fun updateConfig(key: String, configJson: String?) {
        parseConfigJson(key, configJson)
        saveString(key, configJson)
    }

    private fun parseConfigJson(key: String, configJson: String?) {
        // A null or empty config leaves any existing adConfigs entry for this key untouched.
        if (TextUtils.isEmpty(configJson)) {
            return
        }

        try {
            val jsonArray = JSONArray(configJson)
            storeConfigList(key, jsonArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * A null value is skipped, so a missing remote config never erases the last saved string.
     */
    fun saveString(key: String, value: String?) {
        if (value != null) {
            preferences!!.putString(key, value)
        }
    }

    /**
     * Replaces the whole list for the key. JSON fields map as ad_type to adType, ad_source to
     * network, ad_id to unitId, and p to priority.
     */
    private fun storeConfigList(key: String, jsonArray: JSONArray?) {
        // Example: [{"ad_type":1,"ad_source":"am","ad_id":"x","p":2}] becomes one AdInfo with
        // adType 1, network "am", unitId "x" and priority 2. Missing fields default to 0 for
        // numbers and to an empty string for text, through optInt and optString.
        if (!TextUtils.isEmpty(key) && (jsonArray != null)) {
            val count = jsonArray.length()
            val adInfos: MutableList<AdInfo> = ArrayList()

            // Array order is kept, which is also the order in which the load methods start their
            // requests.
            for (i in 0..<count) {
                val item = jsonArray.optJSONObject(i)
                val adType = item.optInt("ad_type")
                val adInfo = AdInfo()
                adInfo.adType = adType
                adInfo.network = item.optString("ad_source")
                adInfo.unitId = item.optString("ad_id")
                adInfo.priority = item.optInt("p")
                adInfos.add(adInfo)
            }

            adConfigs[key] = adInfos
        }
    }

    /**
     * Native load with no callback, so every ad that loads is queued in loadedAds for later
     * display.
     */
    fun preload(source: String) {
        loadNativeAd(source, null)
    }

    /**
     * Fills the interstitial queue only when it is empty, and passes no callback, so every loaded
     * ad is queued rather than shown.
     */
    fun prefetchAds(source: String) {
        if (AdManager2.getInstance()!!.isPremium()) {
            return
        }

        val ads = loadedAds[source]
        if ((ads == null) || ads.isEmpty()) {
            // A null entry means the key has never parsed in this process, so the last saved
            // string is tried first.
            if (this.adConfigs[source] == null) {
                parseConfigJson(source, this.preferences!!.getString(source, ""))
            }

            loadInterstitialList(source, adConfigs[source], null)
        }
    }

    /**
     * Unlike prefetchAds, this loads even when ads are already queued. The first ad ready goes to
     * the listener and the rest are queued.
     */
    fun loadInterstitials(source: String, listener: InterstitialLoadListener?) {
        if (AdManager2.getInstance()!!.isPremium()) {
            return
        }

        if (adConfigs[source] == null) {
            parseConfigJson(source, preferences!!.getString(source, ""))
        }

        loadInterstitialList(source, adConfigs[source], listener)
    }

    /**
     * Resolves the config in the same way as the interstitial path, then hands all entries to the
     * priority race in loadBannerList.
     */
    fun loadBanners(placement: String, listener: BannerLoadListener?) {
        if (AdManager2.getInstance()!!.isPremium()) {
            return
        }

        if (adConfigs[placement] == null) {
            parseConfigJson(placement, this.preferences!!.getString(placement, ""))
        }

        loadBannerList(adConfigs[placement], listener)
    }

    /**
     * Appends rather than inserting by priority, so pollLoadedAd serves ads in arrival order
     * regardless of p.
     */
    private fun addLoadedAd(key: String, entry: AdEntry) {
        var ads = loadedAds[key]
        if (ads == null) {
            ads = ArrayList()
            ads.add(entry)
        } else {
            ads.add(entry)
        }

        loadedAds[key] = ads

        val listener = reloadListeners?.get(key)
        listener?.onPlacementUpdated()
    }

    /**
     * A queued ad is shown at once. Otherwise a full interstitial load is started and the first ad
     * ready is shown as soon as it arrives, while any later arrivals are queued.
     */
    fun showAd(placement: String) {
        if (AdManager2.getInstance()!!.isPremium()) {
            return
        }

        val ad = pollLoadedAd(placement)
        if (ad != null) {
            ad.show()
        } else {
            loadInterstitials(placement, object : InterstitialLoadListener {
                override fun onAdReady(ad: AdEntry) {
                    ad.show()
                }
            })
        }
    }

    /**
     * Rebuilds an AdInfo from an expired entry and passes it to both loaders with no flag and no
     * callback. Only the loader matching entry.network acts, and its result is queued.
     */
    private fun loadInterstitial(source: String, entry: AdEntry?) {
        val remote = AdInfo()
        remote.unitId = entry!!.unitId
        remote.priority = entry.priority
        remote.network = entry.network
        remote.adType = entry.adType
        loadInterstitialItem(source, remote, null, null)
        loadAdMobInterstitialItem(source, remote, null, null)
    }

    /**
     * Returns 0 both for an unknown placement and for an empty queue.
     */
    fun getLoadedAdCount(source: String): Int {
        val ads = loadedAds[source]
        if ((ads != null) && !ads.isEmpty()) {
            return ads.size
        }

        return 0
    }

    /**
     * Uses a queued ad if one exists. Otherwise it requests every config in parallel, and the
     * first arrival is rendered into target and reported; later arrivals are queued. The listener
     * is never called when nothing loads.
     */
    fun displayNativeAd(source: String, target: View, listener: NativeAdLoadListener) {
        if (AdManager2.getInstance()!!.isPremium()) {
            return
        }

        val ad = pollLoadedAd(source)
        if (ad == null) {
            if (this.adConfigs[source] == null) {
                parseConfigJson(source, preferences!!.getString(source, ""))
            }

            val configs = this.adConfigs[source]
            // Shared by all requests started by this call, so only one of them may claim the
            // display slot.
            val flag = AtomicBoolean(false)
            val callback: NativeAdCallback = object : NativeAdCallback {
                override fun onAdLoaded(nativeAd: AdEntry) {
                    displayLoadedAd(nativeAd, target)
                    listener.onNativeAdLoaded(nativeAd)
                }

                override fun onAdClicked() {
                }

                override fun onAdClosed() {
                }
            }
            if (configs != null) {
                for (config in configs) {
                    loadNativeItem(source, config, callback, flag)
                }
            }
        } else {
            // The ad came from the queue, so pollLoadedAd has already started loading a
            // replacement.
            displayLoadedAd(ad, target)
            listener.onNativeAdLoaded(ad)
        }
    }

    /**
     * Returns null without starting any load when the placement has nothing queued. Loading on a
     * miss is left to the caller.
     */
    fun pollLoadedAd(placement: String): AdEntry? {
        val ads = loadedAds[placement]
        if ((ads != null) && (ads.size > 0)) {
            // Takes the oldest cached entry. A native ad is replaced by one of its own config;
            // prefetchAds refills interstitials only once the list is empty, one batch at a time.
            val entry = ads.removeAt(0)
            if (entry.nativeAd != null || entry.unifiedNativeAd != null) {
                reloadNativeAd(placement, entry)
            } else {
                prefetchAds(placement)
            }
            return entry
        }

        return null
    }

    private fun reloadAd(ad: AdEntry, source: String) {
        // adType holds the ad_type from config: 1 reloads an interstitial, 2 reloads a native
        // ad, and any other value is dropped without a reload.
        if (ad.adType == interstitialType) {
            loadInterstitial(source, ad)
        } else if (ad.adType == nativeType) {
            reloadNativeAd(source, ad)
        }
    }

    /**
     * The default argument gives Java callers a one-argument overload; with a null callback every
     * result is queued.
     */
    @JvmOverloads
    fun loadNativeAd(source: String, callback: NativeAdCallback? = null) {
        if (AdManager2.getInstance()!!.isPremium()) {
            return
        }

        // A fresh splash load clears the click marker left by the previous splash ad.
        if ("splash_native_ad_config" == source) {
            splashAdPending = false
        }

        val ad = pollLoadedAd(source)
        if (ad == null) {
            if (this.adConfigs[source] == null) {
                parseConfigJson(source, this.preferences!!.getString(source, ""))
            }

            val configs = this.adConfigs[source]
            val flag = AtomicBoolean(false)
            if (configs != null) {
                for (config in configs) {
                    loadNativeItem(source, config, callback, flag)
                }
            }
        } else {
            // A queued ad is reported synchronously, before this method returns.
            MessageLogger.logMessage("s_ad", "onAdLoaded:")
            if (callback != null) {
                callback.onAdLoaded(ad)
            }
        }
    }

    /**
     * Requests one more native ad from the same network and unit, with no callback, so the result
     * refills the queue.
     */
    private fun reloadNativeAd(source: String, entry: AdEntry) {
        val remote = AdInfo()
        remote.network = entry.network
        remote.priority = entry.priority
        remote.adType = entry.adType
        remote.unitId = entry.unitId
        loadNativeItem(source, remote, null, null)
    }

    /**
     * Dispatches on config.network. Entries other than "fb" and "am" are ignored. With a callback
     * and a shown flag, the first ad to load is handed over and the flag is set; with a null flag,
     * results are queued even when a callback is present.
     */
    private fun loadNativeItem(source: String, config: AdInfo, callback: NativeAdCallback?, shown: AtomicBoolean?) {
        if (AdManager2.getInstance()!!.isPremium()) {
            return
        }

        if ("fb" == config.network) {
            val fbAd = NativeAd(this.appContext, config.unitId)
            val listener: NativeAdListener = object : NativeAdListener {
                override fun onMediaDownloaded(ad: Ad) {
                }

                // Load errors are swallowed without a retry; the placement simply gets no ad from
                // this config.
                override fun onError(ad: Ad, error: AdError) {
                }

                override fun onAdLoaded(ad: Ad) {
                    val entry = AdEntry()
                    entry.nativeAd = fbAd
                    entry.network = config.network
                    entry.unitId = config.unitId
                    entry.priority = config.priority
                    entry.adType = config.adType
                    if (callback != null) {
                        // When shown is already true, another request won the race, so this ad is
                        // queued instead of being reported a second time.
                        if ((shown == null) || shown.get()) {
                            addLoadedAd(source, entry)
                        } else {
                            shown.set(true)
                            callback.onAdLoaded(entry)
                        }
                    } else {
                        addLoadedAd(source, entry)
                    }
                }

                override fun onAdClicked(ad: Ad) {
                    if (callback != null) {
                        callback.onAdClicked()
                    }

                    // Clicks on the splash placement set the marker that loadNativeAd for that
                    // placement clears.
                    if ("splash_native_ad_config" == source) {
                        splashAdPending = true
                    }
                }

                override fun onLoggingImpression(ad: Ad) {
                }
            }
            fbAd.setAdListener(listener)
            fbAd.loadAd()
        } else if ("am" == config.network) {
            val builder = AdLoader.Builder(this.appContext, config.unitId)
            builder.forUnifiedNativeAd(object : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
                override fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd) {
                    val entry = AdEntry()
                    entry.unifiedNativeAd = ad
                    entry.network = config.network
                    entry.unitId = config.unitId
                    entry.priority = config.priority
                    entry.adType = config.adType
                    if (callback != null) {
                        if ((shown == null) || shown.get()) {
                            addLoadedAd(source, entry)
                        } else {
                            shown.set(true)
                            callback.onAdLoaded(entry)
                        }
                    } else {
                        addLoadedAd(source, entry)
                    }
                }
            })
            // Video assets in AdMob native ads start muted.
            val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
            builder.withNativeAdOptions(NativeAdOptions.Builder().setVideoOptions(videoOptions).build())
            val adListener: AdListener = object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) {
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                    if (callback != null) {
                        callback.onAdClicked()
                    }

                    if ("splash_native_ad_config" == source) {
                        splashAdPending = true
                    }
                }

                override fun onAdClosed() {
                    super.onAdClosed()

                    if (callback != null) {
                        callback.onAdClosed()
                    }
                }
            }
            // The listener is attached to the loader, so clicks and closes on the resulting native
            // ad reach the callback.
            builder.withAdListener(adListener).build().loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * Example with bestPriority starting at 10: configs am p=2 and fb p=1 are both requested. If
     * am loads first it is kept and reported, then fb replaces it and the holder is reported
     * again. If fb loads first, the later am is destroyed.
     */
    private fun loadBannerList(configs: List<AdInfo>?, listener: BannerLoadListener?) {
        if (configs == null || configs.isEmpty()) return
        // The starting value of 10 is the cutoff: a config with p of 10 or more is never
        // requested, because each loader requests only when bestPriority is greater than p.
        val bestPriority = AtomicInteger(10)
        val adHolder = BannerAdHolder()

        for (config in configs) {
            loadBannerItem(config, adHolder, listener, bestPriority)
        }
    }

    private fun loadBannerItem(
        config: AdInfo?,
        adHolder: BannerAdHolder,
        listener: BannerLoadListener?,
        bestPriority: AtomicInteger
    ) {
        // A missing config network is not checked; each branch builds its own view type and
        // assigns both the same view id, so either can occupy the same layout slot.
        if ("am" == config!!.network) {
            val adMobView = AdView(this.appContext)
            adMobView.setAdSize(AdSize.BANNER)
            adMobView.setAdUnitId(config.unitId)
            adMobView.setId(R.id.ad_banner_view)
            val request = AdRequest.Builder().build()
            // Checked at request time. If a better ad has already loaded, this request is skipped,
            // although the listener is still attached.
            if (bestPriority.get() > config.priority) {
                adMobView.loadAd(request)
            }

            adMobView.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    // A strictly lower p loses, while an equal p still replaces the current
                    // winner. The listener may therefore be called several times with the same
                    // holder.
                    if (bestPriority.get() < config.priority) {
                        adMobView.destroy()
                        return
                    }

                    bestPriority.set(config.priority)
                    adHolder.admobAdView = adMobView
                    // Destroys any Facebook view already held so that only one banner stays live.
                    if (adHolder.facebookAdView != null) {
                        adHolder.facebookAdView!!.destroy()
                    }

                    listener?.onBannerLoaded(adHolder)
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                }

                override fun onAdOpened() {
                }

                override fun onAdClosed() {
                    // The AdMob view is destroyed once its ad is closed, so it cannot be shown
                    // again after that.
                    adMobView.destroy()
                }

                override fun onAdLeftApplication() {
                }
            })
        } else if ("fb" == config.network) {
            // Facebook banner with a fixed height of 50, mirroring the AdMob BANNER size.
            val fbView = com.facebook.ads.AdView(
                this.appContext,
                config.unitId,
                com.facebook.ads.AdSize.BANNER_HEIGHT_50
            )
            fbView.setId(R.id.ad_banner_view)
            fbView.setAdListener(object : com.facebook.ads.AdListener {
                override fun onError(ad: Ad?, error: AdError?) {
                }

                override fun onAdLoaded(ad: Ad?) {
                    // Same lowest-p-wins rule as the AdMob branch, sharing bestPriority across both
                    // networks.
                    if (bestPriority.get() < config.priority) {
                        fbView.destroy()
                        return
                    }

                    bestPriority.set(config.priority)
                    adHolder.facebookAdView = fbView
                    if (adHolder.admobAdView != null) {
                        adHolder.admobAdView!!.destroy()
                        adHolder.admobAdView = null
                    }
                    listener?.onBannerLoaded(adHolder)
                }

                override fun onAdClicked(ad: Ad?) {
                }

                override fun onLoggingImpression(ad: Ad?) {
                }
            })
            // The Facebook load is requested after the listener is attached, and only when no
            // better ad has already loaded.
            if (bestPriority.get() > config.priority) {
                fbView.loadAd()
            }
        }
    }

    /**
     * A flag is created only when a callback exists, so the callback receives exactly one ad and
     * every other arrival is queued. Without a callback, every ad that loads is queued.
     */
    private fun loadInterstitialList(source: String, configs: List<AdInfo>?, callback: InterstitialLoadListener?) {
        if (configs != null && !configs.isEmpty()) {
            var adsFlag: AtomicBoolean? = null
            if (callback != null) {
                adsFlag = AtomicBoolean(false)
            }

            for (config in configs) {
                // Both loaders get every config. Each acts only on its own network value, "fb"
                // or "am", so a config never loads twice.
                loadInterstitialItem(source, config, adsFlag, callback)
                loadAdMobInterstitialItem(source, config, adsFlag, callback)
            }
        }
    }

    /**
     * Does nothing for configs whose network is not "fb".
     */
    private fun loadInterstitialItem(source: String, config: AdInfo, flag: AtomicBoolean?, callback: InterstitialLoadListener?) {
        if ("fb" == config.network) {
            val fbAd = InterstitialAd(this.appContext, config.unitId)
            val fbListener: InterstitialAdListener = object : InterstitialAdListener {
                override fun onInterstitialDismissed(ad: Ad) {
                    // A dismissed Facebook interstitial is destroyed, so each entry can be shown
                    // only once.
                    fbAd.destroy()
                }

                override fun onError(ad: Ad, error: AdError) {
                }

                override fun onAdLoaded(ad: Ad) {
                    val entry = AdEntry()
                    entry.unitId = config.unitId
                    entry.interstitialAd = fbAd
                    entry.priority = config.priority
                    entry.network = config.network
                    entry.adType = config.adType
                    if (callback != null) {
                        // Whichever arrives first with the flag still false claims the callback;
                        // flag.get and flag.set are separate calls, not one atomic step.
                        if ((flag == null) || !flag.get()) {
                            if (flag != null) {
                                flag.set(true)
                            }
                            callback.onAdReady(entry)
                        } else {
                            addLoadedAd(source, entry)
                        }
                    } else {
                        addLoadedAd(source, entry)
                    }
                }

                override fun onAdClicked(ad: Ad) {
                }

                override fun onLoggingImpression(ad: Ad) {
                }

                override fun onInterstitialDisplayed(ad: Ad) {
                }
            }
            fbAd.setAdListener(fbListener)
            fbAd.loadAd()
        }
    }

    /**
     * Does nothing for configs whose network is not "am".
     */
    private fun loadAdMobInterstitialItem(source: String, config: AdInfo, flag: AtomicBoolean?, callback: InterstitialLoadListener?) {
        if ("am" == config.network) {
            val adMobAd = com.google.android.gms.ads.InterstitialAd(this.appContext)
            adMobAd.setAdUnitId(config.unitId)
            adMobAd.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    // Creates an entry only when isLoaded reports true, so a queued AdMob
                    // interstitial is always one that the SDK has marked as loaded.
                    if (adMobAd.isLoaded()) {
                        val entry = AdEntry()
                        entry.unitId = config.unitId
                        entry.admobInterstitialAd = adMobAd
                        entry.priority = config.priority
                        entry.network = config.network
                        entry.adType = config.adType
                        if (callback != null) {
                            if ((flag == null) || !flag.get()) {
                                if (flag != null) {
                                    flag.set(true)
                                }
                                callback.onAdReady(entry)
                            } else {
                                addLoadedAd(source, entry)
                            }
                        } else {
                            addLoadedAd(source, entry)
                        }
                    }
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                }

                override fun onAdOpened() {
                }

                override fun onAdClosed() {
                }

                override fun onAdLeftApplication() {
                }
            })
            adMobAd.loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * Renders only native ads. An entry holding an interstitial passes both null checks and shows
     * nothing.
     */
    fun displayLoadedAd(entry: AdEntry?, target: View) {
        if (AdManager2.getInstance()!!.isPremium()) {
            return
        }

        if (entry == null) {
            return
        }

        val googleAd = entry.unifiedNativeAd
        val facebookAd = entry.nativeAd

        // AdMob takes precedence if both fields are set. The loaders in this class set only one
        // field per entry.
        if (googleAd != null) {
            val googleView = LayoutInflater.from(this.appContext).inflate(R.layout.admob_native, null) as UnifiedNativeAdView
            renderAdMobInto(googleAd, googleView, target)
        } else if (facebookAd != null) {
            renderFacebookNative(target, facebookAd)
        }
    }

    /**
     * Target must contain a view with id native_ad_container; if it does not, the ad view is
     * populated but never attached.
     */
    private fun renderAdMobInto(ad: UnifiedNativeAd, view: UnifiedNativeAdView, container: View?) {
        val parent = container?.findViewById<ViewGroup?>(R.id.native_ad_container)
        parent?.visibility = View.VISIBLE
        populateAdMobView(ad, view)
        // The old contents are removed before adding, so repeated displays replace the ad instead
        // of stacking.
        parent?.removeAllViews()
        parent?.addView(view)
    }

    /**
     * Asset views must be bound before setNativeAd, which registers them with the SDK for clicks
     * and impressions.
     */
    private fun populateAdMobView(ad: UnifiedNativeAd?, view: UnifiedNativeAdView?) {
        if (view == null) {
            return
        }

        if (ad == null) {
            return
        }

        val mediaView = view.findViewById<MediaView?>(R.id.ad_media)
        view.setMediaView(mediaView)
        view.setHeadlineView(view.findViewById<TextView?>(R.id.ad_headline))
        view.setBodyView(view.findViewById<TextView?>(R.id.ad_body))
        view.setCallToActionView(view.findViewById<Button?>(R.id.ad_call_to_action))
        view.setIconView(view.findViewById<ImageView?>(R.id.ad_app_icon))
        view.setPriceView(view.findViewById<TextView?>(R.id.ad_price))
        view.setStarRatingView(view.findViewById<RatingBar?>(R.id.ad_stars))
        view.setStoreView(view.findViewById<TextView?>(R.id.ad_store))
        view.setAdvertiserView(view.findViewById<TextView?>(R.id.ad_advertiser))

        (view.getHeadlineView() as TextView).setText(ad.getHeadline())

        // Missing text assets become INVISIBLE, which keeps their layout space so the template
        // does not shift.
        if (ad.getBody() == null) {
            view.getBodyView().visibility = View.INVISIBLE
        } else {
            view.getBodyView().visibility = View.VISIBLE
            (view.getBodyView() as TextView).setText(ad.getBody())
        }

        if (ad.getCallToAction() == null) {
            view.getCallToActionView().visibility = View.INVISIBLE
        } else {
            view.getCallToActionView().visibility = View.VISIBLE
            (view.getCallToActionView() as Button).setText(ad.getCallToAction())
        }

        // A missing icon is set to GONE instead, so its space collapses.
        if (ad.getIcon() == null) {
            view.getIconView().visibility = View.GONE
        } else {
            (view.getIconView() as ImageView).setImageDrawable(ad.getIcon()!!.getDrawable())
            view.getIconView().visibility = View.VISIBLE
        }

        if (ad.getPrice() == null) {
            view.getPriceView().visibility = View.INVISIBLE
        } else {
            view.getPriceView().visibility = View.VISIBLE
            (view.getPriceView() as TextView).setText(ad.getPrice())
        }

        if (ad.getStore() == null) {
            view.getStoreView().visibility = View.INVISIBLE
        } else {
            view.getStoreView().visibility = View.VISIBLE
            (view.getStoreView() as TextView).setText(ad.getStore())
        }

        if (ad.getStarRating() == null) {
            view.getStarRatingView().visibility = View.INVISIBLE
        } else {
            (view.getStarRatingView() as RatingBar).setRating(ad.getStarRating()!!.toFloat())
            view.getStarRatingView().visibility = View.VISIBLE
        }

        if (ad.getAdvertiser() == null) {
            view.getAdvertiserView().visibility = View.INVISIBLE
        } else {
            (view.getAdvertiserView() as TextView).setText(ad.getAdvertiser())
            view.getAdvertiserView().visibility = View.VISIBLE
        }

        // Must stay after all asset views are assigned; the ad only tracks views that are bound at
        // this point.
        view.setNativeAd(ad)

        // The video lifecycle callback only calls the superclass, so video end triggers no extra
        // behaviour here.
        val vc = ad.getVideoController()
        if (vc.hasVideoContent()) {
            vc.setVideoLifecycleCallbacks(object : VideoController.VideoLifecycleCallbacks() {
                override fun onVideoEnd() {
                    super.onVideoEnd()
                }
            })
        }
    }

    /**
     * Returns quietly for a null container or ad, so callers may pass results straight through.
     */
    private fun renderFacebookNative(container: View?, ad: NativeAd?) {
        if (container == null) {
            return
        }

        if (ad == null) {
            return
        }

        // Releases any earlier view registration before the ad is rendered into a new template.
        ad.unregisterView()
        val parent = container.findViewById<ViewGroup?>(R.id.native_ad_container)
        parent?.visibility = View.VISIBLE
        parent?.removeAllViews()
        // Uses the SDK's 300-high template, so no custom layout is needed for Facebook natives.
        parent?.addView(NativeAdView.render(this.appContext, ad, NativeAdView.Type.HEIGHT_300))
    }

    fun onResume() {
    }

    /**
     * Only native entries are destroyed explicitly; interstitial entries are just removed from the
     * map.
     */
    fun destroyAds() {
        for (ads in loadedAds.values) {
            for (entry in ads) {
                if (entry.nativeAd != null) {
                    entry.nativeAd!!.destroy()
                } else if (entry.unifiedNativeAd != null) {
                    entry.unifiedNativeAd!!.destroy()
                }
            }
        }

        loadedAds.clear()
        // Clearing adConfigs forces the next load to re-parse from preferences. initialized is not
        // reset, so fetchAdConfigs will not fetch again.
        adConfigs.clear()
    }

    /**
     * Expiry is decided by AdEntry.isExpired. Expired entries are reloaded unless AdManager2
     * reports premium, and are then removed.
     */
    fun purgeExpiredAds() {
        if (!loadedAds.isEmpty()) {
            for (key in loadedAds.keys) {
                val ads = loadedAds[key]
                if ((ads != null) && !ads.isEmpty()) {
                    // Expired entries are collected and removed after the loop, because removing
                    // from ads while iterating over it would throw
                    // ConcurrentModificationException.
                    val removedAds: MutableList<AdEntry> = ArrayList()

                    for (entry in ads) {
                        if (entry.isExpired) {
                            if (!AdManager2.getInstance()!!.isPremium()) {
                                reloadAd(entry, key)
                            }
                            removedAds.add(entry)
                        }
                    }

                    // Reloads are asynchronous, so their results are appended after this removal
                    // and are not purged in the same pass.
                    ads.removeAll(removedAds)
                }
            }
        }
    }

    companion object {
        @Volatile
        private var instance: AdManager? = null
        private val LOCK = Any()
        /**
         * interstitialType and nativeType are the ad_type values that reloadAd matches on; their
         * starting values are 1 and 2.
         */
        private const val DEFAULT_FLAG = 1
        private var interstitialType: Int = DEFAULT_FLAG
        private var nativeType: Int = 2

        /**
         * Creation is serialized on LOCK, so concurrent first calls create one instance. The
         * context argument is used only on the first call and ignored afterwards.
         */
        fun obtain(context: Context): AdManager? {
            synchronized(LOCK) {
                if (instance == null) {
                    instance = AdManager(context)
                }
            }
            return instance
        }
    }

    /**
     * Called on the fetch thread, not the main thread, once all placement configs have been
     * processed.
     */
    interface ConfigListener {
        fun onConfigUpdated()
    }

    /**
     * May fire several times per loadBanners call, each time a better-priority banner replaces the
     * current one in the same holder.
     */
    interface BannerLoadListener {
        fun onBannerLoaded(holder: BannerAdHolder)
    }

    /**
     * Fires on the thread of the SDK callback that added an ad to the placement's queue.
     */
    interface PlacementReloadListener {
        fun onPlacementUpdated()
    }

    /**
     * Receives the ad after it has already been rendered into the target view.
     */
    interface NativeAdLoadListener {
        fun onNativeAdLoaded(entry: AdEntry)
    }

    /**
     * Receives exactly one ad per load call that passes a callback; the caller decides when to
     * show it.
     */
    interface InterstitialLoadListener {
        fun onAdReady(entry: AdEntry)
    }

    /**
     * onAdLoaded receives at most one ad per load call, and only when a shared flag is in use;
     * clicks and closes are forwarded from the SDK listeners.
     */
    interface NativeAdCallback {
        fun onAdLoaded(ad: AdEntry)

        fun onAdClicked()

        fun onAdClosed()
    }
}
