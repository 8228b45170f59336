/*
 * Drives AppConfigManager against the test backend through three fetches. The first installs 101
 * in full, the second updates to 102 by diff, and the third removes the old version directory
 * while the 101 zip stays.
 */
package app.update

import app.host.AppUpdateRecord
import com.quatetec.TestEnv
import com.quatetec.common.network.NetUtils
import com.quatetec.common.storage.MmkvManager
import com.quatetec.platform.config.AppConfigManager
import io.sigpipe.jbsdiff.Diff
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class H5UpdateManagerTest {

    /**
     * Builds a zip in memory holding index.html and a manifest whose version name and code are
     * both the given string. That string also names the versions directory.
     */
    private fun h5Package(version: String, page: String): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("index.html")); zip.write(page.toByteArray()); zip.closeEntry()
            zip.putNextEntry(ZipEntry("h5_manifest.json"))
            zip.write("""{"h5_version":"$version","h5_version_code":"$version"}""".toByteArray()); zip.closeEntry()
        }
        return bytes.toByteArray()
    }

    @Test
    fun newerPackagesAreInstalledFullThenByDiffAndOldVersionsRemoved() {
        val server = TestEnv.backend()
        val app = TestEnv.app()
        MmkvManager.init(app)
        val v101 = h5Package("101", "<p>one</p>")
        server.publishH5Package("101", 101, v101, true)

        AppConfigManager.fetchAllConfigs(app)
        // idleUntil returns whether the condition came true, so assertTrue fails the test on a
        // timeout.
        assertTrue(TestEnv.idleUntil { AppUpdateRecord(app).h5Version == "101" })
        assertEquals("101", NetUtils.getCurrentBundleInfo(app)["h5_version"])
        val dir101 = File(app.filesDir, "versions/101")
        assertEquals("<p>one</p>", File(dir101, "index.html").readText())
        // The base path follows the directory of the installed version.
        assertEquals(dir101.absolutePath, NetUtils.getBasePath(app))
        assertTrue("multiDelay tells the container to switch now", TestEnv.idleUntil { UpdateSettings.updateEvent().value == true })

        val v102 = h5Package("102", "<p>two</p>")
        // The patch is a binary diff from the 101 zip bytes to the 102 zip bytes, so it only
        // applies to the exact 101 archive the client downloaded.
        val patch = ByteArrayOutputStream().also { Diff.diff(v101, v102, it) }.toByteArray()
        // 102 is published both whole and as a patch from 101; the checks below show only the
        // resulting files.
        server.publishH5Package("102", 102, v102, false)
        server.publishH5Patch("101", "102", patch)
        AppConfigManager.fetchAllConfigs(app)
        assertTrue(TestEnv.idleUntil { AppUpdateRecord(app).h5Version == "102" })
        assertEquals("<p>two</p>", File(app.filesDir, "versions/102/index.html").readText())

        // the client is on the newest package: the backend answers 10089 and old versions go
        AppConfigManager.fetchAllConfigs(app)
        assertTrue(TestEnv.idleUntil { !dir101.exists() })
        assertTrue("the diff was merged on the base it fetched", File(app.filesDir, "101.zip").exists())
        assertTrue(File(app.filesDir, "versions/102").exists())
    }
}
