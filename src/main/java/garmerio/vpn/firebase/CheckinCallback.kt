package garmerio.vpn.firebase

/**
 * Result of a daily check-in: the day of the streak (0 when already checked in today) and the
 * traffic rewarded (KB).
 */
interface CheckinCallback {
    fun onCheckinResult(day: Int, reward: Long)
}
