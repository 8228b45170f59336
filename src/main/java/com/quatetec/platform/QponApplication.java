/*
 * Serves as the application entry point. It supplies a React Native host with one package that
 * exposes two native bridge modules, and it records launch timing around startup. onCreate runs
 * its steps in a fixed order: app context, storage, JSB policy, splash metadata fetch, analytics,
 * lifecycle observer, then the crash handler. Analytics runs only when enabled, and successful
 * deep links are handed to RouteManager. The crash handler logs each uncaught exception and then
 * passes it to the handler that was installed before it.
 */
package com.quatetec.platform;

import app.appsflyer.AppsFlyerManager;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ProcessLifecycleOwner;

import lifecycle.AppLifecycleObserver;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.quatetec.common.log.AppLog;
import com.quatetec.common.storage.StorageBridge;
import com.quatetec.common.utils.AppContext;
import com.quatetec.common.utils.CoroutineUtils;
import com.quatetec.platform.ad.SplashAdManager;
import com.quatetec.platform.rn.NativeBridgeModule;
import com.quatetec.platform.rn.wrapper.NativePluginModule;

import java.util.List;

import kotlin.Unit;

import app.host.RouteManager;
import app.host.LaunchTimingRecorder;

import jsb.JsbPolicyInitializer;

public class QponApplication extends Application implements ReactApplication {
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            // A single package whose lambda builds both modules for the given React context.
            return List.of(context -> List.of(new NativeBridgeModule(context), new NativePluginModule(context)));
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        LaunchTimingRecorder.markNodeTime("app_launcher_time");
        // This runs before onCreate, so the flag is already set when the initializers below run.
        PlatformFlags.enabled = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LaunchTimingRecorder.markNodeTime("app_init_start");
        // The application is registered before the storage and policy initializers run.
        AppContext.INSTANCE.setApplication(this);
        StorageBridge.INSTANCE.init(this);
        JsbPolicyInitializer.INSTANCE.init(this);

        SplashAdManager.INSTANCE.startMetadataFetch();

        initAnalytics();

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver());
        installExceptionHandler();
        LaunchTimingRecorder.markNodeTime("app_init_end");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        CoroutineUtils.INSTANCE.cancelAll();
    }


    private void initAnalytics() {
        // When analytics is disabled, no initialization, deep-link subscription or start takes
        // place.
        if (!AppsFlyerManager.isEnabled(this)) {
            return;
        }
        AppsFlyerManager.initialize(this);
        // The deep-link callback is subscribed after initialize and before start.
        AppsFlyerManager.subscribeDeepLink(this,QponApplication::handleCallback);
        AppsFlyerManager.start(this);
    }

    private static Unit handleCallback(Boolean success,Object url,String errorMsg){
        // On success, the link is passed to RouteManager as text; on failure, only the error
        // message is logged.
        if (success){
            RouteManager.INSTANCE.resolveLinkData(String.valueOf(url));
        }else {
            AppLog.error("QponApplication","errorMsg is " + errorMsg);
        }
        // The Kotlin callback type expects Unit, so the singleton is returned.
        return Unit.INSTANCE;
    }

    private void installExceptionHandler() {
        // The handler present at install time is captured so it can be chained afterwards.
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread,throwable)->{
            chainUncaughtHandler(previousHandler,thread,throwable);
        });
    }

    private static void chainUncaughtHandler(Thread.UncaughtExceptionHandler previousHandler,Thread thread,Throwable throwable) {
        try {
            AppLog.errorWithThrowable("QponApplication",throwable);
        }finally {
            // finally runs the previous handler even if logging throws; with no previous handler,
            // the crash is only logged.
            if (previousHandler!=null){
                previousHandler.uncaughtException(thread,throwable);
            }
        }
    }
}
