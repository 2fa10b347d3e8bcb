package garmerio.vpn.activity

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's screens. AppCompat gives them the theme that SwitchCompat, NavigationView
 * and the material dialogs need.
 */
open class BaseActivity : AppCompatActivity()
