/*
 * Shows a splash screen that leads to MainActivity by one of several routes: a 3500 ms delayed
 * handler message, a tap on the close view, the end of the close view's animation, or onResume
 * finding AdManager's splashAdPending set. When a native ad loads in time, the delayed message is
 * removed and the close view's animation takes over the countdown. The launched flag makes these
 * routes share a single navigation. onDestroy clears the handler queue and destroys any loaded ad
 * objects.
 */
package garmerio.vpn.activity

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import garmerio.vpn.App
import garmerio.vpn.ad.AdEntry
import garmerio.vpn.ad.AdManager
import garmerio.vpn.utils.AnalyticsTracker
import garmerio.vpn.utils.MessageLogger
import garmerio.vpn.widget.CloseAnimationView
import garmerio.vpn.widget.FlashImageView
import net.marsvpn.vpn.R

class SplashActivity : BaseActivity(), View.OnClickListener, CloseAnimationView.CloseCallback,
        FlashImageView.Callback {
    private var logoView: ImageView? = null
    private var closeView: CloseAnimationView? = null
    private var bottomBar: View? = null
    private var rootView: View? = null
    private var logoContainer: View? = null
    /**
     * Set by navigateToMain on its first run so that later triggers return early instead of
     * starting a second MainActivity.
     */
    private var launched = false

    @Volatile
    private var isResumed = false
    /**
     * Entry from the last onAdLoaded, read by onAdClosed and by onDestroy to destroy the ads it
     * holds; stays null if no ad loaded.
     */
    private var nativeAd: AdEntry? = null

    // Opens the main screen when the splash countdown runs out
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            MessageLogger.logMessage("s_ad", "launchMain:" + isResumed)
            if (isResumed) {
                return
            }
            navigateToMain()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features are requested before setContentView, since requestWindowFeature must
        // come before any content is added.
        setupWindow()
        setContentView(R.layout.splash_activity)
        initViews()
    }

    private fun initViews() {
        MessageLogger.logMessage("s_ad", "SplashActivity.init:$this")
        rootView = findViewById(R.id.root)
        logoView = findViewById(R.id.logo)
        closeView = findViewById(R.id.close)
        bottomBar = findViewById(R.id.bottom_bar)
        logoContainer = findViewById(R.id.logo_container)
        closeView!!.setOnClickListener(this)
        closeView!!.setCallback(this)
        // Message what 0 is the countdown token: onAdLoaded and onDestroy remove it by that same
        // value.
        handler.sendEmptyMessageDelayed(0, countdownMillis.toLong())
        val garmeRioFlag = findViewById<View>(R.id.garmerio_flag)
        val adManager = AdManager.obtain(this)
        adManager?.loadNativeAd("splash_native_ad_config", object : AdManager.NativeAdCallback {
            override fun onAdClosed() {
                nativeAd?.releaseAds()
            }

            override fun onAdLoaded(entry: AdEntry) {
                // An ad that arrives after the activity has started finishing is dropped, leaving
                // nativeAd unset.
                if (isFinishing) {
                    return
                }
                nativeAd = entry
                AnalyticsTracker.logEvent("page_disconnect", "native_ad", "onAdLoaded")
                val adContainer = findViewById<View>(R.id.native_ad_container)
                adContainer.visibility = View.VISIBLE
                val loadedAdManager = AdManager.obtain(this@SplashActivity)
                loadedAdManager?.displayLoadedAd(entry, adContainer)
                // Removing the pending message hands the timing over to the close view's
                // animation, which ends in onAnimationFinished.
                handler.removeMessages(0)
                runOnUiThread {
                    garmeRioFlag.visibility = View.GONE
                    closeView!!.visibility = View.VISIBLE
                    closeView?.startAnimation()
                    bottomBar?.visibility = View.VISIBLE
                }
            }

            override fun onAdClicked() {
                // Pausing keeps the animation from finishing and navigating while the user is on
                // the ad.
                closeView?.pauseAnimation()
            }
        })
        // Prefetching of other ad configs is posted 10 ms later on the app-wide handler, so it
        // runs after initViews returns rather than inside it.
        App.handler.postDelayed({
            val fullscreenAdManager = AdManager.obtain(this@SplashActivity)
            fullscreenAdManager?.prefetchAds("vpn_connect_fullscreen_ad_config")
            val disconnectAdManager = AdManager.obtain(this@SplashActivity)
            disconnectAdManager?.preload("disconnect_vpn_ad_config")
        }, 10)
    }

    private fun setupWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // On these releases the content is laid out under transparent status and navigation bars;
        // on older ones the default window is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.close -> cancelCountDown()
        }
    }

    private fun cancelCountDown() {
        closeView?.cancelAnimation()
        MessageLogger.logMessage("s_ad", "cancelCountDownTiemr")
        navigateToMain()
    }

    private fun navigateToMain() {
        // Example: the countdown fires, then the user taps close before finish takes effect; the
        // second call returns here.
        if (launched) {
            return
        }
        launched = true
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onResume() {
        super.onResume()
        val adManager = AdManager.obtain(this)
        // When AdManager reports a pending splash ad, resuming skips the rest of the countdown and
        // opens the main screen.
        if (adManager?.splashAdPending!!) {
            MessageLogger.logMessage("s_ad", "onStart")
            navigateToMain()
        }
    }

    override fun onBackPressed() {
        closeView?.cancelAnimation()
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the queue stops a countdown message from calling navigateToMain after
        // destruction; the null argument also removes any other queued message or callback.
        handler.removeMessages(0)
        handler.removeCallbacksAndMessages(null)
        closeView?.cancelAnimation()
        // Each of the two ad objects in the entry is destroyed only when it is present.
        if (nativeAd != null && nativeAd!!.nativeAd != null) {
            val ad = nativeAd!!.nativeAd
            ad!!.destroy()
        }
        if (nativeAd != null && nativeAd!!.unifiedNativeAd != null) {
            val gad = nativeAd!!.unifiedNativeAd
            gad!!.destroy()
        }
    }

    override fun onAnimationFinished() {
        val adManager = AdManager.obtain(this)
        // A pending splash ad or a finishing activity stops the animation end from navigating; in
        // the pending case onResume can still navigate later.
        if (adManager?.splashAdPending!!) {
            return
        }
        if (isFinishing) {
            return
        }
        navigateToMain()
    }

    companion object {
        /**
         * Example: no ad loads, so handleMessage runs 3500 ms after initViews and opens the main
         * screen.
         */
        private const val countdownMillis = 3500
    }
}
