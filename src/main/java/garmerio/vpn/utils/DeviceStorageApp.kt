/*
 * Wraps a context as an Application backed by device-protected storage, and returns itself as the
 * application context so lookups stay in that storage.
 */
package garmerio.vpn.utils

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Application
import android.content.Context
import android.os.Build

@TargetApi(Build.VERSION_CODES.N)
@SuppressLint("Registered")
class DeviceStorageApp(context: Context) : Application() {
    init {
        attachBaseContext(context.createDeviceProtectedStorageContext())
    }

    override fun getApplicationContext(): Context = this
}
