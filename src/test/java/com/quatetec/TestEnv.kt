package com.quatetec

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.quatetec.common.utils.AppContext
import java.nio.file.Files
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.backend.BackendServer

/** What the tests share: the application as the app's code sees it, a network, the backend stand-in. */
object TestEnv {
    private var server: BackendServer? = null

    fun app(): Application {
        val app = RuntimeEnvironment.getApplication()
        AppContext.application = app
        return app
    }

    /** An active Wi-Fi network with internet, as NetworkUtils reads it. */
    fun online() {
        val cm = app().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** The backend stand-in on a free port, with meta-data apiHost and mobsec_url pointed at it. */
    fun backend(): BackendServer {
        val s = server ?: BackendServer.start(0, Files.createTempDirectory("backend").toFile()).also { server = it }
        val app = app()
        val meta = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        meta.putString("apiHost", s.baseUrl())
        meta.putString("mobsec_url", s.baseUrl() + "/mobsec/token")
        online()
        return s
    }
}
