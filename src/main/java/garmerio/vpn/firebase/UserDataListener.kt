package garmerio.vpn.firebase

/**
 * Told by FirebaseTrafficManager when the user's data changes.
 */
interface UserDataListener {
    /** Whether the user has checked in today. */
    fun onDailyCheckinChanged(checkedIn: Boolean)

    /** The traffic left, in bytes. */
    fun onLeftTrafficChanged(leftTraffic: Long)
}
