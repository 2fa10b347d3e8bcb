/*
 * Follows the daily check-in reminder from scheduling to the screen that a tap opens. The first
 * test resets the ServiceJobScheduler instance and schedules twice. It then runs both job
 * services' onStartJob after stopVpn, follows the reminder's content intent into MainActivity, and
 * on to FreeDataObtainGuideActivity. The second test posts both the check-in and the low-traffic
 * notifications to a MainActivity that is already running, and shows that only the check-in intent
 * leads on. FirebaseTrafficManager is shared, so @After resets it.
 */
package garmerio.vpn.misc

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import garmerio.vpn.activity.FreeDataObtainGuideActivity
import garmerio.vpn.activity.MainActivity
import garmerio.vpn.firebase.FirebaseTrafficManager
import garmerio.vpn.misc.MiscTestSupport.idle
import garmerio.vpn.misc.MiscTestSupport.opened
import garmerio.vpn.service.BackgroundJobService
import garmerio.vpn.service.MyFirebaseJobService
import garmerio.vpn.service.ServiceJobScheduler
import garmerio.vpn.utils.NotificationHelper
import net.marsvpn.vpn.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/**
 * The daily reminder: the job is scheduled (JobScheduler, as Play services are absent here), it
 * reminds the user to check in, and a tap opens the main screen, which opens the free-traffic page.
 */
@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * It is declared with get() so the shadow is looked up at each use, rather than once when the
     * test object is built.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @After
    fun restore() = FirebaseTrafficManager.getInstance().reset()

    @Test
    fun dailyJobRemindsAndItsTapOpensTheFreeTrafficPage() {
        // Clearing the stored instance makes getInstance hand back a scheduler for this test; the
        // !! fails the test if none comes back.
        ServiceJobScheduler.setInstance(null)
        val scheduler = ServiceJobScheduler.companion.getInstance(context)!!
        scheduler.scheduleJob()
        // Scheduling again keeps the pending job.
        scheduler.scheduleJob()
        val jobs = context.getSystemService(JobScheduler::class.java).allPendingJobs
        // A single pending job, id 10001, shows that the second scheduleJob call did not add a
        // duplicate.
        assertEquals(listOf(10001), jobs.map { it.id })
        assertEquals(BackgroundJobService::class.java.name, jobs[0].service.className)

        // A user without traffic left is reminded.
        FirebaseTrafficManager.getInstance().stopVpn()
        // the work is done when onStartJob returns, so the job is not held open
        assertFalse(Robolectric.buildService(BackgroundJobService::class.java).create().get()
            .onStartJob(Shadow.newInstanceOf(JobParameters::class.java)))
        // Here the job parameter is given as a lambda that answers with a tag string; false again
        // means no work is left running.
        assertFalse(Robolectric.buildService(MyFirebaseJobService::class.java).create().get()
            .onStartJob { "job-unique-tag" })
        // Notification id 10000 is the check-in reminder that the jobs posted.
        val reminder = notifications.getNotification(10000)
        assertEquals(context.getString(R.string.remind_daily_checkin_notification),
            shadowOf(reminder).contentTitle.toString())

        // savedIntent is the intent inside the notification's PendingIntent. Starting MainActivity
        // with it is what a tap on the notification does.
        val tap = shadowOf(reminder.contentIntent).savedIntent
        val main = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        idle()
        opened(main, FreeDataObtainGuideActivity::class.java)
    }

    @Test
    fun onARunningMainOnlyTheCheckinReminderOpensTheFreeTrafficPage() {
        // The controller is kept so that later intents reach this same running activity.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        NotificationHelper.notifyDailyCheckin(context)
        NotificationHelper.notifyLowTraffic(context)
        // Id 10001 holds the low-traffic reminder and id 10000 the check-in one. Each is posted by
        // the helper call of the same kind just above.
        val lowTraffic = shadowOf(notifications.getNotification(10001).contentIntent).savedIntent
        val checkin = shadowOf(notifications.getNotification(10000).contentIntent).savedIntent

        // newIntent delivers the intent to the running activity through onNewIntent instead of
        // building a new activity.
        controller.newIntent(lowTraffic)
        idle()
        // The low-traffic tap starts nothing.
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        controller.newIntent(checkin)
        idle()
        opened(controller.get(), FreeDataObtainGuideActivity::class.java)
    }
}
