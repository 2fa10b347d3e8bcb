package garmerio.vpn.firebase

/**
 * Told when traffic was added to the user's quota (KB).
 */
interface TrafficCallback {
    fun onTrafficAdded(traffic: Long)
}
