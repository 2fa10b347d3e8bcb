/*
 * Runs MainActivity's connect flow under Robolectric, with servers as loopback listeners and a
 * MockWebServer answering the server list, OpenVPN configs and the connection test. setUp points
 * FirebaseConfig at that web server, resets shared singletons, and routes the app's bind of the
 * Shadowsocks service to a service built here. pump idles the main looper, turns the app's own
 * startService calls into start commands, and creates LaunchVPN when it was requested. Tests tap
 * the circle and poll connectionState through await, with 2 reached on connect and 4 or 0 on stop.
 * They then check requests, logs, toasts, dialogs and the report intent.
 */
package garmerio.vpn.activity

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.core.OpenVPNEngine
import garmerio.vpn.App
import garmerio.vpn.firebase.FirebaseConfig
import garmerio.vpn.firebase.FirebaseTrafficManager
import garmerio.vpn.request.ProxyItem
import garmerio.vpn.request.ProxyServerLoader
import garmerio.vpn.traffic.ConsumeTracker
import garmerio.vpn.traffic.VpnConfig
import garmerio.vpn.utils.ConnectionMode
import garmerio.vpn.utils.DesCipher
import garmerio.vpn.utils.ProxyPinger
import net.marsvpn.vpn.R
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowVpnService
import java.net.InetAddress
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

