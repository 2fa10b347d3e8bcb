/*
 * Lets the user pick which installed apps the per-app proxy covers. onCreate fills the two
 * switches and the chosenApps set from PrefsStore, and a vpn_mode extra can override the first
 * switch. It lists network-using apps through AppAdapter, and tapping an AppHolder row adds or
 * removes that package in chosenApps. finish writes all three values back and tells App when any
 * of them differ, so the next Shadowsocks start copies them into the profile.
 */
package garmerio.vpn.activity

import android.Manifest
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import garmerio.vpn.App
import garmerio.vpn.ad.AdEntry
import garmerio.vpn.ad.AdManager
import garmerio.vpn.utils.PrefsStore
import net.marsvpn.vpn.R

/**
 * Per-app proxy screen: whether only chosen apps go through the VPN (or, in bypass mode, all but
 * the chosen ones), and which apps those are. The switch starts from the "vpn_mode" extra; the
 * choice is stored when the screen closes (PrefsStore proxy_app_state, bypass_vpn_mode and
 * proxy_app_list, one package name a line) and the caller re-reads it.
 */
class AppManager : BaseActivity() {
    private lateinit var appsModeSwitch: SwitchCompat
    private lateinit var bypassSwitch: SwitchCompat
    /**
     * A LinkedHashSet keeps the stored order and drops duplicate lines, so finish writes each name
     * once; new picks go at the end.
     */
    private val chosenApps = LinkedHashSet<String>()
    private var nativeAd: AdEntry? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_manager)
        val prefs = PrefsStore.obtain(this)
        appsModeSwitch = findViewById(R.id.apps_mode_vpn)
        // The extra wins when present; the stored state is only the default.
        appsModeSwitch.isChecked = intent.getBooleanExtra("vpn_mode", prefs.isProxyAppState())
        bypassSwitch = findViewById(R.id.bypass_vpn_mode)
        bypassSwitch.isChecked = prefs.isBypassVpnMode()
        // Filtering out empty pieces turns an empty stored string into an empty set instead of one
        // blank name.
        chosenApps.addAll(prefs.getProxyAppList().split('\n').filter { it.isNotEmpty() })
        findViewById<View>(R.id.close_btn).setOnClickListener { finish() }
        val list = findViewById<RecyclerView>(R.id.app_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = AppAdapter(loadApps())
        // obtain may give null, and then no ad is shown. The loaded entry is kept so onDestroy can
        // release it.
        AdManager.obtain(this)?.displayNativeAd("app_manager_item_app_config", findViewById(R.id.native_ad_container),
            object : AdManager.NativeAdLoadListener {
                override fun onNativeAdLoaded(entry: AdEntry) {
                    nativeAd = entry
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        nativeAd?.releaseAds()
    }

    /**
     * The installed apps that may use the network, this app left out, sorted by label.
     */
    private fun loadApps(): List<PackageInfo> {
        // GET_PERMISSIONS fills requestedPermissions, which is null for a package that requests
        // none; the == true check treats that as no network use.
        return packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)
            .filter { it.packageName != packageName && it.requestedPermissions?.contains(Manifest.permission.INTERNET) == true }
            .sortedBy { it.applicationInfo?.loadLabel(packageManager)?.toString() ?: it.packageName }
    }

    override fun finish() {
        val prefs = PrefsStore.obtain(this)
        // Joined in set order, for example {a.b, c.d} gives "a.b\nc.d"; this string is compared
        // with the stored list below.
        val appList = chosenApps.joinToString("\n")
        // The next start copies a changed choice into the current profile.
        if (appsModeSwitch.isChecked != prefs.isProxyAppState() || bypassSwitch.isChecked != prefs.isBypassVpnMode() ||
            appList != prefs.getProxyAppList()) {
            App.setAppsModeChanged(true)
        }
        // Written only after the comparison above, which needs the old stored values.
        prefs.setProxyAppState(appsModeSwitch.isChecked)
        prefs.setBypassVpnMode(bypassSwitch.isChecked)
        prefs.setProxyAppList(appList)
        // RESULT_OK is set on every close, whether or not anything changed.
        setResult(RESULT_OK)
        super.finish()
    }

    private inner class AppAdapter(private val apps: List<PackageInfo>) : RecyclerView.Adapter<AppHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppHolder {
            return AppHolder(LayoutInflater.from(parent.context).inflate(R.layout.app_manager_item, parent, false))
        }

        override fun onBindViewHolder(holder: AppHolder, position: Int) {
            holder.bind(apps[position])
        }

        override fun getItemCount(): Int = apps.size
    }

    private inner class AppHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val icon = view.findViewById<ImageView>(R.id.app_icon)
        private val name = view.findViewById<TextView>(R.id.app_name)
        private val checkBox = view.findViewById<CheckBox>(R.id.app_checkbox)

        fun bind(app: PackageInfo) {
            icon.setImageDrawable(app.applicationInfo?.loadIcon(packageManager))
            name.text = app.applicationInfo?.loadLabel(packageManager) ?: app.packageName
            // Recycled holders are rebound to other apps, so the check state must come from the
            // set each time, not from the view.
            checkBox.isChecked = chosenApps.contains(app.packageName)
            itemView.setOnClickListener {
                // remove returns false when the name was absent, so one tap adds it and the next
                // removes it.
                if (!chosenApps.remove(app.packageName)) {
                    chosenApps.add(app.packageName)
                }
                // Read back from the set rather than flipped, so the box always matches
                // chosenApps.
                checkBox.isChecked = chosenApps.contains(app.packageName)
            }
        }
    }
}
