package garmerio.vpn.widget

import android.content.Context
import android.widget.Toast

/**
 * The app's toasts, shown through the application context so a closing screen does not cut
 * them short.
 */
class CustomToast private constructor() {

    fun makeText(context: Context, resId: Int, duration: Int): Toast {
        return Toast.makeText(context.applicationContext, resId, duration)
    }

    fun makeText(context: Context, text: CharSequence, duration: Int): Toast {
        return Toast.makeText(context.applicationContext, text, duration)
    }

    companion object {
        val factory = CustomToast()
    }
}
