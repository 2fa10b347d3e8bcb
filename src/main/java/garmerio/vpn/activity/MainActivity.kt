/*
 * Main VPN screen, which connects and disconnects through either a Shadowsocks or an OpenVPN
 * engine, as ConnectionMode selects. A tap on the circle view goes through handleConnectClick, and
 * a country pick or a retry goes through connectVpn; both start the selected engine. Engine
 * callbacks arrive on binder threads and are posted to App.handler, then reach
 * updateConnectionState, the only writer of connectionState and the only place that redraws the
 * connect controls. A Shadowsocks attempt counts as connected only once onConnectResult accepts a
 * test result, and that method also runs the retry ladder. A second bound service feeds the
 * disconnect result page, while quota, premium status and ads decide which controls and dialogs
 * appear.
 */
package garmerio.vpn.activity

import android.app.backup.BackupManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.text.Html
import android.text.format.Formatter
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceDataStore
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.MobileAds
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import com.rating.dialog.RatingDialog
import de.blinkt.openvpn.api.IOpenVPNStatusCallback
import de.blinkt.openvpn.api.IOpenVpnMonitorService
import de.blinkt.openvpn.api.OpenVPNConnection
import de.blinkt.openvpn.core.OpenVPNBackgroundService
import garmerio.vpn.App
import garmerio.vpn.VpnServiceConnection
import garmerio.vpn.ad.AdEntry
import garmerio.vpn.ad.AdManager
import garmerio.vpn.ad.AdManager2
import garmerio.vpn.ad.BillingManager
import garmerio.vpn.aidl.IShadowsocksService
import garmerio.vpn.aidl.IShadowsocksServiceCallback
import garmerio.vpn.aidl.IVpnService
import garmerio.vpn.traffic.GarmerioBackgroundService
import garmerio.vpn.traffic.ProcessCleaner
import garmerio.vpn.traffic.VpnConfig
import garmerio.vpn.firebase.FirebaseConfig
import garmerio.vpn.firebase.FirebaseTrafficManager
import garmerio.vpn.firebase.UserDataListener
import garmerio.vpn.preference.PreferenceChangeListener
import garmerio.vpn.preference.VpnSettings
import garmerio.vpn.request.ProxyServerLoader
import garmerio.vpn.utils.AnalyticsTracker
import garmerio.vpn.utils.ConnectionMode
import garmerio.vpn.utils.SystemInfo
import garmerio.vpn.utils.DeviceUtils
import garmerio.vpn.utils.ConnectionTester
import garmerio.vpn.utils.NetworkUtils
import garmerio.vpn.utils.NotificationHelper
import garmerio.vpn.utils.PrefsStore
import garmerio.vpn.utils.ProxyPinger
import garmerio.vpn.utils.RewardedVideoManager
import garmerio.vpn.utils.ShareHelper
import garmerio.vpn.utils.VpnLauncher
import garmerio.vpn.widget.CircleAnimationView
import garmerio.vpn.widget.CustomToast
import net.marsvpn.vpn.R
import org.json.JSONObject
import java.util.Random

