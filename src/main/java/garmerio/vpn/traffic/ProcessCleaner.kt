package garmerio.vpn.traffic

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import garmerio.vpn.App

/**
 * Ends the app's other processes (the engines' ones), e.g. after the engine's binder died, so that
 * the next bind starts them afresh.
 */
object ProcessCleaner {
    fun killAll() {
        val manager = App.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val own = Process.myPid()
        manager.runningAppProcesses?.forEach {
            if (it.uid == Process.myUid() && it.pid != own) Process.killProcess(it.pid)
        }
    }
}
