// Stand-in for Google Mobile Ads' AdActivity (the SDK is not served here), the screen the SDK shows
// full-screen ads in. The stand-in's full-screen ads report their events without a screen, so
// when this screen is opened it has no ad to show and closes.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Bundle;

public class AdActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
