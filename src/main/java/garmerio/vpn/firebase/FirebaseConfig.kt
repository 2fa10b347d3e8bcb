package garmerio.vpn.firebase

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import net.marsvpn.vpn.R

/**
 * The values the app takes from Firebase Remote Config, with the in-app defaults of
 * res/xml/remote_config_defaults.xml. All traffic amounts are KB.
 */
class FirebaseConfig private constructor() {
    companion object {
        val instance by lazy { FirebaseConfig() }
    }

    private val remoteConfig = FirebaseRemoteConfig.getInstance()

    init {
        remoteConfig.setDefaults(R.xml.remote_config_defaults)
    }

    private fun string(key: String): String? = remoteConfig.getString(key).ifEmpty { null }

    /** Traffic a new user starts with. */
    fun getInitialTraffic(): Long = remoteConfig.getLong("initial_traffic")

    /** Reward of a daily check-in on the first day of a streak; later days add their increment. */
    fun baseCheckinTraffic(): Long = remoteConfig.getLong("checkin_base_traffic")

    fun checkinIncrement2(): Long = remoteConfig.getLong("checkin_increment_2")
    fun checkinIncrement3(): Long = remoteConfig.getLong("checkin_increment_3")
    fun checkinIncrement4(): Long = remoteConfig.getLong("checkin_increment_4")
    fun checkinIncrement5(): Long = remoteConfig.getLong("checkin_increment_5")
    fun checkinIncrement6(): Long = remoteConfig.getLong("checkin_increment_6")

    /** Increment of the seventh and every later day of a streak. */
    fun checkinIncrement7(): Long = remoteConfig.getLong("checkin_increment_7")

    /** Reward of both users when an invitation code is redeemed. */
    fun friendsInviteTraffic(): Long = remoteConfig.getLong("invite_reward_traffic")

    /** Reward of a watched rewarded video. */
    fun rewardedVideoTraffic(): Long = remoteConfig.getLong("video_reward_traffic")

    /** Connected time (ms) after which a disconnect counts as a long session. */
    fun getDisconnectThreshold(): Long = remoteConfig.getLong("disconnect_threshold")

    /** Ad unit of the rewarded video. */
    fun rewardedVideoUnit(): String = remoteConfig.getString("rewarded_video_unit")

    /** The server list JSON; null when none is configured, and the list is downloaded. */
    val serverList: String? get() = string("server_list")

    /** The OpenVPN config JSON of a server; null when none is configured. */
    fun ovConfig(hostKey: String): String? = string("ov_$hostKey")

    /** Root of the server list and OpenVPN config downloads; tests point it at a local server. */
    var serverUrl: String = remoteConfig.getString("server_url")

    /** Address of the connection test, "%s" the host the profile's route picks; tests point it at a local server. */
    var connectionTestUrl: String = remoteConfig.getString("connection_test_url")

    val vpnConnectFullscreenAdConfig: String? get() = string("vpn_connect_fullscreen_ad_config")
    val dailyCheckinOkResultAdConfig: String? get() = string("daily_checkin_ok_result_ad_config")
    val inputInvitationCodeResultOkAdConfig: String? get() = string("input_invitation_code_result_ok_ad_config")
    val disconnectVpnAdConfig: String? get() = string("disconnect_vpn_ad_config")
    val countryListInterstialAdConfig: String? get() = string("country_list_interstial_ad_config")
    val freeDataInterstilAdConfig: String? get() = string("free_data_interstilad_config")
    val inputInvitationInterstialAdConfig: String? get() = string("input_invitation_interstial_ad_config")
    val changeVpnModeInterstitalAdConfig: String? get() = string("change_vpn_mode_interstital_ad_config")
    val vpnModeChangeNativeAdConfig: String? get() = string("vpn_mode_change_native_ad_config")
    val appManagerItemAppConfig: String? get() = string("app_manager_item_app_config")
    val disconnectNativeAdConfig: String? get() = string("disconnect_native_ad_config")
    val inputInvitationCodeAdConfig: String? get() = string("input_invitation_code_ad_config")
    val showInvitationCodeAdConfig: String? get() = string("show_invitation_code_ad_config")
    val splashNativeAdConfig: String? get() = string("splash_native_ad_config")
    val countryListBannerAdConfig: String? get() = string("country_list_banner_ad_config")
}
