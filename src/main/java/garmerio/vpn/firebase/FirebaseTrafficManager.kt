/*
 * Keeps a per-device traffic quota, daily check-in streaks and invitation rewards in Firebase
 * Realtime Database. The nodes are named by the device id plus a fixed suffix. Each read is
 * one-shot: a ValueEventListener is added, removes itself on the first onDataChange, then acts on
 * the string value it found. Traffic is held in units of 1024 bytes in the database and in
 * remainingTraffic, and is multiplied by 1024 before it goes to PrefsStore or to UserDataListener.
 * attach must run before the key builders, and adding a listener starts the traffic, check-in and
 * invitation loads.
 */
package garmerio.vpn.firebase

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import garmerio.vpn.App
import garmerio.vpn.ad.AdManager2
import garmerio.vpn.utils.DateUtils
import garmerio.vpn.utils.DeviceIdProvider
import garmerio.vpn.utils.NotificationHelper
import garmerio.vpn.utils.PrefsStore
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Random
import java.util.TimeZone

/**
 * 功能：基于 Firebase Realtime Database 的流量管理、每日签到与邀请奖励。
 */
class FirebaseTrafficManager private constructor() {
    /**
     * Application context from attach. The key getters and most PrefsStore calls dereference it
     * with !!, so calling them before attach throws.
     */
    private var appContext: Context? = null
    private var config: FirebaseConfig = FirebaseConfig.instance
    private val callbacks = mutableListOf<WeakReference<UserDataListener>>()
    /**
     * Parses yyyyMMdd strings in UTC for daysBetween. UTC has no daylight-saving shifts, so two
     * parsed midnights always differ by whole days.
     */
    private val dateFormat = SimpleDateFormat("yyyyMMdd").apply { timeZone = TimeZone.getTimeZone("UTC") }
    /**
     * Last known quota in 1024-byte units, as read from or written to the traffic node. reset sets
     * it back to 0.
     */
    private var remainingTraffic: Long? = 0L
    /**
     * Set by syncCheckinState from the stored date. checkin sets it before its read, so a repeated
     * call is ignored while the read is pending.
     */
    private var checkedInToday = false

