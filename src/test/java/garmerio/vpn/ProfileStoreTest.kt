/*
 * Saving a picked server through ProxyServerLoader yields a positive profile id. Saving the same
 * item again with only its host name changed yields a different id. Selecting an id with
 * App.setProfileId makes App.currentProfile carry the item's fields, plus the per-app proxy
 * settings stored in PrefsStore beforehand.
 */
package garmerio.vpn

import garmerio.vpn.preference.VpnSettings
import garmerio.vpn.request.ProxyItem
import garmerio.vpn.request.ProxyServerLoader
import garmerio.vpn.utils.PrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileStoreTest {

    @Test
    fun pickedServerIsSavedAndBecomesTheCurrentProfile() {
        // The per-app proxy state and list are written before the save, and the profile later
        // reports them as proxyApps and individual.
        PrefsStore.obtain(App.context).setProxyAppState(true)
        PrefsStore.obtain(App.context).setProxyAppList("com.example.browser")
        val item = ProxyItem().apply {
            primaryKey = "jp1"; hostIp = "127.0.0.1"; port = "8388"; pwd = "secret"; method = "aes-256-cfb"
            hostName = "Tokyo"; countryCode = "jp"
        }
        val loader = ProxyServerLoader.companion.getInstance()!!
        val first = loader.saveProxy(item)
        // apply changes the same item in place, so the second save repeats primaryKey "jp1" with
        // only hostName changed; it still must get its own id.
        val second = loader.saveProxy(item.apply { hostName = "Osaka" })
        assertTrue(first > 0)
        assertNotEquals(first, second)

        App.setProfileId(first)
        assertEquals(first, VpnSettings.profileId)
        val profile = App.currentProfile!!
        assertEquals("Tokyo", profile.name)
        assertEquals("jp1", profile.hostKey)
        assertEquals("127.0.0.1", profile.host)
        // The port saved as the string "8388" comes back as the Int remotePort 8388.
        assertEquals(8388, profile.remotePort)
        // A freshly saved server is expected to carry signal level 4.
        assertEquals(4, profile.signalLevel)
        assertTrue(profile.proxyApps)
        assertEquals("com.example.browser", profile.individual)
        App.setProfileId(second)
        assertEquals("Osaka", App.currentProfile!!.name)
    }
}
