/*
 * Tests NetworkManager's signed JSON post, its multipart uploads and its failure paths against the
 * local backend stub. setUp initialises MMKV and gives the stub the app secret from the manifest
 * meta-data, so the stub can check request signatures. Answers from the success and failure
 * callbacks arrive on OkHttp threads and reach the test through the answers queue. busy() reads
 * NetworkManager's lazily built clients by reflection to count the connections still held after a
 * refused call.
 */
package com.quatetec.common.network

import com.quatetec.TestEnv
import com.quatetec.common.storage.MmkvManager
import com.quatetec.common.utils.ApiConfig
import com.quatetec.common.utils.XorCipher
import java.io.File
import java.net.URLDecoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {
    /**
     * Lazy, so the stub starts only when a test first touches it, after Robolectric has set up the
     * application.
     */
    private val server by lazy { TestEnv.backend() }
    private val answers = LinkedBlockingQueue<String>()

    @Before
    fun setUp() {
        MmkvManager.init(TestEnv.app())
        // The meta-data value goes through XorCipher.xorTransform before the stub gets it, and the
        // stub verifies signatures with the result.
        server.setAppSecret(XorCipher.xorTransform(NetUtils.getMetaData(TestEnv.app(), "secret")))
    }

    @Test
    fun postJsonIsSignedAndItsAnswerReachesOnSuccess() {
        // This stored route tag should travel as the t-route-tag header.
        MmkvManager.putString("t_route_tag", "gray-7")
        server.setConfig("open_screen_countdown", 5)

        NetworkManager.postJson(
            path = "/config/batch_query_config",
            body = """{"keys":["open_screen_countdown"]}""",
            onSuccess = { answers.add(it.string()) },
            onFailure = { answers.add("failure:${it.message}") },
        )

        // The poll gives null after 10 seconds, and the !! turns that into a test failure.
        val answer = JSONObject(answers.poll(10, TimeUnit.SECONDS)!!)
        assertEquals(5, answer.getJSONArray("data").getJSONObject(0).getInt("value"))
        val headers = server.lastHeaders("/config/batch_query_config")
        assertEquals(XorCipher.xorTransform("placeholder-app-key"), headers["AppKey"])
        assertNotNull(headers["Timestamp"])
        assertEquals(true, server.signatureValid("/config/batch_query_config"))
        assertEquals("gray-7", headers["t-route-tag"])
        // X-Digital-Food carries URL-encoded JSON holding the device identifiers.
        val device = JSONObject(URLDecoder.decode(headers["X-Digital-Food"], "utf-8"))
        assertTrue(device.has("guid") && device.has("dfp") && device.has("adId"))
    }

    @Test
    fun uploadFileSendsTheFileAndAFailingRequestReachesOnFailure() {
        val file = File(TestEnv.app().cacheDir, "err.zip").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        NetworkManager.uploadFile(
            url = ApiConfig.baseUrl + "/api/digital-food/admin/file/upload",
            filePath = file.absolutePath,
            formData = mapOf("business" to "zip_err"),
            onSuccess = { answers.add(it.string()) },
            onFailure = { answers.add("failure:${it.message}") },
        )
        assertTrue(JSONObject(answers.poll(10, TimeUnit.SECONDS)!!).getBoolean("success"))
        val upload = server.uploads().last()
        assertEquals("zip_err", upload.fields()["business"])
        assertEquals(listOf<Byte>(1, 2, 3), upload.bytes().toList())

        // The stub does not serve this path. The non-2xx answer reaches onFailure with the message
        // "isSuccessful is false", not onSuccess.
        NetworkManager.postJson("/no/such/path", "{}", { answers.add("success") }, { answers.add("failure:${it.message}") })
        assertEquals("failure:isSuccessful is false", answers.poll(10, TimeUnit.SECONDS))
    }

    /** Connections of NetworkManager's [client] that a call still holds. */
    private fun busy(client: String): Int {
        // A by lazy property compiles to a static field named name$delegate that holds the Lazy.
        // Reading its value forces the client into being.
        val lazy = NetworkManager::class.java.getDeclaredField("$client\$delegate").apply { isAccessible = true }.get(null)
        val pool = ((lazy as Lazy<*>).value as OkHttpClient).connectionPool
        // Connections in use are the total minus the idle ones. An unchanged count after a call
        // means its response was closed.
        return pool.connectionCount() - pool.idleConnectionCount()
    }

    @Test
    fun aRefusedRequestOrUploadGivesBackItsConnection() {
        val file = File(TestEnv.app().cacheDir, "a.log").apply { writeText("line") }
        // Counted before each refused call and compared after it.
        val requests = busy("requestClient")
        NetworkManager.postJson("/no/such/path", "{}", { answers.add("success") }, { answers.add("failure:${it.message}") })
        assertEquals("failure:isSuccessful is false", answers.poll(10, TimeUnit.SECONDS))
        assertEquals(requests, busy("requestClient"))

        val uploads = busy("uploadClient")
        NetworkManager.uploadLargeFile("/no/such/path", file.absolutePath, emptyMap(),
            { answers.add("success") }, { answers.add("failure:${it.message}") })
        assertEquals("failure:isSuccessful is false", answers.poll(10, TimeUnit.SECONDS))
        assertEquals(uploads, busy("uploadClient"))
    }
}
