/*
 * Runs the same check as BackgroundJobService, but under Firebase JobDispatcher when Play services
 * is available: an inactive VPN triggers the daily check-in notification, and an active one
 * restarts the schedule. Both callbacks return false, so no work stays pending and a stopped job
 * is not rescheduled.
 */
package garmerio.vpn.service

import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import garmerio.vpn.firebase.FirebaseTrafficManager
import garmerio.vpn.utils.NotificationHelper

class MyFirebaseJobService : JobService() {

    override fun onStartJob(job: JobParameters): Boolean {
        if (!FirebaseTrafficManager.getInstance().isVpnActive()) {
            NotificationHelper.notifyDailyCheckin(this)
            return false
        } else {
            val scheduler = ServiceJobScheduler.companion.getInstance(this)
            scheduler?.restartJob()
            return false
        }
    }

    override fun onStopJob(job: JobParameters): Boolean {
        return false
    }
}
