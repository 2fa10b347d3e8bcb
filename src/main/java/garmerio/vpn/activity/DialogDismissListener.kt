/*
 * Closes the MaterialDialog passed to its constructor whenever the view it is set on is clicked.
 */
package garmerio.vpn.activity

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

internal class DialogDismissListener : View.OnClickListener {
    private var dialog: MaterialDialog? = null

    constructor(dialog: MaterialDialog?) {
        this.dialog = dialog
    }

    override fun onClick(view: View?) {
        dialog!!.dismiss()
    }
}
