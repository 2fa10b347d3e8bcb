package garmerio.vpn.traffic

import android.util.Log

/**
 * 消耗追踪器
 * 管理流量消耗的状态
 */
class ConsumeTracker private constructor() {
    private var startTime: Long = 0
    private var newConsumeTraffic: Long = 0
    var peakTraffic: Long = 0
        private set

    fun getNewConsumeTraffic(): Long = newConsumeTraffic

    /**
     * start must be in System.currentTimeMillis terms, because getElapsedTime subtracts it from
     * that clock.
     */
    fun resetConsume(start: Long) {
        this.startTime = start
        this.newConsumeTraffic = 0
        Log.e("ss", "consumeTraffic=0")
        this.peakTraffic = 0
    }

    fun updatePeakTraffic(traffic: Long) {
        // The peak only rises until resetConsume or clearAll sets it back to 0.
        if (traffic > peakTraffic) {
            peakTraffic = traffic
        }
    }

    fun setNewConsumeTraffic(traffic: Long) {
        Log.e("ss", "setNewConsumeTraffic:" + traffic)
        newConsumeTraffic = traffic
    }

    fun getElapsedTime(): Long = System.currentTimeMillis() - startTime

    fun clearAll() {
        startTime = 0
        newConsumeTraffic = 0
        peakTraffic = 0
    }

    companion object {
        @JvmStatic
        val instance: ConsumeTracker = ConsumeTracker()
    }
}
