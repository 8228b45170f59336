/*
 * Checks that SdkInitializer fetches device ids only after the user agreement. It also checks that
 * the ids are stored in DeviceIdentityStore as a JSON string and that later starts and refreshes
 * return the same GUID.
 */
package app.device

import com.quatetec.TestEnv
import com.quatetec.common.storage.MmkvManager
import com.quatetec.common.utils.UserAgreement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SdkInitializerTest {

    @Test
    fun idsAreFetchedOnlyOnceTheUserHasAgreedThenKeptAndReturned() {
        // backend() is called only for its effect, since let discards its value and yields the
        // app.
        val app = TestEnv.backend().let { TestEnv.app() }
        MmkvManager.init(app)
        UserAgreement.instance.setAgreed(false)
        SdkInitializer.init()
        // A fixed wait gives any background fetch time to run, so the empty id then shows that
        // none happened.
        Thread.sleep(300)
        assertEquals("", DeviceIdentityStore.getStdId())

        UserAgreement.instance.setAgreed(true)
        SdkInitializer.init()
        TestEnv.idleUntil { DeviceIdentityStore.getStdId().isNotEmpty() }
        val stored = JSONObject(DeviceIdentityStore.getStdId())
        val guid = DeviceManager.getIdOfType(DeviceIdKind.GUID)
        assertTrue(guid.isNotEmpty())
        assertEquals(stored.getString("guid"), guid)
        assertEquals(stored.getString("duid"), DeviceManager.getIdOfType(DeviceIdType.DUID))

        // later calls: nothing is fetched again, the stored ids come back
        SdkInitializer.init()
        DeviceIdentityStore.refreshIds()
        ShadowLooper.idleMainLooper()
        // Idling the main looper and then waiting lets any refresh finish before the GUID is
        // compared.
        Thread.sleep(200)
        assertEquals(guid, DeviceManager.getIdOfType(DeviceIdKind.GUID))
    }
}
