/*
 * Checks the JSB policy: once remote rules are saved, check decides which origins may call a
 * sensitive bridge method, isAllowed decides which URLs pass, and the parser resolves duplicate
 * and wildcard patterns.
 */
package jsb

import android.net.Uri
import com.quatetec.common.utils.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JsbPolicyTest {

    @Test
    fun builtInAndRemoteRulesAllowAndDenyTheRightOrigins() {
        // AppContext must hold the application before init, which is handed AppContext.context.
        AppContext.application = RuntimeEnvironment.getApplication()
        JsbPolicyProvider.init(AppContext.context)
        JsbPolicyProvider.saveRemoteRules("""{"SENSITIVE":["*.partner.example"],"NON_SENSITIVE":["news.example"]}""")
        val policy = JsbPolicyProvider.policy

        // check gives null to allow and an error with a code to deny. app.example passes although
        // no saved rule names it, and m.partner.example passes through the *.partner.example
        // wildcard. news.example, listed only as NON_SENSITIVE, may not call exitApp.
        assertNull(policy.check("AppInfo", "exitApp", "https://app.example/home"))
        assertNull(policy.check("AppInfo", "exitApp", "https://m.partner.example/a"))
        assertEquals("JSB_DOMAIN_DENIED", policy.check("AppInfo", "exitApp", "https://news.example/")?.code)
        assertEquals("JSB_DOMAIN_DENIED", policy.check("AppInfo", "exitApp", "https://evil.example/")?.code)
        assertNull("a method that is not sensitive runs anywhere", policy.check("AppInfo", "getAppInfo", "https://evil.example/"))

        assertTrue(JsbPolicyProvider.isAllowed(Uri.parse("https://news.example/x")))
        // isAllowed also wants https, and *.partner.example matches subdomains only, not
        // partner.example itself.
        assertFalse(JsbPolicyProvider.isAllowed(Uri.parse("http://news.example/x")))
        assertFalse(JsbPolicyProvider.isAllowed(Uri.parse("https://partner.example/")))
    }

    @Test
    fun aPatternListedUnderBothLevelsIsDropped() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val rules = JsbDomainRulesParser.parse("""{"SENSITIVE":["both.example","ok.example"],"NON_SENSITIVE":["both.example","*"]}""")
        assertEquals(listOf("ok.example"), rules.exactRules.map { it.host })
        // The bare * is not kept as an exact rule; it sets the fallback level instead.
        assertEquals("NON_SENSITIVE", rules.fallbackLevel)
    }
}