    /**
     * Cleared by stopVpn and by a cancelled initial read. isVpnActive still reports true for
     * subscribed users whatever this holds.
     */
    private var vpnActive = true
    fun attach(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Each key is the device id with a fixed suffix, so one device always maps to the same
     * traffic, check-in and invitation nodes.
     */
    fun getTrafficKey(): String {
        return "${DeviceIdProvider.get(appContext!!).getDeviceId()}_trafic"
    }

    fun getCheckinKey(): String {
        return "${DeviceIdProvider.get(appContext!!).getDeviceId()}_ci"
    }

    fun getInvitationKey(): String {
        return "${DeviceIdProvider.get(appContext!!).getDeviceId()}_ic"
    }

    /**
     * Every added listener re-runs the three loads. The traffic and check-in results reach all
     * listeners through the notify methods.
     */
    fun addCallback(callback: UserDataListener) {
        callbacks.add(WeakReference(callback))
        initTraffic()
        syncCheckinState()
        loadInvitationCode()
    }

    fun removeCallback(callback: UserDataListener) {
        // Also drops references whose listener has been garbage-collected, so the list does not
        // keep dead entries.
        callbacks.removeAll { it.get() == null || it.get() == callback }
    }

    /**
     * Only the VPN flag and the in-memory quota are restored; lowTrafficWarned and checkedInToday
     * keep their values.
     */
    fun reset() {
        vpnActive = true
        remainingTraffic = 0L
    }

    /**
     * Premium users skip the quota read entirely, so remainingTraffic keeps whatever it held
     * before.
     */
    private fun initTraffic() {
        if (AdManager2.getInstance()?.isPremium()!!) {
            return
        }
        val trafficKey = getTrafficKey()
        val ref = database.getReference(trafficKey)
        ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                // Removing the listener inside its first callback turns the subscription into a
                // single read. Every reader in this class uses the same pattern.
                ref.removeEventListener(this)
                AnalyticsTracker.getInstance().logEventWithExtras("firebase", "realtime_init", "ok")

                val value = p0.getValue(String::class.java)
                // An empty node means a new device, so it is seeded with the configured initial
                // quota. Like every traffic value, it is stored as a string.
                if (TextUtils.isEmpty(value)) {
                    val defaultTraffic = config.getInitialTraffic()
                    ref.setValue(defaultTraffic.toString())
                    remainingTraffic = defaultTraffic
                    PrefsStore.obtain(appContext!!).setLeftTraffic(defaultTraffic*1024)
                    vpnActive = true
                } else {
                    remainingTraffic = value!!.toLong()
                    PrefsStore.obtain(appContext!!).setLeftTraffic(value!!.toLong()*1024)
                    // A stored zero means the quota is used up, so the VPN is stopped as soon as
                    // the value loads.
                    if (remainingTraffic==0L){

                        stopVpn()
                    } else {
                        vpnActive = true
                    }
                }
                notifyTrafficChanged(remainingTraffic!!)
            }

            override fun onCancelled(p0: DatabaseError) {
                AnalyticsTracker.getInstance().logEventWithExtras("firebase", "realtime_init", "failed")

                // Without a successful read, the VPN counts as inactive for non-subscribed users.
                vpnActive = false
            }
        })
    }

    fun reportUsage(bytes: Long) {
        if (PrefsStore.obtain(appContext!!).isSubscribeVpn()){
            return
        }
        // Bytes become 1024-byte units by integer division. For example, 1500 bytes count as 1
        // unit and 1000 bytes as 0.
        val usedTraffic = bytes / 1024
        val trafficKey = getTrafficKey()
        val ref = database.getReference(trafficKey)
        ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                ref.removeEventListener(this)
                val value = p0.getValue(String::class.java)
                if (!TextUtils.isEmpty(value)) {
                    // Example: a node holding 5000 with 1200 units used gives 4800. A negative
                    // result is clamped to 0, which makes setRemainingTraffic stop the VPN. An
                    // empty node is left untouched.
                    val newValue = value!!.toLong() - usedTraffic
                    setRemainingTraffic(if (newValue <= 0) 0 else newValue)
                }
            }

            override fun onCancelled(p0: DatabaseError) = Unit
        })
    }

    /**
     * Updates memory, listeners, the database node and prefs in that order, then stops the VPN
     * once the quota reaches zero.
     */
    fun setRemainingTraffic(value: Long) {
        remainingTraffic = value
        notifyTrafficChanged(value)
        val trafficKey = getTrafficKey()
        database.getReference(trafficKey).setValue(value.toString())
        PrefsStore.obtain(appContext!!).setLeftTraffic(value*1024)

        if (value <= 0) {
            stopVpn()
        }
    }


    /**
     * Any user's node can be written. Only for this device's own traffic key are local state,
     * prefs, listeners and the VPN flag updated as well.
     */
    fun setTrafficForUser(userKey: String, value: Long) {
        val ref = database.getReference(userKey)
        if (userKey == getTrafficKey()) {
            remainingTraffic = value
            notifyTrafficChanged(value)
            PrefsStore.obtain(appContext!!).setLeftTraffic(value*1024)

            if (value <= 0) {
                stopVpn()
            } else {
                vpnActive = true
            }

        }
        ref.setValue(value.toString())
    }

    /**
     * 通知监听回调，并在低流量时触发一次通知。
     */
    private var lowTrafficWarned = false

    private fun notifyTrafficChanged(rem: Long) {
        // rem is in 1024-byte units, so the threshold of 200*1024 units is 200 MiB. Nothing in
        // this class sets the flag back to false, so the notice fires at most once per instance.
        if (rem <= 200L * 1024 && !lowTrafficWarned) {
            lowTrafficWarned = true
            NotificationHelper.notifyLowTraffic(appContext!!)
        }
        // Listeners receive bytes, which is why the units are multiplied by 1024.
        callbacks.forEach { ref ->
            ref.get()?.onLeftTrafficChanged(rem*1024)
        }
    }

    private fun notifyCheckinState(checkedIn: Boolean) {
        callbacks.forEach { ref ->
            ref.get()?.onDailyCheckinChanged(checkedIn)
        }
    }

    /**
     * Adds to the node's current value, or starts from the amount alone when the node is empty.
     * The callback receives the amount added, not the new total.
     */
    fun addTraffic(trafficAmount: Long, callback: TrafficCallback) {
        val trafficKey = getTrafficKey()
        val ref = database.getReference(trafficKey)
        ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                ref.removeEventListener(this)
                val value = p0.getValue(String::class.java)
                val target = if (!TextUtils.isEmpty(value)) {
                    value!!.toLong() + trafficAmount
                } else {
                    trafficAmount
                }
                setTrafficForUser(trafficKey, target)
                callback.onTrafficAdded(trafficAmount)
            }

            override fun onCancelled(p0: DatabaseError) = Unit
        })
    }


    /**
     * Same read-then-write increment as addTrafficForUser, aimed at this device's own node.
     */
    fun addOwnTraffic(value: Long) {
        addTrafficForUser(getTrafficKey(), value)
    }

    /**
     * The node's current value plus trafficAmount is written back through setTrafficForUser. For a
     * key other than this device's, only the database changes.
     */
    fun addTrafficForUser(userKey: String, trafficAmount: Long) {
        val ref = database.getReference(userKey)
        ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                ref.removeEventListener(this)
                val value = p0.getValue(String::class.java)
                if (!TextUtils.isEmpty(value)) {
                    val sum = value!!.toLong() + trafficAmount
                    setTrafficForUser(userKey, sum)
                } else {
                    setTrafficForUser(userKey, trafficAmount)
                }
            }

            override fun onCancelled(p0: DatabaseError) = Unit
        })
    }

    fun isCheckedInToday(): Boolean = checkedInToday

    /**
     * Compares today's MMdd from DateUtils with the date that checkin or syncCheckinState stored
     * in prefs.
     */
    fun isCheckinDateToday(): Boolean {
        val today = DateUtils.formatMonthDay()
        val recorded = PrefsStore.obtain(appContext!!).getDailyCheckinDate()
        return today == recorded
    }

    /**
     * Writes value into this device's _s node after a single read. redeemInvitationCode treats a
     * non-empty _s node as a reward already claimed.
     */
    private fun writeValueOnce(value: String) {
        val ref = database.getReference("${DeviceIdProvider.get(appContext!!).getDeviceId()}_s")
        ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                ref.removeEventListener(this)
                ref.setValue(value)
            }

            override fun onCancelled(p0: DatabaseError) = Unit
        })
    }

    /**
     * Subscribed users never have the service stopped. Exceptions from stopping the service are
     * printed and swallowed, so callers carry on.
     */
    fun stopVpn() {
        if (PrefsStore.obtain(App.context).isSubscribeVpn()){
            return
        }

        vpnActive = false

        try {
            App.stopVpnService()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    fun isVpnActive(): Boolean = vpnActive || PrefsStore.obtain(App.context).isSubscribeVpn()

    fun getRemainingTraffic(): Long? = remainingTraffic

    /**
     * This device's own invitation code, taken from prefs or filled in by the load chain below; it
     * stays empty until then.
     */
    @Volatile
    private var invitationCode: String? = ""

    /**
     * Keeps loadInvitationCode from starting a second lookup while one is in flight. It is cleared
     * when a code is stored or a read is cancelled.
     */
    private var invitationLoading = false

    /**
     * A code already cached in prefs is used directly. Otherwise this device's _ic node is read,
     * and an empty node starts the chain checkUserKey, applyInvitationCode, verifyInvitation,
     * which creates and registers a new code.
     */
    fun loadInvitationCode() {
        if (TextUtils.isEmpty( PrefsStore.obtain(appContext!!).getInvitationCode())) {
            if (invitationLoading) {
                return
            }
            invitationLoading = true
            val invitationKey = getInvitationKey()
            val ref = database.getReference(invitationKey)
            ref.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(p0: DataSnapshot) {
                    ref.removeEventListener(this)
                    val code = p0.getValue(String::class.java)
                    if (TextUtils.isEmpty(code)) {
                        val newCode = generateRandomCode()
                        checkUserKey(newCode)
                    } else {
                        invitationLoading = false
                        invitationCode = code
                        PrefsStore.obtain(appContext!!).setInvitationCode(code!!)
                    }
                }

                override fun onCancelled(p0: DatabaseError) {
                    invitationLoading = false
                }
            })
        } else {
            invitationCode = PrefsStore.obtain(appContext!!).getInvitationCode()
        }
    }

    /**
     * Checks whether the node named by the candidate code is free. A free node gets the code; one
     * holding this device's traffic key ends here. One held by another device gets a fresh random
     * code applied, and verifyInvitation catches any clash on that one.
     */
    private fun checkUserKey(invitationKey: String) {
        val ref = database.getReference(invitationKey)
        ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                ref.removeEventListener(this)
                val value = p0.getValue(String::class.java)
                if (TextUtils.isEmpty(value)) {
                    applyInvitationCode(invitationKey)
                } else {
                    if (value == getTrafficKey()) {
                        return
                    } else {
                        val newCode = generateRandomCode()
                        applyInvitationCode(newCode)
                    }
                }
            }

            override fun onCancelled(p0: DatabaseError) {
                invitationLoading = false
            }
        })
    }

    /**
     * Records the code in this device's _ic node, in memory and in prefs, then has
     * verifyInvitation claim the node named by the code.
     */
    fun applyInvitationCode(invitationCode: String) {
        val invitationKey = getInvitationKey()
        val ref = database.getReference(invitationKey)
        ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                ref.removeEventListener(this)
                this@FirebaseTrafficManager.invitationCode = invitationCode
                ref.setValue(invitationCode)
                PrefsStore.obtain(appContext!!).setInvitationCode(invitationCode)
                verifyInvitation(invitationCode)
                invitationLoading = false
            }

            override fun onCancelled(p0: DatabaseError) {
                invitationLoading = false
            }
        })
    }

    /**
     * The code's node maps the code to its owner's traffic key. An empty node is claimed for this
     * device; a node owned by another device makes this device apply a new code, repeating until a
     * free one is found.
     */
    fun verifyInvitation(invitationCode: String) {
        val ref = database.getReference(invitationCode)
        ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                ref.removeEventListener(this)
                val value = p0.getValue(String::class.java)
                if (TextUtils.isEmpty(value)) {
                    val trafficKey = getTrafficKey()
                    ref.setValue(trafficKey)
                } else {
                    if (value != getTrafficKey()) {
                        val newCode = generateRandomCode()
                        applyInvitationCode(newCode)
                    }
                }
            }

            override fun onCancelled(p0: DatabaseError) = Unit
        })
    }

    fun getInvitationCode(): String? = invitationCode

    /**
     * Builds six characters, because 0..5 is inclusive, each drawn from 36 letters and digits. The
     * result fits the pattern that redeemInvitationCode accepts.
     */
    private fun generateRandomCode(): String {
        val random = Random()
        val sb = StringBuilder()
        val characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"
        for (i in 0..5) {
            sb.append(characters[random.nextInt(characters.length)])
        }
        return sb.toString()
    }

    /**
     * Result code 0 means success, with the reward given in bytes. Code 1 means the code's node is
     * empty or belongs to this device.
     */
    private fun claimReward(rewardKey: String, callback: ValueCallback?) {
        val ref = database.getReference(rewardKey)
        ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                ref.removeEventListener(this)
                val value = p0.getValue(String::class.java)
                if (!TextUtils.isEmpty(value)) {
                    if (value==getTrafficKey()){
                        callback?.onValue(1, 0)
                        return
                    }
                    // Both this device and the code's owner get the configured invite reward. The
                    // owner is reached through the traffic key stored in the code's node.
                    val rewardTraffic = config.friendsInviteTraffic()
                    addOwnTraffic(rewardTraffic)
                    addTrafficForUser(value!!, rewardTraffic)
                    callback?.onValue(0, rewardTraffic*1024)
                    // Marks this device as having claimed a reward, so later redeemInvitationCode
                    // calls answer 2.
                    writeValueOnce(rewardKey)
                } else {
                    callback?.onValue(1, 0)
                }
            }

            override fun onCancelled(p0: DatabaseError) = Unit
        })
    }

    /**
     * Checks run in order: format, then the device's own code, then the device's _s node, and only
     * then does claimReward read the code's node.
     */
    fun redeemInvitationCode(invitationCode: String, callback: ValueCallback) {
        // Only a code in generateRandomCode's form (six of A-Z, 0-9) is looked up: other text names no code's node.
        if (TextUtils.isEmpty(invitationCode) || !invitationCode.matches(Regex("[A-Z0-9]{6}"))) {
            callback.onValue(1, 0)
            return
        }
        // 不能使用自己的邀请码
        if (invitationCode == getInvitationCode()) {
            callback.onValue(1, 0)
            return
        }
        // 每台设备只能领取一次邀请奖励
        val ref = database.getReference("${DeviceIdProvider.get(appContext!!).getDeviceId()}_s")
        ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                ref.removeEventListener(this)
                if (TextUtils.isEmpty(p0.getValue(String::class.java))) {
                    claimReward(invitationCode, callback)
                } else {
                    callback.onValue(2, 0)
                }
            }

            override fun onCancelled(p0: DatabaseError) = Unit
        })
    }

    /**
     * Once a check-in succeeds, checkedInToday stays true, so later calls return without a
     * callback.
     */
    fun checkin(callback: CheckinCallback) {
        if (checkedInToday) {
            return
        }
        checkedInToday = true
        val checkinKey = getCheckinKey()
        val ref = database.getReference(checkinKey)
        ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                ref.removeEventListener(this)

                // 存储格式：连续签到天数.MMdd
                val stored = p0.getValue(String::class.java)
                // Every check-in starts from the base reward, and a continuing streak adds a
                // day-specific increment on top.
                var reward = config.baseCheckinTraffic()
                var newDay = 0
                if (!TextUtils.isEmpty(stored)) {
                    val parts = stored!!.split(".")
                    // A stored value without a dot leaves the node unwritten, newDay at 0 and the
                    // reward at base.
                    if (parts.size > 1) {
                        val day = parts[0]
                        val date = parts[1]
                        val diff = daysBetween(date, DateUtils.formatMonthDay())
                        // Example: a stored day count of 3 with yesterday's MMdd gives diff 1, so
                        // the node becomes 4 with today's MMdd. The reward is base plus
                        // checkinIncrement4, and day 7 and beyond all use checkinIncrement7.
                        if (diff == 1) {
                            val updated = "${day.toInt() + 1}.${DateUtils.formatMonthDay()}"
                            ref.setValue(updated)
                            newDay = day.toInt() + 1
                            when (newDay) {
                                2 -> reward += config.checkinIncrement2()
                                3 -> reward += config.checkinIncrement3()
                                4 -> reward += config.checkinIncrement4()
                                5 -> reward += config.checkinIncrement5()
                                6 -> reward += config.checkinIncrement6()
                                else -> reward += config.checkinIncrement7()
                            }
                        } else if (diff == 0) {
                            // Already checked in today: nothing is written, and the later
                            // addOwnTraffic adds zero.
                            reward = 0
                        } else {
                            // A gap of two or more days restarts the streak at day 1 with only the
                            // base reward.
                            val fresh = "1.${DateUtils.formatMonthDay()}"
                            ref.setValue(fresh)
                            newDay = 1
                        }
                    }
                    } else {
                    val fresh = "1.${DateUtils.formatMonthDay()}"
                    ref.setValue(fresh)
                    newDay = 1
                }
                if (appContext != null) {
                    PrefsStore.obtain(appContext!!).setDailyCheckinDate(DateUtils.formatMonthDay())
                }
                // Listeners and the callback hear the result before addOwnTraffic's own read
                // finishes.
                notifyCheckinState(true)
                callback.onCheckinResult(newDay, reward)
                addOwnTraffic(reward)

            }

            override fun onCancelled(p0: DatabaseError) = Unit
        })
    }

    private fun daysBetween(earlier: String, later: String): Int {
        // The stored MMdd is this year's, or last year's when it would fall after today.
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val currentTime = dateFormat.parse("$year$later").time
        var storedTime = dateFormat.parse("$year$earlier").time
        if (storedTime > currentTime) storedTime = dateFormat.parse("${year - 1}$earlier").time
        // Example: a stored 1231 with today at 0101 parses later than today in the current year.
        // It is therefore reparsed in the previous year, and the result is 1.
        val diff = currentTime - storedTime
        return (diff / (24 * 3600 * 1000)).toInt()
    }

    /**
     * Premium users skip this. Otherwise the stored date is copied to prefs, and checkedInToday
     * becomes true only when that date equals today's MMdd; an empty or dotless value gives false.
     */
    private fun syncCheckinState() {
        if (AdManager2.getInstance()?.isPremium()!!) {
            return
        }
        val checkinKey = getCheckinKey()
        val ref = database.getReference(checkinKey)
        ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                ref.removeEventListener(this)
                val stored = p0.getValue(String::class.java)
                checkedInToday = if (TextUtils.isEmpty(stored)) {
                    false
                } else {
                    val parts = stored!!.split(".")
                    var sameDay = false
                    if (parts.size > 1) {
                        val date = parts[1]
                        PrefsStore.obtain(appContext!!).setDailyCheckinDate(date)
                        sameDay = date == DateUtils.formatMonthDay()
                    }
                    sameDay
                }
                notifyCheckinState(checkedInToday)
            }

            override fun onCancelled(p0: DatabaseError) = Unit
        })
    }

    /**
     * Read-then-write counter, where a missing node starts at 1.
     */
    fun incrementCount(primaryKey: String) {
        val ref = database.getReference(primaryKey)
        ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                ref.removeEventListener(this)
                val count = p0.getValue(Int::class.java)
                if (count != null) {
                    ref.setValue(count + 1)
                } else {
                    ref.setValue(1)
                }
            }

            override fun onCancelled(p0: DatabaseError) = Unit
        })
    }

    /**
     * A missing node is left absent, and a count at or below 0 is written back as 0, so the
     * counter never goes negative.
     */
    fun decrementCount(primaryKey: String) {
        val ref = database.getReference(primaryKey)
        ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                ref.removeEventListener(this)
                val count = p0.getValue(Int::class.java)
                if (count != null) {
                    if (count <= 0) {
                        ref.setValue(0)
                    } else {
                        ref.setValue(count - 1)
                    }
                }
            }

            override fun onCancelled(p0: DatabaseError) = Unit
        })
    }

    companion object {
        private val database: FirebaseDatabase = FirebaseDatabase.getInstance()
        private var instance: FirebaseTrafficManager? = null

        /**
         * Creates the shared instance on first use, taking the lock only while the instance is
         * still null.
         */
        fun getInstance(): FirebaseTrafficManager {
            if (instance == null) {
                synchronized(FirebaseTrafficManager::class) {
                    if (instance == null) {
                        instance = FirebaseTrafficManager()
                    }
                }
            }
            return instance!!
        }
    }
}
