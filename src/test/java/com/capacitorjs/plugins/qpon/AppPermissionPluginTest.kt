/*
 * Drives the AppPermission plugin the way a page does, through TestEnv's bridge calls on a fresh
 * MainActivity, and reads back the answers the bridge writes to the page. One test checks and then
 * requests permissions as lists. Another opens the app-details and notification settings screens,
 * and shows that the first call is held until its activity result comes back. The last shows that
 * both list methods reject a call that has no "permissions" array.
 */
package com.capacitorjs.plugins.qpon

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.Settings
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.quatetec.TestEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppPermissionPluginTest {
    /**
     * Builds the options a page sends, with the names in the order given. For example,
     * permissions(CAMERA) yields {"permissions":[CAMERA]}, and the plugin reports or requests in
     * that order.
     */
    private fun permissions(vararg names: String) = JSObject().put("permissions", JSArray(names.toList()))

    @Test
    fun permissionsAreReportedAndAskedForAsAList() {
        val activity = TestEnv.mainActivity()
        // Only CAMERA is granted on the shadow application, so the check must say granted for it.
        // Fine location has never been asked for, so it stays at prompt.
        shadowOf(TestEnv.app()).grantPermissions(CAMERA)
        val checked = TestEnv.call(activity.bridge, "AppPermission", "checkPermissionForList", permissions(CAMERA, ACCESS_FINE_LOCATION))
        val states = checked.getJSObject("data")!!.getJSObject("result")!!
        assertEquals("granted", states.getString(CAMERA))
        assertEquals("prompt", states.getString(ACCESS_FINE_LOCATION))

        // Uses post rather than call because the answer only comes after the system's permission
        // result, which this test supplies itself further down.
        val id = TestEnv.post(activity.bridge, "AppPermission", "requestPermissionForList", permissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION))
        var asked: org.robolectric.shadows.ShadowActivity.PermissionsRequest? = null
        // The request reaches the activity through the main looper, so the looper is idled until
        // the shadow has recorded a permission request.
        TestEnv.idleUntil { asked = shadowOf(activity).lastRequestedPermission; asked != null }
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), asked!!.requestedPermissions.toList())
        // One grant and one denial are fed back in the same order as requestedPermissions, and the
        // plugin maps them back to each name.
        activity.onRequestPermissionsResult(asked!!.requestCode, asked!!.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        val result = TestEnv.answer(id).getJSObject("data")!!.getJSObject("result")!!
        assertEquals("granted", result.getString(ACCESS_FINE_LOCATION))
        assertEquals("denied", result.getString(ACCESS_COARSE_LOCATION))
    }

    @Test
    fun theSettingsScreenAnswersOnceItIsClosed() {
        val activity = TestEnv.mainActivity()
        val id = TestEnv.post(activity.bridge, "AppPermission", "openApplicationSettings")
        var started: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        TestEnv.idleUntil { started = shadowOf(activity).nextStartedActivityForResult; started != null }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started!!.intent.action)
        assertEquals("package:com.quatetec.platform", started!!.intent.dataString)
        // No answer yet while the settings screen is open: the plugin holds the call until the
        // screen returns a result.
        assertTrue(TestEnv.answers(id).isEmpty())
        // RESULT_CANCELED is what closing settings gives, and the plugin still answers true, so
        // the answer does not depend on the result code.
        shadowOf(activity).receiveResult(started!!.intent, Activity.RESULT_CANCELED, null)
        assertTrue(TestEnv.answer(id).getJSObject("data")!!.getBoolean("result"))

        TestEnv.post(activity.bridge, "AppPermission", "openNotificationSettingPage")
        TestEnv.idleUntil { started = shadowOf(activity).nextStartedActivityForResult; started != null }
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started!!.intent.action)
        assertEquals("com.quatetec.platform", started!!.intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun aMissingListIsRejectedWithAnEmptyMessage() {
        val bridge = TestEnv.mainActivity().bridge
        for (method in listOf("checkPermissionForList", "requestPermissionForList")) {
            val answer = TestEnv.call(bridge, "AppPermission", method)
            // The method name is the assertion message, so a failure shows which of the two
            // methods answered differently.
            assertEquals(method, "", answer.getJSObject("error")!!.getString("message"))
        }
    }
}
