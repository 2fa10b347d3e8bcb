package garmerio.vpn.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import garmerio.vpn.App
import garmerio.vpn.ad.AdEntry
import garmerio.vpn.ad.AdManager
import garmerio.vpn.ad.AdManager2
import garmerio.vpn.firebase.FirebaseConfig
import garmerio.vpn.firebase.FirebaseTrafficManager
import garmerio.vpn.utils.DeviceUtils
import garmerio.vpn.utils.DurationFormatter
import garmerio.vpn.utils.PrefsStore
import net.marsvpn.vpn.R

class DisconnectVPNResultActivity : BaseActivity(), View.OnClickListener {
    private var progressBar: ProgressBar? = null
    private var nativeAd: AdEntry? = null

    fun setNativeAd(nativeAd: AdEntry?) {
        this.nativeAd = nativeAd
    }

    @SuppressLint("StringFormatInvalid")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.disconnect_vpn)

        // VPN 연결 종료 전면 광고를 표시합니다.
        AdManager.obtain(this)?.showAd("vpn_connect_fullscreen_ad_config")

        // 인텐트에서 최대 속도, 소비 트래픽, 연결 시간 값을 가져옵니다.
        val maxSpeed = intent.getLongExtra("max_speed", 0)
        val consumeTraffic = intent.getLongExtra("consume_traffic", 0)
        val connectedTime = intent.getLongExtra("connected_time", 0)

        // 닫기 버튼 클릭 시 현재 액티비티를 종료합니다.
        findViewById<View>(R.id.close_title).setOnClickListener(this)

        // 소비된 트래픽 정보를 UI에 설정합니다.
        val consumeTrafficTextView = findViewById<TextView>(R.id.consume_traffic)
        consumeTrafficTextView.text = DeviceUtils.formatFileSize(consumeTraffic)

        // 남은 트래픽 정보를 계산하고 설정합니다.
        val remainingTraffic = FirebaseTrafficManager.getInstance().getRemainingTraffic()!!
        // Scaled by 1024 before display, so 5 becomes 5120. A zero result falls back to the value
        // stored in PrefsStore.
        var leftTraffic = remainingTraffic * 1024
        if (leftTraffic == 0L) {
            leftTraffic = PrefsStore.obtain(this).getLeftTraffic()
        }

        // 일일 체크인 상태를 바탕으로 UI를 조정합니다.
        if (!FirebaseTrafficManager.getInstance().isCheckedInToday()) {
            if (!AdManager2.getInstance()?.isPremium()!!) {
                findViewById<View>(R.id.remind_daily_checkin).visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.remind_daily_checkin).visibility = View.GONE
            }
        } else {
            findViewById<View>(R.id.remind_daily_checkin).visibility = View.GONE
        }

        // 일일 체크인 관련 텍스트를 설정합니다.
        val dailyCheckinTitle = findViewById<TextView>(R.id.daily_checkin_title)
        // dailyCheckinMb is scaled by 1024 before formatting, so 50 becomes 51200.
        dailyCheckinTitle.text = resources.getString(
            R.string.daily_checkin_get_for_free,
            DeviceUtils.formatFileSize(
                FirebaseConfig.instance.baseCheckinTraffic() * 1024.toLong()
            )
        )

        // 남은 트래픽 정보를 UI에 설정합니다.
        val leftTrafficText = findViewById<TextView>(R.id.left_traffic)
        leftTrafficText.text = DeviceUtils.formatFileSize(leftTraffic)

        // 연결 시간 정보를 UI에 설정합니다.
        val connectedTimeText = findViewById<TextView>(R.id.tv_connectedtime)
        connectedTimeText.text = DurationFormatter.formatDuration(connectedTime)

        // 네이티브 광고를 로드하고 보여줍니다.
        App.handler.postDelayed(object : Runnable {
                override fun run() {
                    val manager = AdManager.obtain(this@DisconnectVPNResultActivity)
                    manager?.displayNativeAd(
                        "disconnect_vpn_ad_config",
                        findViewById(R.id.native_ad_container),
                        object : AdManager.NativeAdLoadListener {
                            override fun onNativeAdLoaded(nativeAd: AdEntry) {
                                // Kept so that onDestroy can release it. It stays null if no ad is
                                // delivered; one delivered after onDestroy is released at once.
                                if (isDestroyed) {
                                    nativeAd.releaseAds()
                                    return
                                }
                                setNativeAd(nativeAd)
                            }
                        })
                }
            }, 10L)

        // 남은 데이터 진행률 바와 최대 속도 정보를 UI에 설정합니다.
        progressBar = findViewById(R.id.data_progressbar)
        // The bar's total is consumed plus left traffic, not a fixed quota.
        updateProgress(consumeTraffic, leftTraffic)
        val maxSpeedText = findViewById<TextView>(R.id.max_speed)
        maxSpeedText.text =
            resources.getString(R.string.speed, Formatter.formatFileSize(this, maxSpeed))

        // 일일 체크인 무료 데이터 안내 버튼 클릭 이벤트를 설정합니다.
        findViewById<View>(R.id.btn_daily_checkin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // 일일 체크인 가이드 액티비티로 이동합니다.
                val intent = Intent(
                    this@DisconnectVPNResultActivity,
                    FreeDataObtainGuideActivity::class.java
                )
                startActivity(intent)
                // Finishing here means backing out of the guide does not return to this screen.
                finish()
            }
        })
    }
    private fun updateProgress(consumeTraffic: Long, leftTraffic: Long) {
        // 전체 트래픽 중 남은 트래픽의 비율(%)
        val leftPercent = leftTraffic * 1.0 / (consumeTraffic + leftTraffic) * 100
        progressBar?.max = 100
        progressBar?.progress = leftPercent.toInt()
    }

    protected override fun onDestroy() {
        super.onDestroy()
        // Releases the native ad only if one was delivered before destruction.
        if (nativeAd != null) {
            nativeAd!!.releaseAds()
        }
    }

    public override fun onClick(view: View) {
        if (view.id == R.id.close_title) {
            finish()
        }
    }

    companion object
}
