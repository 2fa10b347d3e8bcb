/*
 * Keeps the current VPN connection mode in memory, loaded from PrefsStore when the object is first
 * used and written back through setMode. Callers query the mode and get a localized name for it.
 * They can also restart either the Shadowsocks path through App or the OpenVPN path through
 * VpnLauncher.
 */
package garmerio.vpn.utils

import net.marsvpn.vpn.R

import garmerio.vpn.App

// Mode 0 is Shadowsocks, mode 1 is OpenVPN
object ConnectionMode {

    private var connectionMode: Int = PrefsStore.obtain(App.context).getVpnConnectionMode()

    fun isShadowsocksMode(): Boolean = connectionMode == 0

    fun isOpenVpnMode(): Boolean = connectionMode == 1

    fun setMode(mode: Int) = run {
        if(connectionMode != mode) {
            PrefsStore.obtain(App.context).setVpnConnectionMode(mode)
            connectionMode = mode
        }
    }

    fun getMode():Int = connectionMode

    /**
     * Any mode other than 0, including unknown values, yields the OpenVPN name.
     */
    fun getModeName(): String = if(isShadowsocksMode())
        App.context.getString(R.string.connection_mode_ss)
        else App.context.getString(R.string.connection_mode_openvpn)


    fun getModeNameFor(mode:Int): String = if(mode == 0)
        App.context.getString(R.string.connection_mode_ss)
    else App.context.getString(R.string.connection_mode_openvpn)

    fun restartAll() {
       if(isShadowsocksMode()){
           App.reloadShadowsocks()
           App.startNewSession()
       }else {
           VpnLauncher.stopVpn()
           VpnLauncher.restoreVpn()
       }
    }

    fun restartPrimary() {
        if (isShadowsocksMode()) App.reloadShadowsocks()
        else VpnLauncher.stopVpn()
    }
}
