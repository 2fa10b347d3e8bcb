package garmerio.vpn.utils

object MessageLogger {
    /**
     * Every call is accepted and discarded, and nothing is written.
     */
    fun logMessage(tag: String, msg: String) {
        // Logging is disabled.
    }
}
