/*
 * Hosts the React Native screen and gates its startup. onCreate installs the splash screen and
 * registers observers, then either waits for the user agreement or starts the update check and a
 * five-second splash timeout. When an init state reports render true and privacy agreed (or
 * agreement was already stored at launch), handleLaunchConfig closes the splash and tells JS
 * through RNEventEmitter. It then hands any pending push or deep link to DeepLinkHandler and turns
 * on event reporting. Text events from the global and notification channels are parsed and
 * re-emitted to JS, and an update result shows a full-screen restart dialog. The splashActive flag
 * is shared by the timeout, the launch-config path and the splash keep-on-screen condition, so
 * whichever closes the splash first wins.
 */
package com.quatetec.platform;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;
import androidx.fragment.app.FragmentActivity;

import com.adjust.sdk.webbridge.AdjustBridge;
import com.capacitorjs.plugins.qpon.InitStateLiveData;
import com.capacitorjs.plugins.qpon.RenderAndUpgrade;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.quatetec.common.livedata.EventLiveData;
import com.quatetec.common.log.AppLog;
import com.quatetec.common.storage.StorageBridge;
import com.quatetec.common.track.EventTracker;
import com.quatetec.platform.config.AppConfigManager;
import com.quatetec.platform.rn.RNEventEmitter;
import com.quatetec.platform.rn.wrapper.NativePluginCollector;

import app.host.AppInfo;
import app.host.LaunchTimingRecorder;
import app.update.AppUpdateChecker;
import app.update.UpdateSettings;
import fragment.FragmentHook;
import tracking.TrackEventFactory;
import util.DeepLinkHandler;

import java.util.List;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

public class RNActivity extends ReactActivity {

    private static final String LOG_TAG = "RNActivity";
    /**
     * Five seconds; posted only on the already-agreed path in onCreate, so the splash closes even
     * if no init state ever asks for it.
     */
    private static final long SPLASH_TIMEOUT_MS = 5 * 1000;

    private AppUpdateChecker updateChecker = new AppUpdateChecker();

    /**
     * Last link and push url already handed to DeepLinkHandler; handleIntentData compares new
     * values against them so the same intent seen again through repeated init states is handled
     * only once.
     */
    private Uri lastLinkUri = null;
    private String lastPushUrl = "";
    /**
     * Set only when onCreate finds no stored agreement; sent to JS as isShowUserAgreement with the
     * splash-close request.
     */
    private boolean showUserAgreement = false;
    /**
     * Starts true and is cleared by initSplashScreen when no agreement is stored, so the splash is
     * not held while the agreement notice is up; nothing in this class sets it back to true.
     */
    private boolean splashActive = true;
    private SplashScreen splashScreen = null;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a field so onDestroy can remove the same pending callback from mainHandler.
     */
    private final Runnable closeSplashRunnable = () -> closeSplashScreen();

    /**
     * A second call, from the timeout or the launch-config path, returns early through
     * splashActive. Clearing the flag releases the keep-on-screen condition; the exit listener is
     * only set while splashScreen is non-null, which onDestroy clears.
     */
    private void closeSplashScreen() {
        AppLog.debug(LOG_TAG, "closeSplashScreen");
        if (!splashActive) {
            AppLog.debug(LOG_TAG, "closeSplashScreen already closed, skip");
            return;
        }
        if (splashScreen != null) {
            splashScreen.setOnExitAnimationListener(SplashScreenViewProvider::remove);
        }
        splashActive = false;
    }

    /**
     * Extras containing google.message_id mark a push launch, and its url extra goes to
     * handlePush; otherwise the intent data Uri goes to handleLink. Each branch ignores a null
     * value or one equal to the last handled value. For example, the same link seen by two
     * successive init states is handled only the first time.
     */
    private void handleIntentData(FragmentActivity activity) {
        Bundle processExtras = null;
        var intent = activity.getIntent();
        if (intent != null) {
            processExtras = intent.getExtras();
        }
        if (processExtras != null && processExtras.containsKey("google.message_id")) {
            String pushUrl = intent.getStringExtra("url");
            if (pushUrl != null && !pushUrl.equals(lastPushUrl)) {
                AppLog.debug(LOG_TAG, "closeSplash: push url:" + pushUrl + " ");
                DeepLinkHandler.INSTANCE.handlePush(intent);
                lastPushUrl = pushUrl;
            }
        } else {
            Uri link = (intent != null) ? intent.getData() : null;
            if (link != null && !link.equals(lastLinkUri)) {
                AppLog.debug(LOG_TAG, "closeSplash:link:" + link + " ");
                DeepLinkHandler.INSTANCE.handleLink(link, activity.getApplication());
                lastLinkUri = link;
            }
        }
    }

