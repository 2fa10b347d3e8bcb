/*
 * Lists proxy servers with a fixed first row for automatic fastest-server choice, followed by one
 * row per list entry, so every position after 0 maps to entry position - 1. Each entry's
 * proxyItemType picks either a country row showing ping, signal level and flag, or a native ad row
 * filled through AdManager. Clicks on rows go to the registered OnItemClickListener.
 */
package garmerio.vpn.adapter

import android.content.Context
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import garmerio.vpn.ad.AdEntry
import garmerio.vpn.ad.AdManager
import garmerio.vpn.request.ProxyItem
import garmerio.vpn.utils.AnalyticsTracker
import garmerio.vpn.utils.DensityUtils
import garmerio.vpn.utils.ProxyPinger
import net.marsvpn.vpn.R

/**
 * A null or empty proxyList yields no rows at all, not even the first row; elsewhere the list is
 * read with !! on the assumption that it is present.
 */
class ProxyAdapter(private val context: Context, private val proxyList: List<ProxyItem>?) :
	RecyclerView.Adapter<RecyclerView.ViewHolder>() {
	class CountryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val globalLabel: ImageView   = itemView.findViewById(R.id.global_label)
		val countryLabel: ImageView  = itemView.findViewById(R.id.country_label)
		val countryName: TextView   = itemView.findViewById(R.id.country_name)
		val signalIcon: ImageView    = itemView.findViewById(R.id.proxy_signal)
		val autoLabel: TextView     = itemView.findViewById(R.id.auto_tv)}

	class NativeAdViewHolder(
		v: View
	) : RecyclerView.ViewHolder(v)

	private val inflater: LayoutInflater = LayoutInflater.from(context)
	private val whiteColor = ContextCompat.getColor(context, R.color.white)
	private val pingColorGood = ContextCompat.getColor(context, R.color.ping_time_1)
	private val pingColorBad = ContextCompat.getColor(context, R.color.ping_time_2)
	private val iconSize = DensityUtils.dpToPx(12F)
	private val signalSize = DensityUtils.dpToPx(10F)
	private val adLoader: AdManager?  = AdManager.obtain(context)
	/**
	 * These codes are compared with ProxyItem.proxyItemType; onCreateViewHolder inflates the ad
	 * layout only for 1 and a country row for any other value.
	 */
	private val adViewType = 1
	private val countryType = 0
	private var listener: OnItemClickListener<ProxyItem>? = null
	private var nativeAd: AdEntry? = null

	fun setOnItemClickListener(listener: OnItemClickListener<ProxyItem>) {
		this.listener = listener
	}

	fun clearListener() {
		listener = null
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

		if (viewType == adViewType) {
			val v = inflater.inflate(R.layout.native_ad_item, parent, false)
			return NativeAdViewHolder(v)
		}

		val v = inflater.inflate(R.layout.item_country, parent, false)
		return CountryViewHolder(v)
	}

	/**
	 * Position 0 is always type 0; position n reads entry n - 1, so position 3 reports the type of
	 * proxyList[2].
	 */
	override fun getItemViewType(position: Int): Int {

		if (position > 0)
			@Suppress("KotlinConstantConditions")
			return proxyList!![position - 1].proxyItemType
		return 0
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

		if (position == 0) {
			val viewHolder = holder as CountryViewHolder
			viewHolder.autoLabel.visibility = View.VISIBLE
			viewHolder.countryName.setText(R.string.vpn_fastest)
			viewHolder.globalLabel.visibility = View.VISIBLE
			viewHolder.globalLabel.setImageResource(R.drawable.ic_link_source_normal)
			viewHolder.countryLabel.visibility = View.INVISIBLE
			viewHolder.signalIcon.setImageLevel(4)
			viewHolder.autoLabel.text = "Auto"
			viewHolder.autoLabel.setTextColor(whiteColor)
			viewHolder.autoLabel.textSize = iconSize.toFloat()
			// This dip size is applied after the pixel size set just above, so the label ends up
			// at 14 dip.
			viewHolder.autoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
			// The fastest live server, or the first one before any ping has answered.
			holder.itemView.setOnClickListener {
				AnalyticsTracker.logEvent("country", "default")
				listener?.onItemSelected(ProxyPinger.bestProxy ?: proxyList!![0])
			}
		} else
			@Suppress("KotlinConstantConditions")
			if (proxyList!![position - 1].proxyItemType == countryType) {
				val viewHolder = holder as CountryViewHolder
				val proxyItem = proxyList[position-1]
				if (proxyItem != null) {
					viewHolder.globalLabel.visibility = View.GONE
					viewHolder.countryLabel.visibility = View.VISIBLE
					viewHolder.autoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F)
					// Pings above 5000 use the second ping colour, and 0 or below means no answer
					// yet and shows an ellipsis: 120 reads "120ms" in the first colour, while 0
					// reads "...".
					if (proxyItem.ping > 5000) {
						viewHolder.autoLabel.setTextColor(pingColorBad)
					} else {
						viewHolder.autoLabel.setTextColor(pingColorGood)
					}
					if (proxyItem.ping <= 0) viewHolder.autoLabel.text =
						"..." else viewHolder.autoLabel.text = "" + "" + proxyItem.ping.toString() + "ms"
					viewHolder.countryName.text = proxyItem.hostName

					val signal = ProxyPinger.getPingLevel(proxyItem.ping)
					viewHolder.signalIcon.setImageLevel(signal)
					// Looks for a bundled drawable named flag_ plus the country code and falls
					// back to loading hostIcon through Glide when none exists.
					val countryFlagId: Int = getFlagResId(proxyItem.countryCode)
					if (countryFlagId > 0) viewHolder.countryLabel.setImageResource(countryFlagId) else {
						Glide.with(context).load(proxyItem.hostIcon).into(viewHolder.countryLabel)
					}
				}
				// position is captured when the row is bound, so the entry passed on is the one at
				// that index at the last bind.
				holder.itemView.setOnClickListener {
					val proxyItem = proxyList[position - 1]
					if (listener != null) listener?.onItemSelected(proxyItem)
				}
			} else {
				//native ad
				val viewHolder = holder as NativeAdViewHolder
				Log.e("cc_native", "nativeAd:$nativeAd")
				adLoader?.displayLoadedAd(nativeAd, holder.itemView)
			}
	}

	override fun getItemCount(): Int {
		// One extra row for the automatic choice: three proxies give four rows.
		return if (proxyList != null && proxyList.isNotEmpty()) proxyList.size + 1 else 0
	}

	private fun getFlagResId(country: String): Int {
		// getIdentifier returns 0 for an unknown name, which becomes -1 so the caller can test for
		// a positive id.
		val identifier = context.resources.getIdentifier(
			"flag_$country", "drawable", context.packageName
		)
		return if (identifier > 0) identifier else -1
	}

	fun release() {
		nativeAd?.releaseAds()
	}

	interface OnItemClickListener<T> {
		fun onItemSelected(item: T?)
	}
}