/**
 * The main screen's connection jobs, on the engine stand-ins: servers are local listeners, the
 * server list, OpenVPN configs and the connection test come from a local MockWebServer.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private val app get() = App.context as Application
    private val web = MockWebServer()
    /**
     * Maps encoded request paths to canned answers; the dispatcher reads it on the web server's
     * thread while tests replace entries, hence a concurrent map.
     */
    private val routes = ConcurrentHashMap<String, MockResponse>()
    private val loopback = InetAddress.getByName("127.0.0.1")
    /**
     * Two listening sockets with a backlog of 50 act as reachable servers; they stay open until
     * tearDown.
     */
    private val live = ServerSocket(0, 50, loopback)
    private val live2 = ServerSocket(0, 50, loopback)
    /**
     * A port opened and released at once, so connecting to it is expected to be refused.
     */
    private val deadPort = ServerSocket(0, 1, loopback).use { it.localPort }
    /**
     * Built and created in setUp, but started only when pump hands it a start command.
     */
    private lateinit var engine: ServiceController<out Service>
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Incremented for each start command pump delivers, so every command gets a new start id.
     */
    private var startId = 0
    /** While closed, the local server holds its answers. */
    private var held = CountDownLatch(0)

    @Before
    fun setUp() {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // A latch at zero lets every request through at once; a test that sets held to a
                // latch of 1 stalls answers, up to 10 seconds, until it counts down.
                held.await(10, TimeUnit.SECONDS)
                // Any path without a route gets a 404.
                return routes[request.requestUrl!!.encodedPath] ?: MockResponse().setResponseCode(404)
            }
        }
        web.start(loopback, 0)
        // The base URL carries the /sr2/ prefix, so list and config routes are keyed under /sr2/.
        FirebaseConfig.instance.serverUrl = web.url("/sr2/").toString()
        FirebaseConfig.instance.connectionTestUrl = web.url("/generate_204").toString()
        routes["/generate_204"] = MockResponse().setResponseCode(204)
        // Every test starts in mode 0; the OpenVPN tests switch to mode 1.
        ConnectionMode.setMode(0)
        ShadowVpnService.setPrepareResult(null)  // the VPN permission is held
        // Clears process-wide state an earlier test may have left: the traffic quota, loaded
        // servers, ping picks and consumption records.
        FirebaseTrafficManager.getInstance().reset()
        ProxyServerLoader.companion.serverMap.clear()
        ProxyPinger.bestProxy = null
        ProxyPinger.backupProxy = null
        ConsumeTracker.instance.clearAll()
        // the Shadowsocks engine answers the app's bind; startService is handed to it by pump()
        val intent = Intent(app, VpnConfig.serviceClass.java).setAction("garmerio.vpn.SERVICE")
        engine = Robolectric.buildService(VpnConfig.serviceClass.java, intent).create()
        // Any bindService with this intent now gets the engine's binder, as in a real bind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, ComponentName(app, VpnConfig.serviceClass.java), engine.get().onBind(intent))
    }

    @After
    fun tearDown() {
        // Safe calls, since tests that never open the main screen leave controller null.
        controller?.pause()?.stop()?.destroy()
        OpenVPNEngine.stop()
        web.shutdown()
        live.close()
        live2.close()
    }

    /**
     * A loopback server whose key is both primaryKey and hostName; the port is stored as a string.
     */
    private fun server(key: String, port: Int) = ProxyItem().apply {
        primaryKey = key; hostIp = "127.0.0.1"; this.port = port.toString(); hostName = key
        countryCode = "us"; method = "aes-256-cfb"; pwd = "secret"
    }

    /**
     * Saves the item as a new profile and makes that id the current one.
     */
    private fun use(item: ProxyItem) = App.setProfileId(ProxyServerLoader.companion.getInstance()!!.saveProxy(item))

    /** The server list in its documented shape, each server DES-encrypted. */
    private fun serveList(vararg items: ProxyItem) {
        val data = JSONArray()
        for (item in items) {
            val server = JSONObject().put("sip", item.hostIp).put("name", item.hostName).put("port", item.port)
                    .put("pwd", item.pwd).put("method", item.method).put("cc", item.countryCode).put("icon", "")
            // Each entry pairs the key under "lo" with the server's fields as a DES-encrypted JSON
            // string under "server".
            data.put(JSONObject().put("lo", item.primaryKey).put("server", DesCipher.encrypt(server.toString())))
        }
        // The list is served at /sr2/api/proxy.json with code 0 and the entries under data.
        routes["/sr2/api/proxy.json"] = MockResponse().setBody(JSONObject().put("code", 0).put("data", data).toString())
    }

    private fun serveOv(key: String, remote: String) {
        val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(DESKeySpec("XvYz2019".toByteArray())))
        val config = Base64.encodeToString(cipher.doFinal("client\nremote $remote\n".toByteArray()), Base64.DEFAULT)
        routes["/sr2/ov/ov_$key.json"] = MockResponse().setBody(JSONObject().put("code", 0).put("config", config).toString())
    }

    private fun startMain(): MainActivity {
        // setup() takes the screen through create, start and resume; pump then handles the starts
        // it requested.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        pump()
        return controller!!.get()
    }

    /**
     * Advances the main looper's clock by millis and runs what falls due; with 0 it only runs
     * tasks already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main thread, and lets the system start what the app asked for: the engine, LaunchVPN. */
    private fun pump() {
        idle()
        // Robolectric lists bound intents among the started ones: only the app's own startService
        // (App.startShadowsocks, no action) starts the engine.
        while (true) {
            val service = shadowOf(app).nextStartedService ?: break
            // Drains every started intent, skipping the bound ones that carry the SERVICE action;
            // each action-less start of the service class becomes one onStartCommand with the next
            // start id.
            if (service.component?.className == VpnConfig.serviceClass.java.name && service.action == null) engine.startCommand(0, ++startId)
        }
        // Only peeked, so other started activities stay queued for later nextStartedActivity
        // checks; LaunchVPN alone is consumed and created.
        val launch = shadowOf(app).peekNextStartedActivity()
        if (launch?.component?.className == LaunchVPN::class.java.name) {
            shadowOf(app).nextStartedActivity
            Robolectric.buildActivity(LaunchVPN::class.java, launch).create()
        }
        idle()
    }

    /**
     * Up to 400 rounds of pump plus a 20 ms sleep, about 8 seconds of wall time, then fails naming
     * the wait.
     */
    private fun await(what: String, condition: () -> Boolean) {
        repeat(400) {
            pump()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun tap(view: View) {
        // The tap goes through TrafficTestSupport; pump then delivers any service or LaunchVPN
        // start it caused.
        TrafficTestSupport.tap(view)
        pump()
    }

    private fun connect(main: MainActivity) {
        tap(main.findViewById(R.id.widget))
        // State 2 is the connected state every connect test waits for.
        await("connected") { main.connectionState == 2 }
    }

    /** Taps the circle, confirms the disconnect and returns the report screen's intent. */
    private fun disconnect(main: MainActivity): Intent {
        tap(main.findViewById(R.id.widget))
        // The confirmation dialog's ok button is what actually stops the tunnel.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok_btn).performClick()
        // Either 4 or 0 counts as stopped, since a stop may settle in either state.
        await("stopped") { main.connectionState == 4 || main.connectionState == 0 }
        // Gives the report screen 200 ms of looper time to be started before it is read.
        idle(200)
        val report = shadowOf(app).nextStartedActivity
        assertEquals(DisconnectVPNResultActivity::class.java.name, report.component!!.className)
        return report
    }

    /** The signature parameter of the first request to the path. */
    private fun signature(path: String): String? {
        while (true) {
            // Requests are read in arrival order and others are skipped; takeRequest gives null
            // after a second without one, and the !! then throws.
            val url = web.takeRequest(1, TimeUnit.SECONDS)!!.requestUrl!!
            if (url.encodedPath == path) return url.queryParameter("env")
        }
    }

    /** A few seconds on, the welcome line shows a tip rather than a queued stage message. */
    private fun assertTipShownAfter(main: MainActivity) {
        idle(5000)
        val tips = listOf(R.string.welcom_tips_1, R.string.welcom_tips_2, R.string.welcom_tips_3).map { main.getString(it) }
        assertTrue(main.findViewById<TextView>(R.id.welcom_tv).text.toString() in tips)
    }

    /**
     * Consumes the next started activity and returns its class name, or null when none is queued.
     */
    private fun nextStarted(): String? = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun shadowsocksConnectsCountsTrafficAndDisconnectsWithTheReport() {
        use(server("ss", live.localPort))
        ShadowTrafficStats.setTotalTxBytes(1000)
        ShadowTrafficStats.setTotalRxBytes(1000)
        val main = startMain()
        connect(main)
        // A Shadowsocks connect to a saved profile sends exactly one web request, the connection
        // test.
        assertEquals(1, web.requestCount)
        // No stage message queued before the test answered outlives the connect.
        assertTipShownAfter(main)
        val quota = FirebaseTrafficManager.getInstance().getRemainingTraffic()!!

        // 3072 sent plus 5120 received over the baseline is 8192 bytes.
        ShadowTrafficStats.setTotalTxBytes(1000 + 3072)
        ShadowTrafficStats.setTotalRxBytes(1000 + 5120)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        pump()
        // Remaining traffic drops by 8, so the quota is kept in KiB: 8192 / 1024 = 8.
        assertEquals(quota - 8, FirebaseTrafficManager.getInstance().getRemainingTraffic())

        val report = disconnect(main)
        // All 8192 bytes fell in one second, so both the total and the peak speed are 8192.
        assertEquals(8192L, report.getLongExtra("consume_traffic", 0))
        assertEquals(8192L, report.getLongExtra("max_speed", 0))
        assertTrue(report.getLongExtra("connected_time", -1) in 0..60000)
        val screen = Robolectric.buildActivity(DisconnectVPNResultActivity::class.java, report).setup().get()
        // The report screen shows the consumed traffic starting with "8".
        assertTrue(screen.findViewById<TextView>(R.id.consume_traffic).text.startsWith("8"))
        val title = ArrayList<View>()
        // Exactly one view carries the report title text.
        screen.window.decorView.findViewsWithText(title, screen.getString(R.string.disconnect_report_title), View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, title.size)
    }

    @Test
    fun openVpnAfterTheModeSwitchConnectsAndDisconnects() {
        use(server("ov", live.localPort))
        serveOv("ov", "127.0.0.1 ${live.localPort}")
        val main = startMain()
        // ic_more opens the settings screen; mode 1 is set as if chosen there, and the RESULT_OK
        // sent back lets MainActivity act on the switch.
        main.findViewById<View>(R.id.ic_more).performClick()
        val settings = shadowOf(app).nextStartedActivity
        ConnectionMode.setMode(1)
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null)
        pump()

        connect(main)
        // The config request carries an env parameter.
        assertNotNull(signature("/sr2/ov/ov_ov.json"))
        val report = disconnect(main)
        // the session count was restarted by the OpenVPN monitor the screen is now bound to
        assertTrue(report.getLongExtra("connected_time", -1) in 0..60000)
    }

    @Test
    fun tapWhileConnectingCancelsAndALateTestResultIsIgnored() {
        use(server("slow", live.localPort))
        // Delays the test's answer by one second, leaving time for a second tap while state 1
        // holds.
        routes["/generate_204"] = MockResponse().setResponseCode(204).setHeadersDelay(1, TimeUnit.SECONDS)
        val main = startMain()
        tap(main.findViewById(R.id.widget))
        await("connection test") { main.connectionState == 1 && web.requestCount == 1 }
        // A second tap during the test cancels the connect.
        tap(main.findViewById(R.id.widget))
        await("stopped") { main.connectionState == 4 }
        // Real-time sleep past the delayed answer; pump then runs whatever it posts, and the state
        // must still be 4.
        Thread.sleep(1500)
        pump()
        assertEquals(4, main.connectionState)
    }

    @Test
    fun countryListLoadsPingsAndPicksTheFastestServerWhichReconnects() {
        use(server("first", live.localPort))
        // Three servers: two live listeners and one refused port.
        serveList(server("a", live.localPort), server("b", live2.localPort), server("dead", deadPort))
        val main = startMain()
        connect(main)

        main.findViewById<View>(R.id.vpn_server).performClick()
        val open = shadowOf(app).nextStartedActivity
        // The list is opened with its key extra set to true.
        assertTrue(open.getBooleanExtra(CountryListActivity.getKey(), false))
        val list = Robolectric.buildActivity(CountryListActivity::class.java, open).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.country_list)
        // Four rows: row 0, clicked below to take the best server, and rows 1 to 3 for the three
        // served servers.
        await("pings") { rows.adapter?.itemCount == 4 && ProxyPinger.backupProxy != null }
        assertNotNull(signature("/sr2/api/proxy.json"))
        await("ping texts") {
            // Each round adds a second of looper time, until every server row shows a time ending
            // in ms, except the row named dead.
            idle(1000)
            (1..3).all { (rows.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.auto_tv)?.text ?: "").endsWith("ms") ||
                    rows.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.country_name)?.text == "dead" }
        }
        // a failed ping takes no place and shows the weakest signal; a live one is fast
        assertEquals(setOf("a", "b"), setOf(ProxyPinger.bestProxy!!.primaryKey, ProxyPinger.backupProxy!!.primaryKey))
        // A live loopback ping is expected to take 1 to 150.
        assertTrue(ProxyPinger.bestProxy!!.ping in 1..150)
        // a ping leaves no connection open: the server reads the end of the stream at once
        ServerSocket(0, 1, loopback).use { listener ->
            assertTrue(ProxyPinger.measurePing(server("closed", listener.localPort)) > 0)
            // read() returning -1 shows the ping closed its socket; the 2-second timeout bounds
            // the wait.
            listener.accept().use { it.soTimeout = 2000; assertEquals(-1, it.getInputStream().read()) }
        }
        for (position in 1..3) {
            val row = rows.findViewHolderForAdapterPosition(position)!!.itemView
            val dead = row.findViewById<TextView>(R.id.country_name).text == "dead"
            // Signal level 1 for the failed ping, 4 for the live ones.
            assertEquals(if (dead) 1 else 4, row.findViewById<ImageView>(R.id.proxy_signal).drawable.level)
        }

        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        // The request count before the pick, so the wait below can see a new connection test.
        val tests = web.requestCount
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(list).resultIntent)
        // Picking row 0 makes the best pinged server the current profile.
        assertEquals(ProxyPinger.bestProxy!!.primaryKey, App.currentProfile!!.hostKey)
        // the running tunnel stops and the engine connects to the picked server, which is tested again
        await("reconnected") { main.connectionState == 2 && web.requestCount > tests }
        // An ACTION_CLOSE broadcast goes out while the running tunnel is replaced.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == App.ACTION_CLOSE })
    }

    @Test
    fun failedTestsRetryTheBestThenTheBackupServerThenShowTheFailureDialog() {
        serveList(server("best", live.localPort), server("backup", live2.localPort))
        // Loads and pings the list before the screen opens, so best and backup are known; which
        // live server is best depends on the measured pings.
        ProxyServerLoader.companion.getInstance()!!.fetchProxies(object : ProxyServerLoader.ProxyListListener {
            override fun onProxiesLoaded(items: List<ProxyItem>) {}
        })
        await("pings") { ProxyPinger.backupProxy != null }
        val best = ProxyPinger.bestProxy!!.primaryKey
        val backup = ProxyPinger.backupProxy!!.primaryKey
        // The current profile is a third server, so the tries run first, then best, then backup.
        use(server("first", live.localPort))
        // A page in place of the empty answer (a Wi-Fi login page) fails the test.
        routes["/generate_204"] = MockResponse().setResponseCode(200).setBody("<html>Log in</html>")
        // Cleared so the log counts below see only this test.
        ShadowLog.clear()
        val main = startMain()

        tap(main.findViewById(R.id.widget))
        // Waits for the log line that marks three failed tests.
        await("three failures") { ShadowLog.getLogs().any { it.msg.startsWith("ss_failed_three_times") } }
        val tried = ShadowLog.getLogs().filter { it.msg.startsWith("ss_not_ok") }
        assertEquals(3, tried.size)
        // The three ss_not_ok lines name first, best and backup in that order, as action=<key>.
        listOf("first", best, backup).forEachIndexed { i, key -> assertTrue(tried[i].msg.contains("action=$key")) }
        // the stored failure is reported with its code
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("test_connect_error") && it.msg.contains("200:") })
        // No stage message queued before the test failed outlives the failure.
        assertTipShownAfter(main)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // The failure dialog's positive button opens the country list.
        assertEquals(CountryListActivity::class.java.name, nextStarted())
    }

    @Test
    fun connectIsRefusedWithoutTrafficNetworkOrProfileAndAnUnreachableServerStops() {
        // A refused port: the connect stops before any web request, so requestCount stays 0.
        use(server("gone", deadPort))
        val main = startMain()
        val circle = main.findViewById<View>(R.id.widget)
        tap(circle)
        await("refused") { main.connectionState == 4 }
        assertEquals(0, web.requestCount)
        assertTipShownAfter(main)

        // With profile id 0 there is no current server, and a tap opens the country list.
        App.setProfileId(0)
        tap(circle)
        assertEquals(CountryListActivity::class.java.name, nextStarted())

        use(server("gone", deadPort))
        // With the quota stopped, a tap only toasts no_more_data; reset restores the quota for the
        // next check.
        FirebaseTrafficManager.getInstance().stopVpn()
        tap(circle)
        assertEquals(main.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast())
        FirebaseTrafficManager.getInstance().reset()

        // Without an active network the tap only toasts the network error.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        tap(circle)
        assertEquals(main.getString(R.string.global_net_error_tips), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun openVpnTimesOutAfterTenSecondsAndShowsAnEmptyConfig() {
        ConnectionMode.setMode(1)
        // a server that never answers the connect: its backlog is full
        ServerSocket(0, 1, loopback).use { silent ->
            val queued = ArrayList<Socket>()
            try {
                // Connects with 200 ms timeouts until one fails, filling the backlog so later
                // connects hang.
                while (true) queued.add(Socket().apply { connect(silent.localSocketAddress, 200) })
            } catch (e: IOException) {
            }
            use(server("silent", silent.localPort))
            serveOv("silent", "127.0.0.1 ${silent.localPort}")
            val main = startMain()
            // The config is held until the tap's connecting animation has run: its frames move
            // Robolectric's clock, and only idle(10000) below may reach the timeout.
            held = CountDownLatch(1)
            tap(main.findViewById(R.id.widget))
            held.countDown()
            // ASSIGN_IP is the engine state the test waits for once OpenVPN has started.
            await("engine started") { OpenVPNEngine.state == "ASSIGN_IP" }
            // Ten seconds of looper time reach the connect timeout, which toasts
            // vpn_connect_error.
            idle(10000)
            assertEquals(main.getString(R.string.vpn_connect_error), ShadowToast.getTextOfLatestToast())
            pump()
            // After a pump, the engine is back at NOPROCESS and the screen at state 0.
            assertEquals("NOPROCESS", OpenVPNEngine.state)
            assertEquals(0, main.connectionState)
            // Releases the queued sockets so the listener can close.
            queued.forEach { it.close() }

            use(server("empty", live.localPort))
            // A reply of code 1 with no config ends the tap with cannt_support_openvpn and state
            // 0.
            routes["/sr2/ov/ov_empty.json"] = MockResponse().setBody("{\"code\":1}")
            tap(main.findViewById(R.id.widget))
            await("empty config") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.cannt_support_openvpn) }
            assertEquals(0, main.connectionState)
        }
    }
}