    /**
     * Finishes every activity in this task affinity, then ends the process with status 0, so
     * nothing after this call in the caller runs.
     */
    private void exitApp(FragmentActivity activity) {
        activity.finishAffinity();
        Runtime.getRuntime().exit(0);
    }

    /**
     * A payload whose eventType is EVENT_TYPE_LISTENER is emitted under its own eventName;
     * anything else goes out as onDataReceived. The original string is forwarded unchanged either
     * way. Text that is not a JSON object throws and is only logged, so nothing is emitted.
     */
    private void dispatchEvent(String result) {
        try {
            JSONObject data = new JSONObject(result);
            if ("EVENT_TYPE_LISTENER".equals(data.optString("eventType"))) {
                RNEventEmitter.emit(data.optString("eventName"), result);
            } else {
                RNEventEmitter.emit("onDataReceived", result);
            }
        } catch (Exception e) {
            AppLog.debug(LOG_TAG, "Error handling event: " + e.getMessage());
        }
    }
    /**
     * All observers are bound to the activity lifecycle. startLaunchTime is captured once here and
     * reused by every later init-state emission as container_launcher_time.
     */
    private void initObservers(FragmentActivity activity, boolean isAgreed) {
        long startLaunchTime = System.currentTimeMillis();
        InitStateLiveData.INSTANCE.observe(activity, state -> {
            handleLaunchConfig(isAgreed, activity, startLaunchTime, state);
            return Unit.INSTANCE;
        });
        var eventManager = EventLiveData.INSTANCE;
        eventManager.getGlobalEvent().observe(activity, this::onEvent);
        eventManager.getChannel("EVENT_TYPE_NOTIFICATION").observe(activity, this::onEvent);

        UpdateSettings.INSTANCE.updateEvent().observe(activity, updated -> onUpdateResult(activity, updated));
    }

    /** A text event goes to dispatchEvent; a single-use one only once. */
    private void onEvent(EventLiveData.EventWrapper<Object> wrapper) {
        // Non-text contents are dropped. A single-consume wrapper is marked consumed before
        // dispatch, so a redelivery of the same wrapper is skipped.
        if (wrapper == null || !(wrapper.getContent() instanceof String)) return;
        if (wrapper.isSingleConsume()) {
            if (wrapper.isConsumed()) return;
            wrapper.setConsumed(true);
        }
        AppLog.debug(LOG_TAG, "result: " + wrapper.getContent());
        dispatchEvent((String) wrapper.getContent());
    }

    /**
     * Only registers the USER_AGREEMENT_AGREE fragment result listener, tied to the activity
     * lifecycle; the notice itself is shown separately in onCreate through UserNoticeDialog.
     */
    private void showUserAgreementDialog(FragmentActivity activity) {
        var fm = activity.getSupportFragmentManager();
        fm.setFragmentResultListener(
                "USER_AGREEMENT_AGREE",
                activity,
                (requestKey, bundle) -> {
                    onUserAgreed(activity, requestKey, bundle);
                }
        );
    }

    private void initSplashScreen(FragmentActivity activity) {
        // The splash is kept only when an agreement is already stored, so it does not cover the
        // agreement notice. The keep condition is checked repeatedly, so clearing splashActive
        // later is what lets the splash go.
        splashActive = splashActive && AppInfo.INSTANCE.isAgreed();
        splashScreen = SplashScreen.installSplashScreen(activity);
        splashScreen.setKeepOnScreenCondition(this::isSplashActive);
    }

