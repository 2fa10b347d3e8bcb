/*
 * Shows a one-time rating prompt and records that it was shown. show saves a SharedPreferences
 * flag and the current time, then builds a two-button MaterialDialog. shouldShow reads that flag
 * back, so it turns false after the first show even if the user picks Later.
 */
package com.rating.dialog

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.afollestad.materialdialogs.MaterialDialog
import net.marsvpn.vpn.R

/**
 * Asks the user once for a rating; "Rate" opens the app's page in the store. The time of the
 * last showing is kept so callers can space requests out.
 */
class RatingDialog private constructor() {

    /**
     * True until the dialog has been shown once.
     */
    fun shouldShow(activity: Activity): Boolean {
        return !prefs(activity).getBoolean(keyShown, false)
    }

    fun getLastShowTime(): Long {
        // Read from the companion's in-memory field, so it is 0 until show runs in this process;
        // this method does not read the saved copy.
        return lastShowTime
    }

    fun show(activity: Activity) {
        lastShowTime = System.currentTimeMillis()
        // The flag is saved before the dialog appears, so a prompt closed with back or Later still
        // counts as shown.
        prefs(activity).edit().putBoolean(keyShown, true).putLong(keyLastShowTime, lastShowTime).apply()
        val dialog = MaterialDialog(activity)
        dialog.title(R.string.rating_title)
        dialog.message(R.string.rating_message)
        dialog.positiveButton(R.string.rating_rate) {
            openStorePage(activity)
        }
        dialog.negativeButton(R.string.rating_later)
        dialog.show()
    }

    private fun openStorePage(activity: Activity) {
        val packageName = activity.packageName
        try {
            // The market: scheme needs an installed store app. Without one, startActivity throws
            // ActivityNotFoundException and the web page is opened instead.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
            )
        }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    companion object {
        private const val prefsName = "rating_dialog"
        private const val keyShown = "shown"
        private const val keyLastShowTime = "last_show_time"

        val instance = RatingDialog()

        private var lastShowTime = 0L
    }
}
