package garmerio.vpn.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import garmerio.vpn.ad.AdManager
import garmerio.vpn.ad.BannerAdHolder
import garmerio.vpn.adapter.LineDividerDecoration
import garmerio.vpn.adapter.ProxyAdapter
import garmerio.vpn.request.ProxyItem
import garmerio.vpn.request.ProxyServerLoader
import net.marsvpn.vpn.R

/**
 * Server list. A picked server is saved as a profile and its id goes back to the caller as
 * "profile_id" with RESULT_OK.
 */
class CountryListActivity : BaseActivity(), ProxyAdapter.OnItemClickListener<ProxyItem> {
    private lateinit var listView: RecyclerView

    // The servers are pinged on the executor; the rows show the results as they come in.
    private val refresh = object : Runnable {
        override fun run() {
            listView.adapter?.notifyDataSetChanged()
            listView.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.country_list)
        findViewById<View>(R.id.close_btn).setOnClickListener { finish() }
        listView = findViewById(R.id.country_list)
        listView.layoutManager = LinearLayoutManager(this)
        listView.addItemDecoration(LineDividerDecoration(this))
        AdManager.obtain(this)?.showAd("country_list_interstial_ad_config")
        // A banner under the list, from whichever network's banner wins the placement.
        AdManager.obtain(this)?.loadBanners("country_list_banner_ad_config", object : AdManager.BannerLoadListener {
            override fun onBannerLoaded(holder: BannerAdHolder) {
                val container = findViewById<ViewGroup>(R.id.banner_container)
                container.removeAllViews()
                container.addView(holder.admobAdView ?: holder.facebookAdView)
            }
        })
        ProxyServerLoader.companion.getInstance()?.fetchProxies(object : ProxyServerLoader.ProxyListListener {
            override fun onProxiesLoaded(items: List<ProxyItem>) {
                runOnUiThread {
                    if (!isFinishing) {
                        val adapter = ProxyAdapter(this@CountryListActivity, items)
                        adapter.setOnItemClickListener(this@CountryListActivity)
                        listView.adapter = adapter
                        listView.postDelayed(refresh, 1000)
                    }
                }
            }
        })
    }

    override fun onDestroy() {
        listView.removeCallbacks(refresh)
        super.onDestroy()
    }

    override fun onItemSelected(item: ProxyItem?) {
        if (item == null) {
            return
        }
        val profileId = ProxyServerLoader.companion.getInstance()?.saveProxy(item) ?: -1L
        setResult(RESULT_OK, Intent().putExtra("profile_id", profileId))
        finish()
    }

    companion object {
        /**
         * Extra of the opening intent: true while a tunnel is up.
         */
        fun getKey(): String {
            return "vpn_connected"
        }
    }
}
