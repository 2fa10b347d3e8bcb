package garmerio.vpn.ad

import com.google.android.gms.ads.AdActivity

/**
 * The app's own host for AdMob's full-screen ads: MainApplication.startActivity re-targets
 * AdMob's AdActivity intent here, in a new cleared task.
 */
class AdmobAdActivity : AdActivity()
