/*
 * Builds chooser intents. One sends the given text as plain text, formatted into the share
 * message. The other opens an e-mail to the support address with the app version in the subject.
 */
package garmerio.vpn.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import net.marsvpn.vpn.R

/**
 * Sharing the invitation code with other apps, and writing to the support address by e-mail.
 */
object ShareHelper {

    fun shareText(context: Context, text: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, text))
        val chooser = Intent.createChooser(intent, context.getString(R.string.share_chooser))
        // A non-Activity context, such as the application, can only start an activity in a new
        // task; without this flag startActivity throws.
        if (context !is Activity) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }

    fun contactUs(activity: Activity) {
        // ACTION_SENDTO with a mailto address limits the choice to e-mail apps.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.contact_us_email)))
        intent.putExtra(
            Intent.EXTRA_SUBJECT,
            activity.getString(R.string.contact_us_subject) + " " + AppVersion.getVersionName()
        )
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.contact_us_chooser)))
    }
}
