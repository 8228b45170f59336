/*
 * Runs AppConfigManager against the fake backend from TestEnv. The first test seeds four config
 * values, starts the batch fetch and checks that each answer reaches its own consumer: MMKV, the
 * WebView pool switch and the JSB policy. The second test checks which shapes of the rules value
 * are accepted.
 */
package com.quatetec.platform.config

import app.compat.WebViewPoolSettings
import com.quatetec.TestEnv
import com.quatetec.common.storage.MmkvManager
import jsb.JsbPolicyProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppConfigManagerTest {

    @Test
    fun fetchAllConfigsAsksForTheKeysAndAppliesEachAnswer() {
        val server = TestEnv.backend()
        val app = TestEnv.app()
        MmkvManager.init(app)
        JsbPolicyProvider.init(app)
        server.setConfig("switch_of_webview_pool", "1")
        server.setConfig("config_switch_upload_error_file", true)
        server.setConfig("open_screen_countdown", 4)
        server.setConfig("webview_jsb_domain_rules", """{"SENSITIVE":["*.partner.example"]}""")

        AppConfigManager.fetchAllConfigs(app)

        // The fetch answers asynchronously. Waiting until the numeric countdown 4 reads back from
        // MMKV as the string "4" puts the checks below after the response has been applied.
        assertTrue(TestEnv.idleUntil { MmkvManager.getString("open_screen_countdown") == "4" })
        val asked = JSONObject(server.lastBody("/config/batch_query_config")).getJSONArray("keys").toString()
        assertTrue(asked.contains("qlog") && asked.contains("webview_jsb_domain_rules"))
        assertTrue(WebViewPoolSettings.isWebViewPoolEnabled(app))
        assertTrue(MmkvManager.getBoolean("config_switch_upload_error_file"))
        // The JSB policy takes up its rules separately, so this check has its own wait. It expects
        // no result for exitApp on a host that matches the seeded SENSITIVE pattern.
        assertTrue(TestEnv.idleUntil { JsbPolicyProvider.policy.check("AppInfo", "exitApp", "https://m.partner.example/") == null })
    }

    @Test
    fun rulesMustComeAsANonEmptyJsonString() {
        // A rules value sent as a JSON object gives null, and so does a blank string. A string
        // value is trimmed, so " {} " comes back as "{}".
        assertNull(AppConfigManager.extractRulesValue(JSONObject().put("value", JSONObject().put("SENSITIVE", "x"))))
        assertNull(AppConfigManager.extractRulesValue(JSONObject().put("value", "  ")))
        assertEquals("{}", AppConfigManager.extractRulesValue(JSONObject().put("value", " {} ")))
    }
}
