/*
 * Converts dp to pixels and tests for xxhdpi using the application context's display density,
 * which is read again on each call.
 */
package garmerio.vpn.utils

import garmerio.vpn.activity.MainApplication

object DensityUtils {


    val isXxhdpi: Boolean
        get() {
            val context = MainApplication.getInstance().applicationContext
            // Density 3.0 corresponds to xxhdpi, 480 dpi.
            return context.resources.displayMetrics.density == 3f
        }

    /**
     * 将dp转换为与之相等的px
     */
    fun dpToPx(dpValue: Float): Int {
        val context = MainApplication.getInstance().applicationContext
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds the result, e.g. 10dp at density 2.625 is 26.25,
        // plus 0.5 truncates to 26.
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * 将dp转换为与之相等的px
     */
    fun dpToPxFloat(dpValue: Float): Float {
        val context = MainApplication.getInstance().applicationContext
        val scale = context.resources.displayMetrics.density
        return dpValue * scale
    }


}