    private void handleLaunchConfig(boolean isAgreed, FragmentActivity activity, long startLaunchTime, RenderAndUpgrade state) {
        AppLog.debug(LOG_TAG, state.getRender() + "," + state.getUserPrivacy() + "," + state.getCloseSplash());
        // Example: render true with userPrivacy false still closes the splash when isAgreed was
        // true at onCreate. With render true, privacy not true and isAgreed false, nothing happens
        // until a later state arrives.
        if (Boolean.TRUE.equals(state.getRender()) &&
                (Boolean.TRUE.equals(state.getUserPrivacy()) || isAgreed)) {
            closeSplashScreen();
            try {
                JSONObject data = new JSONObject();
                data.put("isShowUserAgreement", showUserAgreement);
                // PlatformFlags.enabled is read here and then cleared, so only the first
                // splash-close request carries its value and later ones send false.
                data.put("isApplication", PlatformFlags.enabled);
                RNEventEmitter.emit("SplashCloseRequest", data.toString());
            } catch (Exception e) {
                AppLog.error(LOG_TAG, "Error creating JSON: " + e.getMessage());
            }
            PlatformFlags.enabled = false;
            handleIntentData(activity);
            // Every tracked event string is forwarded to JS as data_report, wrapped in a
            // trackEvents field.
            EventTracker.INSTANCE.enable(s -> {
                AppLog.debug(LOG_TAG, "report event:" + s);
                try {
                    JSONObject data = new JSONObject();
                    data.put("trackEvents", s);
                    RNEventEmitter.emit("data_report", data.toString());
                } catch (Exception e) {
                    AppLog.error(LOG_TAG, "Error creating JSON: " + e.getMessage());
                }
                return Unit.INSTANCE;
            });

            // store the app and container launcher node times
            try {
                JSONObject data = new JSONObject();
                // putOpt leaves the key out when the recorded node time is null.
                data.putOpt("app_launcher_time", LaunchTimingRecorder.getNodeTime("app_launcher_time"));
                data.putOpt("container_launcher_time", startLaunchTime);
                StorageBridge.INSTANCE.putString("mmkv", "launcher_node_time", data.toString());
            } catch (JSONException e) {
                AppLog.error(LOG_TAG, "Error creating JSON: " + e.getMessage());
            }
        }
    }

    /**
     * Null or false is ignored. On true the restart dialog is shown, then UpdateSettings.reset is
     * called.
     */
    private void onUpdateResult(FragmentActivity activity, Boolean updated) {
        AppLog.debug(LOG_TAG, "update:" + updated);
        if (Boolean.TRUE.equals(updated)) {
            showUpdateDialog(activity);
            UpdateSettings.INSTANCE.reset();
        }
    }

    /**
     * Order: start the update check, mark the agreement in the init state, then fetch all configs.
     */
    private void onUserAgreed(FragmentActivity activity, String requestKey, Bundle bundle) {
        updateChecker.launch(activity);
        InitStateLiveData.INSTANCE.setUserAgreed(true);
        AppConfigManager.INSTANCE.fetchAllConfigs(activity.getApplication());
    }

    private boolean isSplashActive() {
        return splashActive;
    }

    private void onRestartClicked(Dialog dialog, FragmentActivity activity, View v) {
        dialog.dismiss();
        restartApp(activity);
    }

    private void onDisagreeClicked(Dialog dialog, FragmentActivity activity, View v) {
        dialog.dismiss();
        exitApp(activity);
    }

    /**
     * Starts a fresh task from the launcher intent, clearing the old one, then exits the process.
     * If the package has no launch intent, the app only exits.
     */
    private void restartApp(FragmentActivity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        exitApp(activity);
    }

    private void showUpdateDialog(FragmentActivity activity) {
        // The dialog is full screen and cannot be cancelled by back or outside taps, so the only
        // ways out are restart or disagree, and disagree exits the app.
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_update_restart, null);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Set window size to full screen
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        TextView restartButton = dialogView.findViewById(R.id.restartButton);
        TextView disagreeButton = dialogView.findViewById(R.id.disagreeButton);

        restartButton.setOnClickListener(v -> {
            onRestartClicked(dialog, activity, v);
        });

        disagreeButton.setOnClickListener(v -> {
            onDisagreeClicked(dialog, activity, v);
        });