class MainActivity: BaseActivity(), View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, OpenVPNConnection.Interface, AdManager.InterstitialLoadListener, VpnServiceConnection.ConnectionOwner, UserDataListener,
    PreferenceChangeListener, RewardedVideoManager.AdCallback {


    /**
     * Native ad handed over by onAdReady. It is shown at once only while isAdRequested is true,
     * and it is released in onDestroy.
     */
    private var nativeAd:AdEntry? = null

    /**
     * Built on first use, which is when Shadowsocks first reports connected. Its first callback is
     * onConnectResult and its second callback does nothing.
     */
    private val tester: ConnectionTester by lazy {
        ConnectionTester(this::onConnectResult, {})
    }

    // Shows the progress text of each connect stage
    private val handler: Handler = object : Handler() {
        // Stage 3 in Shadowsocks mode queues stage 4 itself after 2.5 s. In OpenVPN mode, stage 4
        // comes only from the ASSIGN_IP status. removeStageMessages cancels every queued stage,
        // including that delayed one.
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            when (msg?.what) {
                MSG_STAGE_1 -> welcom_tv.setText(R.string.vpn_connect_stage1)
                MSG_STAGE_2 -> welcom_tv.setText(R.string.vpn_connect_stage2)
                MSG_STAGE_3 -> {
                    welcom_tv.setText(R.string.vpn_connect_stage3)
                    if (ConnectionMode.isShadowsocksMode()) {
                        sendEmptyMessageDelayed(MSG_STAGE_4, 2500)
                    }
                }
                MSG_STAGE_4 -> welcom_tv.setText(R.string.vpn_connect_stage4)
                MSG_STAGE_5 -> welcom_tv.setText(R.string.vpn_connect_stage5)
            }
        }
    }

    /**
     * Starts at -1 and is set by updateConnectionMode. onActivityResult compares it with the
     * current mode after the settings screen returns, to detect that the user switched engines.
     */
    private var connectionMode = -1
    /**
     * getRandomWelcomeIndex draws from nextInt(3), so this array must keep exactly three entries.
     */
    private val welcomeTips = intArrayOf(R.string.welcom_tips_1,
        R.string.welcom_tips_2, R.string.welcom_tips_3)

    /**
     * Counts consecutive failed connection tests and is reset to 0 on success. A value of 1 moves
     * to the best proxy, 2 moves to the backup proxy, and 3 or more shows the failure dialog.
     */
    private var retryCount = 0

    /**
     * Posted on App.handler 10 s after an OpenVPN config is handed to the launcher. It is removed
     * when OpenVPN reports NOPROCESS, CONNECTED or DISCONNECTED, and again in onDestroy.
     */
    private  var timeoutTask: ConnectTimeoutTask? = ConnectTimeoutTask(this)
    private lateinit var connectStatusTv:TextView
    private lateinit var connectActionTv:TextView
    private lateinit var proxyIconImg:ImageView
    private lateinit var proxyNameTv:TextView
    private lateinit var circleAnimationView: CircleAnimationView
    private lateinit var statusTv: TextView
    private lateinit var dailyCheckinTv:TextView
    private lateinit var leftTrafficTv:TextView
    private  var isAdRequested = false
    /**
     * Holds one of the STATE_* constants. Only updateConnectionState assigns it, and late results
     * (test results, OpenVPN configs) act only while it still equals STATE_CONNECTING.
     */
    var connectionState = 0
        private set
    /**
     * Holds the tester's requestId of the most recent test, which is read right after startTest.
     */
    var pendingState = 0
    /**
     * Host key for which the first-traffic check has already run. trafficUpdated compares it with
     * the current profile's host key, so only the first sample after a host change can count as a
     * success.
     */
    var currentHostKey:String?=null

    private lateinit var navigationView:NavigationView
    private lateinit var drawerLayout:DrawerLayout
    private lateinit var get_free_traffic_btn: TextView
    private var lowTrafficDialog: MaterialDialog? = null
    private lateinit var rxTv:TextView
    private lateinit var txTv:TextView
    private lateinit var traffic_dashboard_tv:TextView
    private lateinit var connection_mode_tv:TextView
    private lateinit var vpn_mode_view:View
    private lateinit var top_view:View
    private lateinit var horizontal_line:View
    private lateinit var vertical_line:View
    private lateinit var more_img:ImageView
    /**
     * At most one of these two handles is set, chosen by the mode when the bind completes. Both
     * are null before binding finishes and after an unbind or a service disconnect.
     */
    private var shadowsocksService: IShadowsocksService? = null
    private var openVpnService:IOpenVpnMonitorService? = null
    private var serviceConnection:ServiceConnection? = null
    private lateinit var welcom_tv:TextView
    private lateinit var data_container_view: View
    private lateinit var gold_container_view:View
    private lateinit var place_holder_view: View
    private lateinit var country_select_layout: View
    private lateinit var dailyCheckinView: View
    private lateinit var bottom_dashboard: View
    /**
     * Starts at -1 so that the first quota report, even a report of 0, passes the duplicate check
     * in onLeftTrafficChanged.
     */
    private var lastLeftTraffic = -1L

    /**
     * The order matters: views must exist before initViews binds them, and startServiceMode calls
     * updateConnectionState, which touches views that initViews assigns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialises the mobile ads SDK with the app id before any ad request is made.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        NotificationHelper.cancelNotifications(this)
        setContentView(R.layout.vpn_main)

        initViews()

        // Reports any test error code saved by an earlier failed attempt, once the network is up.
        checkTestConnectError()

        startServiceMode()
    }

    private var adManager: AdManager2? = null
    // AdManager2 holds its listener weakly, so the screen keeps it.
    private val premiumListener = object : BillingManager.PremiumListener {
        // Re-runs the premium or standard styling whenever the billing state changes.
        override fun onPremiumChanged(isPremium: Boolean) {
            applyVipStyle()
        }
    }
    /**
     * Binds the views, wires the click handlers, shows the stored quota, binds the stats service,
     * handles a notification launch and registers the premium listener. It runs once from
     * onCreate, after setContentView.
     */
    private fun initViews(){
        // Asks the job scheduler singleton to schedule its background job, if getInstance returns
        // one.
        garmerio.vpn.service.ServiceJobScheduler.companion.getInstance(this)?.scheduleJob()

        dailyCheckinView = findViewById(R.id.daily_checkin)

        findViewById<View>(R.id.ic_navigation).setOnClickListener(this)
        findViewById<View>(R.id.ic_more).setOnClickListener(this)

        top_view = findViewById(R.id.top_part)
        horizontal_line = findViewById(R.id.horizontal_line)
        vertical_line = findViewById(R.id.vertical_line)
        more_img = findViewById(R.id.more_img)

        statusTv = findViewById(R.id.timer_tv)
        welcom_tv = findViewById(R.id.welcom_tv)
        welcom_tv.setText(welcomeTips[getRandomWelcomeIndex()])
        connection_mode_tv = findViewById(R.id.tv_connection_mode)
        // Must follow the assignment of connection_mode_tv just above, because it writes the icon
        // and text into that view.
        updateConnectionMode()

        vpn_mode_view = findViewById(R.id.vpn_mode)
        vpn_mode_view.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                AnalyticsTracker.logEvent("main", "vpn_mode")
                openSettings()
            }
        })

        drawerLayout = findViewById(R.id.drawer_layout)

        findViewById<View>(R.id.vpn_server).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                AnalyticsTracker.logEvent("main","select_country")
                openCountryList()
            }
        })

        rxTv = findViewById(R.id.rx)
        txTv = findViewById(R.id.tx)
        data_container_view = findViewById(R.id.data_container)
        gold_container_view = findViewById(R.id.gold_container)
        place_holder_view = findViewById(R.id.place_holder)

        country_select_layout = findViewById(R.id.country_select_layout)

        traffic_dashboard_tv = findViewById(R.id.traffic_dashboard)

        bottom_dashboard = findViewById(R.id.bottom_dashboard)
        proxyIconImg = findViewById(R.id.country_img)
        proxyNameTv = findViewById(R.id.country_tv)

        dailyCheckinTv = findViewById(R.id.daily_checkin)
        leftTrafficTv = findViewById(R.id.left_traffic)

        // Shows the last stored quota at once, before the quota listener registered in onStart
        // reports a fresh value.
        val leftTraffic = PrefsStore.obtain(this).getLeftTraffic()
        leftTrafficTv.text = DeviceUtils.formatFileSize(leftTraffic)

        navigationView = findViewById(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)
        circleAnimationView = findViewById(R.id.widget)

        circleAnimationView.setCallback(object : CircleAnimationView.Callback {
            // Chooses between the rating dialog and the fullscreen ad. The rating dialog is picked
            // only when the user-guide flag is set, RatingDialog says it should show, and more
            // than 5 minutes have passed since it last showed; every other branch shows the ad.
            override fun onRippleFinished() {
                // The 1 ms delay defers the choice to a later turn of the main loop instead of
                // running it inside the animation callback.
                App.handler.postDelayed({
                    if(PrefsStore.obtain(this@MainActivity).isActiveShowUserGuide()){
                        if(RatingDialog.instance.shouldShow(this@MainActivity)){
                            // ask for a rating at most once every 5 minutes
                            if(System.currentTimeMillis() - RatingDialog.instance.getLastShowTime() > 5*60 * 1000L){
                                App.handler.postDelayed({
                                    // The activity may have finished during the 500 ms wait, and
                                    // showing a dialog on a finishing activity is skipped.
                                    if (!isFinishing) {
                                        RatingDialog.instance.show(this@MainActivity)
                                    }
                                }, 500)
                            }else{
                                showFullscreenAd()
                            }
                        }else {
                            showFullscreenAd()
                        }
                    }else {
                        showFullscreenAd()
                    }
                }, 1)
            }
        })
        circleAnimationView.setOnClickListener(object :View.OnClickListener{
            // Taps are ignored on emulators. A tap while connected asks for confirmation;
            // otherwise it needs quota, a selected profile and network before starting. A tap
            // while connecting also reaches handleConnectClick, which treats it as a cancel.
            override fun onClick(p0: View?) {
                if(SystemInfo.isEmulator){
                    return
                }
                if(connectionState == STATE_CONNECTED){
                    showDisconnectConfirm()
                    return
                }
                if(FirebaseTrafficManager.getInstance().isVpnActive()){
                    if(connectionState == STATE_CONNECTED){
                        showDisconnectConfirm()
                    }else {
                        AnalyticsTracker.logEvent("main", "connect_vpn")
                        if (App.currentProfile == null) {
                            AnalyticsTracker.logEvent("main", "select_country_none_profile")
                            // With no profile chosen, the country list opens instead; picking an
                            // entry there connects through onActivityResult with request code 2.
                            openCountryList()
                            return
                        }

                        if (NetworkUtils.isAppNetworkConnected()) {
                            // Starts the bound engine service before handleConnectClick begins the
                            // actual tunnel start.
                            startVpnService()
                            handleConnectClick()
                        } else {
                            CustomToast.factory.makeText(
                                this@MainActivity,
                                R.string.global_net_error_tips, Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }else {
                    // No quota is left, so the tap only shows a toast.
                    CustomToast.factory.makeText(
                        this@MainActivity,
                        R.string.no_more_data, Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })

        connectStatusTv = findViewById(R.id.connect_status_tv)
        connectActionTv = findViewById(R.id.connect_action_tv)

        get_free_traffic_btn = findViewById<TextView>( R.id.get_free_traffic_btn)
        get_free_traffic_btn.setOnClickListener(this)
        updateProxyInfo()
        // Binds the monitor service for the current mode; its handle later supplies the stats for
        // the disconnect result page.
        bindVpnService()
        // Covers a launch from the daily check-in notification. onNewIntent covers later
        // relaunches.
        handleIntentExtra()

        adManager = AdManager2.getInstance()
        adManager?.let {
            // Keeps premiumListener as a field so it stays alive while AdManager2 holds it.
            it.setListener(premiumListener)
        }

        val root = window.decorView
        // Registers a LayoutWidthListener for every global layout pass of the window.
        root.viewTreeObserver.addOnGlobalLayoutListener(LayoutWidthListener(this))
    }

    private fun handleIntentExtra() {
        // The extra is set only when the screen is opened from the daily check-in notification.
        if(intent.getBooleanExtra(NotificationHelper.dailyCheckinAction, false)){
            AnalyticsTracker.logEvent("click_notification_daily_checkin", "daily_checkin")
            openFreeTrafficPage()
        }
    }

    /**
     * Request code 3 tells onActivityResult to compare the engine mode afterwards. vpn_connected
     * is added only while connected.
     */
    private fun openSettings() {
        val intent = Intent(this, SettingsActivity::class.java)
        if(connectionState == STATE_CONNECTED){
            intent.putExtra("vpn_connected", true)
        }
        startActivityForResult(intent, 3)
    }


    private fun updateConnectionMode() {
        // Caches the mode so that a later change made in settings can be detected against it.
        connectionMode = ConnectionMode.getMode()
        if(ConnectionMode.isShadowsocksMode()){
            connection_mode_tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_setting_ss,  0, 0, 0)
        }else{
            connection_mode_tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_setting_op,  0, 0, 0)
        }
        connection_mode_tv.text = ConnectionMode.getModeName()
    }

    /**
     * Switches the screen between the premium gold style and the standard style. It runs from
     * onStart and on every premium change, so it must be idempotent.
     */
    private fun applyVipStyle(){
        // The !! relies on initViews having stored a non-null AdManager2 instance before onStart
        // runs.
        val isPremium = adManager?.isPremium()!!
        if(isPremium){
            top_view.setBackgroundResource(R.drawable.yellow_gradient_shape_bg)
            horizontal_line.setBackgroundResource(R.color.FFE8B1)
            vertical_line.setBackgroundResource(R.color.FFE8B1)
            connection_mode_tv.setTextColor(resources.getColor(R.color.vip_text_color))
            proxyNameTv.setTextColor(resources.getColor(R.color.vip_text_color))
            get_free_traffic_btn.setTextColor(resources.getColor(R.color.vip_text_color))

            get_free_traffic_btn.setText(R.string.premium_vip_privilege)
            get_free_traffic_btn.setBackgroundResource(R.drawable.traffic_yellow_button_selector)

            data_container_view.visibility = View.GONE

            gold_container_view.visibility = View.VISIBLE

            country_select_layout.setBackgroundResource(R.drawable.yellow_button_selector)
            vpn_mode_view.setBackgroundResource(R.drawable.yellow_button_selector)
            // Looks up the same place_holder view as place_holder_view. It is GONE for premium and
            // INVISIBLE otherwise, so the standard layout keeps its space.
            findViewById<View>(R.id.place_holder).visibility = View.GONE
            more_img.setImageResource(R.drawable.ic_arrow_down_vip)
        }else{
            top_view.setBackgroundResource(R.color.main_bg_trans2)
            horizontal_line.setBackgroundResource(R.color.blue_line)
            vertical_line.setBackgroundResource(R.color.blue_line)
            connection_mode_tv.setTextColor(resources.getColor(R.color.white))
            proxyNameTv.setTextColor(resources.getColor(R.color.white))
            get_free_traffic_btn.setTextColor(resources.getColor(R.color.white))

            get_free_traffic_btn.setText(R.string.more_traffic)
            get_free_traffic_btn.setBackgroundResource(R.drawable.traffic_button_selector)

            data_container_view.visibility = View.VISIBLE
            gold_container_view.visibility = View.GONE
            place_holder_view.visibility = View.INVISIBLE

            country_select_layout.setBackgroundResource(R.drawable.main_button_selector)
            vpn_mode_view.setBackgroundResource(R.drawable.main_button_selector)

            more_img.setImageResource(R.drawable.ic_arrow_down)
        }
    }
    /**
     * Shows the current profile's name, plus a bundled flag drawable when one matches its country
     * code or else the host icon loaded by Glide. With no profile the views are left unchanged.
     */
    private fun updateProxyInfo(){
        val profile = App.currentProfile

        if(profile != null){
            proxyNameTv.text = profile.name
            val iconResource = getFlagResource(profile.cc)
            if(iconResource > 0){
                proxyIconImg.setImageResource(iconResource)
            }else {
                proxyIconImg.scaleType = ImageView.ScaleType.CENTER_CROP
                Glide.with(this).load(profile.hostIcon).into(proxyIconImg)
            }
        }
    }

    /**
     * Removes queued and delayed stage texts, including the stage-4 message that stage 3 queues in
     * Shadowsocks mode.
     */
    private fun removeStageMessages(){
        handler.removeMessages(MSG_STAGE_1)
        handler.removeMessages(MSG_STAGE_2)
        handler.removeMessages(MSG_STAGE_3)
        handler.removeMessages(MSG_STAGE_4)
        handler.removeMessages(MSG_STAGE_5)
    }

    /**
     * Queues DnsLogTask.instance on the application executor. The executor is assumed non-null
     * through !!.
     */
    private fun runInBackground() {
        val executor = MainApplication.getInstance().executor!!
        executor.execute(DnsLogTask.instance)
    }

    /**
     * A three-way switch on connectionState: connected stops the running engine, connecting
     * cancels the attempt, and any other state starts a new attempt in the current mode.
     */
    private fun handleConnectClick() {
        if (connectionState == STATE_CONNECTED) {
            if (ConnectionMode.isShadowsocksMode()) {
                App.stopShadowsocks()
            } else {
                VpnLauncher.stopVpn()
            }
            return
        }

        // 如果正在连接，则是取消连接操作
        if (connectionState == STATE_CONNECTING) {
            if (ConnectionMode.isShadowsocksMode()) {
                AnalyticsTracker.logEvent(
                    "ss_connecting_user_cancel",
                    retryCount.toString()
                )
            } else {
                AnalyticsTracker.logEvent(
                    "ov_connecting_user_cancel",
                    SystemInfo.deviceSummary,
                    "$openVpnStatus|$openVpnDetail"
                )
            }
            // The state becomes idle before the engine is stopped, so a test result or OpenVPN
            // config arriving later fails its STATE_CONNECTING check and is dropped.
            updateConnectionState(STATE_IDLE)
            if (ConnectionMode.isShadowsocksMode()) {
                removeStageMessages()
                App.stopShadowsocks()
            } else {
                VpnLauncher.stopVpn()
            }

            return
        }

        runInBackground()
        // Logs start events per engine, with the same event names that connectVpn uses.
        if (ConnectionMode.isShadowsocksMode()) {
            AnalyticsTracker.logEvent("ss_start", SystemInfo.deviceSummary)
        } else {
            AnalyticsTracker.logEvent("ov_start", SystemInfo.deviceSummary)
        }

        // Stage 1 text appears at once; later stages follow engine events.
        handler.sendEmptyMessage(MSG_STAGE_1)
        if (ConnectionMode.isShadowsocksMode()) {
            // When VpnConfig is ready, VPN permission is requested first. A null prepare intent
            // means permission is already granted, so the request-code-1 branch of
            // onActivityResult is called directly and starts Shadowsocks. Otherwise Shadowsocks
            // starts without the permission step.
            if (VpnConfig.isReady()) {
                if (!isFinishing) {
                    val intent = VpnService.prepare(this)
                    if (intent != null) {
                        startActivityForResult(intent, 1)
                    } else {
                        onActivityResult(1, RESULT_OK, null)
                    }
                }
            } else {
                App.startShadowsocks()
            }
        } else {
            startOpenVpn()
        }
    }

    /**
     * Connects the current profile after a country pick or a retry. It runs the same quota,
     * network and profile checks as a tap, but first stops both engines when an attempt is running
     * or connected, and it posts the OpenVPN start 150 ms later.
     */
    private fun connectVpn(){
        if(!FirebaseTrafficManager.getInstance().isVpnActive()){
            CustomToast.factory.makeText(this, R.string.no_more_data, Toast.LENGTH_SHORT).show()
            return
        }
        if (!NetworkUtils.isAppNetworkConnected()) {
            CustomToast.factory.makeText(this, R.string.global_net_error_tips, Toast.LENGTH_SHORT).show()
            return
        }

        val profile = App.currentProfile

        // With no profile nothing happens, and no toast is shown.
        if(profile == null){
            return
        }

        updateProxyInfo()

        // Both engines are stopped whatever the mode, so a switch between hosts never leaves the
        // other engine's tunnel up.
        if(connectionState == STATE_CONNECTED ||
            connectionState == STATE_CONNECTING){
            App.stopShadowsocks()
            VpnLauncher.stopVpn()
        }

        startVpnService()

        runInBackground()
        if (ConnectionMode.isShadowsocksMode()) {
            AnalyticsTracker.logEvent("ss_start", SystemInfo.deviceSummary)
        } else {
            AnalyticsTracker.logEvent("ov_start", SystemInfo.deviceSummary)
        }

        handler.sendEmptyMessage(MSG_STAGE_1)
        if (ConnectionMode.isShadowsocksMode()) {

            if(VpnConfig.isReady()){
                AnalyticsTracker.logEvent("connect", "start_connect_vpn")
                val intent = VpnService.prepare(this)
                if (intent != null) {
                    startActivityForResult(intent, 1)
                } else {
                    onActivityResult(1, RESULT_OK, null)
                }
            }else{
                App.startShadowsocks()
            }
        } else {
            App.handler.postDelayed({
                startOpenVpn()
            }, 150)
        }
    }

    /**
     * Calls start() on the monitor handle matching the current mode. If the bind has not finished,
     * the handle is null and the call is skipped. Remote exceptions are printed and swallowed, so
     * the connect flow continues.
     */
    private fun startVpnService() {
        try {
            if(ConnectionMode.isShadowsocksMode()){
               shadowsocksService?.start()
            }else{
                openVpnService?.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Moves the screen to connecting, then loads the OpenVPN config for the current profile
     * asynchronously. An empty or null config shows a toast and returns the screen to idle on the
     * main thread.
     */
    private fun startOpenVpn() {
        if (App.currentProfile == null) {
            return
        }

        AnalyticsTracker.logEvent("network_test", "start_request_openvpn")
        updateConnectionState(STATE_CONNECTING)

        val proxyRequest = ProxyServerLoader.companion.getInstance()!!
        proxyRequest.fetchOvConfig(App.currentProfile!!, object : ProxyServerLoader.OvConfigListener{
            override fun onOvConfigLoaded(config: String?) {
                if(config.isNullOrEmpty()){
                    App.handler.post {
                        CustomToast.factory.makeText(this@MainActivity, R.string.cannt_support_openvpn, Toast.LENGTH_SHORT).show()
                        updateConnectionState(STATE_IDLE)
                    }
                    return
                }

                // The attempt may have been cancelled while the config was loading, which sets the
                // state to idle. In that case the config is discarded and no tunnel is started. The
                // config arrives on the download's thread; the state is read on the main thread.
                App.handler.post {
                if(connectionState == STATE_CONNECTING){
                    AnalyticsTracker.logEvent("ov_real_start", SystemInfo.deviceSummary)
                    VpnLauncher.startVpnWithConfig(config!!)
                    // Arms the 10 s timeout only once a config is actually handed to the launcher.
                    App.handler.postDelayed(timeoutTask, 10000)
                }
                }
            }
        })
    }

    /**
     * Looks up a bundled drawable named flag_ plus the country code; for example "us" gives
     * flag_us, and a null code gives flag_null. getIdentifier returns 0 when nothing matches,
     * which is mapped to -1 so that the caller loads the remote icon.
     */
    private fun getFlagResource(cc:String?):Int{
        val resource = resources.getIdentifier("flag_" + cc, "drawable", packageName)
        if(resource > 0){
            return resource
        }

        return -1
    }

    
    /**
     * Resets the screen to idle, then on the next main-loop turn binds the engine connection for
     * the current mode. Only Shadowsocks mode subscribes to preference changes here, while
     * onDestroy removes the listener in both modes.
     */
    private fun startServiceMode() {
        if (ConnectionMode.isShadowsocksMode()) {
            updateConnectionState(STATE_IDLE)
            App.handler.post {
                connection.bind()
            }
            VpnSettings.publicStore.addListener(this)
        } else {
            updateConnectionState(STATE_IDLE)

            App.handler.post {
                openVpnConnection.connect()
            }
        }
    }

    /**
     * Request code 2 routes the chosen profile back to onActivityResult. The extra tells the list
     * whether a tunnel is currently up.
     */
    private fun openCountryList() {
        if(connectionState == STATE_CONNECTING){
            // connecting, can not change country
            return
        }
        AnalyticsTracker.logEvent("main", "click_select_country")
        val intent = Intent(this, CountryListActivity::class.java)
        intent.putExtra(CountryListActivity.getKey(), connectionState == STATE_CONNECTED)
        startActivityForResult(intent, 2)
    }

    /**
     * Last OpenVPN status and message. They are included in the cancel log so a user abort can be
     * matched with the stage it happened in.
     */
    private var openVpnStatus:String? = null
    private var openVpnDetail:String? = null
    /**
     * Stores the new state and redraws the circle, the status texts and the dashboard to match it.
     * onConnected and stateChanged pass engine-reported numbers straight in, so those numbers are
     * read against the STATE_* constants below.
     */
    private  fun updateConnectionState(newState: Int, msg: String? = null, change:Boolean = false) {
        connectionState = newState
        if(connectionState == STATE_CONNECTING ){
            circleAnimationView.setState(CircleAnimationView.STATE_RIPPLE)
            connectStatusTv.visibility = View.VISIBLE
            connectStatusTv.setText(R.string.vpn_connecting_status)
            connectStatusTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.dp_20))
            connectActionTv.setVisibility(View.VISIBLE)
            connectActionTv.setText(R.string.vpn_tap_cancel)
        }else if(connectionState == STATE_CONNECTED){
            AnalyticsTracker.logEvent("connect", "connected_ok")
            if(SystemInfo.isChinaRegion()){
                FirebaseTrafficManager.getInstance().addCallback(this)
                adManager?.refreshPurchases()
            }

            circleAnimationView.setState(CircleAnimationView.STATE_ACTIVE)
            connectStatusTv.visibility = View.INVISIBLE
            connectActionTv.visibility = View.VISIBLE
            connectActionTv.setText(R.string.vpn_tap_disconnect)

            bottom_dashboard.startAnimation(AnimationUtils.loadAnimation(this, R.anim.from_bottom_enter))
            bottom_dashboard.visibility = View.VISIBLE

            // A new tip replaces the stage-5 text one second after connecting.
            App.handler.postDelayed({
                welcom_tv.setText(welcomeTips[getRandomWelcomeIndex()])
            }, 1000)
        }else if(connectionState == STATE_STOPPING){
            AnalyticsTracker.logEvent("connect", "stop")
            circleAnimationView.setState(CircleAnimationView.STATE_NORMAL)
            connectStatusTv.visibility = View.VISIBLE
            connectStatusTv.setText(R.string.vpn_connect_status)
            connectStatusTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.dp_24))
            connectActionTv.visibility = View.GONE

            checkTestConnectError()
        }else{
            bottom_dashboard.visibility = View.INVISIBLE
            rxTv.text = "0B/s"
            txTv.text = "0B/s"
            traffic_dashboard_tv.text = "0B"
            circleAnimationView.setState(CircleAnimationView.STATE_NORMAL)
            connectStatusTv.visibility = View.VISIBLE
            connectStatusTv.setText(R.string.vpn_connect_status)
            connectStatusTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.dp_24))
            connectActionTv.visibility = View.GONE
        }
        return
    }

    private fun showFullscreenAd() {
        AdManager.obtain(this)?.showAd("vpn_connect_fullscreen_ad_config")
    }

    /**
     * The bound service's state number is applied as-is.
     */
    override fun onConnected(service: IVpnService) {
        updateConnectionState(service.state)
    }

    override fun onDisconnected() {
        updateConnectionState(STATE_IDLE)
    }

    /**
     * After the engine process dies, unbinds, kills the remaining processes through ProcessCleaner
     * and binds again, all on the main thread.
     */
    override fun binderDied() {
        super<VpnServiceConnection.ConnectionOwner>.binderDied()
        App.handler.post {
            connection.unbind()
            ProcessCleaner.killAll()
            connection.bind()
        }
    }

    /**
     * Request 2 is the country list, request 3 is settings, and request 1 is the VPN permission
     * prompt. Any other code goes to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 2) {
            super.onActivityResult(requestCode, resultCode, data)
            if (resultCode == RESULT_OK) {
                // An OK result is expected to carry an intent. A missing or non-positive
                // profile_id means no profile was picked, so no connection starts.
                val profileId = data!!.getLongExtra("profile_id", 0L)
                if (profileId > 0L) {
                    App.setProfileId(profileId)
                    connectVpn()
                }
            }
            return
        }
        if (requestCode == 3) {
            // On an engine switch, the new engine's connection is opened, the old one is closed
            // and its tunnel stopped, and the stats monitor is rebound to the new engine's
            // service.
            if (ConnectionMode.getMode() != connectionMode) {
                updateConnectionMode()
                if (ConnectionMode.isShadowsocksMode()) {
                    connection.bind()
                    openVpnConnection.disconnect()
                    VpnLauncher.stopVpn()
                } else {
                    openVpnConnection.connect()
                    connection.unbind()
                    App.stopShadowsocks()
                }
                // the stats come from the new engine's monitor
                unbindVpnService()
                bindVpnService()
            }
            return
        }
        if (requestCode != 1) {
            super.onActivityResult(requestCode, resultCode, data)
        } else if (resultCode == RESULT_OK) {
            App.startShadowsocks()
        }
    }

    /**
     * Each return to the foreground re-applies the premium style, registers for quota updates,
     * resumes the circle animation, refreshes the stored quota and marks the engine connection
     * active.
     */
    override fun onStart() {
        super.onStart()
        applyVipStyle()
        FirebaseTrafficManager.getInstance().addCallback(this)
        circleAnimationView.resumeAnimations()
        leftTrafficTv.text = DeviceUtils.formatFileSize(PrefsStore.obtain(this).getLeftTraffic())
        connection.setActive(true)
    }

    override fun onStop() {
        // The connection is marked inactive before the superclass stops the activity.
        connection.setActive(false)
        super.onStop()
        circleAnimationView.stopAnimations()
    }

    /**
     * Tears down the ads, listeners, both engine connections and the stats bind, and requests a
     * backup pass. App.handler is shared, so the null token clears every callback and message
     * queued on it, not only this screen's.
     */
    override fun onDestroy() {
        super.onDestroy()
        circleAnimationView.release()
        nativeAd?.releaseAds()
        FirebaseTrafficManager.getInstance().removeCallback(this)
        adManager?.release()
        removeStageMessages()
        AdManager.obtain(this)?.destroyAds()
        VpnSettings.publicStore.removeListener(this)
        connection.unbind()
        openVpnConnection.disconnect()
        BackupManager(this).dataChanged()
        App.handler.removeCallbacks(timeoutTask)
        App.handler.removeCallbacksAndMessages(null)
        unbindVpnService()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Updates the tracker with the device id each time the screen resumes.
     */
    override fun onResume() {
        super.onResume()
        App.tracker.update(App.deviceId)
    }

    /**
     * A grant for request code 0 re-registers the quota callback so that fresh data is delivered.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first result is checked.
        if (requestCode == 0 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            FirebaseTrafficManager.getInstance().addCallback(this)
        }
    }

    /**
     * Hides the check-in entry once checked in. Otherwise it shows the entry and prefetches the ad
     * used after a check-in.
     */
    override fun onDailyCheckinChanged(checkedIn: Boolean) {
        if (checkedIn) {
            dailyCheckinTv.visibility = View.GONE
        } else {
            dailyCheckinTv.visibility = View.VISIBLE
            AdManager.obtain(this)?.prefetchAds("daily_checkin_ok_result_ad_config")
        }
    }

    /**
     * Repeated values are ignored. As an example, a report of 150 MB is 157,286,400 bytes, which
     * is not above 209,715,200, so the low-traffic dialog opens; a report of 0 also shows the
     * no-data toast.
     */
    override fun onLeftTrafficChanged(leftTraffic: Long) {
        if (leftTraffic == lastLeftTraffic) {
            return
        }
        if (leftTraffic == 0L) {
            CustomToast.factory.makeText(this, R.string.no_more_data, Toast.LENGTH_SHORT).show()
        }
        lastLeftTraffic = leftTraffic
        // warn when 200 MB or less is left
        if (leftTraffic <= 200L * 1024 * 1024) {
            showLowTrafficDialog(leftTraffic)
        }
        leftTrafficTv.text = SystemInfo.formatSize(leftTraffic)
    }

    /**
     * Asks before disconnecting, with a native ad in the dialog. Confirming dismisses the dialog,
     * releases the ad, and calls handleConnectClick, which stops the engine while connected;
     * non-premium users then see the traffic result page 150 ms later.
     */
    private fun showDisconnectConfirm() {
        if (isFinishing) {
            return
        }
        // Captured by both button handlers and filled only when the ad loads, so the release calls
        // do nothing if the ad never arrived.
        var nativeAdEntry:AdEntry? = null
        val builder = MaterialDialog(this)
        builder.customView(R.layout.disconnect_confirm_layout, null, false, true)
        val dialogView:View?= builder.getCustomView()
        dialogView?.let {
            val disconnect_view = it.findViewById<Button>(R.id.ok_btn)
            disconnect_view?.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    builder.dismiss()
                    nativeAdEntry?.releaseAds()
                    handleConnectClick()
                    val isPremium = adManager?.isPremium()!!
                    if (isPremium) {
                        return
                    }

                    App.handler.postDelayed({
                        showTrafficStats()
                    }, 150)
                }
            })
        }

        dialogView?.let {
            val cancel_view =   it.findViewById<Button>(R.id.cancel_btn)
            cancel_view?.setOnClickListener {
                builder.dismiss()
                nativeAdEntry?.releaseAds()
            }
        }

        val manager = AdManager.obtain(this)
        manager?.displayNativeAd("disconnect_native_ad_config",
            dialogView?.findViewById<View>(R.id.native_ad_container)!!, object : AdManager.NativeAdLoadListener {
                override fun onNativeAdLoaded(ad: AdEntry) {
                    nativeAdEntry = ad
                }
            })
        builder.show()
    }

    /**
     * Opens the disconnect result page with the session stats. First, if the user-guide flag is
     * not set, a session longer than the threshold sets it, which later lets onRippleFinished
     * offer the rating dialog.
     */
    private fun showTrafficStats() {
        if (isFinishing) {
            return
        }
        if(!PrefsStore.obtain(this).isActiveShowUserGuide()){
            val configThreshold = FirebaseConfig.instance.getDisconnectThreshold()
            // Defaults to 30 minutes, which is 1,800,000 ms. A positive remote value replaces the
            // default; for example, a 45-minute session passes the default and sets the flag.
            var disconnectThreshold = 30 * 60 * 1000L
            if(configThreshold!! > 0L){
                disconnectThreshold = configThreshold
            }
            if(shadowsocksService != null){
                if (shadowsocksService!!.getConnectedTime() > disconnectThreshold) {
                    PrefsStore.obtain(this).setActiveShowUserGuide()
                }
            }else if(openVpnService != null){
                if (openVpnService!!.getVpnConnectedTimeStamp() > disconnectThreshold) {
                    PrefsStore.obtain(this).setActiveShowUserGuide()
                }
            }
        }

        val intent = Intent(this, DisconnectVPNResultActivity::class.java)
        // The Shadowsocks handle is used when set. If a remote call throws, the page still opens
        // without the missing extras.
        if(shadowsocksService != null){
            try{
                intent.putExtra("consume_traffic", shadowsocksService!!.getConsumeTraffic())
                intent.putExtra("connected_time", shadowsocksService!!.getConnectedTime())
                intent.putExtra("max_speed", shadowsocksService!!.getMaxSpeed())
            }catch (e:Exception){
                e.printStackTrace()
            }
        }else if(openVpnService != null){
            try{
                intent.putExtra("consume_traffic", openVpnService!!.getConsumeTraffic())
                intent.putExtra("connected_time", openVpnService!!.getVpnConnectedTimeStamp())
                intent.putExtra("max_speed", openVpnService!!.getMaxSpeed())
            }catch (e:Exception){
                e.printStackTrace()
            }
        }

        startActivity(intent)
    }


    /**
     * Shows at most one low-traffic dialog at a time, offering a rewarded video or an invitation.
     * The reward sizes from remote config are multiplied by 1024 before formatting; for example,
     * 512 becomes 524,288.
     */
    private fun showLowTrafficDialog(leftTrafficSize: Long) {
        if (isFinishing) {
            return
        }
        if (lowTrafficDialog?.isShowing ?: false) {
            return
        }

        lowTrafficDialog = MaterialDialog(this)

        lowTrafficDialog!!.customView(R.layout.low_traffic_warning_dialog, null, true, true)
        val dialogView = lowTrafficDialog!!.getCustomView()
        val contentView = dialogView!!.findViewById<TextView>(R.id.dialog_content)

        val watch_ad_view =dialogView.findViewById<Button>(R.id.watch_ad_btn)

        // This listener is replaced by the one set below, so a click opens the free-traffic page
        // rather than reaching onClick.
        watch_ad_view.setOnClickListener(this)

        val invitation_friends =dialogView.findViewById<Button>(R.id.invitation_friends)

        invitation_friends.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                AnalyticsTracker.logEvent("main", "low_traffic_dialog", "invitation_code")
                lowTrafficDialog!!.dismiss()
                openInvitationCode()
            }
        })

        watch_ad_view.setText(Html.fromHtml(resources.getString(
                R.string.low_traffic_watch_ad, DeviceUtils.formatFileSize(FirebaseConfig.instance.rewardedVideoTraffic().toLong() * 1024))), TextView.BufferType.SPANNABLE)
        watch_ad_view.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                AnalyticsTracker.logEvent("main", "low_traffic_dialog", "watch_ad")
                lowTrafficDialog!!.dismiss()
                openFreeTrafficPage()
            }
        })

        invitation_friends.setText(Html.fromHtml(resources.getString(
            R.string.low_traffic_invitation_friends, DeviceUtils.formatFileSize(FirebaseConfig.instance.friendsInviteTraffic().toLong() * 1024))),  TextView.BufferType.SPANNABLE)
        contentView.setText(Html.fromHtml(resources.getString(
            R.string.low_traffic_content,  DeviceUtils.formatFileSize(leftTrafficSize))), TextView.BufferType.SPANNABLE)

        dialogView.findViewById<View>(R.id.dialog_close).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                lowTrafficDialog!!.dismiss()
            }
        })

        // Checked again right before show, since building the dialog takes time on a possibly
        // finishing activity.
        if (isFinishing) {
            return
        }

        lowTrafficDialog!!.show()
    }

    /**
     * Receives the Shadowsocks service callbacks on a binder thread and posts all work to the main
     * thread.
     */
    override val serviceCallback: IShadowsocksServiceCallback.Stub by lazy {
        object : IShadowsocksServiceCallback.Stub() {

            override fun stateChanged(state: Int, profileName: String?, msg: String?) {
                App.handler.post {
                    // A connected report does not change connectionState. Instead it queues stage
                    // 3 and starts the HTTPS test, and onConnectResult alone moves the screen to
                    // connected.
                    if(state == STATE_CONNECTED) {
                        handler.sendEmptyMessageDelayed(MSG_STAGE_3, 1000)
                        tester.startTest()
                        pendingState = tester.requestId
                    }else {
                        if (state == STATE_CONNECTING) {
                            handler.sendEmptyMessageDelayed(MSG_STAGE_2, 1000)
                        }
                        if (state == STATE_STOPPED) {
                            removeStageMessages()
                            welcom_tv.setText(welcomeTips[getRandomWelcomeIndex()])
                        }

                        // Connecting, stopping, stopped and any other state are applied directly.
                        updateConnectionState(state, msg, true)
                    }
                }
            }

            /**
             * While connecting, the first sample on a new host with any non-zero rate counts as a
             * success, with code 200. While connected, every sample is logged and drives the speed
             * and total texts.
             */
            override fun trafficUpdated(profileId: Long, txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
                App.handler.post {
                    if (connectionState == STATE_CONNECTING) {
                        // the first traffic seen for a new host counts as a successful connection
                        if (currentHostKey != App.currentProfile!!.hostKey) {
                            // The key is recorded even when both rates are 0, which uses up the
                            // first-sample check for that host.
                            currentHostKey = App.currentProfile!!.hostKey

                            if (txRate > 0 || rxRate > 0) {
                                onConnectResult("rate", 200)
                            }
                        }
                    } else if (connectionState == STATE_CONNECTED) {
                        AnalyticsTracker.logEvent(
                            "vpn_traffic",
                            "${profileId}:${txRate}:${rxRate}:${txTotal}:${rxTotal}"
                        )
                        val txSpeed = getString(R.string.speed, Formatter.formatFileSize(this@MainActivity, txRate))
                        val rxSpeed = getString(R.string.speed, Formatter.formatFileSize(this@MainActivity, rxRate))

                        txTv.text = txSpeed
                        rxTv.text = rxSpeed
                        traffic_dashboard_tv.text = Formatter.formatFileSize(this@MainActivity, txTotal + rxTotal)
                    }
                }
            }

            override fun trafficPersisted(profileId: Long) {
            }

        }
    }

    /**
     * Maps OpenVPN status strings onto the screen states. NOPROCESS means idle, CONNECTED means
     * connected and counts the host, and DISCONNECTED means stopped and uncounts it; any other
     * string keeps the screen connecting.
     */
    override val openVpnServiceCallback: IOpenVPNStatusCallback.Stub by lazy {
        object : IOpenVPNStatusCallback.Stub() {
            override fun newStatus(uuid: String?, state: String?, message: String?, level: String?) {
                App.handler.post(Runnable {
                    openVpnStatus = state
                    openVpnDetail = message
                    // In debug builds, the raw state and message are shown under the circle.
                    if (PrefsStore.obtain(this@MainActivity).isDebug()) {
                        statusTv.visibility = View.VISIBLE
                        statusTv.text = "$state|$message"
                    }
                    if ("NOPROCESS" == state) {
                        App.handler.removeCallbacks(timeoutTask)
                        updateConnectionState(STATE_IDLE)
                    } else if ("CONNECTED" == state) {
                        App.handler.removeCallbacks(timeoutTask)
                        AnalyticsTracker.logEvent("network_test", "openvpn_connected_ok")
                        AnalyticsTracker.logEvent("ov_ok", SystemInfo.deviceSummary)
                        FirebaseTrafficManager.getInstance().incrementCount(App.currentProfile!!.hostKey!!)
                        handler.sendEmptyMessage(MSG_STAGE_5)
                        updateConnectionState(STATE_CONNECTED)
                    } else if ("DISCONNECTED" == state) {
                        FirebaseTrafficManager.getInstance().decrementCount(App.currentProfile!!.hostKey!!)
                        App.handler.removeCallbacks(timeoutTask)
                        updateConnectionState(STATE_STOPPED)
                        removeStageMessages()
                        App.handler.postDelayed(Runnable {
                            welcom_tv.setText(welcomeTips[getRandomWelcomeIndex()])
                        }, 500)

                    } else {
                        AnalyticsTracker.logEvent("network_test", "openvpn_connectting")
                        // AUTH, GET_CONFIG and ASSIGN_IP advance the stage text. Other
                        // intermediate statuses leave it unchanged.
                        if ("AUTH" == state) {
                            handler.sendEmptyMessage(MSG_STAGE_2)
                        } else if ("GET_CONFIG" == state) {
                            handler.sendEmptyMessage(MSG_STAGE_3)
                        } else if ("ASSIGN_IP" == state) {
                            handler.sendEmptyMessage(MSG_STAGE_4)
                        }

                        updateConnectionState(STATE_CONNECTING)
                    }
                })
            }

            /**
             * Upload and download arrive as preformatted strings and are shown as-is. Only the
             * total is formatted here.
             */
            override fun onNetworkSpeed(
                upload: String?,
                download: String?,
                txTotal: Long,
                rxTotal: Long
            ) {
                App.handler.post(Runnable {
                    rxTv.text = download
                    txTv.text = upload

                    traffic_dashboard_tv.text = Formatter.formatFileSize(this@MainActivity, txTotal + rxTotal)
                })
            }
        }
    }

    /**
     * Binds the background service of the current mode, auto-creating it. The connected callback
     * reads the mode again when it fires, so the matching handle is chosen at that moment.
     */
    private fun bindVpnService(){
        this.serviceConnection = object:ServiceConnection {
            override fun onServiceDisconnected(componentName: ComponentName?) {
                shadowsocksService = null
                openVpnService = null
            }

            override fun onServiceConnected(componentName: ComponentName?, binder: IBinder?) {
                if (ConnectionMode.isShadowsocksMode()) {
                    shadowsocksService = IShadowsocksService.Stub.asInterface(binder)
                }else{
                    openVpnService = IOpenVpnMonitorService.Stub.asInterface(binder)
                }
            }
        }

        if (ConnectionMode.isShadowsocksMode()) {
            bindService(
                Intent(this, GarmerioBackgroundService::class.java),
                this.serviceConnection, Context.BIND_AUTO_CREATE
            )
        }else{
            bindService(
                Intent(this, OpenVPNBackgroundService::class.java),
                this.serviceConnection, Context.BIND_AUTO_CREATE
            )
        }
    }

    /**
     * Unbinds the stored connection, if one exists, and clears both handles so that stats and
     * start calls are skipped until a new bind completes.
     */
    private fun unbindVpnService(){
        if (this.serviceConnection != null) {
            unbindService(this.serviceConnection!!)
        }
        shadowsocksService = null
        openVpnService = null
    }

    override val listenForDeath: Boolean
        get() = true

    override fun onAdLoaded() {

    }

    /**
     * Keeps the ad for later, and shows it at once only when an ad was already requested.
     */
    override fun onAdReady(nativeAd: AdEntry) {
       this.nativeAd = nativeAd
        if(isAdRequested){
            this.nativeAd?.show()
        }
    }

    override fun onAdLeftApplication() {

    }

    override fun onAdClosed() {
    }

    /**
     * Result of the HTTPS check started when Shadowsocks reports connected, or of the first
     * traffic sample on a new host. It acts only while the state is still connecting, so a result
     * arriving after a cancel or timeout is dropped. 200 and 204 count as success unless the tester
     * judged the test failed. Any other result tears the attempt down and moves the retry ladder on
     * by one step.
     */
    fun onConnectResult(pingResult:CharSequence?, responseCode:Int):Unit {
        if(connectionState != STATE_CONNECTING) {
            return
        }
        // A failure text from the tester overrides a 200 or 204 code.
        if((responseCode == 204 || responseCode == 200) && pingResult != getText(R.string.connection_test_fail)) {
            // Delayed stage messages (stage 3 queues stage 4) may still be pending. Removing them
            // keeps them from overwriting the stage-5 text sent next.
            removeStageMessages()
            handler.sendEmptyMessage(MSG_STAGE_5)
            AnalyticsTracker.logEvent("network_test", "ss_ok")
            AnalyticsTracker.logEvent("ss_ok", App.currentProfile?.hostKey)

            updateConnectionState(STATE_CONNECTED)
            // Each accepted connection increments the host's usage counter once. The OpenVPN
            // DISCONNECTED status decrements it.
            FirebaseTrafficManager.getInstance().incrementCount(App.currentProfile!!.hostKey!!)

            if(retryCount > 0){
                AnalyticsTracker.logEvent("ss_ok_by_retry", App.currentProfile?.hostKey)
            }
            retryCount = 0
        }else{
            AnalyticsTracker.logEvent("ss_not_ok", App.currentProfile?.hostKey, PrefsStore.obtain(this).isProxyAppState().toString() + PrefsStore.obtain(this).getProxyAppList())

            // The code is kept in preferences and reported by checkTestConnectError on a later
            // idle start.
            saveErrorCode(responseCode)

            // The teardown and the retry run in a later main-loop turn, after the tester's
            // callback returns.
            App.handler.post {
                removeStageMessages()
                welcom_tv.setText(welcomeTips[getRandomWelcomeIndex()])

                updateConnectionState(STATE_IDLE)
                App.stopShadowsocks()
                VpnLauncher.stopVpn()

                // after a failure try the best proxy, then the backup one, then give up
                retryCount++
                if(retryCount >= 3){
                    showConnectFailedDialog()
                    AnalyticsTracker.logEvent("ss_failed_three_times", App.currentProfile?.hostKey, PrefsStore.obtain(this).isProxyAppState().toString() + PrefsStore.obtain(this).getProxyAppList())
                }else if(retryCount == 1){
                    // When no best or backup proxy is known, the ladder stops here with the screen
                    // idle. For example, the first failure gives retryCount 1, so the best proxy
                    // is saved as a profile and reconnected.
                    ProxyPinger.bestProxy?.let {
                        val profileId = ProxyServerLoader.companion.getInstance()?.saveProxy(it)
                        App.setProfileId(profileId!!)
                        connectVpn()
                    }
                }else if(retryCount == 2){
                    ProxyPinger.backupProxy?.let {
                        val profileId = ProxyServerLoader.companion.getInstance()?.saveProxy(it)
                        App.setProfileId(profileId!!)
                        connectVpn()
                    }
                }
            }
        }

        // The raw ping text, when given, is logged for both success and failure.
        pingResult?.run {
            AnalyticsTracker.logEvent("network_test", responseCode.toString(), pingResult.toString())
        }
    }

    /**
     * OK reopens the country list so that the user can pick another host.
     */
    private fun showConnectFailedDialog() {
        val dialog = MaterialDialog(this)
        dialog.message(R.string.vpn_connect_failed)

        dialog.positiveButton(android.R.string.ok) {
            openCountryList()
        }
        dialog.negativeButton(android.R.string.cancel) { }
        dialog.show()
    }

    /**
     * Stores the code as a small JSON object, for example {"code":403}, which replaces any earlier
     * entry.
     */
    fun saveErrorCode(code:Int):Unit{
        val json = JsonObject()
        json.addProperty("code", code)
        PrefsStore.obtain(this).setNetErrorResult(json.toString())
    }

    /**
     * Runs only with network and when not connected. It logs a stored test error code with the CPU
     * ABI, then clears the entry so that each saved code is reported once.
     */
    private fun checkTestConnectError(){
         if(!NetworkUtils.isAppNetworkConnected()){
             return
         }

         if(connectionState == STATE_CONNECTED){
             return
         }

        if(!PrefsStore.obtain(this).getNetErrorResult().isNullOrEmpty()){
            val obj = JSONObject(PrefsStore.obtain(this).getNetErrorResult())
            val code = obj.optString("code")

            AnalyticsTracker.logEvent("test_connect_error", code.toString() + ":" + SystemInfo.cpuAbi)
            PrefsStore.obtain(this).setNetErrorResult("")
        }
    }

    private val random = Random()

    /**
     * Returns 0, 1 or 2, one index per entry in welcomeTips.
     */
    private fun getRandomWelcomeIndex():Int {
        return random.nextInt(3)
    }

    // Stops an OpenVPN attempt that is still connecting when it fires
    private class ConnectTimeoutTask(private val main: MainActivity) : Runnable {
        override fun run() {
            if(main.connectionState == STATE_CONNECTING && ConnectionMode.isOpenVpnMode()){
                AnalyticsTracker.logEvent("ov_timeout_error", App.currentProfile?.hostKey)
                Toast.makeText(main, R.string.vpn_connect_error, Toast.LENGTH_SHORT).show()
                VpnLauncher.stopVpn()
            }
        }
    }

    override fun onClick(v: View?) {
        // Dispatches clicks from the navigation icon, the settings icon and the free-traffic
        // button, which are the views that register this activity as their listener.
        when (v!!.id) {
            R.id.ic_more ->{
                AnalyticsTracker.logEvent("main", "click_settings")
                openSettings()
            }
            R.id.ic_navigation ->{
                drawerLayout.openDrawer(GravityCompat.START)
            }
            R.id.get_free_traffic_btn ->{
                AnalyticsTracker.logEvent("main", "click_free_traffic")
                openFreeTrafficPage()
            }
        }
    }

    /**
     * Every item closes the drawer. Returning false tells NavigationView not to mark the item as
     * selected.
     */
    override fun onNavigationItemSelected(item: MenuItem) :Boolean{
        when(item.getItemId()){
            R.id.nav_contactus ->{
                AnalyticsTracker.logEvent("main", "nav_contact_us")
                ShareHelper.contactUs(this)
            }

            R.id.nav_invitationcode ->{
                AnalyticsTracker.logEvent("main", "nav_input_invitationcode")
                startActivity(Intent(this, InputInvitationCodeActivity::class.java))
            }
            R.id.nav_share ->{
                AnalyticsTracker.logEvent("main", "nav_share_invitation")
                openInvitationCode()
            }

            R.id.nav_ratting ->{
                AnalyticsTracker.logEvent("main", "nav_show_ratting_dialog")
                RatingDialog.instance.show(this)
            }

            R.id.nav_app_about ->{
                AnalyticsTracker.logEvent("main", "nav_app_about")
                startActivity(Intent(this,AboutActivity::class.java))
            }

            R.id.nav_premium ->{
                AnalyticsTracker.logEvent("main", "nav_subscribe")
                startActivity(Intent(this,SubscribePlanActivity::class.java))
            }
        }
        drawerLayout.closeDrawer(GravityCompat.START)
        return false

    }

    override fun onBackPressed() {
        // An open drawer consumes the back press. Otherwise the default back handling runs.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    private fun openInvitationCode(){
        startActivity(Intent(this, InvitationCodeShowActivity::class.java))
    }

    /**
     * Premium users go to the subscription result page; everyone else goes to the free-data guide.
     */
    private fun openFreeTrafficPage(){
        val isPremium = AdManager2.getInstance()?.isPremium()!!
        if(isPremium){
            startActivity(Intent(this, SubscribeResultActivity::class.java))
        }else {
            startActivity(Intent(this, FreeDataObtainGuideActivity::class.java))
        }
    }

    /**
     * A serviceMode change rebinds the engine connection on the main thread. Any change refreshes
     * the profile display.
     */
    override fun onPreferenceChanged(preferenceStore: PreferenceDataStore, key: String?) {
        when (key) {
            "serviceMode" -> App.handler.post {
                connection.unbind()
                connection.bind()
            }
        }
        updateProxyInfo()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that handleIntentExtra reads the extras of the new launch.
        setIntent(intent)
        handleIntentExtra()
    }

    override fun onRewardCompleted() {
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint();
        AnalyticsTracker.logEvent("keyevent", "main", "onUserLeaveHint");
    }

    /**
     * The STATE_* values are compared with state numbers reported by the engines, and the MSG_*
     * ids key the stage-text messages.
     */
    companion object {
        private const val STATE_IDLE = 0
        private const val STATE_CONNECTING = 1
        private const val STATE_CONNECTED = 2
        private const val STATE_STOPPING = 3
        private const val STATE_STOPPED = 4

        private const val MSG_STAGE_1 = 10001
        private const val MSG_STAGE_2 = 10002
        private const val MSG_STAGE_3 = 10003
        private const val MSG_STAGE_4 = 10004
        private const val MSG_STAGE_5 = 10005

        /**
         * These accessors expose private views of a given instance to code outside this class.
         */
        fun getFreeTrafficBtn(activity: MainActivity): TextView = activity.get_free_traffic_btn

        fun getCircleAnimationView(activity: MainActivity): CircleAnimationView = activity.circleAnimationView

        fun getConnectStatusTv(activity: MainActivity): TextView = activity.connectStatusTv

        fun getConnectActionTv(activity: MainActivity): TextView = activity.connectActionTv
    }
}
