/*
 * Schedules the recurring check-in job for the next deadline from DateUtils. It uses Firebase
 * JobDispatcher when Google Play services reports SUCCESS and the framework JobScheduler
 * otherwise. One instance, bound to the application context, is kept in the companion and reached
 * through ServiceJobSchedulerCompanion. The job services call restartJob while the VPN is active,
 * which cancels both schedulers and then reschedules from the current time.
 */
package garmerio.vpn.service

import android.annotation.TargetApi
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.firebase.jobdispatcher.RetryStrategy
import com.firebase.jobdispatcher.Trigger
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import garmerio.vpn.utils.DateUtils

class ServiceJobScheduler private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var instance: ServiceJobScheduler? = null
        val companion = ServiceJobSchedulerCompanion()
        private var JOB_ID = 10001

        fun getInstance(): ServiceJobScheduler? {
            return instance
        }

        fun setInstance(scheduler: ServiceJobScheduler?) {
            instance = scheduler
        }
    }

    class ServiceJobSchedulerCompanion {
        /**
         * Locks on the class for every call so only one instance is created. Only the application
         * context is stored, so the singleton keeps no Activity alive.
         */
        fun getInstance(context: Context): ServiceJobScheduler? {
            synchronized(ServiceJobScheduler::class.java) {
                if (ServiceJobScheduler.getInstance() == null) {
                    ServiceJobScheduler.setInstance(ServiceJobScheduler(context.applicationContext))
                }
            }
            return ServiceJobScheduler.getInstance()
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun hasPendingJob(): Boolean {
        val manager = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val tasks: List<JobInfo> = manager.allPendingJobs
        for (task in tasks) {
            if (task.id == JOB_ID) {
                return true
            }
        }
        return false
    }

    fun scheduleJob() {
        val result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        if (result == ConnectionResult.SUCCESS) {
            var interval: Long
            var timeUntilDeadline: Long
            // Time left until today's deadline, or tomorrow's once today's has passed
            timeUntilDeadline = DateUtils.getTodayDeadlineMillis() - System.currentTimeMillis()
            if (timeUntilDeadline < 0) {
                timeUntilDeadline =
                    DateUtils.getTomorrowDeadlineMillis() - System.currentTimeMillis()
            }
            // The dispatcher trigger takes seconds. For a deadline two hours away, 7,200,000 ms
            // becomes 7,200 s, then 7,260 s, one minute past the deadline.
            interval = timeUntilDeadline
            interval /= 1000
            interval += 60

            val driver = GooglePlayDriver(context)
            val dispatcher = FirebaseJobDispatcher(driver)
            // Cancelling the tag first lets the new trigger take effect even though
            // setReplaceCurrent is false.
            dispatcher.cancel("job-unique-tag")
            val jobBuilder = dispatcher.newJobBuilder()
            val builder = jobBuilder.setService(MyFirebaseJobService::class.java)
            // The job may start anywhere from interval to interval plus 600 seconds, a ten-minute
            // window.
            dispatcher.schedule(
                builder.setTag("job-unique-tag")
                    .setRecurring(true)
                    .setLifetime(1)
                    .setTrigger(Trigger.executionWindow(interval.toInt(), (interval.toInt()) + (600)))
                    .setReplaceCurrent(false)
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    .build()
            )

        } else {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // A pending job is kept as it is.
            if (!hasPendingJob()) {
                var timeUntilDeadline =
                    DateUtils.getTodayDeadlineMillis() - System.currentTimeMillis()
                if (timeUntilDeadline < 0) {
                    timeUntilDeadline = DateUtils.getTomorrowDeadlineMillis() -
                            System.currentTimeMillis()
                }
                // setPeriodic takes milliseconds, so the raw difference is used without the
                // seconds conversion or the extra minute.
                val interval = timeUntilDeadline
                scheduler.schedule(
                    JobInfo.Builder(
                        JOB_ID,
                        ComponentName(context, BackgroundJobService::class.java)
                    )
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(interval)
                        .setPersisted(true)
                        .build()
                )
            }
        }
    }

    /**
     * Cancels both by tag and by JOB_ID, so the job is cleared from whichever scheduler holds it.
     */
    fun cancelJob() {
        val driver = GooglePlayDriver(context)
        val dispatcher = FirebaseJobDispatcher(driver)
        dispatcher.cancel("job-unique-tag")
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        scheduler.cancel(JOB_ID)
    }

    /**
     * Cancelling first keeps the framework path's pending-job check from preserving the old
     * period.
     */
    fun restartJob() {
        cancelJob()
        scheduleJob()
    }
}
