/*
 * Runs one-time SDK setup in a fixed order: a dex image is loaded in memory on Android 9 through
 * 15 and one static method in it is called, a display listener is registered on its own handler
 * thread, a default-network callback is registered, two fetch threads are started on Android 9 and
 * later, and finally payload crypto is initialized. Each step keeps its own static flag, so a
 * later call repeats only the steps whose flag is still unset. The method is static synchronized,
 * so concurrent calls run one after another.
 */
package com.netease.mobsec.devicecheck;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import dalvik.system.InMemoryDexClassLoader;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class SdkInitializer {
    /**
     * Volatile so that a read outside the class lock sees the latest value; it is set only from
     * initPayload's result.
     */
    public static volatile boolean initialized;

    public static synchronized boolean initialize(Context context) {
        if (initialized) {
            return true;
        } else {
            // A first check under the DexLoaderState lock, repeated inside the block below with
            // the loading flag, keeps the load to a single attempt.
            boolean loaded;
            synchronized (DexLoaderState.class) {
                loaded = DexLoaderState.loaded;
            }

            if (!loaded) {
                synchronized (DexLoaderState.class) {
                    int sdk = Build.VERSION.SDK_INT;
                    // API levels 28 through 35; outside this range the dex step is skipped.
                    if (sdk >= Build.VERSION_CODES.P && sdk <= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        ClassLoader classLoader = context.getApplicationContext().getClassLoader();
                        if (classLoader != null && !DexLoaderState.loaded && !DexLoaderState.loading) {
                            // Set before the attempt and not cleared in this method, so a failed
                            // load is not tried again on later calls.
                            DexLoaderState.loading = true;

                            try {
                                byte[] dexBytes = DexLoaderState.loadDexBytes();
                                if (dexBytes != null) {
                                    // Android 10 takes a separate context-based loading path; the
                                    // other versions use an in-memory class loader whose parent is
                                    // the app's loader.
                                    if (sdk == Build.VERSION_CODES.Q) {
                                        DexLoaderState.loaded = DexLoaderState.loadDexWithContext(context, dexBytes);
                                    } else {
                                        ByteBuffer buffer = ByteBuffer.wrap(dexBytes);
                                        InMemoryDexClassLoader dexClassLoader =
                                                new InMemoryDexClassLoader(buffer, classLoader);
                                        Class<?> loadedClass = dexClassLoader.loadClass(new String(Base64.decode(
                                                DexLoaderState.decodeString(new char[]{}, ""), 0)));
                                        Method method =
                                                loadedClass.getDeclaredMethod(
                                                        DexLoaderState.decodeString(new char[]{}, ""));
                                        method.setAccessible(true);
                                        // A static no-argument method is called with a null
                                        // receiver; a null result leaves loaded unchanged, and a
                                        // result that is not a Boolean throws and is swallowed
                                        // below.
                                        Object result = method.invoke(null);
                                        if (result != null) {
                                            DexLoaderState.loaded = (Boolean) result;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }

            synchronized (DisplayMonitor.class) {
                // displayReady is set only after registration succeeds, so a failure is retried on
                // the next call.
                if (!DisplayMonitor.displayReady) {
                    try {
                        DisplayManager displayManager =
                                (DisplayManager) context
                                        .getApplicationContext()
                                        .getSystemService(
                                                DisplayMonitor.decodeString(new char[] {}, ""));
                        if (displayManager != null) {
                            HandlerThread handlerThread =
                                    new HandlerThread(
                                            DisplayMonitor.decodeString(new char[] {}, ""));
                            // The thread must be started before getLooper, or the handler would
                            // have no looper; listener callbacks then run on this thread rather
                            // than the main one.
                            handlerThread.start();
                            Handler handler = new Handler(handlerThread.getLooper());
                            DisplayMonitor.DisplayChangeListener listener =
                                    new DisplayMonitor.DisplayChangeListener(displayManager);
                            displayManager.registerDisplayListener(listener, handler);
                            DisplayMonitor.displayReady = true;
                        }
                    } catch (Exception e) {
                    }
                }
            }

            if (!NetworkState.ready) {
                // Set before the lookup; an exception here is not caught, so it leaves initialize
                // without setting initialized.
                NetworkState.ready = true;
                ConnectivityManager connectivityManager =
                        (ConnectivityManager)
                                context.getSystemService(
                                        NetworkState.decodeString(new char[]{}, ""));
                connectivityManager.registerDefaultNetworkCallback(new NetworkTransportCallback());
            }

            synchronized (DeviceInfoCache.class) {
                // Runs only on Android 9 and later, and awaitEnabled makes sure the two threads
                // start no more than once.
                if (DeviceInfoCache.isAndroid9OrLater && !DeviceInfoCache.awaitEnabled) {
                    DeviceInfoCache.awaitEnabled = true;
                    Thread idThread = new Thread(new IdFetchTask(context));
                    idThread.start();
                    Thread propertyThread = new Thread(new PropertyFetchTask(context));
                    propertyThread.start();
                }
            }

            // Only this result decides initialized; failures in the earlier steps do not stop it.
            initialized = com.netease.mobsec.xs.poly.PayloadCrypto.initPayload(context);
            return initialized;
        }
    }
}
