/*
 * Reads device identifiers through StdIdSupport and keeps them as one JSON string in shared
 * preferences. refreshIds initialises the library, and only if it reports support does it read all
 * four IDs in the background and save them. getStdId returns that JSON, or an empty string until
 * the first save completes.
 */
package app.device

import com.quatetec.common.utils.AppContext
import org.json.JSONObject
import stdid.StdIdData
import stdidsupport.StdIdSupport

object DeviceIdentityStore {
        private fun readGuid(): String = StdIdSupport.getIds(AppContext.context, StdIdData.GUID).guidValue.orEmpty()
        private fun readOuid(): String = StdIdSupport.getIds(AppContext.context, StdIdData.OUID).ouidValue.orEmpty()
        private fun readApid(): String = StdIdSupport.getIds(AppContext.context, StdIdData.APID).apidValue.orEmpty()

        private val guidLazy = lazy(LazyThreadSafetyMode.PUBLICATION) { readGuid() }
        private val ouidLazy = lazy(LazyThreadSafetyMode.PUBLICATION) { readOuid() }
        private val apidLazy = lazy(LazyThreadSafetyMode.PUBLICATION) { readApid() }


    fun getStdId(): String {
        val prefs = AppContext.context.getSharedPreferences("load_std_id", 0)
        return prefs.getString("app_std_id", "").orEmpty()
    }

    fun saveStdId(identities: String) {
        val prefs = AppContext.context.getSharedPreferences("load_std_id", 0)
        prefs.edit().putString("app_std_id", identities).apply()
    }

    /**
     * Returns before the save happens, so a getStdId call right afterwards may still see the old
     * value.
     */
    fun refreshIds(){
        StdIdSupport.initialize(AppContext.context)
        val supported = StdIdSupport.isSupported()
        if (supported) {
            BackgroundExecutor.execute {
                // The read happens inside the task, so the StdIdSupport call runs off the caller's
                // thread. It is then cached for the process, so later refreshes save the same
                // values.
                val ids = this.ids
                val jsonString = JSONObject().apply {
                    put("guid", ids.guid)
                    put("ouid", ids.ouid)
                    put("apid", ids.apid)
                    put("duid", ids.duid)
                }.toString()
                saveStdId(jsonString)
            }
        }
    }

        private fun readDuid(): String = StdIdSupport.getIds(AppContext.context, StdIdData.DUID).duidValue.orEmpty()
        private fun readAllIds(): StdIdData = StdIdSupport.getIds(
            AppContext.context,
            StdIdData.APID or StdIdData.DUID or StdIdData.GUID or StdIdData.OUID
        )
        private val duidLazy = lazy(LazyThreadSafetyMode.PUBLICATION) { readDuid() }
        /**
         * OR-ing the four flags requests every ID in one call. PUBLICATION mode lets concurrent
         * first readers each run the read, but only one result is kept.
         */
        private val idsLazy = lazy(LazyThreadSafetyMode.PUBLICATION) { readAllIds() }
        val ids: StdIdData get() = idsLazy.value
}
