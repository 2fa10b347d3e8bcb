/*
 * Formats a millisecond duration with the largest unit first, e.g. 45_000 gives "45 S", 125_000
 * gives "2M 5S" and 3_725_000 gives "1H 2M 5S".
 */
package garmerio.vpn.utils

object DurationFormatter {

    fun formatDuration(d: Long): String {
        return when {
            d < 60_000L -> {
                "${d / 1000L} S"
            }
            d < 60 * 60 * 1000L -> {
                "${d / 60_000L}M ${(d % 60_000)/1000L}S"
            }
            d >= 60 * 60 * 1000L -> {
                "${d / (60 * 60 * 1000L)}H ${(d % (60 * 60 * 1000L))/(60 * 1000L)}M ${(d % 60_000)/1000L}S"
            }
            else -> {
                "0S"
            }
        }
    }
}
