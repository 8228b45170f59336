/*
 * Singleton entry point that, once init has loaded a native library and built an HttpClient,
 * returns tokens for a caller-supplied 32-character token id. The blocking getToken refuses to run
 * on the main thread. The callback form runs the request on a single worker thread and posts the
 * result to the main thread. Both paths end in requestToken, which waits for the cached device id
 * and serial before calling the client; errors come back as numeric codes wrapped in Result.
 */
package com.netease.mobsec.devicecheck;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.mobsec.xs.network.Result;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NEDevice {
    public static final Handler mainHandler;
    public static final ExecutorService executor;
    /**
     * Volatile so that getToken on other threads sees the value set inside init's lock; it stays
     * false if native loading or SdkInitializer fails.
     */
    public volatile boolean initialized = false;
    public HttpClient client;

    static {
        mainHandler = new Handler(Looper.getMainLooper());
        // With a single worker thread, callback-style requests run one at a time in submission
        // order.
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * The holder class creates the instance on the first call to get, and JVM class initialization
     * makes that creation thread-safe.
     */
    public static class InstanceHolder {
        public static final NEDevice instance;

        static {
            instance = new NEDevice();
        }
    }

    public static NEDevice get() {
        return InstanceHolder.instance;
    }

    public int init(Context context) {
        boolean success;
        // The whole check-and-initialize sequence runs under the instance lock, so two concurrent
        // init calls cannot both load the library.
        synchronized (this) {
            if (context == null) {
                return 1007;
            }
            if (!IoUtils.isSupported(context)) {
                return 1008;
            }
            if (IoUtils.isRestricted()) {
                return 1008;
            }
            // After a successful init, repeat calls return 200 without redoing the work; the
            // earlier checks still run first, so a null context still yields 1007.
            if (initialized) {
                return 200;
            }

            try {
                String soName = decodeString(new char[]{}, "");
                NativeLibraryLoader loader = new NativeLibraryLoader(new LibraryNameMapper(), new LibraryExtractor());
                // Any exception during loading returns 1010 before SdkInitializer runs, leaving
                // initialized false.
                loader.loadLibrary(context, soName, null, null);
            } catch (Exception e) {
                return 1010;
            }

            try {
                // An exception from initialize or from client construction is swallowed, and the
                // result depends only on the flag.
                initialized = SdkInitializer.initialize(context);
                client = new HttpClient(context.getApplicationContext(), decodeString(new char[]{}, ""), 5000);
            } catch (Exception e) {
                // Intentionally ignored - initialized flag determines success
            }
            // The flag is copied to a local so the result code is chosen outside the lock.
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

    public final Result getToken(String tokenId) {
        return getToken(tokenId, "");
    }

    public final Result getToken(String tokenId, String riskToken) {
        int errorCode;
        // The checks run in order: 1003 if not initialized, 1006 on the main thread because the
        // request blocks, and 1007 if the token id is not exactly 32 characters.
        if (!initialized) {
            errorCode = 1003;
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            errorCode = 1006;
        } else if (TextUtils.isEmpty(tokenId) || tokenId.length() != 32) {
            errorCode = 1007;
        } else {
            return requestToken(tokenId, riskToken);
        }
        return Result.fromCode(errorCode);
    }

    public void getToken(String tokenId, NECallback callback) {
        getToken(tokenId, "", callback);
    }

    public void getToken(final String tokenId, final String riskToken, final NECallback callback) {
        if (callback == null) {
                // A null callback throws at once, because there is no callback to deliver an error
                // code to.
                throw new NEDeviceErrorException(decodeString(new char[]{}, ""));
        }

        int errorCode;
        // This path has no main-thread check, because the blocking work is handed to the executor.
        if (!initialized) {
            errorCode = 1003;
        } else if (TextUtils.isEmpty(tokenId) || tokenId.length() != 32) {
            errorCode = 1007;
        } else {
            try {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Result result = requestToken(tokenId, riskToken);
                        // The result is posted to the main looper, so onResult runs on the main
                        // thread on this path.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(result);
                            }
                        });
                    }
                });
                return;
            } catch (Exception e) {
                // If the executor rejects the task, the error is reported as 1008.
                errorCode = 1008;
            }
        }

        // Early errors are delivered synchronously on the calling thread, not through mainHandler.
        callback.onResult(Result.fromCode(errorCode));
    }

    public final Result requestToken(String tokenId, String riskToken) {
        // Can block for up to three seconds while the id and serial tasks finish.
        DeviceInfoCache.awaitReady();
        String deviceId = DeviceInfoCache.getDeviceId();
        String serial = DeviceInfoCache.getSerial();
        // A null risk token is sent as an empty string.
        if (TextUtils.isEmpty(riskToken)) {
            riskToken = "";
        }
        // The three false arguments fill the slots where NTESCSDevice passes its wifi, location
        // and call-state collection flags.
        return client.fetch(deviceId, serial, tokenId, riskToken, false, false, false);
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
                int first = (((((c << 7) | (c >> 1)) & 255) + i & 255 ^ i) & 255) + 149 & 255;
                int second = ((((first << 7) & 255) ^ ((first >> 1) & 255)) & 255) - 107 & 255;
                chars[i] = (char) (((((second << 5) & 255) | ((second >> 3) & 255)) & 255 ^ key.charAt(i % keyLen)) & 255);
            }
        }
        return new String(chars);
    }
}
