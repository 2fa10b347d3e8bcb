/*
 * Shows the result of a reward attempt, choosing between a gift message and an offer to watch an
 * ad based on the traffic amount stored in its arguments. newInstance puts that amount into the
 * arguments bundle under argKey. onActivityCreated reads it back once the view exists and sets up
 * the views for one of the two cases. Taps on the watch-ad and OK buttons go to the listener given
 * to setListener, and do nothing while none is set.
 */
package garmerio.vpn.reward

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import garmerio.vpn.firebase.FirebaseConfig
import garmerio.vpn.utils.DeviceUtils

import java.util.HashMap

import net.marsvpn.vpn.R

class RewardedResultFragment : Fragment() {
    /**
     * A plain field that is not kept in the arguments, so a fragment rebuilt by the system has no
     * listener until setListener is called again.
     */
    private var listener: RewardedResultListener? = null
    private var viewCache: HashMap<Int, View>? = null

    interface RewardedResultListener {
        fun onWatchAdClicked()
        fun onOkClicked()
    }

    fun setListener(listener: RewardedResultListener) {
        this.listener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.rewarded_result, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // view and arguments are both asserted non-null here and below, so a fragment built with
        // the bare constructor and no arguments throws.
        val rewardedMessage: TextView = view!!.findViewById(R.id.rewarded_message)
        // traffic of 0, which is also the result when the key is absent, means nothing was rewarded.
        // The screen then offers the watch-ad path instead of the gift message.
        val traffic = arguments!!.getLong(argKey, 0)
        if (traffic == 0L) {
            view!!.findViewById<View>(R.id.watch_ad_btn).visibility = View.VISIBLE
            rewardedMessage.visibility = View.GONE
            view!!.findViewById<ImageView>(R.id.rewarded_gift)
                .setImageResource(R.drawable.sad_icon)
            view!!.findViewById<View>(R.id.rewarded_message).visibility = View.GONE
            view!!.findViewById<View>(R.id.rewarded_text).visibility = View.GONE
            view!!.findViewById<View>(R.id.ads).visibility = View.VISIBLE
            view!!.findViewById<View>(R.id.ads_tips).visibility = View.VISIBLE
            val watchAdBtn = view!!.findViewById<Button>(R.id.watch_ad_btn)
            // The offered amount comes from remote config and is scaled by 1024 before formatting,
            // while the rewarded amount in the other branch is formatted as it is.
            watchAdBtn.text = getString(
                R.string.watch_video,
                "+" + DeviceUtils.formatFileSize(FirebaseConfig.instance.rewardedVideoTraffic() * 1024L)
            )
            view!!.findViewById<View>(R.id.watch_ad_btn).setOnClickListener {
                if (listener != null) {
                    listener!!.onWatchAdClicked()
                }
            }
        } else {
            // For example, a traffic of 2048 skips the ad path, fills the message with the
            // formatted amount and shows the gift image.
            rewardedMessage.text =
                getString(R.string.congulation_data_rewarded_normal, DeviceUtils.formatFileSize(traffic))
            view!!.findViewById<ImageView>(R.id.rewarded_gift).setImageResource(R.drawable.gift)
        }
        // This is set in both branches, so OK reaches onOkClicked whenever a listener exists.
        view!!.findViewById<View>(R.id.ok_btn).setOnClickListener {
            if (listener != null) {
                listener!!.onOkClicked()
            }
        }
    }

    fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object {
        @JvmStatic
        fun newInstance(traffic: Long): RewardedResultFragment {
            val fragment =
                RewardedResultFragment()
            val args = Bundle()
            args.putLong(argKey, traffic)
            fragment.arguments = args
            return fragment
        }

        private var argKey = "data"
        fun getArgKey(): String {
            return argKey
        }
    }
}
