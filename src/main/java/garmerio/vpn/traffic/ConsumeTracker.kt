package garmerio.vpn.traffic

import android.util.Log
import garmerio.vpn.firebase.FirebaseTrafficManager

/**
 * 消耗追踪器
 * 管理流量消耗的状态
 */
class ConsumeTracker private constructor() {
    private var startTime: Long = 0
    private var newConsumeTraffic: Long = 0
    var peakTraffic: Long = 0
        private set
    // The total the engine sent last, and traffic not yet counted against the free quota.
    private var engineTraffic: Long = 0
    private var unreportedTraffic: Long = 0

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
        // A smaller total comes from a new engine session, which counts from zero.
        unreportedTraffic += if (traffic >= engineTraffic) traffic - engineTraffic else traffic
        engineTraffic = traffic
        // The quota is kept in whole KB; the rest waits for the next total.
        val usage = unreportedTraffic / 1024 * 1024
        if (usage > 0) {
            unreportedTraffic -= usage
            FirebaseTrafficManager.getInstance().reportUsage(usage)
        }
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
