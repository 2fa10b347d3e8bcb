package garmerio.vpn.activity

import org.robolectric.shadows.ShadowBuild

/**
 * The application Robolectric starts for the app's tests and runs ("Test" + the application's
 * class name). MainApplication skips its set-up under Robolectric's build fingerprint, so this
 * presents a device build first and then runs the real onCreate. As on a device, bindService
 * creates the app's own service and hands its binder to the caller.
 */
class TestMainApplication : MainApplication() {
    override fun onCreate() {
        ShadowBuild.setFingerprint(deviceFingerprint)
        System.setProperty("robolectric.bindRealServices", "true")
        super.onCreate()
    }

    companion object {
        const val deviceFingerprint = "google/sunfish/sunfish:11/RQ3A.211001.001/7641976:user/release-keys"
    }
}
