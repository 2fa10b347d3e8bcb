// Stand-in for Google Mobile Ads' AdActivity (the SDK is not served here): the activity the SDK
// shows its full-screen ads in. The stand-in's interstitials report opened and closed without a
// screen of their own, so this activity is reached only by name: the app's AdmobAdActivity
// extends it, and MainApplication re-targets AdActivity intents to that subclass.
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