        dialog.show();
    }

    // 创建带 Intent extras 的 Bundle
    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            protected Bundle getLaunchOptions() {
                Bundle bundle = super.getLaunchOptions();

                // 如果 bundle 为 null，创建新的 Bundle
                if (bundle == null) {
                    bundle = new Bundle();
                }
                // 将 Intent extras 添加到 bundle
                if (getIntent() != null && getIntent().getExtras() != null) {
                    // Only String, Integer, Boolean, Float, Double and Long values are copied.
                    // Other types such as nested bundles or arrays are skipped, and an extra with
                    // the same key as a default option replaces it.
                    for (String key : getIntent().getExtras().keySet()) {
                        Object value = getIntent().getExtras().get(key);
                        if (value instanceof String) {
                            bundle.putString(key, (String) value);
                        } else if (value instanceof Integer) {
                            bundle.putInt(key, (Integer) value);
                        } else if (value instanceof Boolean) {
                            bundle.putBoolean(key, (Boolean) value);
                        } else if (value instanceof Float) {
                            bundle.putFloat(key, (Float) value);
                        } else if (value instanceof Double) {
                            bundle.putDouble(key, (Double) value);
                        } else if (value instanceof Long) {
                            bundle.putLong(key, (Long) value);
                        }

                    }
                }

                return bundle;
            }
        };
    }

    @Override
    protected String getMainComponentName() {
        // Must match the component name registered on the JS side.
        return "QponPlatform";
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // Used when JS does not handle the back press; it finishes this activity.
        finish();
    }

    @Override
    public boolean isTaskRoot() {
        // Removes the first app task as a side effect. Returns true after finishAndRemoveTask on
        // it, and false when the task list is empty or removal throws.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = am.getAppTasks();
        if (tasks.size() > 0) {
            try {
                ActivityManager.AppTask task = tasks.get(0);
                task.finishAndRemoveTask();
                return true;
            } catch (Exception err) {
                AppLog.debug(LOG_TAG, err.toString());
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and splash are set before super.onCreate, as installSplashScreen requires.
        // FragmentHook is attached first so it sees fragments attached during creation.
        // super.onCreate gets null, so no saved instance state is restored.
        setTheme(R.style.AppTheme);
        initSplashScreen(this);
        var fm = getSupportFragmentManager();
        var observer = new FragmentHook();
        fm.addFragmentOnAttachListener(observer);
        NativePluginCollector.INSTANCE.observeLifecycle(this);
        super.onCreate(null);// 传null
        DeepLinkHandler.INSTANCE.setActivityAlive(true);

        var isAgreed = AppInfo.INSTANCE.isAgreed();
        initObservers(this, isAgreed);

        // Not agreed: register the agreement listener and show the notice; no timeout is posted
        // because the splash was already released. Agreed: start the update check and post the
        // timeout.
        if (!isAgreed) {
            showUserAgreement = true;
            showUserAgreementDialog(this);
            UserNoticeDialog.Companion.show(this);
        } else {
            updateChecker.launch(this);
            mainHandler.postDelayed(closeSplashRunnable, SPLASH_TIMEOUT_MS);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending timeout keeps closeSplashScreen from running after destruction.
        mainHandler.removeCallbacks(closeSplashRunnable);
        splashScreen = null;
        DeepLinkHandler.INSTANCE.setActivityAlive(false);
        AdjustBridge.unregister();
        // An app_kill launch event is tracked on every destroy, including recreation for a
        // configuration change.
        var event = TrackEventFactory.INSTANCE.create("launch", "app_kill", "", System.currentTimeMillis());
        EventTracker.INSTANCE.track(event, true);
        // Because the override above removes the task, it is asked only when the screen is
        // finishing, not recreated for a configuration change; a true result is followed by
        // ending the process.
        if (isFinishing() && isTaskRoot()) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // must update, otherwise getIntent() will return the first intent
        setIntent(intent);
        // Links from a new intent go straight to handleLink, without the duplicate check used by
        // handleIntentData.
        var link = intent.getData();
        if (link != null) {
            AppLog.debug(LOG_TAG, "onNewIntent:link:" + link + " ");
            DeepLinkHandler.INSTANCE.handleLink(link, getApplication());
        }
        if (intent.getExtras() != null && intent.getExtras().containsKey("google.message_id")) {
            setIntent(intent);
        }
        //判断本地是否同意隐私协议
        boolean isAgreed = AppInfo.INSTANCE.isAgreed();
        // The update check runs here only with a stored agreement; without one, it starts from
        // onUserAgreed.
        if (isAgreed) {
            updateChecker.launch(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateChecker.registerUpdateLauncher(this);
    }
}
