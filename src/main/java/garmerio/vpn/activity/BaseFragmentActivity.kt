package garmerio.vpn.activity

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the screens that host fragments through supportFragmentManager.
 */
open class BaseFragmentActivity : AppCompatActivity()
