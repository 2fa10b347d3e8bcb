/*
 * Turns receive and transmit byte totals pushed through setTotals into per-second speeds when
 * update is polled. update divides the growth since the last measured totals by the milliseconds
 * since its previous call. When setTotals has changed nothing since then, update drops both speeds
 * to zero.
 */
package garmerio.vpn.traffic

import android.os.SystemClock

/**
 * 流量速度监控
 * 计算收发速度与会话总流量
 */
object TrafficSpeedMonitor {

    private var rxSpeed = 0L
    private var txSpeed = 0L
    private var rxTotal = 0L
    private var txTotal = 0L

    private var lastRxTotal = 0L
    private var lastTxTotal = 0L
    private var lastSampleTime = 0L

    @Volatile
    private var dirty = true

    fun getRxSpeed(): Long = rxSpeed
    fun getTxSpeed(): Long = txSpeed
    fun getRxTotal(): Long = rxTotal
    fun getTxTotal(): Long = txTotal

    /**
     * 按距上次采样的间隔计算每秒速度，返回是否需要刷新显示
     */
    fun update(): Boolean {
        val now = SystemClock.elapsedRealtime()
        val dt = now - lastSampleTime
        lastSampleTime = now
        
        // Two calls in the same millisecond return false and leave dirty set, so the change is
        // measured on the next call.
        if (dt == 0L) return false

        var changed = false
        if (dirty) {
            // Multiplying before dividing keeps precision: 3000 new bytes over 1500 ms gives 3000
            // * 1000 / 1500 = 2000 bytes per second.
            rxSpeed = (rxTotal - lastRxTotal) * 1000 / dt
            txSpeed = (txTotal - lastTxTotal) * 1000 / dt
            lastRxTotal = rxTotal
            lastTxTotal = txTotal
            changed = true
            dirty = false
        } else {
            if (rxSpeed != 0L) {
                rxSpeed = 0L
                changed = true
            }
            if (txSpeed != 0L) {
                txSpeed = 0L
                changed = true
            }
        }
        return changed
    }

    fun setTotals(rx: Long, tx: Long) {
        if (rxTotal != rx) {
            rxTotal = rx
            dirty = true
        }
        if (txTotal != tx) {
            txTotal = tx
            dirty = true
        }
    }

    /**
     * lastSampleTime is kept, so the first update after reset measures from the last update before
     * it.
     */
    fun reset() {
        rxSpeed = 0L
        txSpeed = 0L
        rxTotal = 0L
        txTotal = 0L
        lastRxTotal = 0L
        lastTxTotal = 0L
        dirty = true
    }
}
