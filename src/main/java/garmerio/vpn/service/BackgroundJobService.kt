/*
 * Framework JobService that ServiceJobScheduler uses when Google Play services is unavailable. If
 * the VPN is inactive it posts the daily check-in notification; otherwise it restarts the schedule
 * so the next run is recomputed. Returning false marks the work finished and asks for no retry on
 * stop.
 */
package garmerio.vpn.service

import android.app.job.JobParameters
import android.app.job.JobService
import garmerio.vpn.firebase.FirebaseTrafficManager
import garmerio.vpn.utils.NotificationHelper

class BackgroundJobService : JobService() {

    override fun onStartJob(jobParameters: JobParameters): Boolean {
        if (!FirebaseTrafficManager.getInstance().isVpnActive()) {
            NotificationHelper.notifyDailyCheckin(this)
            return false
        } else {
            val scheduler = ServiceJobScheduler.companion.getInstance(this)
            scheduler?.restartJob()
            return false
        }
    }

    override fun onStopJob(jobParameters: JobParameters): Boolean {
        return false
    }
}
