/*
 * Singleton that initializes the SDK for an app id (with an optional secret and NTESCSConfig) and
 * returns device tokens, caching successful ones for a configured number of minutes. initV2
 * validates the input, resolves the server base URL, loads the native library, stores the app
 * settings in statics and builds the HttpClient. getToken checks TokenCache first and otherwise
 * calls requestToken, which waits for the device id and serial. The deprecated init overloads
 * return true only when initV2 returns 200.
 */
package com.netease.mobsec.devicecheck;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.mobsec.xs.network.Result;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NTESCSDevice {
    public static final Handler mainHandler;
    public static final ExecutorService executor;
    public volatile boolean initialized = false;
    public HttpClient client;
    /**
     * Static rather than per instance: initV2 copies the arguments here, and requestToken reads
     * them, including on the executor thread.
     */
    public static String appId;
    public static String appSecret;
    /**
     * Token cache lifetime in minutes, clamped by initV2 to 0..59; a value of 0 turns caching off.
     */
    public static volatile int cacheMinutes;
    public static boolean wifiInfoEnabled;
    public static boolean locationInfoEnabled;
    public static boolean callStateEnabled;

    static {
        mainHandler = new Handler(Looper.getMainLooper());
        executor = Executors.newSingleThreadExecutor();
        cacheMinutes = 0;
        appId = "";
        appSecret = "";
        wifiInfoEnabled = false;
        locationInfoEnabled = false;
        callStateEnabled = false;
    }

    public static class InstanceHolder {
        /**
         * The holder class creates the singleton on the first call to get, and class
         * initialization makes that creation thread-safe.
         */
        public static final NTESCSDevice instance = new NTESCSDevice();
    }

    public static NTESCSDevice get() {
        return InstanceHolder.instance;
    }

    @Deprecated
    public boolean init(Context context, String appId) {
        return initV2(context, appId, "", null) == 200;
    }

    public int initV2(Context context, String appId) {
        return initV2(context, appId, "", null);
    }

    @Deprecated
    public boolean init(Context context, String appId, String appSecret) {
        return initV2(context, appId, appSecret, null) == 200;
    }

    public int initV2(Context context, String appId, String appSecret) {
        return initV2(context, appId, appSecret, null);
    }

    @Deprecated
    public boolean init(Context context, String appId, String appSecret, NTESCSConfig config) {
        return initV2(context, appId, appSecret, config) == 200;
    }

    public int initV2(Context context, String appId, String appSecret, NTESCSConfig config) {
        boolean success;
        synchronized (this) {
            // A null context, or an app id that is empty or not exactly 32 characters, returns
            // 1007 before any other check.
            if (context == null || TextUtils.isEmpty(appId) || appId.length() != 32) {
                return 1007;
            }
            if (!IoUtils.isSupported(context)) {
                return 1008;
            }
            if (IoUtils.isRestricted()) {
                return 1008;
            }
            // Once initialized, later calls return 200 and ignore any new app id, secret or
            // config.
            if (initialized) {
                return 200;
            }

            // A null config falls back to the default NTESCSConfig settings.
            if (config == null) {
                config = new NTESCSConfig();
            }

            String baseUrl = "";
            String domain = config.getHost();
            boolean hasDomain = !TextUtils.isEmpty(domain);

            // A host takes priority: a decoded suffix is appended and the result must pass
            // isValidUrl, or 1012 is returned. An explicit URL is used only when no host is set
            // and must also be valid, or 1009 is returned. With neither, one of two decoded
            // defaults is chosen by isOverseas.
            if (hasDomain) {
                String suffix = decodeString(new char[]{}, "");
                baseUrl = domain + suffix;
                if (!IoUtils.isValidUrl(baseUrl)) {
                    return 1012;
                }
            }

            if (!hasDomain) {
                baseUrl = config.getUrl();
                if (!TextUtils.isEmpty(baseUrl)) {
                    if (!IoUtils.isValidUrl(baseUrl)) {
                        return 1009;
                    }
                } else if (config.isOverseas()) {
                    baseUrl = decodeString(new char[]{}, "");
                } else {
                    baseUrl = decodeString(new char[]{}, "");
                }
            }

            try {
                String soName = decodeString(new char[]{}, "");
                NativeLibraryLoader loader = new NativeLibraryLoader(new LibraryNameMapper(), new LibraryExtractor());
                loader.loadLibrary(context, soName, null, null);
            } catch (Exception e) {
                // A loading failure returns 1010 before any setting is stored or the client is
                // built.
                return 1010;
            }

            try {
                boolean wifiEnabled = config.getCollectWifiInfo();
                boolean locationEnabled = config.getCollectLocationInfo();
                boolean callEnabled = config.getCollectCallState();
                // The statics are written before initialize runs, so they hold the new values even
                // if initialization then fails.
                NTESCSDevice.appId = appId;
                NTESCSDevice.appSecret = appSecret;
                NTESCSDevice.wifiInfoEnabled = wifiEnabled;
                NTESCSDevice.locationInfoEnabled = locationEnabled;
                NTESCSDevice.callStateEnabled = callEnabled;

                client = new HttpClient(context.getApplicationContext(), baseUrl, config.getTimeout());
                initialized = SdkInitializer.initialize(context);

                // The cache time is applied only on success; for example, 120 is clamped to 59, -5
                // becomes 0, and 30 stays 30.
                if (initialized) {
                    int cache = config.getCacheTime();
                    if (cache <= 0) {
                        cacheMinutes = 0;
                    } else if (cache >= 59) {
                        cacheMinutes = 59;
                    } else {
                        cacheMinutes = cache;
                    }
                }
            } catch (Exception e) {
                // Ignore
            }
            success = initialized;
        }

        if (!success) {
            return 1011;
        }
        return 200;
    }

    public String getSDKVersion() {
        return decodeString(new char[]{}, "");
    }

    public final Result getToken() {
        int errorCode;
        if (!initialized) {
            errorCode = 1003;
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            errorCode = 1006;
        } else {
            String cachedToken = TokenCache.loadToken();
            if (!TextUtils.isEmpty(cachedToken)) {
                return new Result(200, cachedToken);
            }

            Result result = requestToken();
            // Only successful tokens are cached, for cacheMinutes × 60000 ms; for example, 5
            // minutes gives 300000 ms.
            if (result.getCode() == 200 && cacheMinutes > 0) {
                TokenCache.storeToken(result.getToken(), cacheMinutes * 60 * 1000L);
            }
            return result;
        }
        return Result.fromCode(errorCode);
    }

    public void getToken(final NECallback callback) {
        if (callback == null) {
            throw new NEDeviceErrorException(decodeString(new char[]{}, ""));
        }

        if (!initialized) {
            callback.onResult(Result.fromCode(1003));
            return;
        }

        // The cache is read on the caller's thread, and a hit is reported synchronously.
        String cachedToken = TokenCache.loadToken();
        if (!TextUtils.isEmpty(cachedToken)) {
            callback.onResult(new Result(200, cachedToken));
            return;
        }

        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final Result result = requestToken();

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The token is stored on the main thread just before the callback
                            // runs, so a request issued before then can miss the cache and start
                            // another fetch.
                            if (result.getCode() == 200 && cacheMinutes > 0) {
                                TokenCache.storeToken(result.getToken(), cacheMinutes * 60 * 1000L);
                            }
                            callback.onResult(result);
                        }
                    });
                }
            });
        } catch (Exception e) {
            // If the executor rejects the task, 1008 is reported synchronously.
            callback.onResult(Result.fromCode(1008));
        }
    }

    public final Result requestToken() {
        DeviceInfoCache.awaitReady();
        String deviceId = DeviceInfoCache.getDeviceId();
        String serial = DeviceInfoCache.getSerial();
        // appId and appSecret fill the slots where NEDevice passes the token id and risk token.
        return client.fetch(deviceId, serial, appId, appSecret, wifiInfoEnabled, locationInfoEnabled, callStateEnabled);
    }

    public static String decodeString(char[] chars, String key) {
        int keyLen = key.length();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c > 255) {
                // Wide characters are XOR-ed with the low byte of the key
                chars[i] = (char) ((c ^ (key.charAt(i % keyLen) & 255)) & 65535);
            } else {
                // Byte rotations mixed with the index and two constants, then XOR with the key
                int first = (((((c << 7) | (c >> 1)) & 255) + i & 255 ^ i) & 255) + 130 & 255;
                int second = ((((first << 7) & 255) ^ ((first >> 1) & 255)) & 255) - 126 & 255;
                chars[i] = (char) (((((second << 5) & 255) | ((second >> 3) & 255)) & 255 ^ key.charAt(i % keyLen)) & 255);
            }
        }
        return new String(chars);
    }
}
