package garmerio.vpn

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import garmerio.vpn.database.Profile
import garmerio.vpn.database.ProfileRepository
import garmerio.vpn.firebase.AnalyticsTracker
import garmerio.vpn.preference.VpnSettings
import garmerio.vpn.traffic.ConsumeTracker
import garmerio.vpn.traffic.VpnConfig
import garmerio.vpn.utils.DeviceIdProvider
import garmerio.vpn.utils.ConnectionMode
import garmerio.vpn.utils.DeviceStorageApp
import garmerio.vpn.utils.DirectBoot
import garmerio.vpn.utils.PrefsStore
import kotlin.reflect.KClass

/**
 * The app's core: its context, the main-thread handler, the current profile and the Shadowsocks
 * engine's start and stop. Set up once by MainApplication through initialize.
 */
object App {
    /** Broadcast actions the Shadowsocks engine service listens for. */
    const val ACTION_CLOSE = "garmerio.vpn.CLOSE"
    const val ACTION_RELOAD = "garmerio.vpn.RELOAD"

    lateinit var context: Context
        private set
    private lateinit var configureClass: Class<*>

    val handler by lazy { Handler(Looper.getMainLooper()) }

    /** Storage that stays readable before the user first unlocks the device (API 24+). */
    val deviceStorage: Context by lazy { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) context else DeviceStorageApp(context) }

    val directBootSupported by lazy {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager?)
                ?.storageEncryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER
    }

    /** The Firebase analytics tracker, given the context at set-up. */
    val tracker: AnalyticsTracker get() = AnalyticsTracker.getInstance()

    /** The id this install is known by in Firebase. */
    val deviceId get() = DeviceIdProvider.get(context).getDeviceId()

    private var appsModeChanged = false

    /**
     * The profile VpnSettings.profileId names. Before the first unlock profile.db cannot be read,
     * so the copy DirectBoot keeps in device storage is used.
     */
    val currentProfile: Profile? get() {
        if (directBootSupported && !(context.getSystemService(Context.USER_SERVICE) as UserManager).isUserUnlocked)
            return DirectBoot.getDeviceProfile()
        return ProfileRepository.instance.getProfile(VpnSettings.profileId)
    }

    fun initialize(app: Application, configureClass: KClass<out Any>) {
        context = app
        this.configureClass = configureClass.java
        tracker.setContext(app)
    }

    fun setProfileId(id: Long) {
        VpnSettings.profileId = id
    }

    /** The per-app settings changed: the next start copies them into the current profile. */
    fun setAppsModeChanged(changed: Boolean) {
        appsModeChanged = changed
    }

    /** Starts the Shadowsocks engine for the current profile. */
    fun startShadowsocks() {
        if (appsModeChanged) {
            val profile = currentProfile
            if (profile != null) {
                val prefs = PrefsStore.obtain(context)
                profile.proxyApps = prefs.isProxyAppState()
                profile.bypass = prefs.isBypassVpnMode()
                profile.individual = prefs.getProxyAppList()
                ProfileRepository.instance.update(profile)
            }
            appsModeChanged = false
        }
        context.startService(Intent(context, VpnConfig.serviceClass.java))
    }

    fun stopShadowsocks() {
        context.sendBroadcast(Intent(ACTION_CLOSE).setPackage(context.packageName))
    }

    /** Restarts the Shadowsocks engine with the current profile. */
    fun reloadShadowsocks() {
        context.sendBroadcast(Intent(ACTION_RELOAD).setPackage(context.packageName))
    }

    /** Starts a new session count (time, traffic, peak speed) of the monitor services. */
    fun startNewSession() {
        ConsumeTracker.instance.resetConsume(System.currentTimeMillis())
    }

    /** Stops the tunnel of either engine. */
    fun stopVpnService() {
        stopShadowsocks()
        context.sendBroadcast(Intent("de.blinkt.openvpn_STOP_VPN").setPackage(context.packageName))
    }

    /**
     * After a boot the Shadowsocks tunnel comes back for the current profile; without the VPN
     * permission the main screen is opened to ask for it. The OpenVPN mode keeps no config over a
     * boot, so nothing starts in it.
     */
    fun onBootCompleted() {
        if (!ConnectionMode.isShadowsocksMode() || currentProfile == null) return
        if (VpnConfig.isReady() && VpnService.prepare(context) != null) {
            context.startActivity(Intent(context, configureClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        startNewSession()
        startShadowsocks()
    }

    /** Keeps the device-storage context in the app's locale. */
    @Suppress("DEPRECATION")
    fun onConfigurationChanged() {
        if (deviceStorage !== context) deviceStorage.resources.updateConfiguration(context.resources.configuration,
                context.resources.displayMetrics)
    }
}
