/*
 * Drives in-app updates through the Play Core AppUpdateManager. launch runs the device SDK setup
 * and then checkForUpdate, which fetches AppUpdateInfo asynchronously and routes it through
 * onUpdateInfo. A package that has already downloaded gets a restart snackbar. An available update
 * starts an IMMEDIATE flow when its priority reaches the threshold, and a FLEXIBLE one otherwise.
 * Both flows report back through the launcher made by registerUpdateLauncher, so that method must
 * run on the same activity before any check, and the immediateUpdate flag set during the check
 * decides whether a refused update closes the activity.
 */
package app.update

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import app.device.SdkInitializer
import com.quatetec.common.log.AppLog
import com.quatetec.platform.R

class AppUpdateChecker {

    /**
     * Play update priorities run from 0 to 5, and with this value a priority of 4 or 5 asks for an
     * IMMEDIATE update while 3 falls through to FLEXIBLE.
     */
    private val priorityThreshold = 4

    private var immediateUpdate = false

    /**
     * Set only by registerUpdateLauncher, so reaching startUpdateFlow before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activityResultLauncher: ActivityResultLauncher<IntentSenderRequest>

    /** The launch work once the user has agreed: the device SDKs, then the update check. */
    fun launch(context: Context) {
        SdkInitializer.init()
        checkForUpdate(context)
    }

    fun checkForUpdate(context: Context) {
        // A new manager is created for each check, and that same instance is passed on so the
        // update flow and completeUpdate run against it.
        val appUpdateManager = AppUpdateManagerFactory.create(context)
        val appUpdateInfoTask = appUpdateManager.getAppUpdateInfo()
        appUpdateInfoTask.addOnSuccessListener {
            onUpdateInfo(info = it, context = context, appUpdateManager = appUpdateManager)
        }
        // Failures are only logged, so the app carries on without any update prompt.
        appUpdateInfoTask.addOnFailureListener {
            AppLog.instance.debug("GoogleUpdate", "$it")
        }
    }

    private fun onUpdateInfo(context: Context, appUpdateManager: AppUpdateManager, info: AppUpdateInfo) {
        AppLog.instance.debug("GoogleUpdate", "addOnSuccessListener --- ${info.updateAvailability()}")
        //此状态表示 Google Play 商店已完成下载该更新，并且目前位于等待安装状态
        if (com.google.android.play.core.install.model.InstallStatus.DOWNLOADED == info.installStatus()) {
            AppLog.instance.debug("GoogleUpdate", "DOWNLOADED")
            // This state follows a FLEXIBLE download that has finished, so the user is offered a
            // restart instead of a new flow.
            showUpdateDownloadedSnackbar(appUpdateManager, context)
        } else {
            //检查是否有可执行的更新
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                AppLog.instance.debug("GoogleUpdate", "UPDATE_AVAILABLE")
                // For example, priority 5 with IMMEDIATE allowed takes the first branch, while
                // priority 2, or IMMEDIATE not allowed, tries FLEXIBLE; if neither type is allowed
                // nothing starts.
                val updatePriority = info.updatePriority()
                //达到阈值且允许 IMMEDIATE 更新时，启动立即更新流程
                if (updatePriority >= priorityThreshold && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    AppLog.instance.debug("GoogleUpdate", "IMMEDIATE")
                    // Set before the flow starts because the launcher callback reads it when the
                    // user comes back from the update screen.
                    immediateUpdate = true
                    startUpdateFlow(appUpdateManager, info, activityResultLauncher, AppUpdateType.IMMEDIATE)
                } else if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    //GooglePlay 商店（通过 FLEXIBLE 更新）允许您的应用在下载更新时继续执行
                    AppLog.instance.debug("GoogleUpdate", "FLEXIBLE")
                    startUpdateFlow(appUpdateManager, info, activityResultLauncher, AppUpdateType.FLEXIBLE)
                }
            }
        }
    }

    private fun showUpdateDownloadedSnackbar(appUpdateManager: AppUpdateManager, context: Context) {
        // The context must be an AppCompatActivity, and any other Context makes this cast throw
        // ClassCastException.
        val activity = context as AppCompatActivity
        // LENGTH_INDEFINITE keeps the bar on screen until the user acts, and the action calls
        // completeUpdate to install the downloaded package and restart the app.
        Snackbar.make(
            activity.findViewById(android.R.id.content),
            R.string.tip_app_update_downloaded,
            Snackbar.LENGTH_INDEFINITE
        )
            .setAction(R.string.restart_app) { appUpdateManager.completeUpdate() }
            .show()
    }

    private fun startUpdateFlow(
        appUpdateManager: AppUpdateManager,
        info: AppUpdateInfo,
        appUpdateLauncher: ActivityResultLauncher<IntentSenderRequest>,
        appUpdateType: Int
    ) {
        appUpdateManager.startUpdateFlowForResult(
            info,
            appUpdateLauncher,
            AppUpdateOptions.newBuilder(appUpdateType).build()
        )
    }

    /**
     * AndroidX requires registerForActivityResult to be called before the activity reaches
     * STARTED, so this has to run early, ahead of launch or checkForUpdate.
     */
    fun registerUpdateLauncher(context: Context) {
        val activity = context as AppCompatActivity
        activityResultLauncher =
            activity.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result: ActivityResult ->
                if (result.resultCode != Activity.RESULT_OK) {
                    // Any result other than RESULT_OK, such as the user cancelling, closes the
                    // activity only for an IMMEDIATE flow, while a declined FLEXIBLE update leaves
                    // the app running.
                    if (immediateUpdate) {
                        activity.finish()
                    }
                }
            }
    }

}
